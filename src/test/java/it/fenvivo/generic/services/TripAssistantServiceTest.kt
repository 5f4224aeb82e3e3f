/*
 * Drives TripAssistantService under Robolectric. Trips are started through the service's own start
 * helpers, the intent they send is replayed into a ServiceController, and simulated GPS fixes move
 * the guidance forward. Assertions read the spoken text, the sticky Indication, the GPS request
 * interval, the overlay window view and the foreground notification. setUp grants location and
 * activity-recognition permissions and overlay drawing, and clears sticky events so that an
 * Indication left by an earlier test cannot be read.
 */
package it.fenvivo.generic.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.tep.R
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.xms.g.location.ActivityTransitionResult
import org.xms.g.location.DetectedActivity
import unnamed.AssistantClosedEvent
import unnamed.Indication
import unnamed.Itinerary
import unnamed.StopTime
import unnamed.Trip
import unnamed.i3
import unnamed.z2

@RunWith(RobolectricTestRunner::class)
class TripAssistantServiceTest {
    /**
     * Records whether an AssistantClosedEvent was posted while it was registered.
     */
    class Closed {
        var seen = false
        @Subscribe fun on(event: AssistantClosedEvent) { seen = true }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Fake elapsed-realtime in nanoseconds; it only grows, so each fix is stamped a minute after
     * the one before.
     */
    private var clock = 0L

    // Points on one meridian: 0.001 degrees of latitude are about 111 m.
    private fun place(name: String, lat: Double) = SearchResult(name, LatLng(lat, 11.0), false)
    /**
     * Casa to Duomo is 0.01 degrees of latitude, about 1.1 km; Duomo to Stazione is 0.02 degrees,
     * about 2.2 km.
     */
    private val casa = place("Casa", 44.99)
    private val duomo = place("Duomo", 45.0)
    private val stazione = place("Stazione", 45.02)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        ShadowSettings.setCanDrawOverlays(true)
        EventBus.getDefault().removeAllStickyEvents()
    }

    private fun startFromPlanner(): ServiceController<TripAssistantService> {
        TripAssistantService.startFromPlanner(app, Itinerary(listOf(Itinerary.Leg("WALK", casa, duomo, 0, 0, null, null),
            Itinerary.Leg("BUS", duomo, stazione, 0, 0, "5", "tep")), 0, 0), casa, stazione)
        return started()
    }

    /** The service as the system starts it, with the intent the start helper sent. */
    private fun started() = Robolectric.buildService(TripAssistantService::class.java,
        shadowOf(app).nextStartedService).create().startCommand(0, 1).also { idle() }

    /**
     * idleFor also advances looper time, so posts delayed by up to 3 s run too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun at(lat: Double) {
        // 60_000_000_000 ns is 60 s.
        clock += 60_000_000_000
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 11.0; elapsedRealtimeNanos = clock })
        idle()
    }

    /**
     * single() fails unless exactly one GPS request is registered.
     */
    private fun interval() = locations.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
    private fun sticky() = EventBus.getDefault().getStickyEvent(Indication::class.java)?.fullText()
    /**
     * Uses the big text when set, otherwise the plain text.
     */
    private fun text(n: Notification?) = n!!.extras.run { getCharSequence(Notification.EXTRA_BIG_TEXT) ?: getCharSequence(Notification.EXTRA_TEXT) }.toString()
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun guidesFromPlannerAndFromHome() {
        // A second start command, with start id 2, reaches the running service before any fix.
        val planner = startFromPlanner().startCommand(0, 2)
        // The interval is 30 s before any fix, drops to 5 s on the walk near Duomo (44.999 is
        // about 111 m short of it), and is back at 30 s once on the bus leg.
        assertEquals(30_000L, interval())
        at(44.999)
        assertEquals("cammina fino a duomo", spoken())
        assertEquals(5_000L, interval())
        at(45.0)
        assertEquals("prendi la linea 5 verso stazione", spoken())
        // The spoken text is lower case, while the sticky indication keeps the capitals of the
        // names.
        assertEquals("Prendi la linea 5 verso Stazione", sticky())
        assertEquals(30_000L, interval())
        planner.destroy()

        TripAssistantService.startFromHome(app, "D", Trip("t", "7", "Ospedale"),
            arrayListOf(StopTime("D", "Duomo", duomo.latLng, 0), StopTime("M", "Museo", LatLng(45.01, 11.0), 0),
                StopTime("O", "Ospedale", stazione.latLng, 0)))
        started()
        at(45.0)
        assertEquals("prendi la linea 7 verso ospedale", spoken())
        at(45.02) // Museo was missed between two samples.
        assertEquals("Sei arrivato a Ospedale", sticky())
    }

    @Test
    fun overlayDragsSpringsBackAndOpensTheAssistantOnTap() {
        val service = startFromPlanner().get()
        // The overlay is the only view added through the window manager.
        val view = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single()
        val params = view.layoutParams as WindowManager.LayoutParams
        val start = params.x
        assertNotNull(view.findViewById<View>(R.id.fab_alert))
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 0f, 150f)
        // The finger moved 100 px left and 50 px down, yet x grew by 100 while y followed the
        // finger to 50.
        assertEquals(start + 100, params.x)
        assertEquals(50, params.y)
        touch(view, MotionEvent.ACTION_UP, 0f, 150f)
        idle()
        // On release the view springs back horizontally to its starting x.
        assertEquals(start, params.x)
        // A down and an up at the same point, with no move between them, count as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
        idle()
        assertEquals(TripAssistantActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun unboundTripStaysInTheForegroundUntilRebindOrClose() {
        // Bound and at once unbound, as when the screen leaves while the trip goes on.
        val controller = startFromPlanner().bind().unbind()
        val service = controller.get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(app.getString(R.string.assistant_on), text(shadowOf(service).lastForegroundNotification))
        at(45.0)
        // Later indications replace the text of notification 344.
        assertEquals("Prendi la linea 5 verso Stazione", text(notifications.getNotification(344)))
        // The saved intent of the close action is kept so that it can be replayed after rebinding.
        val close = shadowOf(notifications.getNotification(344).actions[0].actionIntent).savedIntent
        controller.rebind()
        // Rebinding leaves the foreground and cancels the notification.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(notifications.getNotification(344))
        val closed = Closed().also { EventBus.getDefault().register(it) }
        // Replaying the close intent must post AssistantClosedEvent and stop the service.
        service.onStartCommand(close, 0, 2)
        EventBus.getDefault().unregister(closed)
        assertTrue(closed.seen)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun transitionsSetTheVehicleStateIndicationsDisableAndTaskRemovalStops() {
        val controller = startFromPlanner()
        val service = controller.get()
        // The pending intent held in z2 is sent with one activity type and one transition type;
        // the start command this causes is then replayed by hand with start id 2.
        z2.pendingIntent!!.send(app, 0, Intent()
            .putExtra(ActivityTransitionResult.EXTRA_ACTIVITY_TYPES, intArrayOf(DetectedActivity.d()))
            .putExtra(ActivityTransitionResult.EXTRA_TRANSITION_TYPES, intArrayOf(i3.c())))
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        // The transition alone is enough to bring the bus-leg indication.
        assertEquals("Prendi la linea 5 verso Stazione", sticky())
        TripAssistantService.disableIndications(app)
        // disableIndications also reaches the service as a start command, here replayed with start
        // id 3.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        controller.bind().unbind()
        // After unbinding, the foreground notification shows assistant_on rather than the last
        // indication.
        assertEquals(app.getString(R.string.assistant_on), text(shadowOf(service).lastForegroundNotification))
        // Removing a task whose intent names MainActivity leaves the service running; only a task
        // for TripAssistantActivity stops it.
        service.onTaskRemoved(Intent().setClassName(app, "it.fenvivo.generic.activities.MainActivity"))
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.onTaskRemoved(Intent(app, TripAssistantActivity::class.java))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
