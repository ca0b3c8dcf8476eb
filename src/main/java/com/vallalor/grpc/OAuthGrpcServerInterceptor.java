/*
 * Rejects incoming gRPC calls that lack the expected shared password, but only when a system
 * property turns the check on. Otherwise the call goes to the next handler in the current context.
 * interceptCall calls requiresAuth first and calls authenticated only when that returns true.
 * authenticated reads the password property and the request header, and compares their UTF-8
 * bytes. On failure, the call is closed as UNAUTHENTICATED and a do-nothing listener is returned,
 * so the wrapped service never sees the call.
 */
package com.vallalor.grpc;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.connect.grpc.ProtocolServerInterceptor;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manages boilerplate authentication requirements for the server. */
public class OAuthGrpcServerInterceptor implements ServerInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthGrpcServerInterceptor.class);

  // Header key name where server-to-server connections expect to receive the password.
  @VisibleForTesting
  public static final Metadata.Key<String> HEADER_AUTH =
      Metadata.Key.of("tableau-oauth-server-auth", Metadata.ASCII_STRING_MARSHALLER);

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

    // Both settings are read from system properties on every call, so a change to them affects the
    // next call without a restart; the && means headers are not inspected when auth is off.
    if (requiresAuth() && !authenticated(headers)) {
      SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
      // The remote-address attribute can be absent from the call attributes, so a placeholder
      // keeps the warning readable.
      String sourceAddressString = (sourceAddress == null) ? "unknown" : sourceAddress.toString();
      LOGGER.warn("Failed authentication from {}.", sourceAddressString);
      call.close(
          Status.UNAUTHENTICATED.withDescription("Missing service credentials."), new Metadata());
      // The call is already closed and the next handler is never invoked, so the returned listener
      // ignores every later event.
      return new ServerCall.Listener<ReqT>() {};
    }

    // No special annotations need to be made to the context and a new one does not need to be
    // created
    Context context = Context.current();

    return Contexts.interceptCall(context, call, headers, next);
  }

  @VisibleForTesting
  boolean requiresAuth() {
    String requiresAuth =
        SystemPropertyHelpers.getSystemPropertyWithAlias(
            "tableau.auth.required", "oauthserver.auth.required");

    // Boolean.parseBoolean returns true only for "true" in any letter case; a missing property or
    // any other text gives false, so auth is off unless explicitly enabled.
    return Boolean.parseBoolean(requiresAuth);
  }

  private boolean authenticated(Metadata headers) {
    // A missing password or header is compared as an empty string
    String password =
        Optional.ofNullable(
                SystemPropertyHelpers.getSystemPropertyWithAlias(
                    "tableau.password", "oauthserver.password"))
            .orElse("");
    // Compared with the property value "abc", a header "abc" matches, while "ABC" or "abc " does
    // not, because the two UTF-8 byte arrays must be identical.
    String auth = Optional.ofNullable(headers.get(HEADER_AUTH)).orElse("");

    return ProtocolServerInterceptor.constantTimeAreEqual(
        password.getBytes(StandardCharsets.UTF_8), auth.getBytes(StandardCharsets.UTF_8));
  }
}
