/*
 * Shows batch progress rows in a RecyclerView. setItems refills the adapter's own list and redraws
 * all rows, onCreateViewHolder inflates each row and passes it the showProgress flag, and
 * onBindViewHolder gives each row its model and the current listener.
 */
package app.profile.batch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.barney.plnph.R
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel

class BatchProgressAdapter(private val showProgress: Boolean) : RecyclerView.Adapter<BatchProgressViewHolder>() {

    private var listener: BatchProgressCallback? = null

    interface BatchProgressCallback {
        fun onBatchSelected(selected: Boolean, batchName: String)
        fun onProgressUpdated(progress: Int, status: String, count: Int, error: String?)
    }

    private var items: ArrayList<BatchProgressModel> = ArrayList(0)

    override fun getItemCount(): Int = items.size

    /**
     * Copies the elements, so later changes to the caller's list don't show until setItems runs
     * again; an empty list clears all rows.
     */
    fun setItems(items: ArrayList<BatchProgressModel>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BatchProgressViewHolder, position: Int) {
        // The listener is null here until setListener is called.
        holder.bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchProgressViewHolder =
        BatchProgressViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_user_profile_batch_item, parent, false),
            showProgress
        )

    /**
     * Triggers no rebind, so only rows bound after this call receive the new listener.
     */
    fun setListener(listener: BatchProgressCallback) {
        this.listener = listener
    }
}
