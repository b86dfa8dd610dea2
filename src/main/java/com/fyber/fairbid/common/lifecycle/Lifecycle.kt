/*
 * Value types passed between the mediation layer and network adapters: fetch failures and results,
 * fetch options, display results and the per-show AdDisplay. EventStream hands each event to every
 * listener on the sender's thread, in registration order, and records the first event in a future.
 * AdDisplay's futures each complete once, so an adapter can set them from callbacks in any order
 * and later sets change nothing.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.offerwall.PlacementSettings
import java.util.concurrent.CopyOnWriteArrayList

class FetchFailure(val errorType: RequestFailure, val message: String?) {
    override fun toString() = "$errorType ($message)"

    companion object {
        @JvmField val TIMEOUT = FetchFailure(RequestFailure.TIMEOUT, "Fetch timed out")
        @JvmField val CAPPED = FetchFailure(RequestFailure.CAPPED, "Ad request capped")
        @JvmField val ADAPTER_NOT_STARTED = FetchFailure(RequestFailure.ADAPTER_NOT_STARTED, "Adapter not started")
        @JvmField val UNKNOWN = FetchFailure(RequestFailure.UNKNOWN, "Unknown error")
    }
}

/**
 * A null fetchFailure means a fill. time is when the result was made, in epoch milliseconds.
 */
class FetchResult(val time: Long, val fetchFailure: FetchFailure? = null, val creativeId: String? = null) {
    val isSuccess get() = fetchFailure == null

    /**
     * Prints "FILL" for success, otherwise the failure's errorType and message.
     */
    override fun toString() = fetchFailure?.toString() ?: "FILL"

    class Factory(private val clock: Utils.Clock = Utils.Clock()) {
        /**
         * Stamps the failure with whatever Clock was passed in, so a Clock subclass controls the
         * time.
         */
        fun fromFailure(failure: FetchFailure) = FetchResult(clock.currentTimeMillis(), failure)
    }
}

class FetchOptions private constructor(b: Builder) {
    val adType = b.adType
    val networkInstanceId = b.networkInstanceId
    val internalBannerOptions = b.internalBannerOptions

    class Builder(val networkName: String, val adType: AdType, val settings: PlacementSettings) {
        /**
         * Stays empty until set. GAMAdapter uses it both as the load id and in its cache key.
         */
        var networkInstanceId = ""
        var placement: Placement? = null
        var adRequestId = 0
        var isHybridSetup = false
        var internalBannerOptions: InternalBannerOptions? = null

        fun build() = FetchOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(networkName: String, adType: AdType, settings: PlacementSettings) = Builder(networkName, adType, settings)
    }
}

/**
 * Success means no error. A full-screen success passes a null banner, and only a banner success
 * carries a wrapper.
 */
open class DisplayResult private constructor(val error: Error?, val bannerWrapper: BannerWrapper?) {
    constructor(error: Error) : this(error, null)
    constructor(bannerWrapper: BannerWrapper?) : this(null, bannerWrapper)

    val isSuccess get() = error == null
    val errorMessage get() = error?.message

    class Error(val type: ErrorType, val message: String, val failure: RequestFailure)

    enum class ErrorType { NOT_READY, TIMEOUT }
}

class FailedDisplayResult(error: Error) : DisplayResult(error)

class EventStream<T> {
    /**
     * Completed by the first sendEvent; later events leave it unchanged.
     */
    val firstEventFuture = SettableFuture.create<T>()
    /**
     * Copy-on-write, so a listener added during sendEvent does not receive the event being sent.
     */
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    fun addListener(listener: (T) -> Unit) = listeners.add(listener)

    fun sendEvent(event: T) {
        // Set before any listener runs, so firstEventFuture is already done inside each listener.
        firstEventFuture.set(event)
        listeners.forEach { it(event) }
    }
}

/** One show as the adapter reports it; activityStarted also completes for banners, rewardListener by the close. */
class AdDisplay {
    val displayEventStream = EventStream<DisplayResult>()
    val activityStarted = SettableFuture.create<Boolean>()
    val adDisplayedListener = SettableFuture.create<Boolean>()
    val closeListener = SettableFuture.create<Boolean>()
    /**
     * Completes once, so a set(false) that comes after an earlier set(true) does not overwrite it.
     */
    val rewardListener = SettableFuture.create<Boolean>()
    val clickEventStream = EventStream<Unit>()
}
