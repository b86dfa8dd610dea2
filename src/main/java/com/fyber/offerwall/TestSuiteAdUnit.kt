/*
 * Groups a test suite ad unit's instances as waterfall, programmatic and non-traditional, with
 * idText holding the id as text.
 */
package com.fyber.offerwall

data class TestSuiteAdUnit(
    val id: Int,
    val name: String,
    val waterfallInstances: List<TestSuiteNetworkInstance>,
    val programmaticInstances: List<TestSuiteNetworkInstance>,
    val nonTraditionalInstances: List<TestSuiteNetworkInstance>
) {
    val idText: String = id.toString()
}
