/*
 * Runs one placement request on the task executor: it loads the config if needed, builds a
 * waterfall from the placement's network models with the placement's own timeout, and fetches the
 * first entry. When the waterfall's auction future completes, a listener on the scheduled executor
 * wraps the results. It caches a filled result with an expiry, schedules a banner refresh, and
 * only then completes the future returned to the caller. Invalidated fills can be requested again
 * as new requests.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.*
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.*

class MediationManager(
    private val config: MediationConfig,
    private val endpointHandler: MediateEndpointHandler,
    private val adapterPool: AdapterPool,
    private val placementsHandler: PlacementsHandler,
    private val expirationManager: ExpirationManager,
    private val autoRequestController: AutoRequestController,
    private val frequencyCap: FrequencyCap,
    private val eventLogger: MediationEventLogger,
    private val activityProvider: ActivityProvider,
    private val taskExecutor: ExecutorService,
    private val executor: ScheduledThreadPoolExecutor
) {
    fun startRequest(
        request: MediationRequest,
        autoRequestBannerAction: (ActivityProvider, MediationRequest) -> Unit
    ): SettableFuture<PlacementRequestResult> {
        val id = request.placementId
        // Returned before any work starts; an unknown placement id, or any other exception before
        // the waterfall runs, completes it exceptionally.
        val future = SettableFuture.create<PlacementRequestResult>()
        taskExecutor.execute {
            try {
                if (!config.isLoaded) endpointHandler.fetch(false)
                val placement = config.placements[id] ?: throw IllegalArgumentException("Unknown placement $id")
                val waterfall = Waterfall(Waterfall.WaterfallBuilder(
                    placement, adapterPool, frequencyCap, placement.settings, placement.networkModels, eventLogger,
                    FetchResult.Factory()
                ).apply {
                    // 10000 ms when the placement sets no waterfall_timeout.
                    timeoutMillis = placement.settings["waterfall_timeout", 10000]
                    mediationRequest = request
                })
                Logger.debug("MediationManager - request ${request.requestId}$waterfall")
                waterfall.auctionFuture.addListener({ results, _ ->
                    val now = System.currentTimeMillis()
                    val result = PlacementRequestResult(request, placement.adType, results!!, now)
                    val sdk = config.sdkConfiguration
                    if (result.hasFill()) {
                        placementsHandler.cachePlacement(result)
                        // With no fill_ttl_seconds, a fill is evicted after 3600 s. If a newer
                        // result for the placement has already replaced it, nothing is evicted,
                        // because evict only removes this exact result.
                        val ttl = sdk["fill_ttl_seconds", 3600L]
                        expirationManager.expireAfter(result, ttl) { placementsHandler.evict(result) }
                    }
                    // A banner is requested again after the refresh interval, unless it was cancelled.
                    val banner = result.adType == AdType.BANNER
                    if (banner && autoRequestController.isAutoRequestEnabled(id, AdType.BANNER)) {
                        executor.schedule({
                            // The refresh request copies only the ad type, placement id and banner
                            // options from the original, and it is flagged as a refresh.
                            val refresh = MediationRequest(AdType.BANNER, id).apply { isRefresh = true }
                            refresh.internalBannerOptions = request.internalBannerOptions
                            // Cancellation is checked when the timer fires, so cancelling the
                            // original request within the interval, 30 s by default, skips the
                            // refresh.
                            if (!request.isCancelled) autoRequestBannerAction(activityProvider, refresh)
                        }, sdk.bannerConfig["refresh_interval", 30L], TimeUnit.SECONDS)
                    }
                    // Completed last, so a caller that sees a fill finds it already cached.
                    future.set(result)
                }, executor)
                waterfall.scheduleAuditTimeout()
                val entries = waterfall.entryIterator
                // Only the first entry is fetched here; with no entries the audit is finished at
                // once.
                if (entries.hasNext()) waterfall.fetchEntry(entries.next(), false) else waterfall.finishAudit()
            } catch (e: Exception) {
                future.setException(e)
            }
        }
        return future
    }

    /** The invalidated results are out of the cache already; their expirations go too. */
    fun onFillsInvalidated(fills: Set<*>, adType: AdType) =
        fills.forEach { expirationManager.expirations.remove((it as PlacementRequestResult).auctionData) }

    fun autoRequest(request: MediationRequest) {
        // Starts a fresh request that carries only the old ad type and placement id and has a
        // no-op banner action; the returned future is not kept.
        startRequest(MediationRequest(request.adType, request.placementId)) { _, _ -> }
    }

    fun refetchInvalidatedFills(fills: Set<*>, adType: AdType) =
        fills.forEach { autoRequest((it as PlacementRequestResult).mediationRequest) }
}
