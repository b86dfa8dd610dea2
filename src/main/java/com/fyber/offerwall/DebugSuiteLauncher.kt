/*
 * Launches the test-suite screen and logs which trigger asked for it; it also keeps a volatile
 * enabled flag that any thread can read.
 */
package com.fyber.offerwall

import android.app.Activity
import android.content.Intent
import com.fyber.fairbid.internal.Logger

fun interface DebugSuiteLauncher {
    fun launch(activity: Activity, trigger: DebugTrigger)
}

/** Opens TestSuiteActivity over the given activity. */
class TestSuiteLauncher : DebugSuiteLauncher {
    /**
     * runOnUiThread lets launch be called from any thread.
     */
    override fun launch(activity: Activity, trigger: DebugTrigger) = activity.runOnUiThread {
        Logger.info("Opening the test suite ($trigger)")
        activity.startActivity(Intent(activity, TestSuiteActivity::class.java))
    }
}

enum class DebugTrigger { DEBUG_HEADERS, ADB_SETPROP }

object DebugState {
    @JvmField
    @Volatile
    var enabled = false
}
