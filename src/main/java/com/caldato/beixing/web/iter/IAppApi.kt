/*
 * Lists the requests the web page can make of the native side. Each takes one nullable string,
 * named request, url, type or ignore, except stopMusicRhythm, which takes none. Several names pair
 * with IJsApi callbacks, such as provision and provisionCallback.
 */
package com.caldato.beixing.web.iter

import org.json.JSONException

interface IAppApi {
    fun systemSettings(request: String?)

    @Throws(JSONException::class)
    fun loadData(request: String?)

    @Throws(JSONException::class)
    fun saveData(request: String?)

    @Throws(JSONException::class)
    fun deleteData(request: String?)

    fun httpRequest(request: String?)

    fun hideCover(ignore: String?)

    fun finish(ignore: String?)

    fun scanWifi(ignore: String?)

    @Throws(JSONException::class)
    fun provision(request: String?)

    @Throws(JSONException::class)
    fun getPropertyValues(request: String?)

    @Throws(JSONException::class)
    fun setPropertyValues(request: String?)

    fun startMusicRhythm(request: String?)

    fun stopMusicRhythm()

    @Throws(JSONException::class)
    fun checkBle(ignore: String?)

    fun scanBleDevices(ignore: String?)

    fun stopScanBleDevices(ignore: String?)

    @Throws(JSONException::class)
    fun bleDeviceConnect(request: String?)

    fun bleDeviceDisconnect(ignore: String?)

    fun oauthLogin(type: String?)

    @Throws(JSONException::class)
    fun deviceToken(request: String?)

    fun getAppInfo(ignore: String?)

    fun openBrowser(url: String?)

    fun scanQR(ignore: String?)

    fun openThirdPartyWebPage(url: String?)

    fun scanLocalNodes(ignore: String?)

    fun stopScanLocalNodes(ignore: String?)
}
