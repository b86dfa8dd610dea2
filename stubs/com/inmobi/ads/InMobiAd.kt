// Stand-in for the InMobi SDK: an ad that preloads to learn its bid and then shows.
package com.inmobi.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Unlike the real SDK, which fetches ads over the network, preload computes the price from the
 * placement id offline.
 */
class AdMetaInfo(val bid: Double, val bidInfo: JSONObject)

class InMobiAdRequestStatus(val statusCode: StatusCode) {
    val message: String? get() = statusCode.text

    enum class StatusCode(val text: String?) { NO_ERROR(null), NO_FILL("No ad served"), REQUEST_INVALID("Invalid placement id") }
}

interface InMobiAdListener {
    fun onAdFetched(info: AdMetaInfo)
    fun onAdLoadFailed(status: InMobiAdRequestStatus)
    fun onAdDisplayed()
    fun onAdDisplayFailed()
    fun onRewardsUnlocked()
    fun onAdDismissed()
}

/** A fullscreen ad, or a banner [view]; the placement's demand sets the price, a zero price is no fill. */
class InMobiAd(context: Context, private val placementId: Long, banner: Boolean, private val listener: InMobiAdListener) {
    private val main = Handler(Looper.getMainLooper())
    val view = if (banner) TextView(context) else null
    var isReady = false
        private set

    fun preload() = worker.execute {
        // Placement 1234 gives 2.34 fullscreen or 0.585 banner; ids ending 000 give no fill.
        val price = placementId % 1000 / (if (view != null) 400.0 else 100.0)
        main.post {
            isReady = price > 0
            view?.text = "InMobi $placementId"
            when {
                placementId <= 0 -> fail(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID)
                !isReady -> fail(InMobiAdRequestStatus.StatusCode.NO_FILL)
                else -> listener.onAdFetched(AdMetaInfo(price, JSONObject().put("adSourceName", "InMobi Exchange")))
            }
        }
    }

    fun show() = main.post {
        if (!isReady) return@post listener.onAdDisplayFailed()
        listener.onAdDisplayed()
        if (view == null) {
            isReady = false
            listener.onRewardsUnlocked()
            listener.onAdDismissed()
        }
    }

    private fun fail(code: InMobiAdRequestStatus.StatusCode) = listener.onAdLoadFailed(InMobiAdRequestStatus(code))

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "InMobi").apply { isDaemon = true } }
    }
}
