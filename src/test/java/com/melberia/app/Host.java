package com.melberia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Plays Android's side for the tests and Start: the network, the page's requests and its JavaScript calls. */
final class Host {

    static void online(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!up) { shadowOf(cm).setActiveNetworkInfo(null); return; }
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** A request as the WebView hands it to the WebViewClient. */
    static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls the page's bridge, window.App.name(args), as the page's JavaScript would. */
    static Object js(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(a.web).getJavascriptInterface("App");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The analytics events queued on disk, once the library's thread is idle. */
    static List<JSONObject> events(Context c) throws Exception {
        Field f = Class.forName("com.nordedex.analytics.Nordedex").getDeclaredField("tracker");
        f.setAccessible(true);
        Method idle = f.getType().getDeclaredMethod("awaitIdle");
        idle.setAccessible(true);
        idle.invoke(f.get(null));
        List<JSONObject> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(c.getFilesDir(), "nordedex/events.jsonl").toPath())) {
            JSONObject o = new JSONObject(line);
            if (o.has("e")) out.add(o.getJSONObject("e"));
        }
        return out;
    }

    /** Waits for the activity's io thread, then runs what it posted to the main thread. */
    static void settle(MainActivity a) throws Exception {
        a.io.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
