/*
 * Defines a single operation that runs a request and returns its response.
 */
package com.espressif.rainmaker.lib.task.interfaces

import com.espressif.rainmaker.lib.http.HttpResponse

interface HttpTask {
    fun execute(): HttpResponse
}
