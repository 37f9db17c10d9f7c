/*
 * Plays, for the start and the tests, what Robolectric's device lacks: a current WebView (its two
 * features and their document-start scripts, a WebView package, a service-worker controller), and
 * the site's page, which answers evaluateJavascript callbacks and calls the plugins through
 * Capacitor's message path.
 */
package com.telnora.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.MessageHandler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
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

    /** The page: every script that the app evaluates, newest last, with the callback it waits on. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<Map.Entry<String, ValueCallback<String>>> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(new AbstractMap.SimpleEntry<>(script, callback));
            super.evaluateJavascript(script, callback);
        }
    }

    /** A WebView package with a current version, as Capacitor checks. */
    static void install(boolean current) {
        currentWebView = current;
        Page.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** MainActivity started with the intent, its bridge up. */
    static MainActivity main(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (not null nor false), for at most 10 s. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came in 10 s");
    }

    /** The page calls a plugin method; returns the script that answers it. */
    static String call(WebView webView, String plugin, String method, JSONObject options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = String.valueOf(++callbackId);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        // Capacitor runs the method on its own thread, then answers on the main one.
        return waitFor(() -> script("\"callbackId\":\"" + id + "\""));
    }

    /** The newest script that calls the page's hook, or null. */
    static String script(String hook) {
        for (int i = Page.scripts.size() - 1; i >= 0; i--) {
            if (Page.scripts.get(i).getKey().contains(hook)) return Page.scripts.get(i).getKey();
        }
        return null;
    }

    /** The page answers the newest script that calls the hook, and forgets it. */
    static void answer(String hook, String value) {
        for (int i = Page.scripts.size() - 1; i >= 0; i--) {
            if (Page.scripts.get(i).getKey().contains(hook)) {
                ValueCallback<String> callback = Page.scripts.remove(i).getValue();
                if (callback != null) callback.onReceiveValue(value);
                idle();
                return;
            }
        }
        throw new AssertionError("no script calls " + hook);
    }
}
