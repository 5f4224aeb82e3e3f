package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SegmentPoolTest {
    /** The pool is global: empty this thread's bucket, which holds at most 8 segments. */
    @Before
    fun drain() {
        repeat(9) { SegmentPool.take() }
    }

    @Test
    fun recycledSegmentComesBackEmptyOnTheSameThread() {
        val segment = SegmentPool.take()
        segment.pos = 10
        segment.limit = 100
        SegmentPool.recycle(segment)
        val again = SegmentPool.take()
        assertSame(segment, again)
        assertEquals(0, again.pos)
        assertEquals(0, again.limit)
    }

    @Test
    fun bucketStopsAt64KiB() {
        val segments = List(9) { BufferSegment() }
        segments.forEach { SegmentPool.recycle(it) }
        val taken = List(9) { SegmentPool.take() }
        // The first 8 come back newest first; the 9th was dropped, so a fresh one ends the run.
        assertEquals(segments.take(8).reversed(), taken.take(8))
        assertTrue(taken.none { it === segments[8] })
    }

    @Test
    fun sharedOrLinkedSegmentsAreNotPooled() {
        val shared = BufferSegment(ByteArray(BufferSegment.SIZE), 0, 0, true, false)
        SegmentPool.recycle(shared)
        assertNotSame(shared, SegmentPool.take())

        val a = BufferSegment()
        val b = BufferSegment()
        a.next = b
        b.prev = a
        assertThrows(IllegalArgumentException::class.java) { SegmentPool.recycle(a) }
        assertThrows(IllegalArgumentException::class.java) { SegmentPool.recycle(b) }
    }
}
