package com.espressif.rainmaker.lib.task.request.user.oauth

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerUserTask

/**
 * Task to exchange OAuth authorization `code` for tokens.
 */
class UserOAuthTokenTask(
    private val code: String,
    private val tokenUrl: String,
    private val clientId: String,
    private val redirectUrl: String
) : RainMakerUserTask(""), UserOAuthTask {

    /**
     * The caller supplies the full token endpoint, so path stays empty and the base path is
     * blank.
     */
    override val url: String
        get() = tokenUrl

    /**
     * These are the standard OAuth 2.0 authorization-code exchange fields. redirect_uri must equal
     * the one used when requesting the code.
     */
    override fun getRequestParams(): Map<String, String> {
        return mapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "code" to code,
            "redirect_uri" to redirectUrl
        )
    }

    override fun getRequestHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "application/x-www-form-urlencoded")
    }

    override val httpMethod: HttpMethod = HttpMethod.POST

    override val path: String = ""
}
