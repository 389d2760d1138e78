/*
 * Holds the body's node array and finds per-node detail objects by their id field.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class NodeGetAssociatedResult(response: HttpJsonResponse) : RainMakerResult(response) {

    /**
     * Construction throws NullPointerException if the body lacks nodes.
     */
    val nodeIds: JsonArray = get("nodes")!!.asJsonArray

    val nodeDetails: JsonArray? = get("node_details")?.asJsonArray

    /**
     * Searches linearly and returns null if details are absent or no entry matches.
     */
    fun getDetailForNodeId(nodeId: String): JsonObject? {
        return nodeDetails?.find {
            it.asJsonObject["id"]?.asString == nodeId
        }?.asJsonObject
    }
}
