/*
 * Sets up process-wide state when the application process starts: it stores itself in a static
 * reference returned by getInstance, then initialises the RainMaker API client with
 * RmConstants.BaseUrl, MainBox and EspLocalManager. Only when Google Play services report success
 * does it register the notification channels and turn on FCM auto-init. On every start, whatever
 * the Play services result, it then starts KeepAliveService and asks AppKeepAliveManager to begin
 * its periodic check. An in-memory map, reachable by any caller through getInstance, holds loosely
 * typed values written by putCache and read by getCache or takeCache.
 */
package com.caldato.beixing.main

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.multidex.MultiDex
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import com.caldato.beixing.R
import com.caldato.beixing.consts.RmConstants
import com.caldato.beixing.local.EspLocalManager
import com.caldato.beixing.objectbox.MainBox

class MainApp : Application() {

    companion object {
        private const val TAG = "MainApp"

        // 单例实例
        private lateinit var instance: MainApp  //声明延迟初始化的实例
        // 提供全局访问入口
        @JvmStatic
        fun getInstance(): MainApp {
            // Reading the lateinit instance before onCreate has assigned it throws
            // UninitializedPropertyAccessException, so callers must run after the Application has
            // been created.
            return instance
        }
    }

    /**
     * Entries live only in this process's memory and stay until takeCache removes them; calling
     * putCache again with the same key replaces the earlier value.
     */
    private val cache = mutableMapOf<String, Any>()

    //添加一个属性：检查系统环境,确定 Google 服务是否可用。
    val googleServiceEnabled: Boolean
        get() {
            // The property is recomputed on every read, so onCreate queries Play services twice:
            // once for the log line and once for the branch.
            val apiAvailability = GoogleApiAvailabilityLight.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(applicationContext)
            // Any result other than SUCCESS, such as services missing, disabled or out of date,
            // yields false.
            return resultCode == ConnectionResult.SUCCESS
        }

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
        // The instance is assigned before the init calls below, so getInstance already works for
        // any code those calls run.
        instance = this
        EspRainMakerApis.init(RmConstants.BaseUrl)
        MainBox.init(this)
        EspLocalManager.init(this)
        Log.d(TAG, "googleServiceEnabled: $googleServiceEnabled")
        // 仅当服务可用时才进行 Firebase 初始化和通知渠道创建
        if (googleServiceEnabled) {
            setupNotificationChannels()
            // Enable FCM
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
            Log.d(TAG, "创建通知渠道")
        }
        // Unlike the channel setup, this runs even when Play services are unavailable.
        startKeepAliveService()
        AppKeepAliveManager.getInstance().startPeriodicCheck(this)
    }

    private fun startKeepAliveService() {
        try {
            val intent = Intent(applicationContext, KeepAliveService::class.java)
            // On Android O and later a service started with startForegroundService must call
            // startForeground soon after it starts; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            Log.d(TAG, "KeepAliveService started in Application")
        } catch (e: Exception) {
            // A refused start is only logged, and onCreate goes on to start the periodic check
            // regardless.
            Log.e(TAG, "Failed to start KeepAliveService: ${e.message}", e)
        }
    }

    // 存放临时数据
    fun putCache(key: String, value: Any) {
        cache[key] = value
    }

    // 获取缓存数据
    fun <T> getCache(key: String): T? {
        // Because T is erased, the cast is not checked here: a stored value of another type is
        // returned as is and fails only where the caller uses it as T. Null comes back only when
        // the key is absent.
        @Suppress("UNCHECKED_CAST")
        return cache[key] as? T
    }

    // 取出并删除临时数据
    fun <T> takeCache(key: String): T? {
        // The entry is removed even if the caller's T does not match the stored value's type.
        @Suppress("UNCHECKED_CAST")
        return cache.remove(key) as? T
    }

    /**
     * NotificationChannel exists only from Android O onward, so on older versions nothing is
     * registered. All eight channels are created with IMPORTANCE_HIGH.
     */
    private fun setupNotificationChannels() {
        // 每个通知类型一个独立的 ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val onlineChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_ONLINE_ID,
                getString(R.string.channel_node_connected),
                NotificationManager.IMPORTANCE_HIGH
            )
            val offlineChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_OFFLINE_ID,
                getString(R.string.channel_node_disconnected),
                NotificationManager.IMPORTANCE_HIGH
            )
            val addedChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_ADDED,
                getString(R.string.channel_node_added),
                NotificationManager.IMPORTANCE_HIGH
            )
            val removedChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_REMOVED,
                getString(R.string.channel_node_removed),
                NotificationManager.IMPORTANCE_HIGH
            )
            val sharingChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_SHARING,
                getString(R.string.channel_node_sharing),
                NotificationManager.IMPORTANCE_HIGH
            )
            //此渠道用于处理发布者返回的“esp.alert.str”消息
            val alertStrChannel = NotificationChannel(
                RmConstants.CHANNEL_ALERT,
                getString(R.string.channel_node_alert),
                NotificationManager.IMPORTANCE_HIGH
            )
            alertStrChannel.description = "自定义报警通知通道"
            alertStrChannel.enableVibration(true) // 启用通道震动
            alertStrChannel.enableLights(true) // 启用通道灯光（如果硬件支持）
            alertStrChannel.vibrationPattern = longArrayOf(0, 300, 200, 300) // 设置震动模式 (延迟, 震动, 暂停, 震动)
            alertStrChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC) // 设置为公共可见
            val soundUri = Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.custom_sound)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()    // 设置自定义声音和音频属性
            alertStrChannel.setSound(soundUri, audioAttributes)
            val paramsChangedChannel = NotificationChannel(
                RmConstants.CHANNEL_NODE_PARAM_MODIFIED,
                getString(R.string.channel_node_parameters_updated),
                NotificationManager.IMPORTANCE_HIGH
            )
            val notifyDefaultChannel = NotificationChannel(
                RmConstants.CHANNEL_DEFAULT,
                getString(R.string.default_notification_channel_id),
                NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // 先删除旧的 alert 通道（若存在）
            if (notificationManager.getNotificationChannel(RmConstants.CHANNEL_ALERT) != null) {
                notificationManager.deleteNotificationChannel(RmConstants.CHANNEL_ALERT)
            }
            // 创建通道
            notificationManager.createNotificationChannel(onlineChannel)
            notificationManager.createNotificationChannel(offlineChannel)
            notificationManager.createNotificationChannel(addedChannel)
            notificationManager.createNotificationChannel(removedChannel)
            notificationManager.createNotificationChannel(sharingChannel)
            notificationManager.createNotificationChannel(alertStrChannel)
            notificationManager.createNotificationChannel(paramsChangedChannel)
            notificationManager.createNotificationChannel(notifyDefaultChannel)
        }
    }

}
