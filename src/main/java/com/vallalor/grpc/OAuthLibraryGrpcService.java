/*
 * Exposes the OAuth library over gRPC: each call reads the connection attributes from its request,
 * picks a requestor from the registry and sends its result through answer, which maps exceptions
 * to gRPC statuses. The constructor builds a Spring context scanned over the oauth package and
 * keeps only its requestor registry, while configs come from the static OAuthConfigRegistry.
 * desktopSignIn runs the whole authorization-code flow on this machine: it starts a loopback
 * receiver, opens the browser, waits for the code, checks the state and exchanges the code with
 * the PKCE verifier.
 */
package com.vallalor.grpc;

import com.vallalor.grpc.generated.OAuthLibraryServiceGrpc;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AttributesRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AuthorizationUrlRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.AuthorizationUrlResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.RegisterPluginOAuthConfigRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.RegisterPluginOAuthConfigResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.TokensForCodeRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.TokensResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.UsernameResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateCustomOAuthConfigRequest;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateCustomOAuthConfigResponse;
import com.vallalor.grpc.generated.OAuthLibraryServiceProtos.ValidateOrRefreshTokenResponse;
import com.vallalor.nativeapi.DataConnectionAttributes;
import com.vallalor.oauth.configs.PluginOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthRequestor;
import com.vallalor.oauth.requestors.BaseOAuthRequestor;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.service.OAuthRequestorRegistry;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.oauth.utils.LoadBrowserHelper;
import com.vallalor.oauth.utils.OAuthAttrsHelper;
import com.vallalor.oauth.utils.ValidateCustomOAuthConfigResponseImpl;
import com.vallalor.oauth.utils.ValidateOrRefreshTokenResponseWrapper;
import com.vallalor.oauth.utils.receivers.AuthenticationCodeReceiver;
import com.vallalor.oauth.utils.receivers.FixedPortsAuthenticationCodeReceiver;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Serves the OAuth calls through the requestor that the connection attributes' class calls for. */
public class OAuthLibraryGrpcService extends OAuthLibraryServiceGrpc.OAuthLibraryServiceImplBase {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthLibraryGrpcService.class);

  // How long the desktop sign-in waits for the browser to come back with the code
  private static final long SIGN_IN_TIMEOUT_MINUTES = 5;

  /**
   * Taken from the Spring context in the constructor; the context itself is not kept.
   */
  private final OAuthRequestorRegistry m_requestorRegistry;

  public OAuthLibraryGrpcService() {
    // One application context over the @Component classes: the registries and the requestors
    m_requestorRegistry =
        new AnnotationConfigApplicationContext("com.vallalor.oauth").getBean(OAuthRequestorRegistry.class);
  }

  @Override
  public void createAuthorizationCodeRequestUrl(
      AuthorizationUrlRequest request, StreamObserver<AuthorizationUrlResponse> responseObserver) {
    answer(responseObserver, () -> {
      Map<String, String> attrs = request.getAttributesMap();
      // The redirect uri comes from the request here, unlike desktopSignIn, which takes it from
      // its own receiver.
      AuthorizationCodeRequestUrlWrapper url = requestor(attrs).createAuthorizationCodeRequestUrl(
          attrs, OAuthConfigRegistry.getOAuthConfig(attrs), request.getRedirectUri());
      // The code verifier goes back with the URL so it can be passed again when the code is
      // exchanged; the validation status is sent as the enum constant's name.
      return AuthorizationUrlResponse.newBuilder()
          .setUrl(url.getRequestUrlString())
          .setCodeVerifier(url.getCodeVerifier())
          .setValidationStatus(url.getValidationStatus().name())
          .build();
    });
  }

  @Override
  public void getRequestedOAuthTokens(
      TokensForCodeRequest request, StreamObserver<TokensResponse> responseObserver) {
    // The token map the requestor returns goes out unchanged through tokens.
    answer(responseObserver, () -> tokens(requestor(request.getAttributesMap()).getRequestedOAuthTokens(
        request.getAttributesMap(), request.getAuthCode(), request.getRedirectUri())));
  }

  @Override
  public void refreshToken(AttributesRequest request, StreamObserver<TokensResponse> responseObserver) {
    answer(responseObserver,
        () -> tokens(requestor(request.getAttributesMap()).refreshToken(request.getAttributesMap())));
  }

  @Override
  public void getOAuthUsername(AttributesRequest request, StreamObserver<UsernameResponse> responseObserver) {
    answer(responseObserver, () -> {
      Map<String, String> attrs = request.getAttributesMap();
      // A null username becomes an empty string, because protobuf builder setters reject null.
      String username = requestor(attrs).getOAuthUsername(attrs, OAuthConfigRegistry.getOAuthConfig(attrs));
      return UsernameResponse.newBuilder().setUsername(Objects.toString(username, "")).build();
    });
  }

  @Override
  public void validateOrRefreshToken(
      AttributesRequest request, StreamObserver<ValidateOrRefreshTokenResponse> responseObserver) {
    answer(responseObserver, () -> {
      // The tokens map is empty while the access token is still valid, and holds the refreshed
      // tokens otherwise.
      ValidateOrRefreshTokenResponseWrapper result = validateOrRefreshToken(request.getAttributesMap());
      return ValidateOrRefreshTokenResponse.newBuilder()
          .setAccessTokenExpired(result.getAccessTokenExpired())
          .putAllTokens(result.getRefreshedAccessTokenMap())
          .build();
    });
  }

  @Override
  public void registerPluginOAuthConfig(
      RegisterPluginOAuthConfigRequest request,
      StreamObserver<RegisterPluginOAuthConfigResponse> responseObserver) {
    answer(responseObserver, () -> {
      // A false answer from the registry becomes an IllegalArgumentException, which answer sends
      // as INVALID_ARGUMENT.
      if (!OAuthConfigRegistry.registerPluginOAuthConfig(request.getConfigId(), request.getOauthConfig())) {
        throw new IllegalArgumentException("The OAuth config for " + request.getConfigId() + " is not valid.");
      }
      return RegisterPluginOAuthConfigResponse.getDefaultInstance();
    });
  }

  @Override
  public void validateCustomOAuthConfig(
      ValidateCustomOAuthConfigRequest request,
      StreamObserver<ValidateCustomOAuthConfigResponse> responseObserver) {
    answer(responseObserver, () -> {
      ValidateCustomOAuthConfigResponseImpl result = validateCustomOAuthConfig(request.getOauthConfig());
      return ValidateCustomOAuthConfigResponse.newBuilder()
          .setCustomOauthConfigId(result.getCustomOAuthConfigId())
          .setConfigLabel(result.getConfigLabel())
          .build();
    });
  }

  @Override
  public void desktopSignIn(AttributesRequest request, StreamObserver<TokensResponse> responseObserver) {
    // The whole sign-in runs inside this call, which waits on the browser with the
    // SIGN_IN_TIMEOUT_MINUTES limit.
    answer(responseObserver, () -> tokens(desktopSignIn(request.getAttributesMap())));
  }

  private IOAuthRequestor requestor(Map<String, String> attrs) {
    // The requestor depends on the attributes and on whether ATTR_USE_GALOP parses as true; a
    // missing value parses as false.
    return m_requestorRegistry.getOAuthRequestor(
        attrs, Boolean.parseBoolean(attrs.get(DataConnectionAttributes.ATTR_USE_GALOP)));
  }

  /** The access token has expired when its issue time (ms) plus its expires-in (s) has passed; then it is refreshed. */
  private ValidateOrRefreshTokenResponseWrapper validateOrRefreshToken(Map<String, String> attrs) throws Exception {
    // Missing attributes default to empty text; the && short-circuits, so parseLong only runs
    // after both OAuthAttrsHelper checks pass.
    String issueTime = attrs.getOrDefault(DataConnectionAttributes.TOKEN_ISSUED_TIME, "");
    String expiresIn = attrs.getOrDefault(DataConnectionAttributes.EXPIRES_IN, "");
    // Example: issued at 1000 ms with an expiry of 60 s gives 1000 + 60 × 1000 = 61000 ms; before
    // that instant the token is kept, and from then on, or when either check fails, it is
    // refreshed.
    if (OAuthAttrsHelper.hasAccessTokenIssueTime(issueTime) && OAuthAttrsHelper.hasAccessTokenExpiresIn(expiresIn)
        && Long.parseLong(issueTime) + Long.parseLong(expiresIn) * 1000 > System.currentTimeMillis()) {
      return new ValidateOrRefreshTokenResponseWrapper(false, Collections.emptyMap());
    }
    // Expired or unknown: the requestor refreshes it and its token map goes back with expired set
    // to true.
    return new ValidateOrRefreshTokenResponseWrapper(true, requestor(attrs).refreshToken(attrs));
  }

  /** A custom config is a valid plugin config XML whose id names a custom IdP. */
  private ValidateCustomOAuthConfigResponseImpl validateCustomOAuthConfig(String oauthConfig) {
    IOAuthConfig config = OAuthConfigRegistry.parseOAuthConfig(oauthConfig);
    // The instanceof test comes first, so the cast in the second test only runs on a
    // PluginOAuthConfig.
    if (!(config instanceof PluginOAuthConfig)
        || !OAuthConfigRegistry.isCustomIdp(((PluginOAuthConfig) config).getOAuthConfigId())) {
      throw new IllegalArgumentException("The custom OAuth config is not valid.");
    }
    PluginOAuthConfig pluginConfig = (PluginOAuthConfig) config;
    return new ValidateCustomOAuthConfigResponseImpl(pluginConfig.getOAuthConfigId(), pluginConfig.getConfigLabel());
  }

  /** Opens the browser on the authorization URL, receives the code on loopback and exchanges it for the tokens. */
  private Map<String, String> desktopSignIn(Map<String, String> attrs) throws Exception {
    IOAuthConfig config = OAuthConfigRegistry.getOAuthConfig(attrs);
    IOAuthRequestor requestor = requestor(attrs);
    // The receiver is built from the config's own desktop redirect uris when it has any.
    AuthenticationCodeReceiver receiver = codeReceiver(config);
    // Started before getRedirectUri is read; from here on the finally below stops it on every
    // path.
    receiver.startServer();
    try {
      String redirectUri = receiver.getRedirectUri();
      AuthorizationCodeRequestUrlWrapper url = requestor.createAuthorizationCodeRequestUrl(attrs, config, redirectUri);
      // Opens the user's browser on the authorization URL; the code reaches the receiver, not this
      // call.
      LoadBrowserHelper.loadAuthBrowserPage(url.getRequestUrl());
      Map<String, String> result = receiver.waitForResult(SIGN_IN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
      // A result without a code means the sign-in came back with an error; its error value goes
      // into the message, as "null" if there is none.
      if (result.get("code") == null) {
        throw new IOException("The sign-in failed: " + result.get("error"));
      }
      // The returned state must equal the one in the request URL; Objects.equals treats two nulls
      // as equal.
      if (!Objects.equals(url.getRequestUrl().getState(), result.get("state"))) {
        throw new IOException("The state of the sign-in response does not match its request.");
      }
      // The request's protobuf attribute map is unmodifiable, so a HashMap copy takes the code
      // verifier for the PKCE exchange.
      Map<String, String> exchangeAttrs = new HashMap<>(attrs);
      exchangeAttrs.put(BaseOAuthRequestor.CODE_VERIFIER_ATTR, url.getCodeVerifier());
      return requestor.getRequestedOAuthTokens(exchangeAttrs, result.get("code"), redirectUri);
    } finally {
      // Stopped on success, failure and timeout alike.
      receiver.stopServer();
    }
  }

  /** A receiver on the ports of the config's desktop redirect uris when they name ports, else on a free port. */
  private static AuthenticationCodeReceiver codeReceiver(IOAuthConfig config) throws IOException {
    // Only the first desktop redirect uri is used; with none (null or empty), the no-argument
    // receiver is used.
    String[] redirectUris = config.getRedirectUris(DataConnectionAttributes.VALUE_OAUTH_ENTITY_DESKTOP);
    if (redirectUris == null || redirectUris.length == 0) {
      return new AuthenticationCodeReceiver();
    }
    URL redirectUrl = new URL(redirectUris[0]);
    return redirectUrl.getPort() == -1
        ? new AuthenticationCodeReceiver(redirectUrl.getHost(), -1, redirectUrl.getPath())
        : new FixedPortsAuthenticationCodeReceiver(redirectUrl.getHost(), redirectUrl.getPath(), config);
  }

  private static TokensResponse tokens(Map<String, String> tokens) {
    return TokensResponse.newBuilder().putAllTokens(tokens).build();
  }

  /** Sends the answer, or the error as a gRPC status with its message. */
  private static <T> void answer(StreamObserver<T> responseObserver, Callable<T> call) {
    try {
      // onCompleted only follows onNext when the call returned; a thrown exception sends onError
      // alone.
      responseObserver.onNext(call.call());
      responseObserver.onCompleted();
    } catch (Exception e) {
      LOGGER.error("OAuth call failed.", e);
      // IllegalArgumentException and NoSuchElementException count as bad input and give
      // INVALID_ARGUMENT, any other exception INTERNAL; a NoSuchElementException from a lookup,
      // for instance, goes back as INVALID_ARGUMENT with its message.
      Status status = e instanceof IllegalArgumentException || e instanceof NoSuchElementException
          ? Status.INVALID_ARGUMENT : Status.INTERNAL;
      responseObserver.onError(status.withDescription(e.getMessage()).withCause(e).asRuntimeException());
    }
  }
}
