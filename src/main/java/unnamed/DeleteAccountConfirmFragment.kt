/*
 * A screen where the user enters a one-time code to confirm account deletion or asks for a new
 * code. Each button click starts a delete or resend request through executeTask and keeps the
 * returned Future, so a repeat click cancels the earlier request of the same kind first. The base
 * class reports task events back by tag. When either task starts, a cancelable loading indicator
 * is shown. On success, each tag goes to its own handler, and that handler hides the indicator
 * however it exits. The host activity must implement OnAccountDeletedListener, which a dialog
 * action calls after clearing the session and stored stops.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.tep.R
import java.util.concurrent.Future

class DeleteAccountConfirmFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Set from the host in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached and the ?. call in the dialog action then does nothing.
     */
    private var listener: OnAccountDeletedListener? = null

    /**
     * Futures of the requests last started, kept only so that a new click can cancel the previous
     * request of the same kind before starting another.
     */
    private var resendRequest: Future<*>? = null
    private var deleteRequest: Future<*>? = null

    override fun isNavigationVisible(): Boolean {
        return false
    }

    override fun onDataReady() {}

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)

        when (taskTag) {
            "hkHt1Wj" -> showLoading(cancelable = true)
            "i2f" -> showLoading(cancelable = true)
        }
    }

    override fun onTaskSuccess(taskTag: String, response: Response?, page: Int) {
        super.onTaskSuccess(taskTag, response, page)

        // Tags other than these two get only the base class handling.
        when (taskTag) {
            "hkHt1Wj" -> handleDeleteResponse(taskTag, response)
            "i2f" -> handleOtpResponse(taskTag, response)
        }
    }

    override fun onTaskFailed(taskTag: String, page: Int) {}

    fun deleteAccount() {
        cancelDeleteRequest()

        // With no stored auth data, the request is still sent, with an empty token.
        val token = UserSession.getInstance().getAuthData()?.getToken() ?: ""
        // view!! throws if this runs before onCreateView or after the view is destroyed.
        val code = view!!.findViewById<AppCompatEditText>(ViewIds.et_otp).text?.trim().toString()

        deleteRequest = executeTask(DeleteAccountRequest(token, code, getSafeContext()!!), false)
    }

    fun resendCode() {
        cancelResendRequest()

        resendRequest = executeTask(OtpRequest(getSafeContext()!!), false)
    }

    fun cancelDeleteRequest() {
        cancelTask(deleteRequest)
    }

    fun cancelResendRequest() {
        cancelTask(resendRequest)
    }

    fun handleOtpResponse(taskTag: String, response: Response?) {
        // The finally block hides the loading indicator on every exit, including the early returns
        // and any exception thrown by the cast or the !! calls below.
        try {
            if (response != null) {
                if (response.isSuccess()) {

                    // A successful response must be a DataMessageResponse, otherwise the cast
                    // throws ClassCastException.
                    response as DataMessageResponse
                    val message = response.getMessage()!!

                    if (canShowDialogs()) {
                        val dialogContext = getDialogContext()!!

                        // The action clears the user, the token and the logged-in flag, then
                        // empties the stored Stop box when the object store exists, and finally
                        // notifies the listener.
                        DialogHelper.showMessageWithAction(dialogContext, message, false) {
                                _, _ -> UserSession.getInstance().clearUser()
                            UserSession.getInstance().clearToken()
                            UserSession.getInstance().setLoggedIn(false)

                            val boxStore = MyApplication.getBoxStore()
                            if (boxStore != null) {
                                val stopBox = boxStore.boxFor(Stop::class.java)
                                stopBox?.removeAll()
                            }

                            listener?.onAccountDeleted()
                        }
                    }

                    return
                } else if (response.isSessionExpired()) {
                    onSessionExpired()
                    return
                } else if (response.hasFieldError("otp")) {
                    view!!.findViewById<AppCompatEditText>(ViewIds.et_otp).error = response.getFieldError("otp")
                    return
                } else if (response.hasErrorMessage()) {
                    if (canShowDialogs()) {
                        val dialogContext = getDialogContext()!!

                        DialogHelper.showErrorDialog(dialogContext, response.getErrorMessage()!!)
                    }
                    return
                }
            }

            // Reached when the response is null or matches none of the cases above.
            showGenericError(false)
        } finally {
            hideLoading()
        }
    }

    fun handleDeleteResponse(taskTag: String, response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess()) {

                    response as DataMessageResponse
                    val message = response.getMessage()!!

                    // Without a usable dialog context, the success message is skipped, but the
                    // handler still returns and hides the loading indicator.
                    if (canShowDialogs()) {
                        val dialogContext = getDialogContext()!!

                        DialogHelper.showMessage(dialogContext, message, false)
                    }

                    return
                } else if (response.isSessionExpired()) {
                    onSessionExpired()
                    return
                } else if (response.hasErrorMessage()) {
                    if (canShowDialogs()) {
                        val dialogContext = getDialogContext()!!

                        DialogHelper.showErrorDialog(dialogContext, response.getErrorMessage()!!)
                    }
                    return
                }
            }

            showGenericError(false)
        } finally {
            hideLoading()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time if the host cannot receive the deletion callback.
        if (context is OnAccountDeletedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_delete_account_confirm, container, false)

        val resendBtn = v.findViewById<AppCompatButton>(ViewIds.btn_resend_code)
        // Both buttons share this fragment as their click listener, and onClick dispatches by view
        // id.
        resendBtn?.setOnClickListener(this)

        val deleteBtn = v.findViewById<AppCompatButton>(ViewIds.btn_delete)
        deleteBtn?.setOnClickListener(this)

        return v
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_resend_code -> resendCode()
            R.id.btn_delete -> deleteAccount()
        }
    }

    override fun getAnalyticsName(): String? {
        return "elimina account"
    }

    override fun onResume() {
        super.onResume()

        DialogHelper.setToolbarTitle(activity, R.string.delete_account)
    }

    override val coordinatorLayout: CoordinatorLayout
        get() = view?.findViewById<CoordinatorLayout>(ViewIds.coordinator)!!

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): Fragment = DeleteAccountConfirmFragment().withArguments(Bundle())

        @JvmField
        val TAG: String = DeleteAccountConfirmFragment::class.java.simpleName
    }

    interface OnAccountDeletedListener {
        fun onAccountDeleted()
    }
}
