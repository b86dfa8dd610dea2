/*
 * Mediation ad types; GAMAdapter maps each name to the GamFormat of the same name.
 */
package com.fyber.fairbid.internal

object Constants {
    enum class AdType { BANNER, INTERSTITIAL, REWARDED }
}
