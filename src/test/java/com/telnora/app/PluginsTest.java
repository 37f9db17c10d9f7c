/*
 * Tests the app's Capacitor plugins through the page's message path. LaAppInfo reports the
 * installed version. LaListingBubble reports its enabled and permission state, opens the
 * overlay-permission settings when enabled without that permission, and turns off when setEnabled
 * arrives without an enabled flag.
 */
package com.telnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Takes the JSON between the first "(" and the last ")" of the answering script, requires
     * success to be true, and returns its data, which may be null.
     */
    private static JSONObject data(String answer) throws Exception {
        String json = answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')'));
        JSONObject result = new JSONObject(json);
        assertTrue(answer, result.getBoolean("success"));
        return result.optJSONObject("data");
    }

    @Test
    public void appInfoAnswersTheInstalledVersion() throws Exception {
        Device.install(true);
        WebView webView = Device.webView(Device.main(new Intent()));
        JSONObject info = data(Device.call(webView, "LaAppInfo", "getInfo", new JSONObject()));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void bubbleSettingsAskForTheOverlayPermissionWhenEnabledWithoutIt() throws Exception {
        Device.install(true);
        MainActivity activity = Device.main(new Intent());
        WebView webView = Device.webView(activity);
        JSONObject status = data(Device.call(webView, "LaListingBubble", "status", new JSONObject()));
        // On a fresh install the bubble is off and the overlay permission is missing.
        assertEquals("{\"enabled\":false,\"permission\":false}", status.toString());

        Device.call(webView, "LaListingBubble", "setEnabled", new JSONObject().put("enabled", true));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.telnora.app", settings.getDataString());
        // The setting is stored as enabled even though the permission is still missing.
        assertEquals(true, data(Device.call(webView, "LaListingBubble", "status", new JSONObject())).get("enabled"));

        ShadowSettings.setCanDrawOverlays(true);
        Device.call(webView, "LaListingBubble", "setEnabled", new JSONObject().put("enabled", true));
        // Once the permission is granted, enabling opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Options without an enabled flag switch the bubble off.
        Device.call(webView, "LaListingBubble", "setEnabled", new JSONObject());
        assertEquals("{\"enabled\":false,\"permission\":true}",
                data(Device.call(webView, "LaListingBubble", "status", new JSONObject())).toString());
    }
}
