package com.espressif.rainmaker.lib.http

/**
 * The HTTP methods the tasks send. The names are the request-line verbs, so a page's method string
 * maps with valueOf after upper-casing.
 */
enum class HttpMethod {
    GET, POST, PUT, DELETE
}
