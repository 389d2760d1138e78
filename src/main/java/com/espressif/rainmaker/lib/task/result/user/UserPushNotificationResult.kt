package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'push notification' operation.
 */
class UserPushNotificationResult(response: HttpJsonResponse) : RainMakerResult(response)
