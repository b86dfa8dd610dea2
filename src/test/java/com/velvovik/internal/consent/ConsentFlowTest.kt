/*
 * Exercises the consent flow as the ad manager runs it. The cases are a dialog the user accepts, a
 * second flow shown while that dialog is open, a stored decision reused later, GDPR not applying,
 * and remote consentFlowMode 0. Every flow made by flow() appends its dismiss status to statuses,
 * and await drains the main looper until enough statuses arrive.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.RemoteData
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.services.CoreServices
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    private val statuses = ArrayList<Int>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun flow() = ConsentFlow().withUIContext(activity).withDismissListener { statuses += it }

    /**
     * Gives up after 300 rounds of 10 ms and fails, listing the statuses seen so far.
     */
    private fun await(count: Int) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (statuses.size >= count) return
            Thread.sleep(10)
        }
        fail("statuses $statuses")
    }

    private fun build() = CAS.buildManager().withConsentFlow(flow()).withAdTypes(AdType.Interstitial).build(activity)

    @Test
    fun dialogAcceptThenStoredDecision() {
        build()
        // Polls up to 100 rounds for the manager's dialog; if none appears, the cast on the next
        // line fails.
        repeat(100) { if (ShadowAlertDialog.getLatestAlertDialog() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Clearing Robolectric's record of the dialog lets the final null check show that no later
        // flow opened a new one.
        ShadowAlertDialog.reset()
        // another flow while the dialog shows
        flow().show()
        await(1)
        // The second flow is dismissed at once with 13 while the manager's dialog stays open.
        assertEquals(13, statuses[0])
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await(2)
        // Accepting gives 3, and the following flow also ends with 3 without opening a dialog.
        assertEquals(3, statuses[1])
        flow().show()
        await(3)
        assertEquals(3, statuses[2])
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun gdprNotApplying() {
        // IABTCF_gdprApplies is written as 0 to the default shared preferences before the manager
        // is built; the flow then ends with 4 and no dialog.
        activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE).edit().putInt("IABTCF_gdprApplies", 0).commit()
        build()
        await(1)
        assertEquals(listOf(4), statuses)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun modeZero() {
        val app = activity.application
        CoreServices.init(app)
        // Because AdManager is built directly here, the flow is handed over through applyBuilder.
        CoreServices.consentFlow.applyBuilder(CAS.buildManager().withConsentFlow(flow()))
        val json = app.resources.openRawResource(com.fyber.fairbid.sdk.R.raw.mediation_settings).bufferedReader().readText()
        val manager = AdManager(app, emptySet())
        // The bundled settings with consentFlowMode set to 0 end the flow with 5 and no dialog.
        CASHandler.post { manager.start(RemoteData(JSONObject(json).put("consentFlowMode", 0))) }
        await(1)
        assertEquals(listOf(5), statuses)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
