/*
 * Guards incoming gRPC calls with an optional shared-secret check and copies request headers into
 * the gRPC Context. interceptCall first asks requiresAuth whether a system property demands
 * authentication; if so, authenticated compares the auth header with the configured password
 * through constantTimeAreEqual, and a mismatch closes the call as UNAUTHENTICATED. Otherwise the
 * user, site, session, request and other headers are read, the binary ones through
 * getBinaryHeader, and bound under the public CONTEXT_* keys so downstream handlers can read them
 * during the call.
 */
package com.vallalor.connect.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Metadata.Key;
import io.grpc.ServerCall;
import io.grpc.ServerCall.Listener;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optionally requires service authentication and performs header extraction.
 *
 */
public class ProtocolServerInterceptor implements ServerInterceptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServerInterceptor.class);

  /**
   * Keys ending in -bin are the gRPC binary-header form and must use a byte marshaller; the user
   * and site values arrive this way.
   */
  private static final Key<byte[]> HEADER_USER_BIN = Key.of("tableau-user-bin", Metadata.BINARY_BYTE_MARSHALLER);
  private static final Key<String> HEADER_USER_LUID = Key.of("tableau-user-luid", Metadata.ASCII_STRING_MARSHALLER);
  private static final Key<byte[]> HEADER_SITE_BIN = Key.of("tableau-site-bin", Metadata.BINARY_BYTE_MARSHALLER);
  private static final Key<String> HEADER_SITE_LUID = Key.of("tableau-site-luid", Metadata.ASCII_STRING_MARSHALLER);
  private static final Key<String> HEADER_SESSION = Key.of("tableau-session", Metadata.ASCII_STRING_MARSHALLER);
  private static final Key<String> HEADER_REQUEST = Key.of("tableau-request", Metadata.ASCII_STRING_MARSHALLER);
  /**
   * Carries the client's secret, which authenticated compares against the password system
   * property.
   */
  private static final Key<String> HEADER_AUTH = Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER);

  private static final Key<String> HEADER_LOCAL_REQUEST = Key.of("tableau-local-request", Metadata.ASCII_STRING_MARSHALLER);

  private static final Key<String> HEADER_QUERY_TIMEOUT_MS =
      Key.of("tableau-jdbc-query-timeout-ms", Metadata.ASCII_STRING_MARSHALLER);

  private static final Key<String> HEADER_TEST_STUB = Key.of("tableau-test-stub", Metadata.ASCII_STRING_MARSHALLER);

  /**
   * Each of these keys is bound to a String for every call that passes the interceptor, empty when
   * its header was absent, so readers get no null.
   */
  public static final Context.Key<Object> CONTEXT_USER = Context.key("user");
  public static final Context.Key<Object> CONTEXT_USER_LUID = Context.key("user-luid");
  public static final Context.Key<Object> CONTEXT_SITE = Context.key("site");
  public static final Context.Key<Object> CONTEXT_SESSION = Context.key("session");
  public static final Context.Key<Object> CONTEXT_REQUEST = Context.key("request");

  public static final Context.Key<Object> CONTEXT_LOCAL_REQUEST = Context.key("local-request");

  public static final Context.Key<Object> CONTEXT_QUERY_TIMEOUT_MS = Context.key("query-timeout-ms");

  public static final Context.Key<Object> CONTEXT_TEST_STUB = Context.key("test-stub");

  /**
   * Treats the header bytes as Base64 text, decodes them and reads the result as UTF-8.
   * Base64.Decoder throws IllegalArgumentException on bytes that are not valid Base64, which fails
   * the call. Callers check containsKey first, since a missing header would give decode a null.
   */
  String getBinaryHeader(Metadata headers, Key<byte[]> key) {
    final byte[] decoded = Base64.getDecoder().decode(headers.get(key));
    return new String(decoded, StandardCharsets.UTF_8);
  }

  @Override
  public <ReqT, RespT> Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    // Authentication is checked only when requiresAuth is true, so by default every call proceeds
    // without credentials.
    if (requiresAuth() && !authenticated(headers)) {
      //Get debugging metadata
      final SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
      // The remote address is used only for the warning log, and the null case is handled because
      // the attribute may be absent.
      final String sourceAddressString = sourceAddress == null ? "unknown" : sourceAddress.toString();

      LOGGER.warn("Failed authentication from {}.", sourceAddressString);
      // Closing with empty trailers and returning a listener that ignores every event keeps the
      // call from ever reaching next.
      call.close(Status.UNAUTHENTICATED.withDescription("Missing service credentials."), new Metadata());
      return new ServerCall.Listener<ReqT>() {
        // noop
      };
    }
    // Empty defaults keep the context values non-null when a header is missing.
    String username = "";
    String site = "";
    String session = "";
    String request = "";
    String localRequest = "";
    String testStub = "";
    String userluid = "";
    String queryTimeoutMs = "";

    if (headers.containsKey(HEADER_USER_BIN)) {
      username = getBinaryHeader(headers, HEADER_USER_BIN);
    }
    if (headers.containsKey(HEADER_USER_LUID)) {
      userluid = headers.get(HEADER_USER_LUID);
    }
    if (headers.containsKey(HEADER_SITE_BIN)) {
      site = getBinaryHeader(headers, HEADER_SITE_BIN);
    }
    if (headers.containsKey(HEADER_SESSION)) {
      session = headers.get(HEADER_SESSION);
    }
    if (headers.containsKey(HEADER_REQUEST)) {
      request = headers.get(HEADER_REQUEST);
    }
    if (headers.containsKey(HEADER_LOCAL_REQUEST)) {
      localRequest = headers.get(HEADER_LOCAL_REQUEST);
    }
    if (headers.containsKey(HEADER_QUERY_TIMEOUT_MS)) {
        queryTimeoutMs = headers.get(HEADER_QUERY_TIMEOUT_MS);
    }
    if (headers.containsKey(HEADER_TEST_STUB)) {
      testStub = headers.get(HEADER_TEST_STUB);
    }

    // Context.withValues accepts at most four key-value pairs, so the eight values are bound in
    // two chained calls.
    final Context context =
        Context.current()
            .withValues(
                CONTEXT_USER, username, CONTEXT_SITE, site, CONTEXT_SESSION, session, CONTEXT_REQUEST, request)
            .withValues(
                CONTEXT_LOCAL_REQUEST,
                localRequest,
                CONTEXT_TEST_STUB,
                testStub,
                CONTEXT_USER_LUID,
                userluid,
                CONTEXT_QUERY_TIMEOUT_MS,
                queryTimeoutMs);

    // Contexts.interceptCall makes this context current around each listener callback, so handler
    // code can read the values with the key's get().
    return Contexts.interceptCall(
        context, call,
        headers, next);
  }

  /**
   * Boolean.valueOf yields true only for the text true in any letter case; an unset property gives
   * false.
   */
  private boolean requiresAuth() {
    return Boolean.valueOf(System.getProperty("tableau.auth.required"));
  }

  // To avoid timing attacks on the authentication code, we should not use the
  // string equals function or any of the short-circuiting array comparison
  // functions, since they stop at the first mismatching byte and so let an
  // attacker who controls the input guess the secret one character at a time.
  // A constant time comparison is used instead.
  private boolean authenticated(Metadata headers) {
    // An unset password or a missing header becomes an empty string, so with neither present both
    // sides are empty arrays and the comparison returns true.
    final String password = Optional.ofNullable(System.getProperty("tableau.password")).orElse("");
    final String auth = Optional.ofNullable(headers.get(HEADER_AUTH)).orElse("");
    return constantTimeAreEqual(password == null ? null : password.getBytes(StandardCharsets.UTF_8),
        auth == null ? null : auth.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A constant time equals comparison - does not terminate early if
   * test will fail. For best results always pass the expected value
   * as the first parameter.
   *
   * @param first first array
   * @param second second array
   * @return true if arrays equal, false otherwise.
   */
  public static boolean constantTimeAreEqual(byte[] first, byte[] second) {
    if (first == second) {
      return true;
    }

    if (first == null || second == null) {
      return false;
    }

    if (first.length != second.length) {
      return false;
    }

    // OR-ing the XOR of each byte pair only ever sets bits, so one differing pair, such as 0x41
    // against 0x43 giving 0x02, leaves nonEqual non-zero however many bytes follow.
    int nonEqual = 0;
    for (int i = 0; i != first.length; i++) {
      nonEqual |= first[i] ^ second[i];
    }
    return nonEqual == 0;
  }
}
