package unnamed

/**
 * A segment of a concurrent linked list; subclasses tell when it is removed.
 */
abstract class ConcurrentSegment<S : ConcurrentSegment<S>>(prev: S?) : ListNode<S>(prev)

/** Placed in a node's next reference once the list is closed after it. */
internal val CLOSED = Any()
