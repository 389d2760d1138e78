/*
 * Shared transport for the local control requests. Each request builds a protobuf LocalCtrlMessage
 * and sends its bytes either through a cached EspLocalDevice session or as a plain HTTP POST, then
 * parses the reply back into a message. securityType -1 selects the HTTP path; any other value
 * uses the session. The device cache keyed by nodeId is shared by all request types, so address,
 * port, pop and count updates made by one request are seen by the next.
 */
package com.caldato.beixing.local.ctrl.request

import com.espressif.local_control.EspLocalDevice
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.rainmaker.lib.http.HttpHelper
import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.http.HttpRequest
import com.caldato.beixing.local.EspLocalDeviceCache
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMessage

internal interface LocalCtrlRequest {
    // Sends the payload through the secured session and blocks until the callback delivers a result
    fun executeSync(device: EspLocalDevice, payload: ByteArray): LocalCtrlMessage? {
        // The queue hands the single callback result from the listener's thread to the caller. The
        // AtomicReference wrapper lets a null result be queued, since LinkedBlockingQueue rejects
        // null elements.
        val queue = LinkedBlockingQueue<AtomicReference<LocalCtrlMessage?>>()
        device.sendData(getCtrlPath(), payload, object : ResponseListener {
            override fun onSuccess(returnData: ByteArray) {
                val respMsg = parseMessage(returnData)
                queue.add(AtomicReference(respMsg))
            }

            override fun onFailure(e: Exception) {
                e.printStackTrace()
                queue.add(AtomicReference(null))
            }
        })
        var message: LocalCtrlMessage? = null
        try {
            // take() waits with no timeout, so the caller's thread stays blocked until onSuccess
            // or onFailure runs. An interrupt lands in the catch and returns null.
            val messageWrapper = queue.take()
            if (null != messageWrapper) {
                message = messageWrapper.get()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return message
    }

    fun getAndUpdateEspLocalDevice(
        nodeId: String,
        address: String,
        port: Int,
        pop: String,
        securityType: Int,
        propertyCount: Int = -1,
    ): EspLocalDevice {
        // Reuses the record for this nodeId, so one session object is kept per node; a new record
        // is stored in the cache before being filled in.
        var espLocalDevice = EspLocalDeviceCache.get(nodeId)
        if (espLocalDevice == null) {
            espLocalDevice = EspLocalDevice()
            espLocalDevice.nodeId = nodeId
            EspLocalDeviceCache.set(nodeId, espLocalDevice)
        }
        espLocalDevice.ipAddr = address
        espLocalDevice.port = port
        // An empty pop leaves any previously stored pop in place, and a propertyCount of zero or
        // below (the default -1) leaves the stored count unchanged.
        if (pop.isNotEmpty()) {
            espLocalDevice.pop = pop
        }
        espLocalDevice.securityType = securityType
        if (propertyCount > 0) {
            espLocalDevice.propertyCount = propertyCount
        }
        return espLocalDevice
    }

    fun getCtrlPath(): String {
        return "esp_local_ctrl/control"
    }


    fun localRequest(hostAddress: String, port: Int, payload: ByteArray): LocalCtrlMessage? {
        // The plain path posts to the same control path the secured session uses, built from the
        // given host and port.
        val urlStr =
            "http://${hostAddress}:${port}/${getCtrlPath()}"
        val request = HttpRequest(urlStr, payload)
        request.addHeaders(
            "Accept" to "text/plain",
            "Content-type" to "application/x-www-form-urlencoded",
            "Connection" to "Keep-Alive",
        )
        val response = HttpHelper.request(HttpMethod.POST, request)
        // Any non-success HTTP response becomes null, and a successful one is expected to carry a
        // body.
        return if (response.isSuccess) {
            val bodyData: ByteArray = response.body!!
            parseMessage(bodyData)
        } else {
            null
        }
    }

    /**
     * Bytes that do not decode as a LocalCtrlMessage are logged and turned into null, which the
     * request classes treat the same as no response.
     */
    fun parseMessage(body: ByteArray): LocalCtrlMessage? {
        return try {
            LocalCtrlMessage.parseFrom(body)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * -1 marks an unsecured node, and every other value, including 0, goes through the session
     * path.
     */
    fun supportSecurity(securityType: Int): Boolean {
        return securityType != -1
    }

}
