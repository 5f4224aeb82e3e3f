// Stand-in for the location library's obfuscated client classes: wo0 (location client), uo0
// (location callback) and so0 (location availability), handed on to Android's LocationManager.
package unnamed

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.xms.g.location.LocationRequest
import org.xms.g.location.LocationResult

/**
 * Receives locations (d) and availability changes (c).
 */
abstract class uo0 {
    open fun d(result: LocationResult?) {}
    open fun c(availability: so0?) {}
}

/**
 * Whether locations can be had: c() available.
 */
class so0(private val available: Boolean) {
    fun c() = available
}

/**
 * The location client: d(ctx) gives it. A callback is registered as a GPS listener of Android's
 * LocationManager; registering it again replaces its request. A disabled provider is reported
 * as unavailable.
 */
class wo0 private constructor(private val manager: LocationManager) {

    /**
     * A finished task: c runs its listener at once; f() tells whether it succeeded.
     */
    class Task(private val success: Boolean) {
        fun c(listener: (Task) -> Unit) = apply { listener(this) }
        fun f() = success
    }

    fun d(request: LocationRequest, callback: uo0, looper: Looper): Task {
        val listener = listeners.getOrPut(callback) {
            object : LocationListener {
                override fun onLocationChanged(location: Location) = callback.d(LocationResult(location))
                override fun onProviderEnabled(provider: String) = callback.c(so0(true))
                override fun onProviderDisabled(provider: String) = callback.c(so0(false))
            }
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.d(), 0f, listener, looper)
        return Task(true)
    }

    fun c(callback: uo0): Task {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task(true)
    }

    companion object {
        private val listeners = HashMap<uo0, LocationListener>()

        @JvmStatic
        fun d(ctx: Context) = wo0(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }
}
