/*
 * Builds the mediation layer's object graph in declaration order, so each part receives parts
 * declared above it. The managers share one ContextReference, task executor, thread pool,
 * MediationConfig and PlacementsHandler. Construction registers the activity and pause callbacks
 * and schedules a configuration refresh. start caches one instance per Application and rebuilds
 * every part when it is called with a different Application.
 */
package com.fyber.fairbid.internal

import android.app.Application
import android.content.Context
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.*
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.offerwall.*

/** The com.fyber layer's start: its parts, each created once and joined here. */
class FairBidComponents private constructor(val application: Application) {
    val contextReference = ContextReference()
    val pauseSignal = PauseLifecycleSignal(5000, "FairBid")
    val taskExecutor = TaskExecutor()
    val executor = ExecutorPool.getInstance()
    val adapterPool = AdapterPool(application, contextReference)
    val postMediateActions = PostMediateActions(taskExecutor, executor, contextReference, TestSuiteLauncher())
    val mediationConfig = MediationConfig()
    // Both the mediate and the events URLs are built from this resource string by appending a
    // path.
    private val endpointUrl = application.getString(R.string.fb_endpoint_url)
    val mediateEndpointHandler =
        MediateEndpointHandler("$endpointUrl/mediate", mediationConfig, postMediateActions, taskExecutor, pauseSignal)
    val adLifecycleEventStream = AdLifecycleEventStream()
    val mediationEventLogger = MediationEventLogger(EventFactory(), EventSender("$endpointUrl/events", taskExecutor))
    val placementsHandler = PlacementsHandler()
    val expirationManager = ExpirationManager(executor)
    val autoRequestController = AutoRequestController()
    val frequencyCap = FrequencyCap()
    val mediationManager = MediationManager(
        mediationConfig, mediateEndpointHandler, adapterPool, placementsHandler, expirationManager,
        autoRequestController, frequencyCap, mediationEventLogger, contextReference, taskExecutor, executor
    )
    val displayManager = DisplayManager(
        executor, adLifecycleEventStream, Utils.ClockHelper(), mediationEventLogger, autoRequestController,
        mediationConfig, frequencyCap, placementsHandler, expirationManager, mediationManager, mediateEndpointHandler
    )

    init {
        application.registerActivityLifecycleCallbacks(contextReference)
        application.registerActivityLifecycleCallbacks(pauseSignal)
        // Runs after every property is built, because Kotlin runs property initialisers declared
        // above an init block first. The refresh task may fetch on another thread and update
        // mediationConfig straight away.
        mediateEndpointHandler.refresher.refresh(MediateRefreshTask(mediateEndpointHandler, false), false)
    }

    companion object {
        @Volatile
        private var instance: FairBidComponents? = null

        /** Creates the parts once, and again when started with another Application. */
        @JvmStatic
        @Synchronized
        fun start(context: Context): FairBidComponents {
            // Uses the application context, so starting from an activity or from the Application
            // finds the same instance.
            val application = context.applicationContext as Application
            // Compared by identity, so a second call with the same Application returns the cached
            // parts without rebuilding them.
            return instance?.takeIf { it.application === application }
                ?: FairBidComponents(application).also { instance = it }
        }
    }
}
