package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class for user login.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserLoginTask] with required parameters specified to execute task.
 *
 * @param userName User email-id required to login.
 * @param password Account password that is associated with the requested email-id.
 */
internal class UserLoginTask(private val userName: String, private val password: String) :
    RainMakerUserTask("") {

    /**
     * Shares the login path with UserExtendSessionTask; this variant sends the password, that one
     * a refresh token.
     */
    override val path: String = "/v1/login"

    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        requestBody.addProperty("password", password)
        return requestBody.toByteArray()
    }
}
