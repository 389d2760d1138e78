package com.espressif.rainmaker.lib.task.request.node

import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.task.interfaces.RainMakerNodeTask
import com.espressif.rainmaker.lib.util.Base64
import com.google.gson.JsonObject

/**
 * Async Task Class for uploading Firmware Image.
 * To be executed asynchronously via [EspressifRainMaker.asyncRequest] method.
 *
 * @constructor creates [NodeUploadFirmwareImageTask] with required parameters specified to execute task.
 *
 * @param authToken User Token necessary as part of HTTP header to query RainMaker Server.
 * @param imageName Firmware Image Name to be uploaded.
 * @param firmwareImage Firmware Image in byte array to be uploaded.
 */
class NodeUploadFirmwareImageTask(
    authToken: String,
    private val imageName: String,
    private val firmwareImage: ByteArray
) : RainMakerNodeTask(authToken) {

    override val path: String = "/v1/user/otaimage"
    override val httpMethod: HttpMethod = HttpMethod.POST

    override fun getRequestBody(): ByteArray {
        val requestBody = JsonObject()
        requestBody.addProperty("type", "Image type")
        requestBody.addProperty("image_name", imageName)
        // The image is sent as Base64 text inside JSON, which grows it by about a third: every 3
        // bytes become 4 characters, so a 3 MB image sends about 4 MB.
        val firmwareImageStringBase64 = Base64.getEncoder().encodeToString(firmwareImage)
        requestBody.addProperty("base64_fwimage", firmwareImageStringBase64)
        return requestBody.toByteArray()
    }
}
