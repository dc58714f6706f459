/*
 * Checks the in-app updater: the update prompt, downloading an APK from a loopback server into the
 * share folder, the detour to the unknown-sources setting and the install intent once permission
 * is granted, plus snoozing, retry after a failed download and version comparison. shown polls the
 * main looper until a matching dialog appears, and click presses a button and runs the work it
 * posted.
 */
package com.melberia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * 300,000 zero bytes; only the content matters, compared byte for byte after the download.
     */
    static final byte[] APK = new byte[300_000];
    HttpServer server;
    String from;
    Application app;
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", x -> {
            boolean ok = x.getRequestURI().getPath().equals("/app/axis-2.1.apk");
            // Any other path under /app/ gets 404 with length -1, which sends no body.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? APK.length : -1);
            if (ok) x.getResponseBody().write(APK);
            x.close();
        });
        server.start();
        from = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Dialog texts are matched in English, so the default locale is fixed.
        Locale.setDefault(Locale.US);
        Host.online(true);
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = ctl.get();
    }

    @After public void tearDown() { server.stop(0); }

    /** The n-th dialog shown whose title and message hold this text, once it has been shown. */
    static AlertDialog shown(String text, int n) throws Exception {
        // Polls up to 200 times with 20 ms pauses, about 4 seconds, since the download runs off
        // the main thread; the count restarts on each pass, so n picks the n-th match among all
        // dialogs shown so far.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Dialog d : ShadowDialog.getShownDialogs())
                if ((shadowOf((AlertDialog) d).getTitle() + "\n" + shadowOf((AlertDialog) d).getMessage()).contains(text)
                        && ++seen == n) return (AlertDialog) d;
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + text);
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void anUpdateDownloadsAndGoesToTheInstallerOnceAllowed() throws Exception {
        a.updater.ask("2.1", from + "/app/axis-2.1.apk", "New games");
        // The prompt shows the offered version, the installed 2.0 and the notes; the positive
        // button starts the download.
        click(shown("Update available\nVersion 2.1 (you have 2.0)\n\nNew games", 1), DialogInterface.BUTTON_POSITIVE);
        shown("Downloading the update 2.1", 1);

        Intent settings = null;
        // Installs are not yet allowed, so once the file is saved the app opens the
        // unknown-sources settings screen instead of the installer.
        for (int i = 0; i < 200 && settings == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            settings = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertArrayEquals(APK, Files.readAllBytes(new File(ShareProvider.dir(app), "update-2.1.apk").toPath()));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming lets the activity see the granted permission and start the
        // installer for the saved file through the share provider's content URI.
        ctl.pause().resume();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.melberia.app.share/update-2.1.apk", install.getData().toString());
        assertEquals(Updater.APK_MIME, install.getType());
    }

    @Test public void laterSnoozesAndAFailedDownloadOffersRetry() throws Exception {
        a.updater.ask("2.5", from + "/app/axis-2.1.apk", "Snooze me");
        click(shown("Snooze me", 1), DialogInterface.BUTTON_NEGATIVE);
        // Later records a positive time under later_ plus the offered version.
        assertTrue(a.updater.prefs.getLong("later_2.5", 0) > 0);

        // An APK link in the page goes to the same downloader.
        shadowOf(a.web).getDownloadListener().onDownloadStart(from + "/app/gone.apk", "", "", "", 0);
        // The linked file is 404 on the server, so the download fails; retry shows a second
        // progress dialog and then fails again.
        click(shown("Download failed", 1), DialogInterface.BUTTON_POSITIVE);
        shown("Downloading the update", 2);
        shown("Download failed", 2);
    }

    @Test public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 10 beats 9; a missing part equals zero, and v2.1-beta
        // compares equal to 2.1.
        assertTrue(Updater.compare("2.10", "2.9") > 0);
        assertEquals(0, Updater.compare("2.0", "2"));
        assertEquals(0, Updater.compare("v2.1-beta", "2.1"));
        assertTrue(Updater.compare("1.9.9", "2.0") < 0);
    }
}
