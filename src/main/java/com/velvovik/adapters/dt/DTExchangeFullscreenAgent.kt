/*
 * Routes one placement's requests, shows and impression data through the shared FullscreenAds for
 * its ad type.
 */
package com.velvovik.adapters.dt

import android.app.Activity
import com.fyber.fairbid.ads.FullscreenAds
import com.fyber.fairbid.internal.Constants.AdType

/** A DTExchange interstitial or rewarded placement, requested and shown through the com.fyber layer. */
class DTExchangeFullscreenAgent(placementId: String, private val adType: AdType, private val ads: FullscreenAds) :
    DTExchangeAgent(placementId) {

    /**
     * Also stores the demand source from the data it returns.
     */
    override fun fetchImpressionData() =
        ads.getImpressionData(adType, placementId).also { demandSource = it.demandSource }

    override fun requestAd() {
        // The listener is set per ad type, so the agent that requested last receives that type's
        // callbacks.
        ads.setListener(adType, this)
        ads.request(adType, placementId)
    }

    override fun showAd(activity: Activity) = ads.show(adType, placementId, activity)
}
