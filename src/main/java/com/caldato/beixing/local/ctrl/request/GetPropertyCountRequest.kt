/*
 * Asks a node how many properties it exposes by sending a get-property-count message, either
 * through the cached secured device session or as a plain HTTP post when securityType is -1.
 */
package com.caldato.beixing.local.ctrl.request

import rm_local_ctrl.Constants.Status
import rm_local_ctrl.EspLocalCtrl.CmdGetPropertyCount
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMessage
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMsgType

internal class GetPropertyCountRequest(
    val hostAddress: String,
    val port: Int,
    val nodeId: String,
    val pop: String,
    val securityType: Int
) : LocalCtrlRequest {

    /**
     * Returns the count reported by the device, or -1 when no response arrives, it cannot be
     * parsed, or its status is not Success.
     */
    fun execute(): Int {
        val requestMsg = LocalCtrlMessage.newBuilder()
            .setMsg(LocalCtrlMsgType.TypeCmdGetPropertyCount)
            .setCmdGetPropCount(CmdGetPropertyCount.newBuilder())
            .build()
        val requestData = requestMsg.toByteArray()
        // The cached device record is created or refreshed before sending, even on the unsecured
        // path, which only uses the address and port.
        val espLocalDevice =
            getAndUpdateEspLocalDevice(nodeId, hostAddress, port, pop, securityType)
        val respMsg: LocalCtrlMessage? = if (supportSecurity(securityType)) {
            executeSync(espLocalDevice, requestData)
        } else {
            localRequest(hostAddress, port, requestData)
        }
        var count = -1
        if (respMsg != null && respMsg.respGetPropCount.status == Status.Success) {
            count = respMsg.respGetPropCount.count
        }
        // The result is written back to the cached record even when it is -1, replacing any
        // earlier count.
        espLocalDevice.propertyCount = count
        return count
    }
}
