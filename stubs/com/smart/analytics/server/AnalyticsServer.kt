// Stand-in for the analytics server, which can't be had: a small JDK HttpServer on 127.0.0.1 for
// one app. It checks each request's appid and sign with its own code, keeps and prints the reports
// it takes, registers devices, and serves the SDK config and the OAID certificate.
package com.smart.analytics.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsServer(port: Int, private val appId: String, private val appKey: String) {

    private class Device(val zt: String, val ztid: String)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val devices = HashMap<String, Device>()
    private var deviceCount = 0

    /** Every report taken, and the size of each list taken. */
    val reports = CopyOnWriteArrayList<JsonObject>()
    val lists = CopyOnWriteArrayList<Int>()

    /** Requests per path, signed or not. */
    val requests = ConcurrentHashMap<String, Int>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.merge(path, 1, Int::plus)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = when {
            path == "/report/list" -> mapOf("list" to body)
            exchange.requestMethod == "POST" -> JsonParser.parseString(body).asJsonObject.entrySet()
                .associate { (key, value) -> key to (if (value.isJsonPrimitive) value.asString else value.toString()) }
            else -> emptyMap()
        }
        val reply = if (!signed(exchange, params)) {
            mapOf("code" to 401, "msg" to "wrong appid or sign")
        } else when (path) {
            "/report" -> ok(null).also { take(JsonParser.parseString(body).asJsonObject) }
            "/report/list" -> ok(null).also {
                val logs = JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }
                logs.forEach(::take)
                lists.add(logs.size)
            }
            "/device/register" -> ok(register(params["zt"] ?: "").let { mapOf("zt" to it.zt, "ztid" to it.ztid) })
            "/sdk/config" -> ok(mapOf("appid" to appId, "reports" to reports.size, "server_time" to System.currentTimeMillis()))
            "/oaid/pem" -> ok(certificate())
            else -> mapOf("code" to 404, "msg" to "no such path: $path")
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun ok(data: Any?) = mapOf("code" to 0, "msg" to "ok", "data" to data)

    private fun take(log: JsonObject) {
        reports.add(log)
        println("report: $log")
    }

    /** Sorted non-empty key=value pairs with the app key, joined by &, backslashes dropped, MD5. */
    private fun signed(exchange: HttpExchange, params: Map<String, String>): Boolean {
        val headers = exchange.requestHeaders
        if (headers.getFirst("appid") != appId) return false
        val all = params + mapOf("appid" to appId, "app_key" to appKey, "timeStamp" to (headers.getFirst("timeStamp") ?: ""))
        val text = all.filterValues { it.isNotEmpty() }.map { "${it.key}=${it.value}" }.sorted().joinToString("&")
        return md5(text.replace("\\", "")) == headers.getFirst("sign")
    }

    /** The same device keeps its zt, also when it registers with that zt; ztids count up. */
    @Synchronized
    private fun register(zt: String): Device {
        return devices.getOrPut(zt) {
            Device(md5("$appId:$zt"), (++deviceCount).toString()).also { devices[it.zt] = it }
        }
    }

    private fun certificate(): Map<String, Any> {
        val issued = System.currentTimeMillis()
        val body = Base64.getMimeEncoder().encodeToString(md5("$appId:$appKey:$issued").toByteArray())
        return mapOf(
            "secret_key" to "-----BEGIN CERTIFICATE-----\n$body\n-----END CERTIFICATE-----\n",
            "exp_time" to issued + 7 * 24 * 3600 * 1000L
        )
    }

    private fun md5(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** Arguments: port, app id, app key. */
fun main(args: Array<String>) {
    val server = AnalyticsServer(args[0].toInt(), args[1], args[2])
    println("analytics server stand-in on 127.0.0.1:${server.port} for app ${args[1]}")
    Thread.currentThread().join()
}
