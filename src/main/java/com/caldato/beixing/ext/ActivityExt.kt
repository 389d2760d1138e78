package com.caldato.beixing.ext

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/**
 * Makes the status bar white with dark icons.
 */
fun Activity.setStatusBarLight() {
    window.statusBarColor = Color.WHITE
    WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true
}

@JvmName("setStatusBarLightOf")
fun setStatusBarLight(activity: Activity) = activity.setStatusBarLight()
