/*
 * Runs the whole mediation stack, bidding plus waterfall, against MediateStandIn and BidEndpoint.
 * Mostly through CAS.AI log lines, it checks which side wins each ad type, how a banner slot
 * refills after a show, how no fill is retried, and how a manual load lets an interstitial serve a
 * rewarded show while an expired bid is withdrawn. setUp turns on debug mode and writes
 * IABTCF_gdprApplies as 0 before each test. Tests that change settings edit the bundled
 * mediation_settings and post start onto CASHandler.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.adcolony.rtb.BidEndpoint
import com.cleversolutions.ads.*
import com.cleversolutions.ads.android.CAS
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.stub.MediateStandIn
import com.mbridge.msdk.mbbid.out.BidManager
import com.velvovik.internal.RemoteData
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.services.CoreServices
import com.velvovik.sdk.base.CASHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private val events = CopyOnWriteArrayList<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One object is both the load callback and the show callback, so load results and show events
     * land in one list.
     */
    private val callback = object : AdLoadCallback, AdCallback {
        override fun onAdLoaded(type: AdType) { events += "$type loaded" }
        override fun onAdFailedToLoad(type: AdType, error: String) { events += "$type $error" }
        override fun onShown() { events += "shown" }
        override fun onClosed() { events += "closed" }
    }

    @Before
    fun setUp() {
        CAS.settings.debugMode = true
        // GDPR does not apply: no consent dialog
        activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE).edit().putInt("IABTCF_gdprApplies", 0).commit()
    }

    /**
     * The failure text is built when await is called, so it lists the events present then, not at
     * timeout.
     */
    private fun await(event: String) = awaitTrue("$event in $events") { event in events }

    /**
     * Up to 400 rounds, each moving Robolectric's clock 50 ms and sleeping 50 ms, so a wait lasts
     * at most about 20 seconds of either time.
     */
    private fun awaitTrue(what: String, condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        fail(what)
    }

    /**
     * Counts matching lines rather than testing for one, so a check can require exactly one retry.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS.AI").count { text in it.msg }

    @Test
    fun bidsAndWaterfallCompeteThenShow() {
        MediateStandIn.start(activity.getString(R.string.fb_endpoint_url))
        BidEndpoint.start()
        // No ad types are named; the awaited events show that Banner, Interstitial and Rewarded
        // all load.
        val manager = CAS.buildManager().withConsentFlow(ConsentFlow().withUIContext(activity)).build(activity)
        manager.onAdLoadEvent.add(callback)
        listOf("Banner loaded", "Interstitial loaded", "Rewarded loaded").forEach(::await)
        // Mintegral's -0.1 and DTExchange's -1 banner floors keep them out
        assertTrue(0 < logged("Banner(320x50): Init Bidding[2] and Waterfall[0] networks"))
        // Each line names the winning side and its price, then the losing side's price.
        assertTrue(0 < logged("Interstitial: Waterfall wins with price 2.00, Bidding 1.50"))
        assertTrue(0 < logged("Rewarded: Bidding wins with price 1.80, Waterfall 1.60"))
        // Only shown and closed are recorded by the shared callback, and they must come in that
        // order.
        manager.show(activity, AdType.Interstitial, callback)
        await("closed")
        assertEquals(listOf("shown", "closed"), events.filter { it == "shown" || it == "closed" })
    }

    @Test
    fun shownBannerStaysAndItsSlotLoadsTheNext() {
        BidEndpoint.start()
        val manager = CAS.buildManager().withAdTypes(AdType.Banner).withConsentFlow(ConsentFlow()).build(activity)
        manager.onAdLoadEvent.add(callback)
        await("Banner loaded")
        // After a show, the slot loads another banner, seen as a second "Banner loaded"; a second
        // show must then reach onShown again.
        manager.show(activity, AdType.Banner, callback)
        awaitTrue("next banner") { events.count { it == "Banner loaded" } == 2 }
        manager.show(activity, AdType.Banner, callback)
        awaitTrue("second show") { events.count { it == "shown" } == 2 }
    }

    @Test
    fun noFillReportsAndRetries() {
        CoreServices.init(activity)
        // AdColony's endpoint is down and InMobi's zero-price placement has no bid; the others are excluded
        val settings = JSONObject(activity.resources.openRawResource(R.raw.mediation_settings).bufferedReader().readText())
        // The second network's key "2" id is replaced; this and the floors below set up the no-bid
        // case the comment above describes.
        settings.getJSONArray("networks").getJSONObject(1).getJSONObject("settings").getJSONObject("ids").put("2", 1700000000)
        settings.getJSONObject("floors").put("Interstitial", org.json.JSONArray("[1, 1, -0.1, -0.5]"))
        // stop clears the server reference, so a later start creates a fresh server.
        BidEndpoint.stop()
        val manager = AdManager(activity.application, setOf(AdType.Interstitial))
        manager.onAdLoadEvent.add(callback)
        CASHandler.post { manager.start(RemoteData(settings)) }
        await("Interstitial No Fill")
        assertTrue(0 < logged("Interstitial: Init Bidding[2] and Waterfall[0] networks"))
        // After No Fill a retry is scheduled 3000 ms later; awaitTrue moves Robolectric's clock,
        // so the retry runs and must be logged exactly once.
        assertTrue(0 < logged("Interstitial: Wait of automatic request after 3000 ms"))
        awaitTrue("retry") { logged("Interstitial: Automatic request retry 1") == 1 }
    }

    @Test
    fun manualLoadInterstitialStandsInForRewardedAndExpiredBidLoses() {
        CoreServices.init(activity)
        // Interstitial: InMobi 1.8 beats Mintegral 1.5 (unit 77); no network serves Rewarded, whose video costs less
        val settings = JSONObject(activity.resources.openRawResource(R.raw.mediation_settings).bufferedReader().readText())
            .put("videoCostLower", true)
        val networks = settings.getJSONArray("networks")
        networks.getJSONObject(1).getJSONObject("settings").getJSONObject("ids").put("2", 1700000180)
        networks.getJSONObject(2).getJSONObject("settings").getJSONObject("ids").put("2", "31/77")
        // Interstitial gets four floors and Rewarded a single -1.
        settings.getJSONObject("floors").put("Interstitial", JSONArray("[-1, 1, 1, -1]")).put("Rewarded", JSONArray("[-1]"))
        // Switches to the loading mode in which the loadAd calls below start the loads; finally
        // sets it back to 2, since CAS.settings is global and shared by later tests.
        CAS.settings.loadingMode = 5
        try {
            val manager = AdManager(activity.application, setOf(AdType.Interstitial, AdType.Rewarded))
            manager.onAdLoadEvent.add(callback)
            CASHandler.post { manager.start(RemoteData(settings)) }
            manager.loadAd(AdType.Interstitial)
            manager.loadAd(AdType.Rewarded)
            listOf("Interstitial loaded", "Rewarded No Fill").forEach(::await)
            // The rewarded show succeeds through the interstitial loaded above and must reach
            // closed.
            manager.show(activity, AdType.Rewarded, callback)
            await("closed")
            // Mintegral's losing bid for unit 77 is still held by BidManager after the show, as
            // exactly one entry.
            val lost = BidManager.bids.filterValues { it.unitId == "77" }.keys
            assertEquals(1, lost.size)
            // 30 minutes on, the next auction withdraws the expired bid with a loss notice
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
            // The reload runs a new auction 31 Robolectric minutes on; after it, no key of the
            // lost bid is left in BidManager.
            manager.loadAd(AdType.Interstitial)
            awaitTrue("reload") { events.count { it == "Interstitial loaded" } == 2 }
            assertTrue(lost.none(BidManager.bids::containsKey))
        } finally {
            CAS.settings.loadingMode = 2
        }
    }
}
