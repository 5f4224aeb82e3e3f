package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Coroutines context provider.
 */
interface CoroutineContextProvider {
    /**
     * Returns the coroutines context.
     */
    fun getCoroutineContext(): CoroutineContext
}
