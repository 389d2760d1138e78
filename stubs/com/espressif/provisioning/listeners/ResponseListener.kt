// Stand-in for the ESP provisioning library's listener of one custom endpoint / local-control answer.
package com.espressif.provisioning.listeners

interface ResponseListener {
    fun onSuccess(returnData: ByteArray)
    fun onFailure(e: Exception)
}
