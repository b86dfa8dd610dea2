/*
 * Shows mediated ads and reports analytics around each show attempt. A show starts either from
 * showAd, which takes a cached placement result, or from requestAd, which starts a mediation
 * request and registers a PlacementRequestResultListener for its result. showPlacement wraps the
 * result in a PlacementShow and removes it from the cache. It then either shows the winning fill
 * or sends a NO_FILL display result, so every outcome reaches the display stream. After display,
 * awaitDisplayFutures hands invalidated fills to the mediation manager, refreshes the mediate
 * endpoint and may auto-request the placement. For banners, scheduleFirstEventTimeout adds a
 * timeout on the first display event. Every listener registered here runs on the shared
 * executorService.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.ForwardingListener
import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FailedDisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.config.MediateEndpointHandler
import com.fyber.fairbid.mediation.config.MediateRefreshTask
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Implements DisplayController; all collaborators are passed in through the constructor and are
 * reachable from the companion helpers through the manager argument.
 */
class DisplayManager(
    val executorService: ScheduledThreadPoolExecutor,
    val adLifecycleEventStream: AdLifecycleEventStream,
    val clockHelper: Utils.ClockHelper,
    val analyticsReporter: MediationEventLogger,
    val autoRequestController: AutoRequestController,
    val mediationConfig: MediationConfig,
    val impressionsStore: FrequencyCap,
    val placementsHandler: PlacementsHandler,
    val expirationManager: ExpirationManager,
    val mediationManager: MediationManager,
    val mediateEndpointHandler: MediateEndpointHandler
) : DisplayController {

    /**
     * The timestamp is taken before the cache lookup, so show latency includes it; a null lookup
     * result means nothing is cached for this ad type and placement.
     */
    fun showAd(adType: AdType, placementId: Int, showOptions: ShowOptions?) {
        val showTimestamp = System.currentTimeMillis()

        val adDisplay = placementsHandler.getAuditResultImmediately(adType, placementId)
        if (adDisplay != null) {
            // We have an ad available
            Logger.debug("DisplayManager - isAvailable ($adType, $placementId) - true")
            // No display callback is passed here, so ShowAction and ShowErrorAction receive a null
            // onDisplayResult on this path.
            showPlacement(adDisplay, showTimestamp, showOptions, null)
        } else {
            Logger.error("Ad not fetched")
            // With no AdDisplay to carry it, the NOT_READY result goes on the lifecycle event
            // stream, keyed by placement id and ad type, with RequestFailure.UNAVAILABLE as the
            // cause.
            val adDisplayedResult = DisplayResult(DisplayResult.Error(
                DisplayResult.ErrorType.NOT_READY,
                "Ad not fetched",
                RequestFailure.UNAVAILABLE
            ))
            adLifecycleEventStream.eventStream.sendEvent(
                AdLifecycleEventStream.DisplayResultEvent(placementId, adDisplayedResult, adType)
            )

            // A SHOW_ATTEMPT event and then a SHOW_FAILURE_NO_FILL event are sent. Both carry
            // placement data built only from the ad type code and the placement id, with every
            // other field null.
            val showAttemptEvent = analyticsReporter.decorateEvent(
                analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_ATTEMPT),
                adType,
                placementId
            )
            showAttemptEvent.placementData =
                PlacementEventData(null, null, AdTypeConverter.toCode(adType), placementId, null, null)
            AnalyticsEvents.send(analyticsReporter.eventSender, showAttemptEvent, "event", showAttemptEvent, false)

            val noFillEvent = analyticsReporter.decorateEvent(
                analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_FAILURE_NO_FILL),
                adType,
                placementId
            )
            val noFillData = PlacementEventData(null, null, AdTypeConverter.toCode(adType), placementId, null, null)
            // Only the no-fill event marks the placement as unavailable; the attempt event keeps
            // the default isAvailable value.
            noFillData.isAvailable = false
            noFillEvent.placementData = noFillData
            AnalyticsEvents.send(analyticsReporter.eventSender, noFillEvent, "event", noFillEvent, false)
        }
    }

    /**
     * The timestamp is taken before the mediation request starts, so any latency measured from it
     * includes the whole request, not just the show.
     */
    override fun requestAd(
        mediationRequest: MediationRequest,
        onDisplayResultAction: (DisplayResult, PlacementShow, AdDisplay) -> Unit,
        onErrorAction: (Throwable) -> Unit,
        autoRequestBannerAction: (ActivityProvider, MediationRequest) -> Unit
    ) {
        val showTimestamp = System.currentTimeMillis()
        mediationManager.startRequest(mediationRequest, autoRequestBannerAction).also { future ->
            val placementId = mediationRequest.placementId
            // The listener receives the future, the error and display callbacks, this manager and
            // the start timestamp, and runs on executorService when the future completes.
            future.addListener(
                PlacementRequestResultListener(
                    future,
                    onErrorAction,
                    this,
                    placementId,
                    showTimestamp,
                    onDisplayResultAction
                ),
                executorService
            )
        }
    }

    /**
     * Always returns the PlacementShow it creates, including when nothing could be shown or the
     * request was cancelled.
     */
    fun showPlacement(
        placementResult: PlacementRequestResult,
        showTimestamp: Long,
        showOptions: ShowOptions?,
        onDisplayResult: ((DisplayResult, PlacementShow, AdDisplay) -> Unit)?
    ): PlacementShow {
        val placementShow = PlacementShow(
            placementResult,
            showTimestamp,
            clockHelper,
            executorService,
            showOptions
        )
        val placementId = placementResult.placementId
        val adType = placementResult.adType
        // The cached result is dropped before any other check, so it is removed on the fill,
        // no-fill and cancelled paths alike.
        placementsHandler.removeCachedPlacement(placementId, adType)
        val mediationRequest = placementResult.mediationRequest
        Logger.info("DisplayManager - got placement request result")

        // Banners send no SHOW_ATTEMPT event from here; other ad types attach placement data taken
        // from the mediation request.
        if (adType != AdType.BANNER) {
            val showAttemptEvent = analyticsReporter.decorateEvent(
                analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_ATTEMPT),
                adType,
                placementId
            )
            showAttemptEvent.placementData =
                MediationEventLogger.placementDataOf(placementShow.placementRequestResult.mediationRequest)
            AnalyticsEvents.send(analyticsReporter.eventSender, showAttemptEvent, "event", showAttemptEvent, false)
        }

        // Interstitial and rewarded read "display_timeout" from their own configuration and fall
        // back to 10 when it is absent; every other ad type, banners included, gets -1.
        val displayEventTimeoutSeconds = when (adType) {
            AdType.INTERSTITIAL -> mediationConfig.sdkConfiguration.interstitialConfig.get(
                "display_timeout",
                10
            )
            AdType.REWARDED -> mediationConfig.sdkConfiguration.rewardedConfig.get(
                "display_timeout",
                10
            )
            else -> -1
        }

        // Runs before the ad shows. It sets the pending expiration of this result's auction to
        // null when one is tracked. Only non-refresh requests send SHOW_AD_INSTANCE_ATTEMPT, with
        // show, network and auction details.
        val onWillShowAction: () -> Unit = {
            val expiration = expirationManager.expirations[placementResult.auctionData]
            if (expiration != null) {
                expiration.pendingExpiration.set(null)
            }
            if (!mediationRequest.isRefresh) {
                val instanceAttemptEvent = analyticsReporter.decorateEvent(
                    analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_AD_INSTANCE_ATTEMPT),
                    placementShow.placementRequestResult.adType,
                    placementShow.placementRequestResult.placementId
                )
                MediationEventLogger.addShowDetails(instanceAttemptEvent, placementShow)
                MediationEventLogger.addNetworkDetails(instanceAttemptEvent, placementShow)
                instanceAttemptEvent.auctionData = MediationEventLogger.auctionDataOf(placementShow.auctionData)
                AnalyticsEvents.send(
                    analyticsReporter.eventSender,
                    instanceAttemptEvent,
                    "event",
                    instanceAttemptEvent,
                    false
                )
            }
        }

        // Sends SHOW_AD_FALLBACK_ATTEMPT when the show falls back to another source, with fallback
        // true, the source's enum name and the reason "show_failure" in custom data. Network data
        // comes from the last network model tried, or only the result's network name when there is
        // none yet.
        val onFallbackAttempt: (NetworkModel, AuctionData, PlacementShow.ShowSource) -> Unit =
            { networkModel, auctionData, showSource ->
                val fallbackEvent = analyticsReporter.decorateEvent(
                    analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_AD_FALLBACK_ATTEMPT),
                    placementShow.placementRequestResult.adType,
                    placementShow.placementRequestResult.placementId
                )
                fallbackEvent.placementData =
                    MediationEventLogger.placementDataOf(placementShow.placementRequestResult.mediationRequest)
                val lastNetworkModel = placementShow.lastNetworkModel
                fallbackEvent.networkData = if (lastNetworkModel != null) {
                    MediationEventLogger.networkDataOf(lastNetworkModel)
                } else {
                    NetworkNameData(placementShow.placementRequestResult.networkName)
                }
                fallbackEvent.customData.put("fallback", true)
                fallbackEvent.customData.put("fallback_name", showSource.name)
                fallbackEvent.customData.put("fallback_reason", "show_failure")
                fallbackEvent.auctionData = MediationEventLogger.auctionDataOf(auctionData)
                AnalyticsEvents.send(analyticsReporter.eventSender, fallbackEvent, "event", fallbackEvent, false)
            }

        // Both latencies are measured from the same current time. For example, with showTimestamp
        // 1000, resultTimestamp 400 and now 1300, the show latency is 300 ms and the load-callback
        // latency is 900 ms.
        val onFailToShowRequestWinnerAction = { placementShow: PlacementShow, displayResult: DisplayResult ->
            val currentTimeMillis = System.currentTimeMillis()
            val showLatencyMillis = currentTimeMillis - placementShow.showTimestamp
            val placementLoadCallbackLatency = currentTimeMillis - placementResult.resultTimestamp
            analyticsReporter.reportShowFailure(
                placementShow,
                showLatencyMillis,
                placementLoadCallbackLatency,
                displayResult.errorMessage
            )
        }

        // Built once, so both no-fill branches below hand their result to the same error handler.
        val onShowErrorAction = ShowErrorAction(
            mediationRequest,
            adType,
            this,
            placementId,
            onDisplayResult,
            placementShow
        )

        mediationRequest.also {
            // Three outcomes follow. A fill with a null winner sends "There's no fill to show". No
            // fill on a request that was not cancelled sends "No fill for this request". No fill
            // on a cancelled request sends nothing.
            if (placementShow.placementRequestResult.hasFill()) {
                Logger.info("PlacementShow - the placement request has a fill")
                // The adapter show built from the winner is passed to show together with the
                // timeout, the request, the show listener and the three callbacks above;
                // onWillShowAction is handed both to createAdapterShow and to show.
                placementShow.placementRequestResult.winner?.let { displayableFill ->
                    placementShow.show(
                        placementShow.createAdapterShow(
                            displayableFill,
                            onWillShowAction
                        ),
                        displayEventTimeoutSeconds,
                        it,
                        placementShow.showListener,
                        onWillShowAction,
                        onFailToShowRequestWinnerAction,
                        onFallbackAttempt
                    )
                    // After show has been started, ShowAction receives the PlacementShow's
                    // AdDisplay and the winning fill.
                    ShowAction(
                        adType,
                        this,
                        placementShow,
                        it,
                        placementId,
                        onDisplayResult,
                        placementResult
                    ).invoke(placementShow.adDisplay, displayableFill)
                } ?: DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "There's no fill to show",
                        RequestFailure.NO_FILL
                    )
                ).also { result ->
                    placementShow.adDisplay.displayEventStream.sendEvent(result)
                    // The error result is first put on the display's own event stream, then passed
                    // to the shared error handler.
                    onShowErrorAction.invoke(result)
                }
            } else if (!it.isCancelled) {
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "No fill for this request",
                        RequestFailure.NO_FILL
                    )
                ).also { result ->
                    placementShow.adDisplay.displayEventStream.sendEvent(result)
                    onShowErrorAction.invoke(result)
                }
            }
        }
        return placementShow
    }

    companion object {
        /**
         * Runs once the display futures complete: hands the invalidated fills to the mediation manager and, unless
         * this is a test suite request, hands them over again when the ad closes and auto requests the placement
         * when auto request is enabled for it and it isn't a banner.
         **/
        private fun onDisplayFuturesComplete(
            placementsHandler: PlacementsHandler,
            adType: AdType,
            manager: DisplayManager,
            mediationRequest: MediationRequest,
            display: AdDisplay,
            placementId: Int,
            displayed: Boolean?,
            error: Throwable?
        ) {
            // The fills are removed from the handler once and reported as invalidated; the same
            // set is passed again to the refetch once the ad closes.
            val invalidatedFills = placementsHandler.removeInvalidatedFills(adType)
            manager.mediationManager.onFillsInvalidated(invalidatedFills, adType)

            val isTestSuiteRequest = mediationRequest.isTestSuiteRequest
            val endpointHandler = manager.mediateEndpointHandler
            // The mediate endpoint refresh runs on every completion, test suite requests included;
            // only what follows is skipped for them.
            endpointHandler.refresher.refresh(MediateRefreshTask(endpointHandler, isTestSuiteRequest), isTestSuiteRequest)

            if (!isTestSuiteRequest) {
                val closeFuture = display.closeListener
                val executor = manager.executorService
                // The refetch waits on the display's close future and runs on the manager's
                // executor.
                closeFuture.addListener(SettableFuture.Listener<Boolean> { closed, closeError ->
                    onInvalidatedFillsClosed(manager, invalidatedFills, adType, closed, closeError)
                }, executor)

                // Auto request needs both the per-placement setting and a non-banner ad type.
                if (manager.autoRequestController.isAutoRequestEnabled(placementId, adType) &&
                    adType != AdType.BANNER) {
                    manager.mediationManager.autoRequest(mediationRequest)
                }
            }
        }

        /**
         * Refetches the given fills whatever the close value or error is.
         */
        private fun onInvalidatedFillsClosed(
            manager: DisplayManager,
            invalidatedFills: Set<*>,
            adType: AdType,
            closed: Boolean?,
            error: Throwable?
        ) {
            manager.mediationManager.refetchInvalidatedFills(invalidatedFills, adType)
        }

        /**
         * Acts only when the error's cause is a TimeoutException. It then sends a TIMEOUT failure
         * with RequestFailure.INTERNAL on the display stream; any other outcome, including a real
         * first event, does nothing.
         */
        private fun onFirstEventTimeout(display: AdDisplay, result: DisplayResult?, error: Throwable?) {
            (error?.cause as? TimeoutException)?.also {
                display.displayEventStream.sendEvent(
                    FailedDisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.TIMEOUT,
                            "An unknown error occurred - the ad failed to show",
                            RequestFailure.INTERNAL
                        )
                    )
                )
            }
        }
    }

    /**
     * The displayed future and the activity-started future are combined. When the combined future
     * completes, onDisplayFuturesComplete runs on executorService with the outcome.
     */
    fun awaitDisplayFutures(
        handler: PlacementsHandler,
        mediationRequest: MediationRequest,
        display: AdDisplay,
        adType: AdType,
        placementId: Int
    ) {
        arrayOf<SettableFuture<*>>(display.adDisplayedListener, display.activityStarted).let { futures ->
            executorService.let { executor ->
                FutureUtils.combine(
                    executor,
                    futures
                ).addListener(SettableFuture.Listener<Boolean> { displayed, error ->
                    onDisplayFuturesComplete(
                        handler,
                        adType,
                        this,
                        mediationRequest,
                        display,
                        placementId,
                        displayed,
                        error
                    )
                }, executor)
            }
        }
    }

    /**
     * Applies only to banners; other ad types get no first-event timeout from here.
     */
    fun scheduleFirstEventTimeout(display: AdDisplay, adType: AdType) {
        if (adType == AdType.BANNER) {
            display.displayEventStream.let {
                val firstEventFuture = it.firstEventFuture
                val executor = executorService
                val future = SettableFuture.create<DisplayResult>()
                // The stream's first-event future is forwarded into a fresh future. That fresh
                // future, not the stream's own, is the one given the timeout.
                firstEventFuture.addListener(ForwardingListener(firstEventFuture, future), executor)
                // The limit is fixed at 5 seconds rather than read from configuration; the outcome
                // goes to onFirstEventTimeout on executorService.
                FutureUtils.withTimeout(future, executor, 5L, TimeUnit.SECONDS).addListener(
                    SettableFuture.Listener<DisplayResult> { result, error ->
                        onFirstEventTimeout(display, result, error)
                    }, executorService)
            }
        }
    }
}
