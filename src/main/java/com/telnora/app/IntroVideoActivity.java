/*
 * Launch screen that plays a bundled, muted video and then hands over to MainActivity. shouldShow
 * compares the stored last-shown time with now. The finished flag makes continueToApp run once,
 * whichever trigger comes first: video end, playback error, skip button, back, or the 15 s timer.
 * It cancels the timer and starts MainActivity with the launch intent passed through
 * WebViewCheckActivity.forwardNotification. Then it finishes with a fade.
 */
package com.telnora.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Intro courte, puis passage à l'app web. La fréquence est limitée : au plus une fois
 * toutes les 24 heures.
 */
public class IntroVideoActivity extends AppCompatActivity {

    private static final String PREFS = "locataire_averti_app";
    private static final String KEY_LAST_SHOWN = "intro_video_last_shown_at";
    static final long REPLAY_AFTER_MS = 24L * 60 * 60 * 1000;
    private static final long MAX_DURATION_MS = 15_000L;

    /**
     * The main-looper handler holds only the timeout, and is cleared in continueToApp and
     * onDestroy so it cannot start MainActivity after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished = false;

    static boolean shouldShow(Context context) {
        long lastShown = context.getSharedPreferences(PREFS, MODE_PRIVATE)
            .getLong(KEY_LAST_SHOWN, 0L);
        return shouldShowAt(System.currentTimeMillis(), lastShown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before playback begins, so an interrupted intro still counts toward the 24 h
        // limit.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong(KEY_LAST_SHOWN, System.currentTimeMillis())
            .apply();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.ic_launcher_background, getTheme()));

        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ));

        Button skip = new Button(this);
        skip.setText(R.string.intro_skip);
        skip.setAllCaps(false);
        skip.setTextColor(0xFFFFFFFF);
        skip.setBackgroundColor(0x66000000);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
            getResources().getDisplayMetrics()));
        FrameLayout.LayoutParams skipLayout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END
        );
        // The top margin is doubled to push the skip button further from the top edge.
        skipLayout.setMargins(padding, padding * 2, padding, padding);
        root.addView(skip, skipLayout);
        setContentView(root);

        skip.setOnClickListener(v -> continueToApp());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                continueToApp();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AUDIOFOCUS_NONE (API 26+) lets playback run without taking audio focus from other
            // apps.
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        videoView.setOnPreparedListener(mediaPlayer -> {
            // Zero volume mutes the video, and with looping off the completion listener fires.
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setLooping(false);
            videoView.start();
        });
        videoView.setOnCompletionListener(mediaPlayer -> continueToApp());
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            continueToApp();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));

        // Même si un codec local laisse l'animation figée, l'application ne reste jamais bloquée.
        handler.postDelayed(this::continueToApp, MAX_DURATION_MS);
    }

    private void continueToApp() {
        // Guards against a second MainActivity launch when the timer, completion or skip fire
        // close together.
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        startActivity(WebViewCheckActivity.forwardNotification(
            getIntent(),
            new Intent(this, MainActivity.class)
        ));
        finish();
        // Called after finish to replace the default transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    static boolean shouldShowAt(long now, long lastShown) {
        // Shown when nothing is stored (0), when the clock moved back (now < lastShown), or once
        // 24 h have passed. For example, 23 h after the last showing gives false, and exactly 24 h
        // gives true.
        return lastShown <= 0L
            || now < lastShown
            || now - lastShown >= REPLAY_AFTER_MS;
    }
}
