package com.velvovik.adapters.dt

import com.fyber.fairbid.ads.ImpressionData

/** Keeps the impression data of a DTExchange fill. */
interface DTExchangeImpressionListener {
    /**
     * Nullable: no fill may have been stored yet.
     */
    var impressionData: ImpressionData?
}
