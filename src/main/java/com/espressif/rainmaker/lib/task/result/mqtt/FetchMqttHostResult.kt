/*
 * Reads mqtt_host from the response body as a string, or null when it is absent.
 */
package com.espressif.rainmaker.lib.task.result.mqtt

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

class FetchMqttHostResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val host: String? = get("mqtt_host")?.asString
}
