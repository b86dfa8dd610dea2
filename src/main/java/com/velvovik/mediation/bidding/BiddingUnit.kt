/*
 * Holds the bidding side: bid results, auction notices, and a BiddingUnit base that keeps the
 * current bid with a 30-minute expiry timer. processPOSTRequest sends a JSON bid request on a new
 * thread, then parses the first bid of the first seatbid on the CASHandler worker and reports
 * success or failure to the unit manager. BidRequest supplies the pieces of an OpenRTB-style body
 * written with one JSONStringer, and callers must call its methods in order and close the objects
 * each method leaves open.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import android.os.Build
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.services.CoreServices
import com.velvovik.mediation.*
import com.velvovik.sdk.base.*
import org.json.*
import java.net.*
import java.util.UUID

class BidResponse(val price: Double, val adm: String? = null, val id: String? = null, val cur: String? = null)

class BiddingError(val code: Int, val message: String, val cause: Throwable?)

/** reason: 1 lost on price, 2 timeout. */
class AuctionNotice(val isWon: Boolean, val reason: Int) {
    fun response(json: JSONObject?) {
        // Only a non-null response is logged; the default sendNotice passes null, which logs
        // nothing.
        if (json != null) Log.w("CAS.AI", "Auction notice: $json")
    }
}

abstract class BiddingUnit(val type: Int, data: MediationInfo, val placementId: String) : MediationUnit() {
    val network = data.net
    var agent: MediationAgent? = null
    var bid: BidResponse? = null
    /**
     * 0.0 when there is no bid.
     */
    val cpm: Double get() = bid?.price ?: 0.0
    private var expired = false
    private var expiryJob: CASJob? = null

    abstract fun bid(request: BidRequest)
    abstract fun initAgent(): MediationAgent
    open fun getAdMarkup(): String? = bid?.adm
    val adMarkup: String?
        @JvmName("readAdMarkup") get() = getAdMarkup()

    /**
     * The setter of var bid already has the JVM name setBid, so this function is renamed to
     * applyBid.
     */
    @JvmName("applyBid")
    fun setBid(response: BidResponse) { bid = response }

    fun initAgentOnBidRequest(agent: MediationAgent) {
        this.agent = agent
        // The agent takes the bidder's network name, so agent.network reports this bidder.
        agent.netName = network
    }

    /**
     * Cached means a bid is held and its expiry timer has not fired.
     */
    open fun isAdCached() = bid != null && !expired

    /**
     * Clearing the bid also stops the expiry timer, so an old timer cannot mark a newer bid as
     * expired.
     */
    open fun resetBid() {
        bid = null
        expired = false
        expiryJob?.cancel()
    }

    open fun sendNotice(notice: AuctionNotice) = notice.response(null)
    fun isExpired() = expired

    fun setExpiredDelay() {
        expiryJob?.cancel()
        expired = false
        // 1,800,000 ms is 30 minutes. Each new bid restarts the timer on the worker.
        expiryJob = CASHandler.post(1_800_000) { expired = true }
    }

    fun onRequestSuccess() = unitManager?.onUnitResult(this, true)
    fun onBidRequestFailed(message: String) = onBidRequestFailed(BiddingError(0, message, null))

    fun onBidRequestFailed(error: BiddingError) {
        bid = null
        if (CoreServices.isLogEnabled) Log.d("CAS.AI", "$network bid failed: ${error.message}")
        unitManager?.onUnitResult(this, false)
    }

    /**
     * The network call runs on a new thread; parsing and callbacks go back to the worker.
     */
    fun processPOSTRequest(url: String, body: String) = Thread {
        val result = runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
                // Only 200 and 204 are accepted. A 204 normally has an empty body, which ends in
                // the "No bid" error below.
                if (responseCode != 200 && responseCode != 204) throw java.io.IOException("Response code $responseCode")
                inputStream.bufferedReader().use { it.readText() }
            }
        }
        CASHandler.post {
            try {
                // A blank body gives no JSON, so the unit fails with code 3, "No bid".
                val json = result.getOrThrow().takeIf { it.isNotBlank() }?.let(::JSONObject)
                val bid = json?.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0)
                if (bid == null) onBidRequestFailed(BiddingError(3, "No bid", null))
                else {
                    // price is required, and a missing price throws into the catch as code 0. A
                    // missing cur defaults to "USD", and a missing adm or id becomes an empty
                    // string.
                    setBid(BidResponse(bid.getDouble("price"), bid.optString("adm"), bid.optString("id"), json.optString("cur", "USD")))
                    setExpiredDelay()
                    onRequestSuccess()
                }
            } catch (e: Exception) {
                // Connection errors, non-accepted status codes and parse errors are all reported
                // with code 0.
                onBidRequestFailed(BiddingError(0, e.toString(), e))
            }
        }
    }.start()
}

class BidRequest(val context: Context, val floor: Double) {
    /**
     * Formatted with CoreServices.priceFormat, so 0.5 becomes "0.50".
     */
    val floorStr: String = CoreServices.priceFormat.format(floor)
    private val ip = runCatching {
        // The first non-loopback IPv4 address on any interface. If there is none, first throws and
        // ip becomes null.
        NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress
    }.getOrNull()

    fun isValidUserIP() = !ip.isNullOrEmpty()

    private fun JSONStringer.put(key: String, value: Any?): JSONStringer = key(key).value(value)

    /**
     * Leaves the top-level object open; the caller adds imp, app and user and closes it.
     */
    fun createBody(auctionType: Int): JSONStringer = JSONStringer().`object`().put("id", UUID.randomUUID().toString())
        .put("at", auctionType).key("device").`object`().put("ip", ip).put("os", "android").put("model", Build.MODEL).endObject()

    /**
     * Leaves the imp object open for size fields; endImp closes it and the imp array.
     */
    fun createImp(tagId: String, displayManager: String, displayManagerVer: String, writer: JSONStringer): JSONStringer =
        writer.key("imp").array().`object`().put("id", "1").put("tagid", tagId).put("displaymanager", displayManager)
            .put("displaymanagerver", displayManagerVer).put("bidfloor", floor)

    /**
     * Converts pixels to dp. For example, 1080 px at density 2.625 gives 411.
     */
    fun appendScreenSizeDP(writer: JSONStringer): JSONStringer = context.resources.displayMetrics.let {
        writer.put("w", (it.widthPixels / it.density).toInt()).put("h", (it.heightPixels / it.density).toInt())
    }

    fun appendBanner(size: AdSize, writer: JSONStringer) = writer.put("w", size.width).put("h", size.height)
    fun endImp(writer: JSONStringer): JSONStringer = writer.endObject().endArray()

    /**
     * Closes publisher but leaves the app object open for the caller to close.
     */
    fun createApp(appId: String, publisherId: String, writer: JSONStringer): JSONStringer = writer.key("app").`object`()
        .put("id", appId).put("bundle", context.packageName).key("publisher").`object`().put("id", publisherId).endObject()

    /**
     * Closes ext but leaves the user object open.
     */
    fun createUser(writer: JSONStringer): JSONStringer =
        writer.key("user").`object`().key("ext").`object`().put("consent", CoreServices.getConsentState().consent).endObject()
}
