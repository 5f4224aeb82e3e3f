package unnamed

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Observable base context
 *
 * @property context Context?
 */
class ContextRegistry {
    /**
     * The copy-on-write set lets listeners add or remove themselves while attachContext iterates a
     * snapshot.
     */
    private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet()

    @Volatile
    var context: Context? = null

    /**
     * Aggiungi listener dei cambiamenti delgi eventi del contesto
     *
     * @param listener listener
     */
    @Synchronized
    fun addListener(listener: ContextListener) {
        val localContext = context
        if (localContext != null) {
            // A late listener receives the current context at once, before it is added to the set.
            listener.onContextAvailable(localContext)
        }
        listeners.add(listener)
    }

    /**
     * Attacca contesto
     *
     * @param context context
     */
    @Synchronized
    fun attachContext(context: Context) {
        this.context = context
        for (listener in listeners) listener.onContextAvailable(context)
    }

    /**
     * Rimuovi listener
     *
     * @param listener listener
     */
    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }

    /**
     * Stacca contesto
     */
    fun clearContext() {
        // Listeners are not notified when the context is cleared.
        context = null
    }
}
