/*
 * A pause flag, two timestamps and a listener set, all public. The class only stores them; every
 * state change and every onPause or onResume call comes from code holding the signal.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/** Paused/resumed state; background work listens to stop while the app is away. */
public class PauseSignal {
    public final String name;
    public final AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Copy-on-write, so listeners can be added while another thread iterates over the set, and
     * adding the same listener twice keeps it once.
     */
    public final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    public long lastStateChangeMillis;
    public long pauseStartMillis;

    public PauseSignal(String name) {
        this.name = name;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public interface Listener {
        void onPause(PauseSignal signal);

        void onResume(PauseSignal signal);
    }
}
