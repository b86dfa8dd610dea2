package com.fyber.offerwall

data class TestSuiteNetworkInstance(
    val id: String,
    val networkName: String,
    val networkIcon: Int,
    val price: Double,
    val manualECpm: Double,
    val autoECpm: Double,
    val requestStatus: TestSuiteRequestStatus,
    val instanceType: TestSuiteInstanceType
) {

    /**
     * Treats exactly 0.0 as no manual eCPM, so any nonzero value, negatives included, counts as
     * set.
     */
    fun hasManualECpm(): Boolean = manualECpm != 0.0 // floating point comparison with zero should be safe
}
