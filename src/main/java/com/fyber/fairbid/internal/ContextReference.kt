/*
 * Keeps a weak reference to the last resumed activity and clears it when that same activity
 * pauses. As a result, getForegroundActivity returns null between a pause and the next resume, and
 * the reference does not keep the activity alive.
 */
package com.fyber.fairbid.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Tracks the resumed activity, as lifecycle callbacks registered with the Application. */
class ContextReference : ActivityProvider, Application.ActivityLifecycleCallbacks {
    @Volatile
    private var resumed: WeakReference<Activity>? = null

    override fun getForegroundActivity(): Activity? = resumed?.get()

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Only a pause of the tracked activity clears it: if B resumes before A's pause arrives,
        // A's pause leaves B in place.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
