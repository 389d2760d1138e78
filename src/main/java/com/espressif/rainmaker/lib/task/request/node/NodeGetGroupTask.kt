package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask

/**
 * Async Task Class to get the node groups of the user.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeGetGroupTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 */
class NodeGetGroupTask(authToken: String) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/node_group"
    override val httpMethod: HttpMethod = HttpMethod.GET
}
