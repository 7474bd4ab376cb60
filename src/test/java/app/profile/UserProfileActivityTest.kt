/*
 * Robolectric tests that launch UserProfileActivity with a two-batch list. They check the rendered
 * rows, the latest toast and the info log under the activity's tag. The fixture pairs a selected
 * batch in progress with an unselected one carrying an error, so a single launch covers both
 * status branches and the toast.
 */
package app.profile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.profile.batch.BatchProgressAdapter
import co.barney.plnph.R
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {
    private val batches = arrayListOf(
        BatchProgressModel("Physics", 40, "Uploading", 2, isSelected = true),
        BatchProgressModel("Maths", 0, "Failed", 0, "Network error")
    )

    private fun start(showProgress: Boolean): RecyclerView {
        val intent = Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java)
            .putExtra(UserProfileActivity.EXTRA_BATCHES, batches)
            .putExtra(UserProfileActivity.EXTRA_SHOW_PROGRESS, showProgress)
        // setup runs the activity through create, start, resume and visible, so the list has its
        // rows before the test reads them.
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        // The content frame's only child is the RecyclerView that onCreate set as the content
        // view.
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
    }

    private fun logs() = ShadowLog.getLogsForTag("UserProfileActivity").map { it.msg }

    /**
     * Throws if the row lacks the id, so the test fails at the lookup.
     */
    private fun <T : View> View.child(id: Int): T = findViewById<T>(id)!!

    private fun status(row: View) = row.child<TextView>(R.id.tv_status).text.toString()

    @Test
    fun listsEachBatchWithItsProgressAndShowsAnError() {
        val list = start(true)
        val row = list.getChildAt(0)
        assertEquals("Physics", row.child<CheckBox>(R.id.cb_batch).text.toString())
        assertTrue(row.child<CheckBox>(R.id.cb_batch).isChecked)
        assertEquals(40, row.child<ProgressBar>(R.id.pb_batch).progress)
        assertEquals("Uploading (2)", status(row))
        assertEquals("Network error", status(list.getChildAt(1)))
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
        // No checkbox changed, so only the two bind-time progress lines appear, in row order. The
        // Physics row's missing error is logged as null.
        assertEquals(listOf("onProgressUpdated: 40 Uploading 2 null", "onProgressUpdated: 0 Failed 0 Network error"), logs())
    }

    @Test
    fun checkingABatchReachesTheScreen() {
        // Maths starts unchecked, so the click checks it.
        start(true).getChildAt(1).child<CheckBox>(R.id.cb_batch).performClick()
        assertTrue(batches[1].isSelected)
        // last() skips the progress lines logged while binding.
        assertEquals("onBatchSelected: true Maths", logs().last())
    }

    @Test
    fun withoutProgressTheProgressViewsAreHiddenAndNoProgressIsReported() {
        val row = start(false).getChildAt(0)
        assertEquals(View.GONE, row.child<ProgressBar>(R.id.pb_batch).visibility)
        assertEquals(View.GONE, row.child<TextView>(R.id.tv_status).visibility)
        // Without progress no update is reported, so nothing is logged and no toast shows.
        assertEquals(emptyList<String>(), logs())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setItemsCopiesTheList() {
        val adapter = start(true).adapter as BatchProgressAdapter
        // Expects setItems to keep its own copy: shrinking the fixture afterwards leaves two items
        // until setItems is called again.
        adapter.setItems(batches)
        batches.removeAt(0)
        assertEquals(2, adapter.itemCount)
        adapter.setItems(batches)
        assertEquals(1, adapter.itemCount)
    }
}
