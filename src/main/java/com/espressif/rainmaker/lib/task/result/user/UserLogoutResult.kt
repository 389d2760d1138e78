package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'logout user' operation.
 */
class UserLogoutResult(response: HttpJsonResponse) : RainMakerResult(response)
