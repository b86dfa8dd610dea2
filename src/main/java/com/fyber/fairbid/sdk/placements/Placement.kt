/*
 * Describes one placement: its id, ad type, the network models its waterfall is built from, and
 * its settings, which are empty by default.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.offerwall.PlacementSettings

class Placement(
    val id: Int, val adType: AdType, val networkModels: List<NetworkModel>,
    val settings: PlacementSettings = PlacementSettings()
)
