package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void device() {
        Device.install(true);
    }

    @Test
    public void currentWebViewGoesThroughIntroToMain() {
        WebViewCheckActivity gate = Robolectric.buildActivity(WebViewCheckActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(IntroVideoActivity.class.getName(), next.getComponent().getClassName());
        IntroVideoActivity intro = Robolectric.buildActivity(IntroVideoActivity.class, next).setup().get();
        Device.idle();
        Intent main = shadowOf(intro).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Device.idle();
        assertEquals("https://tenant-app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
