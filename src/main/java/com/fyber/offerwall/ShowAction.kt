/*
 * Callbacks that connect a show to the process-wide lifecycle events and to the caller.
 * ShowAction, run with the adapter's display and the fill, arms the manager's timeouts and display
 * futures. It then turns the first display event, a confirmed display, clicks, rewards and closes
 * into lifecycle events. ShowErrorAction reports a show that had nothing to show.
 * PlacementRequestResultListener either shows the finished request or passes on its failure.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AdLifecycleEventStream.*

interface DisplayController {
    fun requestAd(
        mediationRequest: MediationRequest,
        onDisplayResultAction: (DisplayResult, PlacementShow, AdDisplay) -> Unit,
        onErrorAction: (Throwable) -> Unit,
        autoRequestBannerAction: (ActivityProvider, MediationRequest) -> Unit
    )
}

/** Follows a started show: timeouts, post-display work, impressions, lifecycle events. */
class ShowAction(
    private val adType: AdType,
    private val manager: DisplayManager,
    private val placementShow: PlacementShow,
    private val mediationRequest: MediationRequest,
    private val placementId: Int,
    private val onDisplayResult: ((DisplayResult, PlacementShow, AdDisplay) -> Unit)?,
    placementResult: PlacementRequestResult
) : (AdDisplay, NetworkResult) -> Unit {
    override fun invoke(adDisplay: AdDisplay, fill: NetworkResult) {
        // The first-event timeout and the display futures are set up before any listener below is
        // added.
        manager.scheduleFirstEventTimeout(adDisplay, adType)
        manager.awaitDisplayFutures(manager.placementsHandler, mediationRequest, adDisplay, adType, placementId)
        val events = manager.adLifecycleEventStream.eventStream
        val executor = manager.executorService
        // The lifecycle event is sent before the caller's callback, and both run on the manager's
        // executor.
        adDisplay.displayEventStream.firstEventFuture.addListener({ result, _ ->
            events.sendEvent(DisplayResultEvent(placementId, result!!, adType))
            onDisplayResult?.invoke(result, placementShow, adDisplay)
        }, executor)
        // Only a true displayed flag counts an impression, and it counts for the last network
        // model shown; false, null or a missing model counts nothing.
        adDisplay.adDisplayedListener.addListener({ displayed, _ ->
            if (displayed == true) placementShow.lastNetworkModel?.let(manager.impressionsStore::recordImpression)
        }, executor)
        adDisplay.clickEventStream.addListener { events.sendEvent(ClickEvent(placementId, adType)) }
        // Kept as a function rather than called at once, so the rewarded path can add the close
        // listener from inside the reward listener.
        val close = { adDisplay.closeListener.addListener({ _, _ -> events.sendEvent(CloseEvent(placementId, adType)) }, executor) }
        // a rewarded ad's close event follows its reward outcome
        if (adType == AdType.REWARDED) adDisplay.rewardListener.addListener({ rewarded, _ ->
            events.sendEvent(RewardEvent(placementId, adType, rewarded == true))
            // rewarded == true above turns a null outcome into not rewarded.
            close()
        }, executor) else close()
    }
}

/** Reports a show with nothing to show to the lifecycle listeners, analytics and the caller. */
class ShowErrorAction(
    private val mediationRequest: MediationRequest,
    private val adType: AdType,
    private val manager: DisplayManager,
    private val placementId: Int,
    private val onDisplayResult: ((DisplayResult, PlacementShow, AdDisplay) -> Unit)?,
    private val placementShow: PlacementShow
) : (DisplayResult) -> Unit {
    override fun invoke(result: DisplayResult) {
        // The order is: the lifecycle event, then a SHOW_FAILURE_NO_FILL event marked unavailable,
        // then the caller with the show's own display.
        manager.adLifecycleEventStream.eventStream.sendEvent(DisplayResultEvent(placementId, result, adType))
        manager.analyticsReporter.send(AnalyticsEventType.SHOW_FAILURE_NO_FILL, adType, placementId) {
            placementData = MediationEventLogger.placementDataOf(mediationRequest).apply { isAvailable = false }
        }
        onDisplayResult?.invoke(result, placementShow, placementShow.adDisplay)
    }
}

class PlacementRequestResultListener(
    future: SettableFuture<PlacementRequestResult>,
    private val onErrorAction: (Throwable) -> Unit,
    private val manager: DisplayManager,
    private val placementId: Int,
    private val showTimestamp: Long,
    private val onDisplayResultAction: (DisplayResult, PlacementShow, AdDisplay) -> Unit
) : SettableFuture.Listener<PlacementRequestResult> {
    override fun onComplete(result: PlacementRequestResult?, error: Throwable?) {
        if (result != null) {
            // The finished result is shown with null show options.
            manager.showPlacement(result, showTimestamp, null, onDisplayResultAction)
        } else {
            // Unwraps one level: an error that carries a cause is replaced by that cause, and an
            // error without one is passed on as it is.
            val cause = error!!.cause ?: error
            Logger.error("Request for placement $placementId failed: $cause")
            onErrorAction(cause)
        }
    }
}
