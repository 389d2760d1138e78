// Stand-in for the ESP provisioning library's constants: the transports, securities, failure
// reasons and connection event types that the app and the stand-in device use.
package com.espressif.provisioning

object ESPConstants {
    /** Device connection event types carried by [DeviceConnectionEvent]. */
    const val EVENT_DEVICE_CONNECTED = 1
    const val EVENT_DEVICE_CONNECTION_FAILED = 2
    const val EVENT_DEVICE_DISCONNECTED = 3

    enum class TransportType { TRANSPORT_BLE, TRANSPORT_SOFTAP }

    enum class SecurityType { SECURITY_0, SECURITY_1 }

    /** Why a device could not join the Wi-Fi network it was given. */
    enum class ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND, DEVICE_DISCONNECTED, UNKNOWN }
}
