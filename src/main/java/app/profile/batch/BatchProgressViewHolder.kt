/*
 * Binds one batch row. The checkbox mirrors the model's selection and writes taps back into that
 * same model. The progress bar and status text are shown and filled only when showProgress is set.
 * In that mode every bind also passes the model's progress values to the listener, so rebinding a
 * row reports them again.
 */
package app.profile.batch

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.barney.plnph.R
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel

class BatchProgressViewHolder(itemView: View, private val showProgress: Boolean) : RecyclerView.ViewHolder(itemView) {
    private val cbBatch: CheckBox = itemView.findViewById(R.id.cb_batch)!!
    private val pbBatch: ProgressBar = itemView.findViewById(R.id.pb_batch)!!
    private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)!!

    fun bind(model: BatchProgressModel, listener: BatchProgressAdapter.BatchProgressCallback?) {
        // Cleared first, so that setting a recycled row's state reports nothing.
        cbBatch.setOnCheckedChangeListener(null)
        cbBatch.text = model.batchName
        cbBatch.isChecked = model.isSelected
        // Writing into the model keeps the choice when the row is recycled and bound again.
        cbBatch.setOnCheckedChangeListener { _, selected ->
            model.isSelected = selected
            listener?.onBatchSelected(selected, model.batchName)
        }
        pbBatch.visibility = if (showProgress) View.VISIBLE else View.GONE
        tvStatus.visibility = pbBatch.visibility
        if (!showProgress) return
        pbBatch.progress = model.progress
        // An error replaces the status; without one, status Uploading and count 2 give "Uploading
        // (2)".
        tvStatus.text = model.error ?: "${model.status} (${model.count})"
        listener?.onProgressUpdated(model.progress, model.status, model.count, model.error)
    }
}
