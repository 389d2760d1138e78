package com.espressif.rainmaker.lib.task.request.user.oauth

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Task to initiate the OAuth flow.
 */
class UserOAuthLoginTask : UserOAuthTask {

    /**
     * Launches OAuth login page in the browser.
     *
     * @param context the Android Context.
     * @param oauthLoginUrl the full OAuth login URL to open in the browser.
     */
    fun oauthLogin(context: Context, oauthLoginUrl: String) {
        // Uri.parse does no validation, so a malformed URL only fails when an activity tries to
        // open it.
        val uri = Uri.parse(oauthLoginUrl)
        // Throws ActivityNotFoundException if no app can view the URI, and sets no new-task flag.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
