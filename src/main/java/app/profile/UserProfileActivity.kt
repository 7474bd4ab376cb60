/*
 * Shows the batches from the launching Intent in a RecyclerView backed by BatchProgressAdapter,
 * with this activity registered as the adapter's callback. onCreate reads both extras, gives the
 * adapter its items and builds the whole view in code. Each callback writes an info line under
 * TAG. A progress update that carries an error also shows that error in a short toast.
 */
package app.profile

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.batch.BatchProgressAdapter
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import util.AppUtils
import util.Logger

/** Lists the batches of EXTRA_BATCHES, with their progress when EXTRA_SHOW_PROGRESS is true. */
class UserProfileActivity : Activity(), BatchProgressAdapter.BatchProgressCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = BatchProgressAdapter(intent.getBooleanExtra(EXTRA_SHOW_PROGRESS, false))
        adapter.setListener(this)
        // The extra must be present: a missing extra makes this cast throw. The element type is
        // not checked here.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        adapter.setItems(intent.getSerializableExtra(EXTRA_BATCHES) as ArrayList<BatchProgressModel>)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        setContentView(recyclerView)
    }

    override fun onBatchSelected(selected: Boolean, batchName: String) {
        Logger.log(TAG, "onBatchSelected: $selected $batchName")
    }

    override fun onProgressUpdated(progress: Int, status: String, count: Int, error: String?) {
        Logger.log(TAG, "onProgressUpdated: $progress $status $count $error")
        error?.let { AppUtils.showToast(this, it) }
    }

    companion object {
        const val EXTRA_BATCHES = "batches"
        const val EXTRA_SHOW_PROGRESS = "show_progress"
        private const val TAG = "UserProfileActivity"
    }
}
