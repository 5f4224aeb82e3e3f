package unnamed

import android.os.Looper.getMainLooper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [what] gives a value, while background tasks answer; fails after 5 s.
 */
fun <T> waitFor(what: () -> T?): T {
    repeat(250) {
        shadowOf(getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
