/*
 * Sends data to the device as JSON text, stores the request's result in jsonData, and passes
 * jsonData to the page through setPropertyValuesCallback.
 */
package com.caldato.beixing.web.impl

import com.caldato.beixing.local.ctrl.request.SetPropertyValuesRequest
import org.json.JSONObject

suspend fun AppAPi.setPropertyValuesAndReply(
    address: String,
    port: Int,
    data: JSONObject,
    nodeId: String,
    pop: String,
    securityType: Int,
    jsonData: JSONObject,
) {
    val result =
        SetPropertyValuesRequest(address, port, data.toString(), nodeId, pop, securityType)
            .execute()
    jsonData.put("result", result)
    jsApi.setPropertyValuesCallback(jsonData.toString())
}
