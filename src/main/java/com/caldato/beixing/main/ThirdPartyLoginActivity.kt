/*
 * Receives the OAuth redirect intent, pulls the authorization code out of its URI, posts it as an
 * OAuthCodeEvent on the default EventBus and closes at once.
 */
package com.caldato.beixing.main

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.caldato.beixing.consts.RmConstants
import com.caldato.beixing.eventbus.OAuthCodeEvent
import com.caldato.beixing.ext.setStatusBarLight
import com.caldato.beixing.res.databinding.ActivityThirdPartyLoginBinding
import org.greenrobot.eventbus.EventBus

class ThirdPartyLoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ThirdPartyLoginActivity"
    }

    private lateinit var mBinding: ActivityThirdPartyLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarLight()
        mBinding = ActivityThirdPartyLoginBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        val uri = intent.dataString
        Log.d(TAG, "onCreate: URI: $uri")
        var code: String? = null
        if (uri != null) {
            // Strips the redirect URL, "?code=" and every "#", e.g. the redirect URL plus
            // "?code=abc#" gives "abc"; other query parameters stay in the result.
            code = uri
                .replace(RmConstants.OAuthRedirectUrl, "")
                .replace("?code=", "").replace("#", "")
        }
        // A URI that equals the redirect URL still posts an empty code; only an intent without
        // data posts nothing.
        if (code != null) {
            EventBus.getDefault().post(OAuthCodeEvent(code))
        }
        // Finishes whether or not a code was found, so the screen never stays open.
        finish()
    }
}
