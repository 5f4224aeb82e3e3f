/*
 * Runs the app's splash screen: the activity hosts SplashFragment, which on start fetches remote
 * config and then restores the session on a background thread. It restores the session by loading
 * the profile, logging in with stored credentials or reporting that login is needed. Task results
 * come back through tag dispatch in onTaskSuccess and reach the activity as SplashListener
 * callbacks. The activity navigates only after two things have both happened, under
 * synchronized(this): checkPermissions (after any notification permission prompt) has stored an
 * onReady lambda, and markReady has run from the config callback. The target is onboarding, main
 * or login, and the login result loops back into checkPermissions.
 */
package it.fenvivo.generic.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.services.FavouritesIntentService
import it.fenvivo.tep.R
import java.util.concurrent.Future
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import org.xms.f.remoteconfig.ExtensionRemoteConfigClientException
import unnamed.BaseActivity
import unnamed.BaseFragment2
import unnamed.CredentialLoginTask
import unnamed.ConnectivityHelper
import unnamed.DeviceRegistration
import unnamed.DialogHelper
import unnamed.FetchProfileTask
import unnamed.PushMessageEvent
import unnamed.RegisterDeviceTask
import unnamed.SplashListener
import unnamed.UserSession
import unnamed.ViewIds
import unnamed.ec2
import unnamed.i30
import unnamed.t30
import unnamed.w30
import unnamed.x30

/**
 * The fragment's onAttach accepts this activity only because it implements SplashListener. Some
 * callbacks are invoked from the thread started in onStart, so each one that touches the UI hops
 * to runOnUiThread.
 */
class SplashActivity() : BaseActivity(), SplashListener {

    /**
     * Second gate for navigation, read and written only inside synchronized(this).
     */
    private var ready: Boolean = false
    /**
     * Pending navigation; each checkPermissions or setPendingNavigation call replaces it, so the
     * last writer wins. While it is null, markReady only sets the flag, and the next writer runs
     * its lambda at once.
     */
    private var onReady: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Without an application instance the activity closes before creating the fragment or
        // starting the service.
        if (MyApplication.getInstance() == null) {
            finish()
            return
        }

        // controllo se al caricamento ho ricevuto un push
        if (intent != null && intent!!.hasExtra("content")) {
            // Every extra is stored as its toString(); the !! means an extra whose value is null
            // throws here.
            val map = HashMap<String, String>()
            for (key in intent!!.extras!!.keySet()) {
                val value = intent!!.extras!!.get(key)!!
                map[key] = value.toString()
            }
            // Sticky posting keeps the event for subscribers that register after this activity has
            // finished.
            EventBus.getDefault().postSticky(PushMessageEvent(map))
        }

        val fragment = SplashFragment.createInstance()
        showFragment(fragment, false)

        FavouritesIntentService.start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 500 is the one startLogin uses. Any result code, including a cancelled login,
        // continues with openMain true, so main opens once onboarding is completed.
        if (requestCode == 500)
            checkPermissions(true)
    }

    override val containerId: Int
        get() = R.id.fragment

    override val toolbar: Toolbar?
        get() = null

    override fun useToolbar(): Boolean {
        return false
    }

    /**
     * A loaded profile counts as a usable session, so navigation may go straight to main.
     */
    override fun onProfileReady() {
        runOnUiThread { checkPermissions(true) }
    }

    /**
     * With openMain false, the lambda still opens main if the session reports logged in; otherwise
     * it opens login.
     */
    override fun onLoginRequired() {
        runOnUiThread { checkPermissions(false) }
    }

    override fun onUnauthorized() {
        // Replaces any pending navigation with an unauthorized login and skips the notification
        // permission step.
        runOnUiThread { setPendingNavigation(this) }
    }

    override fun onConfigReady() {
        // Supplies the config gate that releases whatever navigation is pending.
        runOnUiThread { markReady(this) }
    }

    private fun openOnboarding() {
        val intent = Intent(this, OnboardingActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onConvertFailed() {
        runOnUiThread { checkPermissions(false) }
    }

    override fun onConvertSuccess() {
        // The session is marked logged in before navigation is queued.
        UserSession.getInstance().markLoggedIn()
        runOnUiThread { checkPermissions(true) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two codes carry openMain across the permission dialog: 7099 means true and 7100
        // means false. Passing false for asking stops a denial from prompting again in a loop.
        when (requestCode) {
            7099 -> checkPermissions(true, false)
            7100 -> checkPermissions(false, false)
        }
    }

    /**
     * Two-phase step: it may first ask for the notification permission, and otherwise queues the
     * navigation and runs it at once if config is already ready.
     */
    private fun checkPermissions(openMain: Boolean, askNotificationsPermissions: Boolean = true) {
        if (UserSession.getInstance().isNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The prompt appears only on API 33 and above, when the session has notifications
                // enabled and the permission is missing. The early return leaves
                // onRequestPermissionsResult to resume.
                if (askNotificationsPermissions &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            if (openMain) 7099 else 7100)
                    return
                }
            }
        }

        // Shares the monitor with markReady and setPendingNavigation, since config readiness can
        // be signalled from another thread.
        synchronized(this) {
            // The session is read when the lambda runs, not when it is built. Example: openMain
            // false, onboarding completed, not logged in gives launchLogin(this, false), which
            // starts LoginActivity for request 500.
            onReady = { ->
                if (!UserSession.getInstance().isOnboardingCompleted())
                    openOnboarding()
                else if (openMain || UserSession.getInstance().isLoggedIn())
                    openMain()
                else
                    launchLogin(this, false)
            }

            if (ready)
                onReady?.invoke()
        }
    }

    /**
     * Once ready is true it stays true, so any later checkPermissions or setPendingNavigation call
     * navigates at once, and a later config result navigates no more.
     */
    private fun markReady(activity: SplashActivity) {
        // Same monitor as checkPermissions, so the flag and the lambda are seen together.
        synchronized(this) {
            if (ready) return
            ready = true
            onReady?.invoke()
        }
    }

    private fun launchLogin(activity: SplashActivity, unauthorized: Boolean) {
        activity.startLogin(unauthorized)
    }

    private fun startLogin(unauthorized: Boolean) {
        // The request code 500 sends the login result back through onActivityResult.
        LoginActivity.startForResult(this, true, 500, unauthorized)
    }

    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Finishing keeps the splash screen out of the back stack.
        startActivity(intent)
        finish()
    }

    private fun setPendingNavigation(activity: SplashActivity) {
        synchronized(this) {
            // Overwrites any navigation queued by checkPermissions.
            onReady = { activity.startLogin(true) }
            if (ready)
                onReady?.invoke()
        }
    }

    /**
     * Does the splash screen's background work and reports each outcome to the host through
     * listener.
     */
    class SplashFragment : BaseFragment2() {

        /**
         * Each future is kept so that starting the same kind of task again cancels the earlier one
         * first.
         */
        private var loginFuture: Future<*>? = null
        private var profileFuture: Future<*>? = null
        private var registerFuture: Future<*>? = null
        private var listener: SplashListener? = null
        /**
         * Stays true until a session path finishes or needs login. A later onStart whose earlier
         * run has already finished therefore starts no new login or profile load.
         */
        private var pending = true
        private var remoteConfig: w30? = null
        /**
         * Assigned only once the sheet's first layout pass has run.
         */
        private var bottomSheet: BottomSheetBehavior<View>? = null

        override val coordinatorLayout: CoordinatorLayout
            get() = requireView().findViewById(ViewIds.coordinator_splash)


        override fun getScreenTag(): String {
            return ""
        }

        override fun shouldRetainState(): Boolean? {
            return false
        }

        override fun showsBackButton(): Boolean {
            return false
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Any host that does not implement SplashListener makes attaching throw.
            if (context is SplashListener)
                listener = context
            else
                throw RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener")
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Set up in onCreate, which runs before onStart, so checkRemoteConfig on the worker
            // thread already sees it.
            remoteConfig = w30.e()

            val settings = x30.a()
                    .d(3600)
                    .e(15 * 60L)
                    .c()

            remoteConfig?.g(settings)
        }

        override fun onCreateView(inflater: LayoutInflater,
                                  container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_splash, container,
                    false)
        }

        override fun onDetach() {
            super.onDetach()
            // Clearing the listener turns callbacks that arrive after detach into no-ops through
            // listener?.
            listener = null
        }

        override fun onResume() {
            super.onResume()
            DialogHelper.update(activity, "")
        }

        override fun onStart() {
            super.onStart()

            val deviceId = UserSession.getInstance().getDeviceId()
            // The device id is passed only when it is non-empty; the fixed string is passed on
            // every start.
            if (deviceId.isNotEmpty()) {
                t30.c(
                        getSafeContext()!!).d(deviceId)
            }

            t30.c(
                    getSafeContext()!!).d("Android.Teseo_TEP")

            // Config is requested first, then the session path is chosen. The activity waits for
            // both outcomes before navigating.
            thread(start = true) {
                checkRemoteConfig()
                if (pending) {
                    // Order of preference: an access token loads the profile, stored credentials
                    // log in, and otherwise login is required straight away.
                    if (UserSession.getInstance().getAccessToken() != null) {
                        fetchProfile()
                    } else if (UserSession.getInstance().hasCredentials()) {
                        val credentials = UserSession.getInstance().getCredentials()
                        loginWithCredentials(credentials.first, credentials.second)
                    } else {
                        pending = false
                        listener?.onLoginRequired()
                    }
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val sheetView = requireView().findViewById<LinearLayout>(ViewIds.bottom_sheet)
            // One-shot listener that removes itself, so the peek height is computed from the
            // coordinator's measured size only once.
            sheetView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val sheet = requireView().findViewById<LinearLayout>(ViewIds.bottom_sheet)
                    val obs = sheet?.viewTreeObserver
                    obs?.removeOnGlobalLayoutListener(this)

                    val fragmentHeight = requireView().findViewById<CoordinatorLayout>(ViewIds.coordinator_splash)?.measuredHeight ?: 0
                    val maxHeight = resources.getDimensionPixelSize(R.dimen.home_bottom_sheet_height)
                    // Example: a coordinator 2000 px tall gives 1100, capped at the dimen if that
                    // is smaller. A missing coordinator yields 0 and a peek height of 0.
                    val height = (fragmentHeight * 0.55).toInt()
                    val peekHeight = if (height < maxHeight) height else maxHeight

                    bottomSheet = BottomSheetBehavior.from(
                            requireView().findViewById<View>(ViewIds.bottom_sheet))
                    bottomSheet!!.state = BottomSheetBehavior.STATE_COLLAPSED
                    bottomSheet!!.isHideable = true
                    bottomSheet!!.skipCollapsed = false
                    bottomSheet!!.peekHeight = peekHeight
                }
            })
        }

        override fun onTaskSuccess(taskTag: String, response: Response?, page: Int) {
            super.onTaskSuccess(taskTag, response, page)

            // Tags not listed here are ignored.
            when (taskTag) {
                "X52cO0ct" -> handleConvertAccount(taskTag, response)
                "fda0052" -> handleProfileResponse(taskTag, response)
                "j09HwS8" -> handleRegisterDevice(taskTag, response)
            }
        }

        override fun onTaskStarted(taskTag: String) {
            super.onTaskStarted(taskTag)

            when (taskTag) {
                "X52cO0ct" -> {
                }
                "fda0052" -> {
                }
            }
        }

        override fun onTaskRetry(taskTag: String, page: Int) {
            // Retry re-runs the matching task; the device registration tag has no retry path.
            if (taskTag == "X52cO0ct") {
                val credentials = UserSession.getInstance().getCredentials()
                loginWithCredentials(credentials.first, credentials.second)
            } else if (taskTag == "fda0052") {
                fetchProfile()
            }
        }

        /**
         * Cancels the login and profile tasks but not device registration.
         */
        override fun cancelPendingTasks() {
            cancelLoginTask()
            cancelProfileTask()
        }

        private fun loginWithCredentials(username: String?, password: String?) {
            cancelLoginTask()
            loginFuture = executeTask(
                    CredentialLoginTask(username, password,
                            getSafeContext()!!), false)
        }

        private fun fetchProfile() {
            cancelProfileTask()
            profileFuture = executeTask(FetchProfileTask(getSafeContext()!!),
                    false)
        }

        private fun registerDevice(registrationId: String, deviceName: String) {
            cancelRegisterTask()
            registerFuture = executeTask(
                    RegisterDeviceTask(registrationId, deviceName, getSafeContext()!!), true)
        }

        private fun handleConvertAccount(taskTag: String?, response: Response?) {
            // Both branches clear pending and leave the navigation decision to the listener. The
            // !! on user info throws if a successful response carries none.
            if (response != null && response.isSuccess()) {
                val convertAccountResponse = response as ConvertAccountResponse
                UserSession.getInstance().storeAccount(convertAccountResponse)

                val userInfo = convertAccountResponse.getUserInfo()!!
                UserSession.getInstance().setUserInfo(userInfo)
                UserSession.getInstance().persist()

                pending = false
                listener?.onConvertSuccess()
            } else {
                pending = false
                listener?.onConvertFailed()
            }
        }

        private fun handleProfileResponse(taskTag: String, response: Response?) {
            // Failure paths end in showError, and a retry comes back through onTaskRetry.
            pending = false

            if (response != null) {
                if (response.isSuccess()) {
                    val profileResponse = response as ProfileResponse
                    val userInfo = profileResponse.getUserInfo()!!
                    UserSession.getInstance().setUserInfo(userInfo)

                    if (UserSession.getInstance().isNotificationsEnabled()) {
                        val deviceToken: DeviceRegistration? = UserSession.getInstance().getDeviceRegistration()
                        // A registration that is not yet registered delays onProfileReady until
                        // handleRegisterDevice finishes. A registered one, a missing one or
                        // disabled notifications report ready at once.
                        if (deviceToken != null) {
                            if (!deviceToken.isRegistered()) {
                                registerDevice(deviceToken.getRegistrationId(), ConnectivityHelper.getDeviceName())
                            } else {
                                listener?.onProfileReady()
                            }

                            return
                        }
                    }

                    listener?.onProfileReady()
                    return
                } else if (response.isUnauthorized()) {
                    pending = false
                    handleUnauthorized()
                    return
                }
            }

            // Reached for a null response and for failures that are not unauthorized.
            showError(true, taskTag)
        }

        private fun handleRegisterDevice(taskTag: String?, response: Response?) {
            // Navigation proceeds either way. Success stores the registration as registered, so
            // the next profile load skips registering.
            if (response != null && response.isSuccess()) {
                val registerDeviceResponse = response as RegisterDeviceResponse
                val registrationId = registerDeviceResponse.getRegistrationId()!!
                UserSession.getInstance().setDeviceRegistration(DeviceRegistration(registrationId, true))
                listener?.onProfileReady()
            } else {
                listener?.onProfileReady()
            }
        }

        /**
         * Reports config ready at once when there is no config object or the fetch returns no
         * task. When a listener is attached, readiness waits for onConfigFetched.
         */
        private fun checkRemoteConfig() {
            if (remoteConfig != null) {
                val task = remoteConfig!!.d((60 * 12 * 60).toLong())
                if (task != null) {
                    val listenedTask = task.c { result -> onConfigFetched(result) }
                    // A null result from attaching the listener is treated as if no callback will
                    // come.
                    if (listenedTask == null) {
                        listener?.onConfigReady()
                    }
                    return
                }
            }

            listener?.onConfigReady()
        }

        /**
         * Whatever the outcome, the stored config value is refreshed and readiness is reported;
         * markReady ignores repeats.
         */
        fun onConfigFetched(result: ec2) {
            if (result.f()) {
                remoteConfig?.c()
            } else if (result.d() is ExtensionRemoteConfigClientException) {
                i30.c().d(result.d())
            }

            UserSession.getInstance()
                    .setRemoteConfigs(remoteConfig?.f("teseo_configs"))

            listener?.onConfigReady()
        }

        private fun cancelLoginTask() {
            cancelTask(loginFuture)
        }

        private fun cancelProfileTask() {
            cancelTask(profileFuture)
        }

        private fun cancelRegisterTask() {
            cancelTask(registerFuture)
        }

        companion object {
            /**
             * Builds the fragment with an empty arguments bundle.
             */
            fun createInstance(): Fragment {
                val args = Bundle()
                return SplashFragment().withArguments(args)
            }
        }
    }

}
