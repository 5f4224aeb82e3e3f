/*
 * Sends a POST with the registration id and device name as JSON, authorized by the stored session
 * token, and reads a RegisterDeviceResponse within 20 seconds.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Registers this device's push registration with the signed-in account.
 */
class RegisterDeviceTask(private val registrationId: String, private val deviceName: String, ctx: Context) :
    RestRequest(ApiEndpoints.registerDevice(), 20, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response =
        readResponse(callResponse, TAG, RegisterDeviceResponse::class.java)

    override fun getRequestTag(): String = TAG

    override fun getMethod(): String = "POST"

    /**
     * Gives a JSON object with the two keys, for example {"registrationId":"abc","deviceName":"X
     * Y"}.
     */
    override fun getBody(): String =
        SerializationHelper.toJson(mapOf("registrationId" to registrationId, "deviceName" to deviceName))

    companion object {
        private const val TAG = "j09HwS8"
    }
}
