/*
 * Debug lines go under the caller's tag; errors, with their stack trace, go under one fixed tag.
 */
package unnamed

import android.util.Log

/**
 * Log helpers.
 */
object LogUtils {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun error(e: Throwable) {
        Log.e("Teseo", e.message, e)
    }
}
