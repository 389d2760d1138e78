/*
 * Reads a node's configuration fields, with firmware version, name and type taken from the nested
 * info object.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class NodeGetConfigurationResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val nodeId: String? = get("node_id")?.asString
    val configVersion: String? = get("config_version")?.asString
    val devices: JsonArray? = get("devices")?.asJsonArray
    val info: JsonObject? = get("info")?.asJsonObject
    /**
     * These three are null whenever info is missing, even if the top-level fields are present.
     */
    val fwVersion: String? = info?.get("fw_version")?.asString
    val name: String? = info?.get("name")?.asString
    val type: String? = info?.get("type")?.asString
}
