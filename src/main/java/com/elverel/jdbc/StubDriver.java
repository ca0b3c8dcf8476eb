/*
 * Registers itself once with DriverManager and forwards connections for URLs with the stub prefix
 * to JDBCDriverManager, with the prefix stripped.
 */
package com.elverel.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A driver for URLs of the form jdbc:stub:&lt;url&gt;: it connects through the driver,
 * registered or isolated, that accepts &lt;url&gt;.
 */
public class StubDriver implements Driver {
  static final String PREFIX = "jdbc:stub:";
  /**
   * Guarded by the synchronized register, so repeated calls register a single instance.
   */
  private static boolean registered = false;

  public static synchronized void register() throws SQLException {
    if (!registered) {
      DriverManager.registerDriver(new StubDriver());
      registered = true;
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null for a URL without the prefix lets DriverManager go on to other drivers, as
      // the Driver contract asks.
      return null;
    }
    // Strips the prefix: jdbc:stub:jdbc:foo:db connects with jdbc:foo:db and the same properties.
    return JDBCDriverManager.getConnection(url.substring(PREFIX.length()), info);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
