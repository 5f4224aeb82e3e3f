package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Deletes the account the token belongs to, confirmed by the code the backend sent; a wrong code
 * answers a field error on "otp".
 */
class DeleteAccountRequest(private val token: String, private val code: String, ctx: Context) :
    RestRequest(ApiEndpoints.deleteAccount(), 20, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, DataMessageResponse::class.java)

    override fun getRequestTag(): String = TAG

    override fun getMethod(): String = "POST"

    override fun getBody(): String = SerializationHelper.toJson(mapOf("otp" to code))

    override fun getToken(): String = token

    companion object {
        private const val TAG = "i2f"
    }
}
