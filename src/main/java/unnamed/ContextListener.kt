package unnamed

import android.content.Context

/**
 * Told by [ContextRegistry] when a context becomes available.
 */
fun interface ContextListener {
    fun onContextAvailable(context: Context)
}
