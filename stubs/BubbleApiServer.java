/*
 * Stand-in for the bubble API server that BubbleApi posts to (BubbleApi.ENDPOINT), on the JDK's
 * own HTTPS server. POST /api/mobile/bulle with a bearer JWT signed with its HS256 secret and whose
 * exp lies ahead:
 * {"action":"prepare","url":…} answers a reply written from the link, with a listing id drawn from
 * it; {"action":"mark-sent","listingId":…} answers "ok" the first time and "already" after. Another
 * token gets 401, a body it can't read 400. The runs and tests point app-host.example at this
 * machine with -Djdk.net.hosts.file=stubs/hosts and trust its certificate (target/stub.p12).
 * Start, with android-all's org.json from ~/.m2 on the class path (see README):
 * java -cp <android-all jar> stubs/BubbleApiServer.java target/stub.p12 stubpass [port, 443 by default] [secret]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class BubbleApiServer {
  /** The HS256 key that the site signs its session tokens with, unless another is given. */
  public static final String SECRET = "telnora-stand-in-secret";
  private final HttpsServer server;
  private final byte[] secret;
  private final Set<String> sent = ConcurrentHashMap.newKeySet();

  private BubbleApiServer(HttpsServer server, String secret) {
    this.server = server;
    this.secret = secret.getBytes(StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
    start(args[0], args[1].toCharArray(), port, args.length > 3 ? args[3] : SECRET);
    System.out.println("bubble API stand-in on https port " + port);
  }

  public static BubbleApiServer start(String keyStore, char[] password, int port, String secret) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    BubbleApiServer api = new BubbleApiServer(server, secret);
    server.createContext("/api/mobile/bulle", api::handle);
    server.start();
    return api;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        reply(exchange, 405, Map.of("status", "error"));
        return;
      }
      if (!validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
        reply(exchange, 401, Map.of("status", "unauthorized"));
        return;
      }
      JSONObject request;
      try (InputStream in = exchange.getRequestBody()) {
        request = new JSONObject(new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8));
      } catch (JSONException notAnObject) {
        request = new JSONObject();
      }
      String action = request.optString("action", null);
      if ("prepare".equals(action) && request.optString("url", null) != null) {
        reply(exchange, 200, prepare(request.optString("url")));
      } else if ("mark-sent".equals(action) && request.optString("listingId", null) != null) {
        reply(exchange, 200, Map.of("status", sent.add(request.optString("listingId")) ? "ok" : "already"));
      } else {
        reply(exchange, 400, Map.of("status", "error"));
      }
    }
  }

  private static Map<String, String> prepare(String url) {
    String host = URI.create(url).getHost();
    Map<String, String> answer = new HashMap<>();
    answer.put("status", "ready");
    answer.put("listingId", "ext-" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8));
    answer.put("message", "Bonjour,\n\nVotre annonce " + url + " m'intéresse. Mon dossier est complet et je suis"
        + " disponible pour une visite.\n\nBien cordialement");
    answer.put("notice", "Réponse préparée pour " + host);
    return answer;
  }

  /** A JWT signed with the secret whose payload's exp, in seconds, lies ahead. */
  private boolean validToken(String authorization) {
    if (authorization == null || !authorization.startsWith("Bearer ")) return false;
    String[] parts = authorization.substring(7).split("\\.");
    if (parts.length != 3 || !MessageDigest.isEqual(sign(secret, parts[0] + "." + parts[1]),
        parts[2].getBytes(StandardCharsets.US_ASCII))) {
      return false;
    }
    try {
      return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
          .optLong("exp", 0) > System.currentTimeMillis() / 1000;
    } catch (IllegalArgumentException | JSONException notAToken) {
      return false;
    }
  }

  /** The token's base64url HMAC-SHA256 signature of header.payload. */
  public static byte[] sign(byte[] secret, String signed) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encode(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static void reply(HttpExchange exchange, int code, Map<String, String> fields) throws IOException {
    byte[] body = new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
