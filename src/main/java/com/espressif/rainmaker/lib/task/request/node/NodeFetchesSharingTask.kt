package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to get the users a node is shared with.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeFetchesSharingTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeId Node ID whose sharing is to be fetched.
 */
class NodeFetchesSharingTask(authToken: String, private val nodeId: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/sharing"
    override val httpMethod: HttpMethod = HttpMethod.GET

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("node_id" to nodeId)
    }
}
