/*
 * Tests MainActivity hosting the site. It covers the loaded URL, the registered plugins and
 * background colour, back navigation with a two-press exit, and leaving a listing redirect on
 * resume. It also covers shared agency links retried until the page takes them, a focused listing
 * falling back to the autopilot page, the allow-list for opened paths, and cache clearing above a
 * size limit. Device plays the page: it records each evaluated script and answers it by hook name.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://tenant-app.example";

    @Before
    public void device() {
        Device.install(true);
    }

    private static Intent open(String extra, String value) {
        return new Intent().putExtra(extra, value);
    }

    @Test
    public void hostsTheSiteWithThePlugins() {
        MainActivity activity = Device.main(new Intent());
        assertEquals(SITE, shadowOf(Device.webView(activity)).getLastLoadedUrl());
        for (String plugin : new String[] {"LaExternalLinks", "LaListingBubble", "LaAppInfo"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // An opaque colour in ARGB form, alpha 0xFF.
        assertEquals(0xFF1F3A5F, shadowOf(Device.webView(activity)).getBackgroundColor());
    }

    @Test
    public void backGoesThroughHistoryThenAsksTwiceWithinTwoSeconds() {
        MainActivity activity = Device.main(new Intent());
        ShadowWebView web = shadowOf(Device.webView(activity));
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, back steps back in the WebView instead of exiting.
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // At the start of history, the first press only shows the toast.
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // After 2.1 s the earlier press has expired, so this press counts as a new first press.
        // The next one, 1.5 s later, falls within two seconds and finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningToAListingRedirectLeavesIt() {
        MainActivity activity = Device.main(new Intent());
        WebView webView = Device.webView(activity);
        webView.loadUrl(SITE + "/annonces/ouvrir/42");
        shadowOf(webView).setCanGoBack(false);
        // Resuming on a listing redirect with no history replaces it with LISTINGS_URL. The second
        // resume finds no redirect, so it neither reloads nor goes back.
        activity.onPause();
        activity.onResume();
        assertEquals(MainActivity.LISTINGS_URL, shadowOf(webView).getLastLoadedUrl());
        activity.onPause();
        activity.onResume();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void sharedLinkIsRetriedUntilThePageTakesIt() {
        Device.main(open(MainActivity.EXTRA_OPEN_AGENCY_URL, "https://agence.example/bien"));
        // The shared link is offered to the page through __laOpenInApp right after start.
        assertTrue(Device.script("__laOpenInApp").contains("agence.example"));
        Device.answer("__laOpenInApp", "false");
        // answer removes the script it answered, so nothing is pending until the retry.
        assertNull(Device.script("__laOpenInApp"));
        // After 500 ms the app evaluates the script again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Device.answer("__laOpenInApp", "true");
        // Once the page has taken the link, five more seconds bring no further attempt.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(Device.script("__laOpenInApp"));
    }

    @Test
    public void focusedListingFallsBackToTheAutopilotPage() {
        WebView webView = Device.webView(Device.main(open("la_focus_listing", "lst:42")));
        // Nine tries, 400 ms apart, each look for the listing element, and the page answers false
        // each time, so the site stays at its root. After the last try the app loads the autopilot
        // page with the listing id URL-encoded, so ":" becomes "%3A".
        for (int attempt = 0; attempt < 9; attempt++) {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
            Device.answer("data-autopilot-listing-id", "false");
        }
        assertEquals(SITE + "/espace-client/autopilot?listing=lst%3A42", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyTheFourAllowedPathsOpen() {
        MainActivity activity = Device.main(new Intent());
        WebView webView = Device.webView(activity);
        for (String path : new String[] {"/tarifs", "/inscription", "/espace-client/autopilot",
                "/espace-client/autopilot?importer=x", "/admin", "//evil.example/", "/tarifs/../admin"}) {
            // Resetting to the root first means a refused path shows up as the last URL still
            // being SITE.
            webView.loadUrl(SITE);
            activity.onNewIntent(open("la_open_path", path));
            Device.idle();
            // Paths under /admin, protocol-relative paths and paths with ".." are refused; the
            // other entries, including one with a query, load under the site.
            boolean allowed = !path.startsWith("/admin") && !path.startsWith("//") && !path.contains("..");
            assertEquals(path, allowed ? SITE + path : SITE, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void cacheIsClearedOnlyAboveTheLimit() throws Exception {
        // Exactly LIMIT_BYTES must not trigger clearing, but one byte more must.
        for (long size : new long[] {CacheTrim.LIMIT_BYTES, CacheTrim.LIMIT_BYTES + 1}) {
            MainActivity activity = Device.main(new Intent());
            // setLength gives the file the chosen size without writing its contents.
            File cache = new File(activity.getCacheDir(), "WebView/Cache/data");
            cache.getParentFile().mkdirs();
            try (RandomAccessFile file = new RandomAccessFile(cache, "rw")) {
                file.setLength(size);
            }
            // Lets the delayed cache check come due.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            ShadowWebView web = shadowOf(Device.webView(activity));
            // Polls for up to 100 × 20 ms = 2 s, because the clear may arrive only after work
            // outside the main looper.
            for (int i = 0; i < 100 && !web.wasClearCacheCalled(); i++) {
                Thread.sleep(20);
                Device.idle();
            }
            assertEquals(size > CacheTrim.LIMIT_BYTES, web.wasClearCacheCalled());
            // Above the limit the cache is cleared together with its disk files.
            assertEquals(size > CacheTrim.LIMIT_BYTES, web.didClearCacheIncludeDiskFiles());
        }
    }
}
