// Stand-in for the ESP provisioning library's connection event, posted on EventBus by ESPDevice.
package com.espressif.provisioning

/** @property eventType one of the ESPConstants.EVENT_DEVICE_* values. */
class DeviceConnectionEvent(val eventType: Int)
