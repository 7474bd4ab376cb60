// The crash reporter is not part of this app: logException writes the stack trace to Android's log instead.
package util

import android.content.Context
import android.util.Log
import android.widget.Toast

object AppUtils {
    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun logException(throwable: Throwable?) {
        // Log.getStackTraceString accepts null, so a null throwable logs an entry instead of
        // throwing.
        Log.e("AppUtils", Log.getStackTraceString(throwable))
    }
}
