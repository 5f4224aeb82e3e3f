package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import it.fenvivo.generic.services.TripAssistantService

/**
 * Facts about the device and the app's running parts.
 */
object ConnectivityHelper {
    @JvmStatic
    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Whether the trip assistant service is running.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isTripAssistantActive(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == TripAssistantService::class.java.name }
    }
}
