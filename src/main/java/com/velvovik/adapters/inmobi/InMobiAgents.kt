/*
 * Bridges InMobi into mediation through bidding units. initBidding makes a unit for each banner,
 * interstitial or rewarded type that has a placement. An agent preloads its ad for the unit and
 * reports a fetch or failure both to the unit and to its own load events. Later, showAd shows the
 * preloaded ad. Rewarded interstitials report completion when rewards unlock, and banners add the
 * ad's view first.
 */
package com.velvovik.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.view.ViewGroup.LayoutParams
import com.cleversolutions.ads.AdSize
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAd
import com.inmobi.ads.InMobiAdListener
import com.inmobi.ads.InMobiAdRequestStatus
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit

class InMobiAdapter : MediationAdapter("InMobi") {
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // A missing or non-numeric id reads as 0 and means no unit; types other than 1, 2 and 4
        // are also refused.
        val placement = info.readSettings().optJSONObject("ids")?.optLong("$type") ?: 0L
        return if (placement != 0L && type in intArrayOf(1, 2, 4)) InMobiBiddingUnit(type, info, placement) else null
    }
}

object InMobiErrorMapper {
    /**
     * NO_FILL maps to 3, which AdErrors names "No Fill"; any other status maps to 0.
     */
    fun mapErrorCode(status: InMobiAdRequestStatus) =
        if (status.statusCode == InMobiAdRequestStatus.StatusCode.NO_FILL) 3 else 0
}

/** Preloaded at bid time: the fetch reports the bid to the unit; a win shows the preloaded ad. */
abstract class InMobiAgent(private val placement: Long, private var bidding: InMobiBiddingUnit, private val banner: Boolean) :
    MediationAgent(placement.toString()), InMobiBiddingUnit.BiddingAgent, InMobiAdListener {
    protected var ad: InMobiAd? = null

    /**
     * Replaces the stored unit, so fetch results go to the unit that asked for this load.
     */
    override fun loadAd(context: Context, bidding: InMobiBiddingUnit) {
        this.bidding = bidding
        ad = InMobiAd(context, placement, banner, this).apply { preload() }
    }

    /**
     * A plain request reloads for the unit held at that time.
     */
    override fun requestAd() = loadAd(context, bidding)

    override fun onAdFetched(info: AdMetaInfo) {
        // The unit learns of the bid before the agent reports its own load.
        bidding.onAgentLoaded(this, info)
        onAdLoaded()
    }

    override fun onAdLoadFailed(status: InMobiAdRequestStatus) {
        bidding.onAgentFailed(this, status)
        onAdFailedToLoad(status.message.orEmpty(), InMobiErrorMapper.mapErrorCode(status))
    }

    override fun showAd(activity: Activity) {
        // With no ad yet, the failure is reported instead.
        ad?.show() ?: showFailed("Ad is not loaded")
    }

    override fun onAdDisplayed() = onAdShown()
    override fun onAdDisplayFailed() = showFailed("Ad is not ready")
    /**
     * Ignored by default; only the interstitial subclass acts on it.
     */
    override fun onRewardsUnlocked() {}
    override fun onAdDismissed() = onAdClosed()

    override fun disposeAd() {
        ad = null
        super.disposeAd()
    }
}

/** Types 2 and 4; type 4 grants the reward. */
class InMobiInterstitialAgent(placement: Long, unit: InMobiBiddingUnit) : InMobiAgent(placement, unit, false) {
    /**
     * Fixed at construction from the unit's type 4.
     */
    private val isRewarded = unit.type == 4

    override fun onRewardsUnlocked() {
        if (isRewarded) onAdCompleted()
    }
}

class InMobiBannerAgent(placement: Long, unit: InMobiBiddingUnit) : InMobiAgent(placement, unit, true) {
    override fun showAd(activity: Activity) {
        // Nothing is added when the ad or its view is missing; super still shows or fails.
        ad?.view?.let { activity.addContentView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        super.showAd(activity)
    }
}
