/*
 * Gives user-account tasks the caller's token as their Authorization value and maps each concrete
 * user task class to its matching result type. RainMakerTask.execute sends the request and passes
 * the JSON-wrapped reply to convertResult here, so a user task subclass needs no override of its
 * own. Tasks not in the list, including any new ones, receive an anonymous RainMakerResult around
 * the same response.
 */
package com.espressif.rainmaker.lib.task.interfaces

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.request.user.UserChangePasswordTask
import com.espressif.rainmaker.lib.task.request.user.UserConfirmForgotPasswordTask
import com.espressif.rainmaker.lib.task.request.user.UserConfirmTask
import com.espressif.rainmaker.lib.task.request.user.UserCreateTask
import com.espressif.rainmaker.lib.task.request.user.UserExtendSessionTask
import com.espressif.rainmaker.lib.task.request.user.UserFetchesDetailsTask
import com.espressif.rainmaker.lib.task.request.user.UserLoginTask
import com.espressif.rainmaker.lib.task.request.user.UserLogoutTask
import com.espressif.rainmaker.lib.task.request.user.UserPushNotificationTask
import com.espressif.rainmaker.lib.task.request.user.UserRequestForgotPasswordTask
import com.espressif.rainmaker.lib.task.request.user.UserUpdateNameTask
import com.espressif.rainmaker.lib.task.request.user.oauth.UserOAuthTokenTask
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.espressif.rainmaker.lib.task.result.user.UserChangePasswordResult
import com.espressif.rainmaker.lib.task.result.user.UserConfirmForgotPasswordResult
import com.espressif.rainmaker.lib.task.result.user.UserConfirmResult
import com.espressif.rainmaker.lib.task.result.user.UserCreateResult
import com.espressif.rainmaker.lib.task.result.user.UserExtendSessionResult
import com.espressif.rainmaker.lib.task.result.user.UserFetchesDetailsResult
import com.espressif.rainmaker.lib.task.result.user.UserLoginResult
import com.espressif.rainmaker.lib.task.result.user.UserLogoutResult
import com.espressif.rainmaker.lib.task.result.user.UserOAuthTokenResult
import com.espressif.rainmaker.lib.task.result.user.UserPushNotificationResult
import com.espressif.rainmaker.lib.task.result.user.UserRequestForgotPasswordResult
import com.espressif.rainmaker.lib.task.result.user.UserUpdateNameResult

abstract class RainMakerUserTask(
    authToken: String
) : RainMakerTask() {
    /**
     * Used unchanged as the Authorization header; passing an empty string leaves that header out
     * of the request entirely.
     */
    override val authorization: String = authToken

    /**
     * Checks this task's class top to bottom and returns at the first match, so if one listed task
     * class ever extended another, the earlier branch would take it. For example, a UserLoginTask
     * fails the first six checks and yields a UserLoginResult holding the same response.
     */
    override fun convertResult(response: HttpJsonResponse): RainMakerResult {
        return when {
            this is UserChangePasswordTask -> UserChangePasswordResult(response)
            this is UserConfirmForgotPasswordTask -> UserConfirmForgotPasswordResult(response)
            this is UserConfirmTask -> UserConfirmResult(response)
            this is UserCreateTask -> UserCreateResult(response)
            this is UserExtendSessionTask -> UserExtendSessionResult(response)
            this is UserFetchesDetailsTask -> UserFetchesDetailsResult(response)
            this is UserLoginTask -> UserLoginResult(response)
            this is UserLogoutTask -> UserLogoutResult(response)
            this is UserRequestForgotPasswordTask -> UserRequestForgotPasswordResult(response)
            this is UserPushNotificationTask -> UserPushNotificationResult(response)
            // The OAuth token task comes from a separate package but is dispatched the same way as
            // the others.
            this is UserOAuthTokenTask -> UserOAuthTokenResult(response)
            this is UserUpdateNameTask -> UserUpdateNameResult(response)

            else -> object : RainMakerResult(response) {}
        }
    }
}
