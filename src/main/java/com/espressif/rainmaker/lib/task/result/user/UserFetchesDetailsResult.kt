package com.espressif.rainmaker.lib.task.result.user

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

/**
 * Result of 'fetch user details' operation.
 */
class UserFetchesDetailsResult(response: HttpJsonResponse) : RainMakerResult(response) {
    /**
     * User ID.
     */
    val userId = get("user_id")?.asString

    /**
     * Logged in user name.
     */
    val userName = get("user_name")?.asString

    /**
     * Flag to tell is user is super admin.
     */
    val superAdmin = get("super_admin")?.asBoolean ?: false

    /**
     * Picture url for the user.
     */
    val pictureUrl = get("picture_url")?.asString

    /**
     * Name of the user.
     */
    val name = get("name")?.asString
}
