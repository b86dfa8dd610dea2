package com.velvovik.adapters.dt

import com.fyber.fairbid.ads.ImpressionData

/** Keeps the impression data of a DTExchange fill and the demand source that served it. */
interface DTExchangeImpressionListener {
    var impressionData: ImpressionData?
    var demandSource: String?
}
