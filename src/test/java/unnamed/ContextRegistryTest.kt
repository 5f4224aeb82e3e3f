/*
 * Checks ContextRegistry's listener rules. Listeners added before an attach hear the context when
 * it is attached, and a listener added afterwards hears the current context at once. A removed
 * listener hears no later attach, and after clearContext a new listener hears nothing.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextRegistryTest {
    @Test
    fun listenersHearOfTheContextWhileAddedAndAttached() {
        val registry = ContextRegistry()
        // ContextWrapper(null) yields distinct Context instances without an Android runtime, so
        // this runs as plain JUnit.
        val first = ContextWrapper(null)
        val second = ContextWrapper(null)
        val heardA = ArrayList<Context>()
        val heardB = ArrayList<Context>()
        val a = ContextListener { heardA += it }
        registry.addListener(a)
        registry.addListener { heardB += it }
        registry.attachContext(first)
        assertEquals(listOf(first), heardA)
        assertEquals(listOf(first), heardB)

        val late = ArrayList<Context>()
        registry.addListener { late += it }
        assertEquals(listOf(first), late)

        registry.removeListener(a)
        registry.attachContext(second)
        assertEquals(listOf(first), heardA)
        assertEquals(listOf(first, second), heardB)

        registry.clearContext()
        val afterClear = ArrayList<Context>()
        registry.addListener { afterClear += it }
        assertEquals(emptyList<Context>(), afterClear)
    }
}
