package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'get oauth token' operation.
 */
class UserOAuthTokenResult(response: HttpJsonResponse) : RainMakerResult(response) {
    /**
     * Id token associated with this session.
     */
    val idToken = get("id_token")?.asString

    /**
     * Access token associated with this session.
     */
    val accessToken = get("access_token")?.asString

    /**
     * Refresh token associated with this session, to be used to extend session later.
     */
    val refreshToken = get("refresh_token")?.asString
}
