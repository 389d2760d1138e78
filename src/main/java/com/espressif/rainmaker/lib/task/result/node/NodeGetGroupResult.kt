/*
 * Adds nothing to the base result, so read fields through its keyed lookup.
 */
package com.espressif.rainmaker.lib.task.result.node

import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.task.result.RainMakerResult

class NodeGetGroupResult(response: HttpJsonResponse) : RainMakerResult(response)
