/*
 * Copies the wrapped response's code, message, headers, body and error, then decodes the body
 * bytes as UTF-8 text, or null.
 */
package com.espressif.rainmaker.lib.model.http

import com.espressif.rainmaker.lib.http.HttpResponse

open class HttpTextResponse(response: HttpResponse) : HttpResponse(
    response.code,
    response.message,
    response.headers,
    response.body,
    response.error
) {
    val bodyText: String? = response.body?.let {
        String(it)
    }
}
