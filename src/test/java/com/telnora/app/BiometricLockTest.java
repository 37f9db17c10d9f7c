/*
 * Checks the app lock by driving MainActivity under Robolectric on a device whose biometric shadow
 * reports both strong biometrics and device credential. The helpers share one ActivityController:
 * start() builds the activity, leaveFor() stops it while the shadow clock moves, and cover() finds
 * the lock screen by its title text. The first test covers the offer dialog, the time threshold,
 * back handling, unlocking and a fresh launch. The second shows that turning the lock off needs a
 * successful prompt.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BiometricLockTest {
    /**
     * Shared so that leaveFor acts on the activity that the last start() built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void deviceWithBiometrics() {
        Device.install(true);
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(biometrics);
        // The shadow is configured before each test so the app sees biometric authentication as
        // available.
        shadow.setCanAuthenticate(true);
        shadow.setAuthenticatorType(
                BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    private MainActivity start() {
        // setup() takes the new activity through create, start and resume before the test inspects
        // it.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Device.idle();
        return controller.get();
    }

    private void leaveFor(Duration away) {
        // The clock moves only while the activity is stopped, as if the user were in another app.
        // The one-second idle afterwards lets work posted on return run before the asserts.
        controller.pause().stop();
        ShadowSystemClock.advanceBy(away);
        controller.restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View cover(MainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.lock_cover_title), View.FIND_VIEWS_WITH_TEXT);
        // The parent of the first view showing the lock title is taken as the cover, or null when
        // no such text is in the window.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    @Test
    public void lockIsOfferedOnceThenCoversAndPromptsAfterFiveMinutes() {
        MainActivity activity = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lock_offer_title), shadowOf(offer).getTitle());
        // Accepting the offer turns the lock on for the rest of the test.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // Four minutes away brings neither a cover nor a prompt.
        leaveFor(Duration.ofMinutes(4));
        assertNull(cover(activity));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Time that passes while the activity is only paused does not lock: after six more minutes
        // and a pause and resume without stop, there is still no cover.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        controller.pause().resume();
        assertNull(cover(activity));

        // Six minutes stopped brings up both the cover and a biometric prompt.
        leaveFor(Duration.ofMinutes(6));
        assertNotNull(cover(activity));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Back while locked moves the task to the background instead of finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(cover(activity));

        // A rebuilt activity with the dialog shadow reset shows that the offer is made only once.
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void turningTheLockOffNeedsASuccessfulPrompt() {
        MainActivity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        leaveFor(Duration.ofMinutes(6));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annulé");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View cover = cover(activity);
        // After the prompt is cancelled the cover stays up, and its fourth child is the disable
        // button.
        TextView disable = (TextView) ((android.view.ViewGroup) cover).getChildAt(3);
        assertEquals(activity.getString(R.string.lock_disable), disable.getText().toString());

        disable.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A prompt cancelled from the disable button keeps the lock on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annulé");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(cover(activity));

        disable.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only a successful prompt removes the cover and stops later locks, as another six minutes
        // away confirms.
        assertNull(cover(activity));
        leaveFor(Duration.ofMinutes(6));
        assertNull(cover(activity));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
