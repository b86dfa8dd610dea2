// Stand-in for the com.fyber mediate (configuration) endpoint and its analytics events endpoint: a loopback server.
package com.fyber.fairbid.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object MediateStandIn {
    /** Extra /mediate response headers a run asks for. */
    val headers = ConcurrentHashMap<String, String>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val mediateRequests = AtomicInteger()
    private var server: HttpServer? = null

    /** Serves baseUrl's host and port (the app's endpoint setting) once per process. */
    @JvmStatic
    @Synchronized
    fun start(baseUrl: String) {
        if (server != null) return
        val config = File("stubs/com/fyber/fairbid/stub/mediate-config.json")
        val url = URL(baseUrl)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/mediate") {
                mediateRequests.incrementAndGet()
                headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
                reply(it, config.readBytes())
            }
            createContext("/events") {
                events.add(JSONObject(String(it.requestBody.readBytes())))
                reply(it, ByteArray(0))
            }
            start()
        }
    }

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
