package com.melberia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String SITE = "https://www.arcade-portal.example";
    Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.US);
        Host.online(true);
    }

    static MainActivity launch(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static String loaded(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

    @Test public void launchOpensTheHomePageByLocaleOrTheInstalledGamesOffline() {
        assertEquals(SITE + "/?source=app", loaded(launch(new Intent(Intent.ACTION_MAIN))));
        Locale.setDefault(Locale.CHINA);
        assertEquals(SITE + "/zh/?source=app", loaded(launch(new Intent(Intent.ACTION_MAIN))));
        Host.online(false);
        assertEquals(SITE + "/__app/offline", loaded(launch(new Intent(Intent.ACTION_MAIN))));
    }

    @Test public void deepLinksOpenTheirPageAtStartAndOnNewIntent() {
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xykao://launch?slug=snake&room=ab12c")));
        assertEquals(SITE + "/g/snake?source=app_install&room=AB12C", loaded(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xykao://launch?path=/zh/g/tetris")));
        assertEquals(SITE + "/zh/g/tetris?source=app_install", loaded(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/g/pong")));
        assertEquals(SITE + "/g/pong", loaded(a));
        MainActivity bad = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xykao://launch?path=/../etc")));
        assertEquals(SITE + "/?source=app", loaded(bad));
    }

    @Test public void deferredTargetKeepsToTheWhitelist() {
        assertEquals(SITE + "/g/snake?source=app_install", Deferred.target("/g/../x", "snake", "abc"));
        assertEquals(SITE + "/a/b.html?source=app_install&room=X1Y2Z", Deferred.target("/a/b.html", null, "x1y2z"));
        assertNull(Deferred.target("https://evil.example/", "Snake", null));
        assertNull(Deferred.target(Uri.parse("https://launch?slug=snake")));
    }

    @Test public void deferredLinkFromTheClipboardOpensOncePerInstall() {
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("", "xykao://launch?slug=snake"));
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        a.onWindowFocusChanged(true);
        assertEquals(SITE + "/g/snake?source=app_install", loaded(a));
        assertFalse(cb.hasPrimaryClip() && cb.getPrimaryClip().getItemAt(0).getText().length() > 0);

        cb.setPrimaryClip(ClipData.newPlainText("", "xykao://launch?slug=pong"));
        MainActivity again = launch(new Intent(Intent.ACTION_MAIN));
        again.onWindowFocusChanged(true);
        assertEquals(SITE + "/?source=app", loaded(again));
    }

    @Test public void siteLinksStayAndOtherLinksOpenOutside() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(a.web, Host.req(SITE + "/g/snake", true)));
        assertTrue(c.shouldOverrideUrlLoading(a.web, Host.req("https://maps.example/x", true)));
        assertEquals(Uri.parse("https://maps.example/x"), shadowOf(app).getNextStartedActivity().getData());
        // Another host's iframe neither loads nor opens outside.
        assertTrue(c.shouldOverrideUrlLoading(a.web, Host.req("https://ads.example/frame", false)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // window.open: the site loads in the WebView, other hosts open outside.
        for (String url : new String[]{SITE + "/g/pong", "https://other.example/"}) {
            WebView.WebViewTransport t = a.web.new WebViewTransport();
            Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, t);
            shadowOf(a.web).getWebChromeClient().onCreateWindow(a.web, false, true, m);
            WebView w = t.getWebView();
            assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, Host.req(url, true)));
        }
        assertEquals(SITE + "/g/pong", loaded(a));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test public void fullScreenTakesThePagesOrientationAndBackTwiceLeavesIt() throws Exception {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.js(a, "orient", "landscape");
        boolean[] hidden = {false};
        shadowOf(a.web).getWebChromeClient().onShowCustomView(new View(a), () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.web.getVisibility());

        a.onBackPressed();
        assertNotNull(a.fullscreen);
        a.onBackPressed();
        assertNull(a.fullscreen);
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());

        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        Host.js(a, "inGame", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    }

    @Test public void shareImageHandsAReadOnlyPngToTheShareSheet() throws Exception {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Host.js(a, "shareImage", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "My score");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.melberia.app.share/score.png", uri.toString());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        Files.write(new File(ShareProvider.dir(app), "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        for (String bad : new String[]{"notes.txt", "Score.png", "..png", "missing.png"}) {
            try {
                app.getContentResolver().openInputStream(Uri.parse("content://com.melberia.app.share/" + bad));
                fail(bad);
            } catch (FileNotFoundException expected) { }
        }
    }

    @Test public void sitePagesAreReportedOnceAsScreensAndGamePagesAsOpenGame() throws Exception {
        app.getSharedPreferences("consent", 0).edit().putInt("privacy", Consent.VERSION).commit();
        app.onCreate();
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        for (String url : new String[]{SITE + "/zh/g/snake?x=1", SITE + "/zh/g/snake", SITE + "/arcade/tetris.html",
                SITE + "/__app/offline", "https://other.example/g/pong", SITE + "/"}) {
            c.onPageFinished(a.web, url);
        }
        List<String> seen = new ArrayList<>();
        for (JSONObject e : Host.events(app)) {
            if (e.has("props")) seen.add(e.getString("name") + " " + e.getJSONObject("props").getString("game"));
            else if (e.getString("type").equals("screen_view")) seen.add(e.getString("screen"));
        }
        assertEquals(List.of("/zh/g/snake", "open_game snake", "/arcade/tetris.html", "open_game tetris", "/"), seen);
    }

    @Test public void networkChangesReachTheWebViewUntilDestroy() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        List<Boolean> seen = new ArrayList<>();
        a.web = new WebView(a) {
            @Override public void setNetworkAvailable(boolean up) { seen.add(up); }
        };
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Host.online(false);
        cb.onLost(null);
        cb.onAvailable(null);
        assertEquals(List.of(false, true), seen);
        ctl.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
