package com.fyber.offerwall

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The SDK's pool for background tasks; idle threads end after 30 s. */
class TaskExecutor : ThreadPoolExecutor(
    2, 2, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(),
    ThreadFactory { r -> Thread(r, "FairBid-task").apply { isDaemon = true } }
) {
    init {
        // Lets even the two core threads end after 30 s idle, so an unused pool holds no threads.
        allowCoreThreadTimeOut(true)
    }
}
