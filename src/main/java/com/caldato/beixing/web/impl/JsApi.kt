/*
 * Carries results from native code back to the web page hosted by MainActivity. Every IJsApi
 * callback hands its string to evaluateJavascript together with the name of a JavaScript function
 * spelled like the callback. That helper Base64-encodes the text and asks the activity to run the
 * call. The activity is held only weakly, so once it is gone every callback is dropped without
 * error. A few callbacks also write the payload to the log first.
 */
package com.caldato.beixing.web.impl

import android.util.Log
import com.espressif.rainmaker.lib.util.Base64
import com.caldato.beixing.main.MainActivity
import com.caldato.beixing.web.iter.IJsApi
import java.lang.ref.WeakReference

class JsApi(activity: MainActivity) : IJsApi {

    /**
     * Held weakly so this bridge does not keep a finished activity in memory; once the reference
     * is cleared, evaluateJavascript does nothing.
     */
    private val ref = WeakReference(activity)

    // Passes the Base64-encoded UTF-8 payload to the named JS function
    fun evaluateJavascript(method: String, param: String) {
        // With no activity the payload is discarded, with nothing logged or retried.
        val activity = ref.get() ?: return
        // Encoding keeps quotes, backslashes and line breaks in the payload from ending the
        // single-quoted JS literal. For example, param "hi" becomes "aGk=" and the script is
        // method('aGk='), so the page must decode Base64 and then UTF-8. The method name is
        // inserted unescaped.
        activity.evaluateJavascript("$method('${Base64.getEncoder().encodeToString(param.toByteArray(Charsets.UTF_8))}')")
    }

    override fun sendEmailBack(resultJson: String) {
        Log.d("resultJson", resultJson)
        evaluateJavascript("sendEmailBack", resultJson)
    }

    override fun onBackPressed(ignore: String) {
        evaluateJavascript("onBackPressed", ignore)
    }

    override fun systemSettingsCallback(info: String) {
        evaluateJavascript("systemSettingsCallback", info)
    }

    override fun getAppInfoCallback(info: String) {
        evaluateJavascript("getAppInfoCallback", info)
    }

    override fun getPermissionsCallback(info: String) {
        evaluateJavascript("getPermissionsCallback", info)
    }

    override fun openAlbumCallback(info: String) {
        Log.e("url地址",info)
        evaluateJavascript("openAlbumCallback", info)
    }

    override fun openCameraCallback(info: String) {
        Log.e("url地址",info)
        evaluateJavascript("openCameraCallback", info)
    }

    override fun exportCallback(info: String) {
        Log.e("保存成功",info)
        evaluateJavascript("exportCallback", info)
    }

    /**
     * Logs fixed marker strings and the payload around the forward; the JS function name keeps the
     * capital C.
     */
    override fun CodeNumberCallback(info: String) {
        Log.d("JsApi","15400000000")
        Log.d("JsApi",info)
        evaluateJavascript("CodeNumberCallback", info)

        Log.d("JsApi","555666666")
    }

    override fun scanWifiCallback(info: String) {
        evaluateJavascript("scanWifiCallback", info)
    }

    override fun scanQRCallback(info: String) {
        evaluateJavascript("scanQRCallback", info)
    }

    override fun deviceConnectionCallback(info: String) {
        evaluateJavascript("deviceConnectionCallback", info)
    }

    override fun provisionCallback(info: String) {
        evaluateJavascript("provisionCallback", info)
    }

    override fun scanBleDevicesCallback(info: String) {
        evaluateJavascript("scanBleDevicesCallback", info)
    }

    override fun loadDataCallback(info: String) {
        evaluateJavascript("loadDataCallback", info)
    }

    override fun scanLocalNodesCallback(info: String) {
        evaluateJavascript("scanLocalNodesCallback", info)
    }

    override fun getPropertyValuesCallback(info: String) {
        evaluateJavascript("getPropertyValuesCallback", info)
    }

    override fun setPropertyValuesCallback(info: String) {
        evaluateJavascript("setPropertyValuesCallback", info)
    }

    override fun oauthLoginCallback(info: String) {
        evaluateJavascript("oauthLoginCallback", info)
    }

    override fun deviceTokenCallback(info: String) {
        evaluateJavascript("deviceTokenCallback", info)
    }

    override fun pushUserInfoCallback(info: String) {
        evaluateJavascript("pushUserInfoCallback", info)
    }

    override fun musicRhythmCallback(info: String) {
        evaluateJavascript("musicRhythmCallback", info)
    }

    override fun localNotificationCallback(info: String) {
        evaluateJavascript("localNotificationCallback", info)
    }

    override fun onGetLocationCallback(info: String) {
        evaluateJavascript("onGetLocationCallback", info)
    }
}
