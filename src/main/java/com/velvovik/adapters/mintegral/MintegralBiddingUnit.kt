/*
 * Runs a Mintegral header bid for one ad unit and turns the SDK's answer into a mediation bid.
 * bid() builds a BidManager, sized for banners when a BannerSize was given, and registers this
 * object as its listener. onSuccessed and onFailed pass the result through CASHandler.post to
 * processResponse, which checks the price and token, stores the token on the shared MBridgeIds and
 * records the bid. sendNotice later reports a win or a loss to the SDK for the stored response.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBridgeIds
import org.json.JSONObject

internal class MintegralBiddingUnit(
    adType: Int,
    data: MediationInfo,
    private val mbIds: MBridgeIds,
    private val bannerSize: BannerSize?
) : BiddingUnit(adType, data, mbIds.unitId), BidListennning {

    /**
     * Application context captured in bid(). It is null until the first bid, and win and loss
     * notices send whatever it holds.
     */
    private var context: Context? = null
    private var bidResponse: BidResponsed? = null
    /**
     * True from bid() until the first win notice or expired loss notice. A second win notice then
     * gets a warning instead of another win report.
     */
    private var noticePending: Boolean = false

    private fun postResponse(response: BidResponsed?, errorMessage: String) {
        CASHandler.post {
            processResponse(response, errorMessage)
        }
    }

    private fun processResponse(response: BidResponsed?, errorMessage: String) {
        if (response == null) {
            onBidRequestFailed(mapMintegralError(errorMessage))
            return
        }
        // The price arrives as a string: "1.25" gives 1.25, while "" or "n/a" give null, and the
        // bid is then declined with a loss notice.
        val price = response.price.toDoubleOrNull()
        if (price == null) {
            response.sendLossNotice(
                context, BidLossCode.bidPriceNotHighest()
            )
            onBidRequestFailed("Price is empty or not Double: ${response.price}")
            return
        }
        val adMarkup = response.bidToken
        if (adMarkup == null) {
            response.sendLossNotice(
                context, BidLossCode.bidPriceNotHighest()
            )
            onBidRequestFailed("AdMarkup is empty with price: $price")
            return
        }
        // The token is stored on mbIds, the same object the agents from initAgent receive, so the
        // accepted markup travels with them.
        mbIds.setBidToken(adMarkup)
        setBid(
            BidResponse(
                price = price,
                adm = adMarkup,
                id = response.bidId,
                cur = response.cur
            )
        )
        // Kept only after setBid, so isAdCached and sendNotice see a response only for a fully
        // accepted bid.
        bidResponse = response
        setExpiredDelay()
        onRequestSuccess()
    }

    override fun bid(request: BidRequest) {
        // Clears the token from the previous round before a new request starts.
        mbIds.setBidToken("")
        noticePending = true
        context = request.context.applicationContext
        // A floor of 0 or below sends no floor at all (null) rather than "0".
        val floor = if (request.floor > 0.0) request.floorStr else null
        val manager = if (bannerSize != null) {
            BannerBidRequestParams(
                mbIds.placementId,
                mbIds.unitId,
                floor,
                bannerSize.width,
                bannerSize.height
            ).let(::BidManager)
        } else {
            BidManager(mbIds.placementId, mbIds.unitId, floor)
        }
        manager.setBidListener(this)
        manager.bid()
    }

    override fun initAgent(): MediationAgent {
        return when (type) {
            // Type 4 gives the rewarded agent, 2 the interstitial agent, and 1 the banner or
            // native agent depending on bannerSize. Any other type throws.
            4 -> MintegralRewardedAgent(mbIds)
            2 -> MintegralInterstitialAgent(mbIds)
            1 -> if (bannerSize != null) {
                MintegralBannerAgent(mbIds, bannerSize)
            } else MintegralNativeAgent(mbIds)
            else -> throw NotImplementedError()
        }
    }

    override fun isAdCached(): Boolean {
        // Needs both the base cache state and a kept response; resetBid clears the latter.
        return super.isAdCached() && bidResponse != null
    }

    override fun onFailed(s: String) {
        postResponse(null, s)
    }

    override fun onSuccessed(bid: BidResponsed) {
        postResponse(bid, "Loaded empty bid")
    }

    override fun resetBid() {
        super.resetBid()
        bidResponse = null
    }

    override fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon) {
            var json: JSONObject? = null
            if (!noticePending) {
                json = JSONObject().put("warning", "Notice already send")
            } else {
                noticePending = false
                val response = bidResponse
                if (response != null) {
                    response.sendWinNotice(context)
                } else {
                    json = JSONObject().put("error", "Bid is null")
                }
            }
            notice.response(json)
        } else if (isExpired()) {
            noticePending = false
            val code = if (notice.reason == 2) {
                BidLossCode.bidTimeOut()
            } else BidLossCode.bidPriceNotHighest()
            bidResponse?.sendLossNotice(context, code)
            resetBid()
        }
    }
}
