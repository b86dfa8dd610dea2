/*
 * Builds an AdManager. build first initialises CoreServices, then hands this builder to the
 * consent flow, which reads the chosen ConsentFlow through getConsentFlow. Only after that does it
 * post the manager's start, with RemoteData.load(app), through CASHandler.
 */
package com.cleversolutions.ads.android

import android.content.Context
import com.cleversolutions.ads.*
import com.velvovik.internal.RemoteData
import com.velvovik.internal.impl.AdManager
import com.velvovik.internal.impl.ConsentFlowBuilder
import com.velvovik.internal.services.CoreServices
import com.velvovik.sdk.base.CASHandler

object CAS {
    @JvmField val settings = AdsSettings()

    @JvmStatic fun buildManager() = ManagerBuilder()

    class ManagerBuilder internal constructor() : ConsentFlowBuilder {
        private var flow: ConsentFlow? = null
        // Defaults to every AdType. withAdTypes replaces the whole set, so calling it with no
        // arguments leaves the set empty.
        private var types = AdType.values().toSet()

        fun withConsentFlow(flow: ConsentFlow) = apply { this.flow = flow }
        fun withAdTypes(vararg types: AdType) = apply { this.types = types.toSet() }
        override fun getConsentFlow() = flow

        fun build(context: Context): AdManager {
            CoreServices.init(context)
            CoreServices.consentFlow.applyBuilder(this)
            val app = context.applicationContext
            return AdManager(app, types).also { CASHandler.post { it.start(RemoteData.load(app)) } }
        }
    }
}
