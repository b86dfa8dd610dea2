/*
 * A request for one placement with an id that increases across the whole process; the flags and
 * banner options are set after construction.
 */
package com.fyber.fairbid.mediation.request

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.Constants.AdType
import java.util.concurrent.atomic.AtomicInteger

class MediationRequest(val adType: AdType, val placementId: Int) {
    val requestId = ids.incrementAndGet()
    var isRefresh = false
    var isTestSuiteRequest = false
    /**
     * Volatile so that a cancel set on one thread is seen by work running on another.
     */
    @Volatile
    var isCancelled = false
    var internalBannerOptions: InternalBannerOptions? = null

    private companion object {
        val ids = AtomicInteger()
    }
}
