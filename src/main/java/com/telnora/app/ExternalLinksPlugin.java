/*
 * Capacitor plugin hooking the bridge's navigation check to decide, for each URL, where it goes.
 * The app's own host returns null so the bridge loads it normally. Listing hosts go first to
 * ListingBubble.beforeOpening. Known outside hosts and non-web schemes return null for default
 * handling. Any other host is offered to the web page's window.__laOpenInApp through
 * evaluateJavascript, and is opened with an ACTION_VIEW intent only when that call does not return
 * true.
 */
package com.telnora.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Oriente les liens qui quittent l'hôte de l'app : annonces externes vers la bulle,
 * hôtes connus laissés au traitement par défaut, autres hôtes proposés d'abord à l'app
 * web puis ouverts à l'extérieur.
 */
@CapacitorPlugin(name = "LaExternalLinks")
public class ExternalLinksPlugin extends Plugin {

    static final String[] OUTSIDE_HOSTS = {
        "leboncoin.fr",
        "seloger.com",
        "stripe.com",
        "oauth.lovable.app",
        "lovable.dev",
        "supabase.co",
        "google.com",
        "wa.me",
        "whatsapp.com",
        "facebook.com",
        "instagram.com",
        "tiktok.com",
        "youtube.com",
        "youtu.be",
        "linkedin.com",
        "x.com",
        "twitter.com"
    };

    /** Hôtes d'annonces externes passés par ListingBubble. */
    static final String[] BUBBLE_HOSTS = {"leboncoin.fr", "seloger.com"};

    static boolean opensOutside(Uri uri) {
        String scheme = uri.getScheme();
        // Non-http(s) schemes always count as outside, so they reach the default handling.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return true;
        String host = uri.getHost();
        if (host == null) return true;
        host = host.toLowerCase(Locale.ROOT);
        for (String suffix : OUTSIDE_HOSTS) {
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

    static boolean isBubbleHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String suffix : BUBBLE_HOSTS) {
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String appHost = Uri.parse(bridge.getAppUrl()).getHost();
        if (url.getHost() != null && url.getHost().equals(appHost)) return null;
        // Lien d'annonce externe : ListingBubble décide s'il prend la main.
        if (isBubbleHost(url) && getActivity() != null) {
            // true cancels the load because ListingBubble took it; otherwise null leaves it to the
            // default handling.
            if (ListingBubble.beforeOpening(getActivity(), url)) return true;
            return null;
        }
        // null defers to the bridge's default handling. Listing hosts also land here when there is
        // no activity, since they appear in OUTSIDE_HOSTS too.
        if (opensOutside(url)) return null;

        // Hôte inconnu : l'app web tente d'abord de l'ouvrir elle-même, le navigateur
        // n'est que le repli.
        WebView webView = bridge.getWebView();
        String script = "(function(u){try{var f=window.__laOpenInApp;"
            + "return typeof f==='function'&&f(u)===true;}catch(e){return false;}})("
            + JSONObject.quote(url.toString()) + ")";
        webView.evaluateJavascript(script, result -> {
            // The result arrives JSON-encoded, so boolean true is the string "true"; anything
            // else, including a caught error, falls back to opening outside.
            if ("true".equals(result)) {
                // Ne pas rester sur une page de redirection d'annonce.
                leaveListingRedirect(webView);
            } else {
                openOutside(url);
            }
        });
        // The load is cancelled at once; the actual destination is decided later in the callback.
        return true;
    }

    private void leaveListingRedirect(WebView webView) {
        if (!MainActivity.isListingRedirect(webView.getUrl())) return;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Without history to go back to, the listings page is loaded instead of staying on the
            // redirect.
            webView.loadUrl(MainActivity.LISTINGS_URL);
        }
    }

    private void openOutside(Uri url) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException ignored) {
            // Aucune application pour ouvrir le lien : le tap ne fait rien.
        }
    }
}
