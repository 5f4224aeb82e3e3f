/*
 * Runs a trip assistant as an Android service that loads either a planner itinerary or a trip with
 * its stop times from start intents. It hands that data to the shared TripTracker, feeds the
 * tracker location fixes and activity-transition results, and registers itself as the tracker's
 * listener. Indications coming back from the tracker are posted to EventBus as sticky events,
 * spoken with TextToSpeech and, after a client unbinds, shown in a notification. While overlays
 * are allowed, it also shows a draggable floating view that a spring pulls back horizontally and
 * that opens TripAssistantActivity on a single tap. Binding keeps the service in the background;
 * unbinding after a start promotes it to the foreground, and rebinding drops that again.
 */
package it.fenvivo.generic.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringListener
import com.facebook.rebound.SpringSystem
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.tep.R
import java.lang.reflect.Type
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.xms.g.location.ActivityTransitionRequest
import org.xms.g.location.ActivityTransitionResult
import org.xms.g.location.DetectedActivity
import org.xms.g.location.LocationRequest
import org.xms.g.location.LocationResult
import unnamed.AssistantClosedEvent
import unnamed.AssistantOverlayView
import unnamed.DialogHelper
import unnamed.Indication
import unnamed.Itinerary
import unnamed.LocationAvailabilityEvent
import unnamed.LocationUpdateEvent
import unnamed.LogUtils
import unnamed.ManualActivityRecognitionEvent
import unnamed.MockLocationEvent
import unnamed.SerializationHelper
import unnamed.StopTime
import unnamed.TrackerUpdatedEvent
import unnamed.Trip
import unnamed.TripTracker
import unnamed.UserInVehicleEvent
import unnamed.UserOnFootEvent
import unnamed.UserSession
import unnamed.VolumeChangeEvent
import unnamed.i3
import unnamed.so0
import unnamed.uo0
import unnamed.wo0
import unnamed.z2

/**
 * The service becomes the tracker's listener only in the two start actions of onStartCommand, so
 * indications, speed changes and updates can arrive only after a trip or itinerary has been
 * loaded.
 */
class TripAssistantService : Service(), TripTracker.Listener {

    /**
     * Returned from onBind so that a client in the same process can call this service instance
     * directly through getService.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TripAssistantService {
            return this@TripAssistantService
        }
    }

    /**
     * Stays null when overlays are not allowed or the view constructor throws; every later use
     * goes through a null-safe call, and onDestroy removes it only when it is set.
     */
    private var overlayView: View? = null
    /**
     * Hidden while a client is bound or after a tap, and shown in onUnbind when the service moves
     * to the foreground.
     */
    private var alertButton: FloatingActionButton? = null
    /**
     * Assigned only in onCreate when overlays are allowed; the touch and spring listeners that
     * read it are attached only in that same branch.
     */
    private lateinit var params : WindowManager.LayoutParams
    private var windowManager: WindowManager? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Chooses which set of trip data buildActivityIntent passes on; set by the start action that
     * loaded the trip.
     */
    private var fromHome: Boolean = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Resting horizontal offset in pixels, minus 20dp, that the spring returns the overlay to
     * after every drag.
     */
    private var overlayInitialX: Int = 0
    /**
     * Window position and raw screen coordinates captured at ACTION_DOWN; each ACTION_MOVE
     * positions the window relative to these, not to the previous move.
     */
    private var dragStartX = 0
    private var dragStartY = 0
    private var touchStartRawX = 0f
    private var touchStartRawY = 0f
    /**
     * Cleared at the start of every touch event and set by the gesture listener on a confirmed
     * single tap, so the touch listener can stop processing that event.
     */
    private var tapConsumed = false
    /**
     * Null until the first bind. onIndication checks for exactly false, so notifications are
     * updated only after an unbind, not before any bind has happened.
     */
    private var serviceBound: Boolean? = null
    /**
     * True once a start action has loaded trip data; onUnbind uses it to choose between going
     * foreground and stopping the service.
     */
    private var inForeground: Boolean = false
    /**
     * Set once a location request completes successfully and cleared after a successful removal or
     * a SecurityException; lets requestLocationUpdates skip a repeat request of the same type.
     */
    @Volatile
    private var locationAvailable: Boolean = false
    /**
     * Set while a location request is in flight and cleared by its completion listener or by the
     * exception path, so overlapping requests return early.
     */
    @Volatile
    private var locationRequesting: Boolean = false
    /**
     * Set while a removal is in flight and cleared by its completion listener, so repeated
     * removals return early.
     */
    @Volatile
    private var locationRemoving: Boolean = false
    /**
     * Shared by the foreground notification and by updateNotification, so each indication update
     * replaces the foreground notification's content.
     */
    private val notificationId: Int = 344
    /**
     * Only cancelled in onDestroy.
     */
    private val cancelNotificationId: Int = 348
    private val swipeThresholdDp: Float = 30f
    private var pendingAction = -1
    /**
     * Read from UserSession at creation and again on every VolumeChangeEvent.
     */
    private var ttsEnabled: Boolean = true
    private val binder = LocalBinder()
    /**
     * Bound to the looper of the thread that creates the service; onUpdate posts refresh events
     * through it and onIndication uses it to delay speech.
     */
    private val handler = Handler()
    // 555: slow location sampling, 123: fast location sampling
    private var currentRequestType = 555
    /**
     * The spring is driven by touch-up events and written back to the window by the listener added
     * in setupSpring.
     */
    private var springSystem = SpringSystem.create()
    private var spring : Spring = springSystem.createSpring()
    private var itinerary : Itinerary? = null
    /**
     * Parsed from the same JSON as itinerary; only this copy is passed to the activity intent.
     */
    private var plannedItinerary : Itinerary? = null
    private var departureResult : SearchResult? = null
    private var destinationResult : SearchResult? = null
    private var departureStopId: String? = null
    private var trip : Trip? = null
    /**
     * Used together with trip and departureStopId when the assistant was started from home.
     */
    private var stopTimes : ArrayList<StopTime>? = null
    @Volatile
    private var ttsReady: Boolean = false
    private var lastLocation : Location? = null
    /**
     * Last indication from the tracker, used as the text of the foreground notification.
     * ACTION_DISABLE_INDICATIONS clears it, so the next foreground notification shows the default
     * text.
     */
    private var currentIndication : Indication? = null
    private var tts: TextToSpeech? = null

    /**
     * Every event goes through the gesture detector first, and a confirmed tap ends the handling
     * there. Otherwise the overlay is dragged. The horizontal delta is reversed because gravity
     * END measures x from the right edge. For example, a finger moving left from rawX 500 to 460
     * gives deltaX 40, so params.x grows by 40 and the window moves 40px left.
     */
    private val touchListener = View.OnTouchListener { view, event ->

        tapConsumed = false
        gestureDetector?.onTouchEvent(event)
        if (tapConsumed) return@OnTouchListener true

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Places the spring at the current x and, with the true flag, at rest, so any
                // return animation in progress stops before the drag takes over.
                spring.setCurrentValue(
                    params.x.toDouble(),
                        true)
                dragStartX = params.x
                dragStartY = params.y
                touchStartRawX = event.rawX
                touchStartRawY = event.rawY
                LogUtils.debug(TAG, "onDown: ${event.rawX} ${event.rawY}")
            }
            MotionEvent.ACTION_MOVE -> {
                LogUtils.debug(TAG, "Moving: ${event.rawX} ${event.x} - ${event.rawY} ${event.y}")
                val deltaX = (touchStartRawX - event.rawX).toInt()
                val deltaY = (event.rawY - touchStartRawY).toInt()
                params.x = dragStartX + deltaX
                params.y = dragStartY + deltaY
                windowManager?.updateViewLayout(overlayView, params)
            }
            // On release, the spring starts from where the drag ended and animates back to
            // overlayInitialX; the vertical position is kept.
            MotionEvent.ACTION_UP -> {
                spring.currentValue = params.x.toDouble()
                spring.endValue = overlayInitialX.toDouble()
            }
        }
        // Returns false so the view's own touch handling still runs after this listener.
        return@OnTouchListener false
    }

    private val locationCallback = object : uo0() {
        // Each result that carries a location is stored, broadcast as LocationUpdateEvent and
        // passed to the tracker, in that order.
        override fun d(result: LocationResult?) {
            LogUtils.debug(TAG, "onLocationResult: ${result?.c()}")
            result?.c()?.let {
                lastLocation = it
                EventBus.getDefault().post(LocationUpdateEvent(it))
                getTracker().onLocation(it)
            }
        }

        // Every availability change is broadcast; the tracker is told only when the availability
        // object reports false.
        override fun c(availability: so0?) {
            availability?.let {
                EventBus.getDefault().post(LocationAvailabilityEvent(it))
                if(!it.c()) getTracker().onLocationUnavailable()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        LogUtils.debug(TAG, "onBind")
        // Marks the service bound so that onIndication skips notification updates while a client
        // is attached.
        serviceBound = true
        return binder
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate() {
        super.onCreate()
        LogUtils.debug(TAG, "onCreate")
        // Partial wake lock with a timeout of 2*60*60*1000 = 7,200,000 ms, so it lapses after two
        // hours even if onDestroy never releases it.
        wakeLock =
                (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "TripAssistantService:WL").also {
            it?.acquire(2*60*60*1000L)
        }
        registerEventBus()
        ttsEnabled = UserSession.getInstance().isTtsEnabled()
        // Initialisation is asynchronous; the language is set only on a non-error status, right
        // after ttsReady is raised.
        tts = TextToSpeech(applicationContext) { status ->
            if (status != TextToSpeech.ERROR) {
                synchronized(ttsReady) { ttsReady = true }
                tts?.language = Locale.getDefault()
            }
        }
        // Below API 23 no runtime permission exists, so the overlay is always created there; from
        // API 23 it depends on the user's grant.
        val drawOverlaysAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
        if (drawOverlaysAllowed) {
            // Uses TYPE_SYSTEM_ALERT before Android O and TYPE_APPLICATION_OVERLAY from O.
            // FLAG_NOT_FOCUSABLE leaves key input to the app beneath, and FLAG_LAYOUT_NO_LIMITS
            // lets the window extend past the screen edge.
            params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    } else {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    },
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.END
            windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // If the view constructor throws, overlayView stays null; params and the gesture
            // detector are still set, but nothing is added to the window.
            try {
                overlayView = AssistantOverlayView(this)
            } catch (e: Exception) {
                LogUtils.error(e)
            }
            alertButton = overlayView?.findViewById(R.id.fab_alert)
            // A confirmed single tap hides the alert button and opens TripAssistantActivity.
            // NEW_TASK is needed because the start comes from a service context.
            // buildActivityIntent needs the trip data from an earlier start action.
            gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    tapConsumed = true
                    alertButton?.let {
                        it.hide()
                    }
                    startActivity(buildActivityIntent().also { intent->
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    return true
                }
            })
            overlayView?.visibility = View.VISIBLE
            alertButton?.hide()
            // Converts -20dp to pixels; at a density of 3 this is -60, which with gravity END
            // pushes the view 60px past the right edge.
            overlayInitialX = -1*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
            params.x = overlayInitialX
            // The spring listener is installed before the touch listener, so the first release
            // already animates the window.
            setupSpring()
            overlayView?.setOnTouchListener(touchListener)
            overlayView?.let { view ->
                windowManager?.addView(view, params)
            }
        }
    }

    /**
     * Tears down in order: subscriptions, location callback, speech, overlay, activity updates,
     * tracker, close notification and finally the wake lock. The window manager is fetched again
     * if the overlay exists but the manager was never set.
     */
    override fun onDestroy() {
        LogUtils.debug(TAG, "onDestroy")
        inForeground = false
        unregisterEventBus()
        removeLocationCallback()
        tts?.let {
            it.stop()
            it.shutdown()
        }
        if (overlayView != null) {
            if(windowManager == null){
                windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            }
            windowManager?.removeViewImmediate(overlayView)
        }
        // Removal uses an identically built PendingIntent, so it matches the one registered in
        // requestActivityUpdates.
        removeActivityUpdates()
        checkActivityPermission()
        getTracker().stop()
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(cancelNotificationId)
        // The isHeld check skips a lock that already lapsed after its two-hour timeout; any
        // release error is ignored.
        try{
            wakeLock?.let {
                if(it.isHeld) it.release()
            }
        } catch (e: Exception) { }
        super.onDestroy()
    }

    override fun onLowMemory() {
        LogUtils.debug(TAG, "onLowMemory")
        super.onLowMemory()
    }

    @Subscribe
    fun onMockLocation(event: MockLocationEvent) {
        throw NullPointerException()
    }

    /**
     * Called because onUnbind returns true. A returning client takes over the display, so the
     * foreground notification is removed and the floating button hidden; inForeground stays true
     * for the next unbind.
     */
    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        LogUtils.debug(TAG, "onRebind")
        serviceBound = true
        if(inForeground) {
            alertButton?.hide()
            stopForeground(true)
        }
    }

    /**
     * The two start actions parse their JSON extras, where a missing required extra throws on !!.
     * They load the tracker, subscribe to it, request activity and location updates, and return
     * START_STICKY. Every other action, including a null or unknown one, returns START_NOT_STICKY.
     */
    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        LogUtils.debug(TAG, "onStartCommand")
        when (intent?.action) {
            ACTION_START_FROM_PLANNER -> {
                inForeground = true
                fromHome = false
                val itineraryString = intent.getStringExtra(EXTRA_ITINERARY)!!
                val departureString = intent.getStringExtra(EXTRA_DEPARTURE)!!
                val destinationString = intent.getStringExtra(EXTRA_DESTINATION)!!
                itinerary = SerializationHelper.fromJson(itineraryString, Itinerary::class.java)
                plannedItinerary = SerializationHelper.fromJson(itineraryString, Itinerary::class.java)
                departureResult = SerializationHelper.fromJson(departureString, SearchResult::class.java)
                destinationResult = SerializationHelper.fromJson(destinationString, SearchResult::class.java)
                // The tracker receives the raw JSON string, not the parsed object.
                getTracker().setItinerary(itineraryString)
                getTracker().setListener(this)
                requestActivityUpdates()
                requestLocationUpdates()
                return START_STICKY
            }
            ACTION_START_FROM_HOME -> {
                inForeground = true
                fromHome = true
                val stopTimesString = intent.getStringExtra(EXTRA_STOP_TIMES)!!
                val tripString = intent.getStringExtra(EXTRA_TRIP)!!
                // Not forced non-null here, but buildActivityIntent requires it when a tap or
                // notification opens the activity.
                departureStopId = intent.getStringExtra(EXTRA_DEPARTURE_STOP_ID)
                // TypeToken keeps the generic ArrayList<StopTime> type, which a plain class
                // literal would lose.
                val type: Type = object : TypeToken<ArrayList<StopTime>>() {}.type
                stopTimes = SerializationHelper.fromJsonOfType(stopTimesString, type)
                trip = SerializationHelper.fromJson(tripString, Trip::class.java)
                getTracker().setTrip(stopTimes!!, trip!!)
                getTracker().setListener(this)
                requestActivityUpdates()
                requestLocationUpdates()
                return START_STICKY
            }
            ACTION_ACTIVITY_TRANSITION -> {
                // Delivered by the PendingIntent from buildTransitionPendingIntent.
                handleActivityTransition(intent)
            }
            ACTION_ACTIVITY_UPDATE -> {
            }
            ACTION_CLOSE_ASSISTANT -> {
                closeAssistant()
            }
            ACTION_DISABLE_INDICATIONS -> {
                // Only the stored indication is cleared; tracking and location updates continue.
                currentIndication = null
            }
            else -> {
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /**
     * From Lollipop on, only removal of a task rooted at TripAssistantActivity stops the service;
     * before that, any task removal does.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        LogUtils.debug(TAG, "onTaskRemoved")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (rootIntent?.component?.className != TripAssistantActivity::class.java.name) return
        }
        stopSelf()
    }

    /**
     * Returning true asks for onRebind on the next bind. After a start, the service goes
     * foreground with the current indication and shows the floating button; without loaded trip
     * data it stops, since nothing is being tracked.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        super.onUnbind(intent)
        LogUtils.debug(TAG, "onUnbind")
        serviceBound = false
        if(inForeground){
            startForegroundNotification()
            alertButton?.let { it.show() }
        } else {
            stopSelf()
        }
        return true
    }

    @Subscribe
    fun onUseManualActivityRecognition(event: ManualActivityRecognitionEvent) {
        throw NullPointerException()
    }

    @Subscribe
    fun onUserInVehicle(event: UserInVehicleEvent) {
        if(isActivityEnabled()) setUserInVehicle(true)
    }

    @Subscribe
    fun onUserOnFoot(event: UserOnFootEvent) {
        if(isActivityEnabled()) setUserInVehicle(false)
    }

    /**
     * Rereads the setting on every volume event and stops any utterance in progress once speech
     * has been switched off.
     */
    @Subscribe
    fun onVolumeChange(volumeChange: VolumeChangeEvent) {
        ttsEnabled = UserSession.getInstance().isTtsEnabled()
        if (ttsEnabled == false && tts != null) {
            if (tts!!.isSpeaking) {
                tts!!.stop()
            }
        }
    }

    /**
     * The sticky post lets subscribers that register later still receive the latest indication. A
     * screen reader gets the full text and otherwise the short text, both lowercased. QUEUE_FLUSH
     * drops earlier speech. If TextToSpeech is not ready, speech is retried once after 2000 ms
     * without checking readiness again.
     */
    override fun onIndication(indication : Indication) {
        currentIndication = indication
        EventBus.getDefault().postSticky(indication)
        if(serviceBound == false) updateNotification(indication)
        val reading = DialogHelper.isScreenReaderEnabled(this@TripAssistantService)
        if (ttsEnabled || reading) {
            val ttsTask = {
                val text = if(reading)indication.fullText()?.lowercase(Locale.getDefault())
                else indication.shortText()?.lowercase(Locale.getDefault())
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null)
                else tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "teseo.utterance")
            }
            if (ttsReady) ttsTask.invoke()
            else handler.postDelayed({ ttsTask.invoke() }, 2000)
        }
    }


    /**
     * Switches only from fast to slow sampling, so repeated calls while already slow do nothing.
     */
    override fun onSlowDown() {
        if (currentRequestType == 123) {
            requestLocationUpdates(555)
            LogUtils.debug(TAG, "Slowing down location sampling speed")
        }
    }

    override fun onSpeedUp() {
        if (currentRequestType == 555) {
            requestLocationUpdates(123)
            LogUtils.debug(TAG, "Speeding up location sampling speed")
        }
    }

    /**
     * Moves the TrackerUpdatedEvent post onto the handler's thread, whatever thread the tracker
     * calls from.
     */
    override fun onUpdate() {
        handler.post { postRefreshEvent() }
    }



    /**
     * Low tension with high friction gives a slow, non-bouncing return. Each frame writes the
     * value to params.x, and a failed layout update is logged instead of thrown.
     */
    private fun setupSpring() {
        spring.springConfig.tension = 5.0
        spring.springConfig.friction = 50.0
        spring.addListener(object : SpringListener {
            override fun onSpringEndStateChange(spring: Spring?) {}
            override fun onSpringAtRest(spring: Spring?) {}
            override fun onSpringActivate(spring: Spring?) {}
            override fun onSpringUpdate(spring: Spring?) {
                params.x = spring?.currentValue?.toInt() ?: 0
                try {
                    windowManager?.updateViewLayout(overlayView, params)
                } catch (e: Exception) {
                    LogUtils.error(e)
                }
            }
        })
    }

    /**
     * A registration failure is logged, leaving the service without EventBus events rather than
     * failing onCreate.
     */
    private fun registerEventBus() {
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            LogUtils.error(e)
        }
    }

    private fun unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
            LogUtils.error(e)
        }
    }

    private fun postRefreshEvent() {
        EventBus.getDefault().post(TrackerUpdatedEvent())
    }

    private fun setUserInVehicle(state: Boolean) {
        getTracker().setUserInVehicle(state)
    }

    /**
     * Reuses notificationId, so the foreground notification's text is replaced in place.
     */
    private fun updateNotification(indication: Indication?) =
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, buildNotification(indication))

    /**
     * Runs only when isActivityEnabled returns false. Each event whose activity equals
     * DetectedActivity.d() sets the in-vehicle state: true when its transition type equals i3.c(),
     * false otherwise.
     */
    private fun handleActivityTransition(intent: Intent?) {
        if (!isActivityEnabled()) {
            val result = ActivityTransitionResult.c(intent)
            result?.let { transition ->
                if(transition.d().size > 0){
                    transition.d().forEach {
                        if (it.e() == i3.c()) {
                            if (it.c() == DetectedActivity.d()) {
                                setUserInVehicle(true)
                            }
                        } else {
                            if (it.c() == DetectedActivity.d()) {
                                setUserInVehicle(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers only with ACTIVITY_RECOGNITION permission granted; results return as
     * ACTION_ACTIVITY_TRANSITION to onStartCommand.
     */
    private fun requestActivityUpdates() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
            == PackageManager.PERMISSION_GRANTED){
            z2.c(this).d(buildTransitionRequest(), buildTransitionPendingIntent())
        }
    }

    private fun removeActivityUpdates() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
            == PackageManager.PERMISSION_GRANTED){
            z2.c(this).c(buildTransitionPendingIntent())
        }
    }

    @Synchronized
    private fun removeLocationCallback() {
        try {
            synchronized(locationRemoving) {
                if(locationRemoving) return
                locationRemoving = true
            }
            wo0.d(applicationContext).c(locationCallback)
                    .c { task ->
                        synchronized(locationRemoving) {
                            locationRemoving = false
                        }
                        if (task.f()) {
                            synchronized(locationAvailable) {
                                locationAvailable = false
                            }
                        }
                    }
        } catch (e: SecurityException) {
            LogUtils.error(e)
        }
    }

    @Synchronized
    private fun requestLocationUpdates(locationRequestType: Int = 555) {
        try {
            synchronized(locationRequesting) {
                if(locationRequesting) return
                locationRequesting = true
            }
            // A removal still in flight (locationRemoving) forces a fresh request even when the
            // sampling type is unchanged.
            if(locationAvailable && !locationRemoving && currentRequestType == locationRequestType) {
                synchronized(locationRequesting) {
                    locationRequesting = false
                }
                return
            }
            currentRequestType = locationRequestType
            val interval = (if(locationRequestType == 555)getTracker().slowSamplingInterval()
                    else getTracker().fastSamplingInterval())!!
            val request = buildLocationRequest(interval)
            LogUtils.debug(TAG, "Requesting location updates with interval ${request.d()} ms")
            wo0.d(applicationContext)
                    .d(request, locationCallback, Looper.getMainLooper())
                    .c { task ->
                        synchronized(locationRequesting) {
                            locationRequesting = false
                        }
                        if (task.f()) {
                            synchronized(locationAvailable) {
                                locationAvailable = true
                            }
                        }
                    }
        } catch (e: SecurityException) {
            LogUtils.error(e)
            synchronized(locationRequesting) {
                locationRequesting = false
            }
            synchronized(locationAvailable) {
                locationAvailable = false
            }
        }
    }

    private fun checkActivityPermission() {
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
    }

    /**
     * Needs the data of whichever start action ran, since each branch dereferences its fields with
     * !!.
     */
    private fun buildActivityIntent(): Intent {
        return if (fromHome) {
            TripAssistantActivity.newIntentFromHome(this, departureStopId!!, trip!!, stopTimes!!)
        } else {
            TripAssistantActivity.newIntentFromPlanner(this, departureResult!!, destinationResult!!, plannedItinerary!!)
        }
    }

    /**
     * Builds two transitions for the same activity type that differ only in transition type,
     * i3.c() and i3.d(), matching the two branches of handleActivityTransition.
     */
    private fun buildTransitionRequest(): ActivityTransitionRequest {
        val transitions: MutableList<i3> = ArrayList()
        transitions.add(
                i3.b()
                        .e(DetectedActivity.d())
                        .d(i3.c())
                        .c())
        transitions.add(
                i3.b()
                        .e(DetectedActivity.d())
                        .d(i3.d())
                        .c())
        return ActivityTransitionRequest(transitions)
    }

    /**
     * Request code 0 and the same action every time make registration and removal refer to one
     * PendingIntent. From Android 12 it is mutable so the sender can add the transition result to
     * the intent.
     */
    private fun buildTransitionPendingIntent(): PendingIntent {
        val intent = Intent(this, TripAssistantService::class.java).apply {
            action =  ACTION_ACTIVITY_TRANSITION
        }
        return PendingIntent.getService(this, 0, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    }

    /**
     * Marks the assistant closed and notifies subscribers before stopping; cleanup then happens in
     * onDestroy.
     */
    private fun closeAssistant() {
        TripAssistantActivity.setAssistantClosed(true)
        EventBus.getDefault().post(AssistantClosedEvent())
        stopSelf()
    }

    private fun buildLocationRequest(interval : Long): LocationRequest {
        return LocationRequest.c().apply {
            g(interval)
            f(interval)
            h(LocationRequest.e())
        }
    }

    /**
     * Initialises the tracker singleton with the application context on first use, so callers need
     * no setup order.
     */
    private fun getTracker() : TripTracker {
        if (!TripTracker.isInitialized()) {
            TripTracker.init(applicationContext)
        }
        return TripTracker.getInstance()
    }

    private fun isActivityEnabled() : Boolean {
        return false
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes each build refresh the extras of the same
     * activity PendingIntent. Without an indication, the notification shows the assistant_on text.
     * The close action sends ACTION_CLOSE_ASSISTANT back to this service, and below Lollipop it
     * has no icon.
     */
    private fun buildNotification(indication: Indication?): Notification {
        val intent = buildActivityIntent()
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(applicationContext, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_trip_assistant_notification) // notification icon
                .setContentTitle(getString(R.string.app_name)) // title for notification
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                .setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
        if (indication == null) {
            notificationBuilder.setContentText(getString(R.string.assistant_on))
        } else {
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(indication.fullText()))
        }
        val cancelIntent = with(Intent(this, TripAssistantService::class.java)) {
            action = ACTION_CLOSE_ASSISTANT
            PendingIntent.getService(
                    this@TripAssistantService,
                    1,
                    this,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        notificationBuilder.addAction(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_clear_white_24px else 0,
                getString(R.string.close_assistant_short), cancelIntent)
        return notificationBuilder.build()
    }

    /**
     * Uses currentIndication, which may be null, in which case the default text appears.
     */
    private fun startForegroundNotification(){
        val notification = buildNotification(currentIndication)
        startForeground(notificationId, notification)
    }

    /**
     * The helpers serialise the trip data to JSON extras and start the service with the matching
     * action, which onStartCommand routes on.
     */
    companion object {

        private const val TAG = "TripAssistantService"

        private const val ACTION_DISABLE_INDICATIONS = "action_disable_indications"
        private const val ACTION_ACTIVITY_TRANSITION = "action_activity_transition"
        private const val ACTION_CLOSE_ASSISTANT = "action_close_assistant"
        private const val ACTION_ACTIVITY_UPDATE = "action_activity_update"
        private const val ACTION_START_FROM_HOME = "action_start_from_home"
        private const val ACTION_START_FROM_PLANNER = "action_start_from_planner"

        private const val EXTRA_DEPARTURE_STOP_ID = "extra_departure_stop_id"
        private const val EXTRA_DEPARTURE = "extra_departure"
        private const val EXTRA_DESTINATION = "extra_destination"
        private const val EXTRA_STOP_TIMES = "extra_stop_times"
        private const val EXTRA_ITINERARY = "extra_itinerary"
        private const val EXTRA_TRIP = "extra_trip"

        /**
         * Uses plain startService; the service moves to the foreground only later, in onUnbind.
         */
        fun startFromHome(ctx: Context, departureStopId: String, trip: Trip, stopTimes: ArrayList<StopTime>) {
            Intent(ctx, TripAssistantService::class.java).apply {
                action = ACTION_START_FROM_HOME
                putExtra(EXTRA_TRIP, SerializationHelper.toJson(trip))
                putExtra(EXTRA_DEPARTURE_STOP_ID, departureStopId)
                putExtra(EXTRA_STOP_TIMES, SerializationHelper.toJson(stopTimes))
            }.also { intent ->
                ctx.startService(intent)
            }
        }
        fun startFromPlanner(ctx: Context, itinerary: Itinerary, departure: SearchResult, destination: SearchResult) {
            Intent(ctx, TripAssistantService::class.java).apply {
                action = ACTION_START_FROM_PLANNER
                putExtra(EXTRA_ITINERARY, SerializationHelper.toJson(itinerary))
                putExtra(EXTRA_DEPARTURE, SerializationHelper.toJson(departure))
                putExtra(EXTRA_DESTINATION, SerializationHelper.toJson(destination))
            }.also { intent ->
                ctx.startService(intent)
            }
        }
        /**
         * Sends an action that clears only the stored indication and keeps the service running.
         */
        fun disableIndications(ctx: Context) {
            Intent(ctx, TripAssistantService::class.java).apply {
                action = ACTION_DISABLE_INDICATIONS
            }.also { intent ->
                ctx.startService(intent)
            }
        }

    }

}
