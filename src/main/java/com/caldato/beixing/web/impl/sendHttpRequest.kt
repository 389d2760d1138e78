/*
 * Sends an HTTP request and reports the outcome to the web page by evaluating the named JavaScript
 * callback. The response body is parsed as JSON when possible and kept as text otherwise. An
 * IOException is turned into a reply with code -1, and the given nodeId is added to either reply.
 * Exceptions of other types propagate to the caller.
 */
package com.caldato.beixing.web.impl

import com.espressif.rainmaker.lib.http.HttpHelper
import com.espressif.rainmaker.lib.http.HttpMethod
import com.espressif.rainmaker.lib.http.HttpRequest
import com.espressif.rainmaker.lib.model.http.HttpJsonResponse
import com.espressif.rainmaker.lib.model.http.HttpTextResponse
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException

/**
 * 发送HTTP请求并处理响应
 * @param httpMethod HTTP请求方法
 * @param httpRequest HTTP请求对象
 * @param callback JavaScript回调函数名，用于将响应结果传递回前端
 * @param nodeId 可选的节点ID，如果提供则会包含在响应中
 */
suspend fun AppAPi.sendHttpRequest(
    httpMethod: HttpMethod,
    httpRequest: HttpRequest,
    callback: String,
    nodeId: JsonElement?
) {
    try {
        // 使用HttpHelper发送请求
        val response = HttpHelper.request(httpMethod, httpRequest)
        // 尝试将响应解析为JSON格式
        val httpResponse = try {
            // A body that cannot be parsed as JSON falls through to the text wrapper, so the page
            // receives it as a string.
            HttpJsonResponse(response)
        } catch (e: Exception) {
            // 如果解析JSON失败，则作为纯文本响应处理
            HttpTextResponse(response)
        }
        // 如果提供了回调函数名，则构造响应对象并执行JavaScript回调
        if (callback.isNotEmpty()) {
            val jsonResponse = JsonObject().apply {
                // 添加响应码
                addProperty("code", httpResponse.code)
                // 添加响应消息
                addProperty("message", httpResponse.message)
                // 根据响应类型添加不同类型的响应体
                if (httpResponse is HttpJsonResponse) {
                    // The body is sent as a nested JSON value here and as a string in the other
                    // branch, so the page must handle both forms.
                    add("body", httpResponse.bodyJson)
                } else {
                    addProperty("body", httpResponse.bodyText)
                }
                // 如果提供了节点ID，则添加到响应中
                nodeId?.let {
                    add("nodeId", it)
                }
            }
            // 执行JavaScript回调，将JSON响应字符串传递回前端
            jsApi.evaluateJavascript(callback, jsonResponse.toString())
        }
    } catch (e: IOException) {
        // 处理请求超时或失败的情况
        val error = JsonObject().apply {
            // Code -1 sets this reply apart from any real HTTP status.
            addProperty("code", -1)
            addProperty("message", "Request timed out or failed: ${e.message}")

            // Unlike the success path, this error reply is sent whatever callback holds, even when
            // it is empty.
            nodeId?.let {
                add("nodeId", it)
            }
        }
        // 执行JavaScript回调，将错误信息传递回前端
        jsApi.evaluateJavascript(callback, error.toString())
    }
}
