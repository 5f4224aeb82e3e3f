import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import it.fenvivo.generic.activities.LoginActivity
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.OnboardingActivity
import it.fenvivo.generic.activities.SplashActivity
import it.fenvivo.tep.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.UserSession

/**
 * Starts the app as its launcher does, under Robolectric, against the backend stand-in seeded with
 * the demo account: follows the activities it opens, up to the home's planning item and its
 * itinerary summary, prints each one's texts and saves a PNG of it under target/screens/. Then it
 * starts the app again with the session the first start stored. Run by the README's start command;
 * not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val backend = Backend().start().seedDemo()
        System.setProperty("api.base.url", backend.url)
        // The user answers yes to the notification and location questions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION)
        val screens = File("target/screens").apply { mkdirs() }
        var caller: Activity? = null
        var current: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (step in 1..6) {
            settle()
            println("== ${current.javaClass.simpleName}: ${texts(current.window.decorView)}")
            val root = current.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(screens, "$step-${current.javaClass.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            when (current) {
                is MainActivity -> shadowOf(current).clickMenuItem(Menu.FIRST + 1).also { settle() }
                is OnboardingActivity -> current.findViewById<View>(R.id.btn_onboarding_done).performClick()
                is LoginActivity -> {
                    current.findViewById<EditText>(R.id.et_username).setText("demo")
                    current.findViewById<EditText>(R.id.et_password).setText("demo")
                    current.findViewById<View>(R.id.btn_login).performClick()
                    settle()
                    val login = shadowOf(caller).nextStartedActivityForResult
                    shadowOf(caller).receiveResult(login.intent, shadowOf(current).resultCode, null)
                    settle(20)
                }
            }
            val next = shadowOf(if (current is LoginActivity) caller else current).nextStartedActivity ?: break
            println("-> ${next.component?.className}")
            if (current !is LoginActivity) caller = current
            current = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle()
        val registration = UserSession.getInstance().getDeviceRegistration()
        println("== second start: push token ${registration?.getRegistrationId()} registered: ${registration?.isRegistered()}")
        println("-> ${shadowOf(again).nextStartedActivity?.component?.className}")
        backend.stop()
    }

    /** Runs the main looper for a while, as background tasks answer. */
    private fun settle(times: Int = 50) = repeat(times) { shadowOf(getMainLooper()).idle(); Thread.sleep(20) }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
