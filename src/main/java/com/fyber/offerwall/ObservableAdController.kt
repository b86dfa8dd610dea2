package com.fyber.offerwall

import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable
import java.util.concurrent.Executor

/** A test-suite model; observers hear of every change, and listeners run on the main thread, where views are. */
abstract class ObservableAdController(private val data: PlacementData?, private val binding: AdapterBinding?) : Observable() {
    /** For a screen that is not bound to a network instance. */
    protected constructor() : this(null, null)

    /**
     * Throws for a screen built with the no-argument constructor.
     */
    val placementData get() = data!!
    val adapterBinding get() = binding!!
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posts each task to the main looper; nothing runs inline, even when called from the main
     * thread.
     */
    val executor = Executor { main.post(it) }
    @JvmField
    var loading = false
    var isLoading by this::loading
    var isShowing = false

    override fun notifyObservers(arg: Any?) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so it is set
        // first.
        setChanged()
        super.notifyObservers(arg)
    }

    fun handleFailure(failure: FetchFailure) {
        handleErrorMessage(failure.message)
        val timedOut = failure.errorType == RequestFailure.TIMEOUT
        reportPlacementState(if (timedOut) Waterfall.FetchState.TIMEOUT else Waterfall.FetchState.ADAPTER_ERROR, placementData)
    }

    fun handleErrorMessage(message: String?) = Logger.error("Test suite - ${message ?: "unknown error"}")

    /** Posts the instance's state as event 16, as the waterfall does for its entries. */
    fun reportPlacementState(state: Waterfall.FetchState, instance: PlacementData) = EventBus.eventBusMainThread.run {
        // Sends nothing when no receiver listens for 16.
        if (EventBus.hasReceivers(16)) sendMessage(obtainMessage(16, Waterfall.NetworkStateEvent(state, instance.networkName, instance.instanceId)))
    }
}
