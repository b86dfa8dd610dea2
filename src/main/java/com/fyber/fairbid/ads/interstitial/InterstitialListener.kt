/*
 * Callbacks for one full-screen ad type, each keyed by the placement id as a string; onShow and
 * onShowFailure also receive the impression data.
 */
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onAvailable(placementId: String)
    fun onUnavailable(placementId: String)
    fun onRequestStart(placementId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onHide(placementId: String)
}
