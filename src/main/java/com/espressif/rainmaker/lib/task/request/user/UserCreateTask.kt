package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to create a new user and send an otp to the registered email account.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserCreateTask] with required parameters specified to execute task.
 *
 * @param userName User Email-Id required for registration.
 * @param password Account password for the new user.
 */
internal class UserCreateTask(private val userName: String, private val password: String) :
    RainMakerUserTask("") {

    /**
     * Same path and method as UserConfirmTask; only the body differs, carrying password where that
     * task sends verification_code.
     */
    override val path: String = "/v1/user"

    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("user_name", userName)
        // The password goes into the body exactly as given; nothing here hashes or trims it.
        requestBody.addProperty("password", password)
        return requestBody.toByteArray()
    }
}
