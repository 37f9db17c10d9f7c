/*
 * Checks how Capacitor's launchIntent hook routes links. Links on the site stay in the WebView,
 * while listed outside hosts and other schemes go straight to an ACTION_VIEW intent. Other
 * external https links are first offered to the page through the __laOpenInApp script, and its
 * answer decides between staying in the app and opening outside. A second test pins host matching
 * to whole labels.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {
    @Test
    public void linksLeavingTheSiteGoWhereTheirHostBelongs() {
        Device.install(true);
        MainActivity activity = Device.main(new Intent());
        Bridge bridge = activity.getBridge();
        WebView webView = Device.webView(activity);

        // A false return means Capacitor loads the URL itself, so no activity is started.
        assertFalse(bridge.launchIntent(Uri.parse("https://tenant-app.example/annonces")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String outside : new String[] {"https://www.google.com/maps", "mailto:agence@example.fr"}) {
            assertTrue(bridge.launchIntent(Uri.parse(outside)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
            // These links go out directly, without asking the page first.
            assertNull(Device.script("__laOpenInApp"));
        }

        webView.loadUrl("https://tenant-app.example/annonces/ouvrir/7");
        // The current page is a listing redirect with no history, so once the page takes the link
        // the app replaces it with LISTINGS_URL.
        shadowOf(webView).setCanGoBack(false);
        assertTrue(bridge.launchIntent(Uri.parse("https://agence.example/bien")));
        Device.answer("__laOpenInApp", "true");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivity.LISTINGS_URL, shadowOf(webView).getLastLoadedUrl());

        assertTrue(bridge.launchIntent(Uri.parse("https://agence.example/bien")));
        // A false answer means the page declined, so the link opens outside in a view intent.
        Device.answer("__laOpenInApp", "false");
        assertEquals("https://agence.example/bien", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hostsMatchWholeLabelsOnly() {
        assertTrue(ExternalLinksPlugin.isBubbleHost(Uri.parse("https://WWW.LeBonCoin.fr/ad/1")));
        // A host that only ends with the bubble host's text must not match.
        assertFalse(ExternalLinksPlugin.isBubbleHost(Uri.parse("https://notleboncoin.fr/ad/1")));
        assertTrue(ExternalLinksPlugin.opensOutside(Uri.parse("tel:0102030405")));
        assertTrue(ExternalLinksPlugin.opensOutside(Uri.parse("https://m.facebook.com/x")));
        // The outside host appears here only as a middle label, not at the end, so it does not
        // count.
        assertFalse(ExternalLinksPlugin.opensOutside(Uri.parse("https://x.com.example/")));
    }
}
