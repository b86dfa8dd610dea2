/*
 * Public settings, ad types, banner sizes and callback interfaces for the CAS entry point, plus
 * ConsentFlow. ConsentFlow collects a dismiss listener, an activity and a privacy-policy URL
 * through chained setters. Its show passes the flow, with false, to
 * CoreServices.consentFlow.presentFlow, which decides what to display.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.CoreServices

/** Flags: 1 banner, 2 interstitial, 4 rewarded. */
enum class AdType(private val flag: Int) {
    /**
     * Each flag is a separate bit, so a set of types fits in one mask without overlap;
     * Interstitial plus Rewarded is 2 | 4 = 6.
     */
    Banner(1), Interstitial(2), Rewarded(4);

    fun toFlag() = flag
}

class AdSize(val width: Int, val height: Int) {
    /**
     * BANNER prints as "(320x50)".
     */
    override fun toString() = "(${width}x$height)"

    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdsSettings {
    var debugMode = false
    /** 5 = manual: no automatic loads or retries. */
    var loadingMode = 2
    var allowInterstitialAdsWhenVideoCostAreLower = true
}

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}

interface AdCallback {
    fun onShown() {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}

class ConsentFlow @JvmOverloads constructor(val isEnabled: Boolean = true) {
    /** status: 3 obtained, 4 not required, 5 unavailable, 12 no UI context, 13 another flow is showing. */
    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }

    var dismissListener: OnDismissListener? = null
    var uiContext: Activity? = null
    var privacyPolicyUrl: String? = null

    /**
     * Each with-setter returns this same flow, so the calls chain up to show.
     */
    fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }
    fun withUIContext(activity: Activity) = apply { uiContext = activity }
    fun withPrivacyPolicy(url: String) = apply { privacyPolicyUrl = url }

    fun show() = CoreServices.consentFlow.presentFlow(this, false)
}
