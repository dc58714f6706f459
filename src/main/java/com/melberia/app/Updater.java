/*
 * Checks a remote JSON document for a newer version, asks the user, downloads the APK into the
 * ShareProvider folder and opens the system installer on it. check() and download() each do their
 * network work on a new thread and switch back with runOnUiThread for every dialog and progress
 * update. The volatile cancel flag is the only channel from the UI to the download thread. When
 * install permission is missing, install() stores the URI in pendingInstall, and the activity must
 * call resume() when it returns so the install continues.
 */
package com.melberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/** Checks the server for a newer APK, downloads it and hands it to the system installer. */
class Updater {

    static final String CHECK = "https://www.updates.example/app/version.json";
    /**
     * Shared with ShareProvider.getType, so the installer sees the same type for the content URI
     * as the intent declares.
     */
    static final String APK_MIME = "application/vnd.android.package-archive";

    final Activity act;
    final SharedPreferences prefs;
    /**
     * Besides showing progress, a visible dialog here makes download() refuse to start a second
     * transfer.
     */
    AlertDialog progress;
    /**
     * Written on the UI thread by the Cancel button or destroy() and read by the download thread
     * between chunks.
     */
    volatile boolean cancel;
    Uri pendingInstall;

    Updater(Activity a) {
        act = a;
        prefs = a.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /**
     * Compares only the language, so both zh_CN and zh_TW pick the Chinese strings.
     */
    static boolean zh() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    static String t(String zh, String en) {
        return zh() ? zh : en;
    }

    /**
     * Falls back to "0" when the package info can't be read, so any published version then counts
     * as newer.
     */
    String current() {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Compares numerically part by part, and a missing part counts as 0: "1.10" vs "1.9" gives 10
     * - 9 = 1 (newer), and "1.2" vs "1.2.0" gives 0. Callers use only the sign.
     */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x - y;
        }
        return 0;
    }

    /**
     * Strips every non-digit first, so "3beta" becomes 3; an empty result such as from "rc", or a
     * number too large for int, throws and is read as 0.
     */
    static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    void check() {
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(CHECK).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestProperty("Cache-Control", "no-cache");
                    // A non-200 reply ends the check silently; the finally block still
                    // disconnects.
                    if (c.getResponseCode() != 200) return;
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) > 0 && bo.size() < 65536) bo.write(b, 0, n);
                    in.close();
                    // The loop above stops reading once 64 KiB are buffered, checked before each
                    // write, so at most one more 4 KiB chunk can be added; a truncated body then
                    // fails to parse and is ignored.
                    JSONObject j = new JSONObject(bo.toString("UTF-8"));
                    final String ver = j.optString("version");
                    final String url = j.optString("url");
                    // Offers an update only when both fields are present and the server version is
                    // strictly newer.
                    if (ver.isEmpty() || url.isEmpty() || compare(ver, current()) <= 0) return;
                    // Honours a 24-hour snooze set by "Later" for this exact version; a
                    // never-snoozed version reads 0 and passes, and a newer version uses a new
                    // key, so it is offered at once.
                    if (System.currentTimeMillis() - prefs.getLong("later_" + ver, 0) < 24 * 3600_000L) return;
                    // The Chinese notes fall back to the plain notes when absent.
                    final String notes = zh() ? j.optString("notes_zh", j.optString("notes"))
                                              : j.optString("notes");
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() { ask(ver, url, notes); }
                    });
                } catch (Throwable ignored) {
                    // best-effort: no network, captive portal, bad JSON — failures are ignored silently
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }

    void ask(final String ver, final String url, String notes) {
        // The activity may have finished while the check ran, and showing a dialog on it would
        // fail.
        if (act.isFinishing()) return;
        String msg = t("新版本 " + ver + "（当前 " + current() + "）", "Version " + ver + " (you have " + current() + ")");
        if (notes != null && !notes.trim().isEmpty()) msg += "\n\n" + notes.trim();
        new AlertDialog.Builder(act)
                .setTitle(t("发现新版本", "Update available"))
                .setMessage(msg)
                .setPositiveButton(t("立即更新", "Update"),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { download(url, ver); }
                        })
                .setNegativeButton(t("稍后", "Later"),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Stores the time so check() skips this version for the next 24
                                // hours.
                                prefs.edit().putLong("later_" + ver, System.currentTimeMillis()).apply();
                            }
                        })
                .show();
    }

    void download(final String url, final String ver) {
        // Ignores a second tap while a download is already showing progress.
        if (progress != null && progress.isShowing()) return;
        // Cleared because an earlier cancel, or a stopped earlier download, leaves it true.
        cancel = false;
        float dp = act.getResources().getDisplayMetrics().density;
        final LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int) (24 * dp), (int) (12 * dp), (int) (24 * dp), 0);
        final ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenths of a percent; the bar stays indeterminate until post()
        // learns the total size.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        final TextView part = new TextView(act);
        part.setPadding(0, (int) (10 * dp), 0, 0);
        part.setText(t("正在连接…", "Connecting…"));
        lay.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lay.addView(part);
        // Not cancelable, so Back can't hide it; only the Cancel button, which also dismisses it,
        // sets the flag.
        progress = new AlertDialog.Builder(act)
                .setTitle(t("正在下载新版本", "Downloading the update") + (ver == null || ver.isEmpty() ? "" : " " + ver))
                .setView(lay)
                .setCancelable(false)
                .setNegativeButton(t("取消", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            // The worker notices the flag after its next read, then deletes the
                            // partial file without showing an error.
                            @Override public void onClick(DialogInterface d, int w) { cancel = true; }
                        })
                .show();

        new Thread(new Runnable() {
            @Override public void run() {
                File dir = ShareProvider.dir(act);
                File out = null;
                HttpURLConnection c = null;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    dir.mkdirs();
                    // Removes any earlier APK so the folder keeps only the file being written.
                    for (File f : dir.listFiles()) if (f.getName().endsWith(".apk")) f.delete();
                    // Keeps only digits, lowercase letters and dots, so "v2.1 (beta)" becomes
                    // "v2.1beta" and the file name keeps to the characters ShareProvider accepts.
                    String tag = (ver == null || ver.isEmpty()) ? "new" : ver.replaceAll("[^0-9a-z.]", "");
                    out = new File(dir, "update-" + tag + ".apk");

                    // drop a trailing dot from the host name
                    String u = url.replaceFirst("^(https?://[^/:]+)\\.(?=[/:]|$)", "$1");
                    c = (HttpURLConnection) new URL(u).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setInstanceFollowRedirects(true);
                    // Any non-2xx status goes to the catch block, which deletes the file and
                    // offers Retry.
                    if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
                    // getContentLength returns -1 when the server sends no length, and every total
                    // <= 0 is treated as unknown size.
                    final long total = c.getContentLength();
                    in = c.getInputStream();
                    fos = new FileOutputStream(out);
                    byte[] b = new byte[65536];
                    long got = 0, lastUi = 0;
                    int n;
                    while ((n = in.read(b)) > 0) {
                        // Checked after a read, so the chunk just read is discarded rather than
                        // written.
                        if (cancel) break;
                        fos.write(b, 0, n);
                        got += n;
                        long now = System.currentTimeMillis();
                        // Throttles UI updates to about one every 150 ms instead of one per 64 KiB
                        // chunk.
                        if (now - lastUi > 150) {
                            lastUi = now;
                            post(bar, part, got, total);
                        }
                    }
                    fos.close();
                    in.close();
                    c.disconnect();
                    if (cancel) {
                        out.delete();
                        return;
                    }
                    // With a known length a short body counts as a failure; with an unknown length
                    // whatever arrived is accepted.
                    if (total > 0 && got != total) throw new IOException("incomplete");
                    // A final update so the bar shows the finished size even if the last throttled
                    // post was skipped.
                    post(bar, part, got, total);
                    // Uses the same file name that ShareProvider.file() resolves inside dir().
                    final Uri uri = Uri.parse("content://" + ShareProvider.AUTHORITY + "/" + out.getName());
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The progress dialog has no other way to close on success.
                            if (progress != null) progress.dismiss();
                            install(uri);
                        }
                    });
                } catch (Throwable e) {
                    // Catches Throwable, so streams left open by a failure mid-transfer are closed
                    // here before the partial file is deleted.
                    try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                    try { if (in != null) in.close(); } catch (IOException ignored) { }
                    if (c != null) c.disconnect();
                    if (out != null) out.delete();
                    // A failure after cancelling, for example after destroy(), shows no error
                    // dialog.
                    if (cancel) return;
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (progress != null) progress.dismiss();
                            // Checked after the dismiss so the progress dialog is still removed
                            // when the activity is going away.
                            if (act.isFinishing()) return;
                            new AlertDialog.Builder(act)
                                    .setTitle(t("下载失败", "Download failed"))
                                    .setMessage(t("请检查网络后重试。", "Check your connection and try again."))
                                    .setPositiveButton(t("重试", "Retry"),
                                            new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface d, int w) {
                                                    // Retry reruns download(), which resets cancel and
                                                    // builds a fresh progress dialog.
                                                    download(url, ver);
                                                }
                                            })
                                    .setNegativeButton(t("取消", "Cancel"), null)
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread; for 5 MiB of 20 MiB the bar is set to 5242880 * 1000 / 20971520 = 250
     * and the text reads "25%  ·  5.0 / 20.0 MB". Multiplying in long avoids int overflow for
     * large files.
     */
    void post(final ProgressBar bar, final TextView part, final long got, final long total) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (total > 0) {
                    bar.setIndeterminate(false);
                    bar.setProgress((int) (got * 1000 / total));
                    part.setText(String.format(Locale.US, "%d%%  ·  %.1f / %.1f MB",
                            got * 100 / total, got / 1048576.0, total / 1048576.0));
                } else {
                    part.setText(String.format(Locale.US, "%.1f MB", got / 1048576.0));
                }
            }
        });
    }

    void install(Uri uri) {
        // From Android O the app needs the per-app "install unknown apps" permission before the
        // installer will accept the APK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
            // Kept so resume() can finish the install after the user returns from settings.
            pendingInstall = uri;
            Toast.makeText(act, t("请允许 Axis Arcade 安装应用，然后返回",
                    "Allow Axis Arcade to install apps, then come back"), Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
                // Returns so the installer isn't opened until resume() finds the permission
                // granted.
                return;
            } catch (Exception ignored) {
                // settings page unreachable on this ROM — fall through to the system installer
            }
        }
        // Cleared so a later resume() doesn't open the installer a second time.
        pendingInstall = null;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, APK_MIME);
            // The read grant lets the installer open the ShareProvider URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(act, t("无法打开安装界面，请稍后重试",
                    "Couldn't open the installer, please try again"), Toast.LENGTH_LONG).show();
        }
    }

    /** Returning from the unknown-sources page: install if the grant actually happened. */
    void resume() {
        if (pendingInstall == null) return;
        // Permission still not granted: keeps the pending URI and does nothing, so the next
        // resume() checks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) return;
        install(pendingInstall);
    }

    void destroy() {
        // Stops a running download at its next read and suppresses its error dialog; the dismiss
        // is guarded because the dialog's window may already be gone.
        cancel = true;
        if (progress != null) {
            try { progress.dismiss(); } catch (Exception ignored) {}
        }
    }
}
