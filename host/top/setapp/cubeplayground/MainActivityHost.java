// The start command's host: Robolectric stands in for the device and runs MainActivity, with the stand-in servers
// from stubs/ running, playing a user who accepts the consent dialog; it prints what the app logs.
package top.setapp.cubeplayground;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.adcolony.rtb.BidEndpoint;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.stub.MediateStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHost {
    /** Runs the app until the interstitial has closed or timeoutMs passes; returns the app's log lines. */
    public static List<String> run(long timeoutMs, boolean print) throws InterruptedException {
        // Both handlers are started before setup() builds the activity, so they are up before the
        // app makes any request.
        MediateStandIn.start(RuntimeEnvironment.getApplication().getString(R.string.fb_endpoint_url));
        BidEndpoint.INSTANCE.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> lines = new ArrayList<>();
        // Bounded by wall-clock time, because idleFor advances only the looper's clock and never
        // ends the loop by itself.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            // Robolectric's paused main looper runs posted work only when idled; each pass runs 50
            // ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                if (print) System.out.println("[host] consent dialog shown: accept");
                // The positive button dismisses the dialog, so later passes find it no longer
                // showing and do not click again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.TAG);
            // Starts at lines.size(), so only messages not copied in earlier passes are added and
            // printed.
            for (int i = lines.size(); i < logs.size(); i++) {
                lines.add(logs.get(i).msg);
                if (print) System.out.println("[app] " + logs.get(i).msg);
            }
            // Matches the whole message exactly; any other wording runs on until the timeout.
            if (lines.contains("Interstitial closed")) break;
            // Gives background threads real time to progress between idles.
            Thread.sleep(50);
        }
        return lines;
    }

    @Test
    public void start() throws InterruptedException {
        run(60_000, true);
    }
}
