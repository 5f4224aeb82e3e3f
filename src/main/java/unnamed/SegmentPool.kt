package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

/**
 * A pool of idle segments. Take from this pool when allocating segments to avoid the GC.
 */
object SegmentPool {
    const val MAX_SIZE = 64 * 1024 // 64 KiB.

    /** Sentinel placed at the head of a bucket while a take() pops from it. */
    private val EMPTY = BufferSegment(ByteArray(0), 0, 0, false, false)

    /** The number of hash buckets, a power of two so a thread id can be masked into it. */
    private val HASH_BUCKET_COUNT = Integer
        .highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)
    private val hashBuckets =
        Array<AtomicReference<BufferSegment?>>(HASH_BUCKET_COUNT) { AtomicReference() }

    @JvmStatic
    fun take() : BufferSegment{
        val hashBucket = bucketForCurrentThread()

        // Swapping in EMPTY locks the bucket; other take() calls see EMPTY and allocate instead.
        val firstRef = hashBucket.getAndSet(EMPTY)
        if (firstRef === EMPTY) {
            // We lost the race to be the first thread to pop from this bucket. Allocate a new segment.
            return BufferSegment()
        }

        when (firstRef) {
            null -> {
                // We acquired an empty bucket. Reset it to empty so we can take the next.
                hashBucket.set(null)
                return BufferSegment()
            }
            else -> {
                // We acquired a non-empty bucket. Pop its first element.
                hashBucket.set(firstRef.next)
                firstRef.next = null
                // ok to update now, we own this segment now
                firstRef.limit = 0
                return firstRef
            }
        }
    }

    @JvmStatic
    fun recycle(segment : BufferSegment) {
        require(segment.next == null && segment.prev == null)
        if (segment.shared) return // This segment cannot be recycled.
        val hashBucket = bucketForCurrentThread()
        val firstRef = hashBucket.get()

        if (firstRef === EMPTY) return // A take() is currently in progress.

        // The head's limit holds the number of pooled bytes in this bucket.
        var firstLimit = firstRef?.limit ?: 0

        // Each recycled segment adds 8192 to the count, so a bucket holds at most 8 segments
        // (65536 / 8192).
        if (firstLimit >= MAX_SIZE) return // Pool is full.
        // Replace the head of the list with this segment.
        segment.next = firstRef
        // The new head's limit becomes the running byte count, e.g. 16384 after two segments.
        segment.pos = 0
        firstLimit += BufferSegment.SIZE
        segment.limit = firstLimit

        if (!hashBucket.compareAndSet(firstRef, segment)) {
            // Another thread changed the bucket; give up.
            segment.next = null
        }
    }

    private fun bucketForCurrentThread() : AtomicReference<BufferSegment?> {
        val mask :Long= (HASH_BUCKET_COUNT - 1).toLong()
        // Masking keeps the index in range: with 4 buckets, thread id 13 goes to bucket 1.
        val segBucket : Long = Thread.currentThread().id and (mask)
        return hashBuckets[segBucket.toInt()]
    }
}
