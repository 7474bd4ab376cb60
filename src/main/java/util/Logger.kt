/*
 * Thin wrappers over android.util.Log at debug and info levels.
 */
package util

import android.util.Log

object Logger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
