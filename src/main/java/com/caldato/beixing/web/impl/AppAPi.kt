package com.caldato.beixing.web.impl

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.caldato.beixing.BuildConfig
import com.caldato.beixing.consts.Const
import com.caldato.beixing.consts.RmConstants
import com.caldato.beixing.ext.bluetoothAdapter
import com.caldato.beixing.ext.isLocationDisabled
import com.caldato.beixing.ext.isPermissionGranted
import com.caldato.beixing.local.EspLocalManager
import com.caldato.beixing.local.LocalNode
import com.caldato.beixing.local.LocalNodeListener
import com.caldato.beixing.main.MainActivity
import com.caldato.beixing.main.MainApp
import com.caldato.beixing.main.WebViewActivity
import com.caldato.beixing.model.MyBleScanned
import com.caldato.beixing.objectbox.MainBox
import com.caldato.beixing.objectbox.entity.JsEntity
import com.caldato.beixing.objectbox.entity.JsEntity_
import com.caldato.beixing.provision.ProvisionParams
import com.caldato.beixing.record.Recorder
import com.caldato.beixing.utils.Utils
import com.caldato.beixing.web.iter.IAppApi
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.lib.task.interfaces.RainMakerTask
import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.http.HttpRequest
import com.espressif.rainmaker.lib.task.request.user.UserPushNotificationTask
import com.espressif.rainmaker.lib.task.request.user.oauth.UserOAuthLoginTask
import com.espressif.rainmaker.lib.task.result.user.UserPushNotificationResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import java.util.Timer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object the page reaches as `RainMaker`. Each page method takes one string (JSON unless its
 * name says otherwise) and answers, when it answers, through [jsApi].
 */
@SuppressLint("MissingPermission")
class AppAPi(activity: MainActivity) : IAppApi {

    /**
     * A device the music rhythm colours: its UDP address and the ranges its hue, saturation and
     * brightness take.
     */
    class MusicDevice(
        val address: InetAddress,
        val port: Int,
        val hRange: IntArray,
        val sRange: IntArray,
        val bRange: IntArray
    )

    companion object {
        private const val TAG = "AppAPi"
        private const val BLE_SCAN_TIMEOUT = 10_000L
        private const val EXCEL_MIME = "application/vnd.ms-excel"

        /**
         * Frequency (Hz) that gets the last rhythm colour; music's dominant tones lie below it.
         */
        private const val MUSIC_MAX_FREQ = 2000f

        /**
         * Page the web app should show next, set by the QR screen and notification taps. The page
         * reads it in its app info; its own getAppInfo call clears it.
         */
        @Volatile
        var targetPage: String? = null

        @JvmName("updateTargetPage")
        fun setTargetPage(url: String) {
            targetPage = url
        }
    }

    /**
     * Held weakly, like [JsApi], so the bridge does not keep MainActivity alive.
     */
    private val ref = WeakReference(activity)
    val activity: MainActivity? get() = ref.get()
    val jsApi = JsApi(activity)

    // Request codes of the activity results and permission answers MainActivity routes back here.
    val PERMISSION_REQUEST_CODE = 100
    val CAMERA_REQUEST_CODE = 101
    val REQUEST_CODE_SAVE_EXCEL = 102
    val BLUETOOTH_REQUEST_CODE = 103
    val LOCATION_SERVICE_REQUEST_CODE = 104
    val WIFI_SERVICE_REQUEST_CODE = 105
    val REQUEST_CODE_BLUETOOTH_PERMISSION = 106
    val REQUEST_CODE_LOCATION_PERMISSION = 107
    val REQUEST_CODE_WIFI_PERMISSION = 108

    /**
     * The file that [export] decoded, written by MainActivity once the user picked where.
     */
    var decodedBytes = ByteArray(0)

    /**
     * Errors of background jobs are logged; the page then gets no answer for that request.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w(TAG, "job failed", e) }
    )
    private val box by lazy { MainBox.boxStore.boxFor(JsEntity::class.java) }
    private var mBleScanCallback: ScanCallback? = null
    private var mBleScanTimer: Timer? = null
    @Volatile
    private var mMusicDevices = emptyList<MusicDevice>()
    private var mUdpSocket: DatagramSocket? = null

    private val bluetoothPermissions
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)

    private val wifiPermissions
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
            Manifest.permission.NEARBY_WIFI_DEVICES
        ) else arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE)

    private fun ui(block: MainActivity.() -> Unit) {
        activity?.let { it.runOnUiThread { it.block() } }
    }

    private fun findEntity(key: String) =
        box.query(JsEntity_.key.equal(key)).build().use { it.findFirst() }

    @JavascriptInterface
    override fun systemSettings(request: String?) = ui { systemSettings(request ?: "") }

    @JavascriptInterface
    override fun loadData(request: String?) {
        val keys = JSONObject(request!!).getJSONArray(Const.KeyKeys)
        val values = JSONObject()
        for (i in 0 until keys.length()) {
            val key = keys.getString(i)
            values.put(key, findEntity(key)?.value ?: JSONObject.NULL)
        }
        jsApi.loadDataCallback(JSONObject().put(Const.KeyValues, values).toString())
    }

    @JavascriptInterface
    override fun saveData(request: String?) {
        val req = JSONObject(request!!)
        val key = req.getString(Const.KeyKey)
        val entity = findEntity(key) ?: JsEntity(key = key)
        entity.value = req.optString(Const.KeyValue, null)
        box.put(entity)
    }

    @JavascriptInterface
    override fun deleteData(request: String?) {
        val keys = JSONObject(request!!).getJSONArray(Const.KeyKeys)
        for (i in 0 until keys.length()) {
            box.query(JsEntity_.key.equal(keys.getString(i))).build().use { it.remove() }
        }
    }

    @JavascriptInterface
    override fun httpRequest(request: String?) {
        val req = JSONObject(request!!)
        val httpRequest = HttpRequest(req.getString(Const.KeyUrl), req.optString(Const.KeyBody, null)?.toByteArray())
        req.optJSONObject(Const.KeyHeaders)?.let { h -> h.keys().forEach { httpRequest.addHeader(it, h.getString(it)) } }
        val method = HttpMethod.valueOf(req.optString(Const.KeyMethod, "GET").uppercase())
        // The node id goes back to the page as it came, whatever its JSON type.
        val nodeId = req.opt(Const.KeyNodeId)?.let { JsonParser.parseString(JSONArray().put(it).toString()).asJsonArray[0] }
        scope.launch { sendHttpRequest(method, httpRequest, req.optString(Const.KeyCallback), nodeId) }
    }

    @JavascriptInterface
    override fun hideCover(ignore: String?) {
        activity?.hideCover()
    }

    @JavascriptInterface
    override fun finish(ignore: String?) = ui { finish() }

    /**
     * The results reach the page as scanWifiCallback through MainActivity's receiver.
     */
    @JavascriptInterface
    override fun scanWifi(ignore: String?) = ui {
        @Suppress("DEPRECATION")
        if (requestLocationPermission(true)) getSystemService(WifiManager::class.java).startScan()
    }

    @JavascriptInterface
    override fun provision(request: String?) {
        val req = JSONObject(request!!)
        val params = ProvisionParams(
            req.getString(Const.KeySSID),
            req.getString(Const.KeyPassword),
            req.getString(Const.KeyUserToken),
            req.getString(Const.KeyUserId),
            req.optBoolean(Const.KeyClaiming),
            meshId = (req.opt(Const.KeyMeshId) as? Number)?.toInt(),
            ssidSA = req.optString(Const.KeySsidSA, null),
            passwordSA = req.optString(Const.KeyPasswordSA, null),
            random = (req.opt(Const.KeyRandom) as? Number)?.toLong(),
            isBox = req.optBoolean(Const.KeyIsBox),
            userName = req.optString(Const.KeyUserName),
            refreshToken = req.optString(Const.KeyRefreshToken),
        )
        ui { provision(params) }
    }

    @JavascriptInterface
    override fun getPropertyValues(request: String?) {
        val req = JSONObject(request!!)
        val nodeId = req.getString(Const.KeyNodeId)
        val address = req.getString(Const.KeyAddress)
        val port = req.getInt(Const.KeyPort)
        val pop = req.optString(Const.KeyPop)
        val securityType = req.optInt(Const.KeySecurityType, -1)
        val propertyCount = req.optInt(Const.KeyPropertyCount, -1)
        scope.launch {
            getPropertyValuesThenCallback(
                propertyCount, address, port, nodeId, pop, securityType, JSONObject().put(Const.KeyNodeId, nodeId)
            ) { jsApi.getPropertyValuesCallback(it.toString()) }
        }
    }

    @JavascriptInterface
    override fun setPropertyValues(request: String?) {
        val req = JSONObject(request!!)
        val nodeId = req.getString(Const.KeyNodeId)
        val address = req.getString(Const.KeyAddress)
        val port = req.getInt(Const.KeyPort)
        val data = req.getJSONObject(Const.KeyData)
        val pop = req.optString(Const.KeyPop)
        val securityType = req.optInt(Const.KeySecurityType, -1)
        scope.launch {
            setPropertyValuesAndReply(address, port, data, nodeId, pop, securityType, JSONObject().put(Const.KeyNodeId, nodeId))
        }
    }

    /**
     * Starts at once when recording is allowed; otherwise MainActivity asks and calls
     * [runMusicRhythm] on the grant.
     */
    @JavascriptInterface
    override fun startMusicRhythm(request: String?) {
        val devices = JSONObject(request!!).getJSONArray(Const.KeyData)
        fun JSONArray.ints() = IntArray(length()) { getInt(it) }
        mMusicDevices = (0 until devices.length()).map { i ->
            val d = devices.getJSONObject(i)
            MusicDevice(
                InetAddress.getByName(d.getString(Const.KeyUdpAddress)),
                d.getInt(Const.KeyPort),
                d.getJSONArray(Const.KeyHRange).ints(),
                d.getJSONArray(Const.KeySRange).ints(),
                d.getJSONArray(Const.KeyBRange).ints()
            )
        }
        ui { if (requestRecordPermission()) runMusicRhythm() }
    }

    /**
     * Colours the devices of the last [startMusicRhythm] from the microphone: each sample buffer's
     * main frequency picks the colour and its volume the brightness.
     */
    fun runMusicRhythm() {
        val devices = mMusicDevices
        val socket = DatagramSocket()
        mUdpSocket?.close()
        mUdpSocket = socket
        var seq = 0
        Recorder.start { samples ->
            val fft = Recorder.noise.fft(samples, FloatArray(samples.size + 2))
            val hsb = FloatArray(3)
            Color.colorToHSV(Utils.getMusicRhythmColorForFrequency(Utils.calcFrequency(fft), MUSIC_MAX_FREQ), hsb)
            val volume = Utils.calcVolume(samples)
            runBlocking { sendMusicRhythmPackets(devices, hsb, volume, socket, "%04x".format(seq++ and 0xFFFF)) }
            jsApi.musicRhythmCallback(JSONObject().put("hsb", JSONArray(hsb)).put("volume", volume).toString())
        }
    }

    /**
     * One datagram to [device]: JSON with the sequence number in hex and the colour in the
     * device's ranges.
     */
    fun sendMusicRhythmPacket(udpSocket: DatagramSocket, device: MusicDevice, hexSeq: String, hsb: IntArray) {
        val data = JSONObject().put("seq", hexSeq).put("h", hsb[0]).put("s", hsb[1]).put("b", hsb[2])
            .toString().toByteArray()
        udpSocket.send(DatagramPacket(data, data.size, device.address, device.port))
    }

    @JavascriptInterface
    override fun stopMusicRhythm() {
        Recorder.stop()
        mUdpSocket?.close()
        mUdpSocket = null
        jsApi.musicRhythmCallback(JSONObject().put(Const.KeyStopped, true).toString())
    }

    @JavascriptInterface
    override fun checkBle(ignore: String?) = ui {
        if (bluetoothAdapter(this).isEnabled) replyBluetooth(true) else gotoBle()
    }

    @JavascriptInterface
    @Synchronized
    override fun scanBleDevices(ignore: String?) {
        val act = activity ?: return
        stopScanBleDevices(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isPermissionGranted(act, Manifest.permission.BLUETOOTH_SCAN)) {
            ui { requestBleScanPermission() }
            return replyBleStopped()
        }
        val scanner = bluetoothAdapter(act).bluetoothLeScanner ?: return replyBleStopped()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (result.device.name != null) jsApi.scanBleDevicesCallback(MyBleScanned(result).toJson().toString())
            }
        }
        mBleScanCallback = callback
        scanner.startScan(callback)
        mBleScanTimer = Timer("BleScan").apply { schedule(StopScanTask { stopScanBleDevices(null) }, BLE_SCAN_TIMEOUT) }
    }

    @JavascriptInterface
    @Synchronized
    override fun stopScanBleDevices(ignore: String?) {
        mBleScanTimer?.cancel()
        mBleScanTimer = null
        val callback = mBleScanCallback ?: return
        mBleScanCallback = null
        activity?.let { bluetoothAdapter(it).bluetoothLeScanner?.stopScan(callback) }
        replyBleStopped()
    }

    private fun replyBleStopped() =
        jsApi.scanBleDevicesCallback(JSONObject().put(Const.KeyStopped, true).toString())

    @JavascriptInterface
    override fun bleDeviceConnect(request: String?) {
        val act = activity ?: return
        val req = JSONObject(request!!)
        stopScanBleDevices(null)
        val device = ESPProvisionManager.getInstance(act.applicationContext)
            .createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1)
        device.bluetoothDevice = bluetoothAdapter(act).getRemoteDevice(req.getString(Const.KeyIdentifier))
        device.deviceName = req.optString(Const.KeyName)
        device.proofOfPossession = req.optString(Const.KeyPop)
        ui { connectBleDevice(device) }
    }

    @JavascriptInterface
    override fun bleDeviceDisconnect(ignore: String?) = ui { disconnectBleDevice() }

    @JavascriptInterface
    override fun oauthLogin(type: String?) {
        val url = when (type) {
            Const.OAuthGitHubType -> RmConstants.OAuthGitHubUrl
            Const.OAuthGoogleType -> RmConstants.OAuthGoogleUrl
            else -> return
        }
        ui { UserOAuthLoginTask().oauthLogin(this, url) }
    }

    /**
     * Registers this phone's FCM token with the backend for the user; code -1 when there is no
     * token or the backend cannot be reached.
     */
    @JavascriptInterface
    override fun deviceToken(request: String?) {
        val userToken = JSONObject(request!!).getString(Const.KeyUserToken)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            scope.launch {
                val code = token?.let {
                    runCatching {
                        EspRainMakerApis.execute<UserPushNotificationResult>(UserPushNotificationTask(userToken, it)).code
                    }.getOrNull()
                } ?: -1
                jsApi.deviceTokenCallback(JSONObject().put(Const.KeyCode, code).put(Const.KeyToken, token).toString())
            }
        }
    }

    /**
     * MainActivity refreshes the page with an empty argument; a call from the page (with any
     * request, e.g. "{}") also clears the target page it reads.
     */
    @JavascriptInterface
    override fun getAppInfo(ignore: String?) {
        val act = activity ?: return
        val info = JSONObject()
            .put(Const.KeyAppVersionCode, BuildConfig.VERSION_CODE)
            .put(Const.KeyAppVersionName, BuildConfig.VERSION_NAME)
            .put(Const.KeyPlatform, "android")
            .put(Const.KeyOS, "Android")
            .put(Const.KeyOSVersion, Build.VERSION.RELEASE)
            .put(Const.KeyLanguage, Locale.getDefault().language)
            .put(Const.KeyWifiEnabled, act.applicationContext.getSystemService(WifiManager::class.java).isWifiEnabled)
            .put(Const.KeyLocationEnabled, !isLocationDisabled(act))
            .put(Const.KeyBluetoothEnabled, bluetoothAdapter(act).isEnabled)
            .put(Const.KeyNotificationEnable, NotificationManagerCompat.from(act).areNotificationsEnabled())
            .put(Const.KeyGoogleServicesAvailable, MainApp.getInstance().googleServiceEnabled)
            .put(Const.KeyCustomerId, RmConstants.CustomerId)
            .put(Const.KeyBaseUrl, RainMakerTask.BaseUrl)
            .put(Const.KeyOauthTokenUrl, RmConstants.OAuthTokenUrl)
            .put(Const.KeyOauthClientID, RmConstants.OAuthClientID)
            .put(Const.KeyOauthRedirectUrl, RmConstants.OAuthRedirectUrl)
            .put("targetPage", targetPage)
        if (!ignore.isNullOrEmpty()) targetPage = null
        act.getWifiInfo()?.let {
            info.put(Const.KeySSID, it.ssid).put(Const.KeyBSSID, it.bssid).put(Const.KeyIs5G, it.is5G)
                .put(Const.KeyIP, it.ip).put(Const.KeyGateway, it.gateway)
        }
        jsApi.getAppInfoCallback(info.toString())
    }

    @JavascriptInterface
    override fun openBrowser(url: String?) = ui { openBrowser(url!!) }

    @JavascriptInterface
    override fun scanQR(ignore: String?) = ui { gotoScanQR() }

    @JavascriptInterface
    override fun openThirdPartyWebPage(url: String?) = ui {
        startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", url))
    }

    @JavascriptInterface
    override fun scanLocalNodes(ignore: String?) {
        EspLocalManager.startDiscoverLocalNodes(object : LocalNodeListener {
            override fun onNodeFound(node: LocalNode) {
                val attributes = JSONObject()
                node.attributes.forEach { (k, v) -> attributes.put(k, v) }
                jsApi.scanLocalNodesCallback(
                    JSONObject().put(Const.KeyName, node.name).put(Const.KeyAddress, node.address.hostAddress)
                        .put(Const.KeyPort, node.port).put(Const.KeyNodeId, node.nodeId)
                        .put(Const.KeySecurityType, node.securityType).put(Const.KeyPropertyCount, node.propertyCount)
                        .put("attributes", attributes).toString()
                )
            }

            override fun onError(e: Exception) {
                jsApi.scanLocalNodesCallback(
                    JSONObject().put(Const.KeyStopped, true).put(Const.KeyMessage, e.message).toString()
                )
            }
        })
    }

    @JavascriptInterface
    override fun stopScanLocalNodes(ignore: String?) {
        EspLocalManager.stopDiscoverLocalNodes()
        jsApi.scanLocalNodesCallback(JSONObject().put(Const.KeyStopped, true).toString())
    }

    /**
     * Tells the page that a mailto: link found no mail app ([result] is "noEmailApp").
     */
    fun sendEmail(result: String) = jsApi.sendEmailBack(JSONObject().put(Const.KeyResult, result).toString())

    @JavascriptInterface
    fun getPermissions(ignore: String?) {
        val act = activity ?: return
        fun granted(vararg permissions: String) = permissions.all { isPermissionGranted(act, it) }
        val json = JSONObject()
            .put(Const.SettingsLocation, granted(Manifest.permission.ACCESS_FINE_LOCATION))
            .put(Const.SettingsBluetooth, granted(*bluetoothPermissions))
            .put(Const.SettingsWifi, granted(*wifiPermissions))
            .put(Const.SettingsNotification, NotificationManagerCompat.from(act).areNotificationsEnabled())
            .put("camera", granted(Manifest.permission.CAMERA))
            .put("record", granted(Manifest.permission.RECORD_AUDIO))
        jsApi.getPermissionsCallback(json.toString())
    }

    /**
     * Bluetooth permission; MainActivity answers with getPermissionsCallback and [handleBluetoothState].
     */
    @JavascriptInterface
    fun requestBluetoothPermissions(ignore: String?) = ui {
        ActivityCompat.requestPermissions(this, bluetoothPermissions, REQUEST_CODE_BLUETOOTH_PERMISSION)
    }

    /**
     * Starts the chain: location permission, location settings, wifi permission, wifi settings,
     * then getPermissionsCallback.
     */
    @JavascriptInterface
    fun requestLocationPermissions(ignore: String?) = ui {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_CODE_LOCATION_PERMISSION
        )
    }

    @Suppress("DEPRECATION")
    fun openLocationSettings() = ui {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SERVICE_REQUEST_CODE)
    }

    fun requestWifiPermissions() = ui {
        ActivityCompat.requestPermissions(this, wifiPermissions, REQUEST_CODE_WIFI_PERMISSION)
    }

    @Suppress("DEPRECATION")
    fun openWifiSettings() = ui {
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SERVICE_REQUEST_CODE)
    }

    /**
     * Asks to turn Bluetooth on when it is off and may be; otherwise tells the page its state.
     */
    @Suppress("DEPRECATION")
    fun handleBluetoothState(adapter: BluetoothAdapter?) {
        val act = activity ?: return
        if (adapter != null && !adapter.isEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                isPermissionGranted(act, Manifest.permission.BLUETOOTH_CONNECT))
        ) {
            ui { startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST_CODE) }
        } else {
            replyBluetooth(adapter?.isEnabled == true)
        }
    }

    fun handleBluetoothResult(resultCode: Int) = replyBluetooth(resultCode == Activity.RESULT_OK)

    private fun replyBluetooth(enabled: Boolean) = jsApi.systemSettingsCallback(
        JSONObject().put(Const.KeyRequest, Const.SettingsBluetooth).put(Const.KeyEnabled, enabled).toString()
    )

    /**
     * Picks an image; the answer is openAlbumCallback with the image as a data URL.
     */
    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun openAlbum(ignore: String?) = ui {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PERMISSION_REQUEST_CODE)
    }

    fun handleImgResult(resultCode: Int, data: Intent?) {
        val resolver = activity?.contentResolver ?: return
        val uri = data?.data.takeIf { resultCode == Activity.RESULT_OK }
        scope.launch {
            val bytes = uri?.let { resolver.openInputStream(it)?.use { s -> s.readBytes() } }
            jsApi.openAlbumCallback(imageJson(uri?.let { resolver.getType(it) }, bytes))
        }
    }

    /**
     * Takes a photo (asking for the camera first when needed); the answer is openCameraCallback
     * with the camera's picture as a JPEG data URL.
     */
    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun openCamera(ignore: String?) = ui {
        if (isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
        }
    }

    @Suppress("DEPRECATION", "UNUSED_PARAMETER")
    fun cameraImgResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bitmap = data?.extras?.get("data") as? Bitmap
        val bytes = bitmap?.takeIf { resultCode == Activity.RESULT_OK }?.let {
            ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) }.toByteArray()
        }
        jsApi.openCameraCallback(imageJson("image/jpeg", bytes))
    }

    private fun imageJson(mime: String?, bytes: ByteArray?) = JSONObject()
        .put(Const.KeyResult, bytes != null)
        .put(Const.KeyUrl, bytes?.let { "data:$mime;base64," + Base64.getEncoder().encodeToString(it) })
        .toString()

    /**
     * Saves a file the page hands over in Base64 where the user picks; the answer is exportCallback.
     */
    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun export(request: String?) {
        val req = JSONObject(request!!)
        decodedBytes = Base64.getMimeDecoder().decode(req.getString(Const.KeyData))
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(req.optString(Const.KeyType, EXCEL_MIME))
            .putExtra(Intent.EXTRA_TITLE, req.optString(Const.KeyName, "export.xls"))
        ui { startActivityForResult(intent, REQUEST_CODE_SAVE_EXCEL) }
    }

    fun exportCallback(result: String) = jsApi.exportCallback(JSONObject().put(Const.KeyResult, result).toString())

    @JavascriptInterface
    fun openBatterySetting(ignore: String?) = ui { openBatterySetting() }
}
