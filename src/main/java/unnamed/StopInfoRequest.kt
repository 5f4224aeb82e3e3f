/*
 * Builds a request for one stop's info endpoint and parses the whole body into the base Response
 * type.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

class StopInfoRequest(stopId: String, ctx: Context) :
    RestRequest(ApiEndpoints.stopInfo(stopId), 10, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        // The same TAG is passed to readResponse and returned as this request's tag.
        return readResponse(callResponse, TAG, Response::class.java)
    }

    override fun getRequestTag(): String {
        return TAG
    }

    override fun getContentType(): String = "application/json; charset=utf-8"

    companion object {
        private const val TAG = "v73N9"
    }

}
