package com.espressif.rainmaker.lib.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs requests synchronously over the JDK's HttpURLConnection.
 */
object HttpHelper {
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * Sends [request] with [method] and returns the answer, whatever its status.
     *
     * @throws IOException when no answer arrives: the host refuses, is unreachable or times out.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun request(method: HttpMethod, request: HttpRequest): HttpResponse {
        val connection = URL(request.fullUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method.name
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // HttpURLConnection turns a GET with output into a POST, so a GET sends no body.
            request.content?.takeIf { method != HttpMethod.GET }?.let { content ->
                connection.doOutput = true
                connection.outputStream.use { it.write(content) }
            }
            val code = connection.responseCode
            val headers = connection.headerFields.filterKeys { it != null }
            var error: Exception? = null
            val body = try {
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                stream?.use { it.readBytes() }
            } catch (e: IOException) {
                error = e
                null
            }
            return HttpResponse(code, connection.responseMessage, headers, body, error)
        } finally {
            connection.disconnect()
        }
    }
}
