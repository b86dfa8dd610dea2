/*
 * Network adapter over GamSdk. fetch loads an ad for an instance and keeps it in a map keyed by ad
 * type and instance id, and show takes it back out. Banners report success at once through a
 * wrapper sized from the fetch options. Full-screen ads are shown on the foreground activity, or
 * on the application context when none is resumed, and report through GamShowListener.
 */
package com.fyber.fairbid.sdk.mediation.adapter.gam

import android.content.Context
import android.view.*
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.offerwall.FetchHandle
import com.gam.sdk.*
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

/** Google Ad Manager interstitial, rewarded and banner ads; a fetched ad is held per instance until shown. */
class GAMAdapter(private val activityProvider: ActivityProvider) : NetworkAdapter() {
    private lateinit var context: Context
    private val loaded = ConcurrentHashMap<String, Pair<GamAd, FetchOptions>>()
    override val marketingName = "Google Ad Manager"
    override val allAdTypeCapabilities: Set<AdType> = EnumSet.allOf(AdType::class.java)

    override fun start(context: Context) {
        this.context = context
        // adapterStarted carries the initialiser's result, so even a false start counts as done
        // for AdapterPool.getStartedAdapter.
        GamSdk.initialize(context) { adapterStarted.set(it) }
    }

    override fun isReady(adType: AdType, instanceId: String) = loaded.containsKey("$adType/$instanceId")

    override fun fetch(options: FetchOptions): FetchHandle {
        // Keys look like "INTERSTITIAL/123" for instance id 123; isReady, fetch and show all use
        // this form.
        val key = "${options.adType}/${options.networkInstanceId}"
        val future = SettableFuture.create<FetchResult>()
        val held = loaded[key]?.first
        // An ad already held for the key answers at once with its creative id, without loading
        // again.
        if (held != null) future.set(FetchResult(System.currentTimeMillis(), null, held.creativeId))
        else GamSdk.load(context, options.networkInstanceId, GamFormat.valueOf(options.adType.name)) { ad, error ->
            if (ad != null) loaded[key] = ad to options
            future.set(FetchResult(System.currentTimeMillis(), error?.let { FetchFailure(RequestFailure.NO_FILL, it) }, ad?.creativeId))
        }
        // Returned at once; the future inside completes when the load callback runs.
        return FetchHandle(System.currentTimeMillis(), false, future)
    }

    override fun show(adType: AdType, instanceId: String) = AdDisplay().apply {
        // Removed before showing, so each held ad is shown at most once. With nothing held, the
        // display reports a NOT_READY error and its other futures stay incomplete.
        val (ad, options) = loaded.remove("$adType/$instanceId") ?: return apply {
            displayEventStream.sendEvent(DisplayResult(DisplayResult.Error(
                DisplayResult.ErrorType.NOT_READY, "No $adType ad loaded for $instanceId", RequestFailure.NO_FILL)))
        }
        if (adType == AdType.BANNER) {
            // A banner counts as started at once; adDisplayedListener waits until the view is
            // attached.
            activityStarted.set(true)
            displayEventStream.sendEvent(DisplayResult(Banner(ad.view!!, options.internalBannerOptions?.bannerSize, this)))
        } else ad.show(activityProvider.foregroundActivity ?: context, object : GamShowListener {
            override fun onShown() {
                activityStarted.set(true)
                adDisplayedListener.set(true)
                displayEventStream.sendEvent(DisplayResult(null as BannerWrapper?))
            }

            override fun onRewarded() {
                rewardListener.set(true)
            }

            override fun onClicked() {
                clickEventStream.sendEvent(Unit)
            }

            override fun onClosed() {
                // A set(false) after onRewarded has no effect, so by the close the reward future
                // holds true if the user was rewarded and false otherwise.
                rewardListener.set(false)
                closeListener.set(true)
            }
        })
    }

    private class Banner(override val realBannerView: View, size: BannerSize?, val display: AdDisplay) : BannerWrapper {
        private val density = realBannerView.resources.displayMetrics.density
        /**
         * Only MREC gets a fixed width: 300 dp at density 2 gives 600 px. Any other size fills the
         * parent.
         */
        override val adWidth = if (size == BannerSize.MREC) (size.width * density).toInt() else ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * A null size counts as SMART: 50 dp at density 3 gives 150 px.
         */
        override val adHeight = ((size ?: BannerSize.SMART).height * density).toInt()

        override fun onBannerAttachedToView() {
            display.adDisplayedListener.set(true)
        }

        override fun destroyBanner(removeFromParent: Boolean) {
            if (removeFromParent) (realBannerView.parent as? ViewGroup)?.removeView(realBannerView)
            // Destroying the banner counts as the close of its show.
            display.closeListener.set(true)
        }
    }

    companion object {
        private val testDeviceIds = LinkedHashSet<String>()

        /**
         * Keeps each id once, in insertion order, and hands the full list to GamSdk on every call.
         */
        @Synchronized
        fun addTestDeviceId(id: String) {
            testDeviceIds.add(id)
            GamSdk.setTestDeviceIds(testDeviceIds.toList())
        }
    }
}
