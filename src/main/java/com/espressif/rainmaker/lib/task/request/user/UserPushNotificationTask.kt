package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask
import com.google.gson.JsonObject

/**
 * Async Task Class to enable push notification for the particular user
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserPushNotificationTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param mobileDeviceToken ID from mobile device for push notification service.
 */
class UserPushNotificationTask(authToken: String, private val mobileDeviceToken: String) :
    RainMakerUserTask(authToken) {

    override val path: String = "/v1/user/push_notification/mobile_platform_endpoint"

    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject().apply {
            // The platform value is fixed; only mobile_device_token changes from call to call.
            addProperty("platform", "GCM_NOVA")
            addProperty("mobile_device_token", mobileDeviceToken)
        }
        return requestBody.toByteArray()
    }
}
