/*
 * Runs one ad type's bidding auction. start asks each unit without a cached bid to bid, and a 10 s
 * timeout fails those still pending. When the last pending unit answers, postSelectWinner posts
 * the request's winner choice. select then notifies winner and losers, loads or reuses the
 * winner's agent and, if that fails, falls back through next to the next best bid or the waterfall
 * cluster agent. release disposes every agent and bid and detaches the request.
 */
package com.velvovik.internal.bidding

import com.cleversolutions.ads.AdType
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.mediation.NetworkConfig
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.*
import com.velvovik.mediation.bidding.*
import com.velvovik.sdk.base.*

class BiddingManager(val adType: AdType, private val units: Array<BiddingUnit>, private var request: MediationRequest?) :
    MediationUnitManager {
    // Winner whose agent is loaded.
    var bidUnit: BiddingUnit? = null
        private set
    // Units still bidding; while any remain, start does nothing and isBiddingReady is false.
    private val pending = HashSet<BiddingUnit>()
    private var timeoutJob: CASJob? = null
    private var loadingUnit: BiddingUnit? = null
    private var loadingAgent: MediationAgent? = null
    private var clusterAgent: MediationAgent? = null
    // Coalesces repeated calls into one posted selectWinner.
    private var selectPosted = false

    fun getUnits() = units

    fun isBiddingReady() = pending.isEmpty()

    fun start(request: MediationRequest) {
        if (pending.isNotEmpty()) return
        // An expired bid gets its timeout loss notice (and is reset) before its unit bids again.
        units.forEach { if (it !== bidUnit && it.isExpired()) it.sendNotice(AuctionNotice(false, 2)) }
        // A unit that holds an unexpired bid keeps it for this auction.
        val bidders = units.filter { !it.isAdCached() }
        // Nothing to ask when every unit already holds a bid.
        if (bidders.isEmpty()) return
        pending.addAll(bidders)
        val bidRequest = BidRequest(request.context ?: CoreServices.getContextService().contextOrNull!!, request.requestFloor)
        // After 10 s, every unit still pending gets a loss notice with reason 2 and fails with
        // "Timeout".
        timeoutJob = CASHandler.post(10_000) { pending.toList().forEach { it.sendNotice(AuctionNotice(false, 2)); it.onBidRequestFailed("Timeout") } }
        // A bid call that throws becomes that unit's failure.
        bidders.forEach { unit -> runCatching { unit.bid(bidRequest) }.onFailure { unit.onBidRequestFailed(it.toString()) } }
    }

    /** Both managers finish here, so finishing together makes one decision. */
    fun postSelectWinner() {
        if (selectPosted) return
        selectPosted = true
        CASHandler.post {
            selectPosted = false
            request?.selectWinner()
        }
    }

    override fun onUnitResult(unit: MediationUnit, success: Boolean) {
        if (unit is BiddingUnit) {
            // Units not in pending are ignored; only the result that empties pending cancels the
            // timeout and posts selection.
            if (pending.remove(unit) && pending.isEmpty()) {
                timeoutJob?.cancel()
                postSelectWinner()
            }
        } else if (unit === loadingAgent) {
            // The loading agent's result decides the auction: success records the win, failure
            // drops the bid and moves on.
            loadingAgent = null
            val winner = loadingUnit!!
            if (success) return onWin(winner, unit)
            winner.resetBid()
            next(unit.errorCode)
        }
    }

    override fun onUnitEvent(unit: MediationUnit, eventCode: Int) {
        request?.sendEvent(unit, eventCode)
    }

    // Highest cpm among units that still hold a bid, or null if none do.
    fun getBestUnit() = units.filter { it.isAdCached() }.maxByOrNull { it.cpm }

    fun select(unit: BiddingUnit, clusterAgent: MediationAgent?) {
        this.clusterAgent = clusterAgent
        // Sends loss notices to every other unit holding a bid.
        lose(unit)
        unit.sendNotice(AuctionNotice(true, 0))
        // initAgent may throw, as CrossMediationBidding's does; that counts as no agent and moves
        // to the next bid.
        val agent = unit.agent ?: runCatching { unit.initAgent() }.getOrNull()?.also { it.netName = unit.network }
        if (agent == null) {
            unit.resetBid()
            return next(0)
        }
        agent.cpm = unit.cpm
        agent.setManager(this)
        // An agent already held by the unit needs no load.
        if (unit.agent != null) return onWin(unit, agent)
        loadingUnit = unit
        loadingAgent = agent
        agent.load()
    }

    private fun onWin(unit: BiddingUnit, agent: MediationAgent) {
        unit.agent = agent
        bidUnit = unit
        request?.notifyLoaded()
    }

    private fun next(errorCode: Int) {
        val cluster = clusterAgent
        val unit = getBestUnit()
        // Example: a best bid of 1.2 beats a cluster cpm of 0.8 and is selected. With no cluster
        // the bar is -1.0, so any held bid wins. With neither a bid nor a cluster, the error code
        // is used if positive, else 3.
        if (unit != null && unit.cpm > (cluster?.cpm ?: -1.0)) select(unit, cluster)
        else if (cluster == null) request?.onLoadError(if (errorCode > 0) errorCode else 3)
        else {
            // The cluster agent serves instead, and all held bids are told they lost.
            selectWaterfall(cluster)
            request?.notifyLoaded()
        }
    }

    fun selectWaterfall(agent: MediationAgent) = lose(null)

    // Reason 1 loss notice for every held bid except the winner's.
    private fun lose(winner: BiddingUnit?) =
        units.forEach { if (it !== winner && it.isAdCached()) it.sendNotice(AuctionNotice(false, 1)) }

    fun prepareRemoved(unit: BiddingUnit) {
        if (bidUnit === unit) bidUnit = null
    }

    // Leaves no pending bid, timeout, agent or request behind.
    fun release() {
        timeoutJob?.cancel()
        pending.clear()
        units.forEach {
            it.agent?.disposeAd()
            it.agent = null
            it.resetBid()
        }
        request = null
    }
}

/**
 * Stands for a network served by another mediation; it never bids and cannot make an agent.
 */
class CrossMediationBidding(bidType: Int, network: NetworkConfig, val name: String) : BiddingUnit(bidType, network, network.net) {
    val targetNetwork = CoreServices.mediation.findNetwork(name)

    /**
     * Fails straight away, so it never holds a bid.
     */
    override fun bid(request: BidRequest) = onBidRequestFailed("Served by $name mediation")
    override fun initAgent(): MediationAgent = throw UnsupportedOperationException(name)
}
