// Stand-in for the AdColony SDK: bidding signals, and ads loaded from a bid's markup and shown.
package com.adcolony.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

interface AdColonySignalsListener {
    fun onSuccess(collectedSignals: String?)
    fun onFailure()
}

interface AdColonyAdListener {
    fun onRequestFilled(ad: AdColonyAd)
    fun onRequestNotFilled(reason: String)
    fun onOpened() {}
    fun onCompleted() {}
    fun onClosed() {}
}

object AdColony {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "AdColony").apply { isDaemon = true } }
    internal val main = Handler(Looper.getMainLooper())
    private val session = UUID.randomUUID().toString()
    @Volatile private var appId: String? = null

    /**
     * Unlike the real AdColony.configure, which also takes an activity or application context,
     * this stub takes only the app id; an empty id is stored as null and returns false, after
     * which collectSignals reports failure.
     */
    fun configure(appId: String): Boolean {
        this.appId = appId.ifEmpty { null }
        return appId.isNotEmpty()
    }

    fun getSDKVersion() = "4.8.0"

    fun collectSignals(listener: AdColonySignalsListener) = worker.execute {
        val app = appId ?: return@execute listener.onFailure()
        val signals = JSONObject().put("app_id", app).put("session", session).put("sdk", getSDKVersion())
            .put("os", Build.VERSION.RELEASE).put("ts", System.currentTimeMillis())
        listener.onSuccess(Base64.getEncoder().encodeToString(signals.toString().toByteArray()))
    }

    fun requestAd(zoneId: String, adMarkup: String, listener: AdColonyAdListener) = worker.execute {
        val ad = runCatching { JSONObject(adMarkup) }.getOrNull()
        main.post {
            when {
                ad == null -> listener.onRequestNotFilled("Invalid ad markup")
                ad.optString("zone") != zoneId || ad.optString("app") != appId ->
                    listener.onRequestNotFilled("Ad markup is not for zone $zoneId")
                else -> listener.onRequestFilled(AdColonyAd(ad, listener))
            }
        }
    }
}

class AdColonyAd internal constructor(private val creative: JSONObject, private val listener: AdColonyAdListener) {
    private var shown = false

    fun createView(context: Context): View = TextView(context).apply { text = creative.optString("creative") }

    fun show(): Boolean {
        if (shown) return false
        shown = true
        AdColony.main.post { listener.onOpened() }
        if (creative.optString("format") == "video") AdColony.main.postDelayed({
            listener.onCompleted()
            listener.onClosed()
        }, creative.optLong("duration") * 1000)
        return true
    }
}
