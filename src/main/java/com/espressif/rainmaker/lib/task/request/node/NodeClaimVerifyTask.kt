package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to verify a node's certificate signing request and get its certificate.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeClaimVerifyTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param data Certificate signing request as JSON text, sent unchanged.
 */
class NodeClaimVerifyTask(authToken: String, private val data: String) :
    RainMakerNodeTask(authToken) {

    override val path: String = "/v1/claim/verify"
    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        return data.toByteArray()
    }
}
