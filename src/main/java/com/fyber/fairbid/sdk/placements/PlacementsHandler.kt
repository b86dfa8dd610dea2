/*
 * Caches the latest filled request result for each placement id. Lookups also require a matching
 * ad type, and every removal goes through evict, which removes an entry only while it still maps
 * to that exact result object.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.offerwall.PlacementRequestResult
import java.util.concurrent.ConcurrentHashMap

class PlacementsHandler {
    private val cached = ConcurrentHashMap<Int, PlacementRequestResult>()

    fun cachePlacement(result: PlacementRequestResult) {
        cached[result.placementId] = result
    }

    fun evict(result: PlacementRequestResult) = cached.remove(result.placementId, result)

    fun getAuditResultImmediately(adType: AdType, placementId: Int): PlacementRequestResult? =
        cached[placementId]?.takeIf { it.adType == adType }

    fun removeCachedPlacement(placementId: Int, adType: AdType) = getAuditResultImmediately(adType, placementId)?.let(::evict)

    /** Removes the cached results of the ad type whose winning instance its adapter no longer holds. */
    fun removeInvalidatedFills(adType: AdType): Set<PlacementRequestResult> = cached.values.filter { result ->
        val fill = result.winner
        // A missing winner or adapter makes the check null, which is not true, so such results are
        // dropped as well; only results that evict actually removed are returned.
        result.adType == adType && fill?.networkAdapter?.isReady(adType, fill.networkModel.instanceId) != true &&
            evict(result)
    }.toSet()
}
