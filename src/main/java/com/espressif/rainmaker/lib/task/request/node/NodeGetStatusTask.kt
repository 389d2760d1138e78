package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to get the connection status of the given [nodeId].
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeGetStatusTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeId Node ID to be queried.
 */
class NodeGetStatusTask(authToken: String, private val nodeId: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/status"
    override val httpMethod: HttpMethod = HttpMethod.GET

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("node_id" to nodeId)
    }
}
