package unnamed

import android.content.Context
import com.google.gson.JsonParseException
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One backend call: sends the request with the session's bearer token and reads the JSON answer
 * into a Response. execute() blocks, so it runs off the main thread.
 */
abstract class RestRequest(private val url: String, private val timeoutSeconds: Int, ctx: Context) {

    @Volatile
    private var call: Call? = null

    abstract fun parseResponse(callResponse: okhttp3.Response): Response

    abstract fun getRequestTag(): String

    open fun getContentType(): String = "application/json; charset=utf-8"

    open fun getMethod(): String = "GET"

    /** The JSON text sent, or null for none. */
    open fun getBody(): String? = null

    /** The bearer token sent; null sends none. */
    open fun getToken(): String? = UserSession.getInstance().getAccessToken()

    /** Reads the JSON answer into cls and keeps the HTTP status in it. */
    protected fun <T : Response> readResponse(callResponse: okhttp3.Response, tag: String, cls: Class<T>): T {
        val text = callResponse.body?.string()
        LogUtils.debug(tag, "HTTP ${callResponse.code}")
        val response = GsonWrapper.get().fromJson(if (text.isNullOrBlank()) "{}" else text, cls)
        response.setHttpStatus(callResponse.code)
        return response
    }

    /** Runs the request; null when no answer came or it could not be read. */
    fun execute(): Response? {
        val builder = Request.Builder().url(url)
        getToken()?.let { builder.header("Authorization", "Bearer $it") }
        val body = getBody() ?: if (getMethod() == "GET") null else ""
        builder.method(getMethod(), body?.toRequestBody(getContentType().toMediaType()))
        val newCall = client.newBuilder().callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()
            .newCall(builder.build())
        call = newCall
        return try {
            newCall.execute().use { parseResponse(it) }
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }

    fun cancel() {
        call?.cancel()
    }

    private companion object {
        val client = OkHttpClient()
    }
}
