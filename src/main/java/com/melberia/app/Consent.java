/*
 * Shows a blocking first-run dialog with bilingual text and two tappable links, and records
 * agreement as an integer version in the "consent" preferences. given compares that stored value
 * to VERSION, so raising VERSION makes every earlier agreement count as missing and the dialog
 * appear again. Agreeing writes the version and a timestamp, then starts analytics; disagreeing
 * finishes the calling activity. Each link opens its page in a WebView inside a second dialog,
 * with the URL built from MainActivity.ORIGIN and the language chosen through Updater.
 */
package com.melberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 首次启动的隐私/数据使用告知 + 同意记录(SharedPreferences)。
 * 文案 zh/en 跟系统语言;完整条款链到网站的「隐私政策」「用户协议」页。
 */
final class Consent {
    static final int VERSION = 1;

    /** 已授权至少 VERSION。 */
    static boolean given(android.content.Context ctx) {
        // A missing key reads as 0, which is below a VERSION of 1, so a fresh install counts as
        // not agreed.
        return ctx.getSharedPreferences("consent", android.content.Context.MODE_PRIVATE)
                .getInt("privacy", 0) >= VERSION;
    }

    /** .../zh/<section>/ (或英文 /<section>/)。 */
    static String page(String section) {
        // For example, section "privacy" gives ORIGIN + "/zh/privacy/" when Updater.zh() is true,
        // else ORIGIN + "/privacy/".
        return MainActivity.ORIGIN + (Updater.zh() ? "/zh/" : "/") + section + "/";
    }

    /** 首次启动阻塞式同意弹窗(拒绝→关闭当前页);已同意则直接跳过。 */
    static void ask(Activity act) {
        // Returning early lets ask be called on every start; the dialog appears only until an
        // agreement is stored.
        if (given(act)) return;
        final String priv = Updater.t("隐私政策", "Privacy Policy");
        final String tos  = Updater.t("用户协议", "Terms of Use");

        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        sb.append(Updater.t("欢迎来到 Axis Arcade！开始游戏前，请阅读并同意", "Welcome to Axis Arcade! Before you play, please read and agree to our "));
        // The Chinese text wraps the link title in book-title brackets, while English uses the
        // bare title; the bare title also becomes the WebView dialog title.
        link(act, sb, Updater.t("《" + priv + "》", priv), page("privacy"), priv);
        sb.append(Updater.t("和", " and "));
        link(act, sb, Updater.t("《" + tos + "》", tos), page("terms"), tos);
        sb.append(Updater.t("。\n\n", ".\n\n"));
        sb.append(Updater.t(
                "· 不用注册登录，所有游戏都能直接玩；\n"
              + "· 我们用匿名统计了解 App 的使用情况和崩溃，用来改进体验；\n"
              + "· 登录后会保存你的昵称、成绩和游玩记录，用于排行榜和账号同步；\n"
              + "· 你可以随时在网站“我的账号 → 注销账号”删除账号和数据。",
                "· No sign-up needed: every game can be played right away.\n"
              + "· We use anonymous statistics about app use and crashes to improve it.\n"
              + "· If you log in, your nickname, scores and play history are kept for leaderboards and syncing.\n"
              + "· You can delete your account and its data any time under “My account → Delete account”."));

        android.widget.TextView msg = new android.widget.TextView(act);
        msg.setText(sb);
        msg.setTextSize(15);
        msg.setLineSpacing(0, 1.2f);
        // Converts 22dp to pixels; for example, density 2.0 gives 44px side padding and 22px top
        // padding.
        int pad = (int) (22 * act.getResources().getDisplayMetrics().density);
        msg.setPadding(pad, pad / 2, pad, 0);
        // Without LinkMovementMethod the ClickableSpans in the text would not receive taps.
        msg.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        // Not cancelable, so back presses and outside taps cannot dismiss it; only Agree or
        // Disagree closes it.
        new AlertDialog.Builder(act)
                .setTitle(Updater.t("隐私保护提示", "Your privacy"))
                .setView(msg)
                .setCancelable(false)
                .setPositiveButton(Updater.t("同意", "Agree"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // apply updates the in-memory preferences at once, so a given check made
                        // right after this sees the agreement.
                        act.getSharedPreferences("consent", android.content.Context.MODE_PRIVATE).edit()
                                .putInt("privacy", VERSION)
                                .putLong("at", System.currentTimeMillis()).apply();
                        App.startAnalytics(act);            // 此刻才真正开始采集
                    }
                })
                .setNegativeButton(Updater.t("不同意", "Disagree"), new DialogInterface.OnClickListener() {
                    // Nothing is stored on refusal, so the dialog shows again the next time ask
                    // runs.
                    @Override public void onClick(DialogInterface d, int w) { act.finish(); }
                })
                .show();
    }

    /** 弹窗正文里的可点链接;点击 → 在 WebView 弹窗里打开对应页面。 */
    private static void link(final Activity act, android.text.SpannableStringBuilder sb,
                             String text, final String url, final String title) {
        // The span covers exactly the appended text, from offset s to the new length;
        // EXCLUSIVE_EXCLUSIVE keeps the text appended after it outside the link.
        int s = sb.length();
        sb.append(text);
        sb.setSpan(new android.text.style.ClickableSpan() {
            @Override public void onClick(View v) { show(act, url, title); }
        }, s, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** 用 WebView 弹窗看隐私政策/用户协议正文。 */
    static void show(Activity act, String url, String title) {
        android.webkit.WebView wv = new android.webkit.WebView(act);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv.setWebViewClient(new android.webkit.WebViewClient());
        wv.loadUrl(url);
        android.widget.FrameLayout box = new android.widget.FrameLayout(act);
        // Full width; height is 65% of the screen, e.g. 2000px gives 1300px.
        box.addView(wv, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (act.getResources().getDisplayMetrics().heightPixels * 0.65)));
        // Close has a null listener, so the button only dismisses the dialog.
        new AlertDialog.Builder(act)
                .setTitle(title).setView(box)
                .setPositiveButton(Updater.t("关闭", "Close"), null)
                .show();
    }
}
