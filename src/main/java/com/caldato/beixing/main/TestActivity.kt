/*
 * A test screen that asks for RECORD_AUDIO when created and shows start, stop and test buttons
 * whose listeners do nothing. pushNotificationToken fetches the Firebase Messaging token and, on
 * success, sends it to RainMaker on a background thread. urlEncode is a UTF-8 form-encoding
 * helper.
 */
package com.caldato.beixing.main

import android.os.Bundle
import android.util.Log
import com.espressif.rainmaker.lib.EspRainMakerApis
import com.espressif.rainmaker.lib.task.request.user.UserPushNotificationTask
import com.espressif.rainmaker.lib.task.result.user.UserPushNotificationResult
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.caldato.beixing.ext.requestPermission
import com.caldato.beixing.ext.setStatusBarLight
import com.caldato.beixing.res.databinding.ActivityTestBinding
import androidx.appcompat.app.AppCompatActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.concurrent.thread

class TestActivity : AppCompatActivity() {
    private lateinit var mBinding: ActivityTestBinding

    companion object {
        private const val TAG = "TestActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarLight()
        mBinding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // Request code 1 identifies this request in any permission result callback.
        requestPermission(this, android.Manifest.permission.RECORD_AUDIO, 1)

        mBinding.startBtn.setOnClickListener {
        }
        mBinding.stopBtn.setOnClickListener {
        }
        mBinding.testBtn.setOnClickListener {
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun pushNotificationToken() {
        // The log line reads task.result before isSuccessful is checked.
        Firebase.messaging.token.addOnCompleteListener { task ->
            Log.d(TAG, "onCreate: task ${task.isSuccessful} , ${task.result}")
            if (task.isSuccessful) {
                // EspRainMakerApis.execute returns its response directly, so it runs on a new
                // thread rather than inside the completion listener.
                thread {
                    val request = UserPushNotificationTask(
                        "auth token",
                        task.result!!
                    )
                    // The cast assumes execute returns a UserPushNotificationResult for this
                    // request type; any other type throws ClassCastException.
                    val response = EspRainMakerApis.execute(request) as UserPushNotificationResult
                    Log.d(TAG, "pushNotificationToken: Push resp: " + response.bodyText)
                }
            }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun urlEncode(data: String): String {
        // Form-encodes in UTF-8, e.g. "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(data, "UTF-8")
    }
}
