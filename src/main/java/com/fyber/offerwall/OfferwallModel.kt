/*
 * Drives the offerwall screen. Observers are notified when loading starts, when offers arrive, and
 * after the stored offers are handed to the service for display.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.ActivityProvider
import com.offerwall.sdk.OfferwallService

/** The offerwall screen: primary requests offers from the service, secondary shows them. */
class OfferwallModel(private val activityProvider: ActivityProvider) : ObservableAdController() {
    @JvmField
    var hasContent = false
    private var offers = emptyList<String>()

    fun primaryAction() {
        isLoading = true
        notifyObservers()
        // The service's callback is posted to the main thread through executor before any state
        // changes.
        OfferwallService.requestOffers { result ->
            executor.execute {
                offers = result
                hasContent = result.isNotEmpty()
                if (!hasContent) handleErrorMessage("No offers available")
                isLoading = false
                notifyObservers()
            }
        }
    }

    fun secondaryAction() {
        // With no foreground activity nothing is shown, but hasContent is still cleared.
        activityProvider.foregroundActivity?.let { OfferwallService.show(it, offers) }
        hasContent = false
        notifyObservers()
    }
}
