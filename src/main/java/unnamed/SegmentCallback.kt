/*
 * Callback that receives a segment together with its index once it becomes available.
 */
package unnamed

interface SegmentCallback {
    fun onSegmentAvailable(segment: ConcurrentSegment<*>, index: Int)
}
