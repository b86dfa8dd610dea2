/*
 * Acts on response headers after mediation. processHeaders parses them into a HeaderConfig and
 * then may turn on debug logging, register a test device id with the ad adapter, and schedule the
 * debug suite. Scheduling captures the foreground activity, waits the delay on the scheduled
 * executor, then hands the launch to the task executor. Two atomic flags limit device id
 * registration and suite scheduling to once per instance.
 */
package com.fyber.offerwall;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.fyber.fairbid.internal.ActivityProvider;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.mediation.adapter.gam.GAMAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PostMediateActions {
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;
    public final ActivityProvider activityProvider;
    public final DebugSuiteLauncher launcher;
    /**
     * Nothing in this class resets it, so after the first schedule every later scheduleDebugSuite
     * call is ignored.
     */
    public final AtomicBoolean suiteScheduled = new AtomicBoolean(false);
    /**
     * Set only when a device id is registered, so a response without that header leaves it false,
     * and a later response that carries one still gets through.
     */
    public final AtomicBoolean headersProcessed = new AtomicBoolean(false);

    public PostMediateActions(TaskExecutor executor, ScheduledThreadPoolExecutor scheduler, ContextReference activityProvider, DebugSuiteLauncher launcher) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.activityProvider = activityProvider;
        this.launcher = launcher;
    }

    public final void processHeaders(Map<String, List<String>> headers) {
        try {
            HeaderConfig config = HeaderConfig.parse(headers);

            // Turned on when the header is present or when verbose logging is enabled for the tag;
            // nothing here turns it off.
            if (config.debugLogging || Log.isLoggable("FairBid", Log.VERBOSE)) {
                Logger.setDebugLogging(true);
                DebugState.enabled = true;
            }

            // only process the admobTestDeviceIds header if it's not null and if it's only processed for the first time
            if (config.admobTestDeviceId != null && headersProcessed.compareAndSet(false, true)) {
                GAMAdapter.Companion.addTestDeviceId(config.admobTestDeviceId);
            }

            if (config.showDebugSuiteDelayHeader) {
                // value specified from showMediationDebugSuiteDelay header, or 5 seconds (default value)
                int delay = config.debugSuiteDelay >= 0 ? config.debugSuiteDelay : 5;

                // The header's presence alone triggers the suite. An unparsable value leaves
                // debugSuiteDelay at -1, so the 5 second default applies.
                scheduleDebugSuite(delay, DebugTrigger.DEBUG_HEADERS);
            } else if (Log.isLoggable("FairBidTestSuite", Log.VERBOSE)) {
                // In this branch the delay header is absent, so debugSuiteDelay is -1 and the
                // delay is 5 seconds.
                int delay = config.debugSuiteDelay >= 0 ? config.debugSuiteDelay : 5;

                scheduleDebugSuite(delay, DebugTrigger.ADB_SETPROP);
            }
        } catch (Exception e) {
            // Any failure while parsing or scheduling is logged and swallowed, so the caller sees
            // no exception.
            Logger.debug("Exception in PostMediateActions", e);
        }
    }

    public final void scheduleDebugSuite(int delaySeconds, DebugTrigger trigger) {
        Activity activity = activityProvider.getForegroundActivity();
        // With no foreground activity, nothing is scheduled and the flag stays false, so a later
        // call can still try.
        if (activity != null && suiteScheduled.compareAndSet(false, true)) {
            scheduler.schedule(() -> submitStart(activity, trigger), delaySeconds, TimeUnit.SECONDS);
        }
    }

    private void submitStart(Activity activity, DebugTrigger trigger) {
        executor.execute(() -> startDebugSuite(activity, trigger));
    }

    private void startDebugSuite(Activity activity, DebugTrigger trigger) {
        launcher.launch(activity, trigger);
    }

    public static final class HeaderConfig {
        /**
         * Returned for null or empty headers: both flags off, a delay of -1 for unset, and no
         * device id.
         */
        public static final HeaderConfig EMPTY = new HeaderConfig(false, false, -1, null);

        public final boolean debugLogging;
        public final boolean showDebugSuiteDelayHeader;
        public final int debugSuiteDelay;
        public final String admobTestDeviceId;

        public HeaderConfig(boolean debugLogging,
                     boolean showDebugSuiteDelayHeader,
                     int debugSuiteDelay,
                     String admobTestDeviceId) {
            this.debugLogging = debugLogging;
            this.showDebugSuiteDelayHeader = showDebugSuiteDelayHeader;
            this.debugSuiteDelay = debugSuiteDelay;
            this.admobTestDeviceId = admobTestDeviceId;
        }

        public static HeaderConfig parse(Map<String, List<String>> headers) {
            if (headers == null || headers.isEmpty()) {
                return EMPTY;
            }

            // These flags depend only on whether the key exists, so a debugLogging header with any
            // value counts as on.
            boolean debugLoggingHeaderFound = headers.containsKey("debugLogging");
            boolean showDebugSuiteDelayHeaderFound = headers.containsKey("showMediationDebugSuiteDelay");
            int delayValue = -1;
            String admobTestDeviceId = null;

            String showDebugSuiteDelayHeaderKey = "showMediationDebugSuiteDelay";
            List<String> showDebugSuiteDelayHeader = headers.get(showDebugSuiteDelayHeaderKey);
            if (showDebugSuiteDelayHeader != null && !showDebugSuiteDelayHeader.isEmpty()) {
                try {
                    // Only the first value is read: ["10"] gives 10, while ["abc"] keeps -1 and
                    // logs the values joined with ';'.
                    delayValue = Integer.parseInt(showDebugSuiteDelayHeader.get(0));
                    Logger.debug(showDebugSuiteDelayHeaderKey + " header found, delaying debug suite by " +
                            delayValue + " seconds");
                } catch (NumberFormatException e) {
                    Logger.debug("Invalid value for " + showDebugSuiteDelayHeaderKey + ": " + TextUtils.join(";", showDebugSuiteDelayHeader));
                }
            }

            String admobTestDeviceIdsHeaderKey = "admobTestDeviceIds";
            List<String> admobTestDeviceIdsHeader = headers.get(admobTestDeviceIdsHeaderKey);

            if (admobTestDeviceIdsHeader != null && !admobTestDeviceIdsHeader.isEmpty()) {
                // Only the first listed id is kept, even when the header has several values.
                admobTestDeviceId = admobTestDeviceIdsHeader.get(0);
                Logger.debug(admobTestDeviceIdsHeaderKey + " header found, adding test devices id for AdMob - " +
                        admobTestDeviceId);
            }

            return new HeaderConfig(debugLoggingHeaderFound, showDebugSuiteDelayHeaderFound, delayValue, admobTestDeviceId);
        }
    }
}
