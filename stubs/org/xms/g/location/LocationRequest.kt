// Stand-in for the location library's LocationRequest and LocationResult (org.xms.g.location).
package org.xms.g.location

import android.location.Location

/**
 * How often locations are wanted. Android's LocationManager takes one interval, so the fastest
 * interval and the priority are accepted and not kept.
 */
@Suppress("UNUSED_PARAMETER")
class LocationRequest private constructor() {
    private var interval = 0L

    fun g(millis: Long) = apply { interval = millis }
    fun f(millis: Long) = this
    fun h(priority: Int) = this
    fun d() = interval

    companion object {
        @JvmStatic
        fun c() = LocationRequest()

        /** High accuracy priority. */
        @JvmStatic
        fun e() = 100
    }
}

/**
 * Locations delivered to a location callback; c() is the last one.
 */
class LocationResult(private val location: Location) {
    fun c(): Location? = location
}
