package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to extend session.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserExtendSessionTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param userName User email-id required to login.
 * @param refreshToken Refresh token to renew access token.
 */
class UserExtendSessionTask(authToken: String, private val userName: String, private val refreshToken: String) :
    RainMakerUserTask(authToken) {

    /**
     * Same login path as UserLoginTask; this body sends "refreshtoken", written without an
     * underscore unlike "user_name", where that task sends "password".
     */
    override val path: String = "/v1/login"

    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        requestBody.addProperty("refreshtoken", refreshToken)
        return requestBody.toByteArray()
    }
}
