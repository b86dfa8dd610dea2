package com.fyber.fairbid.internal

object Utils {
    open class Clock {
        open fun currentTimeMillis() = System.currentTimeMillis()
    }

    class ClockHelper(private val clock: Clock = Clock()) {
        val currentTimeMillis get() = clock.currentTimeMillis()
    }
}
