/*
 * Routes Android messages on the main looper to callbacks registered per message code. Each
 * callback is kept once per code, and unregistering leaves an empty list, which hasReceivers
 * treats as no receivers.
 */
package com.fyber.fairbid.sdk.testsuite.bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object EventBus {
    private val receivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<Handler.Callback>>()

    @JvmField
    val eventBusMainThread = Handler(Looper.getMainLooper()) { msg -> receivers[msg.what]?.any { it.handleMessage(msg) } ?: false }

    @JvmStatic
    fun registerReceiver(what: Int, callback: Handler.Callback) {
        receivers.computeIfAbsent(what) { CopyOnWriteArrayList() }.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterReceiver(what: Int, callback: Handler.Callback) {
        receivers[what]?.remove(callback)
    }

    @JvmStatic
    fun hasReceivers(what: Int) = receivers[what]?.isNotEmpty() == true
}
