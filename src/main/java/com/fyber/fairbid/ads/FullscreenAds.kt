package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.FairBidComponents
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AdLifecycleEventStream.ClickEvent
import com.fyber.offerwall.AdLifecycleEventStream.CloseEvent
import com.fyber.offerwall.AdLifecycleEventStream.DisplayResultEvent
import com.fyber.offerwall.AdLifecycleEventStream.RewardEvent
import java.util.concurrent.ConcurrentHashMap

/** Requests and shows interstitial and rewarded placements; one listener per ad type, called on the main thread. */
class FullscreenAds(private val components: FairBidComponents) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ConcurrentHashMap<AdType, InterstitialListener>()
    private val shown = ConcurrentHashMap<Int, ImpressionData>()

    init {
        // Events may arrive on any thread, so each listener call is posted to the main thread.
        components.adLifecycleEventStream.eventStream.addListener { event ->
            val id = event.placementId.toString()
            main.post {
                // The listener is looked up when the post runs; events for an ad type with no
                // listener are dropped.
                val listener = listeners[event.adType] ?: return@post
                // Only a RewardedListener hears reward events; a plain InterstitialListener set
                // for REWARDED gets none.
                when (event) {
                    is DisplayResultEvent -> {
                        // Impression data recorded by show; it is empty when the placement was not
                        // shown through this class.
                        val data = shown[event.placementId] ?: ImpressionData(null, null)
                        if (event.displayResult.isSuccess) listener.onShow(id, data) else listener.onShowFailure(id, data)
                    }
                    is CloseEvent -> listener.onHide(id)
                    is ClickEvent -> listener.onClick(id)
                    is RewardEvent -> (listener as? RewardedListener)?.onCompletion(id, event.rewarded)
                }
            }
        }
    }

    fun setListener(adType: AdType, listener: InterstitialListener) {
        listeners[adType] = listener
    }

    fun request(adType: AdType, placementId: String) {
        // placementId must be a decimal int string; otherwise toInt throws before any callback.
        val request = MediationRequest(adType, placementId.toInt())
        // Called on the caller's thread, not posted like the other callbacks.
        listeners[adType]?.onRequestStart(placementId)
        // Full-screen placements are never refreshed as banners are, so the banner action has nothing to do.
        components.mediationManager.startRequest(request) { _, _ -> }.addListener({ result, _ ->
            val listener = listeners[adType]
            // Runs on the main thread through main::post; a failed or cancelled request gives a
            // null result and reports unavailable.
            if (result?.hasFill() == true) listener?.onAvailable(placementId) else listener?.onUnavailable(placementId)
        }, main::post)
    }

    /** The cached fill's network, instance and creative; empty while nothing is cached for the placement. */
    fun getImpressionData(adType: AdType, placementId: String): ImpressionData {
        val fill = components.placementsHandler.getAuditResultImmediately(adType, placementId.toInt())?.winner
        return ImpressionData(fill?.demandSource, fill?.networkModel?.instanceId, fill?.fetchResult?.creativeId)
    }

    fun show(adType: AdType, placementId: String, activity: Activity) {
        val id = placementId.toInt()
        // The asking activity is in the foreground, even one that resumed before the layer started.
        components.contextReference.onActivityResumed(activity)
        // Taken before the show, which removes the fill from the cache.
        shown[id] = getImpressionData(adType, placementId)
        components.displayManager.showAd(adType, id, null)
    }
}
