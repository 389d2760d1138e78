package com.caldato.beixing

import android.webkit.WebView
import com.caldato.beixing.main.MainActivity
import com.caldato.beixing.web.impl.AppAPi
import com.espressif.local_control.LocalCtrlDeviceStandIn
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.stub.CloudStandIn
import java.util.Base64
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the app's start in its host here, Robolectric (see the README). MainApp and
 * MainActivity are created for real and the page is loaded with the RainMaker bridge; the cloud
 * stand-in and a local-control device stand-in run on loopback. Each bridge call named in the
 * system property `calls` ("method request", separated by ';'; "{port}" is the device's port) is
 * made as the page makes it, and the answers the page gets are printed.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val cloud = CloudStandIn().start()
        EspRainMakerApis.init(cloud.baseUrl)
        LocalCtrlDeviceStandIn("node1", """{"Light":{"Power":false}}""").use { device ->
            println("cloud stand-in at ${cloud.baseUrl}, local-control device at 127.0.0.1:${device.port}")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val webView = shadowOf(activity.findViewById<WebView>(com.caldato.beixing.res.R.id.webView))
            val bridge = webView.getJavascriptInterface("RainMaker") as AppAPi
            println("page ${webView.lastLoadedUrl}, bridge RainMaker: ${bridge.javaClass.name}")
            var seen: String? = null
            for (call in (System.getProperty("calls") ?: "getAppInfo {}").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val request = call.substringAfter(' ', "").replace("{port}", device.port.toString())
                println("> RainMaker.${call.substringBefore(' ')}($request)")
                val method = AppAPi::class.java.methods.first { it.name == call.substringBefore(' ') }
                if (method.parameterCount == 0) method.invoke(bridge) else method.invoke(bridge, request)
                val end = System.currentTimeMillis() + 3000
                while (System.currentTimeMillis() < end) {
                    idle()
                    val script = webView.lastEvaluatedJavascript
                    if (script != null && script != seen) {
                        seen = script
                        val arg = String(Base64.getDecoder().decode(script.substringAfter("('").substringBefore("')")))
                        println("< ${script.substringBefore("(")}: $arg")
                    }
                    Thread.sleep(20)
                }
            }
        }
        cloud.stop()
    }
}
