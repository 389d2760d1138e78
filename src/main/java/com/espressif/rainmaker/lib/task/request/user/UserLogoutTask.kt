package com.espressif.rainmaker.lib.task.request.user

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask

/**
 * Async Task Class to Log out a particular user(current user) from one or all session(s).
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [UserLogoutTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 *
 * @param logoutAll if passed true - logs out from all sessions,
 * if false - logs out from the current session. By default, set to false.
 */
internal class UserLogoutTask(authToken: String, private val logoutAll: Boolean = false) :
    RainMakerUserTask(authToken) {

    override val path: String = "/v1/logout"

    override val httpMethod: HttpMethod = HttpMethod.POST

    /**
     * Boolean.toString gives "true" or "false", so logout_all is always in the query, even for the
     * default single-session logout.
     */
    override fun getRequestParams(): Map<String, String>? {
        return mapOf("logout_all" to logoutAll.toString())
    }
}
