// Stand-in for the ESP provisioning library's device and the ESP device behind it: no radio; it
// answers the custom endpoints (cloud_user_assoc, rmaker_claim, rainmaker-litemesh, user_token) in
// their protobuf/JSON formats and joins only the Wi-Fi networks listed in [wifiNetworks].
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.google.protobuf.ByteString
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import rainmaker.EspRmakerUserMapping.RMakerConfigMsgType
import rainmaker.EspRmakerUserMapping.RMakerConfigPayload
import rainmaker.EspRmakerUserMapping.RMakerConfigStatus
import rainmaker.EspRmakerUserMapping.RespSetUserMapping
import rmaker_claim.EspRmakerClaim.PayloadBuf
import rmaker_claim.EspRmakerClaim.RMakerClaimMsgType
import rmaker_claim.EspRmakerClaim.RMakerClaimPayload
import rmaker_claim.EspRmakerClaim.RMakerClaimStatus
import rmaker_claim.EspRmakerClaim.RespPayload
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ESPDevice(
    val transportType: ESPConstants.TransportType,
    val securityType: ESPConstants.SecurityType
) {
    var bluetoothDevice: BluetoothDevice? = null
    var proofOfPossession: String = ""
    var deviceName: String? = null

    /** The node id the device reports on cloud_user_assoc. */
    var nodeId: String = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()

    @Volatile
    var isConnected = false
        private set

    /** What the device stored: the user mapping, the claimed certificate, the joined network. */
    var userId: String? = null
        private set
    var secretKey: String? = null
        private set
    var certificate: String? = null
        private set
    var wifiSsid: String? = null
        private set
    val customData = ConcurrentHashMap<String, String>()

    /** The device's version JSON; rmaker.cap holds "claim" while [claimRequired] is set. */
    val versionInfo: String
        get() = JSONObject()
            .put("prov", JSONObject().put("ver", "v1.1").put("cap", JSONArray().put("wifi_scan")))
            .put("rmaker", JSONObject().put("ver", "1.0")
                .put("cap", if (claimRequired) JSONArray().put("claim") else JSONArray()))
            .toString()

    private var csr: ByteArray? = null
    private var csrSent = 0
    private var certData: ByteArray? = null

    /** Posts a DeviceConnectionEvent from a background thread: connected when the device is known. */
    fun connectToDevice() = thread(name = "ESPDevice") {
        val known = transportType == ESPConstants.TransportType.TRANSPORT_SOFTAP ||
                bluetoothDevice != null || !deviceName.isNullOrEmpty()
        isConnected = known
        EventBus.getDefault().post(DeviceConnectionEvent(
            if (known) ESPConstants.EVENT_DEVICE_CONNECTED else ESPConstants.EVENT_DEVICE_CONNECTION_FAILED))
    }

    fun disconnectDevice() {
        if (!isConnected) return
        isConnected = false
        thread(name = "ESPDevice") {
            EventBus.getDefault().post(DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_DISCONNECTED))
        }
    }

    /** Answers on a background thread; fails when not connected or the endpoint is not offered. */
    fun sendDataToCustomEndPoint(path: String, data: ByteArray, listener: ResponseListener) {
        thread(name = "ESPDevice") {
            val answer = try {
                check(isConnected) { "device not connected" }
                answer(path, data)
            } catch (e: Exception) {
                listener.onFailure(e)
                return@thread
            }
            listener.onSuccess(answer)
        }
    }

    /** Reports the Wi-Fi steps on a background thread; the network must be in [wifiNetworks]. */
    fun provision(ssid: String, passphrase: String, listener: ProvisionListener) {
        thread(name = "ESPDevice") {
            if (!isConnected) {
                listener.createSessionFailed(IllegalStateException("device not connected"))
                return@thread
            }
            listener.wifiConfigSent()
            listener.wifiConfigApplied()
            when (wifiNetworks[ssid]) {
                null -> listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND)
                passphrase -> {
                    wifiSsid = ssid
                    listener.deviceProvisioningSuccess()
                }
                else -> listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED)
            }
        }
    }

    @Synchronized
    private fun answer(path: String, data: ByteArray): ByteArray = when (path) {
        "cloud_user_assoc" -> userMapping(RMakerConfigPayload.parseFrom(data))
        "rmaker_claim" -> {
            check(claimRequired) { "no endpoint rmaker_claim" }
            claim(RMakerClaimPayload.parseFrom(data))
        }
        "rainmaker-litemesh", "user_token" -> {
            val text = String(data, Charsets.UTF_8)
            JSONObject(text)
            customData[path] = text
            JSONObject().put("status", "success").toString().toByteArray(Charsets.UTF_8)
        }
        else -> throw IllegalArgumentException("no endpoint $path")
    }

    private fun userMapping(cmd: RMakerConfigPayload): ByteArray {
        val m = cmd.cmdSetUserMapping
        val ok = cmd.msg == RMakerConfigMsgType.TypeCmdSetUserMapping && m.userID.isNotEmpty() && m.secretKey.isNotEmpty()
        if (ok) {
            userId = m.userID
            secretKey = m.secretKey
        }
        val resp = RespSetUserMapping.newBuilder()
            .setStatus(if (ok) RMakerConfigStatus.Success else RMakerConfigStatus.InvalidParam)
        if (ok) resp.nodeId = nodeId
        return RMakerConfigPayload.newBuilder().setMsg(RMakerConfigMsgType.TypeRespSetUserMapping)
            .setRespSetUserMapping(resp).build().toByteArray()
    }

    /**
     * Start gives the device info; Init with the cloud's answer makes the CSR, sent in chunks of
     * [claimChunkSize] (an empty Init asks for the next one); Verify takes the certificate chunk by
     * chunk at their offsets; Abort drops it all.
     */
    private fun claim(cmd: RMakerClaimPayload): ByteArray {
        val buf = cmd.cmdPayload
        var out: PayloadBuf? = null
        val (type, status) = when (cmd.msg) {
            RMakerClaimMsgType.TypeCmdClaimStart -> {
                val info = JSONObject().put("mac_addr", nodeId).put("platform", "esp32").toString()
                out = info.toByteArray(Charsets.UTF_8).let { chunk(it, 0, it.size) }
                RMakerClaimMsgType.TypeRespClaimStart to RMakerClaimStatus.Success
            }
            RMakerClaimMsgType.TypeCmdClaimInit -> {
                if (!buf.payload.isEmpty) {
                    val auth = JSONObject(buf.payload.toStringUtf8()).optString("auth_id")
                    csr = JSONObject().put("auth_id", auth).put("csr", makeCsr()).toString().toByteArray(Charsets.UTF_8)
                    csrSent = 0
                }
                val all = csr
                RMakerClaimMsgType.TypeRespClaimInit to if (all == null || csrSent >= all.size) {
                    RMakerClaimStatus.InvalidState
                } else {
                    out = chunk(all, csrSent, claimChunkSize).also { csrSent += it.payload.size() }
                    RMakerClaimStatus.Success
                }
            }
            RMakerClaimMsgType.TypeCmdClaimVerify -> RMakerClaimMsgType.TypeRespClaimVerify to verify(buf)
            RMakerClaimMsgType.TypeCmdClaimAbort -> {
                csr = null; certData = null; csrSent = 0
                RMakerClaimMsgType.TypeRespClaimAbort to RMakerClaimStatus.Success
            }
            else -> RMakerClaimMsgType.TypeRespClaimAbort to RMakerClaimStatus.InvalidParam
        }
        val resp = RespPayload.newBuilder().setStatus(status)
        out?.let { resp.buf = it }
        return RMakerClaimPayload.newBuilder().setMsg(type).setRespPayload(resp).build().toByteArray()
    }

    private fun verify(buf: PayloadBuf): RMakerClaimStatus {
        if (csr == null) return RMakerClaimStatus.InvalidState
        if (buf.offset == 0) certData = ByteArray(0)
        val have = certData ?: return RMakerClaimStatus.InvalidState
        if (buf.offset != have.size || buf.totalLen < have.size + buf.payload.size()) return RMakerClaimStatus.InvalidParam
        val now = have + buf.payload.toByteArray()
        certData = now
        if (now.size == buf.totalLen) certificate = String(now, Charsets.UTF_8)
        return RMakerClaimStatus.Success
    }

    private fun chunk(all: ByteArray, offset: Int, size: Int): PayloadBuf {
        val end = minOf(all.size, offset + size)
        return PayloadBuf.newBuilder().setOffset(offset).setTotalLen(all.size)
            .setPayload(ByteString.copyFrom(all, offset, end - offset)).build()
    }

    /** A new key pair's public key in PEM: the stand-in's CSR. */
    private fun makeCsr(): String {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded)
        return "-----BEGIN CERTIFICATE REQUEST-----\n$body\n-----END CERTIFICATE REQUEST-----\n"
    }

    companion object {
        /** Wi-Fi networks in the stand-in devices' range, SSID to passphrase. */
        @JvmField
        val wifiNetworks: MutableMap<String, String> = ConcurrentHashMap()

        /** Whether the stand-in devices ask to be claimed (and offer rmaker_claim). */
        @Volatile
        @JvmStatic
        var claimRequired = false

        /** Size of the CSR chunks the stand-in devices send. */
        @Volatile
        @JvmStatic
        var claimChunkSize = 100
    }
}
