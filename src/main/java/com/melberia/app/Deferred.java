/*
 * Resolves a deferred deep-link target for the first run after install, from either a launch link
 * found on the clipboard or a JSON reply from the server. Both sources go through the same
 * three-argument target method. That method accepts a whitelisted site-relative path or falls back
 * to a slug page, then tags the URL with source=app_install and an optional room code. firstCheck
 * uses a stored flag to report only the first call. Any exception inside the two lookups is caught
 * and turned into null.
 */
package com.melberia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 延迟深链:装好后首次打开直达目标页(来源:剪贴板里的启动链接或服务端 /api/app/defer)。
 * 仅白名单路径,缺省落回 /g/<slug>。
 */
final class Deferred {
    static final String PREFS = "deferred";
    /** 目标路径白名单:只放站内相对路径,不收绝对 URL。 */
    static final Pattern PATH = Pattern.compile("^/[A-Za-z0-9/._-]{1,300}$");
    /**
     * The slug must start with a lowercase letter or digit and is 1 to 121 characters of lowercase
     * letters, digits and hyphens.
     */
    static final Pattern SLUG = Pattern.compile("^[a-z0-9][a-z0-9-]{0,120}$");
    /**
     * Exactly five uppercase letters or digits; target upper-cases the input first, so "ab12c"
     * passes as "AB12C".
     */
    static final Pattern ROOM = Pattern.compile("^[A-Z0-9]{5}$");

    /** 从启动链接解析落地 URL:launch?path=<站内路径>&slug=<slug>&room=<五位码>。 */
    static String target(Uri u) {
        // Only the exact scheme "xykao" with host "launch" is accepted; any other URI, or null,
        // gives null.
        if (u == null || !"xykao".equals(u.getScheme()) || !"launch".equals(u.getHost())) return null;
        return target(u.getQueryParameter("path"), u.getQueryParameter("slug"), u.getQueryParameter("room"));
    }

    /** 服务端/参数共用的回退算法:白名单 path,缺省 /g/<slug>。 */
    static String target(String path, String slug, String room) {
        final String url;
        // The path takes priority over the slug. A path that fails the pattern or contains ".."
        // falls through to the slug check instead of failing outright.
        if (path != null && PATH.matcher(path).matches() && !path.contains("..")) {
            url = MainActivity.ORIGIN + path;
        } else if (slug != null && SLUG.matcher(slug).matches()) {
            url = MainActivity.ORIGIN + "/g/" + slug;
        } else return null;
        // Example: path "/g/abc" with room "ab12c" gives ORIGIN +
        // "/g/abc?source=app_install&room=AB12C"; a room that fails the pattern is silently left
        // off.
        Uri.Builder b = Uri.parse(url).buildUpon().appendQueryParameter("source", "app_install");
        if (room != null && ROOM.matcher(room.toUpperCase()).matches())
            b.appendQueryParameter("room", room.toUpperCase());
        return b.build().toString();
    }

    /** 仅第一次调用返回 true,之后都返回 false。 */
    static boolean firstCheck(android.content.Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        // The flag is set on the first call even if no target is found later, so every later call
        // returns false until app data is cleared.
        if (sp.getBoolean("checked", false)) return false;
        sp.edit().putBoolean("checked", true).apply();
        return true;
    }

    /** 读系统剪贴板里的启动链接:读到即清,无链接返回 null。 */
    static String fromClipboard(Activity act) {
        try {
            ClipboardManager cb = (ClipboardManager) act.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (cb == null || !cb.hasPrimaryClip()) return null;
            ClipData clip = cb.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            // Only the first clip item is examined; coerceToText turns non-text items into text
            // before the prefix test.
            CharSequence cs = clip.getItemAt(0).coerceToText(act);
            String text = cs == null ? "" : cs.toString().trim();
            if (!text.startsWith("xykao://launch")) return null;
            // The clip is cleared before parsing so the same link is not used twice. API 28+ has
            // clearPrimaryClip; older versions overwrite the clip with a blank plain-text clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cb.clearPrimaryClip();
            else cb.setPrimaryClip(ClipData.newPlainText("", ""));
            // The clipboard has already been cleared even when target rejects the link and returns
            // null.
            return target(Uri.parse(text));
        } catch (Exception ignored) { return null; }
    }

    /**
     * 拉服务端的延迟目标,失败/无匹配返 null。阻塞(连接/读取各 5s 超时),响应最多读约 16KB。
     */
    static String fromServer(String ua) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(MainActivity.ORIGIN + "/api/app/defer").openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setRequestProperty("User-Agent", ua);
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The size check runs before each write, so the buffer can pass 16384 by up to one
            // read; for example, 16000 bytes stored plus a full 4096-byte read gives 20096.
            byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) > 0 && bo.size() < 16384) bo.write(buf, 0, n);
            JSONObject j = new JSONObject(bo.toString("UTF-8"));
            // optString with a null fallback gives null for absent keys, so target then falls back
            // to the slug or returns null.
            return target(j.optString("path", null), j.optString("slug", null), j.optString("room", null));
        } catch (Exception ignored) { return null; } finally { if (c != null) c.disconnect(); }
    }
}
