package unnamed

/**
 * What the user has to do next: a full sentence to read, and a short one to speak.
 */
class Indication(private val full: String?, private val short: String?) {
    fun fullText() = full
    fun shortText() = short
}
