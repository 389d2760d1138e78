package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'extend user session' operation.
 */
class UserExtendSessionResult(response: HttpJsonResponse) : RainMakerResult(response) {
    /**
     * Id token newly generated after session is extended.
     */
    val idToken = get("idtoken")?.asString

    /**
     * Access token newly generated after session is extended.
     */
    val accessToken = get("accesstoken")?.asString

    /**
     * Refresh token associated with this session, to be used to extend session later.
     */
    val refreshToken = get("refreshtoken")?.asString
}
