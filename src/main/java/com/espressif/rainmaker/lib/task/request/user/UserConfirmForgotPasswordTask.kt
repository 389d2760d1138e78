package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to send an otp to the registered email account.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserConfirmForgotPasswordTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param userName User Email-Id required for requesting otp.
 */
internal class UserConfirmForgotPasswordTask(
    authToken: String,
    private val userName: String
) : RainMakerUserTask(authToken) {

    override val path: String = "/v1/forgotpassword"

    override val httpMethod: HttpMethod = HttpMethod.PUT

    /**
     * Only user_name is sent here; UserRequestForgotPasswordTask uses the same PUT path and adds
     * password and verification_code.
     */
    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        return requestBody.toByteArray()
    }
}
