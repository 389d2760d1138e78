/*
 * Holds constants for the RainMaker cloud, its OAuth login and its notifications, and builds two
 * OAuth authorize URLs when the object is first initialised. The OAuth host is private, so other
 * code sees only the token URL and the authorize URLs derived from it. OAuthGitHubUrl and
 * OAuthGoogleUrl differ only in their identity_provider value. Both pass the redirect URL through
 * the private urlEncode helper. Notification channel IDs, payload keys and event type strings
 * follow.
 */
package com.caldato.beixing.consts

import java.net.URLEncoder

/**
 * Collections of keys, values and flags related to RainMaker cloud API.
 */
object RmConstants {
    const val BaseUrl = "https://api.cloud.example/prod"
    const val CustomerId = 1
    private const val OAuthUrl =
        "https://3pauth.rainmaker.espressif.com"
    /**
     * A const val may use the private OAuthUrl in a string template because both parts are
     * compile-time constants; the result is the host followed by /token.
     */
    const val OAuthTokenUrl = "$OAuthUrl/token"
    const val OAuthClientID = "YOUR_OAUTH_CLIENT_ID"
    const val OAuthRedirectUrl = "rainmaker://com.caldato.beixing/success"
    /**
     * Plain val, not const, because urlEncode is a function call and cannot run at compile time.
     * The redirect encodes to rainmaker%3A%2F%2Fcom.caldato.beixing%2Fsuccess, while the client ID
     * is appended without encoding.
     */
    val OAuthGitHubUrl: String = "$OAuthUrl/authorize?identity_provider=GitHub&redirect_uri=" +
        urlEncode(OAuthRedirectUrl) + "&response_type=CODE&client_id=" + OAuthClientID
    /**
     * Both URLs are computed once, when RmConstants is first accessed. Calling urlEncode here
     * works even though it is declared below, because functions need no initialisation order.
     */
    val OAuthGoogleUrl: String = "$OAuthUrl/authorize?identity_provider=Google&redirect_uri=" +
        urlEncode(OAuthRedirectUrl) + "&response_type=CODE&client_id=" + OAuthClientID

    /**
     * Encodes data in "UTF-8" format string.
     *
     * @param data raw string.
     * @return URL-encoded string.
     */
    private fun urlEncode(data: String): String {
        // This uses the charset-name overload of URLEncoder, which applies form encoding, so a
        // space would become + rather than %20.
        return URLEncoder.encode(data, "UTF-8")
    }

    const val NOTIFICATION_TABLE = "notification_table"
    const val CHANNEL_DEFAULT = "notify_default_id"
    const val CHANNEL_NODE_SHARING = "notify_node_sharing_id"
    const val CHANNEL_NODE_ONLINE_ID = "notify_node_online_id"
    const val CHANNEL_NODE_OFFLINE_ID = "notify_node_offline_id"
    const val CHANNEL_NODE_PARAM_MODIFIED = "notify_node_params_changed_id"
    const val CHANNEL_NODE_ADDED = "notify_node_added_id"
    const val CHANNEL_NODE_REMOVED = "notify_node_removed_id"
    const val CHANNEL_ALERT = "notify_alert_id"
    const val KEY_NOTIFICATION_ID = "notification_id"
    const val KEY_NOTIFICATION_MSG = "notification_msg"
    /**
     * KEY_ACCEPT and KEY_REQ_ACCEPT share the value accept, so they refer to the same key in any
     * map or JSON object.
     */
    const val KEY_ACCEPT = "accept"
    const val KEY_SHARED_FROM = "shared_from"
    const val KEY_SHARED_TO = "shared_to"
    const val KEY_PRIMARY_USER_NAME = "primary_user_name"
    const val KEY_SECONDARY_USER_NAME = "secondary_user_name"
    const val KEY_ID = "id"
    const val KEY_TITLE = "title"
    const val KEY_DESCRIPTION = "description"
    const val KEY_REQ_ACCEPT = "accept"
    const val KEY_REQ_ID = "request_id"
    const val KEY_BODY = "body"
    const val KEY_METADATA = "metadata"
    const val KEY_PAYLOAD = "payload"
    const val KEY_TIMESTAMP = "timestamp"

    const val KEY_GROUPS = "groups"
    const val KEY_GROUP_NAME = "group_name"
    /**
     * All eight event values share the rmaker.event. prefix, so comparisons must use the full
     * string.
     */
    const val EVENT_NODE_SHARING_ADD = "rmaker.event.user_node_sharing_add"
    const val EVENT_NODE_CONNECTED = "rmaker.event.node_connected"
    const val EVENT_NODE_DISCONNECTED = "rmaker.event.node_disconnected"
    const val EVENT_NODE_PARAM_MODIFIED = "rmaker.event.node_params_changed"
    const val EVENT_NODE_ADDED = "rmaker.event.user_node_added"
    const val EVENT_NODE_REMOVED = "rmaker.event.user_node_removed"
    const val EVENT_ALERT = "rmaker.event.alert"
    const val EVENT_NODE_GROUP_SHARING_ADD = "rmaker.event.user_node_group_sharing_add"

    /**
     * These field names are snake_case, like the other KEY_ constants in this object.
     */
    const val KEY_EVENT_TYPE = "event_type"
    const val KEY_EVENT_VERSION = "event_version"
    const val KEY_EVENT_DATA = "event_data"
    const val KEY_EVENT_DATA_PAYLOAD = "event_data_payload"
}
