/*
 * Scans a device QR code with the camera and finishes once ESPProvisionManager detects the device
 * or reports a failure. onCreate builds the scanner and wires the buttons, preparePreview checks
 * location and Bluetooth and registers the scan listener, and onStart/onStop run the camera
 * preview only while the screen is visible. Results leave the screen in three ways: the activity
 * result, an ESPDevice cached under KEY_DEVICE, and AppAPi.targetPage, which the buttons and the
 * failure callbacks set before finishing. mSearching is true from a scanned code until detection
 * or failure, and while it is true back presses are ignored.
 */
package com.caldato.beixing.main

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.LocaleListCompat
import com.budiyev.android.codescanner.CodeScanner
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.listeners.QRCodeScanListener
import com.google.android.material.button.MaterialButton
import com.caldato.beixing.ext.bluetoothAdapter
import com.caldato.beixing.ext.isLocationDisabled
import com.caldato.beixing.res.R
import com.caldato.beixing.res.databinding.ActivityScanQrBinding
import com.caldato.beixing.web.impl.AppAPi
import java.lang.ref.WeakReference
import java.util.Locale

class ScanQRActivity : AppCompatActivity() {
    private lateinit var mCodeScanner: CodeScanner
    private lateinit var mMediaPlayer: MediaPlayer
    /**
     * Written by the scan listener callbacks and read in onBackPressed, so writes from the
     * listener are seen by whichever thread checks it.
     */
    @Volatile
    private var mSearching = false
    private var maskContainer: FrameLayout? = null
    private lateinit var mBinding: ActivityScanQrBinding
    private lateinit var snContainer: MaterialButton
    private lateinit var flashlightContainer: ImageView
    private lateinit var addManuallyContainer: MaterialButton
    private lateinit var backContainer: ImageView
    private lateinit var closeButton: ImageView

    companion object {
        /**
         * Cache key under which deviceDetected stores the found ESPDevice in MainApp before
         * returning RESULT_OK.
         */
        const val KEY_DEVICE = "scan_qr_device"
        private const val TAG = "ScanQRActivity"
        private const val ProgressUrl = "file:///android_asset/static/qr.html"
        private const val ProgressUrlZh = "file:///android_asset/static/qr-zh.html"
        private const val REQUEST_CODE_PICK_IMAGE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        mMediaPlayer = MediaPlayer.create(this, R.raw.di)
        mBinding = ActivityScanQrBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        val locale = LocaleListCompat.getDefault()[0]
        val language = locale?.language?.lowercase(Locale.ROOT)
        
        val isZh = language == "zh"

        // Set up CodeScanner
        mCodeScanner = CodeScanner(this, mBinding.scannerView)

        // May call finish() when location or Bluetooth is off; onCreate still goes on to wire the
        // buttons, because finish only schedules the close.
        preparePreview()

        snContainer = findViewById(R.id.snContainer)
        flashlightContainer = findViewById(R.id.flashlightContainer)
        addManuallyContainer = findViewById(R.id.addManuallyContainer)
        backContainer = findViewById(R.id.backButton)

        snContainer.setOnClickListener {
            redirectToPage("snentercode")
        }

        flashlightContainer.setOnClickListener {
            toggleFlashlight()
        }

        addManuallyContainer.setOnClickListener {
            redirectToPage("addDevice")
        }

        // The target page is set even if onBackPressed then does nothing because a search is
        // running.
        backContainer.setOnClickListener {
            AppAPi.targetPage = "/basedetails"
            onBackPressed()
        }

        backContainer = findViewById(R.id.backButton)
        closeButton = findViewById(R.id.closeButton)
        // Fades the mask out over 300 ms and only then sets it to GONE, so it stops taking space
        // and touches after the fade.
        closeButton.setOnClickListener {
            val maskContainer = findViewById<FrameLayout>(R.id.maskContainer)
            maskContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    maskContainer.visibility = View.GONE
                }
        }

    }

    /**
     * Reads the scanner's current flash state and writes its inverse; any exception is logged
     * instead of crashing the screen.
     */
    private fun toggleFlashlight() {
        try {
            // Toggle flashlight and update UI
            val isFlashOn = !mCodeScanner.isFlashEnabled
            mCodeScanner.isFlashEnabled = isFlashOn

            // Log flashlight state change
            Log.d(TAG, "Flashlight ${if (isFlashOn) "enabled" else "disabled"}")

        } catch (e: Exception) {
            // Log error if flashlight toggle fails or the scanner isn't initialized
            Log.e(TAG, "Error toggling flashlight: ${e.message}", e)
        }
    }

    /**
     * Turns a page name into a route, e.g. "addDevice" becomes "/addDevice", then finishes without
     * setResult, so the caller sees RESULT_CANCELED.
     */
    private fun redirectToPage(data: String) {

        Log.d(TAG, "Redirecting to Vue page: ")

        // Update target page in AppAPi
        AppAPi.targetPage = "/$data"

        Log.d(TAG, "Redirecting to target page: ${AppAPi.targetPage}")

        // Finish current activity
        finish()
    }

    override fun onStart() {
        super.onStart()
        mCodeScanner.startPreview()
    }

    override fun onStop() {
        super.onStop()
        mCodeScanner.stopPreview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scanner and the beep player are created in onCreate and released only here.
        mCodeScanner.releaseResources()
        mMediaPlayer.release()
    }

    override fun onBackPressed() {
        // Blocks leaving while a scanned code is being resolved into a device.
        if (mSearching) {
            return
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Wraps the change in runOnUiThread so the listener callbacks can call it from any thread; a
     * missing loading view is skipped.
     */
    private fun showLoading(show: Boolean) = runOnUiThread {
        findViewById<View>(R.id.loading_view)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun preparePreview() {
        Log.d(TAG, "scanDeviceQRCode: LocationDisabled")
        // No device can be searched for without location or Bluetooth, so the screen ends
        // unscanned and the caller gets RESULT_CANCELED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isLocationDisabled(this)) {
            Log.w(TAG, "scanDeviceQRCode: LocationDisabled")
            finish()
            return
        }
        if (!bluetoothAdapter(this).isEnabled) {
            Log.w(TAG, "scanDeviceQRCode: BluetoothDisabled")
            finish()
            return
        }
        // scanQRCode drives mCodeScanner itself and reports through this listener; each terminal
        // callback clears mSearching and finishes the screen.
        ESPProvisionManager.getInstance(applicationContext).run {
            scanQRCode(mCodeScanner, object : QRCodeScanListener {
                // Beeps, shows the loading view and blocks back navigation until a device or a
                // failure arrives.
                override fun qrCodeScanned() {
                    Log.v(TAG, "scanQRCode qrCodeScanned")
                    mSearching = true
                    mMediaPlayer.start()
                    showLoading(true)
                }

                override fun deviceDetected(espDevice: ESPDevice) {
                    Log.d(TAG, "scanQRCode deviceDetected: ")
                    mSearching = false
                    // The device is cached before finish(), so it is in place by the time the
                    // caller receives RESULT_OK.
                    runOnUiThread {
                        showLoading(false)
                        MainApp.getInstance().putCache(KEY_DEVICE, espDevice)
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                override fun onFailure(e: Exception) {
                    Log.w(TAG, "scanQRCode onFailure: ", e)
                    mSearching = false
                    runOnUiThread {
                        showLoading(false)
                        setResult(RESULT_CANCELED)
                        // Both failure overloads end the same way: RESULT_CANCELED and an error
                        // flag on the base details route; this one gets no scanned data to log.
                        AppAPi.targetPage = "/basedetails?error=true"
                        finish()
                    }
                }

                override fun onFailure(e: Exception, data: String) {
                    // Same outcome as the other onFailure, but also logs the data the scan
                    // produced.
                    Log.d(TAG, "scanQRCode onFailure2 data=: $data")
                    mSearching = false
                    runOnUiThread {
                        showLoading(false)
                        setResult(RESULT_CANCELED)
                        AppAPi.targetPage = "/basedetails?error=true"
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Exposes finish() to JavaScript; the activity is held weakly, so once it has been collected
     * the call does nothing.
     */
    class JsInterface(activity: AppCompatActivity) {
        val ref = WeakReference(activity)

        @JavascriptInterface
        fun finish() {
            ref.get()?.finish()
        }
    }
}
