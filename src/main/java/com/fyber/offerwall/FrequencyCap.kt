/*
 * Counts impressions per network instance, keyed as name/instanceId, and reports zero for an
 * unseen instance. PlacementSettings is a Configuration over a placement's JSON and is empty by
 * default.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class FrequencyCap {
    private val impressions = ConcurrentHashMap<String, Int>()

    fun recordImpression(model: NetworkModel) {
        impressions.merge("${model.name}/${model.instanceId}", 1, Int::plus)
    }

    fun impressions(model: NetworkModel) = impressions["${model.name}/${model.instanceId}"] ?: 0
}

class PlacementSettings(json: JSONObject = JSONObject()) : Configuration(json)
