/*
 * Finds ESP local-control devices on the local network over DNS-SD and reports each one as a
 * LocalNode. init must run first, because it sets up the NsdManager and the multicast lock that
 * every other call uses. startDiscover takes the lock and starts browsing with a
 * DiscoveryListener. Each service it finds is resolved by a ResolveListener, one at a time,
 * through mResolveQueue and the mResolving flag, which are guarded by the queue's monitor. A
 * resolved service is turned into a LocalNode, stored in EspLocalDeviceCache and passed to the
 * caller's listener. stopDiscover ends browsing, drops the listener, releases the lock and empties
 * the queue.
 */
package com.caldato.beixing.local.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.caldato.beixing.local.EspLocalDeviceCache
import com.caldato.beixing.local.LocalNode
import com.caldato.beixing.local.LocalNodeListener
import java.util.LinkedList
import kotlin.text.Charsets

/**
 * Android mDNS API
 */

object MDNSManager {
    private const val TAG = "MDNSManager"
    /**
     * Service type that discoverServices browses for; only services of this type reach
     * onServiceFound.
     */
    private const val MDNS_SERVICE_TYPE = "_esp_local_ctrl._tcp."


    /**
     * Both lateinit fields are set by init; calling startDiscover or stopDiscover before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mNsdManager: NsdManager
    private lateinit var mLock: WifiManager.MulticastLock

    /**
     * Set by startDiscover and cleared by stopDiscover; while it is null, found nodes still go
     * into the cache but nobody is notified.
     */
    private var mNodeListener: LocalNodeListener? = null
    /**
     * Non-null while a discovery is running, so a second startDiscover does not call
     * discoverServices again.
     */
    private var mDiscoveryListener : DiscoveryListener? = null
    /**
     * True while one resolveService call is outstanding; it is read and written under the
     * mResolveQueue lock, so at most one resolve runs at a time.
     */
    @Volatile private var mResolving = false
    private val mResolveQueue = LinkedList<NsdServiceInfo>()

    /**
     * Each callback, on success or failure, starts the next queued resolve with this same listener
     * instance, so the whole queue is resolved in order.
     */
    private class ResolveListener : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "onResolveFailed: " + serviceInfo.serviceName + ", errorCode: " + errorCode)
            checkNextResolveTask()
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "onServiceResolved: " + serviceInfo.serviceName + ", " + serviceInfo.host)
            val attributes = LinkedHashMap<String, String>()
            // The attributes map is handed over empty and filled by the loop below, so the node
            // sees every attribute except node_id.
            val localNode = LocalNode(
                serviceInfo.serviceName,
                serviceInfo.host,
                serviceInfo.port,
                attributes,
                -1
            )
            val attr = serviceInfo.attributes
            // Example: a TXT record with node_id=abc and ver=1 gives nodeId "abc" and attributes
            // {ver=1}.
            for((key, value) in attr) {
                // A key without a value (a flag in the TXT record) is kept with an empty value.
                val valueStr = value?.toString(charset=Charsets.UTF_8) ?: ""
                Log.d(TAG, "attr: $key: $valueStr")
                if (key == "node_id") {
                    localNode.nodeId = valueStr
                }
                else {
                    attributes[key] = valueStr
                }
            }
            EspLocalDeviceCache.update(localNode)
            mNodeListener?.onNodeFound(localNode)

            checkNextResolveTask()
        }

        // Either takes the next queued service or, when the queue is empty, clears mResolving so
        // the next onServiceFound resolves at once; resolveService is called outside the lock.
        private fun checkNextResolveTask() {
            val task = synchronized(mResolveQueue) {
                if (!mResolveQueue.isEmpty())
                    mResolveQueue.poll()
                else {
                    mResolving = false
                    null
                }
            }
            if (task != null)
                mNsdManager.resolveService(task, this)
        }
    }

    private class DiscoveryListener : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.w(TAG, "onStartDiscoveryFailed: $serviceType, errorCode: $errorCode")
            mNodeListener?.onError(Exception("Start mDNS discovery failed, errorCode=$errorCode"))
            // The platform has already dropped this listener, so it is cleared here rather than
            // stopped. stopDiscover then releases the multicast lock, and a later startDiscover
            // can start again.
            mDiscoveryListener = null
            MDNSManager.stopDiscover()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.w(TAG, "onStopDiscoveryFailed: $serviceType, errorCode: $errorCode")
        }

        override fun onDiscoveryStarted(serviceType: String) {
            Log.d(TAG, "onDiscoveryStarted: $serviceType")
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.d(TAG, "onDiscoveryStopped: $serviceType")
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "onServiceFound: ${serviceInfo.serviceName}")
            // Example: three services found in quick succession; the first is resolved at once and
            // the other two wait in the queue and are resolved in that order.
            synchronized(mResolveQueue) {
                if (!mResolving) {
                    mResolving = true
                    mNsdManager.resolveService(serviceInfo, ResolveListener())
                }
                else
                    mResolveQueue.add(serviceInfo)
            }
        }

        /**
         * Only logged; the lost service stays in the cache and in the queue.
         */
        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            Log.w(TAG, "onServiceLost: ${serviceInfo.serviceName}")
        }
    }

    fun init(context: Context) {
        mNsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The lock is not reference counted, so one release undoes any number of acquire calls.
        mLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).let {
            it.createMulticastLock(javaClass.simpleName).apply {
                setReferenceCounted(false)
            }
        }
    }

    fun startDiscover(listener: LocalNodeListener) {
        // The lock is acquired on every call, even while discovery is already running. Clearing
        // the queue drops services left over from an earlier run.
        mLock.acquire()
        synchronized(mResolveQueue) {
            mResolveQueue.clear()
        }

        if (mDiscoveryListener == null) {
            mNodeListener = listener
            mDiscoveryListener = DiscoveryListener()
            mNsdManager.discoverServices(MDNS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener!!)
        } else {
            Log.w(TAG, "startDiscover: task has run")
        }
    }

    /**
     * Also works when no discovery is running: it then only releases the lock and clears the
     * queue.
     */
    fun stopDiscover() {
        mDiscoveryListener?.let {
            mNsdManager.stopServiceDiscovery(it)
            mDiscoveryListener = null
            mNodeListener = null
        }

        mLock.release()
        synchronized(mResolveQueue) {
            mResolveQueue.clear()
        }
    }
}
