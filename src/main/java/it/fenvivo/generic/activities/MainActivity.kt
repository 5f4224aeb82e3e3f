/*
 * The signed-in home screen: it greets the user by the name in UserSession and offers two menu
 * actions. Deleting the account shows DeleteAccountConfirmFragment, whose onAccountDeleted
 * callback sends the user back through SplashActivity. Planning between favourites first asks for
 * fine location. In every case it then plans a trip from the first favourite stop to the second on
 * a worker thread. It opens TripAssistantActivity with the first itinerary found, or shows a
 * no-results message.
 */
package it.fenvivo.generic.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.tep.R
import java.util.Calendar
import kotlin.concurrent.thread
import unnamed.BaseActivity
import unnamed.DeleteAccountConfirmFragment
import unnamed.DialogHelper
import unnamed.TripRouteRequest
import unnamed.UserSession

/**
 * The home the splash leads to; its menu opens the account deletion and plans between the
 * favourite stops.
 */
class MainActivity : BaseActivity(), DeleteAccountConfirmFragment.OnAccountDeletedListener {

    override val containerId: Int
        get() = R.id.fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A missing user info or name gives a greeting with an empty name instead of a failure.
        findViewById<TextView>(R.id.tv_welcome).text =
            getString(R.string.welcome, UserSession.getInstance().getUserInfo()?.getName() ?: "")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_DELETE_ACCOUNT, Menu.NONE, R.string.delete_account)
        menu.add(Menu.NONE, MENU_PLAN_FAVOURITES, Menu.NONE, R.string.plan_favourites)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Added to the back stack, so Back returns from the confirmation to this screen.
            MENU_DELETE_ACCOUNT -> showFragment(DeleteAccountConfirmFragment.newInstance(), true)
            // The trip assistant guides from the position: ask for it first, then plan either way.
            MENU_PLAN_FAVOURITES -> if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) planFavourites()
                    else requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant result is not checked, so a denied request still plans.
        if (requestCode == REQUEST_LOCATION) planFavourites()
    }

    /**
     * Plans from the first favourite stop to the second, leaving now, and opens the summary of the
     * first itinerary.
     */
    private fun planFavourites() {
        val stops = UserSession.getInstance().getUserInfo()?.getFavouriteStops().orEmpty()
        // With no user info, or fewer than two favourites, the no-results dialog shows before any
        // request is made.
        if (stops.size < 2) return showNoResults()
        // Only the first two stops count: with five favourites, it plans from the first to the
        // second. Each stop becomes a named SearchResult rather than the user's position.
        val (from, to) = stops.take(2).map { SearchResult(it.name, LatLng(it.latitude, it.longitude), false) }
        thread {
            // execute blocks until the answer arrives, hence the worker thread; the departure time
            // is the current moment.
            val planned = TripRouteRequest(this, from.latLng, to.latLng, Calendar.getInstance(), true).execute()
            // An answer that is not a PathResponse, or that has no result or no itineraries, gives
            // null here.
            val itinerary = (planned as? PathResponse)?.result?.itineraries?.firstOrNull()
            // Back on the main thread to show the dialog or start the activity.
            runOnUiThread {
                if (itinerary == null) showNoResults()
                else startActivity(TripAssistantActivity.newIntentFromPlanner(this, from, to, itinerary))
            }
        }
    }

    private fun showNoResults() = DialogHelper.showMessage(this, getString(R.string.no_results), true)

    /**
     * The account is gone: the splash routes to the sign-in.
     */
    override fun onAccountDeleted() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    companion object {
        private const val MENU_DELETE_ACCOUNT = Menu.FIRST
        private const val MENU_PLAN_FAVOURITES = Menu.FIRST + 1
        private const val REQUEST_LOCATION = 7101
    }
}
