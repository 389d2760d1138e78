package com.espressif.rainmaker.lib.http

/**
 * What the server answered.
 *
 * @param code HTTP status code.
 * @param message Reason phrase of the status line, if the server sent one.
 * @param headers Response headers by name, each with its values in arrival order.
 * @param body Response body, read from the error stream for a status that is not 2xx; null when
 * the server sent none.
 * @param error The failure met while reading the body after the status had arrived; body is null
 * then.
 */
open class HttpResponse(
    val code: Int,
    val message: String?,
    val headers: Map<String, List<String>>,
    val body: ByteArray?,
    val error: Exception?
) {
    val isSuccess: Boolean
        get() = code in 200..299
}
