/*
 * Starts the analytics library at process start only when consent is already stored, and otherwise
 * leaves it for the consent dialog to start it. A synchronized static flag makes every later call
 * to startAnalytics a no-op.
 */
package com.melberia.app;

import android.app.Application;

/**
 * 未经同意不初始化统计:已同意则启动时初始化,否则在用户同意后由 Consent 调用 startAnalytics。
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 已同意 → 直接起统计;未同意 → 等同意弹窗。
        if (Consent.given(this)) startAnalytics(this);
    }

    /**
     * Set before init runs, so an init that throws is not retried in this process.
     */
    static boolean started;
    /** 只初始化一次(关闭自动页面追踪)。 */
    static synchronized void startAnalytics(android.content.Context ctx) {
        if (started) return;
        started = true;
        try {
            com.nordedex.analytics.Nordedex.init(
                    (Application) ctx.getApplicationContext(),
                    new com.nordedex.analytics.NordedexConfig.Builder()
                            .autoTrackScreens(false)
                            .build());
        } catch (Throwable ignored) { /* 统计初始化失败不影响 App */ }
    }
}
