/*
 * An overridable wall-clock source; ClockHelper is the same clock under another name.
 */
package com.fyber.fairbid.internal

object Utils {
    open class Clock {
        open fun currentTimeMillis() = System.currentTimeMillis()
    }

    class ClockHelper : Clock()
}
