package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to get the nodes associated with the user, with their details.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeGetAssociatedTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 */
class NodeGetAssociatedTask(authToken: String) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes"
    override val httpMethod: HttpMethod = HttpMethod.GET

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("node_details" to "true")
    }
}
