/*
 * Drives the listing bubble end to end under Robolectric. The web layer's calls to the
 * LaListingBubble plugin go through Device helpers, a listing link is opened through the bridge,
 * and the overlay windows that result are inspected and touched. windows(), find(), tap() and
 * click() search only TYPE_APPLICATION_OVERLAY views in the shadow window manager, so the bubble
 * and its panel are reached apart from the activity. The tests cover the first offer, overlay
 * permission, panel actions, invite mode, the fallback bubble, argument filtering, a local stub
 * API with signed tokens, page-side requests answered through injected scripts, and the work
 * service.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.BubbleApiServer;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    /**
     * The link every test opens; started intents are compared against it.
     */
    static final String LINK = "https://www.leboncoin.fr/ad/locations/123";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void appWithOverlayPermission() {
        Device.install(true);
        // Each test starts with overlay permission granted and a fresh MainActivity and WebView.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Device.main(new Intent());
        webView = Device.webView(activity);
    }

    /** The bubble is one per process: each test takes its windows down before the next. */
    @After
    public void hideTheBubble() {
        ListingBubble.hide();
        // Idling lets posted removals and animations finish before the next test looks at the
        // windows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void prepare(Object... options) throws Exception {
        JSONObject json = new JSONObject();
        // Options alternate key and value, so prepare("listingId", "l1") sends {"listingId":"l1"}.
        // An odd count reads past the end of the array.
        for (int i = 0; i < options.length; i += 2) json.put((String) options[i], options[i + 1]);
        Device.call(webView, "LaListingBubble", "prepare", json);
    }

    /** The site opens the link: Capacitor asks the plugins, then opens it outside unless one took it. */
    private Intent open(String link) {
        // The bridge must report the link as handled. The returned intent is whatever started
        // afterwards, or null when the offer dialog is holding the link back.
        boolean taken = activity.getBridge().launchIntent(Uri.parse(link));
        assertTrue(taken);
        Device.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The windows over other apps: the bubble, then its panel. */
    static List<View> windows() {
        // Dialogs and app windows are filtered out by type, leaving only overlays in the window
        // manager's order, which tests read as bubble first and panel second.
        ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        List<View> overlays = new ArrayList<>();
        for (View view : manager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        }
        return overlays;
    }

    static void tap(View view) {
        // A down and an up at the same point 50 ms apart, so the bubble sees a tap rather than a
        // drag; the idle then runs what the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The first view in the windows whose text contains the given one. */
    static TextView find(String text) {
        // Searches overlay windows in order and returns the first match, so text in the bubble
        // window wins over the panel. It returns null when no overlay shows the text, which tests
        // use to assert absence.
        for (View window : windows()) {
            ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return (TextView) found.get(0);
        }
        return null;
    }

    static TextView find(int res) {
        return find(RuntimeEnvironment.getApplication().getString(res));
    }

    static void click(int res) {
        // Throws NullPointerException when the text is absent, so the test fails at the missing
        // button.
        find(res).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String clipboard() {
        // Reads the first item of the primary clip, where the copy chips and ready replies put
        // their text.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void firstListingLinkOffersTheBubbleAndEveryAnswerOpensTheLink() throws Exception {
        // The answers are yes, no, and 0 for cancelling the dialog. Prefs are cleared each round
        // so that the offer appears again.
        for (int answer : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            ListingBubble.prefs(app).edit().clear().commit();
            ListingBubble.hide();
            prepare("listingId", "l1");
            // The first listing link is held back until the offer is answered.
            assertNull(open(LINK));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.bubble_offer_title), shadowOf(offer).getTitle());
            if (answer == 0) offer.cancel();
            else offer.getButton(answer).performClick();
            Device.idle();
            assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
            // Every answer still opens the link, but only yes leaves a bubble window.
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE, windows().size() == 1);
        }
        // Once the offer has been answered, a new link opens at once with no offer and no bubble.
        prepare("listingId", "l1");
        assertEquals(LINK, open(LINK).getDataString());
        assertEquals(0, windows().size());
    }

    @Test
    public void yesWithoutPermissionWaitsForTheSettingsScreen() throws Exception {
        // Without overlay permission, yes opens only the overlay settings screen and holds the
        // link.
        ShadowSettings.setCanDrawOverlays(false);
        prepare("listingId", "l1");
        open(LINK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        // On resume with permission now granted, the held link opens and the bubble appears.
        activity.onResume();
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, windows().size());
    }

    /** Enabled, with overlay permission: the link shows the bubble and still opens. */
    View bubble(Object... options) throws Exception {
        // Enabling the bubble through the plugin first skips the offer, so open() gets the link's
        // intent directly.
        Device.call(webView, "LaListingBubble", "setEnabled", new JSONObject().put("enabled", true));
        prepare(options);
        assertEquals(LINK, open(LINK).getDataString());
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    @Test
    public void panelTogglesMinimisesRestoresAndItsButtonsAct() throws Exception {
        View bubble = bubble("listingId", "l1", "email", "agence@example.fr", "phone", "0601020304",
                "returnListingId", "lst-9");
        // The first tap adds the panel as a second window, and its chips copy the prepared contact
        // values.
        tap(bubble);
        assertEquals(2, windows().size());
        assertTrue(find(R.string.bubble_prepare_title).isShown());
        click(R.string.bubble_chip_email);
        assertEquals("agence@example.fr", clipboard());
        click(R.string.bubble_chip_phone);
        assertEquals("0601020304", clipboard());
        tap(bubble);
        assertEquals(1, windows().size());

        WindowManager.LayoutParams place = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = place.x;
        int y = place.y;
        // A drag from (5,5) to (-95,205) moves the window by -100 and +200 and does not open the
        // panel.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -95, 205, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, -95, 205, 0));
        place = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(x - 100, place.x);
        assertEquals(y + 200, place.y);
        assertEquals(1, windows().size());

        tap(bubble);
        // Dismiss closes the panel but keeps the bubble with its edge tab (child 3) showing; a tap
        // brings the panel back and hides the tab.
        click(R.string.bubble_dismiss);
        assertEquals(1, windows().size());
        View tab = ((ViewGroup) bubble).getChildAt(3);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tap(bubble);
        assertEquals(View.GONE, tab.getVisibility());
        assertEquals(2, windows().size());

        // Back to app starts MainActivity with the return listing id and removes both windows.
        click(R.string.bubble_back_to_app);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("lst-9", back.getStringExtra("la_focus_listing"));
        assertEquals(0, windows().size());

        tap(bubble("listingId", "l1"));
        // Prepare starts the app with the import path for the link, and delivering that intent
        // makes the WebView load the path on the app's origin.
        click(R.string.bubble_prepare);
        Intent autopilot = shadowOf(app).getNextStartedActivity();
        assertEquals(ListingBubble.autopilotImportPath(LINK), autopilot.getStringExtra("la_open_path"));
        activity.onNewIntent(autopilot);
        Device.idle();
        assertEquals("https://tenant-app.example" + ListingBubble.autopilotImportPath(LINK),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void inviteOpensPricingForAMemberAndSignUpForAnyoneElse() throws Exception {
        for (String audience : new String[] {"member", "guest"}) {
            boolean member = audience.equals("member");
            // A member is sent to the pricing path and anyone else to sign-up; either click closes
            // every window.
            tap(bubble("mode", "invite", "audience", audience));
            assertTrue(find(member ? R.string.bubble_invite_member_text : R.string.bubble_invite_visitor_text).isShown());
            click(member ? R.string.bubble_invite_member : R.string.bubble_invite_visitor);
            assertEquals(member ? "/tarifs" : "/inscription", shadowOf(app).getNextStartedActivity().getStringExtra("la_open_path"));
            assertEquals(0, windows().size());
        }
    }

    @Test
    public void withoutFreshContextTheFallbackBubbleKeepsTheLastContactsAndHidesAfterHalfAnHour() throws Exception {
        bubble("email", "agence@example.fr");
        ListingBubble.hide();
        // After hide and 61 seconds, opening the link without a fresh prepare still shows a bubble
        // that keeps the last email. Thirty idle minutes remove it.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(LINK, open(LINK).getDataString());
        tap(windows().get(0));
        assertTrue(find(R.string.bubble_prepare_title).isShown());
        click(R.string.bubble_chip_email);
        assertEquals("agence@example.fr", clipboard());
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertEquals(0, windows().size());

        // A context in invite mode leaves no fallback bubble.
        bubble("mode", "invite");
        ListingBubble.hide();
        open(LINK);
        assertEquals(0, windows().size());
    }

    @Test
    public void prepareBoundsAndFiltersItsArguments() throws Exception {
        // An unknown mode falls back to the prepare panel, the email is trimmed, a 50-digit phone
        // is cut to 40, and an invalid return id is dropped.
        tap(bubble("mode", "bogus", "email", "  agence@example.fr  ", "phone", "0".repeat(50),
                "returnListingId", "bad id!", "existing", "ready"));
        assertTrue(find(R.string.bubble_prepare_title).isShown());
        click(R.string.bubble_chip_email);
        assertEquals("agence@example.fr", clipboard());
        click(R.string.bubble_chip_phone);
        assertEquals("0".repeat(40), clipboard());
        click(R.string.bubble_back_to_app);
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("la_focus_listing"));

        // An existing "sent" listing shows its own title and no copy chips.
        tap(bubble("existing", "sent", "autopilotListingId", "ap-1"));
        assertTrue(find(R.string.bubble_existing_sent_title).isShown());
        assertNull(find(R.string.bubble_chip_email));
    }

    static String token(String secret, long exp) {
        // Builds a token of three dot-joined parts: a URL-safe Base64 header and payload without
        // padding, then the stub server's signature over those two.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8));
        return signed + "." + new String(BubbleApiServer.sign(secret.getBytes(StandardCharsets.UTF_8), signed), StandardCharsets.US_ASCII);
    }

    private static BubbleApiServer api() throws Exception {
        // Starts a local stub API; tests stop it to simulate losing the network.
        return BubbleApiServer.start("target/stub.p12", "stubpass".toCharArray(), 443, BubbleApiServer.SECRET);
    }

    /** A panel open on the link, whose reply is asked for; waits for the answer's text. */
    private TextView generate(String token, int answer) throws Exception {
        tap(bubble("accessToken", token));
        click(R.string.bubble_generate);
        // Waits until the panel shows the given answer's text, since the request runs off the main
        // thread.
        return Device.waitFor(() -> find(answer));
    }

    private void serviceRanAndStopped() {
        // Work for a request runs in BubbleWorkService, so one start and the matching stop are
        // expected.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(BubbleWorkService.class.getName(), work.getComponent().getClassName());
        assertEquals(work.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void withATokenGenerateAndMarkSentGoToTheBubbleApi() throws Exception {
        // The token expires an hour from now, in epoch seconds.
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String token = token(BubbleApiServer.SECRET, exp);
        BubbleApiServer api = api();
        try {
            generate(token, R.string.bubble_ready_title);
            // A ready reply puts text containing the link on the clipboard.
            assertTrue(clipboard().contains(LINK));
            serviceRanAndStopped();
            click(R.string.bubble_mark_sent);
            // Mark sent confirms immediately and shows no error once the service stops.
            assertTrue(find(R.string.bubble_marked_sent).isShown());
            Device.waitFor(() -> shadowOf(app).getNextStoppedService());
            assertNull(find(R.string.bubble_mark_sent_error));

            generate(token, R.string.bubble_ready_title);
            click(R.string.bubble_mark_sent);
            Device.waitFor(() -> shadowOf(app).getNextStoppedService());
            assertTrue(find(R.string.bubble_marked_sent).isShown());
            // After marking sent, the mark-sent button is gone.
            assertNull(find(R.string.bubble_mark_sent));

            generate(token, R.string.bubble_ready_title);
            // With the server stopped, mark sent shows a network error and keeps the button for
            // another try.
            api.stop();
            api = null;
            click(R.string.bubble_mark_sent);
            Device.waitFor(() -> find(R.string.bubble_network_error));
            assertTrue(find(R.string.bubble_mark_sent).isShown());

            // Generating also fails with a network error. A token signed with a different secret
            // ends in session expired.
            generate(token, R.string.bubble_network_error);
            api = api();
            generate(token(BubbleApiServer.SECRET + "?", exp), R.string.bubble_session_expired);
        } finally {
            if (api != null) api.stop();
        }
    }

    private static String requestId(String script) {
        // Takes the 36 characters after the })(" marker, which is the request id the script was
        // called with.
        return script.substring(script.indexOf("})(\"") + 4, script.indexOf("})(\"") + 40);
    }

    @Test
    public void withoutATokenThePageGeneratesAndMarksSent() throws Exception {
        View bubble = bubble("listingId", "l1");
        tap(bubble);
        click(R.string.bubble_generate);
        // Generation starts on the read step with the dossier step pending; four seconds later the
        // dossier step is current.
        assertTrue(find(R.string.bubble_step_read).getText().toString().startsWith("\u25CF"));
        assertTrue(find(R.string.bubble_step_dossier).getText().toString().startsWith("\u25CB"));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(find(R.string.bubble_step_dossier).getText().toString().startsWith("\u25CF"));
        // The injected page script carries a request id and the link's host; answering true
        // accepts it.
        String id = requestId(Device.script("__laBubbleCandidature"));
        assertTrue(Device.script("__laBubbleCandidature").contains("leboncoin.fr"));
        Device.answer("__laBubbleCandidature", "true");
        // This tap closes the panel before the reply arrives, so the ready badge (child 2) shows
        // until the next tap.
        tap(bubble);
        Device.call(webView, "LaListingBubble", "deliverCandidature", new JSONObject().put("requestId", id)
                .put("status", "ready").put("message", " Bonjour, je suis intéressé. ").put("listingId", "ap-7"));
        // The delivered message is trimmed before it goes to the clipboard.
        assertEquals("Bonjour, je suis intéressé.", clipboard());
        View badge = ((ViewGroup) bubble).getChildAt(2);
        assertEquals(View.VISIBLE, badge.getVisibility());
        tap(bubble);
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(find(R.string.bubble_ready_title).isShown());
        serviceRanAndStopped();

        click(R.string.bubble_mark_sent);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The mark-sent script carries the listing id from the reply. While it waits the button is
        // disabled, and deliverSent with ok replaces it.
        assertTrue(Device.script("__laBubbleMarkSent").contains("ap-7"));
        String sent = requestId(Device.script("__laBubbleMarkSent"));
        Device.answer("__laBubbleMarkSent", "true");
        assertFalse(find(R.string.bubble_marking_sent).isEnabled());
        Device.call(webView, "LaListingBubble", "deliverSent", new JSONObject().put("requestId", sent).put("ok", true));
        assertTrue(find(R.string.bubble_marked_sent).isShown());
        assertNull(find(R.string.bubble_mark_sent));
    }

    @Test
    public void pageRequestsThatAreRefusedFailOrGoUnansweredShowTheirText() throws Exception {
        tap(bubble("listingId", "l1"));
        click(R.string.bubble_generate);
        Device.answer("__laBubbleCandidature", "false");
        // A false answer means the page cannot generate, and the panel says so.
        assertTrue(find(R.string.bubble_generate_unavailable).isShown());

        click(R.string.bubble_generate);
        String id = requestId(Device.script("__laBubbleCandidature"));
        Device.answer("__laBubbleCandidature", "true");
        Device.call(webView, "LaListingBubble", "deliverCandidature",
                new JSONObject().put("requestId", id).put("status", "error"));
        // A delivered error status shows the generation error.
        assertTrue(find(R.string.bubble_generate_error).isShown());

        click(R.string.bubble_generate);
        id = requestId(Device.script("__laBubbleCandidature"));
        Device.answer("__laBubbleCandidature", "true");
        // A request left unanswered for 90 seconds times out, and a late reply with the old id is
        // ignored.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertTrue(find(R.string.bubble_generate_timeout).isShown());
        Device.call(webView, "LaListingBubble", "deliverCandidature", new JSONObject().put("requestId", id)
                .put("status", "ready").put("message", "trop tard"));
        assertNull(find(R.string.bubble_ready_title));
    }

    @Test
    public void workServiceHoldsALowImportanceOngoingNotification() {
        BubbleWorkService.start(app);
        // The service is built from the intent that start() issued, and startCommand puts it in
        // the foreground with its notification.
        BubbleWorkService service = Robolectric.buildService(BubbleWorkService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.bubble_work_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
        // stop() must stop the same service component.
        BubbleWorkService.stop(app);
        assertEquals(BubbleWorkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
