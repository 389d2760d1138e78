package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to stop sharing a node with another user.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeDeleteSharingTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeId Node ID no longer to be shared.
 * @param userName Email-Id of the user the node was shared with.
 */
class NodeDeleteSharingTask(
    authToken: String,
    private val nodeId: String,
    private val userName: String
) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/sharing"
    override val httpMethod: HttpMethod = HttpMethod.DELETE

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("nodes" to nodeId, "user_name" to userName)
    }
}
