package unnamed

/**
 * A piece of a buffer: the bytes of [data] from [pos] to [limit]. Segments link to each other
 * through [next] and [prev]; a [shared] segment's data is seen by another segment too, and the
 * [owner] may append to it.
 */
class BufferSegment(
    val data: ByteArray,
    var pos: Int,
    var limit: Int,
    var shared: Boolean,
    var owner: Boolean
) {
    var next: BufferSegment? = null
    var prev: BufferSegment? = null

    constructor() : this(ByteArray(SIZE), 0, 0, false, true)

    companion object {
        const val SIZE = 8192
    }
}
