// Stand-in for the ESP provisioning library's entry point: makes stand-in ESPDevices, and reads
// device QR codes ({"ver","name","pop","transport"} JSON) from the CodeScanner stand-in.
package com.espressif.provisioning

import android.content.Context
import com.budiyev.android.codescanner.CodeScanner
import com.espressif.provisioning.listeners.QRCodeScanListener
import org.json.JSONObject
import kotlin.concurrent.thread

class ESPProvisionManager private constructor(val context: Context) {

    fun createESPDevice(
        transportType: ESPConstants.TransportType,
        securityType: ESPConstants.SecurityType
    ): ESPDevice = ESPDevice(transportType, securityType)

    /**
     * Each code [codeScanner] decodes is reported by [listener] on a background thread: first
     * qrCodeScanned, then deviceDetected with the device it names, or onFailure(e, text) when the
     * text is not a device's code.
     */
    fun scanQRCode(codeScanner: CodeScanner, listener: QRCodeScanListener) {
        codeScanner.decodeCallback = { text ->
            thread(name = "ESPProvisionManager") {
                listener.qrCodeScanned()
                val device = try {
                    parseDeviceCode(text)
                } catch (e: Exception) {
                    listener.onFailure(e, text)
                    return@thread
                }
                listener.deviceDetected(device)
            }
        }
    }

    private fun parseDeviceCode(text: String): ESPDevice {
        val json = JSONObject(text)
        val name = json.getString("name")
        val transport = when (val t = json.getString("transport")) {
            "ble" -> ESPConstants.TransportType.TRANSPORT_BLE
            "softap" -> ESPConstants.TransportType.TRANSPORT_SOFTAP
            else -> throw IllegalArgumentException("unknown transport: $t")
        }
        val pop = json.optString("pop")
        val security = if (pop.isEmpty()) ESPConstants.SecurityType.SECURITY_0 else ESPConstants.SecurityType.SECURITY_1
        return createESPDevice(transport, security).apply {
            deviceName = name
            proofOfPossession = pop
        }
    }

    companion object {
        @Volatile
        private var instance: ESPProvisionManager? = null

        @JvmStatic
        fun getInstance(context: Context): ESPProvisionManager = instance ?: synchronized(this) {
            instance ?: ESPProvisionManager(context.applicationContext ?: context).also { instance = it }
        }
    }
}
