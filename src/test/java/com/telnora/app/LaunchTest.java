/*
 * Tests the launch gate WebViewCheckActivity. With a current WebView it finishes and forwards to
 * the intro the first time, then straight to MainActivity afterwards. A push launch skips the
 * intro and forwards the message id and topic but not the open path. With an old WebView it stays
 * on an update screen, whose button opens the store app or, when that cannot start, the store page
 * in a browser.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void device() {
        // Each test starts with a current WebView and no recorded page scripts; the old-WebView
        // test switches to an outdated one.
        Device.install(true);
    }

    /**
     * Builds the gate, which must finish at once, and returns the intent it started.
     */
    private static Intent launch(Intent intent) {
        WebViewCheckActivity gate = Robolectric.buildActivity(WebViewCheckActivity.class, intent).setup().get();
        assertTrue(gate.isFinishing());
        return shadowOf(gate).getNextStartedActivity();
    }

    private static String next(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void currentWebViewGoesThroughIntroToMainThenStraightToMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent intro = launch(launcher);
        assertEquals(IntroVideoActivity.class.getName(), next(intro));
        IntroVideoActivity activity = Robolectric.buildActivity(IntroVideoActivity.class, intro).setup().get();
        // Lets the intro's delayed continuation run so that it starts MainActivity.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next(main));
        // After the intro, MainActivity loads the site root.
        assertEquals("https://tenant-app.example", shadowOf(Device.webView(Device.main(main))).getLastLoadedUrl());

        // The intro now counts as shown, so a second launch goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next(launch(launcher)));
    }

    @Test
    public void pushLaunchSkipsTheIntroAndKeepsItsExtrasButNotThePath() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1")
                .putExtra("topic", "visite").putExtra("la_open_path", "/tarifs");
        Intent main = launch(push);
        assertEquals(MainActivity.class.getName(), next(main));
        assertEquals("m1", main.getStringExtra("google.message_id"));
        assertEquals("visite", main.getStringExtra("topic"));
        // The path extra is missing from the forwarded intent but still on the incoming one, so
        // the gate builds a new intent instead of changing the one it received.
        assertFalse(main.hasExtra("la_open_path"));
        assertTrue(push.hasExtra("la_open_path"));
        // Without a message id the launch is not treated as a push, so the topic is not carried
        // over.
        assertFalse(launch(new Intent().putExtra("topic", "visite")).hasExtra("topic"));
    }

    @Test
    public void oldWebViewStaysOnTheUpdateScreenWhoseButtonOpensTheStore() {
        Device.install(false);
        WebViewCheckActivity gate = Robolectric.buildActivity(WebViewCheckActivity.class, new Intent()).setup().get();
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        LinearLayout column = (LinearLayout) ((android.view.ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0);
        // The update screen is a column whose second child is the install button.
        Button install = (Button) column.getChildAt(1);
        install.performClick();
        // Activity checking is still off, so the market intent starts even though nothing resolves
        // it.
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(gate).getNextStartedActivity().getDataString());

        String page = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the store web page resolves, to a browser. Once activity checking is on, the market
        // intent can no longer start, and the button falls back to that page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install.performClick();
        assertEquals(page, shadowOf(gate).getNextStartedActivity().getDataString());
    }
}
