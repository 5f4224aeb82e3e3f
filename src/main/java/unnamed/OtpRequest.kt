package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Asks the backend to send the signed-in user a code that confirms account deletion.
 */
class OtpRequest(ctx: Context) : RestRequest(ApiEndpoints.deleteAccountCode(), 20, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, DataMessageResponse::class.java)

    override fun getRequestTag(): String = TAG

    override fun getMethod(): String = "POST"

    companion object {
        private const val TAG = "hkHt1Wj"
    }
}
