package com.caldato.beixing.eventbus

import org.json.JSONObject

/**
 * A pushed message's data; toString() is its JSON object, which the page gets as is.
 */
class NotificationEvent(val data: Map<String, String>) {
    override fun toString(): String = JSONObject(data).toString()
}
