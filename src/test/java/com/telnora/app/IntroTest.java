/*
 * Tests the intro video screen. It plays the raw intro muted and once, and the first of five
 * triggers (skip button, completion, error, back press, delayed timeout) starts MainActivity with
 * the launch extras and a fade-in. Every later trigger starts nothing more. A pure check covers
 * when the intro is due, given the current time and the time it was last shown.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private static final long HOUR = 3_600_000L;

    @Test
    public void playsMutedAndContinuesToMainOnceWhicheverTriggerComesFirst() {
        // Each round lets a different trigger fire first, then runs the other four in rotation:
        // for first = 2 the order is 2, 3, 4, 0, 1.
        for (int first = 0; first < 5; first++) {
            IntroVideoActivity intro = Robolectric.buildActivity(IntroVideoActivity.class,
                    new Intent().putExtra("google.message_id", "m1")).setup().get();
            // The content root's first child holds the video at index 0 and the skip button at
            // index 1.
            ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
            VideoView video = (VideoView) root.getChildAt(0);
            ShadowVideoView shadow = shadowOf(video);
            assertTrue(shadow.getVideoURIString().endsWith("com.telnora.app/" + R.raw.intro));
            MediaPlayer player = new MediaPlayer();
            shadow.getOnPreparedListener().onPrepared(player);
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
            assertFalse(player.isLooping());
            for (int i = 0; i < 5; i++) {
                int trigger = (first + i) % 5;
                if (trigger == 0) ((Button) root.getChildAt(1)).performClick();
                if (trigger == 1) shadow.getOnCompletionListener().onCompletion(player);
                // Returning true from onError marks the error as handled, so VideoView shows no
                // error dialog of its own.
                if (trigger == 2) assertTrue(shadow.getOnErrorListener().onError(player, 1, 0));
                if (trigger == 3) intro.getOnBackPressedDispatcher().onBackPressed();
                // Advancing the looper by 15 s lets the delayed timeout come due.
                if (trigger == 4) ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
                // Only the trigger that fires first may start MainActivity.
                if (i == 0) {
                    Intent main = shadowOf(intro).getNextStartedActivity();
                    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
                    assertEquals("m1", main.getStringExtra("google.message_id"));
                    assertTrue(intro.isFinishing());
                    assertEquals(android.R.anim.fade_in, shadowOf(intro).getPendingTransitionEnterAnimationResourceId());
                }
            }
            // None of the four later triggers started a second activity.
            assertNull(shadowOf(intro).getNextStartedActivity());
        }
    }

    @Test
    public void showsWhenNeverShownAfterADayOrWhenTheClockWentBack() {
        // A now of 100 hours leaves room for last-shown times both before and after it.
        long now = 100 * HOUR;
        assertTrue(IntroVideoActivity.shouldShowAt(now, 0));
        // 23 hours since the last showing is under a day, so no intro, while exactly 24 hours
        // shows it again. A last-shown time of 0 and one after now (the clock went back) both show
        // it.
        assertFalse(IntroVideoActivity.shouldShowAt(now, now - 23 * HOUR));
        assertTrue(IntroVideoActivity.shouldShowAt(now, now - 24 * HOUR));
        assertTrue(IntroVideoActivity.shouldShowAt(now, now + 1));
    }
}
