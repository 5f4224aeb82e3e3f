/*
 * Exercises SplashActivity's start-up routing: depending on what UserSession already holds (a
 * token, stored credentials, nothing, or unfinished onboarding), the splash must open onboarding,
 * login or MainActivity. Along the way it must forward push extras, start the favourites service
 * and store remote configs. setUp publishes the per-instance backend URL, pre-grants notifications
 * and marks onboarding done, so most tests skip both questions. tearDown stops the backend and
 * resets w30.remoteValues and the sticky EventBus events; both are reached statically and would
 * otherwise carry over into the next test.
 */
package it.fenvivo.generic.activities

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper.getMainLooper
import android.view.View
import backend.Backend
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.services.FavouritesIntentService
import it.fenvivo.tep.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CredentialLoginTask
import unnamed.PushMessageEvent
import unnamed.SerializationHelper
import unnamed.UserSession
import unnamed.t30
import unnamed.w30
import unnamed.waitFor

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend().start().seedDemo()
    /**
     * A getter rather than a stored value, so each access fetches the singleton again.
     */
    private val session get() = UserSession.getInstance()

    @Before
    fun setUp() {
        System.setProperty("api.base.url", backend.url)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Only the onboarding test turns this back off.
        session.setOnboardingCompleted(true)
    }

    @After
    fun tearDown() {
        backend.stop()
        w30.remoteValues = null
        EventBus.getDefault().removeAllStickyEvents()
    }

    /**
     * setup() runs create, start and resume, so the splash's start-up work is already under way
     * when the activity is returned.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /**
     * Idles until the splash has started some activity, then returns the class name of the first
     * one not yet consumed.
     */
    private fun opened(a: Activity) = waitFor { shadowOf(a).nextStartedActivity }.component!!.className

    /**
     * Only the account is stored, not the user info, so the splash has to fetch the profile
     * itself.
     */
    private fun signIn() = session.storeAccount(CredentialLoginTask("demo", "demo", app).execute() as ConvertAccountResponse)

    @Test
    fun startShowsSplashPostsPushSubscribesAndStoresRemoteConfig() {
        w30.remoteValues = mapOf("teseo_configs" to "{\"ta\":1}")
        val a = launch(Intent(app, SplashActivity::class.java).putExtra("content", "hi").putExtra("id", 7))
        // Extras arrive flattened to strings: the integer id 7 shows up as "7" in the sticky
        // PushMessageEvent.
        assertEquals(mapOf("content" to "hi", "id" to "7"), EventBus.getDefault().getStickyEvent(PushMessageEvent::class.java).data)
        assertEquals(FavouritesIntentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // containsAll allows extra topics; only the device id and Android.Teseo_TEP are required.
        assertTrue(t30.topics.containsAll(listOf(session.getDeviceId(), "Android.Teseo_TEP")))
        // Polled because the stored value stays null until the splash has stored it.
        assertEquals("{\"ta\":1}", waitFor { session.getRemoteConfigs() })
        val height = a.findViewById<View>(R.id.coordinator_splash).measuredHeight
        // The peek height is the smaller of 55% of the measured coordinator height and the dimen.
        // For example, a 1000 px layout with a 400 px dimen gives min(550, 400) = 400.
        val peek = minOf((height * 0.55).toInt(), a.resources.getDimensionPixelSize(R.dimen.home_bottom_sheet_height))
        // Rules out a zero-height layout, where the equality below would pass with 0 on both
        // sides.
        assertTrue(peek > 0)
        assertEquals(peek, BottomSheetBehavior.from(a.findViewById<View>(R.id.bottom_sheet)).peekHeight)
    }

    @Test
    fun onboardingComesFirstAfterTheNotificationQuestionWhateverTheAnswer() {
        session.setOnboardingCompleted(false)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val a = launch()
        val asked = waitFor { shadowOf(a).lastRequestedPermission }
        assertEquals(POST_NOTIFICATIONS, asked.requestedPermissions.single())
        // The denied answer is delivered by hand, and onboarding must still be the next screen.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(OnboardingActivity::class.java.name, opened(a))
    }

    @Test
    fun aTokenFetchesTheProfileRegistersThePushTokenAndOpensMain() {
        signIn()
        assertEquals(MainActivity::class.java.name, opened(launch()))
        // Non-null only once the splash has registered the push token during the profile step.
        val registration = session.getDeviceRegistration()!!
        // The registration id must equal the value saved under "token" in the t30 shared
        // preferences file.
        assertEquals(app.getSharedPreferences("t30", 0).getString("token", null), registration.getRegistrationId())
        assertTrue(registration.isRegistered())
        assertEquals("Demo User", session.getUserInfo()!!.getName())
    }

    @Test
    fun anUnauthorizedProfileOpensLoginWithTheFlag() {
        // An account whose token the backend does not know, so the profile request comes back
        // unauthorized.
        session.storeAccount(SerializationHelper.fromJson("{\"token\":\"gone\"}", ConvertAccountResponse::class.java))
        val a = launch()
        // Login is started for a result, so it appears among started-for-result activities rather
        // than in nextStartedActivity.
        val login = waitFor { shadowOf(a).nextStartedActivityForResult }
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertTrue(login.intent.getBooleanExtra("extra_unauthorized", false))
    }

    @Test
    fun storedCredentialsSignInOrFallBackToLogin() {
        session.setCredentials("demo", "demo")
        // With only credentials stored, the splash signs in by itself and must leave the session
        // both logged in and holding a token.
        assertEquals(MainActivity::class.java.name, opened(launch()))
        assertTrue(session.isLoggedIn() && session.getAccessToken() != null)
        // The flag and token are cleared so that the second launch has to use the credentials
        // again, this time with a wrong password.
        session.setLoggedIn(false)
        session.clearToken()
        session.setCredentials("demo", "wrong")
        assertEquals(LoginActivity::class.java.name, opened(launch()))
    }

    @Test
    fun withNothingStoredLoginAnswersAndMainOpens() {
        // The controller is kept so that the splash can later be paused, stopped and restarted
        // around the login screen.
        val c = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val a = c.get()
        val login = waitFor { shadowOf(a).nextStartedActivityForResult }
        assertEquals(500, login.requestCode)
        // LoginActivity is built from the very intent the splash sent, and pending main-looper
        // posts run before the fields are filled.
        val l = Robolectric.buildActivity(LoginActivity::class.java, login.intent).setup().get()
        shadowOf(getMainLooper()).idle()
        l.findViewById<android.widget.EditText>(R.id.et_username).setText("demo")
        l.findViewById<android.widget.EditText>(R.id.et_password).setText("demo")
        l.findViewById<View>(R.id.btn_login).performClick()
        // The login finishes itself only after its background sign-in has answered.
        waitFor { if (l.isFinishing) true else null }
        assertEquals(Activity.RESULT_OK, shadowOf(l).resultCode)
        assertTrue(session.isLoggedIn())
        // Back from login, the splash starts again and checks the remote config once more.
        shadowOf(a).clearNextStartedActivities()
        // The pause, stop and restart mimic the splash going behind login and coming back; the
        // sleep and the idle let work started by the restart finish before the result is
        // delivered.
        c.pause().stop().restart()
        Thread.sleep(200)
        shadowOf(getMainLooper()).idle()
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, opened(a))
        // Exactly one activity may open, so a second MainActivity caused by both the restart and
        // the result would fail here.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun aFailedProfileShowsTheErrorAndItsRetryFetchesAgain() {
        signIn()
        // Only the next profile request fails, with "down"; the retry gets a normal answer.
        backend.failNext("/accounts/profile", "down")
        val a = launch()
        // The snackbar action view exists only once the error is shown.
        val retry = waitFor { a.findViewById<View>(com.google.android.material.R.id.snackbar_action) }
        retry.performClick()
        assertEquals(MainActivity::class.java.name, opened(a))
    }
}
