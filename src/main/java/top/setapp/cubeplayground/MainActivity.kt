/*
 * An activity that passes a consent flow into the manager build, listens for load events and shows
 * the interstitial at most once per activity instance, logging each stage under TAG.
 */
package top.setapp.cubeplayground

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.impl.AdManager

/** The app's start: builds the ads manager behind the consent flow and shows the interstitial once it has loaded. */
class MainActivity : Activity() {
    lateinit var manager: AdManager
        private set
    /**
     * Guards against a second show when the interstitial loads again after the first one closes.
     */
    private var interstitialShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consent = ConsentFlow().withUIContext(this)
            .withDismissListener { status -> Log.i(TAG, "Consent flow dismissed with status $status") }
        manager = CAS.buildManager().withConsentFlow(consent).build(this)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                Log.i(TAG, "$type loaded")
                // Moves the show to the UI thread, where interstitialShown is read and set.
                if (type == AdType.Interstitial) runOnUiThread(::showInterstitial)
            }

            override fun onAdFailedToLoad(type: AdType, error: String) {
                Log.i(TAG, "$type failed to load: $error")
            }
        })
    }

    private fun showInterstitial() {
        // Skipped once the activity is finishing.
        if (interstitialShown || isFinishing) return
        // Set before show, so a failed show is not retried.
        interstitialShown = true
        manager.show(this, AdType.Interstitial, object : AdCallback {
            override fun onShown() {
                Log.i(TAG, "Interstitial shown")
            }
            override fun onShowFailed(message: String) {
                Log.i(TAG, "Interstitial failed to show: $message")
            }
            override fun onClosed() {
                Log.i(TAG, "Interstitial closed")
            }
        })
    }

    companion object {
        const val TAG = "CubePlayground"
    }
}
