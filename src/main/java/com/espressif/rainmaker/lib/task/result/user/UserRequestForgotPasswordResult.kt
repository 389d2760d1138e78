package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'request forgot password' operation.
 */
class UserRequestForgotPasswordResult(response: HttpJsonResponse) : RainMakerResult(response)
