/*
 * Typed reads from a JSON object, where the runtime type of the default picks which opt method is
 * used.
 */
package com.fyber.fairbid.common.config

import org.json.JSONObject

/** JSON settings; get converts the value to the default's type. */
open class Configuration(val json: JSONObject = JSONObject()) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T = when (default) {
        is Int -> json.optInt(key, default)
        is Long -> json.optLong(key, default)
        is Double -> json.optDouble(key, default)
        is Boolean -> json.optBoolean(key, default)
        is String -> json.optString(key, default)
        else -> json.opt(key) ?: default
    } as T
}
