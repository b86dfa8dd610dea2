/*
 * Drives the ad manager with remote settings that name only AdColony, InMobi and Mintegral. It
 * checks that the highest bid wins for each ad type, that the AdColony bid requests are well
 * formed, and that the winning agents load and show. start builds the settings JSON, registers a
 * load callback that appends to events, and posts manager.start onto CASHandler. await then drains
 * the main looper until every expected event string appears or 20 seconds pass. assertLogged
 * searches the CAS.AI log tag, so the win and failure texts checked here are the manager's log
 * messages.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.adcolony.rtb.BidEndpoint
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.RemoteData
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.services.CoreServices
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdaptersBiddingTest {
    /**
     * Callbacks append to this list while await's loop reads it; the copy-on-write list keeps
     * those reads and writes from clashing across threads.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The manager as the program builds it, over settings naming only the three bidding networks. */
    private fun start(appId: String, inMobi: String, mintegral: String, vararg types: AdType): AdManager {
        CAS.settings.debugMode = true
        CoreServices.init(activity)
        // The AdColony zones share the keys "1", "2" and "4" with the InMobi and Mintegral id
        // maps; the assertions below show zone vz1 used for Banner, vz2 for Interstitial and vz4
        // for the third type.
        val ids = """{"1":"vz1","2":"vz2","4":"vz4"}"""
        // Every floors array holds three zeros, so no network is priced out. appId and the two id
        // maps are the only values that change between tests.
        val json = JSONObject("""{"consentFlowMode":0,"floors":{"Banner":[0,0,0],"Interstitial":[0,0,0],"Rewarded":[0,0,0]},
            "networks":[{"net":"AdColony","settings":{"appId":"$appId","sspId":"s1","publisherId":"p1","ids":$ids}},
            {"net":"InMobi","settings":{"ids":$inMobi}},{"net":"Mintegral","settings":{"ids":$mintegral}}]}""")
        return AdManager(activity.application, types.toSet()).also {
            it.onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) { events += "loaded $type" }
                override fun onAdFailedToLoad(type: AdType, error: String) { events += "failed $type $error" }
            })
            // start runs through CASHandler rather than on the test thread; the load callback is
            // added first, so no load result can be missed.
            CASHandler.post { it.start(RemoteData(json)) }
        }
    }

    private fun await(vararg expected: String) {
        val end = System.currentTimeMillis() + 20_000
        // Fails with the current event list as its message once 20 seconds pass; the looper is
        // drained each round because load and show callbacks may be posted to the main thread.
        while (!events.containsAll(expected.toList())) {
            assertTrue("$events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each text must be a substring of at least one message logged under the CAS.AI tag.
     */
    private fun assertLogged(vararg texts: String) =
        texts.forEach { text -> assertTrue(text, ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains(text) }) }

    @Test
    fun highestBidWinsAndItsAgentLoadsAndShows() {
        // BidEndpoint.start returns at once if a server is already running, and requests is shared
        // by every test, so the list is cleared before this test's bids.
        BidEndpoint.start()
        BidEndpoint.requests.clear()
        val manager = start("app1", """{"1":1700000150,"2":1700000120,"4":1700000180}""",
            """{"1":"31/41","2":"32/42","4":"34/44"}""", AdType.Banner, AdType.Interstitial, AdType.Rewarded)
        await("loaded Banner", "loaded Interstitial", "loaded Rewarded")
        // AdColony 0.5 > Mintegral 0.4 > InMobi 0.375; Mintegral 1.5 > InMobi 1.2 > AdColony 1.0; InMobi 1.8 > Mintegral, AdColony
        assertLogged("Banner: Bidding wins with price 0.50", "Interstitial: Bidding wins with price 1.50",
            "Rewarded: Bidding wins with price 1.80")

        // Keys each recorded bid request by its AdColony zone, looking only at its first imp; if
        // one zone were requested twice, associateBy would keep the later request.
        val imps = BidEndpoint.requests.map { it.getJSONArray("imp").getJSONObject(0) }
            .associateBy { it.getJSONObject("ext").getString("adc_zone_id") }
        assertEquals(setOf("vz1", "vz2", "vz4"), imps.keys)
        for ((zone, imp) in imps) {
            val ext = imp.getJSONObject("ext")
            // adc_data must not be empty: BidEndpoint base64-decodes it and bids only when its
            // app_id equals adc_app_id.
            assertTrue(ext.getString("adc_app_id") == "app1" && ext.getString("adc_data").isNotEmpty())
            // The banner zone must ask with a 320-wide banner imp; BidEndpoint prices a 320x50
            // banner at 0.5*320*50/16000 = 0.5. The other two zones ask for video.
            if (zone == "vz1") assertEquals(320, imp.getJSONObject("banner").getInt("w"))
            else assertEquals("video/mp4", imp.getJSONObject("video").getJSONArray("mimes").getString(0))
        }
        // Only the interstitial zone sets instl to 1, which BidEndpoint prices at 1.0 instead of
        // the 1.4 it gives other video.
        assertEquals(1, imps.getValue("vz2").getInt("instl"))

        // The manager follows one shown ad at a time
        for ((type, expected) in listOf(AdType.Banner to listOf("shown"), AdType.Interstitial to listOf("shown", "closed"),
            AdType.Rewarded to listOf("shown", "complete", "closed"))) {
            // Each type is shown only after the previous one's expected callbacks arrived; the
            // banner waits for shown alone because it is never closed here.
            manager.show(activity, type, object : AdCallback {
                override fun onShown() { events += "shown $type" }
                override fun onComplete() { events += "complete $type" }
                override fun onClosed() { events += "closed $type" }
            })
            await(*expected.map { "$it $type" }.toTypedArray())
        }
        // The completion callback must come only from the rewarded show.
        assertTrue("no reward for an interstitial", "complete Interstitial" !in events)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The banner view is the last child added to the activity's content view; its text is the
        // creative string from the AdColony bid markup.
        assertEquals("Banner 320x50", (content.getChildAt(content.childCount - 1) as TextView).text)
    }

    @Test
    fun eachUnitReportsItsFailure() {
        // An empty app id makes AdColony's signal collection fail, InMobi gets an id for which no
        // ad is served, and Mintegral's id has nothing after the slash. With every bidder failing,
        // the interstitial reports No Fill.
        start("", """{"2":1700000000}""", """{"2":"32/"}""", AdType.Interstitial)
        await("failed Interstitial No Fill")
        assertLogged("AdColony bid failed: Collect signals failed", "InMobi bid failed: No ad served",
            "Mintegral bid failed: unitId is empty")
    }
}
