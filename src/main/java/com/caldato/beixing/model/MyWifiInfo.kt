/*
 * Holds one snapshot of Wi-Fi state: SSID, BSSID, band, IP and gateway.
 */
package com.caldato.beixing.model

data class MyWifiInfo(
    val connected: Boolean,
    val ssid: String?,
    val bssid: String?,
    val is5G: Boolean,
    val ip: String?,
    val gateway: String?,
)
