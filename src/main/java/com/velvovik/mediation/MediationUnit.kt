/*
 * Defines the base types that mediation is built from: units that report to a manager, agents that
 * load and show one placement, and adapters that start a network SDK once. Agent.load starts a
 * timeout and calls requestAd on the main thread. Every outcome, whether loaded, failed or timed
 * out, passes through finishLoad on the worker, and only the first outcome reaches the unit
 * manager. Show-related callbacks are turned into event codes 1 to 5 and posted to the manager.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.AdErrors
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.*
import org.json.JSONObject

abstract class MediationUnit {
    open var demandSource: String? = null
    /**
     * WaterfallManager assigns itself here when it creates an agent; with no manager, results and
     * events are dropped.
     */
    protected var unitManager: MediationUnitManager? = null
        private set

    fun setManager(manager: MediationUnitManager?) { unitManager = manager }
}

interface MediationUnitManager {
    fun onUnitResult(unit: MediationUnit, success: Boolean)
    fun onUnitEvent(unit: MediationUnit, eventCode: Int)
}

interface MediationInfo {
    val net: String
    fun readSettings(): JSONObject
}

interface MediationInternalEvents {
    /** eventCode: 1 shown, 2 show failed, 3 clicked, 4 completed, 5 closed. */
    fun interface Handler {
        fun onEvent(unit: MediationUnit, eventCode: Int)
    }
}

/** requestAd and showAd run on the main thread; callbacks may come from any thread. */
abstract class MediationAgent(val placementId: String) : MediationUnit() {
    open val identifier: String get() = placementId
    open val network: String get() = netName
    var netName = ""
    var cpm = 0.0
    var errorCode = 0
    var errorMessage: String? = null
    var creativeIdentifier: String? = null
    /**
     * Non-null only while a load is in progress; finishLoad uses it to accept a single outcome.
     */
    private var loadJob: CASJob? = null
    /**
     * Goes through CoreServices, so reading this before CoreServices.init throws.
     */
    val context: Context get() = CoreServices.getContextService().contextOrNull!!

    protected abstract fun requestAd()
    protected abstract fun showAd(activity: Activity)
    open fun disposeAd() {}

    fun load() {
        errorCode = 0
        // Cancelling the previous timeout stops a reload from being failed by an earlier load's
        // timer.
        loadJob?.cancel()
        // After 30 seconds without an outcome, the load fails with message "Timeout" and code
        // 1001.
        loadJob = CASHandler.post(30_000) { finishLoad("Timeout", 1001) }
        // An exception thrown by requestAd is reported as a load failure with code 0.
        CASHandler.main { runCatching { requestAd() }.onFailure { onAdFailedToLoad(it.toString(), 0) } }
    }

    fun show(activity: Activity) { CASHandler.main { runCatching { showAd(activity) }.onFailure { showFailed(it.toString()) } } }

    /**
     * Outcomes move to the worker, so finishLoad and the manager run on one thread.
     */
    fun onAdLoaded() { CASHandler.post { finishLoad(null, 0) } }
    fun onAdFailedToLoad(message: String, code: Int) { CASHandler.post { finishLoad(message, code) } }

    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad(AdErrors.getMessage(code), code)

    private fun finishLoad(error: String?, code: Int) {
        // With no job pending, the outcome is ignored. For example, an onAdLoaded that arrives 31
        // seconds after load has already been reported as a timeout does nothing.
        loadJob?.cancel() ?: return
        loadJob = null
        errorCode = code
        // A success keeps the earlier errorMessage.
        errorMessage = error ?: errorMessage
        unitManager?.onUnitResult(this, error == null)
    }

    private fun event(code: Int) { CASHandler.post { unitManager?.onUnitEvent(this, code) } }

    fun onAdShown() = event(1)
    fun onAdClicked() = event(3)
    fun onAdCompleted() = event(4)
    fun onAdClosed() = event(5)

    fun showFailed(message: String) {
        // Set before the event is posted, so AdManager can read it when code 2 arrives.
        errorMessage = message
        event(2)
    }
}

/** One per network. state: 0 ready, 1 not initialised, 5 unusable. */
abstract class MediationAdapter(val net: String) {
    /**
     * Starts at 1, so validateBeforeInit runs initSDK on the first prepare.
     */
    var state = 1
    var info: MediationInfo? = null

    fun log(message: String) {
        if (CoreServices.isLogEnabled) Log.d("CAS.AI", "[$net] $message")
    }

    open fun migrateToMediation(mediation: String, adType: Int, info: MediationInfo) = log("Type $adType moves to $mediation")
    open fun connectToOwnMediation(unit: BiddingUnit) = log("Serves ${unit.network} in own mediation")
    open fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null
    open fun initAgent(type: Int, info: MediationInfo, size: AdSize?): MediationAgent? = null
    open fun isWaterfallAllowedWithBidding() = false
    /** Starts the SDK once; a throw marks the adapter unusable. */
    open fun initSDK() {}

    open fun validateBeforeInit() {
        // Runs only from state 1: success sets 0 and a throw sets 5. Both outcomes are final, so
        // initSDK is attempted at most once.
        if (state == 1) state = runCatching { initSDK() }.fold({ 0 }, { log("Init failed: $it"); 5 })
    }
}
