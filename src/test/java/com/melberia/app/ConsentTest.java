package com.melberia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.US);
        Host.online(true);
        App.started = false;
    }

    static AlertDialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        return null;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test public void firstLaunchAsksAndAgreeStoresConsentAndStartsAnalytics() throws Exception {
        MainActivity a = launch();
        AlertDialog ask = shown("Your privacy");
        Spanned text = (Spanned) ((TextView) shadowOf(ask).getView()).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(null);
        AlertDialog terms = shown("Terms of Use");
        WebView page = (WebView) ((FrameLayout) shadowOf(terms).getView()).getChildAt(0);
        assertEquals("https://www.arcade-portal.example/terms/", shadowOf(page).getLastLoadedUrl());

        assertFalse(App.started);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Consent.given(app));
        assertTrue(App.started);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "https://www.arcade-portal.example/");
        assertEquals("/", Host.events(app).get(0).getString("screen"));
    }

    @Test public void disagreeClosesTheActivityAndStoresNothing() {
        MainActivity a = launch();
        shown("Your privacy").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(app.getSharedPreferences("consent", 0).contains("privacy"));
        assertFalse(App.started);
    }

    @Test public void storedConsentStartsAnalyticsAtCreateWithoutADialog() {
        app.getSharedPreferences("consent", 0).edit().putInt("privacy", Consent.VERSION).commit();
        app.onCreate();
        assertTrue(App.started);
        launch();
        assertNull(shown("Your privacy"));
    }
}
