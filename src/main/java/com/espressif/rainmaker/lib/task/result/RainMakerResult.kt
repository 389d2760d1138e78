/*
 * Wraps a JSON response and exposes its body's error fields and a keyed lookup to typed result
 * subclasses.
 */
package com.espressif.rainmaker.lib.task.result

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.google.gson.JsonElement
import com.google.gson.JsonObject

abstract class RainMakerResult(response: HttpJsonResponse) : HttpJsonResponse(response) {

    /**
     * Null when there is no body, which makes every lookup below null.
     */
    private val bodyObject: JsonObject? = response.bodyJson?.asJsonObject

    val errorCode: String? = bodyObject?.get("error_code")?.asString
    val description: String? = bodyObject?.get("description")?.asString

    operator fun get(key: String): JsonElement? {
        return bodyObject?.get(key)
    }
}
