/*
 * Builds and runs one REST call against a shared base URL. Subclasses supply the path, method,
 * authorization and an optional body, query parameters and headers; execute assembles an
 * HttpRequest from them, sends it through HttpHelper and turns the JSON-wrapped reply into a
 * RainMakerResult via convertResult. BaseUrl must be set before any task runs, otherwise reading
 * url throws.
 */
package com.espressif.rainmaker.lib.task.interfaces

import com.espressif.rainmaker.lib.http.HttpHelper
import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.http.HttpRequest
import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.google.gson.JsonObject

abstract class RainMakerTask : HttpTask {
    companion object {
        const val AcceptCharset = "utf-8"

        @JvmField
        var BaseUrl = ""
    }

    protected abstract val path: String
    protected abstract val httpMethod: HttpMethod
    protected open fun getRequestBody(): ByteArray? = null
    protected abstract val authorization: String
    protected open fun getRequestParams(): Map<String, String>? {
        return null
    }

    protected open fun convertResult(response: HttpJsonResponse): RainMakerResult {
        return object : RainMakerResult(response) {}
    }

    protected open fun getRequestHeaders(): Map<String, String>? {
        return null
    }

    /**
     * Serialises a Gson object to its JSON text and encodes that as UTF-8 bytes, for use in
     * getRequestBody overrides.
     */
    protected fun JsonObject.toByteArray() =
        toString().toByteArray()

    /**
     * The request getter rebuilds the request on each access, so every execute call runs the
     * subclass hooks again.
     */
    override fun execute(): RainMakerResult {
        val res = HttpHelper.request(httpMethod, request)
        return convertResult(HttpJsonResponse(res))
    }

    protected open val url: String
        get() {
            // Check if the BaseUrl is initialized
            if (BaseUrl.isEmpty() || BaseUrl.isBlank()) {
                throw IllegalArgumentException("Please init EspRainMakerApis first")
            }

            // Otherwise return the URL
            return "$BaseUrl$path"
        }

    private val request: HttpRequest
        get() {
            val requestBody = getRequestBody()
            val requestParams = getRequestParams()
            val requestHeaders = getRequestHeaders()
            val request = HttpRequest(url, requestBody)

            // Add authorization header if available
            if (authorization.isNotEmpty()) {
                request.addHeader("Authorization", authorization)
            }

            // If a content is supplied add the Accept-Charset and
            // Content-Type headers
            requestBody?.also {
                // A zero-length body adds neither the Accept-Charset nor the Content-Type header.
                if (it.isNotEmpty()) {
                    request.addHeader(
                        "Accept-Charset",
                        AcceptCharset
                    )
                    request.addHeader("Content-Type", "application/json")
                }
            }

            // Add request parameters
            requestParams?.also {
                for (item in it) {
                    request.addParameter(item.key, item.value)
                }
            }

            // Add custom request headers
            requestHeaders?.also {
                // Custom headers are added last, after the authorization and content headers.
                for (item in it) {
                    request.addHeader(item.key, item.value)
                }
            }

            return request
        }
}
