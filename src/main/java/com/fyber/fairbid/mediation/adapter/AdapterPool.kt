/*
 * Holds the adapters by network name, one GAMAdapter under "GAM", and starts each with the
 * application context when the pool is built.
 */
package com.fyber.fairbid.mediation.adapter

import android.content.Context
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.gam.GAMAdapter

class AdapterPool(context: Context, activityProvider: ActivityProvider) {
    private val adapters = mapOf<String, NetworkAdapter>("GAM" to GAMAdapter(activityProvider))

    init {
        adapters.values.forEach { it.start(context.applicationContext) }
    }

    operator fun get(network: String) = adapters[network]

    /** The adapter once its start finished; with includeStarting also while it is still starting. */
    fun getStartedAdapter(network: String, includeStarting: Boolean) =
        adapters[network]?.takeIf { includeStarting || it.adapterStarted.isDone }
}
