// Stand-in for the ESP local-control library's device: no secured session; sendData POSTs the
// payload to http://ipAddr:port/path (through the app's HttpHelper) and hands back the bytes of
// the answer.
package com.espressif.local_control

import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.rainmaker.lib.http.HttpHelper
import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.http.HttpRequest
import java.io.IOException
import kotlin.concurrent.thread

class EspLocalDevice {
    var nodeId: String = ""
    var ipAddr: String = ""
    var port: Int = 0
    var pop: String = ""
    var securityType: Int = 0
    var propertyCount: Int = -1

    /** Answers through [listener] on a background thread. */
    fun sendData(path: String, payload: ByteArray, listener: ResponseListener) {
        thread(name = "EspLocalDevice") {
            val answer = try {
                val request = HttpRequest("http://$ipAddr:$port/$path", payload)
                request.addHeader("Content-type", "application/x-www-form-urlencoded")
                val response = HttpHelper.request(HttpMethod.POST, request)
                if (!response.isSuccess) throw IOException("HTTP ${response.code}")
                response.body ?: ByteArray(0)
            } catch (e: Exception) {
                listener.onFailure(e)
                return@thread
            }
            listener.onSuccess(answer)
        }
    }
}
