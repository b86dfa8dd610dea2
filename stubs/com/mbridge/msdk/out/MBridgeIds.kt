// Stand-in for Mintegral's ad ids, banner size and the ad that loads from a bid token and shows.
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.mbridge.msdk.mbbid.out.BidManager

class MBridgeIds(val placementId: String, val unitId: String) {
    private var token = ""

    fun setBidToken(token: String) {
        this.token = token
    }

    fun getBidToken() = token
}

class BannerSize(val width: Int, val height: Int)

interface MBAdListener {
    fun onLoadSuccess()
    fun onLoadFailed(message: String)
    fun onShow() {}
    fun onShowFailed(message: String) {}
    fun onVideoComplete() {}
    fun onClose() {}
}

/** A fullscreen ad, or a view ad (banner, native) when [context] is given. */
class MBBidAd(context: Context?, private val ids: MBridgeIds, private val listener: MBAdListener) {
    private val main = Handler(Looper.getMainLooper())
    private var loaded: BidManager.Bid? = null
    val view = context?.let { TextView(it) }

    fun loadFromBid(token: String) = main.post {
        val bid = BidManager.bids.remove(token)
        if (bid?.won != true || bid.unitId != ids.unitId) return@post listener.onLoadFailed("bid token is not a won bid of this unit")
        loaded = bid
        view?.text = "Mintegral ${ids.unitId} ${bid.price}"
        listener.onLoadSuccess()
    }

    fun show() = main.post {
        if (loaded == null) return@post listener.onShowFailed("ad is not loaded")
        if (view == null) loaded = null
        listener.onShow()
        if (view == null) {
            listener.onVideoComplete()
            listener.onClose()
        }
    }
}
