/*
 * A TimerTask that runs a given Runnable when the timer fires.
 */
package com.caldato.beixing.web.impl

import java.util.TimerTask

class StopScanTask(private val stopRunnable: Runnable) : TimerTask() {
    override fun run() {
        stopRunnable.run()
    }
}
