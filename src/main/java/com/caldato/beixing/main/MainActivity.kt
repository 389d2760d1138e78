/*
 * Hosts the app's bundled web page in a WebView and acts as its native side. Page scripts reach an
 * AppAPi object bound as "RainMaker", and native results go back through JsApi callbacks that
 * carry small JSON strings. Those results arrive by several routes: activity-result launchers
 * registered in onCreate, request-code dispatch in onActivityResult and
 * onRequestPermissionsResult, a broadcast receiver, and EventBus subscriptions. Provisioning keeps
 * state, because connectBleDevice stores the ESPDevice that provision later requires, and
 * disconnectBleDevice closes both the device and the Provisioner. onCreate registers the receiver,
 * EventBus and local-notification listening, and onDestroy undoes them.
 */
package com.caldato.beixing.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPDevice
import com.caldato.beixing.R
import com.caldato.beixing.consts.Const
import com.caldato.beixing.eventbus.NotificationEvent
import com.caldato.beixing.eventbus.OAuthCodeEvent
import com.caldato.beixing.ext.isPermissionGranted
import com.caldato.beixing.ext.is5G
import com.caldato.beixing.ext.setStatusBarLight
import com.caldato.beixing.ext.toJson
import com.caldato.beixing.local.EspLocalManager
import com.caldato.beixing.local.notification.LocalMessage
import com.caldato.beixing.model.MyWifiInfo
import com.caldato.beixing.provision.ProvisionParams
import com.caldato.beixing.provision.Provisioner
import com.caldato.beixing.res.databinding.ActivityMainBinding
import com.caldato.beixing.web.impl.AppAPi
import com.caldato.beixing.web.impl.JsApi
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Main activity hosting the web UI.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Page loaded on every create; it ships inside the APK assets, so it is reached through a
         * file: URL rather than over the network.
         */
        private const val WEB_URL = "file:///android_asset/web/index.html"
    }

    private lateinit var mWifiManager: WifiManager
    val scope: CoroutineScope = MainScope()

    private lateinit var mBinding: ActivityMainBinding
    private lateinit var mJsApi: JsApi
    private lateinit var mAppApi: AppAPi
    /**
     * Device last passed to connectBleDevice; provision dereferences it with !!, so it must be set
     * before provisioning starts.
     */
    private var mESPDevice: ESPDevice? = null
    /**
     * Set by provision so that disconnectBleDevice can close it together with the device.
     */
    private var mProvisioner: Provisioner? = null

    private lateinit var mPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Set by requestLocationPermission; the shared permission callback shows the go-to-settings
     * dialog for a denied fine-location request only while this is true.
     */
    private var mPermissionForProv: Boolean = false
    private lateinit var mBluetoothLauncher: ActivityResultLauncher<Intent>
    private lateinit var mSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var mCameraLauncher: ActivityResultLauncher<Intent>
    /**
     * Project receiver wrapper; its callback sends Wi-Fi scan-result broadcasts to notifyWifiList
     * and every other action to an app-info refresh.
     */
    private lateinit var mReceiver: BroadcastReceiver

    private val REQUEST_ENABLE_BT = 1

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and before any view is inflated, so the views pick up this
        // theme.
        setTheme(R.style.Theme_Esprainmaker)
        super.onCreate(savedInstanceState)

        mBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // 背景色
        window.setBackgroundDrawableResource(android.R.color.white)

        // 状态栏
        window.let {
            // Lets content draw behind the system bars; setupSystemBarsInsets then pads the root
            // back in by the bar sizes.
            WindowCompat.setDecorFitsSystemWindows(it, false)
            setStatusBarLight()
        }
        setupSystemBarsInsets()

        //Get system service
        mWifiManager = getSystemService(WifiManager::class.java)

        // 注册权限launcher等
        registerLaunchers()

        mBinding.webView.settings.apply {
            javaScriptEnabled = true
            // Fixes text scale at 100% so the system font-size setting does not resize the web
            // layout.
            textZoom = 100
            domStorageEnabled = true
            // 允许WebView加载文件
            allowFileAccess = true
            allowContentAccess = true
            // Lets an HTTPS page load HTTP subresources instead of having them blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            // Pages loaded from file: URLs may not read content from other origins.
            allowUniversalAccessFromFileURLs = false
        }

        // Both wrappers hold this activity: JsApi carries native-to-web callbacks, and AppAPi is
        // the object exposed to page scripts further down.
        mJsApi = JsApi(this)
        mAppApi = AppAPi(this)

        Log.d(TAG, "WEB_URL: $WEB_URL")

        // 初始隐藏WebView 解决白屏闪烁
        val webView = mBinding.webView
        webView.visibility = View.INVISIBLE
        // 设置WebViewClient来拦截特定URL
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the URL out of the WebView and hands it to another app; false
            // lets the WebView navigate itself. A null request becomes the string "null", matches
            // no prefix and returns false.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                Log.d(TAG, "url: $url")
                if (url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    return true
                } else if (url.startsWith("mailto:")) {
                    var intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        // No app handles mailto: here, and startActivity would throw
                        // ActivityNotFoundException, so the case is passed to mAppApi.sendEmail
                        // with the marker "noEmailApp".
                        mAppApi.sendEmail("noEmailApp")
                    }
                    return true
                }else if (url.startsWith("https://drive.google.com/")) {
                Log.d(TAG, "drive url: $url")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 页面加载完成后显示WebView
                webView.visibility = View.VISIBLE
            }
        }

        // Optional page route from the launching intent, handed to AppAPi.setTargetPage before
        // loadUrl; an absent or empty extra skips the call.
        val targetUrl = intent.getStringExtra("targetUrl")
        if(!targetUrl.isNullOrEmpty()){
            Log.d(TAG, "targetUrl: $targetUrl")
            AppAPi.setTargetPage(targetUrl)
        }

        mBinding.webView.loadUrl(WEB_URL)

        // Exposes mAppApi to page scripts as window.RainMaker; onDestroy removes it under the same
        // name.
        webView.addJavascriptInterface(mAppApi, "RainMaker")

        //广播接收
        mReceiver = BroadcastReceiver(applicationContext) {
            when (it.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    notifyWifiList()
                }
                else -> {
                    mAppApi.getAppInfo("")
                }
            }
        }
        mReceiver.register()
        // Subscribes the @Subscribe methods below; onDestroy unregisters so events stop reaching a
        // destroyed activity.
        EventBus.getDefault().register(this)
       //请求通知权限--------
        requestNotificationPermission()
        // Paired with stopListenLocalNotification in onDestroy.
        EspLocalManager.startListenLocalNotification()
        
        // Start KeepAliveService to keep app running in background
        startKeepAliveService()
    }
    
    /**
     * From Android O a background service start must go through startForegroundService, which
     * obliges the service to call startForeground shortly afterwards; older versions use a plain
     * startService. Any exception is logged so that a refused start does not break onCreate.
     */
    private fun startKeepAliveService() {
        try {
            val serviceIntent = Intent(this, KeepAliveService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            Log.d(TAG, "KeepAliveService started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start KeepAliveService: ${e.message}", e)
        }
    }
    
    /**
     * Launches a fresh MainActivity first and then starts the keep-alive service again.
     */
    protected fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved - app removed from recent tasks, restarting...")
        
        // Restart the app immediately
        restartApp()
        
        // Also restart the keep-alive service
        startKeepAliveService()
    }
    
    private fun restartApp() {
        try {
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK lets the start work from a context without a task; CLEAR_TOP drops
            // activities above an existing MainActivity in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("restart", true)
            startActivity(intent)
            Log.d(TAG, "App restarted after being removed from recent tasks")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart app: ${e.message}", e)
        }
    }


    /**
     * 请求忽略电池优化和开启自启权限
     */
    fun openBatterySetting() {
        // Both checks run up front; if both fail, two confirmation dialogs appear, one for
        // auto-start and one for battery optimisation.
        val isAutoStartEnabled = isAutoStartEnabled(this)
        val isBatteryOptimizationIgnored = isIgnoringBatteryOptimizations(this)
        
        Log.d(TAG, "isAutoStartEnabled: $isAutoStartEnabled")
        Log.d(TAG, "isBatteryOptimizationIgnored: $isBatteryOptimizationIgnored")
        
        if (!isAutoStartEnabled) {
            showPermissionDialog(this) {
                openAutoStartSettings(this)
            }
        }
        
        if (!  isBatteryOptimizationIgnored) {
            showPermissionDialog(this) {
                requestIgnoreBatteryOptimizations(this)
            }
        }
    }

    /**
     * 显示权限对话框
     */
    fun showPermissionDialog(context: Context, action: () -> Unit) {
        // The action runs only on confirm; cancel or outside dismissal does nothing.
        AlertDialog.Builder(context)
            .setTitle("权限请求")
            .setMessage("为了确保报警通知可以及时送达，我们需要您开启自启和移除电池优化限制。请点击确认继续。")
            .setPositiveButton("确认") { _, _ ->
                action()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 检查自启权限是否开启
     */
    @SuppressLint("BatteryLife")
    fun isAutoStartEnabled(context: Context): Boolean {
        // Build.MANUFACTURER is lowercased and tested by substring, and the first match wins. A
        // maker not in the list returns false, which makes openBatterySetting offer the auto-start
        // settings.
        return when {
            Build.MANUFACTURER.lowercase().contains("xiaomi") -> checkMiAutoStart(context)
            Build.MANUFACTURER.lowercase().contains("oppo") -> checkOppoAutoStart(context)
            Build.MANUFACTURER.lowercase().contains("vivo") -> checkVivoAutoStart(context)
            Build.MANUFACTURER.lowercase().contains("huawei") -> checkHuaweiAutoStart(context)
            Build.MANUFACTURER.lowercase().contains("samsung") -> checkSamsungAutoStart(context)
            Build.MANUFACTURER.lowercase().contains("meizu") -> checkMeizuAutoStart(context)
            else -> false
        }
    }

    /**
     * 检查电池优化权限是否忽略
     */
    @SuppressLint("BatteryLife")
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when this package is exempt from the system's battery optimisation.
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }


    /**
     * 请求忽略电池优化
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        try {
            // Asks the system to show the per-app exemption prompt, with the package: URI naming
            // this app; a failure such as having no handler is only printed.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = "package:${context.packageName}".toUri()
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 打开自启权限设置
     */
    fun openAutoStartSettings(context: Context) {
        // Picks a vendor-specific activity by manufacturer substring, in the same order as
        // isAutoStartEnabled. If the named component does not exist on the device, startActivity
        // throws and the catch falls back to the general settings screen. Unknown makers go there
        // directly.
        val intent = Intent()
        try {
            when {
                Build.MANUFACTURER.lowercase().contains("xiaomi") -> {
                    intent.component = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                }
                Build.MANUFACTURER.lowercase().contains("oppo") -> {
                    intent.component = ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                }
                Build.MANUFACTURER.lowercase().contains("vivo") -> {
                    intent.component = ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                }
                Build.MANUFACTURER.lowercase().contains("huawei") -> {
                    intent.component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                    )
                }
                Build.MANUFACTURER.lowercase().contains("samsung") -> {
                    intent.component = ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                }
                Build.MANUFACTURER.lowercase().contains("meizu") -> {
                    intent.component = ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.permission.SmartBGActivity"
                    )
                }
                else -> {
                    context.startActivity(Intent(Settings.ACTION_SETTINGS))
                    return
                }
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            context.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Function to check if Huawei/Honor auto-launch is enabled
     */
    fun checkHuaweiAutoStart(context: Context): Boolean {
        return true;
    }

    /**
     * Function to check if Meizu auto-launch is enabled
     */
    fun checkMeizuAutoStart(context: Context): Boolean {
        return true;
    }

    /**
     * Function to check if Oppo auto-launch is enabled
     */
    fun checkOppoAutoStart(context: Context): Boolean {
        return true;
    }

    /**
     * Function to check if Samsung auto-launch is enabled
     */
    fun checkSamsungAutoStart(context: Context): Boolean {
        return true;
    }

    /**
     * Function to check if Vivo auto-launch is enabled
     */
    fun checkVivoAutoStart(context: Context): Boolean {
        return true;
    }

    /**
     * Function to check if Xiaomi auto-launch is enabled
     */
    fun checkMiAutoStart(context: Context): Boolean {
        return true;
    }


    /**
     * Dispatches requests that AppAPi started for a result. Each branch is taken only while
     * mAppApi.activity is non-null and returns once handled, so an earlier branch wins if two
     * request codes were ever equal.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mAppApi.activity?.let{
            if(requestCode == mAppApi.PERMISSION_REQUEST_CODE ){
                mAppApi.handleImgResult(resultCode, data)
                return
            }
        }
        mAppApi.activity?.let{
            if(requestCode == mAppApi.CAMERA_REQUEST_CODE ){
                mAppApi.cameraImgResult(requestCode, resultCode, data)
                return
            }
        }
        // Writes the bytes AppAPi prepared for export into the document the user picked, then
        // reports "success"; if no URI comes back or the stream cannot open, no callback is made.
        if (requestCode == mAppApi.REQUEST_CODE_SAVE_EXCEL && mAppApi.activity != null) {
            data?.data?.let { uri ->
                val decodedBytes = mAppApi.decodedBytes
                // 写数据到选中的 URI
                contentResolver.openOutputStream(uri)?.use { outputStream: OutputStream ->
                    outputStream.write(decodedBytes)
                    outputStream.flush()
                    Log.d(TAG,"load1111111" )
                    mAppApi.exportCallback("success")
                }

            }
            return
        }
        mAppApi.activity?.let{
            if(requestCode == mAppApi.BLUETOOTH_REQUEST_CODE ){
                mAppApi.handleBluetoothResult(resultCode)
                return
            }
        }

        // Whether or not location is now on, the flow moves on to requestWifiPermissions; the flag
        // is only logged.
        mAppApi.activity?.let {
            if (requestCode == mAppApi.LOCATION_SERVICE_REQUEST_CODE) {
                // Check if location services are now enabled
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                
                if (isLocationEnabled) {
                    Log.d(TAG, "Location services enabled")
                    // Note: Location permission callback is handled in onRequestPermissionsResult
                } else {
                    Log.w(TAG, "Location services not enabled")
                }
                mAppApi.requestWifiPermissions()
                return
            }
        }

        // 在原生wifi设置页面之后
        mAppApi.activity?.let {
            // After the Wi-Fi settings screen, getPermissions runs whether or not Wi-Fi was
            // switched on.
            if (requestCode == mAppApi.WIFI_SERVICE_REQUEST_CODE) {
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifiManager.isWifiEnabled) {
                    Log.d(TAG, "WiFi is enabled")
                } else {
                    Log.w(TAG, "WiFi is not enabled")
                }
                mAppApi.getPermissions("")
            }
        }


    }

    /**
     * Handles runtime-permission requests whose codes AppAPi owns; the checks are separate ifs, so
     * each matching code is handled.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mAppApi.activity?.let {
            
            // Reports the adapter state first, then a result such as
            // {"type":"bluetooth","granted":true}. Granted is true only when every requested
            // permission was allowed, and an empty result, as on an interrupted request, counts as
            // denied.
            if(requestCode == mAppApi.REQUEST_CODE_BLUETOOTH_PERMISSION ){
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                mAppApi.handleBluetoothState(bluetoothAdapter)
                
                // Check if permission was granted
                val permissionGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                
                // Return permission result to JavaScript
                val result = JSONObject().apply {
                    put("type", "bluetooth")
                    put("granted", permissionGranted)
                }
                mAppApi.jsApi?.getPermissionsCallback(result.toString())
            }
            if (requestCode == mAppApi.REQUEST_CODE_LOCATION_PERMISSION) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Location Permission granted - Vue will retry automatically")
                } else {
                    Log.w(TAG, "Location Permission denied")
                }
                // The chain continues from here: the location settings result reaches
                // requestWifiPermissions in onActivityResult.
                mAppApi.openLocationSettings()
            }
            // Only the first result is read; either outcome continues to mAppApi.openWifiSettings.
            if (requestCode == mAppApi.REQUEST_CODE_WIFI_PERMISSION) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted")
                } else {
                    Log.w(TAG, "Permission denied")
                }
                mAppApi.openWifiSettings()
            }
            if (requestCode == mAppApi.PERMISSION_REQUEST_CODE) {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // All permissions granted
                    val results = grantResults.contentToString()
                    Log.d(TAG, "grantResults1: $results")
                } else {
                    // Permissions denied
                    Log.e(TAG,"Permission denied")
                    for (index in permissions.indices) {
                        val permission = permissions[index]
                        Log.d(TAG,"$permission 权限")
                        val results = grantResults.contentToString()
                        Log.d(TAG, "grantResults2: $results")
                        // A denial with no rationale to show means the user chose not to be asked
                        // again, so only the settings screen can grant it. The check runs per
                        // permission, so several such denials open several dialogs.
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            // Permission denied and do not ask again
                            showPermissionSettingsDialog()
                        }
                    }
                }
            }
        }
    }
    /**
     * Opens this app's details page in system settings, where permissions can be switched on by
     * hand.
     */
    private fun showPermissionSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Permission request")
            .setMessage("You have declined the permission request. Please manually enable permissions in the settings.")
            .setPositiveButton("Set up") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                var uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    override fun onResume() {
        super.onResume()
        // Refreshes app info on every return to the foreground, including the first one right
        // after onCreate.
        mAppApi.getAppInfo("")
    }

    /**
     * Undoes onCreate's registrations; the JavaScript interface is removed before the WebView is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EspLocalManager.stopListenLocalNotification()

        unregisterLaunchers()
        EventBus.getDefault().unregister(this)
        mReceiver.unregister()
        mBinding.webView.removeJavascriptInterface("RainMaker")
        mBinding.webView.destroy()
    }


//通知，权限，提醒----------------------------------------------------------
    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier versions
        // request nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mPermissionLauncher.launch(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            )

        }
    }
//结束----------------------------------------------------------------------------

    override fun onBackPressed() {
        // Back is forwarded to the page as an empty JSON object and super is not called, so the
        // activity does not close on back by itself.
        mJsApi.onBackPressed("{}")
    }

    private fun notifyWifiList() {
        // Called from the receiver on SCAN_RESULTS_AVAILABLE_ACTION; the payload is
        // {"results":[...]} with one toJson entry per ScanResult.
        val list = mWifiManager.scanResults
        var listArr = JSONArray()
        for (scanResult in list) {
            listArr.put(scanResult.toJson())
        }
        var result = JSONObject().put("results", listArr).toString()
        mJsApi.scanWifiCallback(result)
    }

    /**
     * Payload is {"status":n}, where the camera launcher passes Const.StatusOK or
     * Const.StatusFailed.
     */
    private fun notifyQRResult(status: Int) {
        var result = JSONObject().put("status", status).toString()
        mJsApi.scanQRCallback(result)
    }

    /**
     * MAIN thread mode delivers on the UI thread even when the event is posted from a background
     * thread; the payload carries the event type as status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyDeviceConnection(event: DeviceConnectionEvent) {
        Log.d(TAG, "onEvent: DeviceConnectionEvent")
        var result = JSONObject().put("status", event.eventType)
        Log.d(TAG, "onEvent: $result.toString()")
        mJsApi.deviceConnectionCallback(result.toString())
    }

    /**
     * WebView calls must run on the UI thread, so this can be called from any thread.
     */
    fun evaluateJavascript(script: String) {
        runOnUiThread {
            mBinding.webView.evaluateJavascript(script, null)
        }
    }

    fun hideCover() {
        runOnUiThread {
        }
    }

    /**
     * Reads the int low byte first, because Android packs these IPv4 addresses in little-endian
     * order. Example: 16820416 (0x0100A8C0) gives 192.168.0.1.
     */
    private fun ip4toString(ip: Int): String {
        return "${(ip shr 0) and 0xFF}" +
                ".${(ip shr 8) and 0xFF}" +
                ".${(ip shr 16) and 0xFF}" +
                ".${(ip shr 24) and 0xFF}"
    }

    /**
     * Returns null when the connection has no configured network, when the SSID reads "<unknown
     * ssid>", or when the BSSID is null.
     */
    fun getWifiInfo(): MyWifiInfo? {
        val wifiInfo = mWifiManager.connectionInfo
        // -1 means no network is configured for the current connection
        if (wifiInfo.networkId == -1) {
            return null
        }

        val dhcpInfo = mWifiManager.dhcpInfo
        // The platform wraps UTF-8 SSIDs in quotes, so "\"Home\"" becomes Home; an unquoted value
        // is kept as is.
        val ssid = wifiInfo.ssid.let {
            if (it.startsWith("\"") && it.endsWith("\"")) {
                it.substring(1, it.length - 1)
            } else {
                it
            }
        }
        val bssid = wifiInfo.bssid
        val is5G = wifiInfo.frequency.is5G()
        val isValidSsid = (ssid != "<unknown ssid>") && (bssid != null)

        val address =  wifiInfo.ipAddress
        val addressE =  dhcpInfo.ipAddress
        Log.i(TAG, "getWifiInfo: ip: $address, $addressE")

        // IP and gateway come from the DHCP info and are turned into dotted strings by
        // ip4toString.
        val ip = dhcpInfo?.let { ip4toString(it.ipAddress) }
        val gatewayIp = dhcpInfo?.let { ip4toString(it.gateway) }

        return if (isValidSsid) MyWifiInfo(
            isValidSsid,
            ssid,
            bssid,
            is5G,
            ip,
            gatewayIp
        ) else null
    }

    /**
     * Bluetooth scan and connect are runtime permissions only from Android 12, so below that
     * nothing is requested. The shared permission callback has no branch for these keys.
     */
    fun requestBleScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionLauncher.launch(arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ))
        }
    }

    /**
     * Returns the current grant state at once. When not granted it starts the request and returns
     * false, and the answer arrives later in the shared permission callback.
     */
    private fun requestPermission(permission: String): Boolean {
        var hasPermission = isPermissionGranted(this, permission)
        if (!hasPermission) {
            mPermissionLauncher.launch(arrayOf(permission))
        }
        return hasPermission
    }

    /**
     * prov records whether the request comes from provisioning; in the callback this decides
     * whether a denial shows the go-to-settings dialog.
     */
    fun requestLocationPermission(prov: Boolean): Boolean {
        mPermissionForProv = prov
        return requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * A grant leads the shared callback to start mAppApi.runMusicRhythm.
     */
    fun requestRecordPermission(): Boolean {
        return requestPermission(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Always requests the camera; if it is already granted the launcher reports true at once and
     * the callback opens ScanQRActivity.
     */
    fun gotoScanQR() {
        mPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    }

    /**
     * Sends {"request":"bluetooth","enabled":false} when there is no adapter or it is off. In the
     * off case it also asks the user to turn Bluetooth on, and the launcher callback then sends a
     * second result with the outcome. When Bluetooth is already on, nothing is sent.
     */
    fun gotoBle() {
        val bleAdapter = BluetoothAdapter.getDefaultAdapter()
        var result = JSONObject().put("request", "bluetooth")
        if (bleAdapter == null) {
            Log.d(TAG,"1111111: " )
            result.put("enabled", false)
            mJsApi.systemSettingsCallback(result.toString())
            return
        }
        if (!bleAdapter.isEnabled) {
            Log.d(TAG,"44444444: " )
            result.put("enabled", false)
            mJsApi.systemSettingsCallback(result.toString())
            // 请求用户开启蓝牙
            val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            mBluetoothLauncher.launch(enableBluetoothIntent)
        }
    }


    /**
     * Drops any previous device and provisioner first, so at most one device is held at a time.
     */
    fun connectBleDevice(device: ESPDevice) {
        disconnectBleDevice()
        mESPDevice = device
        device.connectToDevice()
    }

    fun disconnectBleDevice() {
        mESPDevice?.disconnectDevice()
        mProvisioner?.close()
    }

    /**
     * Requires a device set by connectBleDevice, otherwise the !! throws. The Provisioner is
     * stored at once so disconnectBleDevice can close it, while its provision call is posted to
     * the main looper to run 700 ms later.
     */
    fun provision(params: ProvisionParams) {
        Log.d(TAG, "params: $params")
        Log.d(TAG, "params: $mESPDevice")
        Log.d(TAG, "params: $mJsApi")
        val provisioner = Provisioner(mESPDevice!!, mJsApi)
        Log.d(TAG, "params: $provisioner")
        mProvisioner = provisioner
        Log.d(TAG, "params: $mProvisioner")
        Handler(Looper.getMainLooper()).postDelayed({
            provisioner.provision(params)
        }, 700)
        Log.d(TAG, "params: $provisioner")
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread; the page gets
     * {"code":...}.
     */
    @Subscribe
    fun onReceivedOAuthCode(event: OAuthCodeEvent) {
        var result = JSONObject().put("code", event.code).toString()
        mJsApi.oauthLoginCallback(result)
    }

    fun openBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    }

    /**
     * Maps the page's request string to a settings screen, and unknown strings open the main
     * settings. Only "bluetooth" reports back to the page, through mBluetoothLauncher; the rest go
     * through mSettingsLauncher, which only logs.
     */
    fun systemSettings(request: String) {
        when (request) {
            "bluetooth" -> {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                mBluetoothLauncher.launch(enableBtIntent)
            }
            "location" -> {
                mSettingsLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            "notification" -> {
                // From Android Q this opens this app's notification page; below Q it opens the
                // general settings screen.
                val intent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        }
                    } else {
                        Intent(Settings.ACTION_SETTINGS)
                    }
                mSettingsLauncher.launch(intent)
            }
            "wifi" -> {
                mSettingsLauncher.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            else -> {
                mSettingsLauncher.launch(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    /**
     * Delivered on the posting thread; the event's string form goes to the page unchanged.
     */
    @Subscribe
    fun onReceiveNotification(event: NotificationEvent) {
        Log.d(TAG, "onReceiveNotification: $event")
        mJsApi.pushUserInfoCallback(event.toString())
    }

    /**
     * Delivered on the posting thread; the message's string form is passed to the page.
     */
    @Subscribe
    fun onReceiveLocalMessage(message: LocalMessage) {
        var result = message.toString()
        Log.d(TAG, "onReceiveLocalMessage: $result")
        mJsApi.localNotificationCallback(result)
    }

    /**
     * Because the decor no longer fits system windows, the root is padded by the status and
     * navigation bar sizes. The WebView's own listener passes insets through unchanged, so only
     * the root applies them.
     */
    private fun setupSystemBarsInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.webView) { v, insets ->
            insets
        }
    }

    /**
     * Called from onCreate, because the Activity Result API throws if a launcher is registered
     * after the activity reaches STARTED.
     */
    private fun registerLaunchers() {
        mBluetoothLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // RESULT_OK means the user turned Bluetooth on; the page gets
            // {"request":"bluetooth","enabled":true} or false.
            val succ = it.resultCode == Activity.RESULT_OK
            var result = JSONObject().put("request", "bluetooth").put("enabled", succ)
            mJsApi.systemSettingsCallback(result.toString())
        }

        mSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            Log.d(TAG,"mSettingsLauncher: $it")
        }

        mCameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            Log.d(TAG, "it: $it")
            Log.d(TAG, "scan_qr_device")
            if (it.resultCode == Activity.RESULT_OK) {
                // The QR screen leaves the device in the app cache under KEY_DEVICE. The cast
                // assumes it is there whenever the result is OK.
                val device = MainApp.getInstance()
                    .takeCache<ESPDevice>(ScanQRActivity.KEY_DEVICE) as ESPDevice
                connectBleDevice(device)
                notifyQRResult(Const.StatusOK)
            } else {
                notifyQRResult(Const.StatusFailed)
            }
        }

        //权限请求
        mPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // One launcher serves every permission request, so the callback tests each key, and
            // keys missing from this request map to null, which matches neither == true nor ==
            // false. Example: a camera-only grant skips the location and audio branches and opens
            // ScanQRActivity.
            if (it[Manifest.permission.ACCESS_FINE_LOCATION] == false && mPermissionForProv) {
                //当APP还没有被授权使用定位权限时，确认是否要授予权限，代码如下:
                AlertDialog.Builder(this)
                    .setMessage(com.caldato.beixing.res.R.string.location_permission_message)
                    .setPositiveButton(com.caldato.beixing.res.R.string.location_set) { _, _ ->
                        val uri = Uri.parse("package:$packageName")
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                uri
                            )
                        )
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                    .setCanceledOnTouchOutside(false)
            }
            //判断是否有录制权限------------------------------------------------------------------------------
            if (it[Manifest.permission.RECORD_AUDIO] == true) {
            // 权限已经授予，可以开始录制音频
            mAppApi.runMusicRhythm()
            }
            //--------------结束-----------------------------------------------------------------------------
            if (it[Manifest.permission.CAMERA] == true) {
                val intent = Intent(this, ScanQRActivity::class.java)
                mCameraLauncher.launch(intent)
            }
        }
    }

    /**
     * Called from onDestroy; the launchers must not be launched after this.
     */
    private fun unregisterLaunchers() {
        mPermissionLauncher.unregister()
        mBluetoothLauncher.unregister()
        mSettingsLauncher.unregister()
        mCameraLauncher.unregister()
    }
}
