/*
 * Runs a sequential mediation waterfall for one placement. Each network model becomes an entry
 * bound to an adapter from the pool, and a shared iterator feeds the entries one at a time into
 * fetchEntry. Completed fetch futures reach handleFetchCompletion on the executor, which updates
 * the entry. The entry's onResult callback, wired in initEntries, passes each result change to
 * onEntryResult. That method ends the audit on a fill, fetches the next entry, or ends the audit
 * as no-fill, and a scheduled audit timeout can end it first. Ending the audit calls finishAudit,
 * which completes auctionFuture with one NetworkResult per entry, while network and auction states
 * go to the event bus when it has receivers.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.common.concurrency.ForwardingListener
import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/* Waterfall implementation and its builder */
class Waterfall(builder: WaterfallBuilder) {
    val placement = builder.placement
    val networkModels = builder.networkModels
    val adapterPool = builder.adapterPool
    /**
     * Delay for the audit timeout. With the builder default of 0, the timeout task is scheduled
     * with no delay.
     */
    val timeoutMillis = builder.timeoutMillis
    val executor = builder.executor
    val mediationRequest = builder.mediationRequest
    val cappingPolicy = builder.cappingPolicy
    val clock = builder.clock
    val mediationEvents = builder.mediationEvents
    val resultFactory = builder.resultFactory
    val settings = builder.settings

    /**
     * Entries in model order. This order is both the order in which networks are fetched and the
     * order of the NetworkResults in the auction result.
     */
    val entries = ArrayList<WaterfallEntry>()
    /**
     * Set once the audit ends. From then on, fetch results are ignored unless the timeout path
     * started that fetch with afterAudit true.
     */
    val auditFinished = AtomicBoolean(false)
    /**
     * Shared cursor over entries. Each call to next in onEntryResult moves the waterfall forward
     * by one network, and this cursor never revisits an entry.
     */
    lateinit var entryIterator : Iterator<WaterfallEntry>

    /**
     * Completed by finishAudit with one NetworkResult per entry. Its done state stops finishAudit
     * and onAuditTimeout from building the results twice.
     */
    val auctionFuture: SettableFuture<List<NetworkResult>> = SettableFuture.create()

    init {
        initEntries()
    }

    /**
     * Every entry starts with the same not-yet-requested failure result, so an entry reads as a
     * failure until it is fetched. The adapter looked up here may be null, and fetchEntry then
     * treats it as not started.
     */
    fun initEntries() {
        val notYetRequestedFailure = FetchFailure(RequestFailure.NOT_YET_REQUESTED, "Not yet requested")
        val notYetRequestedResult = resultFactory.fromFailure(notYetRequestedFailure)
        for (networkModel in networkModels) {
            val networkName = networkModel.name
            // Lookups lock the pool object, so concurrent users that also lock the same pool run
            // one at a time.
            val adapter = synchronized(adapterPool) {
                adapterPool.getStartedAdapter(networkName, true)
            }
            val waterfallEntry = WaterfallEntry(adapter, networkModel, notYetRequestedResult, resultFactory)
            // The lambda captures this entry, so onEntryResult knows which network changed along
            // with its previous and new result.
            waterfallEntry.onResult = { previousResult, newResult ->
                onEntryResult(waterfallEntry, previousResult, newResult)
            }
            entries.add(waterfallEntry)
        }
        entryIterator = entries.iterator()
    }

    fun scheduleAuditTimeout() {
        // Whole seconds, used only in the timeout log message. For example, 2500 ms becomes 2
        // through integer division, while the schedule itself uses the exact milliseconds.
        val waterfallTimeoutSeconds = (timeoutMillis / 1000).toLong()
        Logger.debug("Waterfall - Setting audit timeout for $timeoutMillis ms")
        executor.schedule(
            Runnable { onAuditTimeout(waterfallTimeoutSeconds) },
            timeoutMillis.toLong(),
            TimeUnit.MILLISECONDS
        )
    }

    override fun toString(): String {
        val waterfall = entries
        val builder = StringBuilder()
        builder.append("\nWaterfall Mediation Networks:\n")
        if (waterfall.isEmpty()) {
            builder.append("\t+-- None")
        } else {
            for (networkEntry in waterfall) {
                builder.append(networkEntry)
                builder.append("\n\t")
            }
        }
        return builder.toString()
    }

    /**
     * Payload of the per-network state message that reportState posts on bus code 16.
     */
    class NetworkStateEvent(val status: FetchState, val networkName: String?, val instanceId: String?)

    /**
     * Reacts to a change in an entry's result and does nothing once the audit has finished. A fill
     * ends the audit. A failure whose previous result was a non-timeout failure either fetches the
     * next entry or ends the audit as no-fill.
     */
    private fun onEntryResult(entry: WaterfallEntry, previousResult: FetchResult, newResult: FetchResult) {
        if (auditFinished.get()) {
            return
        }
        if (newResult.isSuccess) {
            Logger.debug("Waterfall - Got a fill from ${entry.model.name}")
            reportState(entry, FetchState.FILL)
            // Only the caller that flips the flag stops the other entries. Each entry whose result
            // changes on stop is reported as skipped, timed out or no-fill, based on its new
            // failure type.
            if (auditFinished.compareAndSet(false, true)) {
                val loserResultIterator = entries.iterator()
                while (loserResultIterator.hasNext()) {
                    val loserEntry = loserResultIterator.next()
                    val loserResult = loserEntry.result
                    loserEntry.stop("Waterfall audit stopped")
                    if (!loserResult.equals(loserEntry.result)) {
                        reportState(loserEntry, when (loserEntry.result.fetchFailure!!.errorType) {
                            RequestFailure.SKIPPED -> FetchState.SKIPPED
                            RequestFailure.TIMEOUT -> FetchState.TIMEOUT
                            else -> FetchState.NO_FILL
                        })
                    }
                }
            }

            // Also runs when another thread flipped the flag first; finishAudit skips building
            // results if auctionFuture is already done.
            finishAudit()

            reportAuctionResult(AuctionResult.FILL)

        } else {
            val entryFailure = entry.result.fetchFailure
            Logger.debug("Waterfall - Fetch was not successful for ${entry.model.name} - Reason: $entryFailure")
            // A successful previous result has no failure, so a later failure on that entry does
            // not move the waterfall.
            val resultFailure = previousResult.fetchFailure
            if (resultFailure != null) {
                if (entryFailure != null) {
                    reportState(entry, when (entryFailure.errorType) {
                        RequestFailure.SKIPPED -> FetchState.SKIPPED
                        RequestFailure.TIMEOUT -> FetchState.TIMEOUT
                        else -> FetchState.NO_FILL
                    })
                }
                // A failure that arrives after this entry already held a timeout result returns
                // here, leaving the waterfall where that timeout left it.
                if (resultFailure.errorType == RequestFailure.TIMEOUT) {
                    return
                }

                // Example: with three entries, if the first fails, the iterator still has two,
                // nothing has filled, and the second is fetched. When the third fails, the
                // iterator is empty and the audit ends as NO_FILL.
                val fetchNext = entryIterator.hasNext() && !auditFinished.get() && entries.all { !it.result.isSuccess }
                if (fetchNext) {
                    fetchEntry(entryIterator.next(), false)
                }else {
                    Logger.debug("Waterfall - No more networks to fetch in the waterfall")
                    finishAudit()
                    reportAuctionResult(AuctionResult.NO_FILL)
                }
            }
        }
    }

    /**
     * Ends the audit if the timer fires before a fill or exhaustion. Only when the compare-and-set
     * wins is any entry touched.
     */
    private fun onAuditTimeout(seconds: Long) {
        if (!auctionFuture.isDone) {
            if (auditFinished.compareAndSet(false, true)) {
                Logger.debug("Waterfall - Time to auction of $seconds seconds has expired.")

                // Stop all fetches that have not already stopped *before* we build the
                // list of NetworkResults.
                var watchdogStarted = false
                for (entry in entries) {
                    val handle = entry.handle
                    val entryModel = entry.model
                    val entryAdapter = entry.adapter
                    // A missing handle counts as a fetch that never started.
                    val startedAt = handle?.startedAt ?: 0L
                    // The first entry that never started, has an adapter, is not capped and whose
                    // adapter is ready is still fetched with afterAudit true, so its result is
                    // processed. Every other entry is marked timed out and stopped.
                    if (!watchdogStarted && startedAt == 0L && entryAdapter != null &&
                        !entryModel.isCapped(cappingPolicy) && entryAdapter.isReady(
                            entryModel.adType,
                            entryModel.instanceId
                        )
                    ) {
                        fetchEntry(entry, true)
                        watchdogStarted = true
                    } else {
                        entry.timedOut = true
                        entry.stop("Timeout has been reached")
                    }
                }
                finishAudit()

                // Completes the auction with whatever results the entries hold now, then posts
                // TIMEOUT as the auction outcome.
                reportAuctionResult(AuctionResult.TIMEOUT)
            }
        }
    }

    /**
     * Turns a completed fetch future into an entry result and mediation events. Results from
     * fetches started before the audit ended are dropped once it has ended.
     */
    private fun handleFetchCompletion(
        afterAudit: Boolean,
        entry: WaterfallEntry,
        handle: FetchHandle,
        result: FetchResult?,
        throwable: Throwable?
    ) {
        if (auditFinished.get() && !afterAudit) {
            Logger.debug("Waterfall - we received a result after the audit has been finished," +
                            " we're not gonna process it...")
        } else {
            // A null result becomes an UNKNOWN failure. Its message comes from the throwable's
            // cause when there is one, otherwise from the throwable itself, and it is a fixed text
            // when there is no throwable.
            val fixedResult = result ?: run {
                val errorMsg = if (throwable != null) {
                    val cause = throwable.cause
                    if (cause != null) cause.localizedMessage else throwable.localizedMessage
                } else {
                    "Unknown issue happened"
                }
                resultFactory.fromFailure(FetchFailure(RequestFailure.UNKNOWN, errorMsg))
            }

            val fetchEndTime = System.currentTimeMillis()
            // Duration is measured from the handle's start time, and a missing handle gives a
            // start of 0. Response time is measured from the result's own timestamp.
            val fetchDuration = fetchEndTime - (entry.handle?.startedAt ?: 0L)
            val responseTime = fetchEndTime - fixedResult.time

            // Events are logged only when updateResult reports a change. Canceled fetches are not
            // logged, adapter-not-started gets its own event, and no-fill failures are logged
            // without a reason.
            if (entry.updateResult(fixedResult)) {
                val failure = fixedResult.fetchFailure
                val model = entry.model
                if (failure == null) {
                    mediationEvents.logFetchSuccess(
                        mediationRequest!!, model, fetchDuration, handle.nativeTimeout, responseTime
                    )
                } else if (failure.errorType != RequestFailure.CANCELED) {
                    if (failure.errorType == RequestFailure.ADAPTER_NOT_STARTED) {
                        mediationEvents.logAdapterNotStarted(mediationRequest!!, model, adapterPool[model.name])
                    } else {
                        val reason = if (failure.errorType != RequestFailure.NO_FILL) {
                            failure.message
                        } else {
                            null
                        }
                        mediationEvents.logFetchFailure(
                            mediationRequest!!, model, fetchDuration, handle.nativeTimeout, responseTime, reason
                        )
                    }
                }
            }
        }
    }

    /**
     * Applies a timeout result only when the bounded future failed with a TimeoutException cause.
     * Results forwarded from the real fetch are left to handleFetchCompletion.
     */
    private fun onFetchTimeout(
        entry: WaterfallEntry,
        result: FetchResult?,
        exception: Throwable?
    ) {
        // Only for exceptions with TimeoutException cause
        if (exception != null && exception.cause is TimeoutException) {
            entry.updateResult(
                FetchResult(
                    System.currentTimeMillis(),
                    FetchFailure.TIMEOUT
                )
            )
        }
    }

    /**
     * Marks the audit finished. If auctionFuture is not yet done, it builds one NetworkResult per
     * entry in entry order and completes the future with them. mediationRequest must be set,
     * because it is dereferenced with !!.
     */
    fun finishAudit() {
        auditFinished.set(true)
        if (!auctionFuture.isDone) {
            val networkResults = ArrayList<NetworkResult>(entries.size)
            for (entry in entries) {
                val result = entry.result
                val model = entry.model

                val networkResultBuilder = NetworkResult.Builder(result, model, entry.adapter, mediationRequest!!.requestId)
                networkResultBuilder.setCpm(model.cpm).setPricingValue(model.pricingValue)

                entry.adapter?.run {
                    networkResultBuilder.setDemandSource(this.marketingName)
                }

                networkResults.add(networkResultBuilder.build())

                // Each entry holding a TIMEOUT failure gets a timeout event. Its elapsed time is
                // measured from the handle's start, or from 0 when the entry never started.
                if (result.fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                    val responseTime = System.currentTimeMillis()
                    val handle = entry.handle
                    mediationEvents.logTimeout(
                        mediationRequest,
                        entry.model,
                        responseTime - (handle?.startedAt ?: 0L),
                        handle != null && handle.nativeTimeout
                    )
                }
            }
            auctionFuture.set(networkResults)
        }
    }

    /**
     * Gates an entry before fetching. A null or failed adapter gives ADAPTER_NOT_STARTED, a capped
     * model gives CAPPED, and options the adapter rejects give UNSUPPORTED_AD_TYPE. Only otherwise
     * does startFetch run, and every other path sets the entry result and reports a state.
     */
    fun fetchEntry(entry: WaterfallEntry, afterAudit: Boolean) {
        val model = entry.model
        reportState(entry, FetchState.REQUESTING)

        val adNetwork = model.name.also { Logger.debug("Waterfall - checking entry: $it") }
        val adapter = entry.adapter
        // An adapter whose start future is still pending is let through. A completed start future
        // is accepted only when getValueOrDefault returns true.
        if (adapter != null && (!adapter.adapterStarted.isDone ||
                    FutureUtils.getValueOrDefault(adapter.adapterStarted, false))
        ) {
            if (model.isCapped(cappingPolicy)) {
                Logger.debug("Waterfall - $adNetwork - Ad fetch not allowed for network: \"$adNetwork\"")
                entry.updateResult(FetchResult(System.currentTimeMillis(), FetchFailure.CAPPED))
                mediationEvents.logAdRequestCapped(mediationRequest!!, model)

                reportState(entry, FetchState.CAPPED)
            } else {
                val fetchOptions =
                    FetchOptions.builder(adNetwork, placement.adType, settings).apply {
                        this.networkInstanceId = model.instanceId
                        this.placement = this@Waterfall.placement
                        this.adRequestId = this@Waterfall.mediationRequest!!.requestId
                        this.isHybridSetup = model.configuration["is_hybrid_setup", false]
                        // Banner placements carry the mediation request's banner options into the
                        // fetch.
                        if (this@Waterfall.placement.adType == Constants.AdType.BANNER) {
                            this@Waterfall.mediationRequest?.let {
                                this.internalBannerOptions = it.internalBannerOptions
                            }
                        }
                    }.build()

                if (adapter.isFetchSupported(fetchOptions)) {
                    startFetch(entry, adapter, fetchOptions, afterAudit)
                } else {
                    val fetchOptionsString = FetchOptionsFormatter.format(fetchOptions)
                    val unsupportedMessage = String.format(
                        Locale.ENGLISH,
                        "The %s adapter does not support %s yet.",
                        adapter.marketingName,
                        fetchOptionsString
                    )
                    Logger.debug("Waterfall - $adNetwork does not support $fetchOptionsString yet.")
                    entry.updateResult(
                        resultFactory.fromFailure(FetchFailure(RequestFailure.UNSUPPORTED_AD_TYPE, unsupportedMessage))
                    )
                    mediationEvents.logUnsupported(
                        mediationRequest,
                        model,
                        if (fetchOptions.adType in adapter.allAdTypeCapabilities)
                            "Unsupported banner size"
                        else
                            "Unsupported ad type"
                    )
                    reportState(entry, FetchState.UNSUPPORTED_AD_TYPE)
                }
            }
        } else {
            Logger.debug("Waterfall - $adNetwork - Rejected, adapter failed to start")
            entry.updateResult(
                FetchResult(
                    System.currentTimeMillis(),
                    FetchFailure.ADAPTER_NOT_STARTED
                )
            )
            mediationEvents.logAdapterNotStarted(
                mediationRequest!!,
                model,
                adapterPool[adNetwork]
            )

            reportState(entry, FetchState.ADAPTER_ERROR)
        }
    }

    /**
     * Logs the attempt, starts the adapter fetch and stores its handle on the entry, where timeout
     * handling and duration logging read its start time.
     */
    fun startFetch(
        entry: WaterfallEntry,
        adapter: NetworkAdapter,
        fetchOptions: FetchOptions,
        afterAudit: Boolean
    ) {
        val model = entry.model
        mediationEvents.logFetchAttempt(mediationRequest!!, model)
        val handle = adapter.fetch(fetchOptions).also { entry.handle = it }
        val fetchFuture = handle.future

        fetchFuture.addListener({ result, throwable ->
            handleFetchCompletion(
                afterAudit, entry, handle, result, throwable
            )
        }, executor)

        // Adapters without a native timeout get a separate future bounded by the model's fetch
        // timeout, so the original fetch future is never completed by the timer. With a native
        // timeout the SDK completes the fetch future itself, timed out or not.
        if (!handle.nativeTimeout) {
            val timeoutSeconds = model.fetchTimeoutSeconds()
            // Forward the fetch result into a separate future that is bound by the network's timeout
            val timeoutFuture = SettableFuture.create<FetchResult>()
            fetchFuture.addListener(ForwardingListener(fetchFuture, timeoutFuture), executor)
            FutureUtils.withTimeout(timeoutFuture, executor, timeoutSeconds, TimeUnit.SECONDS)
                .addListener({ result, exception ->
                    onFetchTimeout(entry, result, exception)
                }, executor)
        }
    }

    /**
     * Collects the waterfall's dependencies. timeoutMillis and mediationRequest must be set before
     * the Waterfall is constructed, because the constructor reads them once and later code
     * dereferences mediationRequest with !!.
     */
    class WaterfallBuilder(
        val placement: Placement,
        val adapterPool: AdapterPool,
        val cappingPolicy: FrequencyCap,
        val settings: PlacementSettings,
        val networkModels: List<NetworkModel>,
        val mediationEvents: MediationEventLogger,
        val resultFactory: FetchResult.Factory
    ) {
        var timeoutMillis: Int = 0
        /**
         * All scheduling and listener callbacks share this pooled scheduled executor.
         */
        val executor: ScheduledThreadPoolExecutor = ExecutorPool.getInstance()
        var mediationRequest: MediationRequest? = null
        var clock: Utils.Clock = Utils.Clock()
    }

    /**
     * Posts bus message code 17 with the placement id and the auction outcome, only when that code
     * has receivers.
     */
    private fun reportAuctionResult(auctionResult: AuctionResult) {
        if (EventBus.hasReceivers(17)) {
            EventBus.eventBusMainThread.run {
                this.obtainMessage(17).apply {
                    this.arg1 = placement.id
                    this.obj = auctionResult
                    sendMessage(this)
                }
            }
        }
    }

    companion object {
        /**
         * Posts a NetworkStateEvent for the entry's network name and instance id under bus code
         * 16, and skips the post when nothing listens.
         */
        @JvmStatic
        fun reportState(
            entry: WaterfallEntry,
            state: FetchState
        ) {
            if (EventBus.hasReceivers(16)) {
                with(entry.model) {
                    NetworkStateEvent(state, this.name, this.instanceId)
                }.run {
                    val event = this
                    EventBus.eventBusMainThread.run {
                        obtainMessage(16).apply {
                            obj = event
                            sendMessage(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Overall outcome of one waterfall run, as posted by reportAuctionResult.
     */
    enum class AuctionResult {
        FILL, NO_FILL, TIMEOUT
    }

    /* Internal fetch state */
    enum class FetchState {
        REQUESTING,
        FILL,
        NO_FILL,
        TIMEOUT,
        SKIPPED,
        CAPPED,
        ADAPTER_ERROR,
        UNSUPPORTED_AD_TYPE
    }
}
