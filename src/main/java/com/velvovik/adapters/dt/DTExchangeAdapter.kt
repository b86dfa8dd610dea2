/*
 * Serves interstitial and rewarded waterfall placements through one FullscreenAds object, created
 * at SDK init and shared by every agent this adapter makes.
 */
package com.velvovik.adapters.dt

import com.cleversolutions.ads.AdSize
import com.fyber.fairbid.ads.FullscreenAds
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.FairBidComponents
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo

/** Waterfall only: interstitial and rewarded placements ("ids" by ad type flag) served by the com.fyber layer. */
class DTExchangeAdapter : MediationAdapter("DTExchange") {
    private lateinit var ads: FullscreenAds

    override fun initSDK() {
        // Needs a context at init; every agent shares this one FullscreenAds.
        ads = FullscreenAds(FairBidComponents.start(CoreServices.getContextService().contextOrNull!!))
    }

    override fun initAgent(type: Int, info: MediationInfo, size: AdSize?): MediationAgent? {
        // Any other type gets no agent.
        val adType = when (type) {
            2 -> AdType.INTERSTITIAL
            4 -> AdType.REWARDED
            else -> return null
        }
        // No agent when "ids" or this type's key is missing.
        val placementId = info.readSettings().optJSONObject("ids")?.optString(type.toString(), null) ?: return null
        return DTExchangeFullscreenAgent(placementId, adType, ads)
    }
}
