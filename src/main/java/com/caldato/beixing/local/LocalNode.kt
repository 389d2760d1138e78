package com.caldato.beixing.local

import com.espressif.rainmaker.lib.model.node.RainmakerNode
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.InetAddress

/**
 * A node found on the local network by mDNS. nodeId comes from the service's TXT record,
 * propertyCount is -1 until NovaLocalCtrl reads it, and securityType -1 means no security.
 */
class LocalNode(
    val name: String,
    val address: InetAddress,
    val port: Int,
    val attributes: MutableMap<String, String>,
    var propertyCount: Int
) : RainmakerNode {
    override var nodeId: String = ""
    override var pop: String = ""
    override var securityType: Int = -1
    override var params: JsonElement = JsonObject()
}
