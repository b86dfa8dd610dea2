/*
 * Mutable banner settings: size, adaptive flag and container view, each set by callers. Only the
 * size has a getter; it defaults to SMART, and GAMAdapter reads it when sizing a banner.
 */
package com.fyber.fairbid.ads.banner.internal;

import android.view.ViewGroup;

import com.fyber.fairbid.ads.banner.BannerSize;

public class InternalBannerOptions {
    private BannerSize bannerSize = BannerSize.SMART;
    private boolean adaptive;
    private ViewGroup container;

    public BannerSize getBannerSize() { return bannerSize; }
    public void setBannerSize(BannerSize size) { bannerSize = size; }
    public void setAdaptive(boolean value) { adaptive = value; }
    public void setContainer(ViewGroup view) { container = view; }
}
