/*
 * Reads a node ID and the primary and secondary user lists inside the body's users object.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

class NodeFetchesSharingResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val nodeId: String? = get("node_id")?.asString

    /**
     * Both lists are null when users or its own key is missing.
     */
    private val users = get("users")?.asJsonObject

    val primaryList: List<String>? = users?.get("primary")?.asJsonArray?.map { it.asString }

    val secondaryList: List<String>? = users?.get("secondary")?.asJsonArray?.map { it.asString }
}
