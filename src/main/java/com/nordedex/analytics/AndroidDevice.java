/*
 * Collects the app and device description as an ordered map and answers platform questions: the
 * manifest meta-data value, the coarse network type, whether the process runs at foreground
 * importance, and whether it is the main process. It also wraps a private SharedPreferences file
 * as the Tracker.Prefs store. info builds its map from screen and carrier, and isMainProcess
 * compares processName with the manifest process name. Most lookups catch any Throwable and return
 * null, "unknown" or false instead of throwing, so a failing platform service only leaves a field
 * empty.
 */
package com.nordedex.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android-only device info collection and platform stores.
 */
final class AndroidDevice {

    /**
     * Static helpers only; never instantiated.
     */
    private AndroidDevice() {}

    /** A {@code <meta-data>} value from the AndroidManifest as a string, or null if unset. */
    static String metaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; String.valueOf
            // turns typed values into text, so an integer 5 comes back as "5".
            Object v = ai.metaData == null ? null : ai.metaData.get(key);
            return v == null ? null : String.valueOf(v);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** App and device description. */
    static Map<String, Object> info(Application app, NordedexConfig config) {
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("sdk_version", BuildConfig.SDK_VERSION);
        d.put("package", app.getPackageName());
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            d.put("app_version", pi.versionName);
            // getLongVersionCode exists only from API 28; older devices use the int versionCode.
            // Either way the build is stored as a string.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            d.put("app_build", String.valueOf(code));
        } catch (Throwable ignored) {}
        d.put("channel", config.channel);
        d.put("os_version", Build.VERSION.RELEASE);
        d.put("api_level", Build.VERSION.SDK_INT);
        d.put("manufacturer", Build.MANUFACTURER);
        d.put("brand", Build.BRAND);
        d.put("device_model", Build.MODEL);
        d.put("screen", screen(app));
        java.util.Locale loc = java.util.Locale.getDefault();
        d.put("locale", NetworkTypes.locale(loc.getLanguage(), loc.getCountry()));
        d.put("carrier", carrier(app));
        try {
            String[] abis = Build.SUPPORTED_ABIS;   // API 21+; be tolerant of odd ROMs
            if (abis != null && abis.length > 0) d.put("abi", abis[0]);
        } catch (Throwable ignored) {}
        return d;
    }

    private static String screen(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            // A 2400x1080 landscape reading becomes "1080x2400", the same as in portrait; zero
            // metrics give w = 0 and so null.
            int w = Math.min(dm.widthPixels, dm.heightPixels);   // normalize to portrait so the
            int h = Math.max(dm.widthPixels, dm.heightPixels);   // format is stable while rotating
            return w > 0 ? w + "x" + h : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String carrier(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getNetworkOperatorName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Coarse connection type: {@code wifi}, {@code ethernet}, a mobile type from
     * {@link NetworkTypes#mobile}, {@code unknown} or {@code none}.
     */
    static String network(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one that isn't connected, is "none"; "unknown" is kept for a
            // missing service, an unlisted type or a failure.
            if (info == null || !info.isConnected()) return "none";
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI: return "wifi";
                case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
                case ConnectivityManager.TYPE_MOBILE:
                    return NetworkTypes.mobile(info.getSubtype());
                default: return "unknown";
            }
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * True when the process currently has foreground importance, i.e. it was
     * most likely started for UI rather than by a receiver, job or service.
     */
    static boolean startedForUi() {
        try {
            ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(state);
            // Only IMPORTANCE_FOREGROUND counts; visible, service or cached importance all give
            // false, as does any failure.
            return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True in the app's main process, or when the current process name can't be
     * determined.
     */
    static boolean isMainProcess(Application app) {
        String main = null;
        try {
            main = app.getApplicationInfo().processName;   // manifest android:process (null = default)
        } catch (Throwable ignored) {}
        // An empty or missing manifest process name means the default process, which is named
        // after the package.
        if (main == null || main.length() == 0) main = app.getPackageName();
        String current = processName();
        // An unknown current name counts as the main process, so the check errs towards true.
        return current == null || current.length() == 0 || current.equals(main);
    }

    /** Resolved name of the current process (Application.getProcessName on API 28+, else /proc). */
    static String processName() {
        // On API 28+ the platform name is used; if that call throws, the /proc fallback below
        // still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { return Application.getProcessName(); } catch (Throwable ignored) {}
        }
        java.io.FileInputStream in = null;
        try {
            in = new java.io.FileInputStream("/proc/self/cmdline");
            // cmdline holds NUL-separated arguments; the scan stops at the first NUL, keeping only
            // the process name, and names longer than 256 bytes are cut there.
            byte[] buf = new byte[256];
            int n = in.read(buf);
            if (n <= 0) return null;
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            return new String(buf, 0, end, "UTF-8").trim();
        } catch (Throwable ignored) {
            return null;
        } finally {
            EventQueue.closeQuietly(in);
        }
    }

    static Tracker.Prefs prefs(Context context) {
        // One app-private file backs every Prefs instance this returns, so separate instances see
        // the same keys.
        final SharedPreferences sp = context.getSharedPreferences("nordedex_analytics", Context.MODE_PRIVATE);
        return new Tracker.Prefs() {
            @Override public String get(String key) { return sp.getString(key, null); }
            // apply() commits in the background without reporting errors; get returns null for a
            // key never written.
            @Override public void put(String key, String value) { sp.edit().putString(key, value).apply(); }
        };
    }
}
