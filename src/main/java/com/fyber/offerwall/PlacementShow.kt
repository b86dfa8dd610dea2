/*
 * Runs the display of a cached result. PlacementShow owns the AdDisplay its callers listen to and
 * remembers the last network model handed to an adapter show. ShowListener shows that adapter on
 * the main thread and waits for its first display event. On success it relays the adapter's
 * futures and streams into the placement's display. A failure or timeout is reported back to show,
 * which tells the caller before publishing it.
 */
package com.fyber.offerwall

import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.*
import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PlacementShow(
    val placementRequestResult: PlacementRequestResult,
    val showTimestamp: Long,
    clockHelper: Utils.ClockHelper,
    executor: ScheduledThreadPoolExecutor,
    showOptions: ShowOptions?
) {
    val adDisplay = AdDisplay()
    val showListener = ShowListener(adDisplay, executor)
    /**
     * Volatile, so a write from createAdapterShow is visible to readers on other threads; while it
     * is null, failure events name the result's network instead.
     */
    @Volatile
    var lastNetworkModel: NetworkModel? = null
    val auctionData = placementRequestResult.auctionData

    enum class ShowSource { WATERFALL }

    class AdapterShow(val fill: NetworkResult, val onWillShow: () -> Unit)

    fun createAdapterShow(fill: NetworkResult, onWillShow: () -> Unit): AdapterShow {
        lastNetworkModel = fill.networkModel
        return AdapterShow(fill, onWillShow)
    }

    fun show(
        adapterShow: AdapterShow,
        displayEventTimeoutSeconds: Int,
        mediationRequest: MediationRequest,
        showListener: ShowListener,
        onWillShow: () -> Unit,
        onFailToShowWinner: (PlacementShow, DisplayResult) -> Unit,
        onFallbackAttempt: (NetworkModel, AuctionData, ShowSource) -> Unit
    ) {
        showListener.attempt(adapterShow, displayEventTimeoutSeconds) {
            // The caller's failure hook runs before the result goes out on the placement's display
            // stream.
            onFailToShowWinner(this, it)
            adDisplay.displayEventStream.sendEvent(it)
        }
    }
}

/** Runs an adapter show on the main thread and relays a successful display into the placement's. */
class ShowListener(private val target: AdDisplay, private val executor: ScheduledThreadPoolExecutor) {
    fun attempt(show: PlacementShow.AdapterShow, timeoutSeconds: Int, onFailure: (DisplayResult) -> Unit) =
        Handler(Looper.getMainLooper()).post {
            val model = show.fill.networkModel
            show.onWillShow()
            val display = show.fill.networkAdapter!!.show(model.adType, model.instanceId)
            val first = display.displayEventStream.firstEventFuture
            // With zero or less, no timeout is applied here.
            if (timeoutSeconds > 0) FutureUtils.withTimeout(first, executor, timeoutSeconds.toLong(), TimeUnit.SECONDS)
            // A null result becomes a TIMEOUT error that names the wait, e.g. No display event in
            // 5 s for a 5-second timeout.
            first.addListener({ result, _ ->
                if (result?.isSuccess == true) {
                    // Relays are added only after a successful first event, so a failed adapter
                    // display's futures do not reach the placement's display.
                    relay(display.activityStarted, target.activityStarted)
                    relay(display.adDisplayedListener, target.adDisplayedListener)
                    relay(display.closeListener, target.closeListener)
                    relay(display.rewardListener, target.rewardListener)
                    display.clickEventStream.addListener(target.clickEventStream::sendEvent)
                    // Sent only after the relays are in place.
                    target.displayEventStream.sendEvent(result)
                } else onFailure(result ?: DisplayResult(DisplayResult.Error(
                    DisplayResult.ErrorType.TIMEOUT, "No display event in $timeoutSeconds s", RequestFailure.TIMEOUT
                )))
            }, executor)
        }

    /**
     * ForwardingListener runs on executor when from completes.
     */
    private fun <V> relay(from: SettableFuture<V>, to: SettableFuture<V>) =
        from.addListener(ForwardingListener(from, to), executor)
}
