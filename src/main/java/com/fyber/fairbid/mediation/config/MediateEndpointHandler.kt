/*
 * Downloads the mediation configuration over HTTP, applies it, then passes the response headers
 * on. All of this runs from Refresher tasks on the given executor. While the pause signal is set,
 * a refresh that is not for the test suite is held instead of run, and the latest held task runs
 * on the next resume. MediateRefreshTask catches a failed fetch and logs it at debug level.
 */
package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Logger
import com.fyber.offerwall.PostMediateActions
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Fetches the configuration from the mediate endpoint; its response headers go to PostMediateActions. */
class MediateEndpointHandler(
    private val url: String,
    private val mediationConfig: MediationConfig,
    private val postMediateActions: PostMediateActions,
    executor: Executor,
    pauseSignal: PauseSignal
) {
    val refresher = Refresher(executor, pauseSignal)

    /**
     * Synchronized, so two refreshes never interleave their configuration update and header
     * handling.
     */
    @Synchronized
    fun fetch(isTestSuite: Boolean) {
        val connection = URL(if (isTestSuite) "$url?test_suite=true" else url).openConnection() as HttpURLConnection
        try {
            // The whole body is parsed and applied before any header is read, so a body that fails
            // to parse or apply throws before processHeaders runs.
            mediationConfig.update(JSONObject(connection.inputStream.use { String(it.readBytes()) }))
            // HTTP header names are case-insensitive, and so is the map handed over.
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            // The status line arrives under a null name, which this comparator cannot order, so it
            // is skipped.
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
            postMediateActions.processHeaders(headers)
        } finally {
            connection.disconnect()
        }
    }

    /** Runs refresh tasks on the executor; while the app is paused it keeps the latest one for the resume. */
    class Refresher(private val executor: Executor, private val pauseSignal: PauseSignal) : PauseSignal.Listener {
        private val pending = AtomicReference<Runnable?>()

        init {
            pauseSignal.addListener(this)
        }

        fun refresh(task: MediateRefreshTask, isTestSuite: Boolean) =
            if (pauseSignal.isPaused.get() && !isTestSuite) pending.set(task) else executor.execute(task)

        override fun onPause(signal: PauseSignal) {}

        override fun onResume(signal: PauseSignal) {
            // getAndSet empties the slot as it reads it, so each held task runs on only one
            // resume.
            pending.getAndSet(null)?.let(executor::execute)
        }
    }
}

class MediateRefreshTask(private val handler: MediateEndpointHandler, private val isTestSuite: Boolean) : Runnable {
    override fun run() = try {
        handler.fetch(isTestSuite)
    } catch (e: Exception) {
        Logger.debug("MediateRefreshTask - configuration fetch failed", e)
    }
}
