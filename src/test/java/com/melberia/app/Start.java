/*
 * Runs the app in Robolectric for a fixed time and prints what a user would see: each new URL the
 * WebView loads, and the title and text of each dialog, once per dialog. System properties choose
 * the launching intent, the network state and the running time.
 */
package com.melberia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would, with Robolectric as the host: `mvn -q test -Dtest=Start`
 * (-Dstart.url=... for a link, -Dstart.offline=true without a network). Prints each page the
 * WebView loads and each dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // start.offline defaults to false, so the network counts as up unless asked otherwise.
        Host.online(!Boolean.getBoolean("start.offline"));
        String url = System.getProperty("start.url");
        // An empty start.url is treated as absent and opens the app as from the launcher.
        Intent tap = url == null || url.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        a.onWindowFocusChanged(true);

        String last = null;
        List<Dialog> seen = new ArrayList<>();
        // Runs for start.seconds, 8 by default, polling every 100 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = shadowOf(a.web).getLastLoadedUrl();
            // Only changes are printed, so the same page loaded twice in a row is shown once.
            if (now != null && !now.equals(last)) System.out.println("page: " + (last = now));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (seen.contains(d)) continue;
                seen.add(d);
                System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle());
                CharSequence text = shadowOf((AlertDialog) d).getMessage();
                // A dialog built with a TextView view instead of a message has its text read from
                // that view; continuation lines are indented under the title.
                if ((text == null || text.length() == 0) && shadowOf((AlertDialog) d).getView() instanceof TextView)
                    text = ((TextView) shadowOf((AlertDialog) d).getView()).getText();
                if (text != null) System.out.println("  " + text.toString().replace("\n", "\n  "));
            }
            Thread.sleep(100);
        }
    }
}
