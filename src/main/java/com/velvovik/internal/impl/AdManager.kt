/*
 * AdManager keeps one MediationRequest for each enabled ad type. start builds these requests from
 * RemoteData and makes the manager the events handler of each one. After start, loads and shows
 * run as blocks on the CASHandler worker, and caller callbacks are sent to the main looper. The
 * manager tracks the single agent being shown, with its request and callback, so that onEvent can
 * pass that agent's events to the caller and reload its slot when the show ends.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.*
import com.velvovik.internal.AdErrors
import com.velvovik.internal.RemoteData
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.*
import com.velvovik.sdk.base.CASHandler
import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArrayList

interface ConsentFlowBuilder {
    fun getConsentFlow(): ConsentFlow?
}

class AdManager(private val context: Context, private val types: Set<AdType>) : MediationInternalEvents.Handler {
    /**
     * A copy-on-write list, so a listener can be added while another thread is iterating the list
     * without an exception.
     */
    val onAdLoadEvent = CopyOnWriteArrayList<AdLoadCallback>()
    val lastPageAdContent: Any? = null
    lateinit var config: RemoteData
        private set
    private val requests = EnumMap<AdType, MediationRequest>(AdType::class.java)
    /**
     * The agent on screen, its request and the caller's callback are set together in show; onEvent
     * ignores units other than this agent.
     */
    private var shown: MediationAgent? = null
    private var shownRequest: MediationRequest? = null
    private var shownCallback: AdCallback? = null

    /**
     * Stays false until start assigns config; calling getSettings before that throws, because
     * config is lateinit.
     */
    fun isActive() = ::config.isInitialized
    fun isEnabled(type: AdType) = type in types
    fun getSettings() = config

    /** A new load cycle by hand; loadingMode 5 never loads on its own. */
    fun loadAd(type: AdType) {
        // A type that is not enabled, or any type before start, has no entry in requests, so the
        // call does nothing.
        CASHandler.post { requests[type]?.run { reset(); load() } }
    }

    fun start(data: RemoteData) {
        config = data
        for (type in types) requests[type] =
            MediationRequest(type, data, data.floors(type), if (type == AdType.Banner) AdSize.BANNER else null).also {
                it.manager = this
                it.setContext(context)
                it.updateEventsHandler(this)
            }
        // Auto-loading goes through afterConsent, so if a consent flow is on screen, no slot loads
        // until that flow finishes.
        CoreServices.consentFlow.applySettings(this)
        CoreServices.afterConsent { requests.values.forEach { it.autoLoad() } }
    }

    fun show(activity: Activity, type: AdType, callback: AdCallback?) {
        CASHandler.post {
            var request = requests[type]
            var agent = request?.pollAgent(true)
            // A rewarded slot ready without an ad of its own is served by the interstitial (cheaper video).
            if (agent == null && type == AdType.Rewarded && request?.isAdReady() == true) {
                request = requests[AdType.Interstitial]
                agent = request?.pollAgent(true)
            }
            // With no agent the caller gets onShowFailed with AdErrors message 1004 on the main
            // thread, and the shown state is left as it was.
            if (agent == null) return@post callback.on { onShowFailed(AdErrors.getMessage(1004)) }
            shown = agent
            shownRequest = request
            shownCallback = callback
            agent.show(activity)
        }
    }

    /**
     * A null callback drops the event; otherwise the event runs on the main looper.
     */
    private fun AdCallback?.on(event: AdCallback.() -> Unit) {
        if (this != null) CASHandler.main { event() }
    }

    override fun onEvent(unit: MediationUnit, eventCode: Int) {
        val agent = shown?.takeIf { it === unit } ?: return
        // Codes 2 (show failed) and 5 (closed) end the show: the ad is disposed and shown is
        // cleared, so later events from the same agent stop at the takeIf above. shownRequest and
        // shownCallback keep their values.
        if (eventCode == 2 || eventCode == 5) {
            agent.disposeAd()
            shown = null
        }
        // A banner never closes: once shown it stays where the caller put it, and its slot loads the next one.
        if (eventCode == 2 || eventCode == 5 || eventCode == 1 && shownRequest?.adType == AdType.Banner)
            shownRequest?.run { reset(); autoLoad() }
        shownCallback.on {
            when (eventCode) {
                1 -> onShown()
                // A failure without a message is reported as an empty string.
                2 -> onShowFailed(agent.errorMessage ?: "")
                3 -> onClicked()
                4 -> onComplete()
                5 -> onClosed()
            }
        }
    }
}
