/*
 * Holds a finished request's outcome, along with the timers and flags around the cache. Each
 * result names its winner and gets a fresh random auction id. ExpirationManager runs a one-shot
 * timer per result, and AutoRequestController records which placement and ad type pairs have
 * auto-request turned off.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.UUID
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicReference

class AuctionData(val auctionId: String, val fill: NetworkResult?)

class PlacementRequestResult(
    val mediationRequest: MediationRequest,
    val adType: AdType,
    val networkResults: List<NetworkResult>,
    val resultTimestamp: Long
) {
    val placementId get() = mediationRequest.placementId
    /**
     * The first successful result in list order wins: for fail, success A, success B, the winner
     * is A. With no success there is no fill.
     */
    val winner = networkResults.firstOrNull { it.fetchResult.isSuccess }
    /**
     * AuctionData is a plain class, so as a map key in ExpirationManager it matches by identity.
     */
    val auctionData = AuctionData(UUID.randomUUID().toString(), winner)
    /**
     * Without a winner this is the last result's network, or null for an empty list.
     */
    val networkName = (winner ?: networkResults.lastOrNull())?.networkModel?.name

    fun hasFill() = winner != null
}

/** Clearing pendingExpiration before the timer fires keeps the cached item. */
class CacheItemExpiration(executor: ScheduledExecutorService, ttlSeconds: Long, onFired: (expired: Boolean) -> Unit) {
    val pendingExpiration = AtomicReference<Runnable?>()

    init {
        val task = object : Runnable {
            // compareAndSet succeeds only while this task is still pending. The expiry therefore
            // fires as true at most once, and as false once the slot has been cleared.
            override fun run() = onFired(pendingExpiration.compareAndSet(this, null))
        }
        pendingExpiration.set(task)
        executor.schedule(task, ttlSeconds, TimeUnit.SECONDS)
    }
}

class ExpirationManager(private val executor: ScheduledExecutorService) {
    val expirations = ConcurrentHashMap<AuctionData, CacheItemExpiration>()

    fun expireAfter(result: PlacementRequestResult, ttlSeconds: Long, onExpire: () -> Unit) {
        val key = result.auctionData
        expirations[key] = CacheItemExpiration(executor, ttlSeconds) { expired ->
            expirations.remove(key)
            // The map entry is removed either way; only a real expiry runs onExpire.
            if (expired) onExpire()
        }
    }
}

class AutoRequestController {
    /**
     * Only turned-off pairs are stored, so every placement starts enabled.
     */
    private val disabled = ConcurrentHashMap.newKeySet<Pair<Int, AdType>>()

    fun isAutoRequestEnabled(placementId: Int, adType: AdType) = Pair(placementId, adType) !in disabled

    fun setAutoRequest(placementId: Int, adType: AdType, enabled: Boolean) =
        if (enabled) disabled.remove(Pair(placementId, adType)) else disabled.add(Pair(placementId, adType))
}

/** The process-wide ad lifecycle events the public ad APIs listen to. */
class AdLifecycleEventStream {
    val eventStream = EventStream<AdLifecycleEvent>()

    open class AdLifecycleEvent(val placementId: Int, val adType: AdType)

    class DisplayResultEvent(placementId: Int, val displayResult: DisplayResult, adType: AdType) :
        AdLifecycleEvent(placementId, adType)

    class CloseEvent(placementId: Int, adType: AdType) : AdLifecycleEvent(placementId, adType)

    class ClickEvent(placementId: Int, adType: AdType) : AdLifecycleEvent(placementId, adType)

    class RewardEvent(placementId: Int, adType: AdType, val rewarded: Boolean) : AdLifecycleEvent(placementId, adType)
}
