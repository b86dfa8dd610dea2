package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/** Binds the test suite to one started network adapter: fetch, show, and the banner's destroy. */
class AdapterBinding(private val adapter: NetworkAdapter) {
    /**
     * Returns the fetch's future; the request targets the data's instance and carries the given
     * banner options.
     */
    fun load(data: PlacementData, bannerOptions: InternalBannerOptions) = adapter.fetch(
        FetchOptions.builder(data.networkName, data.placement.adType, data.placement.settings).apply {
            networkInstanceId = data.instanceId
            internalBannerOptions = bannerOptions
        }.build()
    ).future

    /** Shows the fetched ad; call on the main thread. */
    fun displayStream(data: PlacementData): AdDisplay = adapter.show(data.placement.adType, data.instanceId)

    /**
     * Only logs; the adapter itself is not called.
     */
    fun reportDestroyEvent(data: PlacementData) =
        Logger.info("Test suite - ${data.networkName} banner ${data.instanceId} destroyed")
}
