/*
 * Plays, for the start and the tests, what Robolectric's device lacks: a current WebView (its two
 * features and their document-start scripts, a WebView package, a service-worker controller), and the site's page, which answers
 * evaluateJavascript callbacks and calls the plugins through Capacitor's message path.
 */
package com.telnora.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.MessageHandler;

import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebViewFeature.class)
public class Device {
    /** Whether the device's WebView has the features that the launch gate asks for. */
    static boolean currentWebView = true;
    private static int callbackId;

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return currentWebView;
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    @Implements(WebViewCompat.class)
    public static class Scripts {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
            return () -> { };
        }
    }

    /** A WebView package with a current version, as Capacitor checks. */
    static void install(boolean current) {
        currentWebView = current;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls a plugin method; returns the script that answers it. */
    static String call(WebView webView, String plugin, String method, JSONObject options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The page answers the last evaluated script with a JSON value. */
    static void answer(WebView webView, String value) {
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }
}
