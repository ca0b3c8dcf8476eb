/*
 * Drives the OAuth library service through a real gRPC channel against a local sign-in server with
 * one client and one user. Start-up sets the port-file and password properties, starts the server,
 * reads its port from the file and registers one plugin OAuth config whose endpoints point at the
 * sign-in server. Every test then calls through a stub that attaches the password header. The
 * signIn helper performs the browser step by hand, so token exchange, refresh, validation and
 * username lookup are tested with tokens from a real sign-in.
 */
package com.vallalor.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.grpc.generated.OAuthLibraryServiceGrpc;
import com.vallalor.grpc.generated.OAuthLibraryServiceGrpc.OAuthLibraryServiceBlockingStub;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AttributesRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AuthorizationUrlRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AuthorizationUrlResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.RegisterPluginOAuthConfigRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.TokensForCodeRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateCustomOAuthConfigRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateCustomOAuthConfigResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateOrRefreshTokenResponse;
import com.vallalor.oauth.requestors.BaseOAuthRequestor;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import signin.SignInServer;

/** The OAuth calls through a real channel to the started server, against the sign-in stand-in. */
class OAuthLibraryGrpcServiceTest {
  private static final String PASSWORD = "test-service-password";
  /**
   * Never contacted: signIn reads the Location header of the redirect instead of following it.
   */
  private static final String REDIRECT_URI = "http://localhost:1/Callback";

  @TempDir
  static Path s_dir;
  private static SignInServer s_signIn;
  private static OAuthLibraryGrpcServer s_server;
  private static ManagedChannel s_channel;
  private static OAuthLibraryServiceBlockingStub s_stub;
  private static int s_port;

  @BeforeAll
  static void start() throws Exception {
    // The same client id and secret appear in the config built by pluginXml.
    s_signIn = new SignInServer("grpc-client", "grpc-secret", "alice");
    Path portFile = s_dir.resolve("oauth.port");
    // Set before the server is created and started, so they are in force when it starts.
    System.setProperty("tableau.port.file", portFile.toString());
    System.setProperty("tableau.auth.required", "true");
    System.setProperty("tableau.password", PASSWORD);
    s_server = new OAuthLibraryGrpcServer();
    s_server.start();
    s_port = Integer.parseInt(Files.readString(portFile).trim());
    s_channel = ManagedChannelBuilder.forAddress("localhost", s_port).usePlaintext().build();
    Metadata headers = new Metadata();
    headers.put(OAuthGrpcServerInterceptor.HEADER_AUTH, PASSWORD);
    s_stub = OAuthLibraryServiceGrpc.newBlockingStub(s_channel)
        .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    // Registers the config that every test uses through class grpc-plugin; its desktop redirect
    // port is a free one.
    s_stub.registerPluginOAuthConfig(RegisterPluginOAuthConfigRequest.newBuilder()
        .setConfigId("grpc-plugin").setOauthConfig(pluginXml("grpc-plugin", "grpc_plugin", freePort())).build());
  }

  @AfterAll
  static void stop() {
    s_channel.shutdownNow();
    s_server.shutdown();
    s_signIn.close();
    System.clearProperty("tableau.auth.required");
  }

  @Test
  void portFileWrittenAndCallsWithoutThePasswordRefused() {
    // The port in the file must be the one the server bound.
    assertEquals(s_server.m_server.getPort(), s_port);
    OAuthLibraryServiceBlockingStub anonymous = OAuthLibraryServiceGrpc.newBlockingStub(s_channel);
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> anonymous.getOAuthUsername(attributes(Map.of("class", "grpc-plugin"))));
    assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    // The same call with the password header is served
    assertEquals("alice", s_stub.getOAuthUsername(attributes(signIn())).getUsername());
  }

  @Test
  void authorizationUrlForRegisteredPluginConfig() {
    AuthorizationUrlResponse url = authorizationUrl();
    // The URL points at the sign-in server's authorize endpoint and carries the client id, a PKCE
    // code challenge and a state, as the config's capabilities require.
    assertTrue(url.getUrl().startsWith(s_signIn.getUrl() + "/authorize?"), url.getUrl());
    assertTrue(url.getUrl().contains("client_id=grpc-client") && url.getUrl().contains("code_challenge=")
        && url.getUrl().contains("state="), url.getUrl());
    // The code verifier is returned to the caller, who must hand it back at code exchange.
    assertFalse(url.getCodeVerifier().isEmpty());
    assertEquals("UNKNOWN", url.getValidationStatus());
  }

  @Test
  void codeExchangedForTokensAndRefreshed() {
    Map<String, String> tokens = signIn();
    assertEquals("alice", tokens.get("username"));
    assertFalse(tokens.get("REFRESHTOKEN").isEmpty());

    Map<String, String> refreshed = s_stub.refreshToken(attributes(tokens)).getTokensMap();
    // A refresh must issue a different access token, and the merged tokens must still resolve to
    // the same user.
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    tokens.putAll(refreshed);
    assertEquals("alice", s_stub.getOAuthUsername(attributes(tokens)).getUsername());
  }

  @Test
  void validateOrRefreshRefreshesOnlyAnExpiredToken() {
    Map<String, String> tokens = signIn();
    // Issued now and valid for 3600 seconds, so not expired: no tokens are returned.
    tokens.put("access-token-issue-time", Long.toString(System.currentTimeMillis()));
    tokens.put("access-token-expires-in", "3600");
    ValidateOrRefreshTokenResponse fresh = s_stub.validateOrRefreshToken(attributes(tokens));
    assertFalse(fresh.getAccessTokenExpired());
    assertTrue(fresh.getTokensMap().isEmpty());

    // Issued 3601 s ago with a 3600 s lifetime, so expired by one second: the token is refreshed
    // and a new access token comes back.
    tokens.put("access-token-issue-time", Long.toString(System.currentTimeMillis() - 3601_000));
    ValidateOrRefreshTokenResponse expired = s_stub.validateOrRefreshToken(attributes(tokens));
    assertTrue(expired.getAccessTokenExpired());
    assertNotEquals(tokens.get("ACCESSTOKEN"), expired.getTokensMap().get("ACCESSTOKEN"));
  }

  @Test
  void customConfigValidatedAndBadConfigsRefused() throws Exception {
    ValidateCustomOAuthConfigResponse valid = s_stub.validateCustomOAuthConfig(ValidateCustomOAuthConfigRequest
        .newBuilder().setOauthConfig(pluginXml("grpc-custom", "custom_grpc", freePort())).build());
    assertEquals("custom_grpc", valid.getCustomOauthConfigId());
    assertEquals("Label of custom_grpc", valid.getConfigLabel());

    // Both a config id the validator refuses and unclosed XML give INVALID_ARGUMENT.
    for (String bad : new String[] {pluginXml("grpc-custom", "not_custom", 1), "<pluginOAuthConfig>"}) {
      StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> s_stub.validateCustomOAuthConfig(
          ValidateCustomOAuthConfigRequest.newBuilder().setOauthConfig(bad).build()));
      assertEquals(Status.Code.INVALID_ARGUMENT, e.getStatus().getCode());
    }
    StatusRuntimeException unknown = assertThrows(StatusRuntimeException.class,
        () -> s_stub.refreshToken(attributes(Map.of("class", "grpc-unknown", "REFRESHTOKEN", "r"))));
    assertEquals(Status.Code.INVALID_ARGUMENT, unknown.getStatus().getCode());
    assertTrue(unknown.getStatus().getDescription().contains("grpc-unknown"));
  }

  @Test
  void desktopSignInThroughTheBrowserAndTheLoopbackReceiver() throws Exception {
    // Desktop sign-in takes only the class and returns tokens for the signed-in user.
    Map<String, String> tokens = s_stub.desktopSignIn(attributes(Map.of("class", "grpc-plugin"))).getTokensMap();
    assertEquals("alice", tokens.get("username"));
    assertFalse(tokens.get("ACCESSTOKEN").isEmpty());
  }

  /** Signs in as a browser would: follows the authorization URL to its redirect and exchanges the code. */
  private static Map<String, String> signIn() {
    try {
      AuthorizationUrlResponse url = authorizationUrl();
      HttpURLConnection connection = (HttpURLConnection) new URL(url.getUrl()).openConnection();
      // Redirects are not followed, so the Location header carrying the code can be read directly.
      connection.setInstanceFollowRedirects(false);
      String location = connection.getHeaderField("Location");
      // Keeps only the value of the code query parameter; for ...?state=s&code=abc&x=1 that is
      // abc.
      String code = location.replaceFirst(".*[?&]code=([^&]*).*", "$1");
      Map<String, String> attrs = new HashMap<>(Map.of("class", "grpc-plugin"));
      // The verifier from the same authorization URL must come with the code, as PKCE requires.
      attrs.put(BaseOAuthRequestor.CODE_VERIFIER_ATTR, url.getCodeVerifier());
      // The class is added to the tokens so the map can be sent as attributes in later calls.
      Map<String, String> tokens = new HashMap<>(Map.of("class", "grpc-plugin"));
      tokens.putAll(s_stub.getRequestedOAuthTokens(TokensForCodeRequest.newBuilder().putAllAttributes(attrs)
          .setAuthCode(code).setRedirectUri(REDIRECT_URI).build()).getTokensMap());
      return tokens;
    } catch (Exception e) {
      // Wraps checked exceptions so callers need not declare them.
      throw new IllegalStateException(e);
    }
  }

  private static AuthorizationUrlResponse authorizationUrl() {
    return s_stub.createAuthorizationCodeRequestUrl(AuthorizationUrlRequest.newBuilder()
        .putAttributes("class", "grpc-plugin").setRedirectUri(REDIRECT_URI).build());
  }

  private static AttributesRequest attributes(Map<String, String> attrs) {
    return AttributesRequest.newBuilder().putAllAttributes(attrs).build();
  }

  private static int freePort() throws Exception {
    // Binding port 0 lets the system pick a free port, and the socket is closed on return so the
    // config can use that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String pluginXml(String dbClass, String configId, int redirectPort) {
    String signIn = s_signIn.getUrl();
    // Builds a plugin config with the sign-in server's endpoints, PKCE and state required, and the
    // token response fields mapped to the ACCESSTOKEN, REFRESHTOKEN and username attributes that
    // the tests read.
    return "<pluginOAuthConfig><dbclass>" + dbClass + "</dbclass><oauthConfigId>" + configId + "</oauthConfigId>"
        + "<configLabel>Label of " + configId + "</configLabel>"
        + "<clientIdDesktop>grpc-client</clientIdDesktop><clientSecretDesktop>grpc-secret</clientSecretDesktop>"
        + "<redirectUrisDesktop>http://localhost:" + redirectPort + "/Callback</redirectUrisDesktop>"
        + "<authUri>" + signIn + "/authorize</authUri><tokenUri>" + signIn + "/token</tokenUri>"
        + "<userInfoUri>" + signIn + "/userinfo</userInfoUri><scopes>openid</scopes><capabilities>"
        + "<entry><key>OAUTH_CAP_REQUIRE_PKCE</key><value>true</value></entry>"
        + "<entry><key>OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD</key><value>true</value></entry>"
        + "<entry><key>OAUTH_CAP_SUPPORTS_STATE</key><value>true</value></entry></capabilities>"
        + "<accessTokenResponseMaps><entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
        + "<entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry>"
        + "<entry><key>username</key><value>username</value></entry></accessTokenResponseMaps>"
        + "</pluginOAuthConfig>";
  }
}
