package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to change password.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserChangePasswordTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param oldPassword Old password to be changed.
 * @param newPassword New password to be updated.
 */
class UserChangePasswordTask(authToken: String, private val oldPassword: String, private val newPassword: String) :
    RainMakerUserTask(authToken) {

    override val path: String = "/v1/password"

    override val httpMethod: HttpMethod = HttpMethod.PUT

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        // "password" carries the current password and "newpassword" the replacement; swapping the
        // two values would send the wrong one as current.
        requestBody.addProperty("password", oldPassword)
        requestBody.addProperty("newpassword", newPassword)
        return requestBody.toByteArray()
    }

    /**
     * Both overrides return null, so this task itself adds no headers and no query parameters.
     */
    override fun getRequestHeaders(): Map<String, String>? {
        return null
    }

    override fun getRequestParams(): Map<String, String>? {
        return null
    }
}
