package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'update user name' operation.
 */
class UserUpdateNameResult(response: HttpJsonResponse) : RainMakerResult(response)
