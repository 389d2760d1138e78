/*
 * Each test starts MainActivity under Robolectric and takes the AppAPi object that the activity
 * registered on its WebView. It calls the bridge methods directly with JSON text and reads the
 * argument that the page's callback received. Screens the bridge opens for a result, and the
 * permission requests it makes, are answered by hand through ShadowActivity (receiveResult,
 * onRequestPermissionsResult), so each step of a chain is driven in order. Tests that need the
 * backend start a CloudStandIn and point EspRainMakerApis at it before starting the activity. The
 * cloud and every started activity are shut down after each test.
 */
package com.caldato.beixing.web

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.caldato.beixing.AppTest
import com.caldato.beixing.BuildConfig
import com.caldato.beixing.consts.RmConstants
import com.caldato.beixing.main.MainActivity
import com.caldato.beixing.main.ThirdPartyLoginActivity
import com.caldato.beixing.main.WebViewActivity
import com.caldato.beixing.res.R
import com.caldato.beixing.web.impl.AppAPi
import com.caldato.beixing.web.iter.IJsApi
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.lib.task.request.user.UserLoginTask
import com.espressif.rainmaker.lib.task.result.user.UserLoginResult
import com.espressif.rainmaker.stub.CloudStandIn
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The page's calls on the `RainMaker` bridge, made as the page makes them, and the answers the
 * page gets back.
 */
class BridgeTest : AppTest() {
    /**
     * Null unless the test called startCloud; in that case stop() has no server to shut down.
     */
    private var cloud: CloudStandIn? = null
    /**
     * Every controller made by start() is kept, so stop() can run onDestroy on each activity even
     * when an assertion failed midway.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun stop() {
        cloud?.stop()
        controllers.forEach { it.destroy() }
    }

    /**
     * Starts the HTTP server, keeps it in cloud for teardown and makes its base URL the library's;
     * tests call this before start().
     */
    private fun startCloud() = CloudStandIn().start().also {
        cloud = it
        EspRainMakerApis.init(it.baseUrl)
    }

    /**
     * setup() runs the activity through create, start and resume. The bridge is taken from the
     * interfaces the shadow WebView recorded, so tests call it on the test thread instead of from
     * JavaScript. The optional intent carries extras such as targetUrl.
     */
    private fun start(intent: Intent? = null): Pair<MainActivity, AppAPi> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it }.get()
        return activity to shadowOf(activity.webView).getJavascriptInterface("RainMaker") as AppAPi
    }

    private val Activity.webView get() = findViewById<WebView>(R.id.webView)

    @Test
    fun dataIsSavedLoadedAndDeletedByKeyAndAMissingKeyLoadsNull() {
        val (activity, bridge) = start()
        // The second save of key a replaces the first; the load then answers every key asked for,
        // with null for one never saved.
        bridge.saveData("""{"key":"a","value":"1"}""")
        bridge.saveData("""{"key":"a","value":"2"}""")
        bridge.saveData("""{"key":"b","value":"x"}""")
        bridge.loadData("""{"keys":["a","b","nope"]}""")
        assertEquals("""{"values":{"a":"2","b":"x","nope":null}}""", activity.awaitPageCall("loadDataCallback"))
        // Deleting a leaves b untouched, so only a turns null.
        bridge.deleteData("""{"keys":["a"]}""")
        bridge.loadData("""{"keys":["a","b"]}""")
        assertEquals("""{"values":{"a":null,"b":"x"}}""", activity.awaitPageCall("loadDataCallback"))
    }

    @Test
    fun httpRequestAnswersStatusAndBodyWithTheNodeIdOrMinusOneWhenRefused() {
        val base = startCloud().baseUrl
        val (activity, bridge) = start()
        // Adds the callback name and nodeId 7 to each request. The callback name is also the page
        // function whose argument is awaited, and every answer must echo nodeId 7.
        fun call(callback: String, request: JSONObject): JSONObject {
            bridge.httpRequest(request.put("callback", callback).put("nodeId", 7).toString())
            return JSONObject(activity.awaitPageCall(callback)).also { assertEquals(7, it.getInt("nodeId")) }
        }
        val credentials = JSONObject().put("user_name", "ann@home.test").put("password", "pw")
        // The body goes as JSON text inside the request, while the answer's body comes back
        // parsed, so accesstoken is read as an object field.
        val login = call("login", JSONObject().put("url", "$base/v1/login").put("method", "post").put("body", "$credentials"))
        assertEquals(200, login.getInt("code"))
        val token = login.getJSONObject("body").getString("accesstoken")
        fun user(callback: String, token: String) =
            call(callback, JSONObject().put("url", "$base/v1/user").put("headers", JSONObject().put("Authorization", token)))
        assertEquals("ann@home.test", user("user", token).getJSONObject("body").getString("user_name"))
        // A wrong token sent as Authorization gives the server's 401, with status failure in the
        // body.
        val refused = user("wrongToken", "wrong")
        assertEquals(401, refused.getInt("code"))
        assertEquals("failure", refused.getJSONObject("body").getString("status"))

        // ServerSocket(0) takes a free port and closes it, so nothing listens there; the refused
        // request answers code -1 instead of failing.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(-1, call("noServer", JSONObject().put("url", "http://127.0.0.1:$port/")).getInt("code"))
    }

    @Test
    fun appInfoTellsWifiBackendOAuthAndTheTargetPageOnce() {
        val wifi = app.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("home")
            shadowOf(it).setBSSID("aa:bb:cc:dd:ee:ff")
            shadowOf(it).setNetworkId(1)
            shadowOf(it).setFrequency(5180)
        })
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0500a8c0 })
        val base = startCloud().baseUrl
        // as NotificationWorker opens the app
        val (activity, bridge) = start(Intent(app, MainActivity::class.java).putExtra("targetUrl", "/history"))

        bridge.getAppInfo("{}")
        val info = JSONObject(activity.awaitPageCall("getAppInfoCallback"))
        assertEquals("/history", info.getString("targetPage"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("appVersionName"))
        assertEquals(base, info.getString("baseUrl"))
        assertEquals(RmConstants.OAuthRedirectUrl, info.getString("oauthRedirectUrl"))
        assertEquals(listOf("home", "aa:bb:cc:dd:ee:ff", "192.168.0.5"), listOf("ssid", "bssid", "ip").map { info.getString(it) })
        assertTrue(info.getBoolean("is5G"))
        // targetPage is handed over only once; the second answer lacks it.
        bridge.getAppInfo("{}")
        assertFalse(JSONObject(activity.awaitPageCall("getAppInfoCallback")).has("targetPage"))
    }

    @Test
    fun settingsBluetoothAndThePermissionChainAnswerThePage() {
        val (activity, bridge) = start()
        val shadow = shadowOf(activity)
        // systemSettings with wifi opens the Wi-Fi settings screen for a result.
        bridge.systemSettings("wifi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.nextStartedActivityForResult.intent.action)

        // With the adapter off, checkBle answers enabled false and asks to enable Bluetooth. An OK
        // result on that request makes a second answer with enabled true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        bridge.checkBle("{}")
        assertEquals("""{"request":"bluetooth","enabled":false}""", activity.awaitPageCall("systemSettingsCallback"))
        val enable = shadow.nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        shadow.receiveResult(enable, Activity.RESULT_OK, null)
        assertEquals("""{"request":"bluetooth","enabled":true}""", activity.awaitPageCall("systemSettingsCallback"))

        // location permission -> location settings -> wifi permission -> wifi settings -> permissions
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each round answers the last permission request as granted (an IntArray of zeros,
        // PERMISSION_GRANTED being 0). It then expects the named settings screen to open for a
        // result and cancels it.
        bridge.requestLocationPermissions("{}")
        for (settings in listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_WIFI_SETTINGS)) {
            val asked = shadow.lastRequestedPermission
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size)
            )
            val opened = shadow.nextStartedActivityForResult.intent
            assertEquals(settings, opened.action)
            shadow.receiveResult(opened, Activity.RESULT_CANCELED, null)
        }
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadow.lastRequestedPermission.requestedPermissions.toList())
        // Grants given only through onRequestPermissionsResult do not change what the shadow app
        // holds, so only location, granted by grantPermissions above, reads true.
        val granted = JSONObject(activity.awaitPageCall("getPermissionsCallback"))
        assertEquals(listOf(true, false, false), listOf("location", "wifi", "bluetooth").map { granted.getBoolean(it) })
    }

    @Test
    fun scanWifiAsksForLocationFirstAndThenScans() {
        val wifi = app.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("home", "aa:bb", "[ESS]", -50, 2412)))
        val (activity, bridge) = start()
        // Without location permission, scanWifi asks for ACCESS_FINE_LOCATION and answers nothing
        // yet; after the grant, the same call scans and answers.
        bridge.scanWifi("{}")
        idle()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(shadowOf(activity.webView).lastEvaluatedJavascript.startsWith("scanWifiCallback"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.scanWifi("{}")
        val results = JSONObject(activity.awaitPageCall("scanWifiCallback")).getJSONArray("results")
        assertEquals("home", results.getJSONObject(0).getString("ssid"))
    }

    @Test
    fun oauthLoginOpensTheProviderAndTheRedirectHandsTheCodeToThePage() {
        val (activity, bridge) = start()
        bridge.oauthLogin("github")
        assertEquals(RmConstants.OAuthGitHubUrl, shadowOf(app).nextStartedActivity.dataString)
        bridge.oauthLogin("google")
        assertEquals(RmConstants.OAuthGoogleUrl, shadowOf(app).nextStartedActivity.dataString)

        // A VIEW intent with the BROWSABLE category for the redirect URL must resolve through the
        // manifest to ThirdPartyLoginActivity. Creating that activity with it hands the code query
        // value to the page of the MainActivity that is still running.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("rainmaker://com.caldato.beixing/success?code=abc"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = app.packageManager.resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(ThirdPartyLoginActivity::class.java.name, handler.name)
        Robolectric.buildActivity(ThirdPartyLoginActivity::class.java, redirect).create()
        assertEquals("""{"code":"abc"}""", activity.awaitPageCall("oauthLoginCallback"))
    }

    @Test
    fun deviceTokenRegistersTheFcmTokenForTheUser() {
        val userToken = startCloud().let {
            // A login at the cloud server gives the user token that deviceToken sends along with
            // the FCM token.
            EspRainMakerApis.execute<UserLoginResult>(UserLoginTask("ann@home.test", "pw")).accessToken!!
        }
        // the app ships no google-services values: these stand for them
        FirebaseApp.initializeApp(
            app, FirebaseOptions.Builder().setApplicationId("1:42:android:1").setApiKey("key")
                .setProjectId("project").setGcmSenderId("42").build()
        )
        // a token FirebaseMessaging got earlier, in its own store: no network is needed
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        @Suppress("DEPRECATION")
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val stored = JSONObject().put("token", "fcm-1").put("appVersion", "$version").put("timestamp", System.currentTimeMillis())
        // The entry's key carries sender id 42 from the options above, and appVersion is the
        // installed versionCode.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|42|*", "$stored").commit()

        val (activity, bridge) = start()
        bridge.deviceToken("""{"userToken":"$userToken"}""")
        assertEquals("""{"code":200,"token":"fcm-1"}""", activity.awaitPageCall("deviceTokenCallback", 10_000))
    }

    @Test
    fun albumCameraAndExportAnswerThroughTheActivityResults() {
        val (activity, bridge) = start()
        val shadow = shadowOf(activity)
        val image = Uri.parse("content://pictures/1")
        // Reading the picked URI yields bytes 1, 2, 3, whose base64 is AQID, so the answer must be
        // a data URL of exactly those bytes.
        shadowOf(activity.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        bridge.openAlbum("{}")
        val pick = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        assertTrue(JSONObject(activity.awaitPageCall("openAlbumCallback")).getString("url").endsWith(";base64,AQID"))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        bridge.openCamera("{}")
        val shot = shadow.nextStartedActivityForResult.intent
        // The camera result carries a bitmap in the data extra; the answer is that bitmap as a
        // JPEG data URL.
        shadow.receiveResult(shot, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)))
        assertTrue(JSONObject(activity.awaitPageCall("openCameraCallback")).getString("url").startsWith("data:image/jpeg;base64,"))

        val file = Uri.parse("content://documents/1")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        // aGVsbG8= is base64 for hello. The save dialog is titled with name, and once a file URI
        // comes back, the decoded bytes are written to that URI's stream.
        bridge.export("""{"data":"aGVsbG8=","name":"hello.txt","type":"text/plain"}""")
        val save = shadow.nextStartedActivityForResult.intent
        assertEquals("hello.txt", save.getStringExtra(Intent.EXTRA_TITLE))
        shadow.receiveResult(save, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("""{"result":"success"}""", activity.awaitPageCall("exportCallback"))
        assertEquals("hello", written.toString())
    }

    @Test
    fun linksPagesBackKeyAndFinish() {
        val (activity, bridge) = start()
        val started = shadowOf(app)
        // openBrowser hands the URL on to another app with its data unchanged.
        bridge.openBrowser("http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9/", started.nextStartedActivity.dataString)
        val client = shadowOf(activity.webView).webViewClient
        // A minimal request; mainFrame false marks a load inside a frame.
        fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        fun open(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        // tel: goes to the dialer with ACTION_DIAL, and a Drive link is opened outside as VIEW;
        // true means the WebView itself loads neither.
        for ((url, action) in listOf("tel:123" to Intent.ACTION_DIAL, "https://drive.google.com/d/1" to Intent.ACTION_VIEW)) {
            assertTrue(open(url))
            val intent = started.nextStartedActivity
            assertEquals(listOf(action, url), listOf(intent.action, intent.dataString))
        }
        // With no mail app to take mailto under Robolectric, the page is told noEmailApp.
        assertTrue(open("mailto:ann@home.test"))
        assertEquals("""{"result":"noEmailApp"}""", activity.awaitPageCall("sendEmailBack"))

        // a third-party page: its own WebView, file chooser and downloads
        bridge.openThirdPartyWebPage("http://127.0.0.1:9/docs/")
        // The started intent is replayed into WebViewActivity, so the activity gets the URL as a
        // real start would give it.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, started.nextStartedActivity).setup().get()
        val page = shadowOf(web.webView)
        assertEquals("http://127.0.0.1:9/docs/", page.lastLoadedUrl)
        // a frame loads its own page, and a tel: link goes to the app for it, not into the page
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web.webView, request("http://127.0.0.1:9/ad", false)))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web.webView, request("tel:123")))
        assertEquals(listOf(Intent.ACTION_VIEW, "tel:123"), shadowOf(web).nextStartedActivity.run { listOf(action, dataString) })
        // The tel: link did not navigate the page away.
        assertEquals("http://127.0.0.1:9/docs/", page.lastLoadedUrl)
        // (the picked file's parsing needs the platform's WebView, which Robolectric lacks)
        assertTrue(page.webChromeClient.onShowFileChooser(web.webView, {}, null))
        val chooser = shadowOf(web).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        page.downloadListener.onDownloadStart("http://127.0.0.1:9/docs/b.pdf", null, null, "application/pdf", 3)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The download listener enqueues exactly one DownloadManager request for the PDF.
        assertEquals(1, downloads.requestCount)

        // Back is passed to the page, which gets onBackPressed with {}; closing is left to the
        // page's finish call below.
        activity.onBackPressed()
        assertEquals("{}", activity.awaitPageCall("onBackPressed"))
        bridge.finish("{}")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageDefinesEveryFunctionTheAppCalls() {
        val page = app.assets.open("web/index.html").bufferedReader().readText()
        // declaredMethods lists only methods declared on IJsApi itself. Each name must appear in
        // index.html quoted or as a function declaration, and the name is the failure message, so
        // a missing function is named.
        for (name in IJsApi::class.java.declaredMethods.map { it.name }) {
            assertTrue(name, "'$name'" in page || "function $name(" in page)
        }
    }
}
