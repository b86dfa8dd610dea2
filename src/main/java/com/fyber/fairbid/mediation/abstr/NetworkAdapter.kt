/*
 * Base for a network adapter: start it once with a context, then fetch by options and show by
 * instance. Each adapter completes adapterStarted to report its own start.
 */
package com.fyber.fairbid.mediation.abstr

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.offerwall.FetchHandle

abstract class NetworkAdapter {
    val adapterStarted = SettableFuture.create<Boolean>()
    abstract val marketingName: String
    abstract val allAdTypeCapabilities: Set<AdType>

    abstract fun start(context: Context)

    /** True while a fetched, unshown ad is held for this instance. */
    abstract fun isReady(adType: AdType, instanceId: String): Boolean

    /**
     * By default only the ad type is checked; an adapter declaring INTERSTITIAL and REWARDED would
     * reject BANNER fetches.
     */
    open fun isFetchSupported(options: FetchOptions) = options.adType in allAdTypeCapabilities

    abstract fun fetch(options: FetchOptions): FetchHandle

    abstract fun show(adType: AdType, instanceId: String): AdDisplay
}
