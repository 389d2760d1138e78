package com.caldato.beixing.ext

import android.net.wifi.ScanResult
import com.caldato.beixing.consts.Const
import org.json.JSONObject

/**
 * True for a frequency in MHz in the 5 GHz band.
 */
fun Int.is5G(): Boolean = this in 4901..5899

/**
 * The wifi entry the page gets. securityType follows the device's wifi auth modes: 0 open, 1 WEP,
 * 2 WPA-PSK, 3 WPA2-PSK, 4 WPA/WPA2-PSK, 5 WPA2-Enterprise, 6 WPA3-PSK, 7 WPA2/WPA3-PSK.
 */
@Suppress("DEPRECATION")
fun ScanResult.toJson(): JSONObject = JSONObject()
    .put(Const.KeySSID, SSID)
    .put(Const.KeyBSSID, BSSID)
    .put(Const.KeyRSSI, level)
    .put(Const.KeySecurityType, securityType(capabilities ?: ""))
    .put(Const.KeyIs5G, frequency.is5G())

private fun securityType(capabilities: String): Int {
    val wpa = capabilities.contains("WPA-")
    val wpa2 = capabilities.contains("WPA2-") || capabilities.contains("RSN-PSK")
    val sae = capabilities.contains("SAE")
    return when {
        capabilities.contains("EAP") -> 5
        sae && wpa2 -> 7
        sae -> 6
        wpa && wpa2 -> 4
        wpa2 -> 3
        wpa -> 2
        capabilities.contains("WEP") -> 1
        else -> 0
    }
}
