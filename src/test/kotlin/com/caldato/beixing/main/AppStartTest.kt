/*
 * Robolectric checks that the application object is a MainApp and that MainActivity loads the
 * bundled index.html into its WebView, with an AppAPi registered under the JavaScript name
 * RainMaker. It also checks that resource names resolve to the ids held in both R classes, and
 * that each of TestActivity's three buttons has a click listener.
 */
package com.caldato.beixing.main

import android.webkit.WebView
import android.widget.Button
import com.caldato.beixing.AppTest
import com.caldato.beixing.R
import com.caldato.beixing.web.impl.AppAPi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {

    @Test
    fun appStartsAndMainActivityLoadsThePageWithTheBridge() {
        assertTrue(app is MainApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shadow records what the activity asked of the WebView, such as the last URL and the
        // registered interfaces; no page is rendered.
        val webView = shadowOf(activity.findViewById<WebView>(com.caldato.beixing.res.R.id.webView))
        assertEquals("file:///android_asset/web/index.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("RainMaker") is AppAPi)
        // the resource table holds the ids that the hand-written R classes name
        val res = app.resources
        assertEquals(com.caldato.beixing.res.R.layout.activity_main, res.getIdentifier("activity_main", "layout", app.packageName))
        assertEquals(R.style.Theme_Esprainmaker, res.getIdentifier("Theme.Esprainmaker", "style", app.packageName))
        assertEquals(com.caldato.beixing.res.BuildConfig.APP_NAME, res.getString(R.string.app_name))
        // read() gives -1 on an empty stream, so a byte at or above zero shows the sound resource
        // has content.
        res.openRawResource(R.raw.custom_sound).use { assertTrue(it.read() >= 0) }
    }

    @Test
    fun testActivityOpensWithItsThreeButtons() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        for (id in listOf(com.caldato.beixing.res.R.id.startBtn, com.caldato.beixing.res.R.id.stopBtn, com.caldato.beixing.res.R.id.testBtn)) {
            // performClick returns true only when an OnClickListener is set on the button.
            assertTrue(activity.findViewById<Button>(id).performClick())
        }
    }
}
