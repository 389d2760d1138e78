package com.caldato.beixing.main

import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.caldato.beixing.AppTest
import com.caldato.beixing.R
import com.caldato.beixing.local.EspLocalManager
import com.caldato.beixing.web.impl.AppAPi
import com.google.firebase.messaging.RemoteMessage
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** Issue 7: push messages and their alert notification, and device notifications on the LAN. */
class AlertsTest : AppTest() {

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("x@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }.build()

    /** Runs the enqueued alert work to its end and returns the texts of the notifications posted. */
    private fun runAlertWork(): List<String> {
        val wm = WorkManager.getInstance(app)
        val end = System.currentTimeMillis() + 10000
        while (!wm.getWorkInfosByTag(NotificationWorker::class.java.name).get().all { it.state.isFinished }) {
            check(System.currentTimeMillis() < end) { "alert work did not finish" }
            idle()
            Thread.sleep(20)
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        return nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    @Test
    fun pushMessageReachesThePageAndItsAlertOpensTheHistory() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // WorkManager runs work at once only in the app's main process, whose name Robolectric leaves unset
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        val service = Robolectric.buildService(NovaFcmService::class.java).create().get()
        val data = mapOf("title" to "Door", "body" to """{"esp.alert.str":"Door open"}""", "event_data_payload" to "{}")
        service.onMessageReceived(message(*data.toList().toTypedArray()))
        val pushed = JSONObject(activity.awaitPageCall("pushUserInfoCallback"))
        assertEquals(data, pushed.keys().asSequence().associateWith { pushed.getString(it) })
        assertEquals(listOf("Door open"), runAlertWork())

        val nm = app.getSystemService(NotificationManager::class.java)
        val alert = shadowOf(nm).allNotifications.single()
        assertEquals("notify_alert_id", alert.channelId)
        assertTrue(nm.getNotificationChannel("notify_alert_id").sound.toString().endsWith("/${R.raw.custom_sound}"))
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        activity.finish()
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val bridge = shadowOf(opened.findViewById<WebView>(com.caldato.beixing.res.R.id.webView))
            .getJavascriptInterface("RainMaker") as AppAPi
        bridge.getAppInfo("read")
        assertEquals("/history", JSONObject(opened.awaitPageCall("getAppInfoCallback")).getString("targetPage"))

        // alert.body with a payload; plain text with a payload has no alert string and shows nothing;
        // a notification-only message (its block in the wire keys gcm.n.*) shows its plain text
        for (m in listOf(
            message("title" to "Win", "body" to """{"alert":{"body":"Window open"}}""", "event_data_payload" to "{}"),
            message("title" to "Hi", "body" to "just text", "event_data_payload" to "{}"),
            message("gcm.n.e" to "1", "gcm.n.title" to "Note", "gcm.n.body" to "plain note"),
        )) {
            Thread.sleep(2) // notification ids are the post's millisecond
            service.onMessageReceived(m)
            runAlertWork()
        }
        assertEquals(setOf("Door open", "Window open", "plain note"), runAlertWork().toSet())
    }

    @Test
    fun deviceDatagramReachesThePageUntilTheActivityEnds() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val packet = """{"type":"alert","nodeId":"n1"}""".toByteArray()
        DatagramSocket().use { sender ->
            var arg: String? = null
            // the listener binds on its own thread: send until it answers
            for (i in 1..100) {
                sender.send(DatagramPacket(packet, packet.size, InetAddress.getLoopbackAddress(), 50001))
                arg = runCatching { controller.get().awaitPageCall("localNotificationCallback", 100) }.getOrNull()
                if (arg != null) break
            }
            assertEquals("""{"address":"127.0.0.1","type":"alert","nodeId":"n1"}""", arg)
        }
        assertThrows(BindException::class.java) { DatagramSocket(50001).close() }
        controller.pause().stop().destroy()
        DatagramSocket(50001).close()
        // a listener closed before its thread binds does not bind afterwards
        EspLocalManager.startListenLocalNotification()
        EspLocalManager.stopListenLocalNotification()
        Thread.sleep(300)
        DatagramSocket(50001).close()
    }
}
