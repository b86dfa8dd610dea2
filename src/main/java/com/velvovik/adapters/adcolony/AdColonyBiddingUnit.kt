/*
 * Runs an AdColony bid as an OpenRTB-style JSON request: `bid` collects AdColony signals
 * asynchronously, and both listener outcomes are handed through `CASHandler.post` to
 * `buildBidRequest`, which writes the body and POSTs it to AdColony's bid endpoint for this SSP
 * id. The impression is a video one when `adSize` has no height and a banner one otherwise. Every
 * failure along the way ends in `onBidRequestFailed`. After a won bid, `initAgent` builds the
 * agent for the ad type and passes it the returned markup.
 */
package com.velvovik.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonySignalsListener
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize

class AdColonyBiddingUnit(
    adType: Int,
    data: MediationInfo,
    zoneId: String,
    private val appId: String,
    private val sspId: String,
    private val publisherId: String,
    private val adSize: AdSize?
) : BiddingUnit(adType, data, zoneId) {

    /**
     * The IP check runs before signal collection, so no signals are gathered for a request that
     * cannot be sent.
     */
    override fun bid(request: BidRequest) {
        if (!request.isValidUserIP()) {
            onBidRequestFailed("Ip Address can not be empty")
            return
        }
        AdColony.collectSignals(object : AdColonySignalsListener {
            override fun onFailure() {
                // A signal failure is passed on as null signals, so it is reported later as
                // "Collect signals failed" instead of here.
                postBidRequest(request, null)
            }

            override fun onSuccess(collectedSignals: String?) {
                postBidRequest(request, collectedSignals)
            }
        })
    }

    private fun postBidRequest(request: BidRequest, collectedSignals: String?) {
        // The build is deferred to `CASHandler` rather than run inside the AdColony listener
        // callback.
        CASHandler.post { runBidRequest(request, collectedSignals) }
    }

    private fun runBidRequest(request: BidRequest, collectedSignals: String?) {
        try {
            buildBidRequest(request, collectedSignals)
        } catch (e: Throwable) {
            // Any throwable from building or posting becomes a bid failure, and a null message
            // falls back to "Request failed".
            onBidRequestFailed(e.localizedMessage ?: "Request failed")
        }
    }

    private fun buildBidRequest(request: BidRequest, collectedSignals: String?) {
        // Both null and empty signals stop the request, so the `onFailure` path always ends here.
        if (collectedSignals.isNullOrEmpty()) {
            onBidRequestFailed("Collect signals failed")
            return
        }
        // `createImp` opens an impression object that `endImp` must close, and the outer
        // `endObject` closes the body started here.
        request.createBody(2).apply {
            request.createImp(placementId, "AdColony", AdColony.getSDKVersion(), this)
            key("ext").`object`().apply {
                key("adc_data").value(collectedSignals)
                key("adc_zone_id").value(placementId)
                key("adc_app_id").value(appId)
            }.endObject()
            // No banner size means a fullscreen video impression
            if (adSize?.height == null) {
                // `instl` is 1 only for type 2, so type 4, which is also a video agent, sends 0.
                key("instl").value(if (type == 2) 1L else 0L)
                key("video").`object`().apply {
                    request.appendScreenSizeDP(this)
                    key("mimes").array().apply {
                        value("video/mp4")
                    }.endArray()
                    // The request marks the video as skippable, with a skip allowed after 5
                    // seconds for videos of at least 6 seconds, lasting up to 60 seconds.
                    key("skip").value(1L)
                    key("skipmin").value(6L)
                    key("skipafter").value(5L)
                    key("minduration").value(0L)
                    key("maxduration").value(60L)
                    key("linearity").value(1L)
                }.endObject()
            } else {
                key("banner").`object`().apply {
                    // `adSize` is non-null here because its height was non-null.
                    request.appendBanner(adSize, this)
                    key("mimes").array().apply {
                        value("text/html")
                        value("text/javascript")
                        value("image/gif")
                        value("image/png")
                        value("image/jpeg")
                    }.endArray()
                }.endObject()
            }
            request.endImp(this)
            // `createApp` and `createUser` each return an object that must be closed with
            // `endObject` before the body can be closed.
            request.createApp(appId, publisherId, this).endObject()
            request.createUser(this).endObject()
        }.endObject().apply {
            val url = "https://rtb.adcolony.com/bid_request?ssp_id=$sspId"
            // `toString` runs after the final `endObject`, so the whole closed JSON body is
            // serialized.
            val data = toString()
            processPOSTRequest(url, data)
        }
    }

    override fun getAdMarkup(): String {
        // A missing markup becomes an empty string, so agents never receive null.
        return super.getAdMarkup() ?: ""
    }

    override fun initAgent(): MediationAgent {
        // Types 2 and 4 both use the video agent and differ only in its boolean flag. Any type
        // other than 1, 2 or 4 throws.
        return when (type) {
            2 -> AdColonyVideoAgent(placementId, false, adMarkup)
            4 -> AdColonyVideoAgent(placementId, true, adMarkup)
            1 -> AdColonyBannerAgent(placementId, adMarkup)
            else -> throw NotImplementedError()
        }
    }

}
