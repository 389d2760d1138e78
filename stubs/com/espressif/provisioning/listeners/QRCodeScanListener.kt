// Stand-in for the ESP provisioning library's listener of a device QR code scan.
package com.espressif.provisioning.listeners

import com.espressif.provisioning.ESPDevice

interface QRCodeScanListener {
    /** A code was read; the device it names is being looked for. */
    fun qrCodeScanned()
    fun deviceDetected(espDevice: ESPDevice)
    fun onFailure(e: Exception)
    /** The code read, [data], is not a device's. */
    fun onFailure(e: Exception, data: String)
}
