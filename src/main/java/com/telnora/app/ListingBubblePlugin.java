/*
 * Exposes the LaListingBubble calls to the web page. Each method reads the call's arguments,
 * bounds and filters them, passes them to ListingBubble and resolves the call. Only status returns
 * data. load keeps the latest instance in a static field and raises the WebView renderer priority.
 * prepare builds a ListingBubble.Candidate whose optional fields are set only when their inputs
 * pass checks. The two deliver methods pass a result back to ListingBubble, keyed by requestId.
 */
package com.telnora.app;

import android.os.Build;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Liaisons JavaScript -> ListingBubble. */
@CapacitorPlugin(name = "LaListingBubble")
public class ListingBubblePlugin extends Plugin {

    /**
     * Holds the most recently loaded plugin; nothing here clears it.
     */
    static ListingBubblePlugin instance;

    @Override
    public void load() {
        instance = this;
        // Garde le moteur de rendu prioritaire, même quand l'app n'est pas visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getBridge() != null
                && getBridge().getWebView() != null) {
            // The false argument keeps the important priority even while the WebView is not
            // visible; the call exists only from API 26, hence the version check.
            getBridge().getWebView().setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        String mode = call.getString("mode");
        // Any other value, including a missing one, falls back to prepare.
        if (!"copied".equals(mode) && !"invite".equals(mode)) mode = "prepare";
        final String listingId = call.getString("listingId");
        ListingBubble.Candidate candidate = new ListingBubble.Candidate(
                mode, text(call, "message", 20_000), text(call, "email", 320),
                text(call, "phone", 40), listingId);
        if ("invite".equals(mode)) {
            // Sans audience « member », l'invitation vise un visiteur.
            candidate.audience = "member".equals(call.getString("audience"))
                    ? "member" : "visitor";
        }
        final String returnListingId = text(call, "returnListingId", 200);
        // An empty value fails the {1,200} length, so a missing argument leaves returnListingId
        // unset.
        if (returnListingId.matches("[A-Za-z0-9:_.-]{1,200}")) {
            candidate.returnListingId = returnListingId;
        }
        final String token = call.getString("accessToken", "");
        // Invitations never carry the access token; in the other modes it is kept only when
        // BubbleApi.looksLikeToken accepts it.
        if (!"invite".equals(mode) && BubbleApi.looksLikeToken(token)) candidate.token = token;
        final String existing = call.getString("existing");
        final String importId = text(call, "autopilotListingId", 200);
        // Both a known existing state and a non-empty import id are required: existing=sent with
        // id abc sets markedSent true, while existing=ready with no id sets none of the three
        // fields.
        if (("ready".equals(existing) || "sent".equals(existing)) && !importId.isEmpty()) {
            candidate.existing = existing;
            candidate.autopilotListingId = importId;
            candidate.markedSent = "sent".equals(existing);
        }
        ListingBubble.prepare(getContext(), candidate);
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", ListingBubble.enabled(getContext()));
        result.put("permission", ListingBubble.permission(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null value into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        ListingBubble.setEnabled(getContext(), enabled);
        // Settings open only when turning the feature on without permission and with an activity
        // to start them from.
        if (enabled && !ListingBubble.permission(getContext()) && getActivity() != null) {
            ListingBubble.openPermissionSettings(getActivity());
        }
        call.resolve();
    }

    @PluginMethod
    public void deliverCandidature(PluginCall call) {
        // Any status other than ready, including a missing one, is passed as false.
        ListingBubble.deliver(
                call.getString("requestId"),
                "ready".equals(call.getString("status")),
                text(call, "message", 20_000),
                text(call, "notice", 300),
                text(call, "listingId", 200));
        call.resolve();
    }

    @PluginMethod
    public void deliverSent(PluginCall call) {
        ListingBubble.deliverSent(
                call.getString("requestId"),
                Boolean.TRUE.equals(call.getBoolean("ok", false)));
        call.resolve();
    }

    private static String text(PluginCall call, String key, int maxLength) {
        String value = call.getString(key, "");
        if (value == null) return "";
        // Trimming before truncating keeps surrounding spaces out of the limit: "  abcdef " with
        // maxLength 3 gives "abc". A missing key gives an empty string, never null.
        value = value.trim();
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
