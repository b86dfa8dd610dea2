/*
 * Treats an InMobi ad load as the bid itself. `bid` creates a banner or interstitial agent,
 * registers it and starts its load on the main handler, with this unit as the callback target. The
 * agent reports back through `onAgentLoaded` or `onAgentFailed`. Both results are posted to
 * `dispatchBidResponse`, which either records the demand source, price and expiry, or maps the
 * InMobi status to a `BiddingError`. `initAgent` returns the agent that was already created.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

class InMobiBiddingUnit(
    adType: Int,
    data: MediationInfo,
    private val placement: Long
) : BiddingUnit(adType, data, placement.toString()) {

    override fun bid(request: BidRequest) {
        // Type 1 gets a banner agent, and every other type gets an interstitial agent.
        initAgentOnBidRequest(
            if (type == 1) InMobiBannerAgent(placement, this)
            else InMobiInterstitialAgent(placement, this)
        )
        val context = request.context
        CASHandler.main { startAgentLoad(context) }
    }

    override fun initAgent(): MediationAgent {
        // This relies on `bid` having registered an agent first; otherwise `!!` throws.
        return agent!!
    }

    private fun startAgentLoad(context: Context) {
        // The cast requires the agent to implement `BiddingAgent`. A cast failure or a load throw
        // is posted as a bid error.
        try {
            (agent as BiddingAgent).loadAd(context, this)
        } catch (e: Throwable) {
            CASHandler.post { reportBidError(e) }
        }
    }

    private fun reportBidError(e: Throwable) {
        onBidRequestFailed(e.toString())
    }

    fun onAgentLoaded(agent: MediationAgent, info: AdMetaInfo) {
        // Ignore callbacks from an agent that is no longer current
        if (this.agent != agent) return
        // Success is always reported with a NO_ERROR status, which `dispatchBidResponse` ignores
        // when info is present.
        postBidResponse(info, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR))
    }

    fun onAgentFailed(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return
        postBidResponse(null, status)
    }

    private fun postBidResponse(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        CASHandler.post { dispatchBidResponse(info, status) }
    }

    private fun dispatchBidResponse(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        if (info != null) {
            // The demand source falls back to "InMobi" when the bid info has no `adSourceName`.
            demandSource = info.bidInfo.optString("adSourceName", "InMobi")
            bid = BidResponse(info.bid)
            // The expiry is set before success is signalled, so the bid is already time-limited
            // when listeners see it.
            setExpiredDelay()
            onRequestSuccess()
        } else {
            onBidRequestFailed(
                BiddingError(
                    InMobiErrorMapper.mapErrorCode(status),
                    status.message ?: "",
                    null
                )
            )
        }
    }

    /**
     * This is the contract each InMobi agent must implement so that `startAgentLoad` can start it
     * and route results back to this unit.
     */
    interface BiddingAgent {
        fun loadAd(context: Context, bidding: InMobiBiddingUnit)
    }
}
