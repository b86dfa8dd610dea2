/*
 * Small shared helpers: error messages and retry delays, a weak-reference property delegate, error
 * logging, and the bundled mediation settings parsed from a raw resource.
 */
package com.velvovik.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.fyber.fairbid.sdk.R
import com.velvovik.internal.mediation.NetworkConfig
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object AdErrors {
    /**
     * Known codes get a message; any other code reads as "Internal error".
     */
    fun getMessage(code: Int) = when (code) {
        3 -> "No Fill"
        1001 -> "Timeout"
        1002 -> "Manager is disabled"
        1004 -> "Ad not ready"
        else -> "Internal error"
    }

    /**
     * Example: loadingMode 0 waits 10000 ms and loadingMode 2 waits 30000 ms.
     */
    fun getRetryDelay(settings: AdsSettings) = (settings.loadingMode + 1) * 10_000L
}

/**
 * Holds its value weakly, so a read can return null once the value is collected.
 */
class WeakHolder<T>(initial: T?) : ReadWriteProperty<Any?, T?> {
    private var ref = WeakReference(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        ref = WeakReference(value)
    }
}

object InternalLogger {
    /**
     * The source is appended after the message.
     */
    fun logError(source: Any?, message: String, tag: String, error: Throwable?) = Log.e(tag, message + source, error)
}

class RemoteData(json: JSONObject) {
    /**
     * Optional keys fall back to defaults, but "networks" and "floors" are required: the get calls
     * below throw if either is missing.
     */
    val networksEnabled = json.optBoolean("networksEnabled", true)
    val endlessPsv = json.optInt("endlessPsv")
    val consentFlowMode = json.optInt("consentFlowMode", 1)
    val isVideoCostLower = json.optBoolean("videoCostLower")
    val networks = json.getJSONArray("networks").let { list -> Array(list.length()) { NetworkConfig(list.getJSONObject(it)) } }
    private val floors = json.getJSONObject("floors")

    fun floors(type: AdType): FloatArray {
        // A type with no floors list gets an empty array.
        val list = floors.optJSONArray(type.name) ?: return FloatArray(0)
        return FloatArray(list.length()) { list.getDouble(it).toFloat() }
    }

    companion object {
        /**
         * Reads and parses the bundled mediation_settings resource on every call.
         */
        fun load(context: Context) = RemoteData(JSONObject(
            context.resources.openRawResource(R.raw.mediation_settings).bufferedReader().use { it.readText() }))
    }
}
