package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Async Task Class to share nodes with another user.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeAddSharingTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeIds Nodes to be shared.
 * @param userName Email-Id of the user the nodes are shared with.
 */
class NodeAddSharingTask(
    authToken: String,
    private val nodeIds: List<String>,
    private val userName: String
) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/sharing"
    override val httpMethod: HttpMethod = HttpMethod.PUT

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.add("nodes", Gson().toJsonTree(nodeIds))
        requestBody.addProperty("user_name", userName)
        return requestBody.toByteArray()
    }
}
