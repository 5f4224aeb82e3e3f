package unnamed

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ListNodeTest {
    private class Node(prev: Node?) : ListNode<Node>(prev) {
        override var isRemoved = false
    }

    /** n nodes linked both ways. */
    private fun chain(n: Int): List<Node> {
        val nodes = ArrayList<Node>()
        repeat(n) {
            val node = Node(nodes.lastOrNull())
            nodes.lastOrNull()?.trySetNext(node)
            nodes += node
        }
        return nodes
    }

    @Test
    fun nextIsSetOnceAndACloseEndsTheList() {
        val a = Node(null)
        val b = Node(a)
        assertTrue(a.trySetNext(b))
        assertFalse(a.trySetNext(Node(a)))
        assertSame(b, a.next)
        assertFalse(a.tryClose())

        assertTrue(b.tryClose())
        assertNull(b.next)
        assertTrue(b.isTail)
        assertFalse(b.trySetNext(Node(b)))
    }

    @Test
    fun removeLinksTheLiveNeighboursButNeverTheTail() {
        val (a, b, c, d) = chain(4)
        d.isRemoved = true
        d.remove()
        assertSame(d, c.next)
        assertSame(c, d.prev)

        d.isRemoved = false
        b.isRemoved = true
        c.remove()
        assertSame(d, a.next)
        assertSame(a, d.prev)
    }

    @Test
    fun findLiveSkipsRemovedNodes() {
        val (a, b, c, d) = chain(4)
        b.isRemoved = true
        c.isRemoved = true
        assertSame(a, d.findLivePrev())
        assertSame(d, a.findLiveNext())

        d.isRemoved = true
        assertSame(d, a.findLiveNext()) // the last node, even removed
        a.isRemoved = true
        assertNull(d.findLivePrev())
    }
}
