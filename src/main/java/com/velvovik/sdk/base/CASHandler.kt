/*
 * Two queues: a "CAS.AI" HandlerThread that is created lazily and rebuilt if its thread has died,
 * and the main looper. Each post returns a CASJob that removes that runnable, so cancelling works
 * only before it runs.
 */
package com.velvovik.sdk.base

import android.os.*

fun interface CASJob {
    fun cancel()
}

/** post: the one worker thread that owns mediation state; main: the main looper. */
object CASHandler {
    private var worker: Handler? = null

    @Synchronized
    private fun worker() = worker?.takeIf { it.looper.thread.isAlive }
        ?: Handler(HandlerThread("CAS.AI").apply { start() }.looper).also { worker = it }

    private fun schedule(handler: Handler, delay: Long, action: Runnable): CASJob {
        handler.postDelayed(action, delay)
        // removeCallbacks matches by identity, so only this runnable is removed.
        return CASJob { handler.removeCallbacks(action) }
    }

    fun post(action: Runnable) = post(0, action)
    fun post(delay: Long, action: Runnable) = schedule(worker(), delay, action)
    fun main(action: Runnable) = main(0, action)
    fun main(delay: Long, action: Runnable) = schedule(Handler(Looper.getMainLooper()), delay, action)
}
