package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to get the status of a user-node mapping request.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeGetMappingTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param requestId Request ID returned by [NodeAddMappingTask].
 */
class NodeGetMappingTask(authToken: String, private val requestId: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/nodes/mapping"
    override val httpMethod: HttpMethod = HttpMethod.GET

    override fun getRequestParams(): Map<String, String>? {
        return mapOf("request_id" to requestId)
    }
}
