package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.google.gson.JsonObject

/**
 * Async Task Class to remove the mapping of a node from the user.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeRemoveMappingTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeId Node ID to be removed.
 */
class NodeRemoveMappingTask(authToken: String, private val nodeId: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/mapping"
    override val httpMethod: HttpMethod = HttpMethod.PUT

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("node_id", nodeId)
        requestBody.addProperty("operation", "remove")
        return requestBody.toByteArray()
    }
}
