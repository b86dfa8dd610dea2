/*
 * Drives one banner placement from loading through to display. showBanner clears any earlier
 * banner, marks the controller as loading and asks the adapter binding to load with size and
 * container options. A successful fetch waits for the first display event, which onDisplayResult
 * handles. A failed fetch clears the loading flag and either posts a no-fill bus message or goes
 * to handleFailure. Every flag change is followed by notifyObservers, so observers see isLoading,
 * isShowing and the stored banner together.
 */
package com.fyber.offerwall

import android.view.ViewGroup
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class BannerAdController(placementData: PlacementData, adapterBinding: AdapterBinding) :
    ObservableAdController(placementData, adapterBinding) {

    /**
     * Holds the banner from the last successful display. Only onDisplayResult sets it, and
     * destroyBanner clears it.
     */
    @JvmField
    var banner: BannerWrapper? = null

    fun showBanner(container: ViewGroup) {
        banner?.destroyBanner(true)
        isLoading = true
        notifyObservers()

        InternalBannerOptions().apply {
            // MREC specs load at the fixed MREC size, and every other spec loads as SMART.
            if (placementData.bannerSpec.isMrec) {
                setBannerSize(BannerSize.MREC)
            } else {
                setBannerSize(BannerSize.SMART)
            }
            setAdaptive(true)
            setContainer(container)
        }.run {
            adapterBinding.load(placementData, this)
                    .addListener({ result, error -> onFetchResult(result, error) }, executor)
        }
    }

    private fun onFetchResult(result: FetchResult?, error: Throwable?) {
        if (result != null) {
            if (result.isSuccess) {
                // A successful fetch does not end loading. isLoading stays true until
                // onDisplayResult handles the first display event.
                adapterBinding.displayStream(placementData)
                    .displayEventStream.firstEventFuture
                    .addListener({ displayResult, displayError -> onDisplayResult(displayResult, displayError) }, executor)
            } else {
                isLoading = false
                notifyObservers()
                result.fetchFailure.let { fetchFailure ->
                    if (fetchFailure != null) {
                        // A no-fill skips handleFailure and instead posts message code 10,
                        // carrying the instance id, on the main-thread event bus.
                        if (fetchFailure.errorType == RequestFailure.NO_FILL) {
                            with(EventBus.eventBusMainThread) {
                                val msg = this.obtainMessage(10)
                                msg.obj = placementData.instanceId
                                this.sendMessage(msg)
                            }
                        } else {
                            handleFailure(fetchFailure)
                        }
                    } else {
                        handleFailure(FetchFailure.UNKNOWN)
                    }
                }
            }
        } else if (error != null) {
            isLoading = false
            notifyObservers()
            handleFailure(FetchFailure.UNKNOWN)
        }
    }

    private fun onDisplayResult(displayResult: DisplayResult?, error: Throwable?) {
        if (displayResult != null) {
            if (displayResult.isSuccess) {
                val bannerWrapper = displayResult.bannerWrapper
                // The wrapper is stored before it is attached so destroyBanner can release it
                // later. A null wrapper on success is stored as null and nothing is attached.
                banner = bannerWrapper
                bannerWrapper?.onBannerAttachedToView()
                reportPlacementState(
                    Waterfall.FetchState.FILL,
                    placementData
                )
            } else {
                handleErrorMessage(displayResult.errorMessage)
                reportPlacementState(
                    Waterfall.FetchState.NO_FILL,
                    placementData
                )
            }
        } else {
            handleErrorMessage(error!!.message)
            reportPlacementState(
                Waterfall.FetchState.ADAPTER_ERROR,
                placementData
            )
        }
        isLoading = false
        notifyObservers()
    }

    /**
     * Releases the stored banner, optionally reports the destroy to the adapter binding, then
     * resets the view flags. With no banner stored, only the flags are reset and observers are
     * notified.
     */
    fun destroyBanner(reportDestroy: Boolean) {
        banner?.apply {
            destroyBanner(true)

            if (reportDestroy) {
                adapterBinding.reportDestroyEvent(placementData)
            }
        }
        banner = null
        isShowing = false
        isLoading = false
        notifyObservers()
    }
}
