// Stand-in for the offerwall service: answers offer requests on its own thread and shows the offers in a dialog.
package com.offerwall.sdk

import android.app.Activity
import android.app.AlertDialog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object OfferwallService {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "offerwall").apply { isDaemon = true } }
    private val available = listOf("Reach level 10 in a game: 500 coins", "Answer a survey: 120 coins", "Watch a video: 20 coins")

    /** Answers after 300 ms with the offers available now. */
    fun requestOffers(onResult: (List<String>) -> Unit) {
        worker.schedule({ onResult(available) }, 300, TimeUnit.MILLISECONDS)
    }

    fun show(activity: Activity, offers: List<String>): AlertDialog = AlertDialog.Builder(activity)
        .setTitle("Offerwall").setItems(offers.toTypedArray(), null).setPositiveButton("Close", null).show()
}
