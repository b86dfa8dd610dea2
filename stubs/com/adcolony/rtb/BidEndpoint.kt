// Stand-in for AdColony's bid endpoint: an HTTPS server on 127.0.0.1:443 that bids from the OpenRTB request.
package com.adcolony.rtb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Started by the run with the system property stub.tls naming the folder of stub.p12. */
object BidEndpoint {
    private var server: HttpsServer? = null
    val requests = CopyOnWriteArrayList<JSONObject>()

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.tls"), "stub.p12").inputStream().use { keys.load(it, pass) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/bid_request") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val request = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        if (exchange.requestMethod != "POST" || request == null) return exchange.sendResponseHeaders(400, -1)
        requests += request
        val bid = bid(request, exchange.requestURI.query.orEmpty())
            ?: return exchange.sendResponseHeaders(204, -1)
        val out = bid.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, out.size.toLong())
        exchange.responseBody.write(out)
    }

    /** No bid without an ssp id, a zone, signals of the same app, or a price above the floor. */
    private fun bid(request: JSONObject, query: String): JSONObject? {
        val imp = request.optJSONArray("imp")?.optJSONObject(0) ?: return null
        val ext = imp.optJSONObject("ext") ?: return null
        val zone = ext.optString("adc_zone_id")
        val app = ext.optString("adc_app_id")
        val signals = runCatching { JSONObject(String(Base64.getDecoder().decode(ext.optString("adc_data")))) }
        if (!query.startsWith("ssp_id=") || zone.isEmpty() || signals.getOrNull()?.optString("app_id") != app) return null
        val video = imp.optJSONObject("video")
        val banner = imp.optJSONObject("banner")
        val markup = JSONObject().put("zone", zone).put("app", app)
        val price = if (video != null) {
            val duration = minOf(15, video.optInt("maxduration", 15))
            markup.put("format", "video").put("duration", duration).put("creative", "Video ${duration}s")
            if (imp.optInt("instl") == 1) 1.0 else 1.4
        } else if (banner != null) {
            val w = banner.optInt("w")
            val h = banner.optInt("h")
            markup.put("format", "banner").put("creative", "Banner ${w}x$h")
            0.5 * w * h / 16000
        } else return null
        if (price <= 0.0 || price < imp.optDouble("bidfloor", 0.0)) return null
        val bid = JSONObject().put("id", UUID.randomUUID().toString()).put("impid", imp.opt("id"))
            .put("price", price).put("adm", markup.toString())
        return JSONObject().put("id", request.opt("id")).put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("seat", "adcolony").put("bid", JSONArray().put(bid))))
    }
}
