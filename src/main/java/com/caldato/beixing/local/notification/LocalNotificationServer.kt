/*
 * Listens on UDP port 50001 on a background thread. Each datagram whose JSON has "type" and
 * "nodeId" fields is posted as a LocalMessage on the default EventBus. init must run before open,
 * because the thread acquires the multicast lock that init creates. The thread binds the socket
 * under the object's monitor. close takes the same monitor, sets closing and closes the socket,
 * which ends the receive loop. udp, isRunning and closing are volatile because the caller's thread
 * and the server thread share them.
 */
package com.caldato.beixing.local.notification

import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import android.content.Context

object LocalNotificationServer {

    private const val TAG = "LocalNotificationServer"
    private const val PORT = 50001

    private var mMulticastLock : WifiManager.MulticastLock? = null

    internal val bus = EventBus.getDefault()

    @Volatile
    private var udp : DatagramSocket? = null
    @Volatile
    private var isRunning = false
    /** Set by close(), so a server that open() started but has not bound yet does not bind. */
    @Volatile
    private var closing = false

    fun init(context: Context) {
        mMulticastLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).let {
            it.createMulticastLock(javaClass.simpleName).apply {
                setReferenceCounted(false)
            }
        }
    }

    fun open() {
        if (isRunning) {
            Log.w(TAG, "UDP server is already running")
            return
        }
        // Reset so that a close() from an earlier run does not stop this one from binding.
        closing = false

        thread {
            synchronized(LocalNotificationServer) {
                // A close() between open() and this point, or another thread that has already
                // bound, makes this thread exit without binding.
                if (isRunning || closing)
                    return@thread
                try {
                    // The socket is created unbound so reuseAddress can be set before bind.
                    udp = DatagramSocket(null).also {
                        it.reuseAddress = true
                        it.bind(InetSocketAddress(PORT))
                    }
                    isRunning = true
                } catch (e: Exception) {
                    udp?.close()
                    udp = null
                    isRunning = false
                    Log.e(TAG, "Failed to start UDP server: ${e.message}")
                    return@thread
                }
            }

            mMulticastLock!!.acquire()

            // Datagrams longer than 1024 bytes are truncated, and their JSON then fails to parse.
            val buf = ByteArray(1024)
            val pkt = DatagramPacket(buf, buf.size)

            Log.d(TAG, "Start: udp port: ${udp?.localPort}")
            while (isRunning) {
                try {
                    // close() sets udp to null, which ends the loop.
                    udp?.receive(pkt) ?: break

                    val addr = pkt.address
                    // copyOf(pkt.length) keeps bytes left in buf by a longer earlier datagram out
                    // of the decoded text.
                    val content = pkt.data.copyOf(pkt.length).toString(charset = Charsets.UTF_8)
                    Log.d(TAG, "Received: $content")
                    try {
                        val json = JSONObject(content)
                        val messageType = json.getString("type")
                        val nodeId = json.getString("nodeId")
                        bus.post(LocalMessage(addr.hostAddress, messageType, nodeId))
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                catch (e: Exception) {
                    Log.w(TAG, "Exception in UDP server: ${e.message}")
                    break
                }

            }

            mMulticastLock!!.release()
            // Cleared only here, so a later open() can start a new server once this thread has
            // ended.
            isRunning = false
            Log.d(TAG, "Stop")
        }
    }

    /**
     * Does not wait for the thread to end; isRunning stays true until the thread exits, so an
     * open() right after close() may only log and return.
     */
    fun close() {
        Log.d(TAG, "close()")
        synchronized(this) {
            closing = true
            udp?.close()
            udp = null
        }
    }
}
