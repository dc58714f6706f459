/*
 * Exercises offline installs and offline score keeping in MainActivity against a loopback HTTP
 * server reached under the site's host name. setUp starts the server with game archives, a shared
 * script, a cover and a key endpoint, then builds the activity online. install drives the
 * offlineSave bridge call and returns the progress callback it evaluated. The tests then call the
 * WebViewClient's intercept and navigation hooks directly, toggling Host.online to switch between
 * network and local serving. Each test gets a fresh server and activity, and tearDown stops the
 * server.
 */
package com.melberia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Games installed for offline play and the scores kept for them, against a local copy of the site. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    static final String SITE = "https://www.arcade-portal.example";
    /**
     * PLAY is the page the game is registered to play at; files from its archive are served
     * relative to its folder, so js/game.js appears as /games/snake/js/game.js.
     */
    static final String PLAY = SITE + "/games/snake/index.html";
    HttpServer server;
    String from;   // the local site, under the site's own host name (stubs/hosts)
    Application app;
    MainActivity a;

    @Before public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below into from.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/games/snake.zip", zip("index.html", "<title>Snake</title>", "js/game.js", "go()"));
        // The only entry names a path two folders above the install directory, so extracting it
        // must fail the install.
        serve("/games/evil.zip", zip("../../evil.js", "x"));
        serve("/sdk/xs.js", "window.XS={}".getBytes(StandardCharsets.UTF_8));
        serve("/covers/snake.png", "cover".getBytes(StandardCharsets.UTF_8));
        serve("/api/app/key", "{\"key\":\"k1\"}".getBytes(StandardCharsets.UTF_8));
        server.start();
        from = "http://www.arcade-portal.example:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        Host.online(true);
        a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @After public void tearDown() { server.stop(0); }

    void serve(String path, byte[] body) {
        server.createContext(path, x -> {
            // HttpServer matches contexts by path prefix, so the exact comparison answers 404 for
            // longer paths under the same prefix; the body is written in both cases.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals(path) ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    /**
     * Takes name, text, name, text ... pairs in order, writing each text as UTF-8; an odd count
     * fails at the missing text.
     */
    static byte[] zip(String... nameAndText) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    /**
     * Registers the game with its archive on the local server, its play page on the real site, a
     * cover, landscape orientation and one shared SDK script; after Host.settle lets the download
     * finish, the last evaluated script is the XSOffline.state report for this id.
     */
    String install(long id, String zip) throws Exception {
        JSONObject game = new JSONObject().put("id", id).put("title", "Snake").put("version", "3")
            .put("zip", from + zip).put("play", PLAY).put("cover", from + "/covers/snake.png")
            .put("orientation", "landscape");
        Host.js(a, "offlineSave", new JSONObject().put("game", game)
            .put("sdk", new JSONArray().put(from + "/sdk/xs.js")).toString());
        Host.settle(a);
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    /**
     * A null response means the request was not intercepted, so it maps to null rather than
     * throwing.
     */
    static String text(WebResourceResponse r) throws Exception {
        return r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void aGameInstallsFromTheSiteAndIsListedAndDeleted() throws Exception {
        // 'saved' with 100 means the install finished; 'error' with 0 is reported both for an
        // archive the server answers with 404 (id 8) and for one whose entry leaves the install
        // folder (id 9).
        assertEquals("window.XSOffline&&XSOffline.state(7,'saved',100)", install(7, "/games/snake.zip"));
        assertTrue(install(8, "/games/missing.zip").contains("(8,'error',0)"));
        assertTrue(install(9, "/games/evil.zip").contains("(9,'error',0)"));

        // Only id 7 is listed, so the failed installs leave no entry behind.
        JSONObject list = new JSONObject((String) Host.js(a, "offlineList"));
        assertEquals(1, list.getJSONArray("games").length());
        assertEquals("Snake", list.getJSONArray("games").getJSONObject(0).getString("title"));
        JSONObject info = new JSONObject((String) Host.js(a, "offlineInfo"));
        // offlineInfo carries just id and version, in that key order.
        assertEquals("{\"id\":7,\"version\":\"3\"}", info.getJSONArray("games").get(0).toString());
        assertEquals(PLAY, new JSONObject((String) Host.js(a, "offlineGame", 7L)).getString("play"));

        // Deleting drops the game and its cover, while the script passed as sdk can still be found
        // in the store by host and path.
        Host.js(a, "offlineDelete", 7L);
        assertEquals("null", Host.js(a, "offlineGame", 7L));
        assertNull(a.store.cover(7));
        assertNotNull(a.store.find("www.arcade-portal.example", "/sdk/xs.js"));   // shared scripts stay
    }

    @Test public void installedGamesPlayOfflineFromTheAppsOwnPages() throws Exception {
        install(7, "/games/snake.zip");
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // With the network off, /__app/ paths are answered by the app itself: the list page calls
        // offlineList(), the play page calls localPlay(, the icon is PNG, and covers are looked up
        // by game id, with 404 for id 8, which was never installed.
        Host.online(false);
        assertTrue(text(c.shouldInterceptRequest(a.web, Host.req(SITE + "/__app/offline", true))).contains("offlineList()"));
        assertTrue(text(c.shouldInterceptRequest(a.web, Host.req(SITE + "/__app/play?id=7", true))).contains("localPlay("));
        assertEquals("image/png", c.shouldInterceptRequest(a.web, Host.req(SITE + "/__app/icon", false)).getMimeType());
        assertEquals("cover", text(c.shouldInterceptRequest(a.web, Host.req(SITE + "/__app/cover/7", false))));
        assertEquals(404, c.shouldInterceptRequest(a.web, Host.req(SITE + "/__app/cover/8", false)).getStatusCode());
        // Archive files and SDK scripts are served from the store at their site URLs; a path
        // containing .. is left to the network even though it resolves to the same file.
        assertEquals("go()", text(c.shouldInterceptRequest(a.web, Host.req(SITE + "/games/snake/js/game.js", false))));
        assertEquals("window.XS={}", text(c.shouldInterceptRequest(a.web, Host.req(SITE + "/sdk/xs.js", false))));
        assertNull(c.shouldInterceptRequest(a.web, Host.req(SITE + "/games/snake/../snake/js/game.js", false)));

        // An unreachable page opens its installed game, or the list; so does the site's "Offline" page.
        c.onReceivedError(a.web, Host.req(PLAY, true), null);
        // A failed main-page load of a game's play URL goes to that game's local player by id.
        assertEquals(SITE + "/__app/play?id=7", shadowOf(a.web).getLastLoadedUrl());
        WebView offlinePage = new WebView(a) { @Override public String getTitle() { return "Offline"; } };
        // The from parameter carries the finished page's URL, percent-encoded.
        c.onPageFinished(offlinePage, SITE + "/g/pong");
        assertEquals(SITE + "/__app/offline?from=https%3A%2F%2Fwww.arcade-portal.example%2Fg%2Fpong",
            shadowOf(offlinePage).getLastLoadedUrl());

        // Offline, goHome opens the local list instead of the site root.
        Host.js(a, "goHome");
        assertEquals(SITE + "/__app/offline", shadowOf(a.web).getLastLoadedUrl());

        // The player goes full screen in the game's orientation until the page is left.
        Host.online(true);
        // Online, goHome goes to the site root tagged source=app, while openOffline still opens
        // the local list.
        Host.js(a, "goHome");
        assertEquals(SITE + "/?source=app", shadowOf(a.web).getLastLoadedUrl());
        Host.js(a, "openOffline");
        assertEquals(SITE + "/__app/offline", shadowOf(a.web).getLastLoadedUrl());
        // Online, game files go to the network until a local play page has started; starting
        // /__app/play turns serving from the store back on.
        assertNull(c.shouldInterceptRequest(a.web, Host.req(SITE + "/games/snake/js/game.js", false)));
        c.onPageStarted(a.web, SITE + "/__app/play?id=7", null);
        assertNotNull(c.shouldInterceptRequest(a.web, Host.req(SITE + "/games/snake/js/game.js", false)));
        // The landscape argument selects the sensor-driven landscape orientation.
        Host.js(a, "localPlay", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Starting any other page clears localPlay and returns the orientation to unspecified.
        c.onPageStarted(a.web, SITE + "/", null);
        assertFalse(a.localPlay);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test public void scoresCountOnlyForTheGameOnScreenAndWaitForUpload() throws Exception {
        // Fetching the upload key from the local /api/app/key stores k1; a base whose key request
        // fails throws.
        a.queue.fetchKey(from);
        try { a.queue.fetchKey(from + "/none"); fail(); } catch (Exception expected) { }
        // No play page has started yet, so this score is dropped; once play?id=7 starts, only
        // entries for id 7 are kept, which leaves the 340 score and the 60-second play.
        Host.js(a, "offlineScore", 7L, "snake", "easy", "120");   // not on screen
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        c.onPageStarted(a.web, SITE + "/__app/play?id=7", null);
        Host.js(a, "offlineScore", 8L, "pong", "easy", "5");      // another game
        Host.js(a, "offlineScore", 7L, "snake", "hard", "340");
        Host.js(a, "offlinePlay", 7L, 60);

        // offlinePending returns the stored key and the items in the order they were recorded;
        // each item's triple is what offlineDone takes to remove it.
        JSONObject p = new JSONObject((String) Host.js(a, "offlinePending"));
        assertEquals("k1", p.getString("key"));
        JSONArray items = p.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("340", items.getJSONObject(0).getString("score"));
        assertEquals(60, items.getJSONObject(1).getInt("seconds"));
        Host.js(a, "offlineDone", items.getJSONObject(0).getString("triple"));
        assertEquals(1, new JSONObject((String) Host.js(a, "offlineInfo")).getInt("pending"));

        // A new ScoreQueue on the same file sees the remaining item and the key, so both are kept
        // on disk.
        ScoreQueue restarted = new ScoreQueue(new File(app.getFilesDir(), "offline/queue"));
        assertEquals(1, restarted.count());
        assertTrue(restarted.hasKey());
    }
}
