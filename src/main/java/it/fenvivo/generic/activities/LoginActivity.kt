/*
 * Signs a user in with user name and password and returns RESULT_OK to the caller. The activity
 * only hosts LoginFragment. startForResult puts the unauthorized flag in the intent, the activity
 * passes the extras on as the fragment's arguments, and the fragment shows the session-ended
 * message from that flag. The button runs CredentialLoginTask through BaseFragment2.executeTask.
 * Its answer reaches onTaskSuccess on the main thread, where a successful answer is saved into
 * UserSession and the activity finishes.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.tep.R
import unnamed.BaseActivity
import unnamed.BaseFragment2
import unnamed.CredentialLoginTask
import unnamed.DialogHelper
import unnamed.UserSession

/**
 * Sign-in with user name and password; answers RESULT_OK once signed in.
 */
class LoginActivity : BaseActivity() {

    override val containerId: Int
        get() = R.id.fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Only on a first creation, since after a recreation the fragment manager restores the
        // fragment itself. An intent without extras gets an empty Bundle, so requireArguments does
        // not throw and the flag reads false.
        if (savedInstanceState == null) showFragment(LoginFragment().withArguments(intent.extras ?: Bundle()), false)
    }

    class LoginFragment : BaseFragment2() {

        override val coordinatorLayout: CoordinatorLayout?
            get() = view?.findViewById(R.id.coordinator)

        override fun showsBackButton(): Boolean = false

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater.inflate(R.layout.activity_login, container, false)
            v.findViewById<TextView>(R.id.tv_message).visibility =
                if (requireArguments().getBoolean(EXTRA_UNAUTHORIZED)) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.btn_login).setOnClickListener {
                // background is false, so onTaskStarted runs first and puts up the non-cancelable
                // loading indicator; the fields are read at the moment of the tap.
                executeTask(CredentialLoginTask(field(R.id.et_username), field(R.id.et_password), requireContext()), false)
            }
            return v
        }

        /**
         * Reads a field of the fragment's view, trimmed. It runs when the task is built and again
         * on success, so the stored credentials are whatever the fields hold when the answer
         * arrives.
         */
        private fun field(id: Int) = requireView().findViewById<AppCompatEditText>(id).text.toString().trim()

        override fun onTaskStarted(taskTag: String) = showLoading(cancelable = false)

        /**
         * Signed in: credentials, account and user info are stored as the splash stores them.
         */
        override fun onTaskSuccess(taskTag: String, response: Response?, page: Int) {
            hideLoading()
            if (response != null && response.isSuccess()) {
                // A successful answer must be a ConvertAccountResponse whose user info is
                // non-null, or the cast or the !! below throws.
                val account = response as ConvertAccountResponse
                val session = UserSession.getInstance()
                session.setCredentials(field(R.id.et_username), field(R.id.et_password))
                session.storeAccount(account)
                session.setUserInfo(account.getUserInfo()!!)
                session.persist()
                session.markLoggedIn()
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            } else if (response != null && response.hasErrorMessage()) {
                DialogHelper.showErrorDialog(requireContext(), response.getErrorMessage()!!)
            } else {
                showGenericError(false)
            }
        }
    }

    companion object {
        private const val EXTRA_UNAUTHORIZED = "extra_unauthorized"

        /**
         * Opens the sign-in; [unauthorized] tells the user that the session has ended. The screen is
         * the same whether or not it opens at the app's start ([fromStart]).
         */
        @JvmStatic
        fun startForResult(activity: Activity, fromStart: Boolean, requestCode: Int, unauthorized: Boolean) {
            val intent = Intent(activity, LoginActivity::class.java)
                .putExtra(EXTRA_UNAUTHORIZED, unauthorized)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
