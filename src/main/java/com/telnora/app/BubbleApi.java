/*
 * Sends the bubble's JSON requests to one fixed HTTPS endpoint with a bearer token and wraps the
 * reply in a Result. The token helpers check the three-part dotted shape and read the exp claim
 * from the middle part, so callers can skip a request whose token is expired or nearly so. post
 * writes the body, reads the success or error stream depending on the status, and parse accepts at
 * most 64 KiB before building a JSONObject. Any read or parse failure becomes an empty object in
 * Result rather than an exception.
 */
package com.telnora.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Couche réseau de la bulle : envoi JSON authentifié vers l'endpoint mobile et lecture
 * de la réponse, bornée en taille.
 */
final class BubbleApi {

    static final String ENDPOINT = "https://app-host.example/api/mobile/bulle";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 85_000;
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private BubbleApi() {}

    /**
     * Requires three base64url segments separated by dots, with the last one allowed to be empty,
     * and at most 4096 characters. null and anything else are rejected.
     */
    static boolean looksLikeToken(String token) {
        return token != null
            && token.length() <= 4096
            && token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    }

    /** Échéance du jeton, ou 0 si le contenu n'est pas celui d'un JWT. */
    static long expiresAt(String token) {
        if (!looksLikeToken(token)) return 0L;
        try {
            // The second segment is the payload, decoded as unpadded URL-safe base64. exp is read
            // in seconds since the epoch, and a missing or non-numeric claim gives 0.
            String payload = token.split("\\.")[1];
            byte[] raw = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(raw, StandardCharsets.UTF_8)).optLong("exp", 0);
        } catch (RuntimeException | JSONException ignored) {
            return 0L;
        }
    }

    /** Vrai si le jeton expire dans plus d'une minute. */
    static boolean usable(String token) {
        long expiresAt = expiresAt(token);
        // Une minute de marge : un jeton proche de l'expiration partirait expiré.
        return expiresAt > System.currentTimeMillis() / 1000 + 60;
    }

    static Result post(String token, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx status comes back to the caller as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int code = connection.getResponseCode();
            // Bodies of 4xx/5xx replies come from the error stream, which may be null; parse then
            // returns null.
            InputStream source = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Result(code, parse(source));
        } finally {
            // Runs on success and on exception alike, releasing the connection.
            connection.disconnect();
        }
    }

    private static JSONObject parse(InputStream source) {
        if (source == null) return null;
        try (InputStream in = source) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The loop ends at end of stream (-1); a read of 0 also ends it.
            while ((read = in.read(buffer)) > 0) {
                // An oversized reply discards the whole body and returns null rather than parsing
                // a truncated prefix.
                if (out.size() + read > MAX_RESPONSE_BYTES) return null;
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    static final class Result {
        final int code;
        final JSONObject json;

        Result(int code, JSONObject json) {
            this.code = code;
            // A null body becomes an empty object, so callers never null-check json, and status()
            // returns "" when the field is missing.
            this.json = json == null ? new JSONObject() : json;
        }

        String status() {
            return json.optString("status", "");
        }
    }
}
