/*
 * Checks TripAssistantActivity as the planner opens it, against a fresh, unseeded backend per
 * test. open() plans a route from here to there synchronously through TripRouteRequest, builds the
 * planner intent with the first itinerary and a destination that may differ, and keeps the
 * ActivityController so tests can drive the lifecycle later. Assertions go through the main looper
 * (idle, click), the latest dialog and a recursive text search of the view tree. Background
 * answers are awaited with waitFor, while backend.failNext and holdNext shape single responses.
 */
package it.fenvivo.generic.activities

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.tep.R
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.Indication
import unnamed.Itinerary
import unnamed.SerializationHelper
import unnamed.TripRouteRequest
import unnamed.UserSession
import unnamed.waitFor

@RunWith(RobolectricTestRunner::class)
class TripAssistantActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * No seed data is loaded, unlike the splash and main tests; the URL property is set before the
     * first request.
     */
    private val backend = Backend().start().also { System.setProperty("api.base.url", it.url) }
    /**
     * Origin and default destination share latitude 45.0 and are 0.021 degrees of longitude apart.
     */
    private val here = SearchResult("Qui", LatLng(45.0, 9.0), true)
    private val there = SearchResult("Municipio", LatLng(45.0, 9.021), false)
    private val session get() = UserSession.getInstance()
    /**
     * Set only by open(), so any use of it before open() throws.
     */
    private lateinit var controller: ActivityController<TripAssistantActivity>

    @After
    fun stopBackend() = backend.stop()

    /** Opened as the planner opens it, with the first itinerary from here to there. */
    private fun open(destination: SearchResult = there): TripAssistantActivity {
        // The route is always planned to there, even when another destination is passed; only the
        // intent carries the other destination. With Lontano, the itinerary still ends at
        // Municipio.
        val planned = TripRouteRequest(app, here.latLng, there.latLng, Calendar.getInstance(), true).execute() as PathResponse
        val intent = TripAssistantActivity.newIntentFromPlanner(app, here, destination, planned.result.itineraries[0])
        controller = Robolectric.buildActivity(TripAssistantActivity::class.java, intent).setup()
        // Idling lets posts queued during setup run before the activity is handed back.
        return controller.get().also { idle() }
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun TripAssistantActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun click(view: View) = view.performClick().also { idle() }

    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Null unless the latest AlertDialog is still showing, so a dismissed dialog does not satisfy
     * waitFor.
     */
    private fun dialogMessage() = dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Depth-first search: true if the view is a TextView with exactly that text, or if any
     * descendant is; a leaf that is not a TextView gives false.
     */
    private fun shows(view: View, text: String): Boolean = (view as? TextView)?.text?.toString() == text ||
        (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    @Test
    fun showsTheSummaryAndItsStartButtonAsksForActivityRecognition() {
        val activity = open()
        val legs = activity.findViewById<LinearLayout>(R.id.legs)
        // One row per leg of the planned itinerary; only the middle, bus row shows a purchase
        // button.
        assertEquals(3, legs.childCount)
        assertTrue(legs.getChildAt(1).findViewById<TextView>(R.id.tv_leg).text.contains("linea 1"))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { legs.getChildAt(it).findViewById<View>(R.id.btn_purchase).visibility })
        assertTrue(activity.text(R.id.tv_overview).isNotEmpty())
        assertEquals(app.getString(R.string.itinerary_resume), activity.title)
        assertEquals(app.getString(R.string.start), activity.text(R.id.actionButton))

        click(activity.findViewById(R.id.actionButton))
        // Start asks only for activity recognition while it is not granted.
        assertEquals(listOf(ACTIVITY_RECOGNITION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun startPlansAgainAndRunsTheAssistantWhateverTheAnswerWhileBound() {
        // With the rationale forced on, start shows the explanation dialog before asking.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION, true)
        val activity = open()
        // Opening the screen starts TripAssistantService and binds to it exactly once; the
        // connection is kept to check the unbinding at the end.
        assertEquals(TripAssistantService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val bound = shadowOf(app).boundServiceConnections.single()
        click(activity.findViewById(R.id.actionButton))
        assertEquals(app.getString(R.string.we_need_foot_vehicle_to_assist_you), dialogMessage())
        click(dialog()!!.getButton(BUTTON_POSITIVE))
        val asked = shadowOf(activity).lastRequestedPermission
        // Cancelling the loading cancels the route: no assistant starts when the answer comes.
        val gate = CountDownLatch(1).also { backend.holdNext("/infomobile/path", it) }
        // -1 is PackageManager.PERMISSION_DENIED, and the screen still plans again, showing a
        // progress dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        idle()
        (ShadowDialog.getLatestDialog() as ProgressDialog).cancel()
        idle()
        // Released only after the cancel, so the answer reaches a cancelled request; the sleep and
        // the idle give it time to be delivered.
        gate.countDown()
        Thread.sleep(300)
        idle()
        // peek does not consume the entry, so this only checks that no service start followed the
        // cancelled route.
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        click(activity.findViewById(R.id.actionButton))

        // This time the route completes, and the service is started with the planner action and
        // the freshly planned WALK, BUS, WALK itinerary.
        val started = waitFor { shadowOf(app).nextStartedService }
        assertEquals("action_start_from_planner", started.action)
        val itinerary = SerializationHelper.fromJson(started.getStringExtra("extra_itinerary")!!, Itinerary::class.java)
        assertEquals(listOf("WALK", "BUS", "WALK"), itinerary.legs.map { it.mode })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.assistant).visibility)

        // Posted sticky and read back without idling the looper.
        EventBus.getDefault().postSticky(Indication("Scendi alla fermata Municipio", "Scendi"))
        assertEquals("Scendi alla fermata Municipio", activity.text(R.id.tv_indication))
        click(activity.findViewById(R.id.sw_voice))
        // Clicking the voice switch leaves isTtsEnabled false in the session.
        assertEquals(false, session.isTtsEnabled)
        controller.pause().stop()
        // Stopping the activity must release the single connection bound at open time, and no
        // other.
        assertEquals(listOf(bound), shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun withTheAssistantRunningAsksToCloseItAndYesStopsIt() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        // The activity manager is made to report TripAssistantService as running, so start offers
        // to close that session instead.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, TripAssistantService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        val activity = open()
        click(activity.findViewById(R.id.actionButton))
        assertEquals(app.getString(R.string.ta_session_active_wanna_close), dialogMessage())
        click(dialog()!!.getButton(BUTTON_POSITIVE))
        // Yes both stops the service and finishes the screen.
        assertEquals(TripAssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorIsShownUnauthorizedSignsInAgainAndNoItineraryIsTold() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        val activity = open()
        val start = activity.findViewById<View>(R.id.actionButton)
        // Only the next path request fails, and the dialog must show its message verbatim.
        backend.failNext("/infomobile/path", "Planner down")
        click(start)
        assertEquals("Planner down", waitFor { dialogMessage() })

        // An unknown token makes the next planning answer unauthorized, which opens LoginActivity;
        // clearToken afterwards stops it from affecting the last part.
        session.storeAccount(SerializationHelper.fromJson("{\"token\":\"gone\"}", ConvertAccountResponse::class.java))
        click(start)
        assertEquals(LoginActivity::class.java.name, waitFor { shadowOf(app).nextStartedActivity }.component!!.className)
        session.clearToken()

        // A second screen whose start replans towards Lontano; the no_results text must then
        // appear somewhere among its window's views.
        val far = open(SearchResult("Lontano", LatLng(46.0, 10.0), false))
        click(far.findViewById(R.id.actionButton))
        waitFor { far.takeIf { shows(it.window.decorView, it.getString(R.string.no_results)) } }
    }

    @Test
    fun menuSignsInOrSignalsCrowdAndPurchaseShowsTheBillingAnswer() {
        val activity = open()
        val menu = shadowOf(activity)
        // While not logged in, the tickets item is visible and clicking it opens LoginActivity.
        assertTrue(menu.optionsMenu.findItem(R.id.mm_go_to_tickets).isVisible)
        menu.clickMenuItem(R.id.mm_go_to_tickets)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        menu.clickMenuItem(R.id.mm_signal_crowd)
        idle()
        val reports = activity.findViewById<RecyclerView>(R.id.rv_recent_reports)
        // Two rows; the one at index 1 must describe this trip, from your position to Municipio.
        assertEquals(2, reports.childCount)
        val row = reports.getChildAt(1)
        assertEquals(app.getString(R.string.your_position), row.findViewById<TextView>(R.id.tv_from_value).text.toString())
        assertEquals("Municipio", row.findViewById<TextView>(R.id.tv_to_value).text.toString())

        // Purchase on the bus leg must answer with the unpaid-ticket message.
        click(activity.findViewById<LinearLayout>(R.id.legs).getChildAt(1).findViewById(R.id.btn_purchase))
        assertEquals(app.getString(R.string.ticket_unpaid), dialogMessage())

        // After login and a menu rebuild, the tickets item is removed from the menu, not just
        // hidden.
        session.setLoggedIn(true)
        activity.invalidateOptionsMenu()
        idle()
        assertNull(menu.optionsMenu.findItem(R.id.mm_go_to_tickets))
    }
}
