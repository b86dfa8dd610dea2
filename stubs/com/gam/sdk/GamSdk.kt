// Stand-in for the Google Ad Manager (GAM) mobile ads SDK: loads answer on its own thread (banners on the main looper).
package com.gam.sdk

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.*
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

enum class GamFormat { BANNER, INTERSTITIAL, REWARDED }

interface GamShowListener {
    fun onShown()
    fun onRewarded()
    fun onClicked()
    fun onClosed()
}

/** A banner is its view; a full-screen ad shows as a tappable dialog for 2 s, then closes. */
class GamAd(val format: GamFormat, val view: View?, val creativeId: String) {
    fun show(context: Context, listener: GamShowListener) = GamSdk.main.post {
        val dialog = Dialog(context).apply {
            setContentView(TextView(context).apply {
                text = "Ad"
                textSize = 48f
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                setOnClickListener { listener.onClicked() }
            })
            show()
        }
        listener.onShown()
        GamSdk.main.postDelayed({
            dialog.dismiss()
            if (format == GamFormat.REWARDED) listener.onRewarded()
            listener.onClosed()
        }, 2000)
    }
}

object GamSdk {
    internal val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "gam-sdk").apply { isDaemon = true } }
    @Volatile
    private var testDeviceIds = emptyList<String>()
    val testDevices get() = testDeviceIds
    @Volatile
    private var deviceId: String? = null
    private val loads = AtomicInteger()

    fun setTestDeviceIds(ids: List<String>) {
        testDeviceIds = ids
    }

    fun initialize(context: Context, onComplete: (Boolean) -> Unit) = worker.execute {
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        onComplete(true)
    }

    /** Ad units whose id holds "nofill" never fill, "slow" ones answer after 30 s, others after 100 ms. */
    fun load(context: Context, adUnitId: String, format: GamFormat, onResult: (GamAd?, String?) -> Unit) {
        val label = if (deviceId in testDeviceIds) "Test Ad" else "Ad"
        worker.schedule({
            val creativeId = "$adUnitId#${loads.incrementAndGet()}"
            if ("nofill" in adUnitId) onResult(null, "No fill for $adUnitId")
            else if (format != GamFormat.BANNER) onResult(GamAd(format, null, creativeId), null)
            else main.post { onResult(GamAd(format, TextView(context).apply { text = label; setTextColor(Color.BLACK); setBackgroundColor(Color.LTGRAY) }, creativeId), null) }
        }, if ("slow" in adUnitId) 30_000L else 100L, TimeUnit.MILLISECONDS)
    }
}
