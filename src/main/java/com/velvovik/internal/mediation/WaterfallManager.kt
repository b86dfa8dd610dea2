/*
 * Runs a waterfall over configured units in array order, loading one network agent at a time. Each
 * WaterfallUnit becomes an agent through CoreServices.mediation the first time it is reached, and
 * that agent replaces the unit in the array. The first unit that loads becomes agent, and its cpm
 * is applied to the request as a floor. Whether or not any unit fills, the request's bidding
 * manager is then asked to select a winner. index is -1 when idle, or else the position of the
 * unit currently loading; slots keeps the original entries so that markUsed can restore them.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdType
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.*
import org.json.JSONObject

class NetworkConfig(override val net: String, val label: String?, val lvl: Int, private val settings: JSONObject? = null) : MediationInfo {
    /**
     * optString and optInt never give null: a missing label becomes an empty string and a missing
     * lvl becomes 0.
     */
    constructor(json: JSONObject) : this(json.getString("net"), json.optString("label"), json.optInt("lvl"), json.optJSONObject("settings"))

    /**
     * Missing settings give a new empty JSONObject on each call.
     */
    override fun readSettings() = settings ?: JSONObject()
}

class WaterfallUnit(val network: NetworkConfig, val floor: Double) : MediationUnit()

class WaterfallManager(
    val adType: AdType,
    private val units: Array<MediationUnit>,
    maxLvl: Int,
    private var request: MediationRequest?
) : MediationUnitManager {
    /**
     * Copied before any agent replaces an entry, so it always holds the configured WaterfallUnits.
     */
    private val slots = units.copyOf()
    var agent: MediationAgent? = null
        private set
    private var index = -1

    fun getUnits() = units

    fun isWaterfallReady() = index < 0

    fun start(request: MediationRequest) {
        // A second start while a load is in progress is ignored.
        if (index >= 0) return
        // If an agent is already held, index jumps past the end so that next() skips loading. For
        // example, with 3 units, index becomes 3, the loop is skipped, index returns to -1 and the
        // winner selection is posted at once.
        index = if (agent == null) 0 else units.size
        next()
    }

    private fun next() {
        while (index < units.size) {
            // An entry that is already an agent is reused; otherwise an agent is created. A null
            // result (no adapter, state 5, or a thrown error) moves on to the next unit.
            val agent = units[index] as? MediationAgent ?: createAgent(units[index] as WaterfallUnit)
            if (agent != null) {
                // Storing the agent lets onUnitResult match the result by identity.
                units[index] = agent
                return agent.load()
            }
            index++
        }
        index = -1
        request?.biddingManager?.postSelectWinner()
    }

    private fun createAgent(slot: WaterfallUnit) = runCatching {
        CoreServices.mediation.prepare(slot.network)
        // Adapters marked unusable (state 5) are skipped.
        CoreServices.mediation.getAdapter(slot.network.net)?.takeIf { it.state != 5 }
            ?.initAgent(adType.toFlag(), slot.network, request?.adSize)?.also {
                it.netName = slot.network.net
                it.cpm = slot.floor
                it.setManager(this)
            }
    }.onFailure { Log.e("CAS.AI", "${adType.name} [${slot.network.net}] $it") }.getOrNull()

    override fun onUnitResult(unit: MediationUnit, success: Boolean) {
        // Results are dropped when the waterfall is idle, or when they come from any unit other
        // than the one currently loading.
        if (index < 0 || units[index] !== unit) return
        if (!success) {
            index++
            return next()
        }
        agent = unit as MediationAgent
        index = -1
        request?.applyRequestFloor(unit.cpm)
        request?.biddingManager?.postSelectWinner()
    }

    override fun onUnitEvent(unit: MediationUnit, eventCode: Int) {
        request?.sendEvent(unit, eventCode)
    }

    fun markUsed(agent: MediationAgent) {
        val i = units.indexOf(agent)
        // Puts the configured unit back, so the next start builds a new agent for this slot.
        if (i >= 0) units[i] = slots[i]
        if (this.agent === agent) this.agent = null
    }

    fun release() {
        index = -1
        agent = null
        // Agents stay in units after disposal, and request is cleared so that later results reach
        // no request.
        units.forEach { (it as? MediationAgent)?.disposeAd() }
        request = null
    }
}
