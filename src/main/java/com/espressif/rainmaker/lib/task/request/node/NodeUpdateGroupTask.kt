package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Async Task Class to move nodes into node group.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeUpdateGroupTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param groupId Group ID to be edited.
 * @param groupName To update the group name.
 * @param nodeIds Nodes to be moved into group.
 */
class NodeUpdateGroupTask(
    authToken: String,
    private val groupId: String,
    private val groupName: String,
    private val nodeIds: List<String>
) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/node_group"
    override val httpMethod: HttpMethod = HttpMethod.PUT

    /**
     * group_id travels as a query parameter, so the body holds only the group name, the operation
     * and the node list.
     */
    override fun getRequestParams(): Map<String, String>? {
        return mapOf("group_id" to groupId)
    }

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("group_name", groupName)
        requestBody.addProperty("operation", "add")
        // toJsonTree turns the list into a JSON array of strings; an empty list still sends
        // "nodes" as an empty array.
        requestBody.add("nodes", Gson().toJsonTree(nodeIds))
        return requestBody.toByteArray()
    }
}
