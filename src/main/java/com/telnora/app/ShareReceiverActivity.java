/*
 * Turns shared text into its first link and routes that link into MainActivity. onCreate extracts
 * the link with firstLink and gives up with a toast when there is none. When webViewIsSafe rejects
 * the WebView, it sends the user to WebViewCheckActivity. Otherwise it opens the autopilot import
 * directly for bubble hosts, or asks which of the two actions to take. Every path ends in finish,
 * directly or from the dialog, so the activity does not stay on screen.
 */
package com.telnora.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reçoit un texte partagé (SEND), en extrait le premier lien et propose de
 * l'ouvrir pour remplissage ou dans Autopilot. Si aucun lien n'en est extrait,
 * une toast claire, puis fin de l'activité.
 */
public class ShareReceiverActivity extends Activity {

    /** Premier lien http(s) : les autres applis partagent souvent url + titre ou
     *  une phrase d'accompagnement autour du lien. */
    private static final Pattern LINK = Pattern.compile(
            "https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    /** Premier lien du texte, sans ponctuation finale, forcé en https. */
    static String firstLink(CharSequence shared) {
        if (shared == null) return null;
        Matcher matcher = LINK.matcher(shared);
        // Null input or no match returns null, which onCreate treats as having no link.
        if (!matcher.find()) return null;
        // Retire la ponctuation collée à la fin du lien, comme ")" ou « ».
        String link = matcher.group().replaceAll("[).,;!?»]+$", "");
        // Un lien http est ouvert en https.
        if (link.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + link.substring(7);
        }
        return link;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = null;
        // Only ACTION_SEND is handled; any other action leaves url null.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            url = firstLink(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        }

        if (url == null) {
            Toast.makeText(this, R.string.share_no_link, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // WebView inadaptée : écran de mise à jour à la place du site.
        if (!WebViewCheckActivity.webViewIsSafe()) {
            startActivity(new Intent(this, WebViewCheckActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }

        // Hôte reconnu par ExternalLinksPlugin.isBubbleHost : directement vers Autopilot.
        if (ExternalLinksPlugin.isBubbleHost(Uri.parse(url))) {
            openAutopilot(url);
            return;
        }

        final String sharedUrl = url;
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(R.string.share_choice_title)
                .setItems(new CharSequence[] {
                        getString(R.string.share_choice_fill),
                        getString(R.string.share_choice_autopilot),
                }, (dialog, which) -> {
                    // Index 0 is the fill entry and 1 the autopilot entry, matching the array
                    // order above.
                    if (which == 0) openForFilling(sharedUrl);
                    else openAutopilot(sharedUrl);
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /** Ouvre l'import Autopilot du lien dans MainActivity. */
    private void openAutopilot(String url) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity loads this path only if it is one of the site paths it allows.
        open.putExtra(ListingBubble.EXTRA_OPEN_PATH, ListingBubble.autopilotImportPath(url));
        startActivity(open);
        finish();
    }

    /** Transmet le lien à MainActivity pour l'ouvrir dans l'app. */
    private void openForFilling(String url) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open.putExtra(MainActivity.EXTRA_OPEN_AGENCY_URL, url);
        startActivity(open);
        finish();
    }
}
