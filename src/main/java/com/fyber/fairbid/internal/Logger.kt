/*
 * Logs under the tag FairBid. debug and info are dropped until setDebugLogging(true), while error
 * always logs.
 */
package com.fyber.fairbid.internal

import android.util.Log

object Logger {
    @Volatile
    private var debugLogging = false

    @JvmStatic fun setDebugLogging(enabled: Boolean) { debugLogging = enabled }
    @JvmStatic fun debug(message: String) { if (debugLogging) Log.d("FairBid", message) }
    @JvmStatic fun debug(message: String, error: Throwable) { if (debugLogging) Log.d("FairBid", message, error) }
    @JvmStatic fun info(message: String) { if (debugLogging) Log.i("FairBid", message) }
    @JvmStatic fun error(message: String) { Log.e("FairBid", message) }
}
