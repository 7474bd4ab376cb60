/*
 * Serializable, so a list of them can travel as an Intent extra; only isSelected can change.
 */
package co.classplus.app.data.model.studentprofile.batch

import java.io.Serializable

data class BatchProgressModel(
    val batchName: String,
    val progress: Int,
    val status: String,
    val count: Int,
    val error: String? = null,
    var isSelected: Boolean = false
) : Serializable
