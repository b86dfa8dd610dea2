/*
 * Parses the mediate response into SDK settings and a map of placements by id, each holding its
 * network instances in response order. update assigns the fields one after another, so a reader on
 * another thread may briefly see the new placements alongside the old SDK settings.
 */
package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.common.config.Configuration
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.offerwall.PlacementSettings
import org.json.JSONObject
import java.util.Locale

class SdkConfiguration(json: JSONObject) : Configuration(json) {
    val interstitialConfig = section("interstitial")
    val rewardedConfig = section("rewarded")
    val bannerConfig = section("banner")

    /**
     * A missing section gives an empty Configuration, so every get on it returns its default.
     */
    private fun section(key: String) = Configuration(json.optJSONObject(key) ?: JSONObject())
}

/** The mediate endpoint's configuration: SDK settings and placements with their network instances. */
class MediationConfig {
    @Volatile
    var sdkConfiguration = SdkConfiguration(JSONObject())
    @Volatile
    var placements = emptyMap<Int, Placement>()
    @Volatile
    var isLoaded = false

    fun update(json: JSONObject) {
        // A response without a placements array throws before any field changes.
        val list = json.getJSONArray("placements")
        placements = (0 until list.length()).map { list.getJSONObject(it) }.associate { p ->
            val adType = AdType.valueOf(p.getString("ad_type").uppercase(Locale.ENGLISH))
            val instances = p.getJSONArray("instances")
            val models = (0 until instances.length()).map { instances.getJSONObject(it) }.map {
                NetworkModel(
                    it.getString("network"), it.getString("instance_id"), adType, it.optDouble("cpm", 0.0),
                    it.optDouble("pricing_value", 0.0), Configuration(it.optJSONObject("configuration") ?: JSONObject())
                )
            }
            // A repeated id keeps the last placement, since associate overwrites earlier entries
            // with the same key.
            p.getInt("id") to Placement(p.getInt("id"), adType, models, PlacementSettings(p))
        }
        sdkConfiguration = SdkConfiguration(json.optJSONObject("sdk_configuration") ?: JSONObject())
        isLoaded = true
    }
}
