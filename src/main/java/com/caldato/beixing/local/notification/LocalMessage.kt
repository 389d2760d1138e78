/*
 * Holds one received notification (sender address, message type, node id); toJson serializes these
 * fields with Gson.
 */
package com.caldato.beixing.local.notification

import com.google.gson.Gson
import com.google.gson.JsonElement

class LocalMessage(
    val address: String,
    val type: String,
    val nodeId: String
) {
    fun toJson() : JsonElement {
        return Gson().toJsonTree(this);
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
