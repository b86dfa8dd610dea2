/*
 * Turns activity lifecycle callbacks into pause and resume events for PauseSignal listeners. When
 * an activity pauses, a pause message is posted to a main-looper handler to fire after
 * pauseDelayMillis. If an activity resumes before it fires, the message is removed and no pause
 * happens, so quick switches between activities do not pause listeners. The atomic isPaused flag
 * makes each real state change notify the listeners once.
 */
package com.fyber.offerwall;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

/**
 * A {@link com.fyber.fairbid.common.concurrency.PauseSignal} implementation that automatically
 * pauses and resumes its listeners based on {@linkplain Activity Activity lifecycle}.
 */
public class PauseLifecycleSignal extends PauseSignal
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Message code for the delayed pause; handlePauseMessage claims only this code and returns
     * false for any other.
     */
    private static final int MESSAGE_PAUSE = 123;

    public final Handler pauseHandler;
    public final int pauseDelayMillis;

    /**
     * Creates a new instance initialized with the given name.
     *
     * @param pauseDelayMillis how long should the pauses get delayed in milliseconds.
     * @param name             the name of the signal, used in log messages.
     */
    public PauseLifecycleSignal(int pauseDelayMillis, String name) {
        super(name);

        this.pauseDelayMillis = pauseDelayMillis;

        // Bound to the main looper, so the pause handling and the listeners' onPause calls run on
        // the main thread.
        pauseHandler = new Handler(Looper.getMainLooper(), this::handlePauseMessage);
    }

    private boolean handlePauseMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_PAUSE:
                // Only the change from running to paused records timestamps and notifies; a pause
                // message that fires while already paused does nothing.
                if (isPaused.compareAndSet(false, true)) {
                    Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is pausing...", name));
                    lastStateChangeMillis = pauseStartMillis = System.currentTimeMillis();

                    for (PauseSignal.Listener pauseSignalListener : listeners) {
                        pauseSignalListener.onPause(this);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityStarted(Activity activity) {}

    @Override
    public final void onActivityResumed(Activity activity) {
        // Cancels a pending pause first: with a 500 ms delay and a resume 200 ms after the pause,
        // the listeners see neither event.
        pauseHandler.removeMessages(MESSAGE_PAUSE);
        if (isPaused.compareAndSet(true, false)) {
            lastStateChangeMillis = System.currentTimeMillis();
            Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is resuming after %dms",
                    name,
                    isPaused.get() ? System.currentTimeMillis() - pauseStartMillis : lastStateChangeMillis - pauseStartMillis));
            for (PauseSignal.Listener pauseSignalListener : listeners) {
                pauseSignalListener.onResume(this);
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Keeps at most one pause pending, so a second pause callback while one is queued, or
        // while already paused, does not push the delay back.
        if (!pauseHandler.hasMessages(MESSAGE_PAUSE) && !isPaused.get()) {
            pauseHandler.sendEmptyMessageDelayed(MESSAGE_PAUSE, pauseDelayMillis);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {}
}
