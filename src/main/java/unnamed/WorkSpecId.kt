package unnamed

/**
 * Identifies one generation of a piece of scheduled work.
 */
data class WorkSpecId(val workSpecId: String, val generation: Int)
