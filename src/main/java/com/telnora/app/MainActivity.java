/*
 * Hosts the site in the Capacitor WebView and steers it from the native side. onCreate registers
 * the plugins and then handles the launch intent; onNewIntent sends later intents through the same
 * openRequestedPath. That method reads and removes three extras: a shared link handed to a page
 * hook, a listing to scroll to, and one of a few allowed site paths. The back callback runs
 * onSiteBack, which tries the lock, then WebView history, then a two-press exit. onPause and
 * onResume share leftFromListingRedirect so that returning to a redirect page leaves it.
 */
package com.telnora.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Activité principale : héberge le site dans la WebView Capacitor.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Longest gap between two back presses that still counts as a double press to exit.
     */
    private static final long EXIT_WINDOW_MS = 2000L;
    /** Extra portant un lien partagé à ouvrir dans l'app. */
    static final String EXTRA_OPEN_AGENCY_URL = "la_open_agency_url";
    /** Liste des annonces, repli quand le retour arrière est impossible. */
    static final String LISTINGS_URL = "https://tenant-app.example/annonces";
    /** Chemin d'une page de redirection vers une annonce. */
    private static final Pattern LISTING_REDIRECT_PATH =
            Pattern.compile("^/annonces/ouvrir/[^/]+/?$");
    private static final String SITE_HOST = "tenant-app.example";

    private BiometricLock lock;
    /**
     * Elapsed realtime of the last back press that showed the exit toast; 0 means no press is
     * pending.
     */
    private long lastBackAt = 0L;
    /**
     * Set in every onPause, then read and cleared in the next onResume.
     */
    private boolean leftFromListingRedirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Les plugins doivent être enregistrés AVANT super.onCreate(), sinon ils
        // n'existent pas au chargement dans la WebView.
        registerPlugin(ExternalLinksPlugin.class);
        registerPlugin(ListingBubblePlugin.class);
        registerPlugin(AppInfoPlugin.class);
        super.onCreate(savedInstanceState);
        // Fond d'attente aux couleurs de l'icône avant le chargement du site.
        WebView w = siteWebView();
        if (w != null) {
            w.setBackgroundColor(getResources().getColor(R.color.ic_launcher_background, getTheme()));
        }
        // Runs after super.onCreate so the bridge and its WebView exist when the extras are acted
        // on.
        openRequestedPath(getIntent());

        lock = new BiometricLock(this);
        lock.offerOnce();

        CacheTrim.schedule(siteWebView());

        // Retour système via OnBackPressedDispatcher.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        onSiteBack();
                    }
                }
        );
    }

    /** Retour : verrouillage, retour WebView puis deuxième retour = sortie. */
    private void onSiteBack() {
        if (lock != null && lock.isLocked()) {
            // App verrouillée : le retour la met en arrière-plan.
            moveTaskToBack(true);
            return;
        }
        WebView wv = siteWebView();
        if (wv != null && wv.canGoBack()) {
            // Une action WebView normale invalide l'attente de sortie.
            lastBackAt = 0L;
            wv.goBack();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Presses at 1000 ms and 2500 ms are 1500 ms apart, within 2000, so the activity finishes.
        // A press at 3100 ms after one at 1000 ms is too late: it restarts the wait and shows the
        // toast again.
        if (lastBackAt != 0L && now - lastBackAt <= EXIT_WINDOW_MS) {
            finish();
        } else {
            lastBackAt = now;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Mémorise si l'app est quittée depuis une page de redirection d'annonce.
        WebView wv = siteWebView();
        // Recomputed on every pause, so the flag reflects only the page shown when the app was
        // last left.
        leftFromListingRedirect = wv != null && isListingRedirect(wv.getUrl());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lock != null) lock.onResume();
        ListingBubble.onAppResumed(this);

        // De retour sur une page de redirection : revenir en arrière ou
        // recharger la liste des annonces.
        if (leftFromListingRedirect) {
            // Cleared first so a redirect page is left at most once per return.
            leftFromListingRedirect = false;
            WebView wv = siteWebView();
            // Checked again because the page may have changed while away. History is preferred;
            // the listings page is the fallback when there is none.
            if (wv != null && isListingRedirect(wv.getUrl())) {
                if (wv.canGoBack()) wv.goBack();
                else wv.loadUrl(LISTINGS_URL);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openRequestedPath(intent);
    }

    /** Traite les extras de l'intent : lien partagé, annonce à afficher, page autorisée du site. */
    private void openRequestedPath(Intent intent) {
        // Lien partagé depuis une autre app : transmis au hook __laOpenInApp du site.
        final String shareUrl = intent == null
                ? null : intent.getStringExtra(EXTRA_OPEN_AGENCY_URL);
        // Each extra is removed once read, so a later read of the same Intent object does not
        // repeat the action.
        if (intent != null) intent.removeExtra(EXTRA_OPEN_AGENCY_URL);
        // Only https links are passed on; anything else is dropped without notice.
        if (shareUrl != null && shareUrl.startsWith("https://")) {
            openAgencyWhenReady(shareUrl, 0);
        }

        // Annonce à mettre en avant dans Autopilot.
        final String focusedListingId = intent == null
                ? null : intent.getStringExtra(ListingBubble.EXTRA_FOCUS_LISTING);
        if (intent != null) intent.removeExtra(ListingBubble.EXTRA_FOCUS_LISTING);
        // Ids are held to the same character set and length as returnListingId in
        // ListingBubblePlugin.
        if (focusedListingId != null && focusedListingId.matches("[A-Za-z0-9:_.-]{1,200}")) {
            focusListingWhenReady(focusedListingId, 0);
        }

        final String path = intent == null
                ? null : intent.getStringExtra(ListingBubble.EXTRA_OPEN_PATH);
        if (intent != null) intent.removeExtra(ListingBubble.EXTRA_OPEN_PATH);

        final WebView webView = siteWebView();
        // Only four forms are loaded, and a query is allowed only after the autopilot path; any
        // other path is ignored.
        if (path != null && webView != null && (
                path.equals("/espace-client/autopilot")
                        || path.startsWith("/espace-client/autopilot?")
                        || path.equals("/inscription")
                        || path.equals("/tarifs"))) {
            // post queues the load on the WebView's thread, after the work already queued.
            webView.post(() -> webView.loadUrl("https://" + SITE_HOST + path));
        }
    }

    /** Fait défiler Autopilot jusqu'à l'annonce ; après 8 nouvelles tentatives
     *  sans succès, charge la page Autopilot avec l'annonce en paramètre. */
    private void focusListingWhenReady(String listingId, int attempt) {
        WebView webView = siteWebView();
        if (webView == null) return;
        // The script returns true only on an autopilot page where an element with the id exists
        // and has been scrolled to. JSONObject.quote turns the id into a string literal.
        final String script = "(function(id){try{if(location.pathname.indexOf('/espace-client/autopilot')!==0)return false;"
                + "var el=document.querySelector('[data-autopilot-listing-id=\"'+CSS.escape(id)+'\"]');"
                + "if(!el)return false;el.scrollIntoView({block:'start'});return true;}catch(e){return false;}})("
                + JSONObject.quote(listingId) + ")";
        // The first try waits 250 ms and each retry 400 ms; a callback value of "true" means
        // success and stops the chain.
        webView.postDelayed(() -> webView.evaluateJavascript(script, value -> {
            if ("true".equals(value)) return;
            // Attempts 0 to 8 make nine tries in all. After the ninth failure, the autopilot page
            // is loaded with the id in its listing parameter instead.
            if (attempt < 8) {
                focusListingWhenReady(listingId, attempt + 1);
                return;
            }
            try {
                webView.loadUrl("https://" + SITE_HOST + "/espace-client/autopilot?listing="
                        + URLEncoder.encode(listingId, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
                // UTF-8 est toujours disponible sur Android.
            }
        }), attempt == 0 ? 250L : 400L);
    }

    /** Transmet le lien partagé au hook __laOpenInApp du site, en réessayant
     *  toutes les 500 ms jusqu'à ce qu'il l'accepte (21 essais au plus). */
    private void openAgencyWhenReady(String url, int attempt) {
        WebView webView = siteWebView();
        // Attempts run from 0 to 20; after that the link is dropped without notice.
        if (webView == null || attempt > 20) return;
        // JSONObject.quote échappe l'URL en littéral JavaScript.
        String script = "(function(u){try{var f=window.__laOpenInApp;"
                + "return typeof f==='function'&&f(u)===true;}"
                + "catch(e){return false;}})(" + JSONObject.quote(url) + ")";
        webView.post(() -> webView.evaluateJavascript(script, value -> {
            if (!"true".equals(value)) {
                // Any result but true schedules another try 500 ms later; this includes a missing
                // hook and an exception thrown inside it.
                webView.postDelayed(() -> openAgencyWhenReady(url, attempt + 1), 500);
            }
        }));
    }

    @Override
    public void onStop() {
        if (lock != null) lock.onStop();
        super.onStop();
    }

    private WebView siteWebView() {
        // Null until the bridge exists, which is why every caller checks the result.
        return getBridge() != null ? getBridge().getWebView() : null;
    }

    static boolean isListingRedirect(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        // Both the bare host and its www form are accepted.
        boolean siteHost = SITE_HOST.equals(host) || ("www." + SITE_HOST).equals(host);
        // The path must be the redirect prefix plus one non-empty segment, with an optional
        // trailing slash: /annonces/ouvrir/abc/ matches, /annonces/ouvrir/abc/x does not.
        return "https".equals(uri.getScheme())
                && siteHost
                && uri.getPath() != null
                && LISTING_REDIRECT_PATH.matcher(uri.getPath()).matches();
    }
}
