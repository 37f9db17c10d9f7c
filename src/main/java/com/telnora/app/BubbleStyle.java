/*
 * The listing bubble's view kit: the floating circle's parts, the panel card and its text, buttons
 * and chips, and their animations, all built in code from plain views and GradientDrawables.
 */
package com.telnora.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.telnora.app.ListingBubble.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the bubble's UI from static factories that return configured views. Colours come from a
 * few private constants, and every rounded background comes from one shape helper. PulseRings and
 * SuccessCheck redraw from a progress value that a ValueAnimator sets, while Shimmer runs its
 * sweep only while it is attached to a window. The text factories all go through text(), so
 * titles, buttons, chips and links share one setup. Several factories attach LinearLayout params,
 * and steps() keeps its rows current by reposting one Runnable on its own list until the last
 * offset has passed.
 */
final class BubbleStyle {
  private static final int INK = 0xFF1F2430;
  private static final int MUTED = 0xFF7D8699;
  private static final int PANEL = 0xFFF4F5F9;
  private static final int BLUE = 0xFF2F6FEB;
  private static final int GREEN = 0xFF1E9E5A;

  /**
   * Picks the colours in button(): PRIMARY is blue and ACCENT is green, both with white text,
   * while SECONDARY uses the pale panel colour with dark ink text.
   */
  enum Kind { PRIMARY, SECONDARY, ACCENT }

  private BubbleStyle() {}

  /**
   * Each call returns a new solid rounded rectangle, so callers can add a stroke, change radii or
   * switch to OVAL without touching any other view's background; circles pass radius 0 and then
   * set OVAL.
   */
  private static GradientDrawable shape(int color, float radiusPx) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radiusPx);
    return drawable;
  }

  /** Rings that grow from the circle's edge and fade out, one per pulse. */
  static final class PulseRings extends View {
    /**
     * Radius in pixels of the circle the rings start from; a ring grows outward from here until it
     * meets the view's shorter half-side.
     */
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Animation progress from 0 to 1, or -1 when idle, which onDraw reads as nothing to draw.
     */
    private float progress = -1f;

    PulseRings(Context context, float radiusPx) {
      super(context);
      radius = radiusPx;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(context, 2));
      paint.setColor(BLUE);
    }

    /**
     * stop() runs first, so a running pulse is cancelled and only one animator ever writes
     * progress. The repeat count is count - 1 because the first run is not a repeat, so count 3
     * plays three 900 ms rings, 2.7 s in all. Count 0 gives -1, which is the value of
     * ValueAnimator.INFINITE, so the rings then repeat until stop().
     */
    void pulse(int count) {
      stop();
      animator = ValueAnimator.ofFloat(0f, 1f).setDuration(900);
      animator.setRepeatCount(count - 1);
      animator.addUpdateListener(a -> {
        progress = (float) a.getAnimatedValue();
        invalidate();
      });
      animator.start();
    }

    /**
     * Drops the animator and resets progress to -1, then invalidates so that the next frame clears
     * whatever ring was last drawn.
     */
    void stop() {
      if (animator != null) animator.cancel();
      animator = null;
      progress = -1f;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (progress < 0f) return;
      // room is how far a ring may grow before it reaches the view's edge. In a 120 px square view
      // with a 40 px radius, room is 60 - 40 = 20. At progress 0.5 the ring is therefore drawn at
      // radius 50 with alpha round(127.5) = 128, fading to 0 as it reaches the edge.
      float room = Math.min(getWidth(), getHeight()) / 2f - radius;
      paint.setAlpha(Math.round(255 * (1f - progress)));
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius + room * progress, paint);
    }
  }

  /**
   * The icon is dp(sizeDp) * 3 / 4 pixels, with the integer division done after the
   * multiplication. sizeDp sizes only the icon, so the caller must give the FrameLayout its own
   * size. The 6 dp elevation lifts the white oval above flat siblings.
   */
  static FrameLayout logoCircle(Context context, int sizeDp) {
    FrameLayout circle = new FrameLayout(context);
    GradientDrawable background = shape(0xFFFFFFFF, 0);
    background.setShape(GradientDrawable.OVAL);
    circle.setBackground(background);
    circle.setElevation(dp(context, 6));
    ImageView logo = new ImageView(context);
    logo.setImageResource(R.mipmap.ic_launcher_round);
    int inner = dp(context, sizeDp) * 3 / 4;
    circle.addView(logo, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
    return circle;
  }

  /**
   * A green dot with a 2 dp white ring. Its 8 dp elevation is higher than the logo circle's 6 dp,
   * so it draws over the circle when both share a parent. The caller sets its size.
   */
  static View readyBadge(Context context) {
    View badge = new View(context);
    GradientDrawable dot = shape(GREEN, 0);
    dot.setShape(GradientDrawable.OVAL);
    dot.setStroke(dp(context, 2), 0xFFFFFFFF);
    badge.setBackground(dot);
    badge.setElevation(dp(context, 8));
    return badge;
  }

  /**
   * Corner radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
   * corners. This array rounds only the two left corners by 11 dp and leaves the right side
   * square.
   */
  static View edgeTab(Context context) {
    View tab = new View(context);
    float r = dp(context, 11);
    GradientDrawable shape = shape(BLUE, 0);
    shape.setCornerRadii(new float[] {r, r, 0, 0, 0, 0, r, r});
    tab.setBackground(shape);
    return tab;
  }

  /**
   * The scale is reset to 0 at once, before the delay, so the view stays invisible for delayMs. It
   * then grows over 320 ms, and the overshoot tension of 2 makes it bounce past full size before
   * it settles.
   */
  static void popIn(View view, long delayMs) {
    view.setScaleX(0f);
    view.setScaleY(0f);
    view.animate().scaleX(1f).scaleY(1f).setStartDelay(delayMs).setDuration(320)
        .setInterpolator(new OvershootInterpolator(2f)).start();
  }

  /**
   * Alpha is reset to 0 first, so every call replays the 220 ms fade from fully transparent, even
   * on a view that is already visible.
   */
  static void contentIn(View view) {
    view.setAlpha(0f);
    view.animate().alpha(1f).setDuration(220).start();
  }

  /**
   * The card starts slightly small (0.96), transparent and 12 dp above its place. All four
   * properties then return to rest together over 240 ms with a mild overshoot.
   */
  static void panelIn(View card) {
    card.setAlpha(0f);
    card.setScaleX(0.96f);
    card.setScaleY(0.96f);
    card.setTranslationY(-dp(card.getContext(), 12));
    card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(240)
        .setInterpolator(new OvershootInterpolator(1f)).start();
  }

  /**
   * Reverses panelIn over 180 ms. The then action runs only when the animation ends normally; a
   * ViewPropertyAnimator skips withEndAction if the animation is cancelled, for example by a later
   * animate() on the same view.
   */
  static void panelOut(View card, Runnable then) {
    card.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f).translationY(-dp(card.getContext(), 12))
        .setDuration(180).withEndAction(then).start();
  }

  /**
   * Accepts null. Success uses the stronger LONG_PRESS feedback and anything else the light
   * CLOCK_TICK. The return value is ignored, so when the system declines feedback nothing happens.
   */
  static void haptic(View view, boolean success) {
    if (view == null) return;
    view.performHapticFeedback(success
        ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.CLOCK_TICK);
  }

  /**
   * A vertical white card with 24 dp corners and 10 dp elevation. It has no padding of its own;
   * header() and body() supply their insets.
   */
  static LinearLayout card(Context context) {
    LinearLayout card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(shape(0xFFFFFFFF, dp(context, 24)));
    card.setElevation(dp(context, 10));
    return card;
  }

  /**
   * The app name is 0 wide with weight 1, so it takes all spare width and keeps the 40 dp close
   * target at the end of the row. The close glyph is only a symbol, so the content description
   * passed in is what screen readers announce.
   */
  static View header(Context context, View.OnClickListener onClose, String closeDescription) {
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(context, 20), dp(context, 14), dp(context, 10), dp(context, 4));
    TextView name = text(context, R.string.app_name, 15, INK, Typeface.BOLD);
    row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView close = new TextView(context);
    close.setText("\u2715");
    close.setTextSize(18);
    close.setTextColor(MUTED);
    close.setGravity(Gravity.CENTER);
    close.setContentDescription(closeDescription);
    close.setOnClickListener(onClose);
    row.addView(close, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));
    return row;
  }

  static LinearLayout body(Context context) {
    LinearLayout body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    // The 20 dp side padding matches the header's left padding, so body content lines up under the
    // app name.
    body.setPadding(dp(context, 20), dp(context, 4), dp(context, 20), dp(context, 16));
    return body;
  }

  /** A ScrollView never measured taller than its limit. */
  static final class MaxHeightScroll extends ScrollView {
    /**
     * Height cap in pixels, applied on every measure pass.
     */
    private final int maxPx;

    MaxHeightScroll(Context context, int maxPx) {
      super(context);
      this.maxPx = maxPx;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The parent's height spec becomes AT_MOST the smaller of its size and maxPx, or maxPx alone
      // when the parent sets no bound. For example, an EXACTLY 900 px spec with maxPx 600 becomes
      // AT_MOST 600, so the view may end up shorter than an exact size its parent asked for.
      int size = MeasureSpec.getSize(heightMeasureSpec);
      int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxPx : Math.min(size, maxPx);
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }
  }

  /**
   * Shared base for every resource-text factory here. res must be a string resource id, sizeSp is
   * passed to setTextSize(float), which reads it as scaled pixels, and the style is applied to the
   * default typeface.
   */
  static TextView text(Context context, int res, float sizeSp, int color, int typefaceStyle) {
    TextView view = new TextView(context);
    view.setText(res);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setTypeface(Typeface.DEFAULT, typefaceStyle);
    return view;
  }

  static TextView title(Context context, int res) {
    return text(context, res, 18, INK, Typeface.BOLD);
  }

  static TextView paragraph(Context context, int res) {
    TextView view = text(context, res, 14, MUTED, Typeface.NORMAL);
    // The 1.15 multiplier spaces the lines of muted explanatory text a little wider than the bold
    // titles.
    view.setLineSpacing(0, 1.15f);
    return view;
  }

  /**
   * Takes a plain string rather than a resource, stops at six lines with an ellipsis at the end,
   * and sits on a rounded panel background. It carries LinearLayout params with a 12 dp top
   * margin, so its parent must be a LinearLayout.
   */
  static TextView preview(Context context, String message) {
    TextView view = new TextView(context);
    view.setText(message);
    view.setTextSize(13);
    view.setTextColor(INK);
    view.setMaxLines(6);
    view.setEllipsize(android.text.TextUtils.TruncateAt.END);
    view.setBackground(shape(PANEL, dp(context, 14)));
    int pad = dp(context, 12);
    view.setPadding(pad, pad, pad, pad);
    view.setLayoutParams(matchWidth(context, 12));
    return view;
  }

  static View iconTitle(Context context, View icon, int iconDp, int titleRes) {
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The icon is a fixed iconDp square. The title takes the remaining width after a 12 dp gap, so
    // a long title wraps instead of pushing the icon out.
    row.addView(icon, new LinearLayout.LayoutParams(dp(context, iconDp), dp(context, iconDp)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    params.leftMargin = dp(context, 12);
    row.addView(title(context, titleRes), params);
    return row;
  }

  static View divider(Context context) {
    View line = new View(context);
    line.setBackgroundColor(0xFFE3E6EE);
    // The line is at least 1 px tall even if dp(1) rounds to 0. The 18 dp top and 10 dp bottom
    // margins leave more space above the line than below it.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(context, 1)));
    params.topMargin = dp(context, 18);
    params.bottomMargin = dp(context, 10);
    line.setLayoutParams(params);
    return line;
  }

  /**
   * Full-width, wrap-height LinearLayout params with a top margin, as used by preview() and
   * statusChip().
   */
  static LinearLayout.LayoutParams matchWidth(Context context, int topMarginDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(context, topMarginDp);
    return params;
  }

  static TextView button(Context context, int res, Kind kind, View.OnClickListener onClick) {
    // The background follows kind, and the text is dark only for SECONDARY, white otherwise. Each
    // button is full width and 48 dp tall with an 8 dp top margin, so stacked buttons are evenly
    // spaced.
    int background = kind == Kind.PRIMARY ? BLUE : kind == Kind.ACCENT ? GREEN : PANEL;
    TextView button = text(context, res, 15, kind == Kind.SECONDARY ? INK : 0xFFFFFFFF, Typeface.BOLD);
    button.setGravity(Gravity.CENTER);
    button.setBackground(shape(background, dp(context, 14)));
    button.setOnClickListener(onClick);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 48));
    params.topMargin = dp(context, 8);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Clears both enabled and clickable and halves the alpha. Nothing here restores them, so
   * re-enabling a button means resetting all three.
   */
  static void disable(TextView button) {
    button.setEnabled(false);
    button.setClickable(false);
    button.setAlpha(0.5f);
  }

  static TextView chip(Context context, int res, View.OnClickListener onClick) {
    TextView chip = text(context, res, 13, INK, Typeface.BOLD);
    chip.setGravity(Gravity.CENTER);
    // A white pill with 18 dp corners and a border at least 1 px wide. Unlike button() it sets no
    // layout params, so its width is left to the parent.
    GradientDrawable outline = shape(0xFFFFFFFF, dp(context, 18));
    outline.setStroke(Math.max(1, dp(context, 1)), 0xFFD5D9E2);
    chip.setBackground(outline);
    chip.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9));
    chip.setOnClickListener(onClick);
    return chip;
  }

  static TextView link(Context context, int res, View.OnClickListener onClick) {
    TextView link = text(context, res, 13, MUTED, Typeface.NORMAL);
    link.setGravity(Gravity.CENTER);
    // The padding is vertical only, so the tap area grows in height while the link's width stays
    // its text width.
    link.setPadding(0, dp(context, 10), 0, dp(context, 4));
    link.setOnClickListener(onClick);
    return link;
  }

  /** Tone 1 success, 0 neutral, -1 error. */
  static TextView statusChip(Context context, String text, int tone) {
    TextView chip = new TextView(context);
    chip.setText(text);
    chip.setTextSize(13);
    // Only the sign of tone is used, not the values 1 and -1: tone 5 gets the green text and
    // background pair, tone -3 the red pair, and only exactly 0 gets the neutral pair.
    chip.setTextColor(tone > 0 ? 0xFF17663C : tone == 0 ? 0xFF4A5263 : 0xFFB3261E);
    chip.setBackground(shape(tone > 0 ? 0xFFE3F5EA : tone == 0 ? PANEL : 0xFFFDECEA, dp(context, 12)));
    chip.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
    chip.setLayoutParams(matchWidth(context, 12));
    return chip;
  }

  /** Labelled steps; each is reached once its offset has passed since startedAt. */
  static View steps(Context context, int[] labelRes, long[] offsetsMs, long startedAt) {
    LinearLayout list = new LinearLayout(context);
    list.setOrientation(LinearLayout.VERTICAL);
    // One row per label. labelRes and offsetsMs must be the same length and hold at least one
    // entry, because the last offset is read at the end of each tick. Offsets are read as
    // ascending: a step counts as done once the next step's offset has passed.
    TextView[] rows = new TextView[labelRes.length];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new TextView(context);
      rows[i].setTextSize(14);
      rows[i].setPadding(0, dp(context, 3), 0, dp(context, 3));
      list.addView(rows[i]);
    }
    Runnable advance = new Runnable() {
      @Override
      public void run() {
        // Elapsed time comes from elapsedRealtime, so startedAt must come from the same clock.
        // With offsets {0, 3000, 6000} at 4000 ms elapsed, row 0 is done with a check mark, row 1
        // is reached but not done and shows a filled dot in bold, and row 2 is not reached and
        // shows a hollow muted dot.
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        for (int i = 0; i < rows.length; i++) {
          boolean reached = elapsed >= offsetsMs[i];
          // The last row can never be done, since no later offset exists; once reached it stays
          // bold as the current step.
          boolean done = i + 1 < rows.length && elapsed >= offsetsMs[i + 1];
          rows[i].setText((done ? "\u2713  " : reached ? "\u25CF  " : "\u25CB  ")
              + context.getString(labelRes[i]));
          rows[i].setTextColor(reached ? INK : MUTED);
          rows[i].setTypeface(Typeface.DEFAULT, reached && !done ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Removing any pending post before reposting keeps at most one tick queued on the list.
        list.removeCallbacks(this);
        // Ticks every 250 ms until the last offset has passed, after which the rows stay as they
        // are. A view that is not yet attached holds posted runnables until it is attached.
        if (elapsed < offsetsMs[offsetsMs.length - 1]) list.postDelayed(this, 250);
      }
    };
    // One run here fills every row's text before the list is first shown, rather than leaving the
    // rows blank until the first tick.
    advance.run();
    return list;
  }

  /** A loading band whose highlight sweeps across while it is shown. */
  static final class Shimmer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A 1.2 s sweep repeated forever. This view owns it and starts and cancels it only from its
     * attach and detach callbacks.
     */
    private final ValueAnimator sweep = ValueAnimator.ofFloat(0f, 1f).setDuration(1200);

    Shimmer(Context context) {
      super(context);
      sweep.setRepeatCount(ValueAnimator.INFINITE);
      // Each frame only invalidates; onDraw reads the animator's current value itself.
      sweep.addUpdateListener(a -> invalidate());
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      sweep.start();
    }

    @Override
    protected void onDetachedFromWindow() {
      // Cancelling on detach stops the infinite animator, which would otherwise keep running and
      // keep invalidating a view that is no longer shown.
      sweep.cancel();
      super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float r = getHeight() / 2f;
      paint.setColor(0xFFE3E6EE);
      canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
      float band = getWidth() / 3f;
      // The band is a third of the width, and left runs from -band to the full width as the value
      // goes from 0 to 1. On a 300 px view it moves from -100 to 300, entering from off the left
      // edge and leaving past the right. The clamps on the next line keep it inside the track.
      float left = -band + (getWidth() + band) * (float) sweep.getAnimatedValue();
      paint.setColor(BLUE);
      canvas.drawRoundRect(Math.max(0, left), 0, Math.min(getWidth(), left + band), getHeight(), r, r, paint);
    }
  }

  /** A green disc whose check mark play() draws in. */
  static final class SuccessCheck extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 1, so a check that is never played shows the full mark; play() resets it to 0
     * before animating.
     */
    private float progress = 1f;

    SuccessCheck(Context context) {
      super(context);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void play() {
      ValueAnimator draw = ValueAnimator.ofFloat(0f, 1f).setDuration(450);
      draw.addUpdateListener(a -> {
        progress = (float) a.getAnimatedValue();
        invalidate();
      });
      // Setting progress to 0 before start means the first frame shows only the disc, and the mark
      // then grows over 450 ms.
      progress = 0f;
      draw.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float w = getWidth();
      float h = getHeight();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(GREEN);
      canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
      paint.setStyle(Paint.Style.STROKE);
      // The stroke width scales with the view at one eleventh of its width, so the mark keeps its
      // proportions at any size.
      paint.setStrokeWidth(w / 11);
      paint.setColor(0xFFFFFFFF);
      // The two strokes of the mark, drawn in proportion to progress.
      float[] x = {w * 0.28f, w * 0.44f, w * 0.73f};
      float[] y = {h * 0.52f, h * 0.67f, h * 0.36f};
      Path path = new Path();
      path.moveTo(x[0], y[0]);
      // The first half of progress draws the short stroke and the second half the long one. At
      // 0.25 the short stroke is half drawn; at 0.75 it is complete and the long stroke has
      // reached halfway from the corner point to its end.
      float first = Math.min(1f, progress * 2f);
      path.lineTo(x[0] + (x[1] - x[0]) * first, y[0] + (y[1] - y[0]) * first);
      if (progress > 0.5f) {
        float second = (progress - 0.5f) * 2f;
        path.lineTo(x[1] + (x[2] - x[1]) * second, y[1] + (y[2] - y[1]) * second);
      }
      canvas.drawPath(path, paint);
    }
  }
}
