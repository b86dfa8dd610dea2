/*
 * Shows a splash layout with a version label and a close button that finishes the host activity.
 * While resumed, it registers one callback with the event bus for two message codes and posts both
 * codes as delayed messages, with the delays taken from integer resources. The first code reveals
 * the progress group and the close button, and the second swaps the progress text for a
 * longer-wait message. onPause unregisters the callback and removes pending messages, so each
 * resume restarts both timers.
 */
package com.fyber.offerwall;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.bus.EventBus;

public final class SplashScreenFragment extends Fragment {

    /**
     * The same codes are used to register the callback and to post the delayed messages, so each
     * pair must stay equal.
     */
    private static final int MESSAGE_MIN_DURATION = 3;
    private static final int MESSAGE_EXTENDED_DURATION = 7;

    public final Handler.Callback messageCallback = this::onProgressMessage;

    private boolean onProgressMessage(Message message) {
        switch (message.what) {
            case MESSAGE_MIN_DURATION:
                getView().findViewById(R.id.progress_group).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.TestSuite_CloseImageButton).setVisibility(View.VISIBLE);
                // Returns false even for the codes it handles.
                return false;
            case MESSAGE_EXTENDED_DURATION:
                ((TextView) getView().findViewById(R.id.progress_message)).setText(R.string.fb_ts_configuration_fetching_extended);
                return false;
            default:
                return false;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fb_fragment_splash_screen, container, false);
        ((TextView) view.findViewById(R.id.sdk_version)).setText(getString(R.string.fb_ts_sdk_version, "3.43.0"));
        view.findViewById(R.id.TestSuite_CloseImageButton).setOnClickListener(this::onCloseClicked);
        return view;
    }

    @Override
    public final void onPause() {
        EventBus.unregisterReceiver(MESSAGE_MIN_DURATION, messageCallback);
        EventBus.unregisterReceiver(MESSAGE_EXTENDED_DURATION, messageCallback);
        EventBus.eventBusMainThread.removeMessages(MESSAGE_EXTENDED_DURATION);
        EventBus.eventBusMainThread.removeMessages(MESSAGE_MIN_DURATION);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventBus.registerReceiver(MESSAGE_MIN_DURATION, messageCallback);
        EventBus.registerReceiver(MESSAGE_EXTENDED_DURATION, messageCallback);
        // Delays come from resources: if the minimum duration resource held 1000, the progress
        // group and close button would appear one second after each resume.
        EventBus.eventBusMainThread.sendEmptyMessageDelayed(MESSAGE_MIN_DURATION, getResources().getInteger(R.integer.fb_splash_screen_min_duration));
        EventBus.eventBusMainThread.sendEmptyMessageDelayed(MESSAGE_EXTENDED_DURATION, getResources().getInteger(R.integer.fb_splash_screen_extended_duration));
    }

    private void onCloseClicked(View v) {
        getActivity().finish();
    }
}
