package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure.*
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/** startedAt: epoch ms; nativeTimeout: the SDK times out on its own. */
class FetchHandle(val startedAt: Long, val nativeTimeout: Boolean, val future: SettableFuture<FetchResult>)

object FetchOptionsFormatter {
    /**
     * Gives e.g. "interstitial". A banner adds " of size " and then its size.
     */
    fun format(options: FetchOptions) =
        options.adType.name.lowercase() + (options.internalBannerOptions?.let { " of size ${it.bannerSize}" } ?: "")
}

/** Its result leaves NOT_YET_REQUESTED once and then only a TIMEOUT gives way, to a real result. */
class WaterfallEntry(
    val adapter: NetworkAdapter?, val model: NetworkModel, result: FetchResult, private val resultFactory: FetchResult.Factory
) {
    @Volatile
    var result = result
        private set
    @Volatile
    var handle: FetchHandle? = null
    var timedOut = false
    var onResult: (FetchResult, FetchResult) -> Unit = { _, _ -> }

    fun updateResult(newResult: FetchResult): Boolean {
        val previous = synchronized(this) {
            val current = result.fetchFailure?.errorType
            // Accepted only while NOT_YET_REQUESTED, or over a TIMEOUT by a result that is not
            // itself a TIMEOUT. A late real result thus replaces a timeout, and nothing else is
            // ever overwritten.
            if (current != NOT_YET_REQUESTED && (current != TIMEOUT || newResult.fetchFailure?.errorType == TIMEOUT)) return false
            result.also { result = newResult }
        }
        // Called outside the lock, after the swap is final, so the callback never runs while
        // holding it.
        onResult(previous, newResult)
        return true
    }

    /** Ends an entry with no result yet: SKIPPED if never fetched, else TIMEOUT or CANCELED. */
    fun stop(reason: String) = synchronized(this) {
        if (result.fetchFailure?.errorType == NOT_YET_REQUESTED) {
            // A set handle means a fetch was started. timedOut then chooses TIMEOUT over CANCELED.
            val type = if (handle == null) SKIPPED else if (timedOut) TIMEOUT else CANCELED
            result = resultFactory.fromFailure(FetchFailure(type, reason))
        }
    }

    override fun toString() = "+-- ${model.name} (${model.instanceId}) - $result"
}
