/*
 * Holds an auction reply: response headers, JSON body and HTTP status code.
 */
package com.fyber.offerwall

import org.json.JSONObject

data class AuctionRequestResponse(
    val headers: Map<String, String>,
    val response: JSONObject,
    val statusCode: Int
)
