/*
 * Bridges Mintegral bidding into mediation. initBidding parses a "placementId/unitId" pair from
 * settings and makes a unit that carries an optional banner size. An agent loads an MBBidAd from
 * the bid token on those ids. On show, banner and native agents add the ad's view to the activity
 * before calling show. Load errors go through mapMintegralError, and the SDK's show and close
 * callbacks become agent events.
 */
package com.velvovik.adapters.mintegral

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import com.cleversolutions.ads.AdSize
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBAdListener
import com.mbridge.msdk.out.MBBidAd
import com.mbridge.msdk.out.MBridgeIds
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit

class MintegralAdapter : MediationAdapter("Mintegral") {
    /** ids are "placementId/unitId"; a banner unit bids with its size, flag 9 (banner, extended) for a native ad. */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Example: "123/456" gives two ids; "123" or "1/2/3" yields no unit.
        val ids = info.readSettings().optJSONObject("ids")?.optString("$type")?.split('/')
        if (ids?.size != 2 || type !in intArrayOf(1, 2, 4, 9)) return null
        // A native type 9 bids as a banner type 1; a size, if given, becomes a BannerSize.
        return MintegralBiddingUnit(if (type == 9) 1 else type, info, MBridgeIds(ids[0], ids[1]), size?.let { BannerSize(it.width, it.height) })
    }
}

/**
 * A message containing "no fill" in any case maps to 3, every other message to 0.
 */
internal fun mapMintegralError(message: String) =
    BiddingError(if (message.contains("no fill", true)) 3 else 0, message, null)

/** Loads the ad of the bid token that the unit put on [ids]; banner and native ads show as a view. */
internal abstract class MintegralAgent(private val ids: MBridgeIds, private val asView: Boolean) :
    MediationAgent(ids.unitId), MBAdListener {
    private var ad: MBBidAd? = null

    override fun requestAd() {
        // Only view agents pass a context; fullscreen agents pass null. The load uses the bid
        // token stored on ids.
        ad = MBBidAd(context.takeIf { asView }, ids, this).apply { loadFromBid(ids.getBidToken()) }
    }

    override fun onLoadSuccess() = onAdLoaded()
    override fun onLoadFailed(message: String) = mapMintegralError(message).let { onAdFailedToLoad(it.message, it.code) }

    // Full width and content height unless a subclass sizes it.
    protected open fun layout(activity: Activity) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun showAd(activity: Activity) {
        val ad = ad ?: return showFailed("Ad is not loaded")
        // The view is added only when the ad has one, then the ad is shown either way.
        ad.view?.let { activity.addContentView(it, layout(activity)) }
        ad.show()
    }

    override fun onShow() = onAdShown()
    override fun onShowFailed(message: String) = showFailed(message)
    override fun onClose() = onAdClosed()

    override fun disposeAd() {
        ad = null
        super.disposeAd()
    }
}

internal class MintegralRewardedAgent(ids: MBridgeIds) : MintegralAgent(ids, false) {
    /**
     * Only rewarded agents report completion.
     */
    override fun onVideoComplete() = onAdCompleted()
}

internal class MintegralInterstitialAgent(ids: MBridgeIds) : MintegralAgent(ids, false)

internal class MintegralBannerAgent(ids: MBridgeIds, private val size: BannerSize) : MintegralAgent(ids, true) {
    /**
     * Converts the banner size to pixels; for example, 320x50 at density 2.0 gives 640x100.
     */
    override fun layout(activity: Activity) = activity.resources.displayMetrics.density.let {
        LayoutParams((size.width * it).toInt(), (size.height * it).toInt())
    }
}

internal class MintegralNativeAgent(ids: MBridgeIds) : MintegralAgent(ids, true)
