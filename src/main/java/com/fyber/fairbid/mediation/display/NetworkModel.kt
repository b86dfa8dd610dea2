package com.fyber.fairbid.mediation.display

import com.fyber.fairbid.common.config.Configuration
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.offerwall.FrequencyCap

/** A network instance of a placement; its configuration may set "impression_cap" and "fetch_timeout" (s). */
class NetworkModel(
    val name: String, val instanceId: String, val adType: AdType,
    val cpm: Double = 0.0, val pricingValue: Double = 0.0, val configuration: Configuration = Configuration()
) {
    /**
     * A missing or negative cap means uncapped; with impression_cap 3, the model is capped once 3
     * impressions are counted.
     */
    fun isCapped(cap: FrequencyCap) = configuration["impression_cap", -1].let { it >= 0 && cap.impressions(this) >= it }

    /**
     * In seconds; 10 when not set.
     */
    fun fetchTimeoutSeconds() = configuration["fetch_timeout", 10L]
}
