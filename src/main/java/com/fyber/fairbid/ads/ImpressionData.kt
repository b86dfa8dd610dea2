package com.fyber.fairbid.ads

/** What was filled for a placement: the winning network, its instance and creative (when the network names one). */
class ImpressionData(val demandSource: String?, val networkInstanceId: String?, val creativeId: String? = null)
