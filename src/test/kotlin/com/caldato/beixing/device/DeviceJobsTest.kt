/*
 * These tests drive the JavaScript bridge (AppAPi) of a real MainActivity under Robolectric and
 * check what the page is told. The PageCalls shadow records every script sent to the WebView.
 * page() decodes the Base64 JSON argument of each call to one function and polls through until()
 * until a condition on the whole list holds. Each test gets a freshly set-up activity in
 * startPage. resetDevices destroys it, clears ESPDevice's static claimRequired and wifiNetworks,
 * and stops any cloud that provision() started, so no test sees another's state.
 */
package com.caldato.beixing.device

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.media.AudioRecord
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.budiyev.android.codescanner.CodeScannerView
import com.caldato.beixing.AppTest
import com.caldato.beixing.ext.bluetoothAdapter
import com.caldato.beixing.main.MainActivity
import com.caldato.beixing.main.ScanQRActivity
import com.caldato.beixing.res.R
import com.caldato.beixing.web.impl.AppAPi
import com.espressif.local_control.LocalCtrlDeviceStandIn
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.lib.task.request.user.UserFetchesDetailsTask
import com.espressif.rainmaker.lib.task.request.user.UserLoginTask
import com.espressif.rainmaker.lib.task.result.user.UserFetchesDetailsResult
import com.espressif.rainmaker.lib.task.result.user.UserLoginResult
import com.espressif.rainmaker.stub.CloudStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowWebView

/** Issue 6: the device jobs of the bridge, run through MainActivity against the stand-in devices. */
@Config(shadows = [DeviceJobsTest.PageCalls::class, DeviceJobsTest.Mic::class])
class DeviceJobsTest : AppTest() {

    /** The WebView, keeping every script the page is sent (the jobs answer several times). */
    @Implements(WebView::class)
    class PageCalls : ShadowWebView() {
        /**
         * A copy-on-write list, so the filtering in page() works on a snapshot and cannot throw
         * ConcurrentModificationException if a script is appended while it runs.
         */
        val scripts = CopyOnWriteArrayList<String>()

        /**
         * Replaces WebView.evaluateJavascript. It records the script and then delegates to
         * ShadowWebView, so lastEvaluatedJavascript, which awaitPageCall in AppTest reads, is
         * still kept.
         */
        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    /**
     * The microphone, hearing a 440 Hz tone. Robolectric's own AudioRecord shadow sizes float
     * buffers at 2 bytes a sample, a size AudioRecord then refuses for 4-byte floats.
     */
    @Implements(AudioRecord::class)
    class Mic {
        /**
         * Replaces the native float read. It fills exactly size samples of a sine with amplitude
         * 0.5. The step is 2π·440/44100 ≈ 0.0627 rad a sample, about 100 samples a period. The
         * phase restarts at zero on each read, and the 20 ms sleep paces the reads.
         */
        @Implementation
        fun native_read_in_float_array(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            val step = 2 * PI * 440 / 44100
            for (i in 0 until size) data[offset + i] = (0.5 * sin(step * i)).toFloat()
            return size
        }

        companion object {
            @JvmStatic
            @Implementation
            fun native_get_min_buff_size(rate: Int, channels: Int, format: Int) = 4096
        }
    }

    /**
     * Built once per test instance but set up only in startPage. The activity getter reads the
     * controller on each use.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private lateinit var bridge: AppAPi
    private lateinit var scripts: MutableList<String>
    /**
     * Set only by provision(). resetDevices stops it only when a test started one.
     */
    private var cloud: CloudStandIn? = null

    @Before
    fun startPage() {
        // setup() takes the activity through create, start and resume, which loads the page and
        // registers the bridge under the name "RainMaker".
        val webView = controller.setup().get().findViewById<WebView>(R.id.webView)
        bridge = shadowOf(webView).getJavascriptInterface("RainMaker") as AppAPi
        // The cast holds only because @Config installs PageCalls as the WebView shadow.
        scripts = (shadowOf(webView) as PageCalls).scripts
    }

    @After
    fun resetDevices() {
        controller.pause().stop().destroy()
        // ESPDevice's flags and Wi-Fi table are static and outlive the test, so they are reset
        // here to their defaults.
        ESPDevice.claimRequired = false
        ESPDevice.wifiNetworks.clear()
        cloud?.stop()
    }

    /**
     * Polls done for up to 15 s. Each round advances the main looper by 50 ms and sleeps 20 ms of
     * real time, so work on other threads can post back. what() is built only when the check
     * fails.
     */
    private fun until(what: () -> String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no ${what()}" }
            idle(50)
            Thread.sleep(20)
        }
    }

    /** The page's calls of [function] (their JSON), once they satisfy [done]. */
    private fun page(function: String, done: (List<JSONObject>) -> Boolean = { it.isNotEmpty() }): List<JSONObject> {
        // Decodes every matching script again on each poll. The argument sits between "('" and
        // "')".
        fun calls() = scripts.filter { it.startsWith("$function('") }
            .map { JSONObject(String(Base64.getDecoder().decode(it.substringAfter("('").substringBefore("')")))) }
        // done sees the whole list, so callers can wait for the n-th call with a size check. The
        // result is read again after the wait.
        until({ "$function: ${calls()}" }) { done(calls()) }
        return calls()
    }

    @Test
    fun bleScanReportsNamedDevicesUntilStopped() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val adapter = bluetoothAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        // One advertisement record, given to both devices.
        val adv = byteArrayOf(2, 1, 6, 15, -1, 0xE5.toByte(), 2) + "Novc".toByteArray() + byteArrayOf(0, 1, 0, 2, 3, 4, 11, 5)
        // The second device has no name. The single() below shows that only the named device
        // reaches the page.
        for ((address, name) in listOf("AA:BB:CC:DD:EE:01" to "Nova-1", "AA:BB:CC:DD:EE:02" to null)) {
            val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0))
        }
        bridge.scanBleDevices("{}")
        assertEquals(
            """{"name":"Nova-1","identifier":"AA:BB:CC:DD:EE:01","rssi":-60,"deviceVersion":99,"customerId":1,""" +
                """"deviceType":2,"deviceCode":3,"deviceExtraCode":4,"deviceReserve0":11,"deviceReserve1":5,""" +
                """"zeroConfig":true,"litemesh":true,"childNode":true,"parentNode":false}""",
            page("scanBleDevicesCallback").single().toString()
        )
        bridge.stopScanBleDevices("{}")
        // Stopping sends a second callback flagged stopped and leaves the scanner with no
        // registered callbacks.
        assertTrue(page("scanBleDevicesCallback") { it.size == 2 }[1].getBoolean("stopped"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun bleDeviceConnectionReachesThePage() {
        bridge.bleDeviceConnect("""{"identifier":"AA:BB:CC:DD:EE:01","name":"PROV_1","pop":"abcd1234"}""")
        // The first deviceConnectionCallback carries the connected event. The one after
        // disconnecting is the second call.
        assertEquals(ESPConstants.EVENT_DEVICE_CONNECTED, page("deviceConnectionCallback").single().getInt("status"))
        bridge.bleDeviceDisconnect("{}")
        assertEquals(ESPConstants.EVENT_DEVICE_DISCONNECTED, page("deviceConnectionCallback") { it.size == 2 }[1].getInt("status"))
    }

    @Test
    fun scannedDeviceCodeConnectsTheDeviceAndOtherCodesFail() {
        // These set the scanner screen's preconditions: camera permission, location on, Bluetooth
        // on, and media info for any MediaPlayer source under Robolectric.
        shadowOf(app).grantPermissions(CAMERA)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(bluetoothAdapter(app)).setEnabled(true)
        // Asks the bridge for a scan, runs the looper, and drains the started activities until the
        // ScanQRActivity intent. It then builds that screen from the same intent, so the result
        // can later be matched to the request.
        fun scanner(): Pair<Intent, ScanQRActivity> {
            bridge.scanQR("{}")
            idle()
            val intent = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                .first { it.component?.className == ScanQRActivity::class.java.name }
            return intent to Robolectric.buildActivity(ScanQRActivity::class.java, intent).setup().get()
        }
        // A v1 BLE code is expected to answer 200 and connect the device. A non-JSON text is
        // expected to answer 600.
        for ((code, status) in listOf("""{"ver":"v1","name":"PROV_1","pop":"abcd1234","transport":"ble"}""" to 200, "hello" to 600)) {
            val (intent, qr) = scanner()
            qr.findViewById<CodeScannerView>(R.id.scannerView).decoded(code)
            until({ "QR screen end" }) { qr.isFinishing }
            // Hands the screen's result code back to MainActivity as the platform would, keyed by
            // the original intent.
            shadowOf(activity).receiveResult(intent, shadowOf(qr).resultCode, null)
            assertEquals(status, page("scanQRCallback").last().getInt("status"))
            // Drops this round's callbacks, so last() in the next round sees only its own answer.
            scripts.removeIf { it.startsWith("scanQRCallback") }
        }
        assertEquals(ESPConstants.EVENT_DEVICE_CONNECTED, page("deviceConnectionCallback").single().getInt("status"))
        // The last code scanned was the failing one, and it leaves the error page as the target.
        assertEquals("/basedetails?error=true", AppAPi.targetPage)
        val qr = scanner().second
        // Each button sets its own target page. After the clicks the screen is finishing.
        for ((button, target) in listOf(R.id.snContainer to "/snentercode", R.id.addManuallyContainer to "/addDevice", R.id.backButton to "/basedetails")) {
            qr.findViewById<View>(button).performClick()
            assertEquals(target, AppAPi.targetPage)
        }
        assertTrue(qr.isFinishing)
        // with Bluetooth off no device can be found: the screen ends at once and the page hears 600
        shadowOf(bluetoothAdapter(app)).setEnabled(false)
        // With Bluetooth off the screen finishes during setup, before any code is decoded.
        val (intent, off) = scanner()
        assertTrue(off.isFinishing)
        shadowOf(activity).receiveResult(intent, shadowOf(off).resultCode, null)
        assertEquals(600, page("scanQRCallback").last().getInt("status"))
    }

    /** Connects a stand-in device, provisions it for a user of the cloud stand-in; returns it and the page's codes. */
    private fun provision(request: String): Pair<ESPDevice, List<JSONObject>> {
        // Kept in cloud so resetDevices stops it. The API client is pointed at its base URL.
        cloud = CloudStandIn().start().also { EspRainMakerApis.init(it.baseUrl) }
        val token = EspRainMakerApis.execute<UserLoginResult>(UserLoginTask("ann@home.test", "pw")).accessToken!!
        val userId = EspRainMakerApis.execute<UserFetchesDetailsResult>(UserFetchesDetailsTask(token)).userId
        val device = ESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1)
        device.deviceName = "PROV_1"
        // Connects directly through the activity, bypassing the bridge, then waits for the
        // connection callback before provisioning.
        activity.connectBleDevice(device)
        page("deviceConnectionCallback")
        val req = JSONObject(request).put("ssid", "home").put("password", "pw1").put("userToken", token).put("userId", userId)
        bridge.provision(req.toString())
        // Waits for an ending status. Anything below 2000 (such as 1205) ends it, and so does
        // 2300. Codes like 2010 or 2202 keep waiting.
        val calls = page("provisionCallback") { it.lastOrNull()?.getInt("status")?.let { s -> s < 2000 || s == 2300 } == true }
        assertEquals(userId, device.userId)
        return device to calls
    }

    private fun List<JSONObject>.statuses() = map { it.getInt("status") }

    @Test
    fun provisioningWithoutClaimSendsMeshAndBoxDataThenWifiThenBindsTheNode() {
        // Registers the network the request names, so joining Wi-Fi succeeds. The Wi-Fi failure
        // test leaves this table empty.
        ESPDevice.wifiNetworks["home"] = "pw1"
        val (device, calls) = provision(
            """{"claiming":false,"meshId":7,"ssidSA":"mesh","passwordSA":"mpw","random":42,"isBox":true,"user_name":"ann","refreshtoken":"r1"}"""
        )
        // The whole order of statuses is fixed here, including the repeated 2010.
        assertEquals(listOf(2100, 2010, 2010, 2202, 2203, 2204, 2300), calls.statuses())
        assertEquals(device.nodeId, calls.last().getString("nodeId"))
        assertEquals("PROV_1", calls.last().getString("deviceName"))
        assertEquals("home", device.wifiSsid)
        // The request's meshId, ssidSA, passwordSA and random arrive under "rainmaker-litemesh" as
        // meshId, ssid, password and random. user_name and refreshtoken arrive under "user_token".
        assertEquals("""{"meshId":7,"password":"mpw","ssid":"mesh","random":42}""", device.customData["rainmaker-litemesh"])
        assertEquals("""{"user_name":"ann","refreshtoken":"r1"}""", device.customData["user_token"])
    }

    @Test
    fun provisioningWithClaimPassesTheChunkedCsrAndCertificate() {
        // The device now demands claiming, which adds 2005 ahead of the other statuses.
        ESPDevice.claimRequired = true
        ESPDevice.wifiNetworks["home"] = "pw1"
        val (device, calls) = provision("""{"claiming":true}""")
        assertEquals(listOf(2005, 2100, 2202, 2203, 2204, 2300), calls.statuses())
        // the device holds the whole certificate the cloud made from the whole CSR
        val cert = JSONObject(device.certificate!!).getString("certificate")
        // The certificate must exceed two chunks, so the transfer took several chunks. In this
        // PEM, drop(1) removes the header line and dropLast(2) removes the footer and the empty
        // string after the final newline.
        assertTrue(cert.length > 2 * ESPDevice.claimChunkSize)
        val csr = String(Base64.getMimeDecoder().decode(cert.lines().drop(1).dropLast(2).joinToString("")))
        // The body decodes to JSON whose CSR is longer than one chunk and still ends with its END
        // marker, so it arrived whole.
        assertTrue(JSONObject(csr).getString("csr").length > ESPDevice.claimChunkSize)
        assertTrue(JSONObject(csr).getString("csr").endsWith("-----END CERTIFICATE REQUEST-----\n"))
    }

    @Test
    fun claimingAskedOfADeviceThatCannotClaimStillMapsTheUserAndBindsTheNode() {
        ESPDevice.wifiNetworks["home"] = "pw1"
        val (device, calls) = provision("""{"claiming":true}""")
        // With claimRequired left false, claiming:true produces no 2005 and still ends with 2300
        // and a node id.
        assertEquals(listOf(2100, 2202, 2203, 2204, 2300), calls.statuses())
        assertEquals(device.nodeId, calls.last().getString("nodeId"))
    }

    @Test
    fun provisioningStopsQuietlyOnceTheDeviceIsDisconnected() {
        activity.connectBleDevice(ESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1))
        bridge.provision("""{"ssid":"home","password":"pw1","userToken":"t","userId":"u"}""")
        bridge.bleDeviceDisconnect("{}")
        // Runs two seconds of the main looper after disconnecting. The page must get no
        // provisionCallback at all.
        idle(2000)
        assertTrue(scripts.none { it.startsWith("provisionCallback") })
    }

    @Test
    fun provisioningReportsTheDevicesWifiFailure() {
        val (_, calls) = provision("""{"claiming":false}""")
        // No network is registered, so the flow stops at 1205 after 2203.
        assertEquals(listOf(2100, 2202, 2203, 1205), calls.statuses())
    }

    /**
     * NsdManager cannot discover here: the test plays the platform, handing MDNSManager's own
     * discovery and resolve listeners what they would get.
     */
    @Test
    fun localNodesFoundByMdnsReachThePageOneResolveAtATime() {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        bridge.scanLocalNodes("{}")
        val discovery = nsd.getDiscoveryListeners("_esp_local_ctrl._tcp.")!!.single()
        fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_esp_local_ctrl._tcp." }
        discovery.onServiceFound(service("lamp"))
        discovery.onServiceFound(service("plug"))
        // While lamp's resolve is pending, no resolve of plug has started.
        assertTrue(nsd.getResolveListeners(service("plug")).isNullOrEmpty())
        // the platform drops a resolve's listener before it reports, so it can be used again
        val drop = ShadowNsdManager::class.java.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener::class.java)
        for ((i, name) in listOf("lamp", "plug").withIndex()) {
            val resolve = nsd.getResolveListeners(service(name))!!.single()
            drop.apply { isAccessible = true }.invoke(nsd, resolve)
            resolve.onServiceResolved(service(name).apply {
                host = InetAddress.getLoopbackAddress()
                // Gives ports 8080 and 8081 and node ids n0 and n1. Only plug gets an attribute
                // with a null value.
                port = 8080 + i
                setAttribute("node_id", "n$i")
                setAttribute("ver", "1")
                if (i == 1) setAttribute("flag", null as String?)
            })
        }
        val nodes = page("scanLocalNodesCallback") { it.size == 2 }
        assertEquals(
            """{"name":"lamp","address":"127.0.0.1","port":8080,"nodeId":"n0","securityType":-1,"propertyCount":-1,"attributes":{"ver":"1"}}""",
            nodes[0].toString()
        )
        assertEquals("n1", nodes[1].getString("nodeId"))
        // An attribute with no value reaches the page as an empty string.
        assertEquals("", nodes[1].getJSONObject("attributes").getString("flag"))
        bridge.stopScanLocalNodes("{}")
        assertTrue(page("scanLocalNodesCallback") { it.size == 3 }[2].getBoolean("stopped"))
        assertTrue(nsd.getDiscoveryListeners("_esp_local_ctrl._tcp.").isNullOrEmpty())
        // a discovery that fails to start (the platform drops its listener) is reported, and the next scan starts anew
        bridge.scanLocalNodes("{}")
        val failed = nsd.getDiscoveryListeners("_esp_local_ctrl._tcp.")!!.single()
        // Clears the shadow's listeners, as the platform does when discovery fails to start,
        // before the failure is reported.
        ShadowNsdManager.reset()
        failed.onStartDiscoveryFailed("_esp_local_ctrl._tcp.", NsdManager.FAILURE_INTERNAL_ERROR)
        // errorCode=0 is the value of FAILURE_INTERNAL_ERROR.
        assertEquals("Start mDNS discovery failed, errorCode=0", page("scanLocalNodesCallback") { it.size == 4 }[3].getString("message"))
        bridge.scanLocalNodes("{}")
        // The new scan registers exactly one listener, so the failed one is not kept.
        assertEquals(1, nsd.getDiscoveryListeners("_esp_local_ctrl._tcp.")!!.size)
        bridge.stopScanLocalNodes("{}")
    }

    @Test
    fun propertyValuesAreReadAndSetOnTheDevice() {
        LocalCtrlDeviceStandIn("n1", """{"Light":{"power":false}}""").use { dev ->
            val at = """"nodeId":"n1","address":"127.0.0.1","port":${dev.port}"""
            // With propertyCount 2 the device's config and params are read, and result is true.
            bridge.getPropertyValues("""{$at,"propertyCount":2}""")
            assertEquals(
                """{"nodeId":"n1","propertyCount":2,"properties":[{"key":"config","value":{"node_id":"n1"}},""" +
                    """{"key":"params","value":{"Light":{"power":false}}}],"result":true}""",
                page("getPropertyValuesCallback").single().toString()
            )
            bridge.setPropertyValues("""{$at,"data":{"Light":{"power":true}}}""")
            assertEquals("""{"nodeId":"n1","result":true}""", page("setPropertyValuesCallback").single().toString())
            // The set writes through to the device's params.
            assertEquals("""{"Light":{"power":true}}""", dev.paramsJson)
        }
    }

    @Test
    fun securedSessionCountsThePropertiesAndRefusalsAnswerFalse() {
        LocalCtrlDeviceStandIn("n2", "{}").use { dev ->
            val at = """"nodeId":"n2","address":"127.0.0.1","port":${dev.port}"""
            // Security type 1 with a pop. No count is given, and the reply reports the device's 2
            // properties.
            bridge.getPropertyValues("""{$at,"pop":"abcd","securityType":1}""")
            val got = page("getPropertyValuesCallback").single()
            assertEquals(2, got.getInt("propertyCount"))
            assertEquals("n2", got.getJSONArray("properties").getJSONObject(0).getJSONObject("value").getString("node_id"))
            bridge.setPropertyValues("""{$at,"securityType":1,"data":{"Fan":{"speed":3}}}""")
            assertTrue(page("setPropertyValuesCallback").single().getBoolean("result"))
            assertEquals("""{"Fan":{"speed":3}}""", dev.paramsJson)

            bridge.getPropertyValues("""{$at,"propertyCount":3}""")
            // Asking for 3 properties gets result false and no properties. The set below with
            // "Fan":3 gets false too.
            assertEquals("""{"nodeId":"n2","propertyCount":3,"result":false}""", page("getPropertyValuesCallback") { it.size == 2 }[1].toString())
            bridge.setPropertyValues("""{$at,"data":{"Fan":3}}""")
            assertEquals("""{"nodeId":"n2","result":false}""", page("setPropertyValuesCallback") { it.size == 2 }[1].toString())
        }
    }

    @Test
    fun musicRhythmColoursTheDevicesOnceRecordingIsAllowed() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 10000
            bridge.startMusicRhythm(
                """{"data":[{"udpAddress":"127.0.0.1","port":${socket.localPort},"hRange":[0,360],"sRange":[0,100],"bRange":[0,100]}]}"""
            )
            // The first start only asks for RECORD_AUDIO. Granting it and delivering the result
            // starts recording.
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(RECORD_AUDIO), asked.requestedPermissions)
            shadowOf(app).grantPermissions(RECORD_AUDIO)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            val packet = DatagramPacket(ByteArray(256), 256).also { socket.receive(it) }
            val colour = JSONObject(String(packet.data, 0, packet.length))
            // 440 Hz lies between yellow (hue 60) and green (120); the tone is loud: full brightness
            assertEquals("0000", colour.getString("seq"))
            assertTrue(colour.toString(), colour.getInt("h") in 60..120)
            assertEquals(100, colour.getInt("s"))
            assertEquals(100, colour.getInt("b"))
            // The 0.5-amplitude tone reports volume exactly 1.0.
            assertEquals(1.0, page("musicRhythmCallback")[0].getDouble("volume"), 0.0)

            bridge.stopMusicRhythm()
            assertTrue(page("musicRhythmCallback") { it.last().optBoolean("stopped") }.isNotEmpty())
            // After stopping, the socket is drained with a 500 ms timeout. If datagrams keep
            // arriving for 5 s, the test fails.
            socket.soTimeout = 500
            val end = System.currentTimeMillis() + 5000
            while (runCatching { socket.receive(packet) }.isSuccess) check(System.currentTimeMillis() < end) { "datagrams go on" }
        }
    }
}
