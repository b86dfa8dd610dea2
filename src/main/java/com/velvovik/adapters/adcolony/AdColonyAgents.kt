/*
 * Bridges AdColony into the mediation layer. The adapter configures the SDK with the app id from
 * its settings and creates a bidding unit for each ad type that has a zone id. Each agent then
 * requests the won bid's markup for that zone and turns the SDK listener callbacks into load,
 * show, close and completion events. Banner agents also add the ad's view to the activity before
 * showing.
 */
package com.velvovik.adapters.adcolony

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAd
import com.adcolony.sdk.AdColonyAdListener
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit

class AdColonyAdapter : MediationAdapter("AdColony") {
    override fun initSDK() {
        // A missing appId becomes an empty string; only a false return from configure is logged.
        if (!AdColony.configure(info?.readSettings()?.optString("appId").orEmpty())) log("App id is empty")
    }

    /** A banner unit needs a size and a fullscreen one none. */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        val zone = settings.optJSONObject("ids")?.optString("$type").orEmpty()
        // Example: type 1 with no size, or type 2 with a size, returns null, as does a type with
        // no id under "ids".
        if (zone.isEmpty() || (type == 1) != (size != null)) return null
        return AdColonyBiddingUnit(type, info, zone, settings.optString("appId"), settings.optString("sspId"),
            settings.optString("publisherId"), size)
    }
}

/** Loads the won bid's markup for the zone [placementId]. */
abstract class AdColonyAgent(placementId: String, private val adMarkup: String?) : MediationAgent(placementId),
    AdColonyAdListener {
    protected var ad: AdColonyAd? = null

    /**
     * With no markup an empty string is passed.
     */
    override fun requestAd() = AdColony.requestAd(placementId, adMarkup.orEmpty(), this)

    override fun onRequestFilled(ad: AdColonyAd) {
        this.ad = ad
        onAdLoaded()
    }

    /**
     * Code 3 is what AdErrors names "No Fill".
     */
    override fun onRequestNotFilled(reason: String) = onAdFailedToLoad(reason, 3)
    override fun onOpened() = onAdShown()
    override fun onClosed() = onAdClosed()

    override fun showAd(activity: Activity) {
        // Fails when there is no loaded ad or when show returns false.
        if (ad?.show() != true) showFailed("Ad is not loaded or already shown")
    }

    override fun disposeAd() {
        // Dropping the ad first means a later showAd reports failure.
        ad = null
        super.disposeAd()
    }
}

class AdColonyVideoAgent(placementId: String, private val isRewarded: Boolean, adMarkup: String?) :
    AdColonyAgent(placementId, adMarkup) {
    override fun onCompleted() {
        // Completion counts only for rewarded agents.
        if (isRewarded) onAdCompleted()
    }
}

class AdColonyBannerAgent(placementId: String, adMarkup: String?) : AdColonyAgent(placementId, adMarkup) {
    override fun showAd(activity: Activity) {
        // The view is added only if an ad is loaded; either way, super then shows or reports the
        // failure.
        ad?.let { activity.addContentView(it.createView(activity), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        super.showAd(activity)
    }
}
