package com.fyber.fairbid.ads.banner

/** Size in dp; a width of -1 means the full width of the container. */
enum class BannerSize(val width: Int, val height: Int) {
    /**
     * MREC is 300x250 dp; SMART fixes only its 50 dp height.
     */
    SMART(-1, 50), MREC(300, 250)
}
