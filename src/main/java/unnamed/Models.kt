package unnamed

import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult

/**
 * A planned journey: its legs in order, walking or on a line. Times are epoch milliseconds.
 */
data class Itinerary(val legs: List<Leg>, val startTime: Long, val endTime: Long) {
    /**
     * One leg; mode is "WALK" or "BUS". A bus leg names its line (route) and the agency selling
     * its tickets.
     */
    data class Leg(
        val mode: String, val from: SearchResult, val to: SearchResult,
        val startTime: Long, val endTime: Long, val route: String?, val agencyId: String?
    )
}

/**
 * A bus run of a line.
 */
data class Trip(val id: String, val route: String, val headsign: String)

/**
 * A stop of a trip and when the trip is there, in epoch milliseconds.
 */
data class StopTime(val stopId: String, val stopName: String, val latLng: LatLng, val time: Long)
