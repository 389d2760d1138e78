package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'create user' operation.
 */
class UserCreateResult(response: HttpJsonResponse) : RainMakerResult(response)
