// Stand-in for the activity recognition library's ActivityTransitionRequest,
// ActivityTransitionResult and DetectedActivity (org.xms.g.location).
package org.xms.g.location

import android.content.Intent
import unnamed.i3

/**
 * The transitions an activity recognition client is asked to report.
 */
class ActivityTransitionRequest(val transitions: List<i3>)

/**
 * Transitions sent to the registered PendingIntent. They travel in the intent as two int arrays
 * of the same length: EXTRA_ACTIVITY_TYPES and EXTRA_TRANSITION_TYPES.
 */
class ActivityTransitionResult private constructor(private val events: List<Event>) {

    /**
     * One transition: c() activity type, e() transition type (i3.c() enter, i3.d() exit).
     */
    class Event(private val activityType: Int, private val transitionType: Int) {
        fun c() = activityType
        fun e() = transitionType
    }

    fun d() = events

    companion object {
        const val EXTRA_ACTIVITY_TYPES = "org.xms.g.location.ACTIVITY_TYPES"
        const val EXTRA_TRANSITION_TYPES = "org.xms.g.location.TRANSITION_TYPES"

        /** The result carried by the intent, or null when it carries none. */
        @JvmStatic
        fun c(intent: Intent?): ActivityTransitionResult? {
            val activities = intent?.getIntArrayExtra(EXTRA_ACTIVITY_TYPES) ?: return null
            val transitions = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES) ?: return null
            return ActivityTransitionResult(activities.indices.map { Event(activities[it], transitions[it]) })
        }
    }
}

/**
 * Activity types: d() in a vehicle.
 */
object DetectedActivity {
    @JvmStatic
    fun d() = 0
}
