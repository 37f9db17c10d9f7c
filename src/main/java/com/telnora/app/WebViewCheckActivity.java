/*
 * Acts as the launch gate. onCreate asks webViewIsSafe whether the WebView supports two required
 * features. If it does, onCreate forwards to the intro or to MainActivity and finishes; if not, it
 * stays and shows a screen whose button opens the WebView store page. forwardNotification carries
 * push extras onto the next intent. ShareReceiverActivity reuses webViewIsSafe for the same check.
 */
package com.telnora.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewFeature;

/**
 * Vérifie la WebView avant de lancer l'app ; sinon affiche un écran de mise à jour.
 */
public class WebViewCheckActivity extends AppCompatActivity {

    /** La WebView doit gérer WEB_MESSAGE_LISTENER et DOCUMENT_START_SCRIPT. */
    static boolean webViewIsSafe() {
        try {
            // A WebView that cannot load may throw when queried; that case counts as unsupported.
            return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                    && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        } catch (RuntimeException webViewIsUnusable) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (webViewIsSafe()) {
            // Une ouverture par notification saute l'intro.
            boolean notification = getIntent() != null
                    && getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("google.message_id");
            // The intro is shown only when the app was not opened from a push and
            // IntroVideoActivity.shouldShow agrees.
            Class<?> next = !notification && IntroVideoActivity.shouldShow(this)
                    ? IntroVideoActivity.class : MainActivity.class;
            startActivity(forwardNotification(getIntent(), new Intent(this, next)));
            // Finishing keeps this gate out of the back stack.
            finish();
        } else {
            showUpdateNotice();
        }
    }

    /** Transmet les extras push bruts sans interpréter leur contenu. */
    static Intent forwardNotification(Intent source, Intent destination) {
        Bundle extras = source == null ? null : source.getExtras();
        // Extras are copied only for push launches; other launches pass nothing on.
        if (extras != null && extras.containsKey("google.message_id")) {
            // Edits a copy, so the source intent's own extras stay unchanged.
            Bundle safe = new Bundle(extras);
            // Le chemin à ouvrir n'est jamais repris d'une notification.
            safe.remove(ListingBubble.EXTRA_OPEN_PATH);
            destination.putExtras(safe);
        }
        return destination;
    }

    /**
     * Écran minimal avec un bouton vers la page WebView du Play Store.
     */
    private void showUpdateNotice() {
        float density = getResources().getDisplayMetrics().density;
        // 24 dp converted to pixels, for example 66 px at density 2.75.
        int page = Math.round(24 * density);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(page, page, page, page);

        TextView text = new TextView(this);
        text.setText(R.string.webview_update_required);
        // The size is in sp, the TextView default unit.
        text.setTextSize(17);
        text.setGravity(Gravity.CENTER);
        column.addView(text);

        Button installButton = new Button(this);
        installButton.setText(R.string.webview_update_button);
        installButton.setOnClickListener(view -> openWebViewStorePage());
        column.addView(installButton);

        setContentView(column);
    }

    /** Préférence à l'application Play Store si présente. */
    private void openWebViewStorePage() {
        try {
            // The market scheme needs an app that handles it. Without one, the exception leads to
            // the web page instead.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.webview")));
        } catch (ActivityNotFoundException ignored) {
            // Sans Play Store, la page web est le seul repli possible.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
        }
    }
}
