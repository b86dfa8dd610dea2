/*
 * Robolectric tests of the test-suite screens. Each instance sets up a host activity, starts
 * MediateStandIn and FairBidComponents, and launches the suite from the host's started-activity
 * intent. Helpers drive the main looper, then check view visibility and click buttons through
 * splash, banner and offerwall flows. The last two tests check a banner controller's event post
 * and the pause signal's delay.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.FairBidComponents
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.stub.MediateStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TestSuiteTest {
    private val host = buildActivity(Activity::class.java).setup()
    private val fb = MediateStandIn.start(host.get().getString(R.string.fb_endpoint_url)).let { FairBidComponents.start(host.get()) }
    private lateinit var suite: Activity

    private fun launchSuite() {
        fb.postMediateActions.launcher.launch(host.get(), DebugTrigger.DEBUG_HEADERS)
        // The launcher starts the activity on the host, and the started intent is then built into
        // the suite.
        suite = buildActivity(TestSuiteActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup().get()
    }

    private fun await(check: () -> Boolean) {
        // Up to 250 rounds of idling the looper and sleeping 20 ms, about 5 seconds, before the
        // test fails.
        repeat(250) { shadowOf(getMainLooper()).idle(); if (check()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun view(id: Int): View? = suite.findViewById(id)
    /**
     * A missing view counts as not shown.
     */
    private fun shown(id: Int) = view(id)?.visibility == View.VISIBLE
    private fun click(id: Int) = view(id)!!.performClick()

    @Test
    fun splashRevealsCloseWhileFetching() = synchronized(fb.mediateEndpointHandler) {
        launchSuite()
        assertEquals("SDK version 3.43.0", (view(R.id.sdk_version) as TextView).text)
        // At launch the close button and progress group are hidden, and two seconds later both are
        // visible.
        assertFalse(shown(R.id.TestSuite_CloseImageButton) || shown(R.id.progress_group))
        idle(2000)
        assertTrue(shown(R.id.TestSuite_CloseImageButton) && shown(R.id.progress_group))
        assertEquals("Close", (view(R.id.TestSuite_CloseImageButton) as TextView).text)
        click(R.id.TestSuite_CloseImageButton)
        assertTrue(suite.isFinishing)
    }

    @Test
    fun bannerShowThenDestroy() {
        launchSuite()
        await { view(R.id.fb_ts_banner_button)?.isEnabled == true }
        click(R.id.fb_ts_banner_button)
        await { shown(R.id.fb_ts_primary_button) }
        click(R.id.fb_ts_primary_button)
        val placeholder = view(R.id.banner_placeholder) as FrameLayout
        // Showing the banner puts one child in the placeholder and swaps the primary button for
        // the secondary one.
        await { placeholder.childCount == 1 && shown(R.id.fb_ts_secondary_button) && !shown(R.id.fb_ts_primary_button) }
        click(R.id.fb_ts_secondary_button)
        // Destroying the banner empties the placeholder and brings back the primary button.
        await { shown(R.id.fb_ts_primary_button) && placeholder.childCount == 0 }
    }

    @Test
    fun offerwallRequestThenShow() {
        launchSuite()
        await { view(R.id.fb_ts_offerwall_button) != null }
        click(R.id.fb_ts_offerwall_button)
        await { shown(R.id.fb_ts_primary_button) }
        click(R.id.fb_ts_primary_button)
        // Loading is visible right after the request, before any content.
        assertTrue(shown(R.id.fb_ts_loading) && !shown(R.id.fb_ts_content))
        await { shown(R.id.fb_ts_secondary_button) && !shown(R.id.fb_ts_loading) }
        click(R.id.fb_ts_secondary_button)
        assertTrue(shown(R.id.fb_ts_primary_button))
    }

    @Test
    fun bannerNoFillPostsInstanceId() {
        val model = NetworkModel("GAM", "gam-nofill-b", AdType.BANNER)
        val placement = Placement(9, AdType.BANNER, listOf(model))
        val controller = BannerAdController(PlacementData(placement, model), AdapterBinding(fb.adapterPool["GAM"]!!))
        var got: Any? = null
        // The receiver for message 10 keeps the posted obj and returns false.
        EventBus.registerReceiver(10) { got = it.obj; false }
        controller.showBanner(FrameLayout(host.get()))
        // Passes only when the posted obj is the model's instance id and the controller has
        // stopped loading.
        await { got == "gam-nofill-b" && !controller.loading }
    }

    @Test
    fun pauseSignalWaitsForTheDelay() {
        val calls = mutableListOf<String>()
        fb.pauseSignal.addListener(object : PauseSignal.Listener {
            override fun onPause(signal: PauseSignal) { calls += "pause" }
            override fun onResume(signal: PauseSignal) { calls += "resume" }
        })
        // No pause is reported within 4 seconds. A resume followed at once by a pause adds no
        // resume, and 5 seconds later a single pause has been reported. The final resume is
        // reported at once.
        host.pause()
        idle(4000)
        host.resume().pause()
        idle(5000)
        assertEquals(listOf("pause"), calls)
        host.resume()
        assertEquals(listOf("pause", "resume"), calls)
    }
}
