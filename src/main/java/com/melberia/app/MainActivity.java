/*
 * Hosts the website in one full-window WebView and serves the app's own /__app/ pages, along with
 * installed game files, from local storage. onCreate sets up the WebView settings and a script
 * bridge named App. It also installs a WebViewClient that keeps navigation on the site's hosts,
 * answers requests through intercept() and swaps in the local offline pages on errors or when
 * offline, plus a WebChromeClient for popups and HTML5 fullscreen. Page-load callbacks and bridge
 * calls write shared fields such as mainUrl, localPage, localPlay, inGame, fullscreen and
 * gameOrientation, which Back handling, orientation and score recording then read. Installs, the
 * key fetch and the deferred-link lookup run on the single-thread io executor, and bridge calls
 * that touch views are posted to the UI thread.
 */
package com.melberia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.nordedex.analytics.Nordedex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The whole app: one WebView over the site, with installed games playable offline. */
public class MainActivity extends Activity {

    /**
     * Base of every local address; intercept() recognises local pages through ours() and local(),
     * so the /__app/ paths built from this must keep the /__app/ prefix.
     */
    static final String ORIGIN = "https://www.arcade-portal.example";
    /**
     * home() chooses between this and HOME_ZH by the device language.
     */
    static final String HOME = ORIGIN + "/?source=app";
    static final String HOME_ZH = ORIGIN + "/zh/?source=app";
    static final String OFFLINE = ORIGIN + "/__app/offline"; // served locally by intercept()

    WebView web;
    FrameLayout root;
    View fullscreen;
    WebChromeClient.CustomViewCallback fullscreenDone;
    String gameOrientation = "";
    /**
     * The last http(s) page outside /__app/ that began loading; the bridge's retry() reloads it,
     * so a retry from a local page never reloads that local page.
     */
    String lastUrl = HOME;
    /**
     * Created in onCreate before the download listener, which hands APK downloads to it.
     */
    Updater updater;

    OfflineStore store;
    ScoreQueue queue;
    /**
     * Single thread, so installs, the queue's key fetch and the deferred server lookup run one at
     * a time in the order submitted; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    // The URL of the main frame's current page. Volatile: it is read from the request thread.
    volatile String mainUrl = "";
    /**
     * Set in onPageStarted; while true, intercept() answers GETs from installed files even when
     * the device is online.
     */
    volatile boolean localPage = false;   // mainUrl is one of our own pages
    /**
     * Set only by the bridge's localPlay() and cleared when a page other than /__app/play starts
     * loading; while set, Back needs a double press.
     */
    boolean localPlay = false;            // an offline game is now on screen
    /**
     * Holds a path, not a full URL, so reloading the same page or changing only its query sends no
     * second screen view.
     */
    String lastScreen = "";               // de-dupes screen views
    /**
     * Set when the launch intent carried a link, or after the first focus attempt, so
     * onWindowFocusChanged runs the deferred lookup at most once per activity instance.
     */
    boolean deferredDone = false;
    boolean inGame = false;               // a game is running in the page
    /**
     * Uptime in milliseconds of the first, warning Back press; reset to 0 after the second press.
     */
    long backAt = 0;                      // double-back to leave a game
    ConnectivityManager.NetworkCallback netCallback; // unregistered at destroy

    /**
     * Builds the view tree, the bridge and both clients before the first load, so every request
     * from the first page already goes through intercept() and can reach the bridge.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before setContentView below, because the platform rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web = new WebView(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0F1020);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pad the content clear of the system bars, the display cutout and the keyboard.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, bo;
            // On API 30 and later, the union of bar, cutout and keyboard insets is read in one
            // call; earlier releases use the system-window insets instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                l = s.left; t = s.top; r = s.right; bo = s.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                bo = insets.getSystemWindowInsetBottom();
            }
            // Padding the root keeps the WebView inside the safe area; returning the insets
            // unconsumed leaves them available to child views.
            v.setPadding(l, t, r, bo);
            return insets;
        });
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // games with sound just work
        // Both multiple-window settings are needed for onCreateWindow below to be called for
        // target=_blank links and window.open.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // The suffix marks requests as coming from the app; onWindowFocusChanged later reads this
        // same full string and sends it to the deferred server lookup.
        s.setUserAgentString(s.getUserAgentString() + " MelbeRiaApp/2.0 PortalAndroidApp/2.0");

        // Persist cookies and accept third-party ones.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it applies only to this one.
        cm.setAcceptThirdPartyCookies(web, true);

        // Installed games and queued offline scores live under files/offline.
        File storeDir = new File(getFilesDir(), "offline");
        // Created before the bridge and the first load, because bridge calls and intercept() use
        // the store and the queue from the very first page.
        store = new OfflineStore(storeDir);
        queue = new ScoreQueue(new File(storeDir, "queue"));
        // Exposed to page scripts as window.App. Its methods run on a WebView background thread,
        // not the UI thread, so the ones that touch views or view-owned fields post their work
        // with runOnUiThread.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void inGame(boolean v) { runOnUiThread(() -> inGame = v); }

            @JavascriptInterface
            public void orient(String o) {
                // The orientation is stored now but applied only in fullscreen or when cleared;
                // applyOrientation gives UNSPECIFIED outside fullscreen anyway. For example,
                // "landscape" sent before fullscreen is kept and takes effect when
                // onShowCustomView calls applyOrientation.
                runOnUiThread(() -> {
                    gameOrientation = o == null ? "" : o;
                    if (fullscreen != null || gameOrientation.isEmpty()) applyOrientation();
                });
            }

            @JavascriptInterface
            public void retry() { runOnUiThread(() -> web.loadUrl(lastUrl)); }

            @JavascriptInterface
            public String offlineInfo() {
                // Same shape as offlineList but carries store.versions() in place of store.list();
                // any exception yields "{}", so the caller still gets a JSON object.
                try {
                    // {games:[...], online:bool, pending:int}
                    JSONObject o = new JSONObject();
                    o.put("games", store.versions());
                    o.put("online", online());
                    o.put("pending", queue.count());
                    return o.toString();
                } catch (Exception e) { return "{}"; }
            }

            /** The installed games, with the online state and the pending count. */
            @JavascriptInterface
            public String offlineList() {
                try {
                    JSONObject o = new JSONObject();
                    o.put("games", store.list());
                    o.put("online", online());
                    o.put("pending", queue.count());
                    return o.toString();
                } catch (Exception e) { return "{}"; }
            }

            /** One installed game's full record, or the literal "null". */
            @JavascriptInterface
            public String offlineGame(long id) {
                JSONObject g = store.game(id);
                // A missing game becomes the text null, which a script can parse the same way as a
                // found record.
                return g == null ? "null" : g.toString();
            }

            /** Installs a game. Payload: {game, sdk, quiet}. */
            @JavascriptInterface
            public void offlineSave(String json) {
                // Malformed JSON or a missing game object is dropped silently, and the page then
                // gets no state callback; a missing sdk array is passed on as null and a missing
                // quiet flag as false.
                try {
                    JSONObject p = new JSONObject(json);
                    saveGame(p.getJSONObject("game"), p.optJSONArray("sdk"),
                             p.optBoolean("quiet"));
                } catch (Exception ignored) { }
            }

            /** Removes an installed game. */
            @JavascriptInterface
            public void offlineDelete(long id) { store.delete(id); }

            /** Opens the list of installed games. */
            @JavascriptInterface
            public void openOffline() { runOnUiThread(() -> web.loadUrl(OFFLINE)); }

            /** The home page when online, otherwise the list of installed games. */
            @JavascriptInterface
            public void goHome() {
                // online() is checked when the posted task runs, not when the page calls.
                runOnUiThread(() -> web.loadUrl(online() ? home() : OFFLINE));
            }

            /** Only counts for the game actually on screen. */
            @JavascriptInterface
            public void offlineScore(long id, String game, String difficulty, String score) {
                // playing() compares against the current main page, so for example id 42 records
                // only while /__app/play?id=42 is showing; calls from any other page are dropped.
                if (!playing(id)) return;
                queue.addScore(id, game, difficulty, score, System.currentTimeMillis());
            }

            @JavascriptInterface
            public void offlinePlay(long id, int seconds) {
                if (!playing(id)) return;
                // The start time is back-dated by the reported seconds: now 1,000,000 ms and 90
                // seconds gives a start of 910,000 ms. The long literal keeps the multiplication
                // from overflowing int.
                queue.addPlay(id, System.currentTimeMillis() - seconds * 1000L, seconds);
            }

            @JavascriptInterface
            public String offlinePending() { return queue.pending(System.currentTimeMillis()); }

            @JavascriptInterface
            public void offlineDone(String triple) { queue.done(triple); }

            /**
             * An installed game wants the whole display: immersive mode and, if asked,
             * a fixed orientation. Honoured only while mainUrl is one of our local pages.
             */
            @JavascriptInterface
            public void localPlay(String mode) {
                runOnUiThread(() -> {
                    // Checked on the UI thread when the task runs, against the page then on
                    // screen; a request while a remote page is showing changes nothing.
                    if (!local(Uri.parse(mainUrl))) return;
                    localPlay = true;
                    immersive(true);
                    int o;
                    if ("landscape".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    else if ("portrait".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    else o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    // The orientation is set directly here, not through applyOrientation;
                    // onPageStarted later undoes it by calling applyOrientation once the player
                    // page is left.
                    setRequestedOrientation(o);
                });
            }

            /** Shares a PNG data URL as a picture. */
            @JavascriptInterface
            public void shareImage(String dataUrl, String caption) { share(dataUrl, caption); }
        }, "App");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                String scheme = u.getScheme();
                // http and https on the site's hosts load in place; other hosts and any other
                // scheme never load here.
                if (("https".equals(scheme) || "http".equals(scheme)) && ours(u)) {
                    return false; // stay in the WebView
                }
                // Other hosts' subframes don't load: the App bridge would be reachable from them.
                if (!req.isForMainFrame()) return true;
                // A main-frame link elsewhere is handed to another app and the WebView stays on
                // its current page.
                openOutside(u);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written here and read by intercept() on the request thread and by playing() and
                // localPlay() on the UI thread.
                mainUrl = url == null ? "" : url;
                inGame = false;   // a new page is never mid-game
                localPage = local(Uri.parse(mainUrl));
                // Local pages and non-http URLs are excluded, so lastUrl always names a remote
                // page.
                if (url != null && url.startsWith("http") && !localPage) lastUrl = url;
                // Leaving the offline player ends its fullscreen.
                if (localPlay && !mainUrl.contains("/__app/play")) {
                    localPlay = false;
                    immersive(false);
                    // Gives UNSPECIFIED unless HTML5 fullscreen is still up, releasing the fixed
                    // orientation that localPlay set.
                    applyOrientation();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                try {
                    // Runs on a WebView worker thread; any throwable, such as a missing asset or a
                    // non-numeric cover id, returns null so the network answers the request.
                    return intercept(req);
                } catch (Throwable e) {
                    return null; // a missed interception means the network answers
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The site's own "Offline" page while we have no connection: show ours instead.
                Uri u = url == null ? null : Uri.parse(url);
                // The site page is recognised only when the page is on the site's hosts, is not
                // local, the device is offline and the title is exactly Offline; only a page left
                // in place is counted as a screen view.
                if (u != null && url.startsWith("http")
                        && ours(u) && !local(u) && !online()
                        && "Offline".equals(view.getTitle())) {
                    // offlineFor opens the installed game for this path if there is one, otherwise
                    // the list.
                    view.loadUrl(offlineFor(u));
                } else {
                    screen(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures on non-local pages redirect. Errors from subresources
                // and from /__app/ pages are ignored, so a failing local page is not reloaded over
                // and over.
                if (!req.isForMainFrame() || local(req.getUrl())) return;
                view.loadUrl(offlineFor(req.getUrl()));
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // target=_blank / window.open
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
                // A throwaway WebView receives the new window only to learn its first navigation.
                // Site URLs then load in the main WebView, others open in another app, and the
                // temporary view is destroyed.
                WebView temp = new WebView(MainActivity.this);
                temp.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        Uri u = r.getUrl();
                        if (ours(u)) web.loadUrl(u.toString()); else openOutside(u);
                        v.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(temp);
                msg.sendToTarget();
                return true;
            }

            // HTML5 fullscreen (video, some games): cover the window and hide the system bars.
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // Kept so onHideCustomView can tell the WebView the custom view is gone.
                fullscreenDone = cb;
                FrameLayout f = new FrameLayout(MainActivity.this);
                f.setBackgroundColor(Color.BLACK);
                view.setBackgroundColor(Color.BLACK);
                f.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Keep the content inside the display cutout's safe area.
                f.setOnApplyWindowInsetsListener((v, insets) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets s = insets.getInsets(WindowInsets.Type.displayCutout());
                        v.setPadding(s.left, s.top, s.right, s.bottom);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                        DisplayCutout dc = insets.getDisplayCutout();
                        v.setPadding(dc.getSafeInsetLeft(), dc.getSafeInsetTop(),
                            dc.getSafeInsetRight(), dc.getSafeInsetBottom());
                    }
                    return insets;
                });
                // Set before applyOrientation below, so an orientation the page stored with
                // orient() now takes effect.
                fullscreen = f;
                ((FrameLayout) getWindow().getDecorView()).addView(f, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The listener was attached after the view was added, so insets are requested
                // again to apply the cutout padding right away.
                f.requestApplyInsets();
                // The WebView is hidden while the overlay covers it and shown again in
                // onHideCustomView.
                web.setVisibility(View.GONE);
                immersive(true);
                applyOrientation();
            }

            @Override
            public void onHideCustomView() {
                // The guard makes a second call do nothing; onBackPressed also calls this method
                // directly.
                if (fullscreen == null) return;
                ((FrameLayout) getWindow().getDecorView()).removeView(fullscreen);
                fullscreen = null;
                web.setVisibility(View.VISIBLE);
                immersive(false);
                // Clearing the stored orientation means the next fullscreen starts unlocked unless
                // the page calls orient() again.
                gameOrientation = ""; applyOrientation();
                // The WebView is told last, after the overlay is gone and the bars are back.
                if (fullscreenDone != null) fullscreenDone.onCustomViewHidden();
            }
        });

        // ── updater ──
        updater = new Updater(this);

        // ── APK downloads go to the in-app updater; anything else opens outside ──
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                Uri u = Uri.parse(url);
                String path = u.getPath() == null ? "" : u.getPath();
                // An APK is recognised by the updater's MIME constant or by a path ending in .apk,
                // so /files/app.apk counts even with a generic MIME type.
                boolean apk = Updater.APK_MIME.equals(mime) || path.endsWith(".apk");
                if (apk) {
                    updater.download(url, "");
                } else {
                    // Every other download, from any host, goes to whatever app handles the URL.
                    openOutside(u);
                }
            }
        });

        // ── first update check ──
        if (b == null) updater.check();

        // The launch intent's data may be a deep link, or null on a plain launch.
        Uri start = null;
        if (getIntent() != null) start = getIntent().getData();

        // ── deep link / first run ──
        // A link Deferred maps to a page of ours, or a plain link to the site.
        String mapped = Deferred.target(start);
        // A link that Deferred maps, or any plain link, sets deferredDone, so onWindowFocusChanged
        // will not look for a deferred link for this launch.
        if (mapped != null) {
            start = Uri.parse(mapped);
            deferredDone = true;
            Deferred.firstCheck(this);
        } else if (start != null) {
            deferredDone = true;
            Deferred.firstCheck(this);
        }
        // A recreated activity restores its history instead of loading. A fresh start loads a site
        // link or the home page; while offline it opens that link's local equivalent through
        // offlineFor, or the game list.
        if (b != null) web.restoreState(b);
        else if (!online()) web.loadUrl(start != null && ours(start) ? offlineFor(start) : OFFLINE);
        else web.loadUrl(start != null && ours(start) ? start.toString() : home());

        // Fetch the score queue's key while we are online.
        if (online() && !queue.hasKey())
            io.execute(() -> { try { queue.fetchKey(ORIGIN); } catch (Exception ignored) { } });

        // Registered after the first load; the callback keeps the WebView's network flag in step
        // from here on.
        watchNetwork();
        Consent.ask(this);
    }

    // Keep the WebView's online state in step with the default network.
    void watchNetwork() {
        // setNetworkAvailable is seeded with the current state first, because the callback fires
        // only on later changes of the default network.
        try {
            web.setNetworkAvailable(online());
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { net(true); }
                // On loss the state is read again rather than set to false, since another network
                // may already be the active one.
                @Override public void onLost(Network n) { net(online()); }
            });
        } catch (Exception ignored) { }
    }

    void net(boolean up) {
        // Connectivity callbacks arrive off the UI thread, so the WebView update is posted; the
        // null check covers a callback arriving without a WebView.
        runOnUiThread(() -> {
            if (web != null) web.setNetworkAvailable(up);
        });
    }

    /** Whether the active network offers internet capability. */
    boolean online() {
        // No active network gives null capabilities and so false; an exception gives true.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; } // when unsure, assume online
    }

    /** The local page for an address we cannot reach: its installed game if there is
     *  one, otherwise the list of installed games. */
    String offlineFor(Uri u) {
        // byPage maps the path to an installed game id, and a value of 0 or less means none. With
        // id 7 the result is /__app/play?id=7; otherwise it is the list, carrying the unreachable
        // address encoded in from.
        long id = u == null ? 0 : store.byPage(u.getPath());
        if (id > 0) return ORIGIN + "/__app/play?id=" + id;
        return OFFLINE + (u == null ? "" : "?from=" + Uri.encode(u.toString()));
    }

    /** Is this exact game on screen right now? Offline scores and plays are only recorded then. */
    boolean playing(long id) {
        // Ids are compared as text, so 42 matches ?id=42 but not ?id=042.
        Uri u = Uri.parse(mainUrl);
        return local(u) && "/__app/play".equals(u.getPath())
            && String.valueOf(id).equals(u.getQueryParameter("id"));
    }

    static boolean ours(Uri u) {
        String h = u.getHost();
        // The exact host or any subdomain; the leading dot in the suffix check stops a host that
        // merely ends in the same letters from matching. The scheme is not checked here.
        return h != null && (h.equals("arcade-portal.example") || h.endsWith(".arcade-portal.example"));
    }

    /** Pages served by the app itself under /__app/. */
    static boolean local(Uri u) {
        // Requires both the site's host and the /__app/ path prefix, so a path like /__app/ on
        // another host is not local.
        return u != null && ours(u) && u.getPath() != null
            && u.getPath().startsWith("/__app/");
    }

    /**
     * Serves our /__app/* pages from assets and the store, and, while offline or on
     * a local page, GET requests from installed game files. A miss returns null and
     * the network answers.
     */
    WebResourceResponse intercept(WebResourceRequest req) throws Exception {
        Uri u = req.getUrl();

        if (local(u)) {
            String p = u.getPath();

            // Accepts the list address with and without a trailing slash.
            if (p.equals("/__app/offline") || p.equals("/__app/offline/"))
                return asset("offline/list.html");

            if (p.equals("/__app/play"))
                return asset("offline/play.html");

            if (p.equals("/__app/icon")) {
                return asset("offline/icon.png");
            }

            if (p.startsWith("/__app/cover/")) {
                // 13 is the length of /__app/cover/, so /__app/cover/42 asks for the cover of game
                // 42; a non-numeric tail throws and the request goes to the network.
                File c = store.cover(Long.parseLong(p.substring(13)));
                if (c != null)
                    return response(new FileInputStream(c), "image/jpeg");
            }

            // A game without a cover, and any other /__app/ path, gets an empty 404 instead of
            // going to the network.
            return notFound();
        }

        // Only GET requests can be answered from saved files.
        if (!"GET".equals(req.getMethod())) return null;
        if (!localPage && online()) return null; // never interfere with the network
        // Looked up by the request's own host and path, so a saved game loads with the same
        // addresses it uses online.
        File f = store.find(u.getHost(), u.getPath());
        if (f == null) return null;
        return response(new FileInputStream(f), OfflineStore.mime(f.getName()));
    }

    WebResourceResponse asset(String path) throws Exception {
        // Asset pages are typed by file name through the same MIME table as installed files.
        return response(getAssets().open(path), OfflineStore.mime(path));
    }

    /**
     * Every served file gets status 200, a CORS header open to any origin and no-store caching; a
     * UTF-8 charset is set only for types that OfflineStore.text counts as text.
     */
    static WebResourceResponse response(InputStream in, String mime) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        WebResourceResponse r = new WebResourceResponse(mime,
            OfflineStore.text(mime) ? "UTF-8" : null, in);
        r.setStatusCodeAndReasonPhrase(200, "OK");
        r.setResponseHeaders(h);
        return r;
    }

    static WebResourceResponse notFound() {
        // An empty plain-text body, with no extra headers.
        WebResourceResponse r = new WebResourceResponse("text/plain", "UTF-8",
            new ByteArrayInputStream(new byte[0]));
        r.setStatusCodeAndReasonPhrase(404, "Not Found");
        return r;
    }

    /**
     * Runs on the bridge thread up to the host checks. If either URL is off the site's hosts,
     * nothing is installed and no state is reported.
     */
    void saveGame(JSONObject m, JSONArray sdk, boolean quiet) throws Exception {
        String zip = m.getString("zip");
        String page = m.getString("play");
        // Only install from our own hosts.
        if (!ours(Uri.parse(zip))) return;
        if (!ours(Uri.parse(page))) return;

        // The id is read before queuing, so a missing id throws back to offlineSave instead of
        // failing inside the executor.
        final long id = m.getLong("id");
        io.execute(() -> {
            try {
                store.save(m, sdk, new OfflineStore.Progress() {
                    @Override
                    public void at(int pct) {
                        // Progress is reported from the io thread; state() posts the script call
                        // to the UI thread.
                        if (!quiet) state(id, "progress", pct);
                    }
                });
                if (!quiet) state(id, "saved", 100);
            } catch (Exception e) {
                // Any failure in the store ends with an error state at 0, unless the install is
                // quiet.
                if (!quiet) state(id, "error", 0);
            }
        });
    }

    /** Reports install progress to the page's XSOffline.state(). */
    void state(long id, String kind, int pct) {
        // The guard makes a page without XSOffline ignore the call. id and pct are numbers and
        // kind is one of three fixed words, so the script reads, for example,
        // XSOffline.state(42,'progress',60).
        runOnUiThread(() -> web.evaluateJavascript(
            "window.XSOffline&&XSOffline.state(" + id + ",'" + kind + "'," + pct + ")", null));
    }

    /** Hands the drawn score card to the system share sheet as a real image. */
    void share(String dataUrl, String caption) {
        runOnUiThread(() -> {
            try {
                int at = dataUrl.indexOf(',');
                // Only PNG data URLs are shared; with that 22-character prefix the comma sits at
                // index 21, and the text after it is decoded.
                if (!dataUrl.startsWith("data:image/png;base64,") || at < 0) return;
                byte[] png = Base64.decode(
                    dataUrl.substring(at + 1), Base64.DEFAULT);
                File dir = ShareProvider.dir(this);
                dir.mkdirs();
                // Each share overwrites the same file, so only the latest card is kept.
                OfflineStore.write(new File(dir, "score.png"), png);
                // The content URI must use ShareProvider's authority and the file name just
                // written.
                Uri uri = Uri.parse("content://" + ShareProvider.AUTHORITY + "/score.png");

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/png");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                if (caption != null) i.putExtra(Intent.EXTRA_TEXT, caption);
                i.setClipData(ClipData.newRawUri("", uri)); // carries the read grant
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser title is picked by Updater.t from two fixed texts.
                startActivity(Intent.createChooser(i, Updater.t("分享战绩", "Share your score")));
            } catch (Exception e) {
                // sharing is best-effort
            }
        });
    }

    static String home() {
        // Only the language code is compared, so every Chinese locale, whatever its region, gets
        // HOME_ZH.
        return Locale.getDefault().getLanguage().equals("zh") ? HOME_ZH : HOME;
    }

    /** Hides (immersive) or shows the system bars. */
    void immersive(boolean on) {
        // On API 30 and later the bars reappear briefly on a swipe; older releases use sticky
        // immersive flags, and turning it off clears every flag to 0.
        View d = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = d.getWindowInsetsController();
            // With no controller the call does nothing.
            if (c == null) return;
            if (on) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            } else {
                c.show(WindowInsets.Type.systemBars());
            }
        } else {
            d.setSystemUiVisibility(on
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : 0);
        }
    }

    void applyOrientation() {
        // Locks orientation only while HTML5 fullscreen is showing and the page asked for
        // landscape or portrait; every other case returns to UNSPECIFIED.
        setRequestedOrientation(
            fullscreen != null && "landscape".equals(gameOrientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
            fullscreen != null && "portrait".equals(gameOrientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ── screen tracking, de-duplicated per path ──
    void screen(String u) {
        try {
            // Skipped before the analytics start flag is set, for non-http URLs, other hosts and
            // /__app/ pages.
            if (u == null || !u.startsWith("http") || !App.started) return;
            Uri x = Uri.parse(u);
            if (!ours(x) || local(x)) return;
            // An empty or missing path is counted as /.
            String path = x.getPath() == null || x.getPath().isEmpty() ? "/" : x.getPath();
            if (path.equals(lastScreen)) return;
            lastScreen = path;
            // Reports to the analytics library; only changes of path get this far.
            Nordedex.trackScreen(path);
            // open_game = single-game detail page (/g/<slug> or /<section>/<slug>.html)
            String core = path.replaceFirst("^/(zh|en|es|pt|fr|de|ru|ja|ko)(/|$)", "/");
            Matcher gm =
                Pattern.compile("^/[^/]+/([^/]+)\\.html$|^/g/([^/]+)$").matcher(core);
            if (gm.find()) {
                Map<String, Object> p = new HashMap<>();
                p.put("game", gm.group(1) != null ? gm.group(1) : gm.group(2));
                Nordedex.track("open_game", p);
            }
        } catch (Throwable t) { }
    }

    /** Hands a URL to whatever app handles it. */
    void openOutside(Uri u) {
        // Exceptions are swallowed, so a URL that no app handles does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (Exception e) { /* no handler or weird scheme: nothing to do */ }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri u = intent.getData();
        // A link Deferred maps, or a link on the site's hosts, loads in the current WebView; any
        // other link is ignored.
        String m = Deferred.target(u);
        if (m != null) web.loadUrl(m);
        else if (u != null && ours(u)) web.loadUrl(u.toString());
    }

    // Deferred deep link: tried once per activity life, only after window focus
    // (the clipboard cannot be read before the window has focus).
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || deferredDone) return;
        deferredDone = true; // attempted once; never retried after backgrounding
        // A false result from firstCheck ends the attempt before the clipboard is read.
        if (!Deferred.firstCheck(this)) return;
        String u = Deferred.fromClipboard(this);
        // A clipboard link wins and the server is not asked.
        if (u != null) { web.loadUrl(u); return; }
        if (!online()) return;
        // The user agent is read here on the UI thread, since WebView settings must be used there;
        // the lookup itself runs on io.
        final String ua = web.getSettings().getUserAgentString();
        io.execute(() -> {
            String target = Deferred.fromServer(ua);
            if (target != null) runOnUiThread(() -> web.loadUrl(target));
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Saves the WebView's history into the bundle that onCreate restores with restoreState.
        web.saveState(b);
    }

    @Override
    public void onBackPressed() {
        // In a game or fullscreen, the first Back only warns; a second press within
        // two seconds actually leaves.
        if (fullscreen != null || inGame || localPlay) {
            long now = SystemClock.uptimeMillis();
            // A first press, or one more than 2000 ms after the last, only warns. Presses at
            // 10,000 and 11,500 ms leave, while presses at 10,000 and 12,500 ms warn twice.
            if (now - backAt > 2000) {
                backAt = now;
                Toast.makeText(this, Updater.zh()
                        ? "再按一次退出游戏" : "Press back again to leave the game",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Reset, so that a later press starts the warning cycle again.
            backAt = 0;
            inGame = false;
        }
        // Fullscreen is left through the same onHideCustomView the WebView uses, and no history
        // step is taken.
        if (fullscreen != null) { web.getWebChromeClient().onHideCustomView(); return; }
        // With no history left, the default behaviour finishes the activity.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
        // Writes cookies to storage when the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // The null check covers a resume before onCreate has created the updater.
        if (updater != null) updater.resume();
    }

    @Override
    protected void onDestroy() {
        if (updater != null) updater.destroy();
        if (netCallback != null)
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCallback);
        // shutdown accepts no new tasks, but tasks already queued, such as an install, still run
        // to the end.
        io.shutdown();
        super.onDestroy();
    }
}
