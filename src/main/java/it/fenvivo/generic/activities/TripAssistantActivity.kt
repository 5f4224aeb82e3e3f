/*
 * Hosts the trip assistant in one of two modes, chosen by the intent's extras. Opened from the
 * planner (newIntentFromPlanner), it shows ItineraryFragment for a serialized itinerary. The
 * fragment's onItineraryLoaded callback then starts TripAssistantService and reveals the assistant
 * panel. Opened from home (newIntentFromHome), it starts the service directly for a serialized
 * trip and its stop times, unless an assistant is already active. While started, the activity
 * receives the service's indications through EventBus and is bound to the service. Every live
 * instance sits in a static list, so setAssistantClosed and setStopRequested can finish them all.
 */
package it.fenvivo.generic.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.tep.R
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.BaseActivity
import unnamed.ConnectivityHelper
import unnamed.CrowdReport
import unnamed.DialogHelper
import unnamed.Indication
import unnamed.Itinerary
import unnamed.ItineraryFragment
import unnamed.RecentReportsAdapter
import unnamed.SerializationHelper
import unnamed.StopTime
import unnamed.TicketBilling
import unnamed.Trip
import unnamed.UserSession
import unnamed.VolumeChangeEvent

/**
 * The trip assistant. Opened from the planner it shows the itinerary's summary and, once started,
 * the running assistant; opened from home it shows the running assistant of a trip. It also keeps
 * the recent crowd reports.
 */
class TripAssistantActivity : BaseActivity(), ItineraryFragment.ItineraryListener {

    override val containerId: Int
        get() = R.id.container

    private var departure: SearchResult? = null
    private var destination: SearchResult? = null
    /**
     * Newest first: each crowd signal is inserted at index 0. The adapter in rv_recent_reports
     * reads this same list, so a change only needs a notify.
     */
    private val recentReports = ArrayList<CrowdReport>()
    private lateinit var reportsAdapter: RecentReportsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_assistant)
        // Joined here and left in onDestroy, so finishOpen reaches each instance in between.
        open.add(this)
        reportsAdapter = RecentReportsAdapter(this, recentReports, null)
        findViewById<RecyclerView>(R.id.rv_recent_reports).adapter = reportsAdapter
        findViewById<SwitchCompat>(R.id.sw_voice).apply {
            isChecked = UserSession.getInstance().isTtsEnabled
            // Each toggle stores the choice and posts a VolumeChangeEvent for subscribers.
            setOnCheckedChangeListener { _, on ->
                UserSession.getInstance().setTtsEnabled(on)
                EventBus.getDefault().post(VolumeChangeEvent())
            }
        }

        val tripJson = intent.getStringExtra(EXTRA_TRIP)
        // EXTRA_TRIP selects the home mode; the stop-times and departure-stop extras must then be
        // present too, or the !! throws.
        if (tripJson != null) {
            // An assistant that is already running is not started again, so reopening from home
            // only shows the panel.
            if (!ConnectivityHelper.isTripAssistantActive(this)) {
                val stopTimes: ArrayList<StopTime> = SerializationHelper.fromJsonOfType(
                    intent.getStringExtra(EXTRA_STOP_TIMES)!!, object : TypeToken<ArrayList<StopTime>>() {}.type
                )
                TripAssistantService.startFromHome(
                    this, intent.getStringExtra(EXTRA_DEPARTURE_STOP_ID)!!,
                    SerializationHelper.fromJson(tripJson, Trip::class.java), stopTimes
                )
            }
            setTitle(R.string.assistant_on)
            showAssistant()
            // The home mode ends here and leaves departure and destination null; onItineraryLoaded
            // needs them, so it must not run in this mode.
            return
        }
        // Planner mode, where the three planner extras are required. Departure and destination are
        // parsed on every creation, because onItineraryLoaded needs them even after a recreation.
        departure = SerializationHelper.fromJson(intent.getStringExtra(EXTRA_DEPARTURE)!!, SearchResult::class.java)
        destination = SerializationHelper.fromJson(intent.getStringExtra(EXTRA_DESTINATION)!!, SearchResult::class.java)
        // On a recreation, the restored ItineraryFragment is kept rather than replaced, so the
        // itinerary is parsed only when a new fragment is made.
        if (savedInstanceState == null) {
            val itinerary = SerializationHelper.fromJson(intent.getStringExtra(EXTRA_ITINERARY)!!, Itinerary::class.java)
            showFragment(ItineraryFragment.newInstance(itinerary, departure!!, destination!!, Calendar.getInstance(), 0), false)
        }
        // Reopened from the assistant's overlay or notification while it runs.
        if (ConnectivityHelper.isTripAssistantActive(this)) showAssistant()
    }

    /** Bound while started, so the assistant leaves the foreground while this shows it. */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Flags 0: the binding attaches only to a service that is running and never creates one.
        bindService(Intent(this, TripAssistantService::class.java), connection, 0)
    }

    override fun onStop() {
        // Undone in the reverse order of onStart.
        unbindService(connection)
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        open.remove(this)
        super.onDestroy()
    }

    /**
     * The assistant's latest indication; the service posts each one sticky.
     */
    @Subscribe(sticky = true)
    fun onIndication(indication: Indication) {
        // Sticky, so registering in onStart delivers the latest indication at once, including one
        // posted while this activity was stopped.
        findViewById<TextView>(R.id.tv_indication).text = indication.fullText()
    }

    private fun showAssistant() {
        findViewById<View>(R.id.assistant).visibility = View.VISIBLE
    }

    override fun onItineraryLoaded(itinerary: Itinerary) {
        // Needs departure and destination, which only the planner mode sets.
        TripAssistantService.startFromPlanner(this, itinerary, departure!!, destination!!)
        showAssistant()
    }

    override fun onGoToTickets() {
        // Opens sign-in before tickets, with fromStart and the session-ended message both false.
        LoginActivity.startForResult(this, false, REQUEST_TICKETS, false)
    }

    override fun openCrowdSignal(itinerary: Itinerary?, start: SearchResult, end: SearchResult, time: Calendar) {
        // Records the signal's start and end as a report at the top of the list, then redraws the
        // list.
        recentReports.add(0, CrowdReport(start, end))
        reportsAdapter.notifyDataSetChanged()
    }

    override fun onPurchaseRequested(departure: SearchResult, destination: SearchResult, agencyId: String?) {
        // The purchase result picks the message: true shows ticket_paid, false shows
        // ticket_unpaid.
        val paid = TicketBilling.purchase(departure, destination, agencyId)
        DialogHelper.showMessage(this, getString(if (paid) R.string.ticket_paid else R.string.ticket_unpaid), true)
    }

    companion object {
        private const val REQUEST_TICKETS = 502
        private const val EXTRA_DEPARTURE = "extra_departure"
        private const val EXTRA_DESTINATION = "extra_destination"
        private const val EXTRA_ITINERARY = "extra_itinerary"
        private const val EXTRA_DEPARTURE_STOP_ID = "extra_departure_stop_id"
        private const val EXTRA_TRIP = "extra_trip"
        private const val EXTRA_STOP_TIMES = "extra_stop_times"

        /** The activities now open; each finishes when the assistant is closed or stopped. */
        private val open = ArrayList<TripAssistantActivity>()

        /**
         * Each extra is JSON written by SerializationHelper; onCreate reads it back with the same
         * helper and the same key.
         */
        @JvmStatic
        fun newIntentFromPlanner(ctx: Context, departure: SearchResult, destination: SearchResult, itinerary: Itinerary): Intent =
            Intent(ctx, TripAssistantActivity::class.java)
                .putExtra(EXTRA_DEPARTURE, SerializationHelper.toJson(departure))
                .putExtra(EXTRA_DESTINATION, SerializationHelper.toJson(destination))
                .putExtra(EXTRA_ITINERARY, SerializationHelper.toJson(itinerary))

        /**
         * Sets no EXTRA_DEPARTURE, and onCreate takes the home branch on EXTRA_TRIP.
         */
        @JvmStatic
        fun newIntentFromHome(ctx: Context, departureStopId: String, trip: Trip, stopTimes: ArrayList<StopTime>): Intent =
            Intent(ctx, TripAssistantActivity::class.java)
                .putExtra(EXTRA_DEPARTURE_STOP_ID, departureStopId)
                .putExtra(EXTRA_TRIP, SerializationHelper.toJson(trip))
                .putExtra(EXTRA_STOP_TIMES, SerializationHelper.toJson(stopTimes))

        /** True: the assistant was closed, so the open activities finish. */
        @JvmStatic
        fun setAssistantClosed(b: Boolean) {
            // false does nothing; both setters end in finishOpen.
            if (b) finishOpen()
        }

        /** True: the user asked to stop the assistant, so the open activities finish. */
        @JvmStatic
        fun setStopRequested(b: Boolean) {
            if (b) finishOpen()
        }

        /**
         * Iterates over a copy of the list, because instances remove themselves from it in
         * onDestroy.
         */
        private fun finishOpen() = open.toList().forEach { it.finish() }
    }
}
