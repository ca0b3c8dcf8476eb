/*
 * Starts the Netty gRPC server with the protocol service wrapped by the interceptor, then
 * registers a JVM shutdown hook that stops the server before calling closeAllProtocols on the
 * service. The real port is only known once the server has started, so the port file and the
 * startup message come last. main blocks on awaitTermination, which keeps the process alive while
 * the server runs.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.service.ProtocolServiceImpl;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the ProtocolService behind the ProtocolServerInterceptor on loopback, on the port that
 * tableau.port gives (0 or unset: any free port), and writes the port to tableau.port.file when it is set.
 */
public class ProtocolServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServer.class);

  static Server start() throws IOException {
    final ProtocolServiceImpl service = new ProtocolServiceImpl();
    final Server server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("tableau.port", 0)))
        .addService(ServerInterceptors.intercept(service, new ProtocolServerInterceptor()))
        .build()
        .start();
    // The hook runs at JVM exit; it stops the server from taking new calls first, then closes the
    // protocols.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.shutdown();
      service.closeAllProtocols();
    }));

    final String portFile = System.getProperty("tableau.port.file");
    if (portFile != null && !portFile.isEmpty()) {
      // server.getPort reports the port actually bound, so with tableau.port 0 the file gets the
      // port the system picked, e.g. 51234, followed by a line separator.
      Files.writeString(Paths.get(portFile), server.getPort() + System.lineSeparator());
    }
    final String msg = String.format("ProtocolService started, listening on %d.", server.getPort());
    System.out.println(msg);
    LOGGER.info(msg);
    return server;
  }

  public static void main(String[] args) throws Exception {
    start().awaitTermination();
  }
}
