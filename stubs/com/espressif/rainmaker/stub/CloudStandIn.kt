/*
 * Stand-in for the cloud backend that the com.espressif.rainmaker.lib tasks and the app call, and
 * for its OAuth sign-in service. The real backend commands devices and is not rebuilt here: this is
 * a plain in-memory HTTP server (the JDK's HttpServer on 127.0.0.1) that answers the paths the code
 * uses from what it was sent and stored: users (made at first login or added by its caller), the
 * tokens it issued, nodes mapped to users, their params, groups, sharing and claims. Nothing talks
 * to a device: a mapping is confirmed at once, every mapped node counts as connected, and a claim
 * certificate is an unsigned placeholder wrapping the request it answers.
 *
 * Run alone: `main [port]` prints the base URL to give EspRainMakerApis.init (OAuth: base/authorize
 * and base/token). Tests: `CloudStandIn().start()`, then `baseUrl`, and `stop()`.
 */
package com.espressif.rainmaker.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Every request goes through one context: handle reads the query and body, route picks an answer
 * by method and path, and a Failure or any RuntimeException becomes a failure JSON with its
 * status. Users, tokens, nodes, groups, claims and OAuth codes live only in this instance's
 * concurrent maps, so each instance starts empty and keeps nothing after stop. The Authorization
 * header is looked up only on paths that touch user. Whether a node can be reached is decided by
 * its owner and sharedWith set alone.
 */
class CloudStandIn(private val port: Int = 0) {
    private class User(val name: String, val password: String) {
        val id: String = UUID.randomUUID().toString()
        var displayName: String? = null
        val pushTokens = mutableSetOf<String>()
    }

    private class Node(val id: String, val owner: String) {
        val params = JsonObject()
        val sharedWith = linkedSetOf<String>()
        var timestamp = System.currentTimeMillis()
    }

    private class Group(val owner: String, var name: String, val nodes: MutableSet<String>)

    /** A refused request: answered with [status] and a body holding error_code and description. */
    private class Failure(val status: Int, val errorCode: Int, message: String) : Exception(message)

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val nodes = ConcurrentHashMap<String, Node>()
    private val mappingRequests = ConcurrentHashMap<String, JsonObject>()
    private val claims = ConcurrentHashMap<String, Pair<String, JsonObject>>()
    private val groups = ConcurrentHashMap<String, Group>()
    private val oauthCodes = ConcurrentHashMap<String, Triple<String, String, String>>()
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): CloudStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** Adds a user who can then log in or be shared with. */
    fun addUser(userName: String, password: String) {
        users[userName] = User(userName, password)
    }

    private fun handle(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery)
        val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        var status = 200
        val reply: JsonObject = try {
            route(exchange, exchange.requestMethod, exchange.requestURI.path, query, bodyText)
        } catch (e: Failure) {
            status = e.status
            failure(e.errorCode, e.message)
        } catch (e: RuntimeException) { // a body that is not the JSON the path expects
            status = 400
            failure(400, "Bad request: ${e.message}")
        }
        if (exchange.responseHeaders.containsKey("Location")) status = 302
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(
        exchange: HttpExchange, method: String, path: String, query: Map<String, String>, bodyText: String
    ): JsonObject {
        val body by lazy { JsonParser.parseString(bodyText).asJsonObject }
        val user by lazy {
            val token = exchange.requestHeaders.getFirst("Authorization") ?: ""
            tokens[token]?.let { users[it] } ?: throw Failure(401, 401, "Unauthorized")
        }
        return when ("$method $path") {
            "POST /v1/login" -> login(body)
            "GET /v1/user" -> JsonObject().apply {
                addProperty("user_id", user.id)
                addProperty("user_name", user.name)
                addProperty("super_admin", false)
                user.displayName?.let { addProperty("name", it) }
            }
            "PUT /v1/user" -> success().also { user.displayName = body["name"].asString }
            "POST /v1/user/push_notification/mobile_platform_endpoint" ->
                success().also { user.pushTokens += body["mobile_device_token"].asString }
            "PUT /v1/user/nodes/mapping" -> mapping(user, body)
            "GET /v1/user/nodes/mapping" -> mappingRequests[query["request_id"]]
                ?.takeIf { it["user_name"].asString == user.name }
                ?: throw Failure(404, 404, "No such request")
            "POST /v1/claim/initiate" -> {
                val authId = UUID.randomUUID().toString()
                claims[authId] = user.name to body
                JsonObject().apply {
                    addProperty("auth_id", authId)
                    addProperty("challenge", UUID.randomUUID().toString().replace("-", ""))
                }
            }
            "POST /v1/claim/verify" -> verifyClaim(user, bodyText)
            "GET /v1/user/nodes" -> associatedNodes(user, query["node_details"] == "true")
            "GET /v1/user/nodes/config" -> node(user, query).let { node ->
                val devices = node.params.entrySet().map { (name, params) ->
                    mapOf("name" to name, "params" to params.asJsonObject.keySet().map { mapOf("name" to it) })
                }
                JsonObject().apply {
                    addProperty("node_id", node.id)
                    add("devices", Gson().toJsonTree(devices))
                }
            }
            "GET /v1/user/nodes/params" -> node(user, query).params
            "PUT /v1/user/nodes/params" -> node(user, query).let { node ->
                for ((device, values) in body.entrySet()) {
                    val stored = node.params[device]?.asJsonObject ?: JsonObject().also { node.params.add(device, it) }
                    values.asJsonObject.entrySet().forEach { (k, v) -> stored.add(k, v) }
                }
                node.timestamp = System.currentTimeMillis()
                success()
            }
            "GET /v1/user/nodes/status" -> node(user, query).let { node ->
                JsonObject().apply {
                    addProperty("connected", true)
                    addProperty("timestamp", node.timestamp)
                }
            }
            "GET /v1/user/node_group" -> JsonObject().apply {
                add("groups", JsonArray().apply {
                    groups.filterValues { it.owner == user.name }.forEach { (id, group) ->
                        add(JsonObject().apply {
                            addProperty("group_id", id)
                            addProperty("group_name", group.name)
                            add("nodes", Gson().toJsonTree(group.nodes))
                        })
                    }
                })
            }
            "POST /v1/user/node_group" -> {
                val id = UUID.randomUUID().toString()
                groups[id] = Group(user.name, body["group_name"].asString, strings(body["nodes"]).toMutableSet())
                success().apply { addProperty("group_id", id) }
            }
            "PUT /v1/user/node_group" -> group(user, query).let { group ->
                body["group_name"]?.let { group.name = it.asString }
                when (body["operation"]?.asString) {
                    "add" -> group.nodes += strings(body["nodes"])
                    "remove" -> group.nodes -= strings(body["nodes"]).toSet()
                    else -> throw Failure(400, 400, "Unknown operation")
                }
                success()
            }
            "DELETE /v1/user/node_group" -> success().also { groups.values.remove(group(user, query)) }
            "PUT /v1/user/nodes/sharing" -> {
                val to = body["user_name"].asString
                if (!users.containsKey(to)) throw Failure(404, 404, "No such user: $to")
                val shared = strings(body["nodes"]).map { ownedNode(user, it) }
                shared.forEach { it.sharedWith += to }
                success()
            }
            "GET /v1/user/nodes/sharing" -> node(user, query).let { node ->
                JsonObject().apply {
                    addProperty("node_id", node.id)
                    add("users", JsonObject().apply {
                        add("primary", Gson().toJsonTree(listOf(node.owner)))
                        add("secondary", Gson().toJsonTree(node.sharedWith))
                    })
                }
            }
            "DELETE /v1/user/nodes/sharing" -> success().also {
                query["nodes"].orEmpty().split(',').forEach { ownedNode(user, it).sharedWith -= query["user_name"].orEmpty() }
            }
            "POST /v1/user/otaimage" -> success().apply {
                addProperty("image_id", UUID.randomUUID().toString())
                addProperty("image_name", body["image_name"].asString)
                addProperty("size", java.util.Base64.getDecoder().decode(body["base64_fwimage"].asString).size)
            }
            "GET /authorize" -> {
                // The sign-in page: the provider's user signs in at once and the code goes back.
                val name = "${query["identity_provider"] ?: "oauth"}-user".lowercase()
                users.putIfAbsent(name, User(name, UUID.randomUUID().toString()))
                val code = UUID.randomUUID().toString()
                val redirect = query["redirect_uri"].orEmpty()
                oauthCodes[code] = Triple(name, query["client_id"].orEmpty(), redirect)
                // The redirect carries only code. A state parameter sent to authorize is not
                // passed back, unlike an OAuth 2.0 authorization server, which must return it. The
                // code is also joined with a question mark even when redirect_uri already has a
                // query.
                exchange.responseHeaders.add("Location", redirect + "?code=" + URLEncoder.encode(code, "UTF-8"))
                success()
            }
            "POST /token" -> oauthToken(parseForm(bodyText))
            else -> throw Failure(404, 404, "No such path: $method $path")
        }
    }

    private fun login(body: JsonObject): JsonObject {
        val name = body["user_name"].asString
        val refreshToken = body["refreshtoken"]?.asString
        val reply = success()
        if (refreshToken != null) {
            if (refreshTokens[refreshToken] != name) throw Failure(401, 401, "Invalid refresh token")
        } else {
            val password = body["password"].asString
            val user = users.getOrPut(name) { User(name, password) }
            if (user.password != password) throw Failure(401, 401, "Incorrect user name or password")
            reply.addProperty("refreshtoken", newToken(refreshTokens, name))
        }
        reply.addProperty("idtoken", newToken(tokens, name))
        reply.addProperty("accesstoken", newToken(tokens, name))
        return reply
    }

    private fun oauthToken(form: Map<String, String>): JsonObject {
        val grant = oauthCodes.remove(form["code"].orEmpty())
        if (form["grant_type"] != "authorization_code" || grant == null ||
            grant.second != form["client_id"] || grant.third != form["redirect_uri"]
        ) throw Failure(400, 400, "invalid_grant")
        return JsonObject().apply {
            addProperty("id_token", newToken(tokens, grant.first))
            addProperty("access_token", newToken(tokens, grant.first))
            addProperty("refresh_token", newToken(refreshTokens, grant.first))
            addProperty("token_type", "Bearer")
        }
    }

    private fun mapping(user: User, body: JsonObject): JsonObject {
        val nodeId = body["node_id"].asString
        return when (body["operation"]?.asString) {
            "add" -> {
                if (body["secret_key"]?.asString.isNullOrEmpty()) throw Failure(400, 400, "secret_key missing")
                val owner = nodes.getOrPut(nodeId) { Node(nodeId, user.name) }.owner
                if (owner != user.name) throw Failure(403, 403, "Node $nodeId belongs to another user")
                val requestId = UUID.randomUUID().toString()
                mappingRequests[requestId] = JsonObject().apply {
                    addProperty("request_id", requestId)
                    addProperty("request_status", "confirmed")
                    addProperty("node_id", nodeId)
                    addProperty("user_name", user.name)
                }
                success().apply { addProperty("request_id", requestId) }
            }
            "remove" -> success().also {
                ownedNode(user, nodeId)
                nodes.remove(nodeId)
                groups.values.forEach { it.nodes -= nodeId }
            }
            else -> throw Failure(400, 400, "Unknown operation")
        }
    }

    private fun verifyClaim(user: User, bodyText: String): JsonObject {
        val authId = runCatching { JsonParser.parseString(bodyText).asJsonObject["auth_id"]?.asString }.getOrNull()
            ?: claims.entries.lastOrNull { it.value.first == user.name }?.key
        if (authId == null || claims.remove(authId)?.first != user.name) throw Failure(400, 400, "No claim started")
        val placeholder = java.util.Base64.getMimeEncoder().encodeToString(bodyText.toByteArray())
        return JsonObject().apply {
            addProperty("certificate", "-----BEGIN CERTIFICATE-----\n$placeholder\n-----END CERTIFICATE-----\n")
        }
    }

    private fun associatedNodes(user: User, details: Boolean): JsonObject {
        val visible = nodes.values.filter { it.owner == user.name || user.name in it.sharedWith }
        return JsonObject().apply {
            add("nodes", Gson().toJsonTree(visible.map { it.id }))
            if (details) add("node_details", JsonArray().apply {
                visible.forEach { node ->
                    add(JsonObject().apply {
                        addProperty("id", node.id)
                        addProperty("role", if (node.owner == user.name) "primary" else "secondary")
                        add("params", node.params)
                        add("status", JsonObject().apply {
                            add("connectivity", JsonObject().apply {
                                addProperty("connected", true)
                                addProperty("timestamp", node.timestamp)
                            })
                        })
                    })
                }
            })
        }
    }

    private fun node(user: User, query: Map<String, String>): Node =
        nodes[query["node_id"]]?.takeIf { it.owner == user.name || user.name in it.sharedWith }
            ?: throw Failure(404, 404, "No such node: ${query["node_id"]}")

    private fun ownedNode(user: User, nodeId: String): Node =
        nodes[nodeId]?.takeIf { it.owner == user.name } ?: throw Failure(404, 404, "No such node: $nodeId")

    private fun group(user: User, query: Map<String, String>): Group =
        groups[query["group_id"]]?.takeIf { it.owner == user.name }
            ?: throw Failure(404, 404, "No such group: ${query["group_id"]}")

    /**
     * Each token is a random UUID that never expires and is never revoked, while a real sign-in
     * service issues tokens that expire. A later login with a refresh token checks only that the
     * token was issued to that user name.
     */
    private fun newToken(store: MutableMap<String, String>, userName: String): String =
        UUID.randomUUID().toString().also { store[it] = userName }

    private fun strings(element: JsonElement?): List<String> = element?.asJsonArray?.map { it.asString } ?: emptyList()

    private fun success() = JsonObject().apply { addProperty("status", "success") }

    private fun failure(code: Int, description: String?) = JsonObject().apply {
        addProperty("status", "failure")
        addProperty("error_code", code)
        addProperty("description", description)
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

fun main(args: Array<String>) {
    val standIn = CloudStandIn(args.firstOrNull()?.toInt() ?: 0).start()
    println("Cloud stand-in at ${standIn.baseUrl}")
}
