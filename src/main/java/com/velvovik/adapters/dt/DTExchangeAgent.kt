/*
 * Base agent for DT Exchange interstitial and rewarded ads that turns their listener callbacks
 * into `MediationAgent` events. A load counts as successful only once `fetchImpressionData`
 * returns data with a non-null `demandSource`. `onAvailable` checks at once and, if the data is
 * still missing, checks again after 1000 ms before failing the load. The stored `impressionData`
 * and `demandSource` drive `identifier` and `network`, and `disposeAd` clears them.
 */
package com.velvovik.adapters.dt

import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener

abstract class DTExchangeAgent(placementId: String) : MediationAgent(placementId),
    DTExchangeImpressionListener, InterstitialListener, RewardedListener {

    override var impressionData: ImpressionData? = null

    override var demandSource: String? = null

    abstract fun fetchImpressionData(): ImpressionData

    private fun reportMissingData() {
        // This is the second and last check, and missing data at this point fails the load.
        if (checkImpressionMissing()) {
            onAdFailedToLoad("Loaded but Impression Data is null", 0)
        }
    }

    // Returns true while the impression data is not yet available
    private fun checkImpressionMissing(): Boolean {
        try {
            fetchImpressionData().apply {
                if (demandSource != null) {
                    // The data and creative id are stored before `onAdLoaded`, so listeners
                    // reading them see the new values.
                    impressionData = this
                    creativeIdentifier = impressionData?.creativeId
                    onAdLoaded()
                    return false
                }
            }
        } catch (e: Throwable) {
            // A throw from the fetch reports a load failure and still falls through to return
            // true.
            onAdFailedToLoad(e.toString(), 0)
        }
        return true
    }

    override fun disposeAd() {
        super.disposeAd()
        // Clearing both fields makes `network` fall back to "DTExchange" and `identifier` fall
        // back to the superclass value for the next load.
        demandSource = null
        impressionData = null
    }

    override val identifier: String
        get() = impressionData?.networkInstanceId ?: super.identifier

    override val network: String
        get() = demandSource ?: "DTExchange"

    // Rewarded and Interstitial listeners

    override fun onAvailable(placementId: String) {
        if (checkImpressionMissing()) {
            // Only one retry is scheduled, 1000 ms later on `CASHandler.main`.
            CASHandler.main(1000) { reportMissingData() }
        }
    }

    override fun onUnavailable(placementId: String) {
        onAdFailedToLoad(3)
    }

    override fun onRequestStart(placementId: String) {
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        this.impressionData = impressionData
        onAdShown()
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
        // The impression data passed with the failure is ignored.
        showFailed("Internal")
    }

    override fun onClick(placementId: String) {
        onAdClicked()
    }

    override fun onHide(placementId: String) {
        onAdClosed()
    }

    override fun onCompletion(placementId: String, userRewarded: Boolean) {
        // Completion is reported only when the user was rewarded.
        if (userRewarded) onAdCompleted()
    }
}
