// Stand-in for the OAuth providers' sign-in servers (authorization and token endpoints, userinfo,
// Salesforce's identity url, Google's service account token grant) and for the Galop refresh proxy.
// One plain loopback authorization server; the project's code reaches it only through settings
// (mock-server base url, a config's instance url or URIs, a service account's token_uri, galop_url).
package signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, under any path prefix (so an instance url or the mock-server base can point here):
 * .../authorize and .../auth (redirect with a code and the state), ...token... (authorization_code,
 * refresh_token and jwt-bearer grants), .../userinfo, /id/... (identity) and .../galop (Galop refresh).
 */
public class SignInServer implements AutoCloseable {
  private static final Gson GSON = new Gson();

  private final HttpServer m_server;
  private final String m_clientId;
  private final String m_clientSecret;
  private final String m_username;
  private final Map<String, Map<String, String>> m_codes = new ConcurrentHashMap<>();
  private final Map<String, String> m_refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, String> m_accessTokens = new ConcurrentHashMap<>();

  /**
   * Starts on a free loopback port. The client must authenticate with clientId/clientSecret;
   * username signs in unless the authorization request gives a login_hint.
   */
  public SignInServer(String clientId, String clientSecret, String username) throws IOException {
    m_clientId = clientId;
    m_clientSecret = clientSecret;
    m_username = username;
    m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    m_server.createContext("/", this::handle);
    m_server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + m_server.getAddress().getPort();
  }

  @Override
  public void close() {
    m_server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
      if ("POST".equals(exchange.getRequestMethod())) {
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      }
      // No sign-in or consent page is shown: a valid request gets an immediate 302 back to
      // redirect_uri, unlike a provider's authorization endpoint, where the user first signs in.
      if (path.endsWith("/authorize") || path.endsWith("/auth")) {
        authorize(exchange, params);
      } else if (path.endsWith("/galop")) {
        galopRefresh(exchange, params);
      } else if (path.contains("token")) {
        token(exchange, params);
      } else if (path.endsWith("/userinfo") || path.startsWith("/id/")) {
        userInfo(exchange, path.startsWith("/id/"));
      } else {
        send(exchange, 404, Map.of("error", "not_found"));
      }
    } finally {
      exchange.close();
    }
  }

  private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
    String redirectUri = params.get("redirect_uri");
    if (!m_clientId.equals(params.get("client_id")) || redirectUri == null
        || !"code".equals(params.get("response_type"))) {
      send(exchange, 400, Map.of("error", "invalid_request"));
      return;
    }
    String code = UUID.randomUUID().toString();
    Map<String, String> grant = new HashMap<>();
    grant.put("redirect_uri", redirectUri);
    grant.put("username", params.getOrDefault("login_hint", m_username));
    grant.put("code_challenge", params.get("code_challenge"));
    m_codes.put(code, grant);
    String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
        + (params.containsKey("state") ? "&state=" + encode(params.get("state")) : "");
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(302, -1);
  }

  private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
    String grantType = params.getOrDefault("grant_type", "");
    if (grantType.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
      // A service account signs in with a JWT whose issuer is its client email, asking for its scopes.
      String[] parts = params.getOrDefault("assertion", "").split("\\.");
      JsonObject claims = parts.length == 3
          ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
              .getAsJsonObject() : new JsonObject();
      if (!claims.has("iss") || !claims.has("scope")) {
        send(exchange, 400, Map.of("error", "invalid_grant"));
        return;
      }
      send(exchange, 200, issueTokens(claims.get("iss").getAsString(), null));
      return;
    }
    if (!isClientAuthenticated(exchange, params)) {
      send(exchange, 401, Map.of("error", "invalid_client"));
      return;
    }
    if (grantType.equals("authorization_code")) {
      Map<String, String> grant = m_codes.remove(params.getOrDefault("code", ""));
      if (grant == null || !grant.get("redirect_uri").equals(params.get("redirect_uri"))
          || (grant.get("code_challenge") != null
              && !grant.get("code_challenge").equals(challenge(params.get("code_verifier"))))) {
        send(exchange, 400, Map.of("error", "invalid_grant"));
        return;
      }
      String refreshToken = UUID.randomUUID().toString();
      m_refreshTokens.put(refreshToken, grant.get("username"));
      send(exchange, 200, issueTokens(grant.get("username"), refreshToken));
    } else if (grantType.equals("refresh_token") && m_refreshTokens.containsKey(params.getOrDefault("refresh_token", ""))) {
      send(exchange, 200, issueTokens(m_refreshTokens.get(params.get("refresh_token")), params.get("refresh_token")));
    } else {
      send(exchange, 400, Map.of("error", "invalid_grant"));
    }
  }

  private void galopRefresh(HttpExchange exchange, Map<String, String> params) throws IOException {
    String username = m_refreshTokens.get(params.getOrDefault("REFRESHTOKEN", ""));
    if (username == null) {
      exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
      send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "unknown refresh token",
          "message", "The refresh token was refused."));
      return;
    }
    send(exchange, 200, issueTokens(username, params.get("REFRESHTOKEN")));
  }

  private void userInfo(HttpExchange exchange, boolean identity) throws IOException {
    String authorization = Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), "");
    String username = m_accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
    if (username == null) {
      send(exchange, 401, Map.of("error", "invalid_token"));
    } else if (identity) {
      send(exchange, 200, Map.of("username", username, "user_id", encode(username)));
    } else {
      send(exchange, 200, Map.of("sub", encode(username), "preferred_username", username, "email", username));
    }
  }

  private Map<String, Object> issueTokens(String username, String refreshToken) {
    String accessToken = UUID.randomUUID().toString();
    // Access tokens are kept for the life of the server and never expire, though the response
    // states expires_in 3600, unlike a provider, which refuses an expired token.
    m_accessTokens.put(accessToken, username);
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("access_token", accessToken);
    response.put("token_type", "Bearer");
    response.put("expires_in", 3600);
    if (refreshToken != null) {
      response.put("refresh_token", refreshToken);
    }
    response.put("username", username);
    response.put("instance_url", getUrl());
    response.put("id", getUrl() + "/id/org/" + encode(username));
    return response;
  }

  private boolean isClientAuthenticated(HttpExchange exchange, Map<String, String> params) {
    String clientId = params.get("client_id");
    String clientSecret = params.get("client_secret");
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
          .split(":", 2);
      clientId = pair[0];
      clientSecret = pair.length > 1 ? pair[1] : "";
    }
    return m_clientId.equals(clientId) && (m_clientSecret == null || m_clientSecret.equals(clientSecret));
  }

  private static String challenge(String verifier) {
    if (verifier == null) {
      return null;
    }
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> result = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        String[] keyValue = pair.split("=", 2);
        result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return result;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
      exchange.getResponseHeaders().add("Content-Type", "application/json");
    }
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
