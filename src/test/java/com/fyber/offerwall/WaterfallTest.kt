/*
 * Runs interstitial requests for three placements through the mediation manager, against
 * MediateStandIn, and checks how the waterfall walks its instances. Each test calls request. It
 * starts MediateStandIn and the components, fires the request, then alternates a short sleep with
 * draining the Robolectric main looper until the returned future is done or 15 seconds pass.
 * failures maps each network result to its fetch failure type, with null for an instance that did
 * not fail. The first test also listens on EventBus channels 16 and 17, and unregisters both
 * receivers in finally so a failed assertion leaves neither behind.
 */
package com.fyber.offerwall

import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.RequestFailure.*
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.FairBidComponents
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.stub.MediateStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Placements 2001-2003 of the stand-in config; GAM ad units named "nofill"/"slow" don't fill / answer late. */
@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    /**
     * The startRequest callback is ignored; the result is read from the future once the polling
     * loop ends.
     */
    private fun request(placementId: Int): PlacementRequestResult {
        val app = RuntimeEnvironment.getApplication()
        MediateStandIn.start(app.getString(R.string.fb_endpoint_url))
        val future = FairBidComponents.start(app).mediationManager
            .startRequest(MediationRequest(AdType.INTERSTITIAL, placementId)) { _, _ -> }
        val end = System.currentTimeMillis() + 15_000
        while (!future.isDone && System.currentTimeMillis() < end) idle()
        return future.get()
    }

    private fun idle() {
        // The sleep gives background threads time to post their work before the main looper is
        // drained; anything posted there runs only when idle drains it.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An instance that filled has no fetchFailure, so it shows as null; with placement 2001,
     * [NO_FILL, null, SKIPPED] means the first instance did not fill, the second won and the third
     * was never tried.
     */
    private fun PlacementRequestResult.failures() = networkResults.map { it.fetchResult.fetchFailure?.errorType }

    @Test
    fun firstFillWinsAndStopsTheRest() {
        val messages = ArrayList<Pair<Int, Any>>()
        // Channel 17 messages carry the placement id in arg1 and the auction result in obj, so
        // they are stored as a nested pair; messages on other channels store obj only.
        val receiver = Handler.Callback { messages.add(it.what to if (it.what == 17) it.arg1 to it.obj else it.obj); false }
        EventBus.registerReceiver(16, receiver)
        EventBus.registerReceiver(17, receiver)
        try {
            val result = request(2001)
            assertEquals("gam-fill-2", result.winner!!.networkModel.instanceId)
            assertEquals(listOf(NO_FILL, null, SKIPPED), result.failures())
            // State events can still arrive after the future completes, so the looper is drained a
            // few more times before they are read.
            repeat(5) { idle() }
            val states = messages.filter { it.first == 16 }.map { it.second as Waterfall.NetworkStateEvent }
                .map { it.instanceId to it.status }
            // Each requested instance reports REQUESTING before its outcome, while the instance
            // after the winner is only marked SKIPPED, with no REQUESTING before it.
            assertEquals(listOf("gam-nofill-1" to Waterfall.FetchState.REQUESTING, "gam-nofill-1" to Waterfall.FetchState.NO_FILL,
                "gam-fill-2" to Waterfall.FetchState.REQUESTING, "gam-fill-2" to Waterfall.FetchState.FILL,
                "gam-fill-3" to Waterfall.FetchState.SKIPPED), states)
            // Exactly one auction result is posted for the whole request.
            assertEquals(listOf(17 to (2001 to Waterfall.AuctionResult.FILL)), messages.filter { it.first == 17 })
        } finally {
            EventBus.unregisterReceiver(16, receiver)
            EventBus.unregisterReceiver(17, receiver)
        }
    }

    @Test
    fun cappedAndTimedOutInstancesAdvanceTheWaterfall() {
        val started = System.currentTimeMillis()
        val result = request(2002)
        // Placement 2002 puts a capped instance and a slow one ahead of gam-fill-4; both fail, and
        // the 10-second bound shows the slow one is given up on rather than awaited.
        assertEquals("gam-fill-4", result.winner!!.networkModel.instanceId)
        assertEquals(listOf(CAPPED, TIMEOUT, null), result.failures())
        assertTrue(System.currentTimeMillis() - started < 10_000)
        val end = System.currentTimeMillis() + 5_000
        val wanted = setOf("FETCH_CAPPED:gam-capped", "FETCH_TIMEOUT:gam-slow-2", "FETCH_SUCCESS:gam-fill-4")
        // Builds "event:instance_id" strings from the events MediateStandIn recorded; an event
        // without a network object gives "event:null".
        fun logged() = MediateStandIn.events.map { "${it.optString("event")}:${it.optJSONObject("network")?.optString("instance_id")}" }
        // These reports reach MediateStandIn after the request completes, so they are polled for
        // up to 5 more seconds.
        while (!logged().containsAll(wanted) && System.currentTimeMillis() < end) idle()
        assertTrue(logged().containsAll(wanted))
    }

    @Test
    fun auditTimeoutEndsTheRequestWithWhatItHas() {
        val started = System.currentTimeMillis()
        val result = request(2003)
        // Placement 2003 ends on the audit timeout: the first instance times out, the second is
        // skipped, nothing fills, and the request returns within 5 seconds.
        assertFalse(result.hasFill())
        assertEquals(listOf(TIMEOUT, SKIPPED), result.failures())
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }
}
