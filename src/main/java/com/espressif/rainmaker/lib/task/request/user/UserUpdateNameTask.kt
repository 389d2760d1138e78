package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to update user name.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserUpdateNameTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param name Name to be updated for the user.
 */
class UserUpdateNameTask(authToken: String, private val name: String) :
    RainMakerUserTask(authToken) {

    override val path: String = "/v1/user"

    override val httpMethod: HttpMethod = HttpMethod.PUT

    /**
     * The body carries only "name"; the same path with GET is used by UserFetchesDetailsTask to
     * read the user.
     */
    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("name", name)
        return requestBody.toByteArray()
    }
}
