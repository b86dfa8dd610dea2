package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.interstitial.InterstitialListener

/** The interstitial callbacks plus the completion of the rewarded ad. */
interface RewardedListener : InterstitialListener {
    /**
     * Reached only when the listener set for the ad type implements this interface.
     */
    fun onCompletion(placementId: String, userRewarded: Boolean)
}
