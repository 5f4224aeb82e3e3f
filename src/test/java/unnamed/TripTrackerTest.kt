package unnamed

import android.location.Location
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripTrackerTest {
    private val said = mutableListOf<String?>()
    private val sampling = mutableListOf<String>()
    private var updates = 0
    private val tracker = TripTracker.run { init(RuntimeEnvironment.getApplication()); getInstance() }.apply {
        setListener(object : TripTracker.Listener {
            override fun onIndication(indication: Indication) { said += indication.fullText() }
            override fun onSlowDown() { sampling += "slow" }
            override fun onSpeedUp() { sampling += "fast" }
            override fun onUpdate() { updates++ }
        })
    }

    // Points on one meridian: 0.001 degrees of latitude are about 111 m.
    private fun at(lat: Double) = tracker.onLocation(Location("gps").apply { latitude = lat; longitude = 11.0 })
    private fun stop(name: String, lat: Double) = StopTime(name, name, LatLng(lat, 11.0), 0)
    private fun place(name: String, lat: Double) = SearchResult(name, LatLng(lat, 11.0), false)

    @Test
    fun reachesStopsInOrderSkipsMissedOnesAndEndsAtTheLast() {
        tracker.setTrip(arrayListOf(stop("A", 45.0), stop("B", 45.01), stop("C", 45.02), stop("D", 45.03)), Trip("t", "5", "Centro"))
        at(44.99)
        at(44.998)
        at(45.0002)
        at(45.02)
        at(45.03)
        at(45.03)
        assertEquals(listOf("Vai alla fermata A, poi prendi la linea 5 verso Centro", "Prendi la linea 5 verso Centro",
            "Scendi alla prossima fermata, D", "Sei arrivato a D"), said)
        assertEquals(listOf("slow", "fast", "slow", "slow", "slow"), sampling)
        assertEquals(5, updates)
    }

    @Test
    fun vehicleTransitionsPassBoardingAndAlightingAndLocationLossIsToldOnce() {
        val casa = place("Casa", 45.0)
        val duomo = place("Duomo", 45.01)
        val stazione = place("Stazione", 45.03)
        val museo = place("Museo", 45.035)
        tracker.setItinerary(SerializationHelper.toJson(Itinerary(listOf(
            Itinerary.Leg("WALK", casa, duomo, 0, 0, null, null),
            Itinerary.Leg("BUS", duomo, stazione, 0, 0, "5", "tep"),
            Itinerary.Leg("WALK", stazione, museo, 0, 0, null, null)), 0, 0)))
        tracker.setUserInVehicle(false)
        tracker.setUserInVehicle(true)
        tracker.onLocationUnavailable()
        tracker.onLocationUnavailable()
        tracker.setUserInVehicle(false)
        tracker.stop()
        at(45.035)
        assertEquals(listOf("Prendi la linea 5 verso Stazione", "Posizione non disponibile: attiva la localizzazione",
            "Scendi a Stazione, poi cammina fino a Museo"), said)
    }
}
