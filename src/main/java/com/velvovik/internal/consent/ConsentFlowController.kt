/*
 * Decides whether and how a consent form is shown, and reports the outcome to a dismiss listener.
 * A ConsentFlow shaped by applyBuilder waits in pendingFlow until applySettings reads the consent
 * mode. Unless the mode is 0 or the flow is disabled, applySettings then presents the flow on the
 * main thread. presentFlow picks Google UMP or the simple GDPR platform and keeps it in platform
 * while it is active. The platform reports back through onPlatformDismissed, which either retries
 * presentation or ends the flow through postDismiss.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.InternalLogger
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.impl.ConsentFlowBuilder
import com.velvovik.internal.services.CoreServices
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentFlowController {

    /**
     * Starts as a default flow and is cleared by applyBuilder (when disabled), applySettings or
     * presentFlow, so automatic presentation happens at most once.
     */
    private var pendingFlow: ConsentFlow? = ConsentFlow()

    // Mode 0 disables the consent flow, mode 2 selects Google UMP whenever it is available
    private var consentMode = 1

    /**
     * Set before the main-thread hop in applySettings, so callers see a flow in progress right
     * away.
     */
    var isPresenting: Boolean = false
        private set

    var platform: ConsentPlatform? = null
        private set

    /**
     * platform and isPresenting are cleared at once, so a new presentFlow is not rejected with 13
     * while the posted work is waiting. The status is passed through the consent state, which may
     * change it, before the listener hears it.
     */
    private fun postDismiss(listener: ConsentFlow.OnDismissListener?, status: Int) {
        platform = null
        isPresenting = false
        CASHandler.post {
            val resolved = CoreServices.getConsentState().updateFlowStatus(status)
            isPresenting = false
            notifyStatus(listener, resolved)
            CoreServices.onConsentFlowFinished()
        }
    }

    private fun notifyStatus(listener: ConsentFlow.OnDismissListener?, status: Int) {
        if (CoreServices.isDebugMode()) {
            val message = when (status) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            }
            Log.d("CAS.AI", "The consent flow status: $message")
        }

        // The listener runs on the main thread, and any exception it throws is logged rather than
        // propagated.
        listener?.let { listener ->
            CASHandler.main {
                try {
                    listener.onConsentFlowDismissed(status)
                } catch (e: Throwable) {
                    InternalLogger.logError(e, "The Consent Flow on dismiss listener error: ", "CAS.AI", e)
                }
            }
        }
    }

    fun applyBuilder(builder: ConsentFlowBuilder) {
        // Builder settings only fill in the pending flow, and are ignored once auto-presentation
        // has been used or cancelled. A builder flow with isEnabled false cancels
        // auto-presentation entirely.
        val pendingFlow = pendingFlow ?: return
        val flow = builder.getConsentFlow() ?: return
        if (!flow.isEnabled) {
            if (CoreServices.isDebugMode()) {
                Log.d("CAS.AI", "The Consent Flow auto present disabled")
            }
            this.pendingFlow = null
            return
        }
        flow.dismissListener?.let(pendingFlow::withDismissListener)
        flow.uiContext?.let(pendingFlow::withUIContext)
        flow.privacyPolicyUrl?.let(pendingFlow::withPrivacyPolicy)
    }

    fun applySettings(manager: AdManager) {
        // Read before the pendingFlow check, so presentFlow uses the current mode even when
        // nothing is presented automatically.
        consentMode = manager.getSettings().consentFlowMode

        val pendingFlow = pendingFlow ?: return
        this.pendingFlow = null
        if (!pendingFlow.isEnabled) return

        // In mode 0 no form appears: the status is 5 (unavailable) when GDPR applies, otherwise 4
        // (not required).
        if (consentMode == 0) {
            val status = if (CoreServices.getConsentState().isAppliesGDPR) {
                5
            } else 4
            notifyStatus(pendingFlow.dismissListener, status)
            return
        }

        if (CoreServices.isDebugMode()) {
            Log.d("CAS.AI", "The Consent Flow is presented automatically")
        }
        isPresenting = true
        CASHandler.main {
            presentFlow(pendingFlow, false)
        }
    }

    fun presentFlow(
        flow: ConsentFlow,
        tagForUnderAgeOfConsent: Boolean
    ) {
        pendingFlow = null
        // Only one platform can run at a time. A second request reports 13 to its own listener and
        // leaves the active platform untouched.
        if (platform != null) {
            notifyStatus(flow.dismissListener, 13)
            return
        }
        if (consentMode == 0) {
            postDismiss(null, 5)
            val status = if (CoreServices.getConsentState().isAppliesGDPR) {
                5
            } else 4
            notifyStatus(flow.dismissListener, status)
            return
        }
        val hasUI: Boolean
        // An explicit uiContext is also recorded as the last activity. Otherwise the last known
        // activity is used, which may be null.
        var uiContext: Activity?
        if (flow.uiContext != null) {
            hasUI = true
            uiContext = flow.uiContext
            CoreServices.setLastActivity(uiContext)
        } else {
            hasUI = false
            uiContext = CoreServices.getContextService().activityOrNull
        }
        // Falls back to the context service, so the status check can run even without any
        // activity.
        val appContext = uiContext?.applicationContext ?: CoreServices.getContextService().contextOrNull
        if (appContext == null) {
            postDismiss(null, 12)
            notifyStatus(flow.dismissListener, 12)
            return
        }
        isPresenting = true
        var platform: ConsentPlatform? = null
        val umpClass = try {
            Class.forName("com.google.android.ump.UserMessagingPlatform")
        } catch (t: Throwable) {
            null
        }
        // UMP is used only if its class can be loaded. If create throws, the simple GDPR platform
        // below is used instead.
        if (umpClass != null && (consentMode == 2 || ConsentSupport.isGoogleUmpRequired())) {
            if (CoreServices.isDebugMode()) {
                Log.d("CAS.AI", "The Consent flow: Google User Messaging platform")
            }
            try {
                platform = UmpConsentPlatform.create(appContext)
            } catch (e: Exception) {
            }
        }
        if (platform == null) {
            if (CoreServices.isDebugMode()) {
                Log.d("CAS.AI", "The Consent flow: Simple GDPR platform")
            }
            platform = SimpleGdprConsentPlatform()
        }
        platform.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
        platform.setDismissListener(flow.dismissListener)
        platform.setPrivacyPolicyUrl(flow.privacyPolicyUrl)
        platform.setActivity(uiContext)
        platform.setUiContextProvided(hasUI)
        this.platform = platform
        val status = platform.checkStatus()
        // A zero status means a form must be shown, so the platform runs on the main thread; any
        // other value finishes at once with that status.
        if (status == 0) {
            CASHandler.main(platform)
        } else {
            platform.finish(status)
        }
    }

    fun onPlatformDismissed(platform: ConsentPlatform, status: Int) {
        // Callbacks from a platform that is no longer current are ignored.
        if (this.platform != platform) return
        if (!platform.isFormShown()) {
            // When no form was shown, status 14 leaves the flow open without dismissing it. Status
            // 12 with a known activity retries presentation after 500 ms, but only if the same
            // platform and activity are still current at that point.
            if (status == 14) return
            if (status == 12) {
                // Retry with the same activity after a short delay
                val lastActivity = platform.getActivity()
                if (lastActivity != null) {
                    CASHandler.main(500) {
                        if (this.platform == platform
                            && lastActivity == platform.getActivity()
                        ) platform.present(lastActivity)
                    }
                    return
                }
            }
        }
        postDismiss(platform.getDismissListener(), status)
        // Detaches the activity and listener so the finished platform no longer holds them.
        platform.setActivity(null)
        platform.setDismissListener(null)
    }
}
