/*
 * Wraps one BLE scan result and copies its name, address and RSSI. The constructor parses the
 * manufacturer-specific data stored under id 741 into device fields. Fields keep -1 or false when
 * there is no data, the data is under 10 bytes, or the marker does not match. toJson leaves out
 * numeric fields still at -1, and writes the flag fields only when versionGeC is set.
 */
package com.caldato.beixing.model

import android.bluetooth.le.ScanResult
import org.json.JSONException
import org.json.JSONObject

class MyBleScanned(val scanResult: ScanResult) {

    /** Null for a device that advertises no name; toJson then leaves "name" out. */
    val name: String? = scanResult.device.name
    val identifier: String = scanResult.device.address

    val rssi = scanResult.rssi

    /**
     * The value -1 means no valid payload was parsed; toJson writes deviceVersion even when it is
     * -1.
     */
    var deviceVersion = -1

    var customerId = -1
    var deviceType = -1
    var deviceCode = -1
    var deviceExtraCode = -1

    var deviceReserve0 = -1
    var deviceReserve1 = -1
    var zeroConfig = false
    var litemesh = false
    var parentNode = false
    var childNode = false
    var versionGeC = false

    /**
     * Parsing runs only when the scan record exists and holds data for that id.
     */
    init {
        scanResult.scanRecord?.getManufacturerSpecificData(741)?.let { data: ByteArray ->
            parseManufacturerData(data)
        }
    }

    private fun parseManufacturerData(data: ByteArray) {
        // Bytes 0 to 9 are required, so a shorter payload leaves every field at its default.
        if (data.size < 10) return
        // payload starts with the "Nov" marker
        if (data[0] == 'N'.code.toByte() && data[1] == 'o'.code.toByte() && data[2] == 'v'.code.toByte()) {
            // Masking with 0xFF undoes sign extension: byte 0x80 becomes -128 as an Int, and 128
            // after the mask.
            val version = 0xFF and data[3].toInt()
            deviceVersion = version

            // version>='c'
            versionGeC = version >= 'c'.code

            // Two bytes are read big-endian, so 0x01, 0x2C gives 0x012C = 300, in the range 0 to
            // 65535.
            customerId = (0xFF and data[4].toInt()).shl(8) or (0xFF and data[5].toInt())
            deviceType = (0xFF and data[6].toInt()).shl(8) or (0xFF and data[7].toInt())
            deviceCode = 0xFF and data[8].toInt()
            deviceExtraCode = 0xFF and data[9].toInt()

            // #10 reserve0
            if (data.size > 10) {
                val reserve = 0xFF and data[10].toInt()
                deviceReserve0 = reserve
                if (versionGeC) {
                    // In reserve0, bit 0 is zeroConfig and bit 3 is litemesh; bits 1 and 2 are
                    // read only under litemesh. For example, 0x0B (1011) gives zeroConfig,
                    // litemesh and childNode true and parentNode false.
                    zeroConfig = (reserve and 1) == 1
                    litemesh = (reserve shr 3 and 1) == 1
                    if (litemesh) {
                        childNode = (reserve shr 1 and 1) == 1
                        parentNode = (reserve shr 2 and 1) == 1
                    }
                }
            }
            // #11 reserve1
            if (data.size > 11) {
                deviceReserve1 = 0xFF and data[11].toInt()
            }
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("identifier", identifier)
        json.put("rssi", rssi)

        json.put("deviceVersion", deviceVersion)
        // Parsed values are masked and never negative, so these checks leave out only fields that
        // were not parsed.
        if (customerId >= 0) json.put("customerId", customerId)
        if (deviceType >= 0) json.put("deviceType", deviceType)
        if (deviceCode >= 0) json.put("deviceCode", deviceCode)
        if (deviceExtraCode >= 0) json.put("deviceExtraCode", deviceExtraCode)
        if (deviceReserve0 >= 0) json.put("deviceReserve0", deviceReserve0)
        if (deviceReserve1 >= 0) json.put("deviceReserve1", deviceReserve1)
        // childNode and parentNode stay false unless litemesh was set.
        if (versionGeC) {
            json.put("zeroConfig", zeroConfig)
            json.put("litemesh", litemesh)
            json.put("childNode", childNode)
            json.put("parentNode", parentNode)
        }

        return json
    }
}
