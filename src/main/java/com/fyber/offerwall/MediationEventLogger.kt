/*
 * Turns fetch and show outcomes into analytics events. Every event goes through send, which takes
 * a new event from the factory and stamps it with the ad type code and placement id. The caller's
 * block then attaches placement, network, auction and custom sections, and AnalyticsEvents hands
 * the event to the sender. Fetch events take their sections from a MediationRequest and a
 * NetworkModel, and show failures take theirs from a PlacementShow. The companion builders are
 * shared with other classes.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AnalyticsEventType.*

class MediationEventLogger(val eventFactory: EventFactory, val eventSender: EventSender) {
    fun decorateEvent(event: AnalyticsEvent, adType: AdType, placementId: Int) = event.apply {
        this.adType = AdTypeConverter.toCode(adType)
        this.placementId = placementId
    }

    // The fill block runs after the stamping, so it sees adType and placementId and may overwrite
    // them.
    fun send(type: AnalyticsEventType, adType: AdType, placementId: Int, fill: AnalyticsEvent.() -> Unit) =
        decorateEvent(eventFactory.createEvent(type), adType, placementId).apply(fill)
            .let { AnalyticsEvents.send(eventSender, it, "event", it, false) }

    private fun log(type: AnalyticsEventType, request: MediationRequest?, model: NetworkModel, vararg custom: Pair<String, Any?>) {
        // With a null request nothing is sent; only logTimeout and logUnsupported accept a null
        // request.
        if (request != null) send(type, request.adType, request.placementId) {
            placementData = placementDataOf(request)
            networkData = networkDataOf(model)
            // Custom pairs are written in order, and a null value, such as a missing failure
            // reason, leaves its key out.
            custom.forEach { customData.put(it.first, it.second) }
        }
    }

    fun logFetchAttempt(request: MediationRequest, model: NetworkModel) = log(FETCH_ATTEMPT, request, model)

    fun logFetchSuccess(request: MediationRequest, model: NetworkModel, duration: Long, nativeTimeout: Boolean, responseTime: Long) =
        log(FETCH_SUCCESS, request, model, "duration" to duration, "native_timeout" to nativeTimeout, "response_time" to responseTime)

    fun logFetchFailure(
        request: MediationRequest, model: NetworkModel, duration: Long, nativeTimeout: Boolean, responseTime: Long, reason: String?
    ) = log(FETCH_FAILURE, request, model, "duration" to duration, "native_timeout" to nativeTimeout,
        "response_time" to responseTime, "reason" to reason)

    fun logTimeout(request: MediationRequest?, model: NetworkModel, duration: Long, nativeTimeout: Boolean) =
        log(FETCH_TIMEOUT, request, model, "duration" to duration, "native_timeout" to nativeTimeout)

    fun logAdRequestCapped(request: MediationRequest, model: NetworkModel) = log(FETCH_CAPPED, request, model)

    fun logAdapterNotStarted(request: MediationRequest, model: NetworkModel, adapter: NetworkAdapter?) =
        log(FETCH_ADAPTER_NOT_STARTED, request, model, "adapter" to adapter?.marketingName)

    fun logUnsupported(request: MediationRequest?, model: NetworkModel, reason: String) =
        log(FETCH_UNSUPPORTED, request, model, "reason" to reason)

    fun reportShowFailure(show: PlacementShow, showLatencyMillis: Long, loadCallbackLatencyMillis: Long, errorMessage: String?) =
        send(SHOW_FAILURE, show.placementRequestResult.adType, show.placementRequestResult.placementId) {
            addShowDetails(this, show)
            addNetworkDetails(this, show)
            auctionData = auctionDataOf(show.auctionData)
            customData.put("show_latency", showLatencyMillis).put("load_callback_latency", loadCallbackLatencyMillis)
                .put("error_message", errorMessage)
        }

    companion object {
        /**
         * auctionId stays null and isAvailable stays unset here, so both keys are absent unless a
         * caller sets them, as ShowErrorAction does with available.
         */
        fun placementDataOf(request: MediationRequest) = PlacementEventData(request.requestId, null,
            AdTypeConverter.toCode(request.adType), request.placementId, request.isRefresh, request.isTestSuiteRequest)

        fun addShowDetails(event: AnalyticsEvent, show: PlacementShow) {
            // The placement section describes the request that the cached result answered.
            event.placementData = placementDataOf(show.placementRequestResult.mediationRequest)
            event.customData.put("show_timestamp", show.showTimestamp)
        }

        fun addNetworkDetails(event: AnalyticsEvent, show: PlacementShow) {
            // Before any adapter show is created, lastNetworkModel is null. The section then falls
            // back to the result's network name, which is the winner's or else the last tried
            // network's, and carries no instance id.
            event.networkData = show.lastNetworkModel?.let(::networkDataOf) ?: NetworkNameData(show.placementRequestResult.networkName)
        }

        /**
         * cpm is null, and so left out, when the result had no fill.
         */
        fun auctionDataOf(auctionData: AuctionData) = AuctionEventData(auctionData.auctionId, auctionData.fill?.cpm)

        fun networkDataOf(model: NetworkModel) = NetworkData(model.name, model.instanceId)
    }
}
