/*
 * Builds, for one ad type, a set of bidding units and a waterfall of network units from the remote
 * network list and its matching floors, and then drives loading through them. load starts both
 * managers, and selectWinner compares the best bid price with the waterfall agent's price once
 * both sides report ready. The outcome goes to the attached AdManager's onAdLoadEvent listeners,
 * and the integer state field keeps repeated transitions from firing the same callback twice.
 * Failures schedule an automatic retry through CASHandler with a delay that grows with each
 * attempt. recreate swaps in a fresh request built from new data and releases this one.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.RemoteData
import com.velvovik.internal.AdErrors
import com.velvovik.internal.WeakHolder
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.bidding.CrossMediationBidding
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * floors are matched to remoteData.networks by index, so floors[i] is the price for networks[i].
 */
open class MediationRequest(
    val adType: AdType,
    remoteData: RemoteData,
    floors: FloatArray,
    adSize: AdSize?
) {
    val biddingManager: BiddingManager

    val waterfallManager: WaterfallManager

    /**
     * Reset to 0 at the start of load and of selectWinner, and only ever raised by
     * applyRequestFloor.
     */
    var requestFloor = 0.0
        private set


    /**
     * Used as the prefix of every log line and retry message; subclasses may override it.
     */
    open fun getTypeName(): String {
        return adType.name
    }

    // AdManager used this request
    var manager: AdManager? = null

    /**
     * Both are stored through the WeakHolder delegate, so every read and write goes through it
     * rather than a plain field.
     */
    private var weakContext: Context? by WeakHolder<Context>(null)
    private var eventsHandler: MediationInternalEvents.Handler? by WeakHolder<MediationInternalEvents.Handler>(null)

    /**
     * Request State:
     * 0 - in progress / empty
     * 1 - loaded
     * 2 - no fill / error
     * 3 - timeout
     * 4 - manager is not active
     */
    private var state = 0

    /**
     * Pending automatic retry, cancelled by load, notifyLoaded, release and before a new retry is
     * posted; retryCount counts consecutive retries and multiplies the delay.
     */
    private var autoRequestJob: CASJob? = null
    private var retryCount = 0


    init {
        // typeName appears only in log output, with the ad size appended when one is given.
        @Suppress("DEPRECATION")
        val typeName = if (adSize == null)
            adType.name
        else adType.name + adSize

        // Prepare Networks for bidding and waterfall requests
        var allUnits = ArrayList<Pair<NetworkConfig, Float>>()
        if (remoteData.networksEnabled) {
            var unitConfigs = remoteData.networks
            // countMin is the last index covered by both arrays; with 5 networks and 3 floors only
            // indices 0 to 2 are read, and networks without a floor are dropped.
            var countMin = Math.min(unitConfigs.size, floors.size) - 1
            var checkIndex = 0
            while (checkIndex <= countMin) {
                var price = floors[checkIndex]
                // A floor of 0 is kept, while a negative floor such as -1 excludes the network
                // from both bidding and waterfall.
                if (price > -0.1f)
                    allUnits.add(Pair(unitConfigs[checkIndex], price))
                checkIndex++
            }
        }
        if (allUnits.size > 1)
            // Highest floor first; sortWith on a MutableList is stable, so equal floors keep their
            // config order.
            allUnits.sortWith(priorityComparison())

        val biddingList = ArrayList<BiddingUnit>()

        // Scans biddingList when called, so it sees every unit added during the first pass,
        // including cross-mediation units.
        fun containsNetwork(network: String): Boolean {
            for (unit in biddingList)
                if (unit.network == network) return true
            return false
        }

        val bidType = adType.toFlag()
        // The sub-type adds bit 8 to the type flag and is only used for the second bidding request
        // made when bidType is 1.
        val bidSubType = bidType or 8

        // A list iterator is used so that set can overwrite the current pair with floor -1, which
        // the waterfall pass below then skips.
        with(allUnits.listIterator()) {
            while (hasNext()) {
                val info = next()
                val network = info.first

                val adapter = CoreServices.mediation.getAdapter(network.net)
                // Adapters that are missing or in state 5 are skipped here and again in the
                // waterfall pass.
                if (adapter == null || adapter.state == 5)
                    continue

                try {
                    // An empty "mediation" setting becomes null; the value is lowercased, so "CAS"
                    // and "cas" both mean no cross-mediation.
                    val crossMediation = network.readSettings().optString("mediation")
                        .takeIf { mediation -> mediation.isNotEmpty() }?.lowercase()
                    if (crossMediation != null && crossMediation != "cas") {
                        val movedUnit = CrossMediationBidding(bidType, network, crossMediation)
                        // When the target network is the unit's own network, the code falls
                        // through to ordinary bidding preparation.
                        if (movedUnit.targetNetwork != network.net) {
                            // Migrate and connect each have their own try, so a failure in one
                            // still lets the other run and the unit is still added.
                            try {
                                adapter.log("Migrate to " + movedUnit.name + " mediation")
                                adapter.migrateToMediation(movedUnit.targetNetwork, bidType, network)
                            } catch (error: Throwable) {
                                Log.e("CAS.AI", "Migrate to mediation: " + error.javaClass.name, error)
                            }
                            try {
                                CoreServices.mediation.getAdapter(movedUnit.targetNetwork)?.connectToOwnMediation(movedUnit)
                            } catch (error: Throwable) {
                                Log.e("CAS.AI", "Connect to mediation: " + error.javaClass.name, error)
                            }
                            // Kept in biddingList so containsNetwork sees it, but filtered out
                            // before the BiddingManager is built.
                            biddingList.add(movedUnit)
                            // Disable run in Waterfall
                            this.set(Pair(network, -1f))
                            continue
                        }
                    }

                    // The network is prepared before its adapter is asked for a bidding unit.
                    CoreServices.mediation.prepare(network)
                    adapter.initBidding(bidType, network, adSize)?.also { unit ->
                        biddingList.add(unit)
                        // Disable run in Waterfall
                        set(Pair(network, -1f))
                    }

                    // Second Bidding request with extended ad flags
                    if (bidType == 1) {
                        // The extended request passes a null ad size and, if it yields a unit,
                        // also removes the network from the waterfall.
                        adapter.initBidding(bidSubType, network, null)?.also { unit ->
                            biddingList.add(unit)
                            // Disable run in Waterfall
                            set(Pair(network, -1f))
                        }
                    }
                } catch (error: Throwable) {
                    // A failure is logged and the loop moves on; if set had not run yet, the pair
                    // keeps its floor and may still enter the waterfall.
                    Log.e("CAS.AI", "$typeName [${network.net}] $error")
                }
            }
        }

        var waterfallList = ArrayList<MediationUnit>()
        var isEndlessIncluded = false
        var maxWaterfallLvl = 0
        allUnits.forEach { info ->
            val floor = info.second
            if (floor < 0f) return@forEach
            val network = info.first
            val adapter = CoreServices.mediation.getAdapter(network.net)
            if (adapter == null || adapter.state == 5)
                return@forEach

            // Catches other entries for the same network whose own pair still has a floor, unless
            // the adapter allows both modes at once.
            if (!adapter.isWaterfallAllowedWithBidding() && containsNetwork(network.net))
                return@forEach

            // Adapters in state 1 are validated before their units join the waterfall.
            if (adapter.state == 1)
                adapter.validateBeforeInit()

            if (network.lvl > maxWaterfallLvl) maxWaterfallLvl = network.lvl
            if (!isEndlessIncluded && network.net == "PSVTarget")
                isEndlessIncluded = true
            waterfallList.add(WaterfallUnit(network, floor.toDouble()))
        }

        // The endless unit is appended last with floor 0, and only when a PSVTarget entry made it
        // into the waterfall and endlessPsv is non-zero.
        if (isEndlessIncluded && remoteData.endlessPsv != 0) {
            val endlessUnit = NetworkConfig("PSVTarget", "Endless", 12)
            waterfallList.add(WaterfallUnit(endlessUnit, 0.0))
        }

        // Levels are used only for non-rewarded types with at least 6 units; with 5 units
        // maxWaterfallLvl becomes 0 whatever the configs say.
        if (adType == AdType.Rewarded || waterfallList.size < 6) {
            maxWaterfallLvl = 0
        }

        val biddingUnits = biddingList.filter {
            it !is CrossMediationBidding
        }
        // Both managers receive this request so they can call back into it.
        biddingManager = BiddingManager(adType, biddingUnits.toTypedArray(), this)

        waterfallManager = WaterfallManager(adType, waterfallList.toTypedArray(), maxWaterfallLvl, this)
        // Units are linked to their managers only after both managers exist.
        biddingManager.getUnits().forEach {
            it.setManager(biddingManager)
        }
        waterfallManager.getUnits().forEach {
            it.setManager(waterfallManager)
        }

        if (CoreServices.isLogEnabled) {
            val message = if (biddingUnits.isNotEmpty() || waterfallList.isNotEmpty())
                "Init Bidding[" + biddingUnits.size + "] and Waterfall[" + waterfallList.size + "] networks"
            else "Prepare plug"
            Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
        }
    }

    val context: Context?
        get() = weakContext

    open val adSize: AdSize?
        get() = null

    /**
     * Ready means an active, enabled manager plus cached page content, a waterfall agent or a bid
     * unit; otherwise only the rewarded fallback below can return true.
     */
    fun isAdReady(): Boolean {
        val manager = manager
        if (manager == null || !manager.isActive() || !manager.isEnabled(adType))
            return false
        // After a timeout in loading mode 5, the mode in which autoLoad does not load, the request
        // reports not ready.
        if (state == 3 && CAS.settings.loadingMode == 5)
            return false
        if (manager.lastPageAdContent != null || waterfallManager.agent != null || biddingManager.bidUnit != null)
            return true
        return adType == AdType.Rewarded
                && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
                && manager.config.isVideoCostLower
    }

    /**
     * The bid agent is returned only when its cpm is strictly above the waterfall agent's, and -1
     * stands in when there is no waterfall agent; watch affects only the waterfall path.
     */
    fun pollAgent(watch: Boolean): MediationAgent? {
        val clusterAgent = waterfallManager.agent
        val bidUnit = biddingManager.bidUnit
        if (bidUnit != null && (clusterAgent?.cpm ?: -1.0) < bidUnit.cpm) {
            val bidAgent = bidUnit.agent
            if (bidAgent != null) {
                // The bid is removed and cleared before returning, so the same bid agent cannot be
                // handed out twice.
                biddingManager.prepareRemoved(bidUnit)
                bidUnit.resetBid()
                bidUnit.agent = null
                return bidAgent
            }
        }

        if (clusterAgent != null) {
            if (watch) waterfallManager.markUsed(clusterAgent)
            return clusterAgent
        }
        return null
    }

    open fun notifyLoaded() {
        autoRequestJob?.cancel()
        autoRequestJob = null
        retryCount = 0
        // The retry is cancelled and the count reset even if the state is already 1 or 3, but
        // listeners fire only on the transition, and never after a timeout.
        if (state == 1 || state == 3) return
        state = 1
        manager
                ?.onAdLoadEvent
                ?.forEach { item ->
                    try {
                        item.onAdLoaded(adType)
                    } catch (error: Throwable) {
                        Log.e("CAS", "From event", error)
                    }
                }
    }

    /**
     * The method preparing the ad for showing.
     */
    fun load() {
        autoRequestJob?.cancel()
        autoRequestJob = null

        // Without a manager nothing happens and the state is left unchanged.
        val manager = manager ?: return
        if (!manager.isActive()) {
            state = 4
            return
        }

        if (!manager.isEnabled(adType)) {
            Log.println(Log.WARN, "CAS.AI", getTypeName() + ": Request was rejected due to a disabled manager.")
            // The 1002 failure is reported only once while the state stays 2.
            if (state != 2) {
                state = 2
                val errorMessage = AdErrors.getMessage(1002)
                manager.onAdLoadEvent.forEach { handler ->
                    try {
                        handler.onAdFailedToLoad(adType, errorMessage)
                    } catch (error: Throwable) {
                        Log.e("CAS", "From event", error)
                    }
                }
            }
            return
        }

        // Both managers start in the same call, bidding first, after the floor is reset.
        requestFloor = 0.0
        biddingManager.start(this)
        waterfallManager.start(this)
    }

    fun reset() {
        // An inactive request (state 4) keeps that state so recreate still knows to load its
        // replacement.
        if (state == 4) return
        state = 0
    }

    open fun autoLoad() {
        if (CAS.settings.loadingMode != 5)
            load()
    }

    fun notifyLoadTimeout() {
        // Sets state 3 unconditionally, which blocks later loaded callbacks in notifyLoaded and
        // onLoadError.
        state = 3
        val errorMessage = AdErrors.getMessage(1001)
        manager
                ?.onAdLoadEvent
                ?.forEach { handler ->
                    try {
                        handler.onAdFailedToLoad(adType, errorMessage)
                    } catch (error: Throwable) {
                        Log.e("CAS", "From event", error)
                    }
                }
    }

    /**
     * Wait for plugin agents to compare demand price or use one plugin agent
     */
    fun selectWinner() {
        // Returns without action until both the bidding and the waterfall manager report ready.
        if (!biddingManager.isBiddingReady()) {
            val message = "Wait of Bidding request"
            val typeName = getTypeName()
            if (CoreServices.isLogEnabled) Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
            return
        }
        if (!waterfallManager.isWaterfallReady()) {
            val message = "Wait of Waterfall request"
            val typeName = getTypeName()
            if (CoreServices.isLogEnabled) Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
            return
        }
        requestFloor = 0.0

        val bidUnit = biddingManager.getBestUnit()
        val clusterAgent = waterfallManager.agent
        if (bidUnit != null) {
            val bidPrice = bidUnit.cpm
            if (clusterAgent == null) {
                // Win Bidding because Waterfall is missed
                val typeName = getTypeName()
                if (CoreServices.isLogEnabled) {
                    val message = "Bidding wins with price " + CoreServices.priceFormat.format(bidPrice)
                    Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
                }
                // The bidding path hands the outcome to biddingManager.select and does not call
                // notifyLoaded here.
                biddingManager.select(bidUnit, null)
                return
            }

            val waterfallPrice = clusterAgent.cpm
            // Win Bidding if bigger then Waterfall price
            if (bidPrice > 0.0 && waterfallPrice < bidPrice) {
                val typeName = getTypeName()
                if (CoreServices.isLogEnabled) {
                    val bidPriceFormat = CoreServices.priceFormat.format(bidPrice)
                    val waterfallPriceFormat = CoreServices.priceFormat.format(waterfallPrice)
                    val message = "Bidding wins with price $bidPriceFormat, Waterfall $waterfallPriceFormat"
                    Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
                }
                biddingManager.select(bidUnit, clusterAgent)
                return
            }
        }

        if (clusterAgent != null) {
            val waterfallPrice = clusterAgent.cpm
            val typeName = getTypeName()
            if (CoreServices.isLogEnabled) {
                val message = when {
                    bidUnit != null -> {
                        val waterfallPriceFormat = CoreServices.priceFormat.format(waterfallPrice)
                        val bidPriceFormat = CoreServices.priceFormat.format(bidUnit.cpm)
                        "Waterfall wins with price $waterfallPriceFormat, Bidding $bidPriceFormat"
                    }
                    else -> {
                        val waterfallPriceFormat = CoreServices.priceFormat.format(waterfallPrice)
                        "Waterfall wins with price $waterfallPriceFormat"
                    }
                }
                Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
            }

            // The waterfall path notifies loaded directly after telling the bidding manager about
            // the chosen agent.
            biddingManager.selectWaterfall(clusterAgent)
            notifyLoaded()
            return
        }

        val typeName = getTypeName()
        if (CoreServices.isLogEnabled)
            Log.println(Log.DEBUG, "CAS.AI", "$typeName: Bidding and Waterfall No Fill")

        // The highest errorCode among waterfall units that are MediationAgents is reported; if
        // none is above 0, code 3 is used.
        var errorCode = 0
        waterfallManager.getUnits().forEach { unit ->
            if (unit is MediationAgent && errorCode < unit.errorCode)
                errorCode = unit.errorCode
        }

        if (errorCode > 0) onLoadError(errorCode)
        else onLoadError(3)
    }

    fun setContext(context: Context?) {
        weakContext = context
    }

    fun sendEvent(unit: MediationUnit, eventCode: Int) {
        eventsHandler?.onEvent(unit, eventCode)
    }

    fun updateEventsHandler(eventsHandler: MediationInternalEvents.Handler?) {
        this.eventsHandler = eventsHandler
    }

    /**
     * The replacement gets this.adSize, the overridable getter, which is null in this class,
     * rather than the constructor's size.
     */
    open fun recreate(data: RemoteData, floors: FloatArray): MediationRequest {
        val request = MediationRequest(adType, data, floors, adSize)
        request.manager = manager
        // The new request loads at once if this one was inactive or automatic loading is on, and
        // it is built before release clears this manager.
        if (state == 4 || CAS.settings.loadingMode != 5)
            request.load()
        release()
        return request
    }

    /**
     * Only raises the floor; a lower or equal price is ignored without logging.
     */
    fun applyRequestFloor(price: Double) {
        if (requestFloor < price) {
            requestFloor = price
            val typeName = getTypeName()
            if (CoreServices.isLogEnabled) {
                val message = "Apply request floor " + CoreServices.priceFormat.format(price)
                Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
            }
        }
    }

    /**
     * Clearing manager makes later load, onLoadError and notification calls on this request return
     * early.
     */
    protected fun release() {
        autoRequestJob?.cancel()
        autoRequestJob = null
        manager = null
        biddingManager.release()
        waterfallManager.release()
    }

    open fun onLoadError(errorCode: Int) {
        val manager = manager ?: return
        // Cached page content turns a failure into a loaded event, unless the state is already
        // loaded or timed out.
        if (manager.lastPageAdContent != null) {
            if (state != 1 && state != 3) {
                state = 1
                manager.onAdLoadEvent.forEach { handler ->
                    try {
                        handler.onAdLoaded(adType)
                    } catch (error: Throwable) {
                        Log.e("CAS", "From event", error)
                    }
                }
            }
        } else if (state == 0) {
            // Notify failure only while the request is in progress
            state = 2
            val errorMessage = AdErrors.getMessage(errorCode)
            manager.onAdLoadEvent.forEach { handler ->
                try {
                    handler.onAdFailedToLoad(adType, errorMessage)
                } catch (error: Throwable) {
                    Log.e("CAS", "From event", error)
                }
            }
        }

        val settings = CAS.settings
        // Retries are scheduled only outside loading mode 5 and only when at least one bidding or
        // waterfall unit exists.
        if (settings.loadingMode != 5
                && (waterfallManager.getUnits().isNotEmpty() || biddingManager.getUnits().isNotEmpty())) {

            autoRequestJob?.cancel()
            retryCount++
            val delay = AdErrors.getRetryDelay(settings) / 10 * retryCount
            val typeName = getTypeName()
            if (CoreServices.isLogEnabled) {
                val message = "Wait of automatic request after $delay ms"
                Log.println(Log.DEBUG, "CAS.AI", "$typeName: $message")
            }
            // The posted job holds only a weak reference, so a pending retry does not keep the
            // request alive.
            val requestRef = WeakReference(this)
            autoRequestJob = CASHandler.post(delay) { retryRequest(requestRef) }
        }
    }

    companion object {
        // Higher floor first
        private fun priorityComparison() = Comparator<Pair<NetworkConfig, Float>> { first, second ->
            second.second.compareTo(first.second)
        }

        /**
         * Does nothing if the request was collected, and autoLoad skips the load in loading mode
         * 5.
         */
        private fun retryRequest(requestRef: WeakReference<MediationRequest>) {
            val request = requestRef.get() ?: return
            val typeName = request.getTypeName()
            if (CoreServices.isLogEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "$typeName: Automatic request retry " + request.retryCount)
            }
            request.autoLoad()
        }
    }
}
