/*
 * Describes a node by id, security type, pop value and mutable JSON params.
 */
package com.espressif.rainmaker.lib.model.node

import com.google.gson.JsonElement

interface Node {
    var nodeId: String
    var securityType: Int
    var pop: String
    var params: JsonElement
}
