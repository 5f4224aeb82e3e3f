// Stand-in for the activity recognition library's obfuscated z2 (client) and i3 (activity
// transition). The client keeps the PendingIntent it is given; transitions are sent to it as
// ActivityTransitionResult describes.
package unnamed

import android.app.PendingIntent
import android.content.Context
import org.xms.g.location.ActivityTransitionRequest

/**
 * The activity recognition client: c(ctx) gives it; d registers, c removes a PendingIntent.
 */
@Suppress("UNUSED_PARAMETER")
class z2 private constructor() {

    fun d(request: ActivityTransitionRequest, intent: PendingIntent) {
        pendingIntent = intent
    }

    fun c(intent: PendingIntent) {
        if (pendingIntent == intent) pendingIntent = null
    }

    companion object {
        /** Where transitions are sent: the PendingIntent registered last and not removed. */
        @JvmStatic
        var pendingIntent: PendingIntent? = null
            private set

        @JvmStatic
        fun c(ctx: Context) = z2()
    }
}

/**
 * A transition of an activity type: b() builds one; c() enter and d() exit are the types.
 */
class i3(val activityType: Int, val transitionType: Int) {

    class Builder {
        private var activityType = 0
        private var transitionType = 0

        fun e(type: Int) = apply { activityType = type }
        fun d(type: Int) = apply { transitionType = type }
        fun c() = i3(activityType, transitionType)
    }

    companion object {
        @JvmStatic
        fun b() = Builder()

        @JvmStatic
        fun c() = 0

        @JvmStatic
        fun d() = 1
    }
}
