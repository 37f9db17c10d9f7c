/*
 * Tests how the app handles text shared to it, building ShareReceiverActivity under Robolectric
 * from an ACTION_SEND text/plain intent. A listing link opens MainActivity on the autopilot import
 * path. Any other link first offers a two-item choice. Text without a link only shows a toast. The
 * tests also cover the redirect to the WebView update screen and the static firstLink parser.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Runs before every test with true; oldWebViewGetsTheUpdateScreen calls it again with false to
     * override this.
     */
    @Before
    public void device() {
        Device.install(true);
    }

    private static ShareReceiverActivity share(String text) {
        return Robolectric.buildActivity(ShareReceiverActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    @Test
    public void listingLinkOpensTheAutopilotImport() {
        // The link keeps its path, loses the closing ")." and is upgraded from http to https.
        ShareReceiverActivity activity = share("Regarde (http://www.leboncoin.fr/ad/locations/1).");
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The importer parameter is the URL-encoded https link, so ':' becomes %3A and '/' becomes
        // %2F.
        assertEquals("/espace-client/autopilot?importer=https%3A%2F%2Fwww.leboncoin.fr%2Fad%2Flocations%2F1",
                main.getStringExtra("la_open_path"));
        // The WebView of the started MainActivity loads the site origin followed by that same
        // path.
        assertEquals("https://tenant-app.example" + main.getStringExtra("la_open_path"),
                shadowOf(Device.webView(Device.main(main))).getLastLoadedUrl());
    }

    @Test
    public void otherLinkOffersFillingOrAutopilot() {
        String link = "https://agence.example/bien/9";
        ShareReceiverActivity fill = share("Bien sympa : " + link + " !");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Item 0 hands the raw link to MainActivity for filling on the agency's own page.
        shadowOf(dialog).clickOnItem(0);
        Intent main = shadowOf(fill).getNextStartedActivity();
        assertEquals(link, main.getStringExtra(MainActivity.EXTRA_OPEN_AGENCY_URL));
        assertTrue(fill.isFinishing());

        ShareReceiverActivity autopilot = share(link);
        // Item 1 opens the same autopilot import path that a listing link gets.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ListingBubble.autopilotImportPath(link),
                shadowOf(autopilot).getNextStartedActivity().getStringExtra("la_open_path"));
    }

    @Test
    public void textWithoutLinkShowsTheToast() {
        ShareReceiverActivity activity = share("Rien à voir ici");
        assertEquals(activity.getString(R.string.share_no_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldWebViewGetsTheUpdateScreen() {
        Device.install(false);
        ShareReceiverActivity activity = share("https://www.leboncoin.fr/ad/1");
        assertEquals(WebViewCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLinkDropsTrailingPunctuationAndForcesHttps() {
        // The «» quotes and the trailing ".)" are stripped, and the uppercase HTTP scheme still
        // becomes https. Only the first of the two links is returned.
        assertEquals("https://a.example/x?y=1", ShareReceiverActivity.firstLink("voir «HTTP://a.example/x?y=1».) puis https://b.example"));
        // Neither ftp links nor bare www addresses count as links.
        assertNull(ShareReceiverActivity.firstLink("ftp://a.example et www.b.example"));
        assertNull(ShareReceiverActivity.firstLink(null));
    }
}
