/*
 * An immutable record of one network's fetch: result, model, adapter, CPM and demand source, built
 * through the Builder's chained setters.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

class NetworkResult private constructor(b: Builder) {
    val fetchResult = b.fetchResult
    val networkModel = b.networkModel
    val networkAdapter = b.networkAdapter
    val cpm = b.cpm
    val demandSource = b.demandSource

    /**
     * cpm defaults to 0.0 and demandSource to null when their setters are not called.
     */
    class Builder(val fetchResult: FetchResult, val networkModel: NetworkModel, val networkAdapter: NetworkAdapter?, val requestId: Int) {
        internal var cpm = 0.0
        internal var pricingValue = 0.0
        internal var demandSource: String? = null

        fun setCpm(value: Double) = apply { cpm = value }
        fun setPricingValue(value: Double) = apply { pricingValue = value }
        fun setDemandSource(value: String) = apply { demandSource = value }
        /**
         * Copies the builder's values once, so later builder changes do not affect the built
         * result.
         */
        fun build() = NetworkResult(this)
    }
}
