package com.caldato.beixing.local

import com.espressif.local_control.EspLocalDevice
import java.util.concurrent.ConcurrentHashMap

/**
 * The EspLocalDevice of each node id, kept so a secured session is reused across requests.
 */
object EspLocalDeviceCache {
    private val devices = ConcurrentHashMap<String, EspLocalDevice>()

    fun get(nodeId: String): EspLocalDevice? = devices[nodeId]

    fun set(nodeId: String, device: EspLocalDevice) {
        devices[nodeId] = device
    }

    /**
     * Points the cached device of this node, if any, at the address and port discovery found.
     */
    fun update(localNode: LocalNode) {
        val device = devices[localNode.nodeId] ?: return
        device.ipAddr = localNode.address.hostAddress
        device.port = localNode.port
    }
}
