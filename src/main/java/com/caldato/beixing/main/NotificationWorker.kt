/*
 * Runs as a WorkManager job that turns its input data (title, body, event_data_payload) into at
 * most one high-priority notification. Tapping that notification opens MainActivity with targetUrl
 * set to /history. doWork chooses the case: a title with no payload posts the raw body, while a
 * title with a payload posts only when the body is JSON that carries esp.alert.str or alert.body.
 * hasAlertString and formatBodyText test and extract those same keys. Every path that completes
 * returns success.
 */
package com.caldato.beixing.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.caldato.beixing.R
import com.caldato.beixing.consts.RmConstants
import org.json.JSONObject

class NotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val TAG = "NotificationWorker"

    /**
     * For title "Door" with an empty payload and a null body, the text shown is "No content
     * provided". With payload "x" and body {"esp.alert.str":"Open"}, the text is "Open". A null or
     * empty title posts nothing.
     */
    override fun doWork(): Result {
        Log.d(TAG, "Do Notification Work")

        val title = inputData.getString("title")
        val body = inputData.getString("body")
        val eventPayload = inputData.getString("event_data_payload")

        Log.d(TAG, "title：${title}")
        Log.d(TAG, "body：${body}")
        Log.d(TAG, "eventPayload：$eventPayload")
        if (!title.isNullOrEmpty()) {
            if (eventPayload.isNullOrEmpty()) {
                // 如果没有事件数据有效负载，则显示通知
                showNotification(RmConstants.CHANNEL_ALERT, title, body ?: "No content provided")
                return Result.success()
            }
        }
        // This check is reached only when the title is empty or a payload is present.
        if (title.isNullOrEmpty()) {
            // 如果标题为空，则不显示通知
        } else {
            val displayText = formatBodyText(body)
            // The body is parsed twice, once here and once in formatBodyText; displayText is used
            // only when this check passes.
            if (hasAlertString(body)) {
                showNotification(RmConstants.CHANNEL_ALERT, title, displayText)
            }
        }
        return Result.success()  // Return the result of doWork()
    }

    /**
     * The channel registered below is always RmConstants.CHANNEL_ALERT, whatever channelId is
     * passed; both callers pass that same id.
     */
    private fun showNotification(channelId: String, title: String?, body: String?) {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra("targetUrl", "/history")
        // Android S and later require a mutability flag on every PendingIntent. With request code
        // 0 and the same intent, every notification shares one PendingIntent, whose extras
        // FLAG_UPDATE_CURRENT refreshes.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.custom_sound)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // If MainApp already created this id, this call keeps that channel's sound and
            // importance but replaces its visible name and description with the ones given here.
            val channel = NotificationChannel(
                RmConstants.CHANNEL_ALERT,
                "Alert Messages Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Channel description"
            channel.setSound(soundUri, audioAttributes)
            val channelNotificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channelNotificationManager.createNotificationChannel(channel)
        }

        // On Android O and later the channel's settings govern sound and importance; the priority,
        // defaults, vibration and lights set here take effect on older versions.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(longArrayOf(0, 300, 200, 300))
            .setLights(Color.WHITE, 1000, 1000)
            .setOnlyAlertOnce(false)
            .setTicker(title)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The millisecond clock is cut to its low 32 bits (the result may be negative), so posts
        // made in different milliseconds get different ids and do not replace one another.
        val notId = System.currentTimeMillis().toInt()
        notificationManager.notify(notId, notificationBuilder.build())
    }

    // 格式化 body 字段的方法
    private fun formatBodyText(bodyText: String?): String {
        if (bodyText.isNullOrEmpty()) return "No content provided"

        // esp.alert.str takes precedence over alert.body. For example, {"alert":{"body":"Low
        // battery"}} yields "Low battery", and non-JSON text such as "hello" is returned
        // unchanged.
        return try {
            // 尝试解析 body 字段
            val bodyJson = JSONObject(bodyText)
            if (bodyJson.has("esp.alert.str")) {
                bodyJson.optString("esp.alert.str", bodyText) // 获取 esp.alert.str 的值
            } else if (bodyJson.has("alert")) {
                val alertJson = bodyJson.optJSONObject("alert")
                if (alertJson != null && alertJson.has("body")) {
                    // 如果存在 alert 字段且包含 body，提取 body 字段
                    bodyJson.optJSONObject("alert")?.optString("body", bodyText) ?: bodyText
                } else {
                    bodyText // 返回原文本
                }
            } else {
                bodyText // 返回原文本
            }
        } catch (e: Exception) {
            bodyText // 解析失败时，返回原文本
        }
    }

    // 判断 body 字段是否包含 esp.alert.str 或 alert.body 的方法
    private fun hasAlertString(bodyText: String?): Boolean {
        if (bodyText.isNullOrEmpty()) return false
        return try {
            // 尝试解析 body 字段
            val bodyJson = JSONObject(bodyText)
            // && binds tighter than ||, so the test reads: esp.alert.str, or an alert object with
            // a body. {"alert":"x"} gives false. This mirrors formatBodyText's branches, so
            // whenever this returns true an extracted value is shown.
            bodyJson.has("esp.alert.str") || bodyJson.has("alert") && bodyJson.optJSONObject("alert")?.has("body") == true
        } catch (e: Exception) {
            // Plain text or malformed JSON gives false, so with a payload present no notification
            // is posted.
            false // 解析失败，返回 false
        }
    }

}
