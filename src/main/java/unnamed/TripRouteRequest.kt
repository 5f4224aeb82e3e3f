/*
 * Sends a GET with no body, whose URL query carries both positions, the calendar time in epoch
 * milliseconds and departAt, for example
 * ?fromLat=45.0&fromLng=9.1&toLat=45.1&toLng=9.2&time=1000&departAt=true. The routes are read into
 * a PathResponse, with a 30-second call timeout.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import java.util.Calendar

/**
 * Plans routes between two positions, leaving at (departAt) or arriving by the calendar's time.
 */
class TripRouteRequest(ctx: Context, from: LatLng, to: LatLng, calendar: Calendar, departAt: Boolean) :
    RestRequest(
        ApiEndpoints.path() + "?fromLat=${from.latitude}&fromLng=${from.longitude}" +
            "&toLat=${to.latitude}&toLng=${to.longitude}&time=${calendar.timeInMillis}&departAt=$departAt",
        30, ctx
    ) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, PathResponse::class.java)

    override fun getRequestTag(): String = TAG

    companion object {
        private const val TAG = "yPp"
    }
}
