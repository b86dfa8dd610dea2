/*
 * Status and kind values for test suite instances.
 */
package com.fyber.offerwall

enum class TestSuiteRequestStatus { NOT_REQUESTED, REQUESTING, FILL, NO_FILL, ERROR }

enum class TestSuiteInstanceType { WATERFALL, PROGRAMMATIC, NON_TRADITIONAL }
