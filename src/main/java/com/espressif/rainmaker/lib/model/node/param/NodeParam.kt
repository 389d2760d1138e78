/*
 * Exposes named parameter values and converts that map to a Gson JSON object.
 */
package com.espressif.rainmaker.lib.model.node.param

import com.google.gson.Gson
import com.google.gson.JsonObject

interface NodeParam {
    val name: String
    val paramsMap: Map<String, Any?>
    fun getParamsJson(): JsonObject = Gson().toJsonTree(paramsMap).asJsonObject
}
