/*
 * Pure checks of three rules: which URLs are listing redirects, which links the autopilot import
 * path takes, and when a bubble API token is well formed and usable.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BubbleApiServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void listingRedirectIsOneSegmentUnderTheSiteOverHttps() {
        // A redirect needs exactly one non-empty segment after /annonces/ouvrir/, with an optional
        // trailing slash, on the site host or its www form, over https only.
        assertTrue(MainActivity.isListingRedirect("https://tenant-app.example/annonces/ouvrir/abc/"));
        assertTrue(MainActivity.isListingRedirect("https://www.tenant-app.example/annonces/ouvrir/abc"));
        assertFalse(MainActivity.isListingRedirect("https://tenant-app.example/annonces/ouvrir/abc/x"));
        assertFalse(MainActivity.isListingRedirect("https://tenant-app.example/annonces/ouvrir/"));
        assertFalse(MainActivity.isListingRedirect("http://tenant-app.example/annonces/ouvrir/abc"));
        assertFalse(MainActivity.isListingRedirect("https://evil.example/annonces/ouvrir/abc"));
        assertFalse(MainActivity.isListingRedirect(null));
    }

    @Test
    public void autopilotImportTakesOnlyHttpsLinksUpTo4000Characters() {
        // The link is URL-encoded as the value of the importer query.
        assertEquals("/espace-client/autopilot?importer=https%3A%2F%2Fa.example%2Fx%3Fy%3D1",
                ListingBubble.autopilotImportPath("https://a.example/x?y=1"));
        // An 18-character prefix plus 3982 x makes exactly 4000 characters, the longest link
        // taken. One more character, plain http or null fall back to the bare autopilot path.
        String longest = "https://a.example/" + "x".repeat(4000 - 18);
        assertTrue(ListingBubble.autopilotImportPath(longest).startsWith("/espace-client/autopilot?importer="));
        assertEquals("/espace-client/autopilot", ListingBubble.autopilotImportPath(longest + "x"));
        assertEquals("/espace-client/autopilot", ListingBubble.autopilotImportPath("http://a.example/x"));
        assertEquals("/espace-client/autopilot", ListingBubble.autopilotImportPath(null));
    }

    @Test
    public void tokenIsUsableOnlyAsAJwtExpiringInMoreThanAMinute() {
        // Token expiry is counted in seconds since the epoch, so the clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        String token = BubbleTest.token(BubbleApiServer.SECRET, now + 3600);
        assertTrue(BubbleApi.looksLikeToken(token));
        assertEquals(now + 3600, BubbleApi.expiresAt(token));
        assertTrue(BubbleApi.usable(token));
        // 50 s left is under the one-minute margin, so the token is not usable.
        assertFalse(BubbleApi.usable(BubbleTest.token(BubbleApiServer.SECRET, now + 50)));
        // Three dot-separated parts with an empty last part still count as a token shape, and
        // expiresAt gives 0 whenever it reads no expiry.
        assertTrue(BubbleApi.looksLikeToken("a.b."));
        assertEquals(0, BubbleApi.expiresAt("a.b."));
        assertEquals(0, BubbleApi.expiresAt("a.eyJzdWIiOiJ4In0.c"));
        // Two parts, a "+" inside a part, or a 4097-character token are all rejected.
        assertFalse(BubbleApi.looksLikeToken("a.b"));
        assertFalse(BubbleApi.looksLikeToken("a.b+c.d"));
        assertFalse(BubbleApi.looksLikeToken("a.b." + "c".repeat(4093)));
        assertFalse(BubbleApi.usable(null));
    }
}
