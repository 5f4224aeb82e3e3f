package unnamed

import android.app.ProgressDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import it.fenvivo.generic.activities.LoginActivity
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.SplashActivity
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.tep.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class DeleteAccountConfirmFragmentTest {
    private val backend = Backend().start().seedDemo()
    private val session get() = UserSession.getInstance()
    private lateinit var a: MainActivity

    @Before
    fun openFromMainsMenu() {
        System.setProperty("api.base.url", backend.url)
        val app = RuntimeEnvironment.getApplication()
        val account = CredentialLoginTask("demo", "demo", app).execute() as ConvertAccountResponse
        session.storeAccount(account)
        session.setUserInfo(account.getUserInfo()!!)
        session.markLoggedIn()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(a).clickMenuItem(Menu.FIRST)
        shadowOf(getMainLooper()).idle()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun click(id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun resendAsksTheBackendForACodeAndShowsItsMessageWhileLoadingShowsAndHides() {
        click(R.id.btn_resend_code)
        shadowOf(getMainLooper()).runOneTask()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is ProgressDialog && loading.isShowing)
        assertEquals("We sent a code to demo@example.org", waitFor { message() })
        assertFalse(loading.isShowing)
        assertTrue(backend.sentCode("demo") != null)
    }

    @Test
    fun theRightCodeDeletesTheAccountAndActingOnTheMessageSignsOut() {
        click(R.id.btn_resend_code)
        waitFor { message() }
        a.findViewById<EditText>(R.id.et_otp).setText(backend.sentCode("demo"))
        click(R.id.btn_delete)
        waitFor { if (message() == "Your account has been deleted") dialog() else null }.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertNull(session.getAccessToken())
        assertNull(session.getUserInfo())
        assertFalse(session.isLoggedIn())
        assertNull(backend.login("demo", "demo"))
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeBackendErrorNoAnswerAndExpiredSessionTakeTheirBranches() {
        a.findViewById<EditText>(R.id.et_otp).setText("1")
        click(R.id.btn_delete)
        assertEquals("The code is not valid", waitFor { a.findViewById<EditText>(R.id.et_otp).error }.toString())
        backend.failNext("/accounts/delete", "Servizio non disponibile")
        click(R.id.btn_delete)
        assertEquals("Servizio non disponibile", waitFor { message()?.takeIf { it.startsWith("Servizio") } })
        backend.expireSession(session.getAccessToken()!!)
        click(R.id.btn_delete)
        assertEquals(LoginActivity::class.java.name, waitFor { shadowOf(a).nextStartedActivity }.component!!.className)
        backend.stop()
        click(R.id.btn_delete)
        val snack = waitFor { a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertEquals(a.getString(R.string.generic_error), snack.text.toString())
    }
}
