/*
 * Reads and writes a local node's properties over the local control protocol, keeping the
 * LocalNode object's cached fields in step with the device. getNodeProperties fetches the property
 * count only while the stored count is zero or below. It then requests every index and copies the
 * "config" and "params" JSON payloads into the node. setNodeProperties sends a JSON string and, on
 * success, merges the sent values into node.params so the cache matches the device without a
 * re-read. The merge only happens once params has been loaded by getNodeProperties.
 */
package com.caldato.beixing.local.ctrl

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldato.beixing.local.LocalNode
import com.caldato.beixing.local.ctrl.request.GetPropertyCountRequest
import com.caldato.beixing.local.ctrl.request.GetPropertyValuesRequest
import com.caldato.beixing.local.ctrl.request.SetPropertyValuesRequest

object NovaLocalCtrl {

    fun getNodeProperties(node: LocalNode): Boolean {
        val ipAddr = node.address.hostAddress!!
        val port = node.port
        // A cached positive count skips the count round trip, while a negative result from the
        // device aborts before any values are requested.
        if (node.propertyCount<=0) {
            val propertyCount = GetPropertyCountRequest(
                hostAddress = ipAddr,
                port = port,
                nodeId = node.nodeId,
                pop = node.pop,
                securityType = node.securityType
            ).execute()
            if (propertyCount < 0) {
                return false
            }
            node.propertyCount = propertyCount
        }
        // Asks for indices 0 until propertyCount. A null list means the request or its status
        // failed, and any count just stored above is kept even then.
        val propertyList = GetPropertyValuesRequest(
            hostAddress = ipAddr,
            port = port,
            propertyCount = node.propertyCount,
            nodeId = node.nodeId,
            pop = node.pop,
            securityType = node.securityType
        ).execute()?:return false
        propertyList.forEach { propertyInfo ->
            val propertyValue = propertyInfo.value
            // Each property value is read as UTF-8 JSON text; names other than config and params
            // are parsed but otherwise ignored.
            val jsonObject = Gson().fromJson(propertyValue.toStringUtf8(), JsonObject::class.java)
            when(propertyInfo.name) {
                "config" -> {
                    node.nodeId = jsonObject["node_id"].asString
                }
                "params" -> {
                    node.params = jsonObject
                }
            }
        }
        return true
    }

    fun setNodeProperties(node: LocalNode, jsonData: String): Boolean {
        val ipAddr = node.address.hostAddress!!
        val port = node.port
        val nodeId = node.nodeId
        val success = SetPropertyValuesRequest(
            hostAddress = ipAddr,
            port = port,
            jsonData = jsonData,
            nodeId = nodeId,
            pop = node.pop,
            securityType = node.securityType
        ).execute()
        // When params has never been loaded, the send still happens but no local merge is done.
        val jsonObject = node.params?.asJsonObject
        if (success && jsonObject != null) {
            // Merge the values that were sent into the cached params, only for keys already present
            val jsonObjectTemp = Gson().fromJson(jsonData, JsonObject::class.java)
            // Both levels are expected to be JSON objects. Example: cached
            // {"Light":{"Power":false,"Level":5}} plus sent {"Light":{"Power":true,"Color":1}}
            // gives {"Light":{"Power":true,"Level":5}}. Color is dropped because it was not
            // already present, and a top-level key missing from the cache is skipped entirely.
            for (key in jsonObjectTemp.keySet()) {
                if (isNull(jsonObject, key)) continue
                val devJson = jsonObject[key].asJsonObject
                val changedJson = jsonObjectTemp[key].asJsonObject
                for (k in changedJson.keySet()) {
                    if (isNull(devJson, k)) continue
                    devJson.add(k, changedJson[k])
                }
            }
        }
        return success
    }

    /**
     * True when the key is absent or holds an explicit JSON null, so the merge treats both as not
     * present.
     */
    private fun isNull(json: JsonObject, key: String): Boolean {
        return json[key] == null || json[key].isJsonNull
    }
}
