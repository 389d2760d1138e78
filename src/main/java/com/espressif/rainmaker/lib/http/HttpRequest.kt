package com.espressif.rainmaker.lib.http

import java.net.URLEncoder

/**
 * One request for [HttpHelper.request]: the target [url], an optional [body], the headers and the
 * parameters added before it is sent.
 *
 * @param url Full URL; it may already hold a query, to which the parameters are appended.
 * @param body Bytes sent as the request body, or null to send none.
 */
class HttpRequest(val url: String, val body: ByteArray?) {
    /**
     * Kept in insertion order; adding a name again replaces its earlier value.
     */
    val headers = LinkedHashMap<String, String>()
    private val parameters = LinkedHashMap<String, String>()

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }

    fun addHeaders(vararg headers: Pair<String, String>) {
        headers.forEach { addHeader(it.first, it.second) }
    }

    fun addParameter(name: String, value: String) {
        parameters[name] = value
    }

    /**
     * True when the request has no body of its own and declares a form content type: its
     * parameters then travel as the form body instead of the query.
     */
    private val isForm: Boolean
        get() = body == null && headers.any {
            it.key.equals("Content-Type", true) &&
                it.value.startsWith("application/x-www-form-urlencoded")
        }

    private fun encodedParameters(): String = parameters.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }

    /**
     * The URL with the parameters appended as a query, unless they form the body.
     */
    val fullUrl: String
        get() = if (parameters.isEmpty() || isForm) url
        else url + (if (url.contains('?')) "&" else "?") + encodedParameters()

    /**
     * The bytes to send: the given body, or the URL-encoded parameters of a form request.
     */
    val content: ByteArray?
        get() = if (isForm) encodedParameters().toByteArray() else body
}
