/*
 * Declares the callbacks that pass native results to the web page, each taking a single non-null
 * String; JsApi implements every one by forwarding that string to a JavaScript function of the
 * same name.
 */
package com.caldato.beixing.web.iter

interface IJsApi {

    /**
     * 监听发邮件消息
     */
     fun sendEmailBack(resultJson: String)

    /**
     * 返回键回调
     */
    fun onBackPressed(ignore: String)

    fun systemSettingsCallback(info: String)

    fun getAppInfoCallback(info: String)

    fun getPermissionsCallback(info: String)

    fun openAlbumCallback(info: String)

    fun openCameraCallback(info: String)

    fun exportCallback(info: String)

    /**
     * JsApi calls the page function by the literal name CodeNumberCallback, capital C included, so
     * the page must define it with that exact spelling.
     */
    fun CodeNumberCallback(info: String)

    fun scanWifiCallback(info: String)

    fun scanQRCallback(info: String)

    fun deviceConnectionCallback(info: String)

    fun provisionCallback(info: String)

    fun scanBleDevicesCallback(info: String)

    fun loadDataCallback(info: String)

    fun scanLocalNodesCallback(info: String)

    fun getPropertyValuesCallback(info: String)

    fun setPropertyValuesCallback(info: String)

    fun oauthLoginCallback(info: String)

    fun deviceTokenCallback(info: String)

    fun pushUserInfoCallback(info: String)

    fun musicRhythmCallback(info: String)

    fun localNotificationCallback(info: String)

    fun onGetLocationCallback(info: String)
}
