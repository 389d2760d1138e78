package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'login user' operation.
 */
class UserLoginResult(response: HttpJsonResponse) : RainMakerResult(response) {
    /**
     * Id token associated with this session.
     */
    val idToken = get("idtoken")?.asString

    /**
     * Access token associated with this session.
     */
    val accessToken = get("accesstoken")?.asString

    /**
     * Refresh token associated with this session, to be used to extend session later.
     */
    val refreshToken = get("refreshtoken")?.asString
}
