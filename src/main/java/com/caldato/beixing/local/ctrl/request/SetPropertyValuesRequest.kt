/*
 * Writes a JSON string to a node as a single property value inside a set-property-values message,
 * and reports whether the device answered with Success.
 */
package com.caldato.beixing.local.ctrl.request

import com.google.protobuf.ByteString
import rm_local_ctrl.Constants.Status
import rm_local_ctrl.EspLocalCtrl.CmdSetPropertyValues
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMessage
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMsgType
import rm_local_ctrl.EspLocalCtrl.PropertyValue

internal class SetPropertyValuesRequest(
    val hostAddress: String,
    val port: Int,
    val jsonData: String,
    val nodeId: String,
    val pop: String,
    val securityType: Int
) : LocalCtrlRequest {
    fun execute(): Boolean {
        // Only one property entry is sent, always at index 1, with the JSON text encoded as UTF-8
        // bytes.
        val propertyValue = PropertyValue.newBuilder()
            .setIndex(1)
            .setValue(ByteString.copyFrom(jsonData, Charsets.UTF_8))
            .build()
        val cmdSetProperties =
            CmdSetPropertyValues.newBuilder()
                .addProps(propertyValue)
                .build()
        val requestMsg = LocalCtrlMessage.newBuilder()
            .setMsg(LocalCtrlMsgType.TypeCmdSetPropertyValues)
            .setCmdSetPropVals(cmdSetProperties)
            .build()
        val requestData = requestMsg.toByteArray()
        // Unlike the get requests, this one touches the cached device record only on the secured
        // path, so an unsecured set leaves the cache as it was.
        val respMsg: LocalCtrlMessage? = if (supportSecurity(securityType)) {
            val espLocalDevice =
                getAndUpdateEspLocalDevice(nodeId, hostAddress, port, pop, securityType)
            executeSync(espLocalDevice, requestData)
        } else {
            localRequest(hostAddress, port, requestData)
        }
        // False when no response came back, it did not parse, or its status is anything but
        // Success; true only for a parsed Success reply.
        return !(respMsg == null || respMsg.respSetPropVals.status != Status.Success)
    }
}
