package com.caldato.beixing

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.caldato.beixing.main.MainActivity
import java.time.Duration
import java.util.Base64
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that start the app (MainApp) under Robolectric, with the helpers they share.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * MainApp opens its ObjectBox store at start; the JVM native library of ObjectBox
         * (io.objectbox:objectbox-linux) is served for x86_64 only, so the app cannot start elsewhere.
         */
        @BeforeClass
        @JvmStatic
        fun objectBoxNativeLibraryIsServed() {
            assumeTrue(
                "objectbox-linux has no libobjectbox-jni for ${System.getProperty("os.arch")}",
                System.getProperty("os.arch") in setOf("amd64", "x86_64")
            )
        }
    }

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper's due tasks, and those due within [ms]. */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits (up to [timeoutMs]) until the page's last call is to [function], running the main
     * looper meanwhile, and returns the decoded argument (JsApi sends Base64 of UTF-8 JSON).
     */
    protected fun MainActivity.awaitPageCall(function: String, timeoutMs: Long = 10000): String {
        val webView = shadowOf(findViewById<WebView>(com.caldato.beixing.res.R.id.webView))
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            val script = webView.lastEvaluatedJavascript ?: ""
            if (script.startsWith("$function('")) {
                return String(Base64.getDecoder().decode(script.substringAfter("('").substringBefore("')")))
            }
            check(System.currentTimeMillis() < end) { "page got no $function; last: $script" }
            Thread.sleep(20)
        }
    }
}
