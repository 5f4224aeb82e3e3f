package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A doubly linked node. Next is set only once, from null to a node or to CLOSED, while prev may be
 * rewired or cleared.
 */
abstract class ListNode<N : ListNode<N>>(prev: N?) {
    @Volatile
    private var _next: Any? = null

    @Volatile
    private var _prev: Any? = prev

    /**
     * Returns `true` when this node is removed.
     */
    abstract val isRemoved: Boolean

    /**
     * Returns `true` when this node has no next node.
     */
    val isTail: Boolean
        get() = this.next == null

    /**
     * Returns `null` when there is no next node or the list is closed.
     */
    val next: N?
        get() {
            val nextOrClosed = rawNext
            // A closed node reports no next node, so it looks like a tail.
            if (nextOrClosed === CLOSED) return null
            @Suppress("UNCHECKED_CAST")
            return nextOrClosed as N?
        }

    val rawNext: Any?
        get() = NEXT_UPDATER[this]

    @Suppress("UNCHECKED_CAST")
    val prev: N?
        get() = PREV_UPDATER[this] as N?

    /**
     * Sets the prev reference to `null`.
     */
    fun clearPrev() {
        // lazySet is an ordered write that other threads may see later; readers may still see the
        // old prev for a while.
        PREV_UPDATER.lazySet(this, null)
    }

    /**
     * Finds the first non-removed node before this one, or `null` if there is none.
     */
    @Suppress("UNCHECKED_CAST")
    fun findLivePrev(): N? {
        var prev: N? = prev
        while (prev != null && prev.isRemoved) {
            prev = PREV_UPDATER[prev] as N?
        }
        return prev
    }

    /**
     * Finds the first non-removed node after this one; the last node is returned
     * even if it is removed.
     *
     * @throws NullPointerException if this node has no next node.
     */
    fun findLiveNext(): N {
        var next = this.next!!
        while (next.isRemoved) {
            // The walk stops at the last node even when that node is removed.
            next = next.next ?: return next
        }
        return next
    }

    /**
     * Sets the next reference to [node] if it is not set yet.
     *
     * @return `true` on success, `false` if this node's next was already set.
     */
    fun trySetNext(node: N): Boolean {
        return NEXT_UPDATER.compareAndSet(this, null, node)
    }

    /**
     * Closes this node by placing a special "closed" object into its next pointer.
     * Returns `false` when this node's next pointer is already set.
     */
    fun tryClose(): Boolean {
        return NEXT_UPDATER.compareAndSet(this, null, CLOSED)
    }

    /**
     * Unlinks this node from its live neighbours; the tail is never removed.
     */
    fun remove() {
        if (this.isTail) return
        // The loop repeats while a neighbour it used turned out to be removed, so that the live
        // neighbours end up linked to each other.
        do {
            val prev = findLivePrev()
            val next = findLiveNext()
            // links next back to prev, unless its prev was already cleared
            while (true) {
                val oldPrev = PREV_UPDATER[next]
                // The CAS retries if another thread changes next's prev in between; a cleared prev
                // stays null.
                if (PREV_UPDATER.compareAndSet(next, oldPrev, if (oldPrev == null) null else prev)) break
            }
            if (prev != null) {
                // This is a plain write, not a CAS; next is set here even when prev is not the
                // live predecessor any more.
                NEXT_UPDATER[prev] = next
            }
        } while (next.isRemoved && !next.isTail ||
            prev != null && prev.isRemoved)
    }

    companion object {
        @JvmField
        val NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            ListNode::class.java, Any::class.java, "_next"
        )

        @JvmField
        val PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            ListNode::class.java, Any::class.java, "_prev"
        )
    }
}
