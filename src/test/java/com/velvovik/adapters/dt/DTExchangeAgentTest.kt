/*
 * Checks the DTExchange waterfall agent the manager creates for one ad type. It tests that the
 * agent reports the network and instance that won the waterfall, and that its events reach both
 * its own manager and the app. load builds a manager for one type, reads the manager's private
 * requests map by reflection, and polls until that type's request has a waterfall agent. record
 * then swaps the agent's manager for one that logs each event code and forwards it. until advances
 * the main looper in 50 ms steps of Robolectric time, for up to 15 real seconds.
 */
package com.velvovik.adapters.dt

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.*
import com.cleversolutions.ads.android.CAS
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.stub.MediateStandIn
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.mediation.*
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DTExchangeAgentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Returns a final call of done() so callers can assert on it; idleFor also moves Robolectric's
     * clock forward, which lets delayed main-thread tasks run.
     */
    private fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return done()
    }

    /** Records the agent's events, passing them on to its own manager. */
    private fun record(agent: MediationAgent, next: MediationUnitManager?) = agent.setManager(object : MediationUnitManager {
        override fun onUnitResult(unit: MediationUnit, success: Boolean) {}
        override fun onUnitEvent(unit: MediationUnit, eventCode: Int) {
            events.add("agent $eventCode")
            next?.onUnitEvent(unit, eventCode)
        }
    })

    /** The manager build for one ad type and its DTExchange waterfall agent, once loaded. */
    private fun load(type: AdType): Pair<AdManager, DTExchangeAgent> {
        MediateStandIn.start(activity.getString(R.string.fb_endpoint_url))
        val manager = CAS.buildManager().withConsentFlow(ConsentFlow(false)).withAdTypes(type).build(activity)
        // requests is a private field of AdManager, read by reflection as a map from ad type to
        // MediationRequest, so renaming that field breaks this test.
        val requests = AdManager::class.java.getDeclaredField("requests").apply { isAccessible = true }.get(manager) as Map<*, *>
        // The agent only exists once the request's waterfall has picked one, so it is polled for
        // rather than read once.
        assertTrue(until { (requests[type] as MediationRequest?)?.waterfallManager?.agent != null })
        val waterfall = (requests[type] as MediationRequest).waterfallManager
        // The recorder is set after loading, so only later events are logged, and each still
        // reaches the waterfall manager.
        return manager to (waterfall.agent as DTExchangeAgent).also { record(it, waterfall) }
    }

    @Test
    fun interstitialLoadsTheWaterfallWinnerAndRelaysShowClickAndHide() {
        val (manager, agent) = load(AdType.Interstitial)
        // The agent names the mediated network and instance, not DTExchange.
        assertEquals("Google Ad Manager [gam-interstitial-1]", "${agent.network} [${agent.identifier}]")
        // The creative identifier is the instance id followed by "#" and more text.
        assertTrue(agent.creativeIdentifier!!.startsWith("gam-interstitial-1#"))
        manager.show(activity, AdType.Interstitial, object : AdCallback {
            override fun onShown() { events.add("app shown") }
            override fun onClicked() { events.add("app clicked") }
            override fun onClosed() { events.add("app closed") }
        })
        assertTrue(until { "app shown" in events })
        // Clicks the first child of the content view in the latest dialog, which holds the shown
        // ad, then waits for the app's close callback.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertTrue(until { "app closed" in events })
        // Each agent code must come just before the app callback it precedes here, so the agent's
        // own manager hears of each event first.
        assertEquals(listOf("agent 1", "app shown", "agent 3", "app clicked", "agent 5", "app closed"), events)
    }

    @Test
    fun rewardedCompletionIsRelayedAndNoFillReportsThree() {
        val agent = load(AdType.Rewarded).second
        // The agent is shown directly, not through the manager, so only agent codes are recorded.
        agent.show(activity)
        assertTrue(until { "agent 5" in events })
        assertEquals(listOf("agent 1", "agent 4", "agent 5"), events)

        // 2003: the audit times out (1 s) on a slow instance before the filling one is tried.
        val settings = JSONObject().put("ids", JSONObject().put("2", "2003"))
        val noFill = CoreServices.mediation.getAdapter("DTExchange")!!
            .initAgent(2, NetworkConfig("DTExchange", null, 0, settings), null)!!
        record(noFill, null)
        noFill.load()
        // errorCode stays 0 until the load fails, so polling for a non-zero value waits for that
        // failure.
        assertTrue(until { noFill.errorCode != 0 })
        assertEquals(3, noFill.errorCode)
    }
}
