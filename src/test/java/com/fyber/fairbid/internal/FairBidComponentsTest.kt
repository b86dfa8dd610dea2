package com.fyber.fairbid.internal

import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.common.lifecycle.*
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.config.MediateRefreshTask
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.stub.MediateStandIn
import com.fyber.offerwall.AdLifecycleEventStream.*
import com.fyber.offerwall.DebugState
import com.fyber.offerwall.TestSuiteActivity
import com.gam.sdk.GamSdk
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FairBidComponentsTest {
    private lateinit var c: FairBidComponents
    /**
     * Copy-on-write, because the listener may add events from another thread while the test reads
     * the list.
     */
    private val events = CopyOnWriteArrayList<AdLifecycleEvent>()
    /**
     * A getter, so each read gives the current fetch count.
     */
    private val fetches get() = MediateStandIn.mediateRequests.get()

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Started before the components, so their first config fetch reaches it.
        MediateStandIn.start(app.getString(R.string.fb_endpoint_url))
        c = FairBidComponents.start(app)
        c.adLifecycleEventStream.eventStream.addListener { events.add(it) }
        // Setup fails if the config is not loaded within 8 seconds.
        assertTrue(until { c.mediationConfig.isLoaded })
    }

    @After
    fun clearHeaders() = MediateStandIn.headers.clear()

    /**
     * Each round advances the main looper by 50 ms and sleeps 50 ms of real time. The check runs
     * once more at the end, so a condition that becomes true exactly at the deadline still passes.
     */
    private fun until(millis: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        return done()
    }

    @Test
    fun showWithNothingCachedSendsNotReadyAndBothEvents() {
        c.displayManager.showAd(AdType.INTERSTITIAL, 1001, null)
        // single requires exactly one lifecycle event, recorded before showAd returns.
        assertEquals("Ad not fetched", (events.single() as DisplayResultEvent).displayResult.errorMessage)
        val session = c.mediationEventLogger.eventFactory.sessionId
        // Set equality: this session must log exactly these two event names, in any order.
        assertTrue(until {
            MediateStandIn.events.filter { it.getString("session_id") == session }.map { it.getString("event") }.toSet() ==
                setOf("SHOW_ATTEMPT", "SHOW_FAILURE_NO_FILL")
        })
    }

    @Test
    fun filledRequestShowsClosesRefreshesAndIsRequestedAgain() {
        // get blocks until the request finishes, which must end with a fill.
        assertTrue(c.mediationManager.startRequest(MediationRequest(AdType.REWARDED, 1002)) { _, _ -> }.get().hasFill())
        val before = fetches
        c.displayManager.showAd(AdType.REWARDED, 1002, null)
        assertTrue(until { events.any { it is CloseEvent } })
        assertTrue((events[0] as DisplayResultEvent).displayResult.isSuccess)
        assertTrue(events.filterIsInstance<RewardEvent>().single().rewarded)
        // Closing the rewarded ad triggers another fetch, so the counter has grown.
        assertTrue(fetches > before)
        assertTrue(until { c.placementsHandler.getAuditResultImmediately(AdType.REWARDED, 1002) != null })
    }

    @Test
    fun bannerRequestReportsDisplayResultAndUnknownPlacementFails() {
        val results = CopyOnWriteArrayList<Any>()
        c.displayManager.requestAd(MediationRequest(AdType.BANNER, 1003), { r, _, _ -> results.add(r) }, {}, { _, _ -> })
        // Placement 9 is unknown, so its error callback receives an IllegalArgumentException
        // instead of a display result.
        c.displayManager.requestAd(MediationRequest(AdType.BANNER, 9), { _, _, _ -> }, { results.add(it) }, { _, _ -> })
        assertTrue(until { results.size == 2 })
        // Exactly one DisplayResult, from placement 1003, and it carries a banner wrapper.
        assertNotNull(results.filterIsInstance<DisplayResult>().single().bannerWrapper)
        assertTrue(results.any { it is IllegalArgumentException })
    }

    @Test
    fun requestWithoutFillReportsNotReadyAndTheNoFillEvent() {
        val results = CopyOnWriteArrayList<DisplayResult>()
        c.displayManager.requestAd(MediationRequest(AdType.INTERSTITIAL, 2003), { r, _, _ -> results.add(r) }, {}, { _, _ -> })
        assertTrue(until { results.isNotEmpty() })
        assertEquals("No fill for this request", results.single().errorMessage)
        // The no-fill event must name placement 2003.
        assertTrue(until { MediateStandIn.events.any { it.getString("event") == "SHOW_FAILURE_NO_FILL" && it.optInt("placement_id") == 2003 } })
    }

    @Test
    fun bannerWithoutDisplayEventTimesOut() {
        val display = AdDisplay()
        c.displayManager.scheduleFirstEventTimeout(display, AdType.BANNER)
        // get blocks until the timeout fires, because no display event is ever sent.
        val result = display.displayEventStream.firstEventFuture.get() as FailedDisplayResult
        assertEquals(DisplayResult.ErrorType.TIMEOUT, result.error?.type)
    }

    private fun suiteDelayMillis(delay: String): Long {
        // These headers turn on debug logging, set one test device id and set the suite delay that
        // is being measured.
        MediateStandIn.headers += mapOf("debugLogging" to "", "admobTestDeviceIds" to "abc", "showMediationDebugSuiteDelay" to delay)
        val activity = shadowOf(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Time is measured from just before the refresh until the suite activity starts.
        val fetched = System.currentTimeMillis()
        MediateRefreshTask(c.mediateEndpointHandler, false).run()
        assertTrue(until(9000) { activity.peekNextStartedActivity() != null })
        val millis = System.currentTimeMillis() - fetched
        assertEquals(TestSuiteActivity::class.java.name, activity.nextStartedActivity.component!!.className)
        // A second refresh must not start the suite again within 1.5 seconds, which shows the
        // suite is launched only once.
        MediateRefreshTask(c.mediateEndpointHandler, false).run()
        assertFalse(until(1500) { activity.peekNextStartedActivity() != null })
        assertTrue(DebugState.enabled)
        assertEquals(listOf("abc"), GamSdk.testDevices)
        return millis
    }

    @Test
    fun headersTurnOnLoggingAndLaunchTheSuiteOnceAfterTheDelay() = assertTrue(suiteDelayMillis("1") in 900..3000)

    @Test
    fun badSuiteDelayGivesFiveSeconds() = assertTrue(suiteDelayMillis("soon") >= 4900)

    @Test
    fun pausedAppDefersTheRefreshUntilResume() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause()
        // Six seconds of looper time is longer than the pause delay shown in TestSuiteTest, so the
        // pause is reported before the refresh is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val before = fetches
        c.mediateEndpointHandler.refresher.refresh(MediateRefreshTask(c.mediateEndpointHandler, false), false)
        // While paused, no fetch happens within 1 second.
        assertFalse(until(1000) { fetches > before })
        activity.resume()
        // Resuming releases the deferred refresh.
        assertTrue(until { fetches > before })
    }
}
