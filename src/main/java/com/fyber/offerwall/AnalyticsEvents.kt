/*
 * Builds analytics events and posts them as JSON. An EventFactory stamps each event with the
 * current time and its own random session id. Callers then fill in the optional placement,
 * network, auction and custom sections, and toJson nests each section's own JSON. EventSender
 * writes that JSON to the configured URL on its executor.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

enum class AnalyticsEventType {
    FETCH_ATTEMPT, FETCH_SUCCESS, FETCH_FAILURE, FETCH_TIMEOUT, FETCH_CAPPED, FETCH_ADAPTER_NOT_STARTED,
    FETCH_UNSUPPORTED,
    SHOW_ATTEMPT, SHOW_FAILURE_NO_FILL, SHOW_AD_INSTANCE_ATTEMPT, SHOW_AD_FALLBACK_ATTEMPT, SHOW_FAILURE
}

object AdTypeConverter {
    @JvmStatic
    fun toCode(adType: AdType) = adType.ordinal
}

class PlacementEventData(
    val requestId: Int?, val auctionId: String?, val adType: Int, val placementId: Int,
    val isRefresh: Boolean?, val isTestSuite: Boolean?
) {
    var isAvailable: Boolean? = null

    /**
     * org.json's put removes the key for a null value, so unset fields are left out of the JSON
     * rather than written as null; auction_id in fetch events is one example.
     */
    fun toJson() = JSONObject().put("request_id", requestId).put("auction_id", auctionId).put("ad_type", adType)
        .put("placement_id", placementId).put("refresh", isRefresh).put("test_suite", isTestSuite)
        .put("available", isAvailable)
}

open class NetworkData(val networkName: String?, val instanceId: String? = null) {
    fun toJson() = JSONObject().put("network", networkName).put("instance_id", instanceId)
}

class NetworkNameData(networkName: String?) : NetworkData(networkName)

class AuctionEventData(val auctionId: String, val cpm: Double?) {
    fun toJson() = JSONObject().put("auction_id", auctionId).put("cpm", cpm)
}

class AnalyticsEvent(val type: AnalyticsEventType, val timestamp: Long, val sessionId: String) {
    var adType: Int? = null
    var placementId: Int? = null
    var placementData: PlacementEventData? = null
    var networkData: NetworkData? = null
    var auctionData: AuctionEventData? = null
    /**
     * Always present, so custom is written as {} when nothing was added.
     */
    val customData = JSONObject()

    fun toJson() = JSONObject().put("event", type.name).put("timestamp", timestamp)
        .put("session_id", sessionId).put("ad_type", adType).put("placement_id", placementId)
        .put("placement", placementData?.toJson()).put("network", networkData?.toJson())
        .put("auction", auctionData?.toJson()).put("custom", customData)
}

class EventFactory {
    val sessionId = UUID.randomUUID().toString()

    fun createEvent(type: AnalyticsEventType) = AnalyticsEvent(type, System.currentTimeMillis(), sessionId)
}

/** Queues events on the executor and POSTs each one's JSON to the events endpoint. */
class EventSender(private val url: String, private val executor: Executor) {
    /**
     * Returns once the task is queued. Any exception while connecting, writing or reading the
     * status is only logged, and the event is dropped without a retry.
     */
    fun send(event: AnalyticsEvent) = executor.execute {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(event.toJson().toString().toByteArray()) }
            // Reading responseCode waits for the server's reply, so the debug line shows the HTTP
            // status.
            Logger.debug("EventSender - ${event.type} sent (${connection.responseCode})")
            connection.disconnect()
        } catch (e: Exception) {
            Logger.debug("EventSender - ${event.type} not sent", e)
        }
    }
}

object AnalyticsEvents {
    @JvmStatic
    fun send(sender: EventSender, event: AnalyticsEvent, name: String, payload: AnalyticsEvent, immediate: Boolean) {
        Logger.debug("AnalyticsEvents - queueing $name ${payload.type}")
        sender.send(event)
    }
}
