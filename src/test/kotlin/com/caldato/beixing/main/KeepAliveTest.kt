/*
 * Robolectric checks the keep-alive pieces. KeepAliveService must post an ongoing notification on
 * a low-importance channel as it goes foreground. AppKeepAliveManager's periodic check must start
 * the service again only after it was destroyed. System broadcasts must reach the page in
 * MainActivity's WebView: scan results as the scanWifiCallback argument, and a Bluetooth state
 * change as a fresh getAppInfoCallback.
 */
package com.caldato.beixing.main

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.wifi.WifiManager
import android.webkit.WebView
import com.caldato.beixing.AppTest
import com.caldato.beixing.res.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

class KeepAliveTest : AppTest() {

    @Test
    fun serviceRunsInForegroundWithLowImportanceOngoingNotification() {
        val service = Robolectric.buildService(KeepAliveService::class.java)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }

    @Test
    fun periodicCheckRestartsTheServiceOnlyOnceStopped() {
        val controller = Robolectric.buildService(KeepAliveService::class.java).create()
        val shadowApp = shadowOf(app)
        AppKeepAliveManager.getInstance().startPeriodicCheck(app)
        // Starts recorded before this point are dropped, so the next assertion sees only what the
        // check did during one interval.
        shadowApp.clearStartedServices()
        idle(AppKeepAliveManager.CHECK_INTERVAL_MS)
        // The service was created and not destroyed, so the check finds it running and starts
        // nothing.
        assertNull(shadowApp.nextStartedService)

        // Once the service is destroyed, the next check must start KeepAliveService again, matched
        // by the class name in the started intent.
        controller.destroy()
        idle(AppKeepAliveManager.CHECK_INTERVAL_MS)
        assertEquals(KeepAliveService::class.java.name, shadowApp.nextStartedService.component?.className)
    }

    @Test
    fun scanResultsReachThePageWhileStateChangesRefreshAppInfo() {
        val wifi = app.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setScanResults(
            listOf(ShadowScanResult.newInstance("home", "aa:bb", "[WPA2-PSK-CCMP][ESS]", -50, 5180))
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))

        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        val arg = activity.awaitPageCall("scanWifiCallback")
        // A frequency of 5180 MHz lies in the 5 GHz band, hence is5G true; ssid, bssid and rssi
        // pass through unchanged.
        assertEquals(
            """{"ssid":"home","bssid":"aa:bb","rssi":-50,"securityType":3,"is5G":true}""",
            JSONObject(arg).getJSONArray("results").getJSONObject(0).toString()
        )

        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        idle()
        // The page is reached through evaluateJavascript, with the app info passed as a quoted
        // string argument.
        assertTrue(webView.lastEvaluatedJavascript.startsWith("getAppInfoCallback('"))
    }
}
