/*
 * Entry point that starts a gRPC server hosting the OAuth library service behind
 * OAuthGrpcServerInterceptor. The server listens on a port chosen by the operating system and
 * records that port in a file named by a system property. main sets up the trust store, then calls
 * start, then blocks in awaitTermination. shutdown and awaitTermination act on m_server, which is
 * null until start has built it.
 */
package com.vallalor.grpc;

import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.oauth.utils.SSLConfiguration;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLibraryGrpcServer {

  protected Server m_server;
  private OAuthLibraryGrpcService m_oauthService = new OAuthLibraryGrpcService();
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthLibraryGrpcServer.class);

  /** Starts the server with the trust store set up, and serves until it is shut down. */
  public static void main(String[] args) throws IOException, InterruptedException {
    // The trust store is configured before the server is built or any call can arrive.
    SSLConfiguration.setupTrustStore();
    OAuthLibraryGrpcServer server = new OAuthLibraryGrpcServer();
    server.start();
    server.awaitTermination();
  }

  /**
   * Starts the GRPC server. maybe this should check if the port to run on is in use ?
   *
   * @throws IOException
   */
  public void start() throws IOException {
    LOGGER.debug("Setting up the OAuthLibraryGrpcService");

    ServerServiceDefinition oauthIntercepted =
        ServerInterceptors.intercept(m_oauthService, new OAuthGrpcServerInterceptor());

    // Port 0 asks the operating system for any free port, so the real number is known only after
    // start; that is why getPort is read after m_server.start().
    m_server = ServerBuilder.forPort(0).addService(oauthIntercepted).build();
    LOGGER.debug("Successfully set up the OAuthLibraryGrpcService. Attemtping to start the server.");

    m_server.start();

    int port = m_server.getPort();
    String msg = String.format("OAuthProviderService started, listening on %d.", port);
    if (System.getProperty("tableauTestReadPort") != null) {
      // The port number is left out of the message when this property is set
      msg = "OAuthProviderService started, listening on ";
    }

    String portFilePath =
        SystemPropertyHelpers.getSystemPropertyWithAlias(
            "tableau.port.file", "oauthserver.portfilePath");
    // A null or empty path throws IllegalStateException after the server has already started, and
    // neither the port file nor the startup message is written.
    if (portFilePath == null || portFilePath.isEmpty()) {
      String errorMsg = "The system property: tableau.port.file must be set to a non-empty value.";
      LOGGER.error(errorMsg);
      throw new IllegalStateException(errorMsg);
    }
    LOGGER.debug("Port file path: " + portFilePath);
    writePortToFile(portFilePath, port);

    // The startup line reaches standard output only after writePortToFile returns, so once it
    // appears the file already holds the port.
    System.out.println(msg);
    LOGGER.info(msg);
  }

  /**
   * Creates the file or truncates an existing one, and writes the port as a single decimal line,
   * e.g. 50321 followed by a line break; FileNotFoundException is thrown if the path cannot be
   * opened for writing.
   */
  private void writePortToFile(String portFilePath, int port) throws FileNotFoundException {
    LOGGER.trace("Attempting to write the port to the port file: " + portFilePath);
    File portFile = new File(portFilePath);
    PrintStream output = new PrintStream(portFile);
    output.println(port);
    output.close();
  }

  /**
   * Does nothing if start was never called; otherwise it begins shutdown and returns without
   * waiting for in-flight calls.
   */
  public void shutdown() {
    if (m_server != null) {
      m_server.shutdown();
    }
  }

  /**
   * Blocks the caller until the server has terminated; before start it logs an error and returns
   * at once instead of throwing.
   */
  public void awaitTermination() throws InterruptedException {
    if (m_server != null) {
      m_server.awaitTermination();
    } else {
      LOGGER.error("The server is null, nothing to try and await termination on");
    }
  }
}
