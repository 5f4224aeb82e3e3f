package unnamed

import android.content.Context
import android.location.Location
import it.fenvivo.generic.model.planner.LatLng

/**
 * Follows a trip as a list of points to reach in order: the ends of the itinerary's legs (from
 * the planner) or the trip's stops from the departure stop on (from home). Reaching a point
 * (within ARRIVAL_RADIUS, later points included when one was missed between two samples) tells
 * the listener what to do next; the first location away from every point tells the first thing
 * to do. Near the next point it asks for fast sampling, elsewhere for slow sampling.
 */
class TripTracker private constructor() {

    interface Listener {
        fun onIndication(indication: Indication)
        fun onSlowDown()
        fun onSpeedUp()
        fun onUpdate()
    }

    /**
     * A point, what to say on reaching it, and whether the user is in a vehicle past it (true:
     * boarding, false: getting off, null: neither), so that a vehicle transition also reaches it.
     */
    private class Point(val latLng: LatLng, val indication: Indication, val inVehicleAfter: Boolean? = null)

    private var listener: Listener? = null
    private var points: List<Point> = emptyList()
    private var next = 0
    private var start: Indication? = null
    private var locationLost = false

    fun setItinerary(json: String) {
        val legs = SerializationHelper.fromJson(json, Itinerary::class.java).legs
        follow(legText(legs[0]), legs.mapIndexed { i, leg ->
            val following = legs.getOrNull(i + 1)
            when {
                following == null -> Point(leg.to.latLng, arrived(leg.to.name))
                leg.mode == BUS -> Point(leg.to.latLng, Indication(
                    then("Scendi a ${leg.to.name}", legText(following).fullText()!!), "Scendi a ${leg.to.name}"), false)
                else -> Point(leg.to.latLng, legText(following), following.mode == BUS)
            }
        })
    }

    /**
     * The stop times start at the departure stop; the last one is where the user gets off.
     */
    fun setTrip(stopTimes: ArrayList<StopTime>, trip: Trip) {
        val line = "Prendi la linea ${trip.route} verso ${trip.headsign}"
        val last = stopTimes.lastIndex
        val go = "Vai alla fermata ${stopTimes[0].stopName}"
        follow(Indication(then(go, line), go), stopTimes.mapIndexed { i, stop ->
            when (i) {
                0 -> Point(stop.latLng, say(line), true)
                last -> Point(stop.latLng, arrived(stop.stopName), false)
                last - 1 -> Point(stop.latLng, say("Scendi alla prossima fermata, ${stopTimes[last].stopName}"))
                else -> Point(stop.latLng, say("Prossima fermata: ${stopTimes[i + 1].stopName}"))
            }
        })
    }

    fun setListener(l: Listener) {
        listener = l
    }

    fun onLocation(location: Location) {
        if (next >= points.size) return
        locationLost = false
        val reached = (next until points.size).lastOrNull { distance(location, points[it]) <= ARRIVAL_RADIUS }
        if (reached != null) {
            next = reached
            pass()
        } else {
            start?.let { listener?.onIndication(it) }
        }
        start = null
        val ahead = points.getOrNull(next)
        if (ahead != null && distance(location, ahead) <= NEAR_RADIUS) listener?.onSpeedUp() else listener?.onSlowDown()
        listener?.onUpdate()
    }

    /**
     * Says so once, until a location comes again.
     */
    fun onLocationUnavailable() {
        if (locationLost || next >= points.size) return
        locationLost = true
        listener?.onIndication(Indication("Posizione non disponibile: attiva la localizzazione", "Posizione non disponibile"))
    }

    /**
     * Getting on (or off) a vehicle reaches the next point when that point is where the user gets
     * on (or off).
     */
    fun setUserInVehicle(b: Boolean) {
        if (points.getOrNull(next)?.inVehicleAfter != b) return
        pass()
        listener?.onUpdate()
    }

    /**
     * Forgets the trip and the listener.
     */
    fun stop() {
        follow(null, emptyList())
        listener = null
    }

    fun slowSamplingInterval(): Long? = SLOW_INTERVAL

    fun fastSamplingInterval(): Long? = FAST_INTERVAL

    private fun follow(first: Indication?, list: List<Point>) {
        start = first
        points = list
        next = 0
        locationLost = false
    }

    private fun pass() {
        start = null
        listener?.onIndication(points[next++].indication)
    }

    private fun distance(location: Location, point: Point): Float {
        val result = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, point.latLng.latitude, point.latLng.longitude, result)
        return result[0]
    }

    private fun legText(leg: Itinerary.Leg) =
        if (leg.mode == BUS) say("Prendi la linea ${leg.route} verso ${leg.to.name}") else say("Cammina fino a ${leg.to.name}")

    private fun then(first: String, after: String) = "$first, poi ${after.replaceFirstChar { it.lowercaseChar() }}"

    private fun arrived(name: String) = Indication("Sei arrivato a $name", "Sei arrivato")

    private fun say(text: String) = Indication(text, text)

    companion object {
        private const val BUS = "BUS"
        private const val ARRIVAL_RADIUS = 50f
        private const val NEAR_RADIUS = 300f
        private const val SLOW_INTERVAL = 30_000L
        private const val FAST_INTERVAL = 5_000L

        private var instance: TripTracker? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun init(ctx: Context) {
            instance = TripTracker()
        }

        @JvmStatic
        fun isInitialized() = instance != null

        @JvmStatic
        fun getInstance() = instance!!
    }
}
