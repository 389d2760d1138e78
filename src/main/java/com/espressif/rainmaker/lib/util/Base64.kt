package com.espressif.rainmaker.lib.util

/**
 * Hands on to the JDK's Base64, so callers get the standard alphabet with padding.
 */
object Base64 {
    @JvmStatic
    fun getEncoder(): java.util.Base64.Encoder = java.util.Base64.getEncoder()
}
