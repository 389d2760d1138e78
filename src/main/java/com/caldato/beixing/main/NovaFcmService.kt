/*
 * Receives Firebase Cloud Messaging pushes and turns them into notification work run by
 * NotificationWorker through WorkManager. onMessageReceived picks a path by whether the data map
 * holds "event_data_payload". If it does, the whole data map is posted on the default EventBus and
 * the title, body and payload are enqueued directly. If it does not, the notification block's body
 * goes through formatBodyText and is enqueued via enqueueNotificationWork. notifyNow posts a
 * notification itself on the alert channel, and hasAlertString and formatBodyText share the same
 * two JSON key checks.
 */
package com.caldato.beixing.main

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.caldato.beixing.R
import com.caldato.beixing.consts.RmConstants
import com.caldato.beixing.eventbus.NotificationEvent

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * The platform calls onNewToken and onMessageReceived on this service; the companion holds the log
 * tag used by every method.
 */
class NovaFcmService : FirebaseMessagingService() {


    companion object {
        private const val TAG = "NovaFcmService"
        private var notificationId = 0
    }

    /**
     * TOKEN REFRESH
     */
    override fun onNewToken(token: String) {
        // Only records that a token arrived; the token value is neither logged nor stored by this
        // method.
        Log.d(TAG, "Refreshed token received")
    }

    /**
     * RECEIVE FCM MESSAGE
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.e(TAG, "========================================== onMessageReceived ==========================================")

        Log.e(TAG, "App state: Application process is running")
        // The data map is String to String, so each key read below yields null when the sender
        // left it out.
        val data = remoteMessage.data
        Log.e(TAG, "remoteMessage - key data : ${remoteMessage.data}")
        Log.e(TAG, "remoteMessage - key notification : ${remoteMessage.notification}")
        Log.e(TAG, "remoteMessage - key to : ${remoteMessage.to}")
        // These notification-block values are only logged; they are scoped to this let and play no
        // part in choosing the branch below.
        remoteMessage.notification?.let { notification ->

            val title = notification.title
            val body = notification.body
            val tag = notification.tag

            val clickAction = notification.clickAction
            Log.d(TAG, "Notification Title: $title")
            Log.d(TAG, "Notification Body: $body")
            Log.d(TAG, "Notification tag: $tag")
            Log.d(TAG, "Notification click_action: $clickAction")
        }

        // Any of these may be null; the Data builder accepts null strings, so a payload message
        // without title or body is still enqueued.
        val title = data["title"]
        val body = data["body"]
        val eventPayload = data["event_data_payload"]

        Log.d(TAG, "Title : $title")
        Log.d(TAG, "Body : $body")
        Log.d(TAG, "Event payload : $eventPayload")

        Log.d(TAG, "remoteMessage : ${remoteMessage.data}")

        // Branch example: data {"event_data_payload": "{...}"} takes this block even if a
        // notification block is also present, while a message with empty data and a notification
        // block takes the else branch; with neither, nothing beyond logging happens.
        if (eventPayload != null) {
            Log.d(TAG, "Processing Data Payload (eventPayload block)")

            // Subscribers get the full data map, not just the three keys, and the post happens
            // before and independently of whether the enqueue below succeeds.
            EventBus.getDefault().post(NotificationEvent(remoteMessage.data))

            try {
                val inputData =
                    Data.Builder().putString("title", title).putString("body", body)
                        .putString("event_data_payload", eventPayload).build()

                val workRequest =
                    OneTimeWorkRequest.Builder(NotificationWorker::class.java).setInputData(inputData)
                        .build()

                WorkManager.getInstance(applicationContext).enqueue(workRequest)
                Log.d(TAG, "Notification work enqueued successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error enqueuing WorkManager request: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // Runs only when the payload key is absent; a message with no notification block then
            // produces no work at all.
            remoteMessage.notification?.let { notification ->
                val title = notification.title
                val body = notification.body

                Log.d(TAG, "Notification Payload - Title : $title")
                Log.d(TAG, "Notification Payload - Body : $body")
                Log.d(TAG, "Processing Notification Payload (notification block)")

                // Example: a body of {"alert":{"body":"Door open"}} becomes "Door open", plain
                // text "Hello" fails JSON parsing and stays "Hello", and a null body becomes "".
                val formattedBody = formatBodyText(body)
                // Null is passed for the payload, so the worker input for this path carries only
                // title and body.
                enqueueNotificationWork(title, formattedBody, null)
            }
        }
    }
    
    /**
     * Enqueue notification work to WorkManager
     */
    private fun enqueueNotificationWork(title: String?, body: String?, eventPayload: String?) {
        try {
            val inputData = Data.Builder()
                .putString("title", title)
                .putString("body", body)
            
            // The payload key is written only when a value exists, so the worker reading it gets
            // null rather than a stored entry.
            if (eventPayload != null) {
                inputData.putString("event_data_payload", eventPayload)
            }

            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInputData(inputData.build())
                .build()

            // Uses the context-free WorkManager instance, unlike the payload branch which passes
            // applicationContext.
            WorkManager.getInstance().enqueue(workRequest)
        } catch (e: Exception) {
            Log.e(TAG, "Error enqueuing WorkManager request: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * DIRECT NOTIFICATION
     */
    private fun notifyNow(title: String?, body: String?) {
        try {

            Log.e(TAG, "========== notifyNow called ==========")
            Log.e(TAG, "Title: $title")
            Log.e(TAG, "Body: $body")

            // Channels exist only from API 26, so channel setup is skipped on older versions and
            // the builder settings below apply instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                Log.e(TAG, "Are notifications enabled: ${nm.areNotificationsEnabled()}")

                // Get sound URI for custom notification sound
                val soundUri = Uri.parse("android.resource://${packageName}/${R.raw.custom_sound}")
                Log.e(TAG, "Sound URI: $soundUri")

                // Use AudioAttributes for notification channel (API 26+)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                // Settings such as sound and importance cannot be changed on an existing channel
                // by calling createNotificationChannel again, so the channel is deleted first to
                // make the custom sound and IMPORTANCE_HIGH take effect.
                val existingChannel =
                    nm.getNotificationChannel(
                        RmConstants.CHANNEL_ALERT
                    )

                if (existingChannel != null) {
                    Log.e(TAG, "Existing channel found, deleting it. Importance: ${existingChannel.importance}")
                    Log.e(TAG, "Existing channel - Sound: ${existingChannel.sound}, Vibration: ${existingChannel.shouldVibrate()}")
                    nm.deleteNotificationChannel(
                        RmConstants.CHANNEL_ALERT
                    )
                    Log.e(TAG, "Channel deleted")
                } else {
                    Log.e(TAG, "No existing channel found")
                }

                // Create channel with custom sound and all properties
                val channel = NotificationChannel(
                    RmConstants.CHANNEL_ALERT,
                    getString(R.string.channel_node_alert),
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = "Alert channel for device notifications"
                channel.enableVibration(true)
                channel.enableLights(true)
                // Pattern reads as wait 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
                channel.vibrationPattern = longArrayOf(0, 300, 200, 300)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setSound(soundUri, audioAttributes)
                channel.setShowBadge(true)
                nm.createNotificationChannel(channel)
                Log.e(TAG, "Notification channel created/recreated with IMPORTANCE_HIGH")
                Log.e(TAG, "Channel ID: notify_alert_id")

                // Reads the channel back so the log shows the settings the system actually kept.
                val verifyChannel = nm.getNotificationChannel(RmConstants.CHANNEL_ALERT)
                if (verifyChannel != null) {
                    Log.e(TAG, "Channel verified - Importance: ${verifyChannel.importance}")
                    Log.e(TAG, "Channel - Sound: ${verifyChannel.sound}, Vibration: ${verifyChannel.shouldVibrate()}")
                    Log.e(TAG, "Channel - Lockscreen visibility: ${verifyChannel.lockscreenVisibility}")
                } else {
                    Log.e(TAG, "ERROR: Channel was not created!")
                }
            }

            val notificationIntent = Intent(
                this,
                MainActivity::class.java
            )
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings an existing
            // MainActivity forward and finishes activities above it.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // From API 31 a PendingIntent must declare mutability, hence FLAG_IMMUTABLE; request
            // code 0 with the same intent means every notification shares one PendingIntent that
            // FLAG_UPDATE_CURRENT refreshes.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Build a high-priority notification on the alert channel
            val notificationBuilder = NotificationCompat.Builder(
                this,
                RmConstants.CHANNEL_ALERT
            )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title ?: getString(R.string.app_name))
                .setContentText(body ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(longArrayOf(0, 300, 200, 300))
                .setLights(0xFFFFFFFF.toInt(), 1000, 1000)

            // Title falls back to the app name and body to ""; on API 26+ the channel's sound,
            // vibration and importance take precedence over the builder's priority, defaults,
            // vibrate and lights (white, 1000 ms on, 1000 ms off).
            val notification = notificationBuilder.build()

            // The millisecond clock is cut to its low 32 bits, so the id may be negative; calls in
            // different milliseconds get different ids and do not replace each other's
            // notifications.
            val notificationId = System.currentTimeMillis().toInt()

            // Both paths post the same built notification; only the manager class differs by API
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                Log.e(TAG, "Using system NotificationManager (Android O+)")
                Log.e(TAG, "Notification ID: $notificationId")
                Log.e(TAG, "Notification: $notification")
                try {
                    notificationManager.notify(notificationId, notification)
                    Log.e(TAG, "✅ Notification sent successfully via NotificationManager")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ ERROR sending notification via NotificationManager: ${e.message}", e)
                }
            } else {
                Log.e(TAG, "Using NotificationManagerCompat (Android < O)")
                try {
                    NotificationManagerCompat.from(this).notify(notificationId, notification)
                    Log.e(TAG, "✅ Notification sent successfully via NotificationManagerCompat")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ ERROR sending notification via NotificationManagerCompat: ${e.message}", e)
                }
            }
            Log.e(TAG, "========== notifyNow completed ==========")
            Log.e(TAG, "Notification ID: $notificationId, Channel: notify_alert_id, Importance: HIGH")
        } catch (e: Exception) {
            Log.e(TAG, "notifyNow error: ${e.message}", e)
        }
    }

    /**
     * Returns true only for a JSON object holding "esp.alert.str", or an "alert" object with a
     * "body"; {"alert":"x"} gives false because optJSONObject returns null, and non-object text
     * throws and gives false.
     */
    private fun hasAlertString(payload: String?): Boolean {
        if (payload.isNullOrEmpty()) return false
        return try {
            val json = JSONObject(payload)
            // Check if an alert string exists in the JSON payload
            json.has("esp.alert.str") || (json.has("alert") && json.optJSONObject("alert")?.has("body") == true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks keys in order, so "esp.alert.str" wins over alert.body when both are present;
     * otherwise the original body comes back unchanged.
     */
    private fun formatBodyText(body: String?): String {
        if (body.isNullOrEmpty()) return ""
        return try {
            val json = JSONObject(body)
            // Extract the alert string from the JSON payload if present
            when {
                json.has("esp.alert.str") -> json.optString("esp.alert.str", body)
                // The elvis fallback keeps the result non-null even though optJSONObject is
                // nullable.
                json.has("alert") && json.optJSONObject("alert")?.has("body") == true -> {
                    json.optJSONObject("alert")?.optString("body", body) ?: body
                }
                else -> body
            }
        } catch (e: Exception) {
            // Example: "Door open" is not a JSON object, so the constructor throws and the text is
            // returned untouched.
            body // Return as-is if not valid JSON
        }
    }
}
