package it.fenvivo.generic.activities

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.sun.net.httpserver.HttpServer
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.tep.R
import java.net.InetSocketAddress
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Indication
import unnamed.Itinerary
import unnamed.SerializationHelper
import unnamed.TripRouteRequest
import unnamed.UserSession
import unnamed.t10

@RunWith(RobolectricTestRunner::class)
class TripAssistantActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend().start()
    private val departure = SearchResult("Qui", LatLng(45.0, 9.0), true)
    private val destination = SearchResult("Municipio", LatLng(45.0, 9.021), false)

    @Before
    fun useBackend() = System.setProperty("api.base.url", backend.url).let { }

    @After
    fun stopBackend() = backend.stop()

    /** The planner's first itinerary, opened as the planner opens it. */
    private fun open(): TripAssistantActivity {
        val request = TripRouteRequest(app, departure.latLng, destination.latLng, Calendar.getInstance(), true)
        val planned = (request.execute() as PathResponse).result!!.itineraries!![0]
        val intent = TripAssistantActivity.newIntentFromPlanner(app, departure, destination, planned)
        return Robolectric.buildActivity(TripAssistantActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun <T> await(get: () -> T?): T {
        repeat(250) { idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun start(activity: TripAssistantActivity) = activity.findViewById<View>(R.id.actionButton).performClick()

    private fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun shows(view: View, text: String): Boolean = (view as? TextView)?.text?.toString() == text ||
        (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    @Test
    fun showsTheSummaryWithTitleAndAStartButtonAskingForActivityRecognition() {
        val activity = open()
        val legs = activity.findViewById<LinearLayout>(R.id.legs)
        assertEquals(3, legs.childCount)
        assertTrue(legs.getChildAt(1).findViewById<TextView>(R.id.tv_leg).text.contains("linea 1"))
        assertEquals(View.VISIBLE, legs.getChildAt(1).findViewById<View>(R.id.btn_purchase).visibility)
        assertEquals(View.GONE, legs.getChildAt(0).findViewById<View>(R.id.btn_purchase).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tv_overview).text.isNotEmpty())
        assertEquals(app.getString(R.string.itinerary_resume), activity.title)
        assertEquals(app.getString(R.string.start), activity.findViewById<TextView>(R.id.actionButton).text)

        start(activity)
        assertEquals(listOf(ACTIVITY_RECOGNITION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun startPlansAgainAndRunsTheAssistantWhateverTheAnswer() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION, true)
        val activity = open()
        start(activity)
        idle()
        assertEquals(app.getString(R.string.we_need_foot_vehicle_to_assist_you), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))

        val started = await { shadowOf(app).nextStartedService }
        assertEquals("action_start_from_planner", started.action)
        val itinerary = SerializationHelper.fromJson(started.getStringExtra("extra_itinerary")!!, Itinerary::class.java)
        assertEquals(listOf("WALK", "BUS", "WALK"), itinerary.legs.map { it.mode })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.assistant).visibility)

        t10.c().o(Indication("Scendi alla fermata Municipio", "Scendi"))
        assertEquals("Scendi alla fermata Municipio", activity.findViewById<TextView>(R.id.tv_indication).text.toString())
        activity.findViewById<View>(R.id.sw_voice).performClick()
        assertEquals(false, UserSession.getInstance().isTtsEnabled)
    }

    @Test
    fun withTheAssistantRunningAsksToCloseItAndYesStopsIt() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, TripAssistantService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        val activity = open()
        start(activity)
        idle()
        assertEquals(app.getString(R.string.ta_session_active_wanna_close), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(TripAssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorIsShownUnauthorizedSignsInAgainAndNoItineraryIsTold() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        val activity = open()
        backend.failNext("/infomobile/path", "Planner down")
        start(activity)
        assertEquals("Planner down", await { dialogMessage() })

        // The backend stand-in never refuses a route search nor finds none: a fixed answer stands in.
        var answer = 401 to """{"errorCode":"unauthorized","errorMessage":"Unauthorized"}"""
        val fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> answer.second.toByteArray().let { ex.sendResponseHeaders(answer.first, it.size.toLong()); ex.responseBody.write(it); ex.close() } }
            start()
        }
        System.setProperty("api.base.url", "http://127.0.0.1:${fixed.address.port}")
        start(activity)
        assertEquals(LoginActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component!!.className)

        answer = 200 to """{"result":{"itineraries":[]}}"""
        start(activity)
        await { activity.takeIf { shows(it.window.decorView, it.getString(R.string.no_results)) } }
        fixed.stop(0)
    }

    @Test
    fun menuSignsInOrSignalsCrowdAndPurchaseShowsTheBillingAnswer() {
        val activity = open()
        assertNotNull(shadowOf(activity).optionsMenu.findItem(R.id.mm_go_to_tickets))
        shadowOf(activity).clickMenuItem(R.id.mm_go_to_tickets)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        shadowOf(activity).clickMenuItem(R.id.mm_signal_crowd)
        idle()
        val reports = activity.findViewById<RecyclerView>(R.id.rv_recent_reports)
        assertEquals(2, reports.childCount)
        assertEquals(app.getString(R.string.your_position), reports.getChildAt(1).findViewById<TextView>(R.id.tv_from_value).text.toString())
        assertEquals("Municipio", reports.getChildAt(1).findViewById<TextView>(R.id.tv_to_value).text.toString())

        activity.findViewById<LinearLayout>(R.id.legs).getChildAt(1).findViewById<View>(R.id.btn_purchase).performClick()
        idle()
        assertEquals(app.getString(R.string.ticket_unpaid), dialogMessage())

        UserSession.getInstance().setLoggedIn(true)
        activity.invalidateOptionsMenu()
        idle()
        assertNull(shadowOf(activity).optionsMenu.findItem(R.id.mm_go_to_tickets))
    }
}
