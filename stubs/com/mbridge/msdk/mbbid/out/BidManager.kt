// Stand-in for Mintegral's header bidding: BidManager bids with the floor and hands out a bid token for the ad to load.
package com.mbridge.msdk.mbbid.out

import android.content.Context
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BannerBidRequestParams(val placementId: String, val unitId: String, val floorPrice: String?, val width: Int, val height: Int)

interface BidListennning {
    fun onFailed(s: String)
    fun onSuccessed(bid: BidResponsed)
}

class BidLossCode private constructor(val code: Int) {
    companion object {
        @JvmStatic fun bidPriceNotHighest() = BidLossCode(102)
        @JvmStatic fun bidTimeOut() = BidLossCode(2)
    }
}

class BidResponsed(val price: String, val bidToken: String?, val bidId: String?, val cur: String?) {
    fun sendWinNotice(context: Context?) {
        BidManager.bids[bidToken]?.won = true
    }

    fun sendLossNotice(context: Context?, code: BidLossCode) {
        BidManager.bids.remove(bidToken)
    }
}

class BidManager(private val params: BannerBidRequestParams) {
    constructor(placementId: String, unitId: String, floorPrice: String?) :
            this(BannerBidRequestParams(placementId, unitId, floorPrice, 0, 0))

    private var listener: BidListennning? = null

    fun setBidListener(listener: BidListennning) {
        this.listener = listener
    }

    /** A banner bids by its area, other units at one price; no bid when the floor is above it. */
    fun bid() = worker.execute {
        val listener = listener ?: return@execute
        val floor = params.floorPrice?.toDoubleOrNull() ?: 0.0
        val price = if (params.width > 0) params.width * params.height / 40000.0 else 1.5
        when {
            params.unitId.isEmpty() -> listener.onFailed("unitId is empty")
            price < floor -> listener.onFailed("no fill: no bid above floor ${params.floorPrice}")
            else -> {
                val token = UUID.randomUUID().toString()
                bids[token] = Bid(params.unitId, price)
                listener.onSuccessed(BidResponsed(String.format(Locale.US, "%.4f", price), token, UUID.randomUUID().toString(), "USD"))
            }
        }
    }

    class Bid(val unitId: String, val price: Double) {
        @Volatile var won = false
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "MBridge").apply { isDaemon = true } }
        /** Live bid tokens; a loss notice withdraws one. */
        val bids = ConcurrentHashMap<String, Bid>()
    }
}
