/*
 * Supplies the foreground activity; ContextReference returns null when no activity is resumed.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;

public interface ActivityProvider {
    Activity getForegroundActivity();
}
