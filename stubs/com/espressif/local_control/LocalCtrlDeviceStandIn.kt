// A local-control device on loopback (stands in for an ESP node on the LAN): JDK HttpServer on
// 127.0.0.1 answering LocalCtrlMessage on POST /esp_local_ctrl/control with properties
// 0 "config" (JSON with node_id) and 1 "params" (JSON; a set merges into it).
package com.espressif.local_control

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.ByteString
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import rm_local_ctrl.Constants.Status
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMessage
import rm_local_ctrl.EspLocalCtrl.LocalCtrlMsgType
import rm_local_ctrl.EspLocalCtrl.PropertyInfo
import rm_local_ctrl.EspLocalCtrl.RespGetPropertyCount
import rm_local_ctrl.EspLocalCtrl.RespGetPropertyValues
import rm_local_ctrl.EspLocalCtrl.RespSetPropertyValues
import java.net.InetAddress
import java.net.InetSocketAddress

/** Listens on [port] of 127.0.0.1 (0: a free one) from construction until [close]. */
class LocalCtrlDeviceStandIn(val nodeId: String, params: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val names = listOf("config", "params")
    private val params = JsonParser.parseString(params).asJsonObject

    val address: String get() = server.address.address.hostAddress!!
    val port: Int get() = server.address.port

    /** The device's params now, as JSON text. */
    val paramsJson: String @Synchronized get() = params.toString()

    init {
        // Only the control endpoint is served, and its messages are read as plain protobuf. The
        // ESP-IDF esp_local_ctrl component also serves version and session endpoints, and with
        // protocomm security it passes control messages through the session's encryption.
        server.createContext("/esp_local_ctrl/control", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = try {
            answer(LocalCtrlMessage.parseFrom(exchange.requestBody.readBytes())).toByteArray()
        } catch (e: Exception) {
            null
        }
        exchange.sendResponseHeaders(if (body == null) 400 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    @Synchronized
    private fun answer(cmd: LocalCtrlMessage): LocalCtrlMessage {
        val resp = LocalCtrlMessage.newBuilder()
        when (cmd.msg) {
            LocalCtrlMsgType.TypeCmdGetPropertyCount -> resp.setMsg(LocalCtrlMsgType.TypeRespGetPropertyCount)
                .setRespGetPropCount(RespGetPropertyCount.newBuilder().setStatus(Status.Success).setCount(names.size))
            LocalCtrlMsgType.TypeCmdGetPropertyValues -> {
                val indices = cmd.cmdGetPropVals.indicesList
                val values = RespGetPropertyValues.newBuilder()
                if (indices.any { it >= names.size }) values.status = Status.InvalidArgument
                else indices.forEach { values.addProps(property(it)) }
                resp.setMsg(LocalCtrlMsgType.TypeRespGetPropertyValues).setRespGetPropVals(values)
            }
            LocalCtrlMsgType.TypeCmdSetPropertyValues -> {
                val ok = cmd.cmdSetPropVals.propsList.all { it.index == 1 && merge(it.value.toStringUtf8()) }
                resp.setMsg(LocalCtrlMsgType.TypeRespSetPropertyValues).setRespSetPropVals(
                    RespSetPropertyValues.newBuilder().setStatus(if (ok) Status.Success else Status.InvalidArgument))
            }
            else -> throw IllegalArgumentException("unknown message ${cmd.msg}")
        }
        return resp.build()
    }

    private fun property(index: Int): PropertyInfo {
        val value = if (index == 0) JsonObject().apply { addProperty("node_id", nodeId) } else params
        return PropertyInfo.newBuilder().setStatus(Status.Success).setName(names[index])
            .setValue(ByteString.copyFromUtf8(value.toString())).build()
    }

    /** Merges {device: {param: value}} into params; refuses text that is not such JSON. */
    private fun merge(text: String): Boolean {
        val changes = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return false
        }
        if (!changes.entrySet().all { it.value.isJsonObject }) return false
        for ((device, values) in changes.entrySet()) {
            val target = params.getAsJsonObject(device) ?: JsonObject().also { params.add(device, it) }
            for ((name, value) in values.asJsonObject.entrySet()) target.add(name, value)
        }
        return true
    }

    companion object {
        /** Runs a device until killed: args node id, params JSON, port (default: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val device = LocalCtrlDeviceStandIn(args[0], args.getOrElse(1) { "{}" }, args.getOrElse(2) { "0" }.toInt())
            println("local-control device ${device.nodeId} on ${device.address}:${device.port}")
        }
    }
}
