package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to confirm user registration.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserConfirmTask] with required parameters specified to execute task.
 *
 * @param userName User Email-Id required for registration.
 * @param verificationCode OTP required to verify user of the registered email-id.
 */
internal class UserConfirmTask(private val userName: String, private val verificationCode: String) :
    RainMakerUserTask("") {

    /**
     * Same path and method as UserCreateTask; only the body differs, carrying verification_code
     * where that task sends password.
     */
    override val path: String = "/v1/user"

    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        requestBody.addProperty("verification_code", verificationCode)
        return requestBody.toByteArray()
    }
}
