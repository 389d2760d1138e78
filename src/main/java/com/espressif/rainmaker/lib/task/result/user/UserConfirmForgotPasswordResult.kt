package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'confirm forgot password' operation.
 */
class UserConfirmForgotPasswordResult(response: HttpJsonResponse) : RainMakerResult(response)
