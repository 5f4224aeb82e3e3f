/*
 * Sends a GET, RestRequest's default, with no body and the stored session token to the profile
 * endpoint, and reads the answer into a ProfileResponse within 20 seconds.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Reads the signed-in user's profile.
 */
class FetchProfileTask(ctx: Context) : RestRequest(ApiEndpoints.profile(), 20, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, ProfileResponse::class.java)

    override fun getRequestTag(): String = TAG

    companion object {
        private const val TAG = "fda0052"
    }
}
