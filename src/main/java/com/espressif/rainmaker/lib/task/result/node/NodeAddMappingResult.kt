/*
 * Exposes the body's request_id as a string, or null when the key or the body is missing.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

class NodeAddMappingResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val requestId: String? = get("request_id")?.asString
}
