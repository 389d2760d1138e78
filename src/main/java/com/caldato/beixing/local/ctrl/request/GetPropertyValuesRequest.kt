/*
 * Fetches the values of all of a node's properties in one get-property-values message, given a
 * count obtained earlier. It returns the device's property entries, or null on failure.
 */
package com.caldato.beixing.local.ctrl.request

import rm_local_ctrl.Constants.Status
import rm_local_ctrl.EspLocalCtrl.CmdGetPropertyValues
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMessage
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMsgType
import rm_local_ctrl.EspLocalCtrl.PropertyInfo

internal class GetPropertyValuesRequest(
    val hostAddress: String,
    val port: Int,
    val propertyCount: Int,
    val nodeId: String,
    val pop: String,
    val securityType: Int
) : LocalCtrlRequest {

    fun execute(): MutableList<PropertyInfo>? {
        val indexList = mutableListOf<Int>()
        // Builds the contiguous index list 0..propertyCount-1, so a count of 3 requests indices 0,
        // 1 and 2. A count of zero or below sends an empty index list.
        for (i in 0 until propertyCount) {
            indexList.add(i)
        }
        val getPropertyValues =
            CmdGetPropertyValues.newBuilder().addAllIndices(indexList).build()
        val requestMsg = LocalCtrlMessage.newBuilder()
            .setMsg(LocalCtrlMsgType.TypeCmdGetPropertyValues)
            .setCmdGetPropVals(getPropertyValues)
            .build()
        val requestData = requestMsg.toByteArray()
        // Passing propertyCount here stores it on the cached device record only when it is
        // positive; otherwise the record keeps its previous count.
        val espLocalDevice =
            getAndUpdateEspLocalDevice(
                nodeId,
                hostAddress,
                port,
                pop,
                securityType,
                propertyCount
            )
        val respMsg: LocalCtrlMessage? =
            if (supportSecurity(securityType)) {
                executeSync(espLocalDevice, requestData)
            } else {
                localRequest(hostAddress, port, requestData)
            }

        // A non-Success status yields null rather than an empty list, so callers can tell a
        // failure from a device that returned no entries.
        return if (respMsg != null && respMsg.respGetPropVals.status == Status.Success) {
            respMsg.respGetPropVals.propsList
        } else {
            null
        }
    }
}
