/*
 * Exposes the instance's network name and id, and works out once, from the placement settings,
 * whether its banner is MREC.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement

/** One network instance of a placement, under test. */
class PlacementData(val placement: Placement, val model: NetworkModel) {
    val networkName get() = model.name
    val instanceId get() = model.instanceId
    /**
     * A missing banner_size defaults to SMART, which gives false.
     */
    val bannerSpec = BannerSpec(placement.settings["banner_size", BannerSize.SMART.name] == BannerSize.MREC.name)

    class BannerSpec(val isMrec: Boolean)
}
