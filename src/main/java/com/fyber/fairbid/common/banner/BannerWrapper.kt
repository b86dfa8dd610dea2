/*
 * A shown banner's view and size, with hooks for attaching and destroying it.
 */
package com.fyber.fairbid.common.banner

import android.view.View

interface BannerWrapper {
    val realBannerView: View
    val adWidth: Int
    val adHeight: Int

    fun onBannerAttachedToView()

    fun destroyBanner(removeFromParent: Boolean)
}
