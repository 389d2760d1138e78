/*
 * Builds one NodeParam per top-level body key, named by that key and holding the key's value
 * decoded by Gson into a map.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.model.node.param.NodeParam
import com.espressif.rainmaker.lib.task.result.RainMakerResult
import com.google.gson.Gson

class NodeGetStateResult(response: HttpJsonResponse) : RainMakerResult(response) {

    val params: List<NodeParam>?

    init {
        // A null body, or an exception here, leaves params null rather than an empty list.
        val jsonObject = try {
            bodyJson?.asJsonObject
        } catch (ignored: Exception) {
            null
        }
        params = jsonObject?.let {
            val result = mutableListOf<NodeParam>()
            // Gson decodes into a raw Map and returns numbers as Double, so {"a":{"b":1}} yields a
            // param named a whose map holds b = 1.0.
            jsonObject.keySet().forEach { key ->
                val paramMap =
                    Gson().fromJson(jsonObject[key], Map::class.java)
                val nodeParam = object : NodeParam {
                    override val name: String = key

                    override val paramsMap: Map<String, Any?>
                        get() {
                            // Copies into a fresh insertion-ordered map with string keys on every
                            // read.
                            val linkedMap = LinkedHashMap<String, Any?>(paramMap.size)
                            for (entry in paramMap.entries) {
                                linkedMap[entry.key!!.toString()] = entry.value
                            }
                            return linkedMap
                        }
                }
                result.add(nodeParam)
            }
            result
        }
    }
}
