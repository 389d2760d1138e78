package com.caldato.beixing.main

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/**
 * Hands [onReceive] every wifi scan result broadcast and every wifi, bluetooth, location provider
 * and connectivity state change, from register() until unregister().
 */
class BroadcastReceiver(
    private val context: Context,
    private val onReceive: (Intent) -> Unit
) {
    private val receiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@BroadcastReceiver.onReceive(intent)
        }
    }

    @Suppress("DEPRECATION")
    fun register() {
        val filter = IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        context.registerReceiver(receiver, filter)
    }

    fun unregister() {
        context.unregisterReceiver(receiver)
    }
}
