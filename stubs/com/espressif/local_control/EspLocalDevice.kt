// Stand-in for the ESP local-control library's device: no secured session; sendData POSTs the
// payload to http://ipAddr:port/path and hands back the bytes of the answer.
package com.espressif.local_control

import com.espressif.provisioning.listeners.ResponseListener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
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
                val conn = URL("http://$ipAddr:$port/$path").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(payload) }
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
                    conn.inputStream.use { it.readBytes() }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                listener.onFailure(e)
                return@thread
            }
            listener.onSuccess(answer)
        }
    }
}
