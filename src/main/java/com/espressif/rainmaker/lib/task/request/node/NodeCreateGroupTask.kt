package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Async Task Class to create a node group.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeCreateGroupTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param groupName Name of the new group.
 * @param nodeIds Nodes to be put into the group.
 */
class NodeCreateGroupTask(
    authToken: String,
    private val groupName: String,
    private val nodeIds: List<String>
) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/node_group"
    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("group_name", groupName)
        requestBody.add("nodes", Gson().toJsonTree(nodeIds))
        return requestBody.toByteArray()
    }
}
