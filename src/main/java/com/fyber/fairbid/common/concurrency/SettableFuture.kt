/*
 * A CompletableFuture with listener-style completion, plus helpers to forward, time out and join
 * such futures, and a shared thread pool. Each listener runs on its executor once the future
 * completes, even when it was already complete at the time it was added.
 */
package com.fyber.fairbid.common.concurrency

import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

/** Completes once; listeners get (value, null), (null, ExecutionException(cause)) or (null, CancellationException). */
open class SettableFuture<V> : CompletableFuture<V>() {
    fun interface Listener<V> {
        fun onComplete(result: V?, error: Throwable?)
    }

    /**
     * Returns false and changes nothing if the future has already completed, failed or been
     * cancelled.
     */
    fun set(value: V) = complete(value)

    fun setException(error: Throwable) = completeExceptionally(error)

    fun addListener(listener: Listener<V>, executor: Executor) {
        whenCompleteAsync({ value, error ->
            listener.onComplete(value, if (error == null || error is CancellationException) error else ExecutionException(error))
        }, executor)
    }

    companion object {
        @JvmStatic
        fun <V> create() = SettableFuture<V>()
    }
}

class ForwardingListener<V>(private val source: SettableFuture<V>, private val target: SettableFuture<V>) :
    SettableFuture.Listener<V> {
    @Suppress("UNCHECKED_CAST")
    override fun onComplete(result: V?, error: Throwable?) {
        when {
            // Checked first because a cancelled source reports a CancellationException as the
            // error, which would otherwise fail the target instead of cancelling it.
            source.isCancelled -> target.cancel(false)
            // Listeners see failures wrapped in ExecutionException, so the cause is unwrapped
            // before failing the target; an error with no cause is passed as it is.
            error != null -> target.setException(error.cause ?: error)
            else -> target.set(result as V)
        }
    }
}

object FutureUtils {
    @JvmStatic
    fun <V> getValueOrDefault(future: Future<V>, default: V): V =
        if (future.isDone && !future.isCancelled) runCatching { future.get() }.getOrNull() ?: default else default

    @JvmStatic
    fun <V> withTimeout(future: SettableFuture<V>, executor: ScheduledExecutorService, timeout: Long, unit: TimeUnit) =
        future.also { executor.schedule({ it.setException(TimeoutException()) }, timeout, unit) }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun combine(executor: Executor, futures: Array<SettableFuture<*>>): SettableFuture<Boolean> {
        val combined = SettableFuture.create<Boolean>()
        // With an empty array nothing ever decrements, so the combined future does not complete.
        val pending = AtomicInteger(futures.size)
        for (future in futures) (future as CompletableFuture<Any?>).whenCompleteAsync({ _, error ->
            if (error != null) combined.setException(error) else if (pending.decrementAndGet() == 0) combined.set(true)
        }, executor)
        return combined
    }
}

object ExecutorPool {
    /**
     * Four daemon threads named FairBid, created on first use; being daemons, they do not keep the
     * JVM running.
     */
    private val pool by lazy { ScheduledThreadPoolExecutor(4) { Thread(it, "FairBid").apply { isDaemon = true } } }

    @JvmStatic
    fun getInstance() = pool
}
