/*
 * Shows a floating overlay bubble over other apps when a listing link is opened outside the app.
 * From the bubble the user can generate and copy a reply, copy contact details, mark a listing as
 * sent, or go back to the app. prepare stores a timestamped Candidate, and beforeOpening consumes
 * it: it shows the bubble at once, or first offers the feature in a dialog. Tapping the bubble
 * toggles a panel card built from the shared static state, namely current, status and
 * pendingRequest. generate and markSent send their request either through BubbleApi on a worker
 * thread or through a page function in the app's WebView. Results come back through deliver and
 * deliverSent, which run on the main looper and apply a result only when its request id is still
 * pending; hide tears everything down.
 */
package com.telnora.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so there is at most one bubble and one panel per process. The
 * prepared candidate, last contact details and last token are read and written under the class
 * lock. The other fields are touched from main-thread callbacks.
 */
final class ListingBubble {
  static final String PREFS = "locataire_averti_app";
  private static final String KEY_ENABLED = "listing_bubble_enabled";
  private static final String KEY_OFFERED = "listing_bubble_offered";
  private static final String KEY_ELIGIBLE = "listing_bubble_eligible";
  /**
   * takePrepared drops a prepared candidate once it is more than 60 s old, so a stale payload
   * never drives a later link opening.
   */
  private static final long CANDIDATE_TTL_MS = 60_000;
  /**
   * show reschedules this 30-minute auto-hide every time, so the timer counts from the most recent
   * show.
   */
  private static final long AUTO_HIDE_MS = 30 * 60_000;
  /**
   * Limit for a pending generate or bridge mark-sent request before generateTimeout clears it and
   * shows a timeout status.
   */
  private static final long GENERATE_TIMEOUT_MS = 90_000;
  /**
   * Pause between waking the WebView and evaluating the bridge script, giving a paused page time
   * to resume its timers.
   */
  private static final long WAKE_DELAY_MS = 600;

  private static WindowManager windowManager;
  private static View bubbleView;
  private static View panelView;
  private static WindowManager.LayoutParams bubbleParams;
  /**
   * Candidate the panel renders. deliver replaces it with a new "copied" candidate when a reply
   * arrives.
   */
  private static Candidate current;
  /**
   * One-shot handoff from prepare to beforeOpening, guarded by the class lock.
   */
  private static Candidate prepared;
  /**
   * With pendingCandidate, this keeps the link and payload while the user is on the
   * overlay-permission screen; onAppResumed consumes and clears both.
   */
  private static Uri pendingUrl;
  private static Candidate pendingCandidate;
  private static String lastEmail = "";
  private static String lastPhone = "";
  /**
   * Id of the in-flight generate or bridge mark-sent request, or null when idle. Results carrying
   * any other id are dropped, so answers that arrive after hide, a timeout or a newer request
   * change nothing.
   */
  private static String pendingRequest;
  /**
   * Elapsed-realtime start of the current generate request; the step timeline in listingBody
   * measures from it.
   */
  private static long pendingStartedAt;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final Runnable autoHide = ListingBubble::hide;
  /**
   * Acts only if a request is still pending. It clears that request, stops the work service and
   * picks the timeout text by whether a mark-sent or a generate was waiting.
   */
  private static final Runnable generateTimeout = () -> {
    if (pendingRequest == null) return;
    pendingRequest = null;
    if (ListingBubble.appContext != null) BubbleWorkService.stop(ListingBubble.appContext);
    status = ListingBubble.appContext == null
        ? null
        : ListingBubble.appContext.getString(ListingBubble.pendingIsMarkSent
            ? R.string.bubble_mark_sent_timeout : R.string.bubble_generate_timeout);
    refreshPanel();
  };
  /**
   * generate and markSent set this right after posting the timeout; both run on the main looper,
   * so it is set before the timeout can fire.
   */
  private static boolean pendingIsMarkSent = false;

  private static final int BUBBLE_DP = 80;
  private static final int CIRCLE_DP = 56;
  private static Context appContext;
  private static boolean minimized;
  /**
   * Single status line shown as a chip in the listing panel. show, hide and each new request clear
   * it.
   */
  private static String status;
  private static BubbleStyle.PulseRings bubbleRings;
  private static FrameLayout bubbleCircle;
  private static View bubbleBadge;
  private static View bubbleTab;
  /**
   * Last token that passed BubbleApi.usable, kept for candidates without one; invites reset it to
   * null.
   */
  private static String lastToken;
  /**
   * Set by deliver, so the next render of a ready reply plays the check animation exactly once.
   */
  private static boolean celebrate;
  /**
   * Written by placePanel before a card is built: the panel's window y, and the pixel limit for
   * the scrolling body.
   */
  private static int panelY;
  private static int panelBodyMax;
  /**
   * These paths travel to MainActivity in the EXTRA_OPEN_PATH extra through openSitePath.
   */
  static final String INVITE_MEMBER_PATH = "/tarifs";
  static final String INVITE_VISITOR_PATH = "/inscription";
  static final String EXTRA_OPEN_PATH = "la_open_path";
  static final String EXTRA_FOCUS_LISTING = "la_focus_listing";

  /**
   * Payload the bubble displays. The modes handled here are "prepare", "copied" and "invite". Null
   * message, email and phone become "", so the isEmpty checks in listingBody never meet null.
   */
  static final class Candidate {
    final String mode;
    final String message;
    final String email;
    final String phone;
    /**
     * Creation time on the elapsed-realtime clock, compared against CANDIDATE_TTL_MS in
     * takePrepared.
     */
    final long at = SystemClock.elapsedRealtime();
    final String listingId;
    // Listing to focus when returning to the app.
    String returnListingId;
    // API token for direct requests (see tokenFor).
    String token;
    /**
     * Link that was opened outside the app, set by beforeOpening. generate does nothing while it
     * is null.
     */
    String url;
    /**
     * A non-null value shows the mark-sent button. deliver replaces it when the response names a
     * listing.
     */
    String autopilotListingId;
    /**
     * markSent sets this optimistically and clears it again if the request fails.
     */
    boolean markedSent;
    // Invite audience: "visitor" or "member".
    String audience = "visitor";
    // State of an existing message for this listing, e.g. "sent"; null when none.
    String existing;

    Candidate(String mode, String message, String email, String phone, String listingId) {
      this.mode = mode;
      this.message = message == null ? "" : message;
      this.email = email == null ? "" : email;
      this.phone = phone == null ? "" : phone;
      this.listingId = listingId;
    }
  }

  private ListingBubble() {}

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return prefs(context).getBoolean(KEY_ENABLED, false);
  }

  /**
   * Also records that the offer was made, so beforeOpening never shows its first-time dialog after
   * an explicit choice. Disabling removes the bubble immediately.
   */
  static void setEnabled(Context context, boolean enabled) {
    prefs(context).edit().putBoolean(KEY_ENABLED, enabled).putBoolean(KEY_OFFERED, true).apply();
    if (!enabled) hide();
  }

  /**
   * Overlay permission as reported by the system; without it nothing is drawn.
   */
  static boolean permission(Context context) {
    return Settings.canDrawOverlays(context);
  }

  /**
   * Opens the system overlay-permission screen for this package, and does nothing if no activity
   * handles that screen.
   */
  static void openPermissionSettings(Activity activity) {
    try {
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + activity.getPackageName())));
    } catch (ActivityNotFoundException ignored) {}
  }

  /**
   * Called before a link opens. It stores the payload for beforeOpening and remembers contact
   * details and token for later bubbles that have no fresh context.
   */
  static synchronized void prepare(Context context, Candidate payload) {
    prepared = payload;
    lastEmail = payload.email;
    lastPhone = payload.phone;
    // Invites forget the remembered token; otherwise the last usable token is kept.
    lastToken = isInvite(payload) ? null : BubbleApi.usable(payload.token) ? payload.token : lastToken;
    // An invite payload makes later context-less openings ineligible for the fallback bubble; a
    // listing payload makes them eligible.
    prefs(context).edit().putBoolean(KEY_ELIGIBLE, !isInvite(payload)).apply();
  }

  /** Whether the payload is an invitation rather than a listing. */
  static boolean isInvite(Candidate candidate) {
    // Null-safe: a null candidate is not an invite.
    return candidate != null && "invite".equals(candidate.mode);
  }

  /**
   * One-shot: prepared is cleared even when the candidate is stale. Example: prepared at 10,000 ms
   * and taken at 75,000 ms is 65,000 ms old, more than 60,000, so null is returned.
   */
  private static synchronized Candidate takePrepared() {
    Candidate candidate = prepared;
    prepared = null;
    if (candidate == null || SystemClock.elapsedRealtime() - candidate.at > CANDIDATE_TTL_MS) return null;
    return candidate;
  }

  /**
   * Returns true only when it showed the offer dialog, whose buttons then open the link
   * themselves. False tells the caller to open the link.
   */
  static boolean beforeOpening(Activity activity, Uri url) {
    Candidate candidate = takePrepared();
    SharedPreferences prefs = prefs(activity);
    if (candidate == null) {
      // No fresh context: when enabled and eligible, show the bubble with the last known contact details.
      if (prefs.getBoolean(KEY_ENABLED, false)
          && prefs.getBoolean(KEY_ELIGIBLE, false)
          && permission(activity)) {
        final String email;
        final String phone;
        // Read under the class lock because prepare may write these fields from another thread.
        synchronized (ListingBubble.class) {
          email = lastEmail;
          phone = lastPhone;
        }
        // The fallback candidate has mode "prepare" and no listing id, so its panel offers the
        // generate flow with the remembered contact details.
        Candidate fallback = new Candidate("prepare", "", email, phone, null);
        fallback.url = url.toString();
        synchronized (ListingBubble.class) {
          fallback.token = lastToken;
        }
        show(activity, fallback);
      }
      return false;
    }
    candidate.url = url.toString();
    if (!prefs.getBoolean(KEY_ENABLED, false)) {
      // The offer is shown at most once; after that, a disabled feature lets the link open with no
      // bubble.
      if (prefs.getBoolean(KEY_OFFERED, false)) return false;
      prefs.edit().putBoolean(KEY_OFFERED, true).apply();
      // Every outcome opens the link: yes, no, or cancelling the dialog. Choosing yes without the
      // permission defers both the bubble and the link to onAppResumed.
      new AlertDialog.Builder(activity)
          .setTitle(R.string.bubble_offer_title)
          .setMessage(isInvite(candidate)
              ? R.string.bubble_offer_message_invite
              : R.string.bubble_offer_message)
          .setPositiveButton(R.string.bubble_offer_yes, (dialog, which) -> {
            prefs.edit().putBoolean(KEY_ENABLED, true).apply();
            if (permission(activity)) {
              show(activity, candidate);
              openOutside(activity, url);
            } else {
              pendingUrl = url;
              pendingCandidate = candidate;
              openPermissionSettings(activity);
            }
          })
          .setNegativeButton(R.string.bubble_offer_no, (dialog, which) -> openOutside(activity, url))
          .setOnCancelListener(dialog -> openOutside(activity, url))
          .show();
      return true;
    }
    // Enabled with fresh context: the bubble appears only with overlay permission, and the caller
    // still opens the link.
    if (permission(activity)) show(activity, candidate);
    return false;
  }

  /**
   * Runs whenever the app is resumed, so returning from the permission screen is where a deferred
   * link gets opened.
   */
  static void onAppResumed(Activity activity) {
    // Back in the app the bubble is hidden; a link held back for the permission screen opens now.
    hide();
    Uri url = pendingUrl;
    Candidate payload = pendingCandidate;
    pendingUrl = null;
    pendingCandidate = null;
    if (url == null) return;
    // The bubble is shown only if the permission was granted meanwhile; the held link opens either
    // way.
    if (permission(activity) && payload != null) show(activity, payload);
    openOutside(activity, url);
  }

  /**
   * Opens the link in whatever app handles it. Starting an activity from a non-Activity context
   * needs FLAG_ACTIVITY_NEW_TASK. A missing handler is silently ignored.
   */
  static void openOutside(Context context, Uri url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, url);
      if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {}
  }

  /**
   * Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
   * versions use TYPE_PHONE.
   */
  private static int overlayType() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
  }

  /**
   * Density-independent pixels to rounded pixels. Example: 80 dp at density 2.75 is 220 px.
   */
  static int dp(Context context, int value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
  }

  /**
   * Replaces any current overlay with a new bubble for payload, using the application context so
   * the windows outlive the calling activity. It clears request state, status and the minimized
   * and celebrate flags.
   */
  static void show(Context context, Candidate payload) {
    Context content = context.getApplicationContext();
    hide();
    WindowManager wm = (WindowManager) content.getSystemService(Context.WINDOW_SERVICE);
    if (wm == null) return;
    current = payload;
    appContext = content;
    windowManager = wm;
    pendingRequest = null;
    if (content != null) BubbleWorkService.stop(content);
    status = null;
    minimized = false;
    celebrate = false;

    FrameLayout bubble = new FrameLayout(content);
    bubble.setContentDescription(content.getString(R.string.bubble_content_description));
    // The ring radius is half the 56 dp circle, so the rings start at the circle's edge.
    BubbleStyle.PulseRings rings = new BubbleStyle.PulseRings(content, dp(content, CIRCLE_DP) / 2f);
    bubble.addView(rings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    final FrameLayout circle =
        BubbleStyle.logoCircle(content, CIRCLE_DP);
    bubble.addView(circle, new FrameLayout.LayoutParams(dp(content, CIRCLE_DP), dp(content, CIRCLE_DP), Gravity.CENTER));
    // Insigna verde a starii "raspunsul este gata" - invizibila pana la primirea raspunsului.
    View badge = BubbleStyle.readyBadge(content);
    FrameLayout.LayoutParams badgeParams =
        new FrameLayout.LayoutParams(dp(content, 20), dp(content, 20), Gravity.END | Gravity.TOP);
    badgeParams.topMargin = dp(content, 9);
    badgeParams.rightMargin = dp(content, 9);
    badge.setVisibility(View.GONE);
    bubble.addView(badge, badgeParams);
    // Urechea discreta a punctului restrans - invizibila pana la restrangere.
    View tab = BubbleStyle.edgeTab(content);
    tab.setVisibility(View.GONE);
    bubble.addView(tab, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // The window is a larger 80 dp square around the 56 dp circle, leaving room for the rings and
    // the corner badge.
    int size = dp(content, BUBBLE_DP);
    bubbleParams = new WindowManager.LayoutParams(size, size, overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    bubbleParams.gravity = Gravity.TOP | Gravity.START;
    // The window's right edge starts at the screen edge, 148 dp from the top.
    bubbleParams.x = content.getResources().getDisplayMetrics().widthPixels - size;
    bubbleParams.y = dp(content, 148);
    // Movement under this slop counts as a tap; beyond it the gesture becomes a drag.
    int touchSlop = ViewConfiguration.get(content).getScaledTouchSlop();
    bubble.setOnTouchListener(new View.OnTouchListener() {
      private float startX;
      private float startY;
      private int originX;
      private int originY;
      private boolean dragging;

      private void release() {
        circle.animate().scaleX(1f).scaleY(1f).setDuration(220)
            .setInterpolator(new OvershootInterpolator(3f)).start();
      }

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            startX = event.getRawX();
            startY = event.getRawY();
            originX = bubbleParams.x;
            originY = bubbleParams.y;
            dragging = false;
            // Press-down shrink feedback is only for the full circle, not the minimized tab.
            if (!minimized) {
              circle.animate().scaleX(0.9f).scaleY(0.9f)
                  .setDuration(90).start();
            }
            return true;
          case MotionEvent.ACTION_MOVE:
            float deltaX = event.getRawX() - startX;
            float deltaY = event.getRawY() - startY;
            // Once the slop is exceeded, dragging stays true until the next ACTION_DOWN, so the
            // final ACTION_UP is not taken as a tap. The position is origin plus the total delta,
            // so rounding does not accumulate.
            if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) dragging = true;
            // hide may already have removed the window during the gesture.
            if (dragging && bubbleView != null) {
              bubbleParams.x = originX + Math.round(deltaX);
              bubbleParams.y = originY + Math.round(deltaY);
              wm.updateViewLayout(bubbleView, bubbleParams);
            }
            return true;
          case MotionEvent.ACTION_CANCEL:
            release();
            return true;
          case MotionEvent.ACTION_UP:
            release();
            // A tap on the minimized tab restores it, and restore opens the panel; a tap on the
            // full bubble opens or closes the panel.
            if (!dragging) {
              if (minimized) restore(content, wm);
              else togglePanel(content, wm);
            }
            return true;
          default:
            return false;
        }
      }
    });
    // References are stored before addView. If adding fails, only bubbleView is reset, and no
    // animation or auto-hide is scheduled.
    bubbleView = bubble;
    bubbleCircle = circle;
    bubbleRings = rings;
    bubbleBadge = badge;
    bubbleTab = tab;
    try {
      wm.addView(bubble, bubbleParams);
    } catch (RuntimeException ex) {
      bubbleView = null;
      return;
    }
    // Entrance animation and three ring pulses run only after the window was added successfully.
    BubbleStyle.popIn(circle, 80);
    rings.pulse(3);
    main.removeCallbacks(autoHide);
    main.postDelayed(autoHide, AUTO_HIDE_MS);
  }

  // Restrange sau reda punctul: cerc cu inele, sau ureche subtire la marginea ecranului.
  private static void bubbleMode(boolean collapsed) {
    // The circle with rings and the thin edge tab are mutually exclusive. Rings are stopped in
    // both directions, and the badge is re-evaluated because minimized affects it.
    if (bubbleCircle != null) bubbleCircle.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    if (bubbleRings != null) {
      bubbleRings.stop();
      bubbleRings.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    }
    if (bubbleTab != null) bubbleTab.setVisibility(collapsed ? View.VISIBLE : View.GONE);
    syncBadge();
  }

  // Insigna verde arata ca raspunsul a fost copiat si nu a fost inca marcat ca trimis.
  private static void syncBadge() {
    // Badge visibility depends on minimized, panelView, current.mode and current.markedSent, so
    // callers invoke this after changing any of them. The pop animation plays only on a
    // hidden-to-shown transition.
    if (bubbleBadge == null) return;
    boolean show = !minimized
        && panelView == null
        && current != null
        && "copied".equals(current.mode)
        && !current.markedSent;
    boolean visible = bubbleBadge.getVisibility() == View.VISIBLE;
    if (show == visible) return;
    if (show) {
      bubbleBadge.setVisibility(View.VISIBLE);
      BubbleStyle.popIn(bubbleBadge, 0);
    } else {
      bubbleBadge.setVisibility(View.GONE);
    }
  }

  // Inchide cartela si restrange punctul la o ureche ingusta lipita de marginea din dreapta.
  private static void minimize(Context context, WindowManager wm) {
    // The panel closes first so no card floats without its bubble. The tab is 22 by 52 dp with its
    // right edge on the screen edge, and y is kept.
    closePanel(wm);
    if (bubbleView == null || bubbleParams == null) return;
    minimized = true;
    int width = dp(context, 22);
    int height = dp(context, 52);
    bubbleParams.width = width;
    bubbleParams.height = height;
    bubbleParams.x = context.getResources().getDisplayMetrics().widthPixels - width;
    bubbleMode(true);
    try {
      wm.updateViewLayout(bubbleView, bubbleParams);
    } catch (RuntimeException ignored) {}
  }

  /**
   * The full 80 dp size is restored and x snaps back to the right edge, so any horizontal drag is
   * lost while y is kept. The panel is then opened, because a tap on the tab asks for it.
   */
  private static void restore(Context context, WindowManager wm) {
    if (bubbleView == null || bubbleParams == null) return;
    minimized = false;
    int size = dp(context, BUBBLE_DP);
    bubbleParams.width = size;
    bubbleParams.height = size;
    bubbleParams.x = context.getResources().getDisplayMetrics().widthPixels - size;
    bubbleMode(false);
    try {
      wm.updateViewLayout(bubbleView, bubbleParams);
    } catch (RuntimeException ignored) {
      return;
    }
    if (bubbleCircle != null) BubbleStyle.popIn(bubbleCircle, 0);
    togglePanel(context, wm);
  }

  private static void refreshPanel() {
    // Rebuilds the card inside the existing panel window without re-adding it, and only when a
    // panel is open. The badge is re-synced either way.
    if (panelView instanceof FrameLayout && appContext != null && windowManager != null && current != null) {
      FrameLayout host = (FrameLayout) panelView;
      LinearLayout card = buildCard(appContext, windowManager, current);
      host.removeAllViews();
      host.addView(card, cardParams());
      // Continutul panoului se schimba in loc (generare -> raspuns gata): continutul
      // schimbat reapare cu o estompare, intrarea panoului ramane una singura.
      if (card.getChildCount() > 1) BubbleStyle.contentIn(card.getChildAt(1));
    }
    syncBadge();
  }

  private static void togglePanel(Context context, WindowManager wm) {
    if (panelView != null) {
      closePanel(wm);
      return;
    }
    if (current == null) return;
    // Placement runs before the card is built, because buildCard reads panelBodyMax.
    placePanel(context);
    addPanel(context, wm, buildCard(context, wm, current));
    syncBadge();
  }

  // Aseaza cartela sub punct, pastrand-o pe ecran; corpul primeste inaltimea ramasa.
  private static void placePanel(Context context) {
    // Example at density 3 with a 2400 px screen and bubble y 444: anchorTop = 444 + 240 - 42 =
    // 642, and panelY = max(72, min(642, 2400 - 1140)) = 642. Body limit = max(540, 2400 - 642 -
    // 480) = 1278 px. The first clamp keeps at least 380 dp of card height on screen.
    android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int screenHeight = metrics.heightPixels;
    int anchorTop = (bubbleParams != null ? bubbleParams.y : dp(context, 148))
        + dp(context, BUBBLE_DP) - dp(context, 14);
    final int minCard = dp(context, 380);
    panelY = Math.max(dp(context, 24), Math.min(anchorTop, screenHeight - minCard));
    int space = screenHeight - panelY - dp(context, 160);
    panelBodyMax = Math.max(dp(context, 180), space);
  }

  private static FrameLayout.LayoutParams cardParams() {
    return new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
  }

  private static LinearLayout buildCard(Context context, WindowManager wm, Candidate payload) {
    // The header sits at index 0 and the scroll at index 1, the order refreshPanel relies on. The
    // 420 dp fallback applies only if placePanel never set a limit.
    LinearLayout card = BubbleStyle.card(context);
    card.addView(BubbleStyle.header(context, v -> closePanel(wm), context.getString(R.string.bubble_close)),
        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    LinearLayout body = BubbleStyle.body(context);
    if (isInvite(payload)) inviteBody(context, wm, body, payload);
    else listingBody(context, wm, body, payload);
    // Corpul deruleaza peste limita in pixeli calculata de placePanel.
    ScrollView scroll = new BubbleStyle.MaxHeightScroll(context,
        panelBodyMax > 0 ? panelBodyMax : dp(context, 420));
    scroll.addView(body);
    card.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return card;
  }

  // Cererea simpla pentru un anunț: cerc cu stari, raspuns in clipboard, date de copiat rapid.
  private static void listingBody(Context context, WindowManager wm,
                                  LinearLayout body, Candidate payload) {
    // A "copied" candidate with an empty message is not treated as ready and falls through to the
    // other branches.
    final boolean readyResponse = "copied".equals(payload.mode) && !payload.message.isEmpty();
    final boolean existingOffer = !readyResponse && payload.existing != null;
    // Compares the status text with the marked-sent string to choose the success tone for the
    // chip.
    boolean sentExisting = status != null
        && status.equals(context.getString(R.string.bubble_marked_sent));
    if (readyResponse) {
      BubbleStyle.SuccessCheck check = new BubbleStyle.SuccessCheck(context);
      body.addView(BubbleStyle.iconTitle(context, check, 34, R.string.bubble_ready_title));
      if (celebrate) {
        // Cleared before playing, so later rebuilds of the same card do not replay the animation.
        celebrate = false;
        check.play();
      }
      body.addView(BubbleStyle.paragraph(context, R.string.bubble_copied_text),
          BubbleStyle.matchWidth(context, 10));
      body.addView(BubbleStyle.preview(context, payload.message));
      // Butonul apare doar pentru anunturile din autopilot care nu sunt inca marcate ca trimise.
      if (payload.autopilotListingId != null && !payload.markedSent) {
        TextView button = BubbleStyle.button(context, R.string.bubble_mark_sent,
            BubbleStyle.Kind.ACCENT, v -> markSent(payload));
        // In the ready state, a pending request can only be a bridge mark-sent: deliver has
        // already cleared the generate request.
        if (pendingRequest != null) {
          // O cerere este in curs: butonul arata progresul si ramane dezactivat.
          button.setText(R.string.bubble_marking_sent);
          BubbleStyle.disable(button);
        }
        ((LinearLayout.LayoutParams) button.getLayoutParams()).topMargin = dp(context, 16);
        body.addView(button);
      }
      body.addView(BubbleStyle.button(context, R.string.bubble_copy_message,
          BubbleStyle.Kind.SECONDARY, v -> copy(context, payload.message)));
    } else if (pendingRequest != null) {
      body.addView(BubbleStyle.title(context, R.string.bubble_generating_title));
      // Etapele avanseaza dupa timpul scurs de la pornirea cererii; dedesubt ruleaza o banda animata.
      LinearLayout steps = new LinearLayout(context);
      steps.setOrientation(LinearLayout.VERTICAL);
      GradientDrawable stepsBackground = new GradientDrawable();
      stepsBackground.setColor(0xFFF4F5F9);
      stepsBackground.setCornerRadius(dp(context, 16));
      steps.setBackground(stepsBackground);
      steps.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
      // Labels and offsets pair by position: each step's offset is in milliseconds after
      // pendingStartedAt, e.g. the third label goes with 8000 ms.
      steps.addView(BubbleStyle.steps(context,
          new int[]{R.string.bubble_step_read, R.string.bubble_step_dossier,
              R.string.bubble_step_write, R.string.bubble_step_check},
          new long[]{0, 3500, 8000, 16000}, pendingStartedAt));
      BubbleStyle.Shimmer loader = new BubbleStyle.Shimmer(context);
      LinearLayout.LayoutParams loaderParams =
          new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 6));
      loaderParams.topMargin = dp(context, 14);
      steps.addView(loader, loaderParams);
      body.addView(steps, BubbleStyle.matchWidth(context, 12));
      body.addView(BubbleStyle.text(context, R.string.bubble_generating_hint, 12.5f,
              0xFF7D8699, 0),
          BubbleStyle.matchWidth(context, 10));
    } else if (existingOffer) {
      // An existing message only changes the wording; its button calls the same generate as a new
      // request.
      boolean saved = "sent".equals(payload.existing);
      body.addView(BubbleStyle.title(context,
          saved ? R.string.bubble_existing_sent_title : R.string.bubble_existing_ready_title));
      body.addView(BubbleStyle.paragraph(context,
              saved ? R.string.bubble_existing_sent_text : R.string.bubble_existing_ready_text),
          BubbleStyle.matchWidth(context, 8));
      TextView button = BubbleStyle.button(context, R.string.bubble_copy_existing,
          BubbleStyle.Kind.PRIMARY, v -> generate(payload));
      ((LinearLayout.LayoutParams) button.getLayoutParams()).topMargin = dp(context, 16);
      body.addView(button);
    } else {
      body.addView(BubbleStyle.title(context, R.string.bubble_prepare_title));
      body.addView(BubbleStyle.paragraph(context, R.string.bubble_prepare_text),
          BubbleStyle.matchWidth(context, 8));
      TextView generate = BubbleStyle.button(context, R.string.bubble_generate,
          BubbleStyle.Kind.PRIMARY, v -> generate(payload));
      ((LinearLayout.LayoutParams) generate.getLayoutParams()).topMargin = dp(context, 16);
      body.addView(generate);
      // The secondary action opens the autopilot page with this link queued for import (see
      // autopilotImportPath).
      body.addView(BubbleStyle.button(context, R.string.bubble_prepare,
          BubbleStyle.Kind.SECONDARY, v -> backToAutopilot(context, payload.url)));
    }
    if (status != null) {
      // Tone 1 for a confirmed mark-sent, 0 for any other status beside a ready reply, and -1
      // otherwise, e.g. an error or unavailable message in the prepare state.
      int tone = sentExisting ? 1 : readyResponse ? 0 : -1;
      body.addView(BubbleStyle.statusChip(context, status, tone));
    }

    // Quick-copy chips appear only for non-empty fields and share the row by equal weight. The
    // phone chip gets a left margin only when an email chip precedes it.
    if (!payload.email.isEmpty() || !payload.phone.isEmpty()) {
      body.addView(BubbleStyle.text(context, R.string.bubble_quick_copy, 12, 0xFF7D8699, Typeface.BOLD),
          BubbleStyle.matchWidth(context, 18));
      LinearLayout buttons = new LinearLayout(context);
      buttons.setOrientation(LinearLayout.HORIZONTAL);
      if (!payload.email.isEmpty()) {
        TextView email = BubbleStyle.chip(context, R.string.bubble_chip_email, v -> copy(context, payload.email));
        email.setContentDescription(context.getString(R.string.bubble_copy_email));
        buttons.addView(email, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      }
      if (!payload.phone.isEmpty()) {
        TextView phone = BubbleStyle.chip(context, R.string.bubble_chip_phone, v -> copy(context, payload.phone));
        phone.setContentDescription(context.getString(R.string.bubble_copy_phone));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (buttons.getChildCount() > 0) p.leftMargin = dp(context, 8);
        buttons.addView(phone, p);
      }
      body.addView(buttons, BubbleStyle.matchWidth(context, 8));
    }

    body.addView(BubbleStyle.divider(context));
    // Returns to the app focused on returnListingId when one is set.
    body.addView(BubbleStyle.button(context, R.string.bubble_back_to_app, BubbleStyle.Kind.SECONDARY,
        v -> backToApp(context, payload.returnListingId)));
    TextView shareHint = BubbleStyle.text(context, R.string.bubble_share_hint, 12, 0xFF7D8699, 0);
    shareHint.setGravity(Gravity.CENTER);
    body.addView(shareHint, BubbleStyle.matchWidth(context, 12));
    // Dismiss collapses the bubble to the edge tab instead of removing it.
    body.addView(BubbleStyle.link(context, R.string.bubble_dismiss, v -> minimize(context, wm)),
        BubbleStyle.matchWidth(context, 0));
  }

  // Invitatia: un singur indemn, pentru membru sau pentru vizitator.
  private static void inviteBody(Context context, WindowManager wm,
                                 LinearLayout body, Candidate payload) {
    // Any audience other than "member" is treated as a visitor.
    boolean member = "member".equals(payload.audience);
    body.addView(BubbleStyle.paragraph(context, member
        ? R.string.bubble_invite_member_text
          : R.string.bubble_invite_visitor_text));
    TextView action = BubbleStyle.button(context, member
        ? R.string.bubble_invite_member
          : R.string.bubble_invite_visitor, BubbleStyle.Kind.ACCENT,
        v -> openSitePath(context, member ? INVITE_MEMBER_PATH : INVITE_VISITOR_PATH));
    ((LinearLayout.LayoutParams) action.getLayoutParams()).topMargin = dp(context, 16);
    body.addView(action);
    body.addView(BubbleStyle.button(context, R.string.bubble_back_to_app, BubbleStyle.Kind.SECONDARY,
        v -> backToApp(context)));
    body.addView(BubbleStyle.link(context, R.string.bubble_dismiss, v -> minimize(context, wm)),
        BubbleStyle.matchWidth(context, 0));
  }

  // Cartela construita deasupra intra cu o animatie, nu apare pur si simplu.
  private static void addPanel(Context context, WindowManager wm, LinearLayout card) {
    // Width is the smaller of 352 dp and the screen width minus 4 dp. Example: 1080 px at density
    // 3 gives min(1056, 1068) = 1056 px. Padding with setClipToPadding(false) leaves room for the
    // card's animation and edges.
    int margin = dp(context, 14);
    int width = Math.min(dp(context, 352), context.getResources().getDisplayMetrics().widthPixels - dp(context, 4));
    FrameLayout host = new FrameLayout(context);
    host.setPadding(margin, dp(context, 6), margin, dp(context, 8) + margin);
    host.setClipToPadding(false);
    host.addView(card, cardParams());
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
        overlayType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    // Pozitia verticala calculata de placePanel.
    params.y = panelY;
    // Set before addView so togglePanel sees the panel as open; it is reset if the window cannot
    // be added.
    panelView = host;
    try {
      wm.addView(host, params);
    } catch (RuntimeException ex) {
      panelView = null;
      return;
    }
    BubbleStyle.panelIn(card);
  }

  // Cartela se retrage animat; view-ul este inlaturat abia la terminarea animatiei.
  private static void closePanel(WindowManager wm) {
    View host = panelView;
    // Cleared at once, so togglePanel and syncBadge treat the panel as closed while the exit
    // animation still runs.
    panelView = null;
    if (host != null) {
      View card = host instanceof FrameLayout && ((FrameLayout) host).getChildCount() > 0
          ? ((FrameLayout) host).getChildAt(0) : null;
      // A host without a card child has nothing to animate and is removed immediately.
      if (card == null) removeQuietly(wm, host);
      else BubbleStyle.panelOut(card, () -> removeQuietly(wm, host));
    }
    syncBadge();
  }

  private static void generate(Candidate payload) {
    // One request at a time, and only for a candidate with a link. The plugin's WebView must exist
    // even for the token path.
    if (pendingRequest != null || payload.url == null) return;
    ListingBubblePlugin active = ListingBubblePlugin.instance;
    if (active == null || active.getBridge() == null || active.getBridge().getWebView() == null) {
      status = appContext.getString(R.string.bubble_generate_unavailable);
      refreshPanel();
      return;
    }
    // A random id ties the eventual deliver call to this request.
    String id = UUID.randomUUID().toString();
    pendingRequest = id;
    pendingStartedAt = SystemClock.elapsedRealtime();
    BubbleWorkService.start(appContext);
    status = null;
    BubbleStyle.haptic(panelView, false);
    refreshPanel();
    // Any earlier timeout is removed so the 90 s window counts from this request.
    main.removeCallbacks(generateTimeout);
    main.postDelayed(generateTimeout, GENERATE_TIMEOUT_MS);
    pendingIsMarkSent = false;
    // With a usable token the request goes straight to BubbleApi on a background thread.
    final String token = tokenFor(payload);
    if (token != null) {
      final JSONObject body = new JSONObject();
      // The request body carries action "prepare" and the listing url.
      try { body.put("action", "prepare").put("url", payload.url); }
      catch (JSONException ignored) { }
      new Thread(() -> {
        try {
          // Runs on the worker thread; deliver posts back to the main looper.
          BubbleApi.Result result = BubbleApi.post(token, body);
          // HTTP 401 is reported as an expired session instead of a generic failure.
          if (result.code == 401) {
            deliver(id, false, null, appContext.getString(R.string.bubble_session_expired), null);
            return;
          }
          JSONObject envelope = result.json;
          // Success requires status "ready". The envelope's notice becomes the status text and
          // listingId may update the autopilot listing.
          deliver(id, "ready".equals(result.status()),
              envelope.optString("message", ""),
              envelope.optString("notice", ""),
              envelope.optString("listingId", ""));
        } catch (IOException notConnected) {
          // An IOException from the post is shown as a network error.
          deliver(id, false, null, appContext.getString(R.string.bubble_network_error), null);
        }
      }, "la-bubble-prepare").start();
      return;
    }
    // Otherwise wake the WebView and hand the request to the page's bridge function.
    String script = "(function(r,u){try{var f=window.__laBubbleCandidature;"
        + "return typeof f==='function'&&f(r,u)===true;}catch(e){return false;}})("
        + JSONObject.quote(id) + "," + JSONObject.quote(payload.url) + ")";
    // evaluateJavascript reports the script result as a JSON string, so success arrives as "true"
    // and the answer itself comes later through deliver. Any other value aborts the request, but
    // only if it is still the pending one.
    main.postDelayed(() -> awake(active.getBridge().getWebView()).evaluateJavascript(script, value -> {
      if (!"true".equals(value) && id.equals(pendingRequest)) {
        pendingRequest = null;
        if (appContext != null) BubbleWorkService.stop(appContext);
        main.removeCallbacks(generateTimeout);
        status = appContext.getString(R.string.bubble_generate_unavailable);
        refreshPanel();
      }
    }), WAKE_DELAY_MS);
  }

  private static WebView awake(WebView webView) {
    // A paused WebView may not run the page's script; resumeTimers restarts JavaScript timers for
    // every WebView in the process.
    webView.onResume();
    webView.resumeTimers();
    return webView;
  }

  // Jetonul cartelei, altfel ultimul jeton utilizabil retinut.
  private static String tokenFor(Candidate payload) {
    // Prefers the candidate's own token and falls back to lastToken, read under the class lock
    // shared with prepare.
    if (BubbleApi.usable(payload.token)) return payload.token;
    synchronized (ListingBubble.class) {
      return BubbleApi.usable(lastToken) ? lastToken : null;
    }
  }

  // Marcheaza anuntul ca trimis in autopilot: direct prin BubbleApi cand exista jeton,
  // altfel prin functia-punte din pagina.
  private static void markSent(Candidate payload) {
    // Ignored while any request is pending or when the candidate has no autopilot listing; the
    // WebView check applies even when a token exists.
    if (pendingRequest != null || payload.autopilotListingId == null) return;
    ListingBubblePlugin active = ListingBubblePlugin.instance;
    if (active == null || active.getBridge() == null || active.getBridge().getWebView() == null) {
      status = appContext.getString(R.string.bubble_generate_unavailable);
      refreshPanel();
      return;
    }
    final String nativeToken = tokenFor(payload);
    if (nativeToken != null) {
      // Optimistic: marked on the tap, reverted with an explanation if the request fails.
      payload.markedSent = true;
      status = appContext.getString(R.string.bubble_marked_sent);
      BubbleStyle.haptic(panelView, true);
      refreshPanel();
      // The token path never sets pendingRequest, so a generate can still start while this post
      // runs.
      BubbleWorkService.start(appContext);
      final JSONObject body = new JSONObject();
      // The request body carries action "mark-sent" and the autopilot listing id.
      try { body.put("action", "mark-sent").put("listingId", payload.autopilotListingId); }
      catch (JSONException ignored) { }
      new Thread(() -> {
        String failure = null;
        try {
          BubbleApi.Result result = BubbleApi.post(nativeToken, body);
          String outcome = result.status();
          if (result.code == 401) {
            failure = appContext.getString(R.string.bubble_session_expired);
          } else if (!"ok".equals(outcome) && !"already".equals(outcome)) {
            failure = appContext.getString(R.string.bubble_mark_sent_error);
          }
        } catch (IOException notConnected) {
          failure = appContext.getString(R.string.bubble_network_error);
        }
        final String rejected = failure;
        // Back on the main looper. The work service is stopped only if no other request is
        // pending. On failure the flag is reverted, but the panel is updated only if payload is
        // still current.
        main.post(() -> {
          if (appContext != null && pendingRequest == null) BubbleWorkService.stop(appContext);
          if (rejected != null) {
            payload.markedSent = false;
            if (current == payload) {
              status = rejected;
              refreshPanel();
            }
          }
        });
      }, "la-bubble-mark-sent").start();
      return;
    }
    // Without a token the bridge path uses pendingRequest, the timeout and the wake delay, just as
    // generate does.
    String id = UUID.randomUUID().toString();
    pendingRequest = id;
    BubbleWorkService.start(appContext);
    status = null;
    refreshPanel();
    main.removeCallbacks(generateTimeout);
    main.postDelayed(generateTimeout, GENERATE_TIMEOUT_MS);
    pendingIsMarkSent = true;
    String script = "(function(r,l){try{var f=window.__laBubbleMarkSent;"
        + "return typeof f==='function'&&f(r,l)===true;}catch(e){return false;}})("
        + JSONObject.quote(id) + "," + JSONObject.quote(payload.autopilotListingId) + ")";
    main.postDelayed(() -> awake(active.getBridge().getWebView()).evaluateJavascript(script, value -> {
      if (!"true".equals(value) && id.equals(pendingRequest)) {
        pendingRequest = null;
        if (appContext != null) BubbleWorkService.stop(appContext);
        main.removeCallbacks(generateTimeout);
        status = appContext.getString(R.string.bubble_generate_unavailable);
        refreshPanel();
      }
    }), WAKE_DELAY_MS);
  }

  // Rezultatul unei cereri de marcare ca trimis, pentru cererea in curs.
  static void deliverSent(String id, boolean success) {
    // Entry point without an error text; a failure then gets the default mark-sent error.
    deliverSent(id, success, null);
  }

  static void deliverSent(String id, boolean success, String errorMessage) {
    // Posted to the main looper and ignored unless id matches the pending request and a candidate
    // is shown. Success marks current as sent; failure shows errorMessage or the default error.
    main.post(() -> {
      if (id == null || !id.equals(pendingRequest) || current == null) return;
      pendingRequest = null;
      if (appContext != null) BubbleWorkService.stop(appContext);
      main.removeCallbacks(generateTimeout);
      if (success) current.markedSent = true;
      String message = errorMessage;
      if (success) message = appContext.getString(R.string.bubble_marked_sent);
      else if (message == null) message = appContext.getString(R.string.bubble_mark_sent_error);
      status = message;
      refreshPanel();
    });
  }

  // Rezultatul generarii pentru cererea in curs; un mesaj reusit este copiat in clipboard.
  static void deliver(String id, boolean success, String message, String errorMessage, String listingId) {
    // Posted to the main looper and ignored unless id matches the pending request, so late answers
    // after a timeout, hide or newer request are dropped. A blank message counts as failure.
    // Failure shows errorMessage, or the default text when it is blank.
    main.post(() -> {
      if (id == null || !id.equals(pendingRequest) || current == null) return;
      pendingRequest = null;
      if (appContext != null) BubbleWorkService.stop(appContext);
      main.removeCallbacks(generateTimeout);
      if (success && message != null && !message.trim().isEmpty()) {
        // A new "copied" candidate replaces current and copies over every other field, so the
        // ready card keeps contacts, links, ids and the sent flag.
        Candidate copied = new Candidate(
            "copied",
            message,
            current.email,
            current.phone,
            current.listingId);
        copied.returnListingId = current.returnListingId;
        copied.token = current.token;
        copied.url = current.url;
        // A non-empty listingId from the response takes precedence over the current one.
        copied.autopilotListingId = listingId == null || listingId.isEmpty()
            ? current.autopilotListingId : listingId;
        copied.markedSent = current.markedSent;
        copied.existing = current.existing;
        current = copied;
        // On success a non-blank notice is shown next to the ready reply; otherwise the status is
        // cleared.
        status = errorMessage == null || errorMessage.trim().isEmpty()
            ? null : errorMessage;
        copy(appContext, message);
        celebrate = true;
        // Succes: vibratie si pulsul inelelor cand cartela este inchisa.
        BubbleStyle.haptic(panelView != null ? panelView : bubbleView, true);
        // Rings pulse only when the full bubble is visible with its panel closed, signalling that
        // a reply is ready.
        if (panelView == null && bubbleRings != null && !minimized) bubbleRings.pulse(2);
      } else {
        status = errorMessage == null || errorMessage.trim().isEmpty()
            ? appContext.getString(R.string.bubble_generate_error) : errorMessage;
      }
      refreshPanel();
    });
  }

  private static void copy(Context context, String text) {
    // The clip label is the app name. Without a clipboard service nothing is copied and no toast
    // appears.
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
      // API 33 afiseaza deja feedback-ul sistemului pentru clipboard.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(context, R.string.bubble_copied_toast, Toast.LENGTH_SHORT).show();
    }
  }

  private static void backToApp(Context context) {
    backToApp(context, null);
  }

  // Brings the app to the front, optionally focusing the given listing.
  private static void backToApp(Context context, String focusListingId) {
    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one, and
    // the listing id travels in EXTRA_FOCUS_LISTING. The bubble is hidden before the app starts.
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    if (focusListingId != null) intent.putExtra(EXTRA_FOCUS_LISTING, focusListingId);
    hide();
    try {
      context.startActivity(intent);
    } catch (RuntimeException ignored) {}
  }

  static String autopilotImportPath(String listingUrl) {
    // Only https URLs up to 4000 characters are passed on for import.
    if (listingUrl == null || !listingUrl.startsWith("https://") || listingUrl.length() > 4000) {
      return "/espace-client/autopilot";
    }
    try {
      return "/espace-client/autopilot?importer="
          + URLEncoder.encode(listingUrl, "UTF-8");
    } catch (UnsupportedEncodingException ignored) {
      return "/espace-client/autopilot";
    }
  }

  private static void backToAutopilot(Context context, String listingUrl) {
    openSitePath(context, autopilotImportPath(listingUrl));
  }

  private static void openSitePath(Context context, String path) {
    Intent intent = new Intent(context, MainActivity.class);
    // SINGLE_TOP delivers the intent to a MainActivity already on top instead of creating another;
    // EXTRA_OPEN_PATH carries the path to open.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(EXTRA_OPEN_PATH, path);
    hide();
    context.startActivity(intent);
  }

  // Inlatura punctul si cartela si reseteaza toata starea temporara.
  static void hide() {
    // Safe to call repeatedly: callbacks and request state are always reset, and window removal
    // runs only when a view exists. current, appContext and windowManager keep their values.
    minimized = false;
    main.removeCallbacks(autoHide);
    main.removeCallbacks(generateTimeout);
    pendingRequest = null;
    if (appContext != null) BubbleWorkService.stop(appContext);
    status = null;
    celebrate = false;
    View bubble = bubbleView;
    View panel = panelView;
    bubbleView = null;
    panelView = null;
    bubbleCircle = null;
    bubbleRings = null;
    bubbleBadge = null;
    bubbleTab = null;
    if (bubble == null && panel == null) return;
    View anchor = bubble != null ? bubble : panel;
    // The window manager comes from the removed view's own context, so removal works even if the
    // stored windowManager was never set.
    WindowManager wm = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    if (wm == null) return;
    // The panel is removed first and immediately, without the animation closePanel would play.
    if (panel != null) removeQuietly(wm, panel);
    if (bubble != null) removeQuietly(wm, bubble);
  }

  // View-ul poate fi deja demontat; removeView ar arunca atunci RuntimeException.
  private static void removeQuietly(WindowManager wm, View view) {
    try {
      wm.removeView(view);
    } catch (RuntimeException ignored) {}
  }
}
