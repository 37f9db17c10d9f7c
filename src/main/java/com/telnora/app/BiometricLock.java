/*
 * Keeps an app-level lock, stored in private SharedPreferences, that hides the window behind a
 * full-screen cover view until a BiometricPrompt succeeds. The host activity must forward onStop
 * and onResume. onStop records when the app left the foreground and covers it. onResume uses the
 * elapsed time to decide whether to lift the cover or prompt again. The fields unlocked,
 * prompting, backgroundSince and cover are shared by these callbacks and the prompt's result
 * callback, all on the main thread. offerOnce asks a single time per install whether to turn the
 * lock on.
 */
package com.telnora.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Verrou biométrique de l'app, local au téléphone. Quand il est actif, l'app est masquée et une
 * authentification (empreinte/visage, PIN de l'appareil en dernier recours) est exigée au retour au
 * premier plan après un court délai.
 */
final class BiometricLock {

    private static final String PREFS = "locataire_averti_app";
    private static final String KEY_ENABLED = "biometric_lock_enabled";
    private static final String KEY_OFFERED = "biometric_lock_offered";
    /**
     * Five minutes: returning within this window after an unlock skips the prompt. For example,
     * back after 4 min stays unlocked, while back after 6 min prompts again.
     */
    private static final long RELOCK_AFTER_MS = 5L * 60_000L;

    private final FragmentActivity activity;
    private final SharedPreferences prefs;
    private View cover;
    /**
     * True once the user passed the prompt or has just enabled the lock; cleared when onResume
     * finds the background period expired.
     */
    private boolean unlocked = false;
    /**
     * elapsedRealtime when the app was last covered on stop; 0 means no pending background period,
     * and a successful prompt or an unexpired return resets it to 0.
     */
    private long backgroundSince = 0L;
    /**
     * Set while the system prompt is showing; it blocks a second prompt and stops onStop/onResume
     * from reacting to the pause the prompt itself causes.
     */
    private boolean prompting = false;

    BiometricLock(FragmentActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, FragmentActivity.MODE_PRIVATE);
    }

    /**
     * On API 30+ only strong biometrics are combined with the device credential; older releases
     * also accept weak biometrics. The same mask is used for the availability check and the
     * prompt, so the two agree.
     */
    private static int authenticators() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            : BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    private boolean available() {
        return BiometricManager.from(activity).canAuthenticate(authenticators())
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean enabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    /** Propose l'activation à la première ouverture avec un appareil compatible. */
    void offerOnce() {
        // The offered flag is written before the dialog is shown, so dismissing the dialog in any
        // way still counts as offered and it never appears again.
        if (prefs.getBoolean(KEY_OFFERED, false) || !available()) return;
        prefs.edit().putBoolean(KEY_OFFERED, true).apply();
        new AlertDialog.Builder(activity)
            .setTitle(R.string.lock_offer_title)
            .setMessage(R.string.lock_offer_message)
            .setPositiveButton(R.string.lock_offer_yes, (d, w) -> {
                prefs.edit().putBoolean(KEY_ENABLED, true).apply();
                // Enabling from the dialog counts as already unlocked, so the user is not prompted
                // at once in the same session.
                unlocked = true;
            })
            .setNegativeButton(R.string.lock_offer_no, null)
            .show();
    }

    void onStop() {
        // The prompt UI can stop the activity; while prompting, the timestamp and cover are left
        // untouched.
        if (!enabled() || prompting) return;
        backgroundSince = SystemClock.elapsedRealtime();
        showCover();
    }

    void onResume() {
        if (prompting) return;
        // With the lock off or no usable authenticator left, the app opens freely, so removing
        // enrolled biometrics cannot lock the user out.
        if (!enabled() || !available()) { unlocked = true; hideCover(); return; }
        // elapsedRealtime is monotonic and counts deep sleep. When backgroundSince is 0, the
        // period never counts as expired.
        boolean expired = backgroundSince != 0
            && SystemClock.elapsedRealtime() - backgroundSince > RELOCK_AFTER_MS;
        if (unlocked && !expired) { backgroundSince = 0L; hideCover(); return; }
        // Reached when the app was never unlocked or the background period expired.
        unlocked = false;
        showCover();
        prompt(false);
    }

    /** Vrai tant que le verrou est actif et que l'app n'a pas été déverrouillée. */
    boolean isLocked() {
        return enabled() && !unlocked;
    }

    private void prompt(boolean thenDisable) {
        if (prompting) return;
        prompting = true;
        BiometricPrompt authenticator = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    prompting = false;
                    unlocked = true;
                    // Reset so that a later onResume without an onStop does not see an old
                    // timestamp as expired.
                    backgroundSince = 0L;
                    // Turning the lock off needs the same successful authentication as unlocking.
                    if (thenDisable) prefs.edit().putBoolean(KEY_ENABLED, false).apply();
                    hideCover();
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    // On error or cancel the cover stays up; the unlock button starts a new
                    // prompt.
                    prompting = false;
                }
            });
        authenticator.authenticate(new BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(thenDisable ? R.string.lock_disable_title : R.string.lock_prompt_title))
            .setSubtitle(activity.getString(R.string.lock_prompt_subtitle))
            .setAllowedAuthenticators(authenticators())
            .build());
    }

    private void showCover() {
        // At most one cover exists, so repeated onStop calls do not stack views.
        if (cover != null) return;
        int pad = dp(24);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(ContextCompat.getColor(activity, R.color.ic_launcher_background));
        // Clickable so the cover consumes touches instead of passing them to the content
        // underneath.
        root.setClickable(true);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        root.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView title = new TextView(activity);
        title.setText(R.string.lock_cover_title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(16));
        root.addView(title);

        Button unlock = new Button(activity);
        unlock.setText(R.string.lock_unlock);
        unlock.setAllCaps(false);
        unlock.setOnClickListener(v -> prompt(false));
        root.addView(unlock);

        TextView disable = new TextView(activity);
        disable.setText(R.string.lock_disable);
        disable.setTextColor(0xCCFFFFFF);
        disable.setPadding(dp(8), dp(24), dp(8), dp(8));
        disable.setOnClickListener(v -> prompt(true));
        root.addView(disable);

        cover = root;
        // Added straight to the decor view so the cover lies over everything installed by
        // setContentView.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(cover, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideCover() {
        if (cover == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeView(cover);
        cover = null;
    }

    /**
     * Converts dp to pixels at the current density and rounds, e.g. 24 dp at density 2.0 gives 48
     * px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            activity.getResources().getDisplayMetrics()));
    }
}
