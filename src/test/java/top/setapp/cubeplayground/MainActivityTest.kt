/*
 * Runs MainActivityHost and checks, from the lines it returns, that consent was dismissed once
 * with status 3, that an interstitial loaded, and that it was shown and then closed.
 */
package top.setapp.cubeplayground

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startGetsThroughConsentToTheInterstitial() {
        val lines = MainActivityHost.run(60_000, false)
        assertEquals(listOf("Consent flow dismissed with status 3"), lines.filter { it.startsWith("Consent") })
        assertTrue(lines.toString(), "Interstitial loaded" in lines)
        // Load lines are filtered out, so only the show and close lines remain, in order.
        assertEquals(listOf("Interstitial shown", "Interstitial closed"), lines.filter { it.startsWith("Interstitial ") && "load" !in it })
        // The ad's dialog belongs to the activity that asked for the show, not to the application
        assertTrue((ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext is MainActivity)
    }
}
