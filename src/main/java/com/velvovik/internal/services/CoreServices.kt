/*
 * A process-wide singleton that holds the mediation, consent and context services. init builds
 * every service once for each application context and builds them all again if a different
 * application context arrives; accessing them before init throws. afterConsent either runs an
 * action now or queues it while a consent flow is on screen, and onConsentFlowFinished drains that
 * queue.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.adcolony.AdColonyAdapter
import com.velvovik.adapters.dt.DTExchangeAdapter
import com.velvovik.adapters.inmobi.InMobiAdapter
import com.velvovik.adapters.mintegral.MintegralAdapter
import com.velvovik.internal.consent.ConsentFlowController
import com.velvovik.internal.consent.ConsentState
import com.velvovik.internal.mediation.NetworkConfig
import java.lang.ref.WeakReference
import java.text.*
import java.util.Locale

object CoreServices {
    lateinit var mediation: MediationService
        private set
    internal lateinit var consentFlow: ConsentFlowController private set
    /**
     * US symbols keep the decimal point a dot. The pattern gives 2 to 4 decimals, so 1.5 becomes
     * "1.50" and 0.123456 becomes "0.1235".
     */
    val priceFormat = DecimalFormat("0.00##", DecimalFormatSymbols(Locale.US))
    val isLogEnabled: Boolean get() = CAS.settings.debugMode
    private var app: Context? = null
    private lateinit var contextService: ContextService
    private lateinit var consentState: ConsentState
    private val waitingConsent = ArrayList<Runnable>()

    fun isDebugMode() = isLogEnabled
    fun getConsentState() = consentState
    fun getContextService() = contextService
    fun setLastActivity(activity: Activity?) = contextService.setLastActivity(activity)

    fun init(context: Context) {
        val app = context.applicationContext
        // Compared by identity: when the same application is passed again, the services are kept
        // and only the last activity is updated.
        if (app !== this.app) {
            this.app = app
            contextService = ContextService(app as Application)
            consentState = ConsentState(app)
            consentFlow = ConsentFlowController()
            mediation = MediationService()
            // Actions queued under the previous application are dropped.
            waitingConsent.clear()
        }
        // A context that is not an Activity passes null, which ContextService ignores, so the last
        // activity stays as it was.
        setLastActivity(context as? Activity)
    }

    /** Runs now, or when the consent flow being presented finishes. */
    fun afterConsent(action: Runnable) {
        if (consentFlow.isPresenting) waitingConsent.add(action) else action.run()
    }

    /**
     * The queue is copied and cleared before the actions run, so an action that calls afterConsent
     * does not modify the list being iterated.
     */
    fun onConsentFlowFinished() = waitingConsent.toList().also { waitingConsent.clear() }.forEach { it.run() }
}

class ContextService(private val app: Application) {
    /**
     * A weak reference, so holding the last activity does not keep it from being collected.
     */
    private var last = WeakReference<Activity>(null)
    val contextOrNull: Context? get() = app
    /**
     * A finishing activity is treated as absent.
     */
    val activityOrNull: Activity? get() = last.get()?.takeUnless { it.isFinishing }

    fun setLastActivity(activity: Activity?) {
        if (activity != null) last = WeakReference(activity)
    }
}

class MediationService {
    /**
     * Keyed by each adapter's net; if two adapters share a net, associateBy keeps the later one.
     */
    private val adapters = arrayOf(AdColonyAdapter(), InMobiAdapter(), MintegralAdapter(), DTExchangeAdapter()).associateBy { it.net }

    fun getAdapter(net: String) = adapters[net]
    /**
     * Matches case-insensitively and returns the registered key; an unknown name is returned
     * unchanged.
     */
    fun findNetwork(name: String) = adapters.keys.firstOrNull { it.equals(name, true) } ?: name

    /**
     * Gives the adapter its configuration, then runs its one-time SDK init; an unknown net returns
     * null.
     */
    fun prepare(network: NetworkConfig) = getAdapter(network.net)?.run {
        info = network
        validateBeforeInit()
    }
}
