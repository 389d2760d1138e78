package com.caldato.beixing.main

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Checks on the main looper, every [CHECK_INTERVAL_MS], whether KeepAliveService runs, and starts
 * it again when it does not.
 */
class AppKeepAliveManager private constructor() {

    companion object {
        const val CHECK_INTERVAL_MS = 60_000L

        private val sInstance by lazy { AppKeepAliveManager() }

        @JvmStatic
        fun getInstance(): AppKeepAliveManager = sInstance
    }

    private val handler = Handler(Looper.getMainLooper())
    private var check: Runnable? = null

    /**
     * A second call replaces the running check rather than adding another.
     */
    fun startPeriodicCheck(context: Context) {
        val appContext = context.applicationContext
        check?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                if (!KeepAliveService.isRunning) {
                    KeepAliveService.start(appContext)
                }
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        check = runnable
        handler.postDelayed(runnable, CHECK_INTERVAL_MS)
    }
}
