package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to start claiming a node with the device information.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeClaimInitiateTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param data Device information as JSON text, sent unchanged.
 */
class NodeClaimInitiateTask(authToken: String, private val data: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/claim/initiate"
    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        return data.toByteArray()
    }
}
