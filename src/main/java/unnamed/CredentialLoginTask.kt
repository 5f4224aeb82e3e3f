/*
 * Sends a POST of the user name and password as JSON to the login endpoint, with a 20-second call
 * timeout, and reads the answer into a ConvertAccountResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Logs in with user name and password; the answer holds the access token and the profile.
 */
class CredentialLoginTask(private val user: String?, private val password: String?, ctx: Context) :
    RestRequest(ApiEndpoints.login(), 20, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, ConvertAccountResponse::class.java)

    override fun getRequestTag(): String = TAG

    override fun getMethod(): String = "POST"

    override fun getBody(): String = SerializationHelper.toJson(mapOf("username" to user, "password" to password))

    /**
     * Returning null makes execute() send no Authorization header, even when a token is stored.
     */
    override fun getToken(): String? = null

    companion object {
        private const val TAG = "X52cO0ct"
    }
}
