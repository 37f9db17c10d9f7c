/*
 * The start: opens the app under Robolectric as Android's launcher does, with the manifest's
 * MAIN/LAUNCHER intent, follows each activity that the app starts and prints each screen that
 * opens with its texts, then the URL that the WebView loads. `-Dwebview=old` plays a device whose
 * WebView lacks the two features. Run: mvn -q test -Dtest=StartApp
 */
package com.telnora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.install(!"old".equals(System.getProperty("webview")));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("screen: " + activity.getClass().getSimpleName() + texts);
            if (activity instanceof MainActivity) {
                Device.idle();
                System.out.println("WebView loads: "
                        + shadowOf(((MainActivity) activity).getBridge().getWebView()).getLastLoadedUrl());
                return;
            }
            // The intro ends by itself within 15 s.
            ShadowLooper.idleMainLooper(Duration.ofSeconds(15).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
