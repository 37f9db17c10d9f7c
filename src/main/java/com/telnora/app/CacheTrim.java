/*
 * Measures the WebView's on-disk HTTP cache once, 15 s after schedule, and clears it when it
 * exceeds 150 MiB. The directory walk runs on a new background thread started from the WebView's
 * queue, and clearCache is posted back to the WebView's thread.
 */
package com.telnora.app;

import android.webkit.WebView;

import java.io.File;

/**
 * Discipline du cache HTTP de la WebView du shell : après un délai, hors du fil
 * principal, le cache est mesuré puis vidé s'il dépasse la limite.
 */
final class CacheTrim {

    /** Taille au-delà de laquelle le cache est vidé. */
    static final long LIMIT_BYTES = 150L * 1024 * 1024;
    private static final long DELAY_MS = 15_000L;

    private CacheTrim() {}

    static void schedule(WebView webView) {
        if (webView == null) return;
        // Mesure différée et sur un fil séparé ; le vidage se fait sur le fil de la WebView.
        File cache = new File(webView.getContext().getCacheDir(), "WebView");
        webView.postDelayed(() -> new Thread(() -> {
            // Example: a 160 MiB cache exceeds the 150 MiB limit and is cleared; at exactly 150
            // MiB it is kept.
            if (sizeOf(cache, 0) <= LIMIT_BYTES) return;
            webView.post(() -> webView.clearCache(true));
        }, "la-cache-trim").start(), DELAY_MS);
    }

    static long sizeOf(File directory, int depth) {
        // Stops below depth 12, and unreadable directories count as 0, so the size may be
        // undercounted but the walk never throws for these cases.
        if (directory == null || depth > 12) return 0;
        if (directory.isFile()) return directory.length();
        File[] children = directory.listFiles();
        if (children == null) return 0;
        long total = 0;
        for (File child : children) total += sizeOf(child, depth + 1);
        return total;
    }
}
