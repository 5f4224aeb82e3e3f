/*
 * Shows one itinerary passed in as arguments and loads a fresh route for the same departure,
 * destination and time. newInstance writes five argument keys, and onCreate decodes them back into
 * fields that onViewCreated draws and the menu and route handling reuse. Route loading runs
 * checkActivityPermission, then checkSessionAndFetch, then fetchRoute. The task result comes back
 * through onTaskSuccess to handleTaskResponse, and the chosen route goes to the host through
 * ItineraryListener. The host must implement that interface or onAttach throws, and the listener
 * is cleared on detach, so every call on it is null-safe.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.tep.R
import java.util.Calendar
import java.util.concurrent.Future

/**
 * Fragment per la gestione dell'itinerario
 */
class ItineraryFragment : BaseFragment() {

    private lateinit var calendar: Calendar
    private lateinit var departure: SearchResult
    private lateinit var destination: SearchResult
    /**
     * Index of the chosen itinerary, used to pick it out of each freshly fetched list; it must
     * stay below that list's size.
     */
    private var indexItinerary: Int = 0
    private lateinit var itinerary: Itinerary
    /**
     * Handle of the in-flight route request, kept so cancelRoute can cancel it before a new fetch
     * or on pause.
     */
    private var pendingTask: Future<*>? = null
    private var listener: ItineraryListener? = null

    // metodi callbacks:
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity is the only listener, so attaching to an activity that does not
        // implement ItineraryListener fails immediately.
        if (context is ItineraryListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called at all.
        setHasOptionsMenu(true)

        // controlla che tutti i parametri richiesti siano passati negli arguments
        if (!hasArguments("key_itinerary", "key_calendar", "key_departure", "key_destination", "key_index")) {
            // Creation is aborted unless the arguments hold all five keys, which are exactly the
            // ones newInstance writes.
            throw RuntimeException("Parametro mancante!!")
        }

        val itineraryAsJson = requireArguments().getString("key_itinerary")
        // The itinerary is encoded with GsonWrapper while the endpoints use SerializationHelper,
        // so each key must be decoded with the same helper newInstance used to write it.
        itinerary = GsonWrapper.get().fromJson(itineraryAsJson, Itinerary::class.java)

        calendar = requireArguments().getSerializable("key_calendar") as Calendar

        // hasArguments only covers key presence, so this assertion still throws if a key holds
        // null.
        val departureAsJson = requireArguments().getString("key_departure")!!
        val destinationAsJson = requireArguments().getString("key_destination")!!
        departure = SerializationHelper.fromJson(departureAsJson, SearchResult::class.java)
        destination = SerializationHelper.fromJson(destinationAsJson, SearchResult::class.java)

        indexItinerary = requireArguments().getInt("key_index")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so that only the tickets entry, shown to logged-out users
        // only, remains from this fragment.
        menu.clear()
        if (!UserSession.getInstance().isLoggedIn) {
            inflater.inflate(R.menu.menu_go_to_tickets, menu)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId){
        R.id.mm_go_to_tickets -> {
            // Returns true so the tickets selection is consumed here.
            listener?.onGoToTickets()
            true
        }
        R.id.mm_signal_crowd -> {
            listener?.openCrowdSignal(itinerary, departure, destination, calendar)
            // After notifying the host, the crowd signal item still returns whatever the
            // superclass reports.
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            // 560 is the code passed to requestPermissions. The recheck uses false, so it goes
            // straight to checkSessionAndFetch whatever grantResults holds and does not ask again
            // in a loop.
            560 ->
                checkActivityPermission(false)
        }
    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle(R.string.itinerary_resume)
        DialogHelper.setActivityTitle(activity, R.string.itinerary_resume)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Draws and binds the itinerary decoded in onCreate, before any route is fetched.
        drawItinerary(itinerary)

        bindItinerary(itinerary)
        requireView().findViewById<AppCompatButton>(ViewIds.actionButton).apply {
            setText(R.string.start)
            // The fragment itself handles the click of the shared action button.
            setOnClickListener(this@ItineraryFragment)
            visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    // metodi callbacks:

    /**
     * Purchase ticket
     *
     * @param departure departure
     * @param destination destination
     */
    override fun onPurchaseRequested(departure: SearchResult, destination: SearchResult, agencyId: String?) {
        logEvent("acquista_pianifica")
        listener?.onPurchaseRequested(departure, destination, agencyId)
    }

    private fun cancelRoute() {
        cancelTask(pendingTask)
    }

    /**
     * Pausing cancels any pending route request.
     */
    override fun cancelPendingOnPause() = cancelRoute()

    private fun checkActivityPermission(askActivityRecognitionPermission: Boolean = true) {
        // solo da android 10 in poi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (askActivityRecognitionPermission) {
                // controlla i permessi per l'attivity recognition (foot/vehicles)
                val permission = ContextCompat.checkSelfPermission(getSafeContext()!!, Manifest.permission.ACTIVITY_RECOGNITION)
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, the request is made only after the user dismisses
                    // the alert.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
                        DialogHelper.showAlert(getDialogContext()!!, R.string.we_need_foot_vehicle_to_assist_you, false) { _, _ ->
                            requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 560)
                        }
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 560)
                    }
                    // Returning here defers the fetch to onRequestPermissionsResult.
                    return
                }
            }
        }
        checkSessionAndFetch()
    }

    override fun recheckActivityPermission() = checkActivityPermission()

    private fun checkSessionAndFetch() {
        // With a trip assistant session already active, the user is only asked to close it, and no
        // route is fetched on this call.
        if (ConnectivityHelper.isTripAssistantActive(getSafeContext())) {
            if (canShowDialogs()) {
                DialogHelper.showQuestion(getDialogContext()!!, R.string.app_name, R.string.ta_session_active_wanna_close, false, { _, _ ->
                    TripAssistantActivity.setStopRequested(true) // se ces'è la sessione TA, la chiudo...
                    // Stopping the service together with the stop flag ends the running session.
                    getSafeContext()?.stopService(Intent(getSafeContext()!!, TripAssistantService::class.java)) // chiudi il service se esiste!!
                }, null)
            }
        } else {
            fetchRoute()
        }
    }

    private fun fetchRoute() {
        // Cancelling first keeps at most one route request pending.
        cancelRoute() // cancella eventuali richieste in corso
        // Each endpoint must carry coordinates, or the assertions throw before the request is
        // built.
        pendingTask = executeTask(TripRouteRequest(getSafeContext()!!, departure.latLng!!, destination.latLng!!, calendar, true), false)
    }

    override fun onTaskStarted(taskTag: String) {
        when(taskTag) {
            "yPp" ->
                showLoading(cancelable = true)
        }
    }

    override fun onTaskRetry(taskTag: String, page: Int) {
        when(taskTag) {
            "yPp" ->
                fetchRoute()
        }
    }

    override fun onTaskSuccess(taskTag: String, response: Response?, page: Int) {
        super.onTaskSuccess(taskTag, response, page)
        when (taskTag) {
            "yPp" ->
                handleTaskResponse(taskTag, response)
        }
    }

    /**
     * Handle item response
     *
     * @param taskTag String, tag della response...
     * @param response Response
     */
    private fun handleTaskResponse(taskTag: String, response: Response?) {
        // The finally block hides the loading view on every path, including the early returns.
        try {
            if (response != null) {
                if (response.isSuccess) {
                    val itineraries = (response as PathResponse).result?.itineraries
                    if (itineraries != null && itineraries.isNotEmpty()) {
                        // With three itineraries and an index of 2, the third one is handed to the
                        // host.
                        val route= itineraries[indexItinerary]
                        listener?.onItineraryLoaded(route)
                        return
                    }
                } else if (response.isUnauthorized) {
                    // An unauthorized response is checked before the generic error, so it gets its
                    // own handling.
                    handleUnauthorized()
                    return
                } else if (response.isError) {
                    // An error returns without the empty view, and the message dialog appears only
                    // when dialogs can be shown.
                    if (canShowDialogs())
                        DialogHelper.showError(getDialogContext()!!, response.errorMessage!!)
                    return
                }
            }
            // Reached on a null response, or on success with a null or empty itinerary list.
            showEmptyResult(false)
        } finally {
            hideLoading()
        }
    }

    override fun getItinerary(): Itinerary {
        return itinerary
    }

    override val title: String
        get() = "riepilogo itinerario"

    /**
     * Callbacks the host activity must provide. Purchase, crowd signal and the loaded route are
     * all forwarded to it.
     */
    interface ItineraryListener {
        fun onPurchaseRequested(departure: SearchResult, destination: SearchResult, agencyId: String?)
        fun openCrowdSignal(itinerary: Itinerary?, start: SearchResult, end: SearchResult, time: Calendar)
        fun onItineraryLoaded(itinerary: Itinerary)
        fun onGoToTickets()
    }

    companion object {
        /**
         * Create an instance of the fragment and configure it
         *
         * @param itinerary itinerario da visualizzare
         * @param calendar calendar per l'itinerario
         * @param index index ittinerary
         * @param departure departure
         * @param destination destination
         * @return fragment
         */
        fun newInstance(itinerary: Itinerary, departure: SearchResult, destination: SearchResult, calendar: Calendar, index: Int): Fragment {
            // Writes exactly the five keys that onCreate requires, each in the format onCreate
            // decodes.
            val bundle = Bundle()
            bundle.putString("key_itinerary", GsonWrapper.get().toJson(itinerary))
            bundle.putSerializable("key_calendar", calendar)
            bundle.putString("key_departure", SerializationHelper.toJson(departure))
            bundle.putString("key_destination", SerializationHelper.toJson(destination))
            bundle.putInt("key_index", index)
            return ItineraryFragment().withArguments(bundle)
        }
    }
}
