package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask

/**
 * Async Task Class to fetch user details.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserFetchesDetailsTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 */
class UserFetchesDetailsTask(authToken: String) : RainMakerUserTask(authToken) {

    /**
     * No body or query parameters are added; the only input is the authToken passed to the base
     * task.
     */
    override val path: String = "/v1/user"

    override val httpMethod: HttpMethod = HttpMethod.GET
}
