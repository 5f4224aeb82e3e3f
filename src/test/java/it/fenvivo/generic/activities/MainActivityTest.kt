/*
 * Drives MainActivity under Robolectric against a demo-seeded backend to check what the home's
 * planning menu item does. Each test signs in through planAs, which runs the credential login on
 * the test thread, stores the account and user info in the UserSession singleton, builds the
 * activity and clicks the planning item. Assertions then read the shadow's requested permissions,
 * the activities it started and the latest dialog. The backend's URL is published as the
 * api.base.url system property before any request, and the backend is stopped after every test.
 */
package it.fenvivo.generic.activities

import android.Manifest
import android.content.pm.PackageManager
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.tep.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.CredentialLoginTask
import unnamed.Itinerary
import unnamed.SerializationHelper
import unnamed.UserSession
import unnamed.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance, so every test gets a fresh seeded backend, and api.base.url
     * points at it before any request in the test runs.
     */
    private val backend = Backend().start().seedDemo().also { System.setProperty("api.base.url", it.url) }

    @After
    fun stopBackend() = backend.stop()

    /** Signed in as LoginActivity signs in, the home's planning item is picked. */
    private fun planAs(username: String): MainActivity {
        // execute() runs the login on the test thread and returns its response, cast to
        // ConvertAccountResponse; the username doubles as the password, which the seeded accounts
        // must accept.
        val account = CredentialLoginTask(username, username, app).execute() as ConvertAccountResponse
        UserSession.getInstance().storeAccount(account)
        // The !! makes an account without user info fail the test here, rather than later inside
        // the activity.
        UserSession.getInstance().setUserInfo(account.getUserInfo()!!)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            // The click comes after setup(), so the activity is already created, started and
            // resumed when it handles the item.
            shadowOf(it).clickMenuItem(Menu.FIRST + 1)
        }
    }

    @Test
    fun planningItemAsksForTheLocationThenOpensTheSummaryFromTheFirstFavouriteStopToTheSecond() {
        val home = planAs("demo")
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Robolectric records a permission request as a started activity with the
        // request-permissions action, so that entry is consumed first; the null check that follows
        // shows nothing else was opened before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).nextStartedActivity.action)
        assertNull(shadowOf(home).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Granting through shadowOf(app) does not call the activity back, so the result is
        // delivered by hand with the recorded request code and permission array.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The route search answers from a background task, so the main looper is idled until the
        // summary activity has been started.
        val opened = waitFor { shadowOf(home).nextStartedActivity }
        assertEquals(TripAssistantActivity::class.java.name, opened.component!!.className)
        val itinerary = SerializationHelper.fromJson(opened.getStringExtra("extra_itinerary")!!, Itinerary::class.java)
        // single() fails unless the itinerary has exactly one BUS leg.
        val bus = itinerary.legs.single { it.mode == "BUS" }
        assertEquals(listOf("1", "Stazione", "Municipio"), listOf(bus.route, bus.from.name, bus.to.name))
    }

    @Test
    fun oneFavouriteStopShowsNoResultsAndOpensNothing() {
        // Granted before the activity is built, so no permission request comes first and the
        // planning item goes straight to the search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // An account whose list holds a single favourite stop, S1, so there is no second stop to
        // plan to.
        backend.createAccount("solo", "solo", "Solo", "solo@example.org", listOf("S1"))
        val home = planAs("solo")
        // The cast fails if the last dialog shown is not an AlertDialog; the text is read from the
        // platform message view.
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(app.getString(R.string.no_results), message.toString())
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
