// Stand-in for the ESP provisioning library's listener of the Wi-Fi provisioning steps.
package com.espressif.provisioning.listeners

import com.espressif.provisioning.ESPConstants

interface ProvisionListener {
    fun createSessionFailed(e: Exception)
    fun wifiConfigSent()
    fun wifiConfigFailed(e: Exception)
    fun wifiConfigApplied()
    fun wifiConfigApplyFailed(e: Exception)
    fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason)
    fun deviceProvisioningSuccess()
    fun onProvisioningFailed(e: Exception)
}
