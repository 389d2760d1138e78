/*
 * Reads the connected flag and the timestamp from the body, and each is null when absent.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

class NodeGetStatusResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val connected = get("connected")?.asBoolean
    val timestamp = get("timestamp")?.asLong
}
