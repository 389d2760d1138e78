/*
 * Parses the decoded body text as JSON once, at construction; with no body, bodyJson stays null.
 */
package com.espressif.rainmaker.lib.model.http

import com.espressif.rainmaker.lib.http.HttpResponse
import com.google.gson.JsonElement
import com.google.gson.JsonParser

open class HttpJsonResponse(response: HttpResponse) : HttpTextResponse(response) {
    val bodyJson: JsonElement? = bodyText?.let {
        JsonParser.parseString(it)
    }
}
