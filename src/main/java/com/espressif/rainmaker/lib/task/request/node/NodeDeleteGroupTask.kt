package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to delete a node group.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeDeleteGroupTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param groupId Group ID to be deleted.
 */
class NodeDeleteGroupTask(authToken: String, private val groupId: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/node_group"
    override val httpMethod: HttpMethod = HttpMethod.DELETE

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("group_id" to groupId)
    }
}
