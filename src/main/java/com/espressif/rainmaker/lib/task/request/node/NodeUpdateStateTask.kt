package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.model.node.param.NodeParam
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Async Task Class to update node state of the given [nodeId].
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeUpdateStateTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param nodeId Node ID whose state is to be updated.
 * @param params The state to be updated provided via a list.
 */
class NodeUpdateStateTask(authToken: String, private val nodeId: String, private val params: List<NodeParam>):
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/params"

    override val httpMethod: HttpMethod = HttpMethod.PUT

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("node_id" to nodeId)
    }

    /**
     * Each NodeParam becomes one top-level key named by its name, holding its paramsMap as a
     * nested JSON object; an empty list sends an empty object.
     */
    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        for (param in params) {
            val paramJson = Gson().toJsonTree(param.paramsMap)
            // JsonObject.add replaces an existing member, so two params with the same name leave
            // only the later one in the body.
            requestBody.add(param.name, paramJson)
        }
        return requestBody.toByteArray()
    }
}
