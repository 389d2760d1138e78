/*
 * Reads device properties and reports them in respJsonData through callback. A negative
 * _propertyCount makes it ask the device for the count first. A count of zero or less skips the
 * value request and reports result false with no properties.
 */
package com.caldato.beixing.web.impl

import com.caldato.beixing.local.ctrl.request.GetPropertyCountRequest
import com.caldato.beixing.local.ctrl.request.GetPropertyValuesRequest
import org.json.JSONArray
import org.json.JSONObject

suspend fun getPropertyValuesThenCallback(
    _propertyCount: Int,
    address: String,
    port: Int,
    nodeId: String,
    pop: String,
    securityType: Int,
    respJsonData: JSONObject,
    callback: (JSONObject) -> Unit
) {
    val propertyCount =
        if (_propertyCount >= 0) _propertyCount else GetPropertyCountRequest(
            address,
            port,
            nodeId,
            pop,
            securityType
        ).execute()
    respJsonData.put("propertyCount", propertyCount)
    var result = false
    // Properties and result true are added only when the value request returns non-null.
    if (propertyCount > 0) {
        val paramValues = GetPropertyValuesRequest(
            address,
            port,
            propertyCount,
            nodeId,
            pop,
            securityType
        ).execute()
        val properties = JSONArray()
        paramValues?.let {
            for (pv in it) {
                val key = pv.name
                val value = pv.value
                properties.put(
                    JSONObject()
                        .put("key", key)
                        .put("value", JSONObject(value.toStringUtf8()))
                )
            }
        }
        paramValues?.let {
            respJsonData.put("properties", properties)
        }
        paramValues?.let {
            result = true
        }
    }
    respJsonData.put("result", result)

    callback(respJsonData)
}
