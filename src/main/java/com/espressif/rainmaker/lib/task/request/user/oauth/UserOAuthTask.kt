/*
 * Marker type shared by the OAuth login and token-exchange tasks.
 */
package com.espressif.rainmaker.lib.task.request.user.oauth

interface UserOAuthTask
