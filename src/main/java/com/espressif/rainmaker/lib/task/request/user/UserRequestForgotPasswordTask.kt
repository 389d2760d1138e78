package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class for the registered user to reset password using OTP.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserRequestForgotPasswordTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param userName User Email-Id that is registered.
 * @param password New account password.
 * @param verificationCode OTP required to verify user of the registered email-id.
 */
class UserRequestForgotPasswordTask(
    authToken: String,
    private val userName: String,
    private val password: String,
    private val verificationCode: String
) : RainMakerUserTask(authToken) {

    override val path: String = "/v1/forgotpassword"

    override val httpMethod: HttpMethod = HttpMethod.PUT

    /**
     * Second step of the reset: same PUT path as UserConfirmForgotPasswordTask, which sends
     * user_name alone; here password is the new one and verification_code is the OTP.
     */
    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        requestBody.addProperty("password", password)
        requestBody.addProperty("verification_code", verificationCode)
        return requestBody.toByteArray()
    }
}
