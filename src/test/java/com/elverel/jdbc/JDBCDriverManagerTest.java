/*
 * Tests JDBCDriverManager's driver loading and connecting. It covers loading a driver from the
 * class path by url and the SQL state reported for an unknown url. It also covers connecting
 * through a "jdbc:stub:" prefix and loading a driver from the folder named by the
 * jdbc.drivers.isolated property inside a separate class loader.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class JDBCDriverManagerTest {

  @Test
  void loadsClasspathDriverOrAnswersItsSqlState() throws Exception {
    assertEquals(org.h2.Driver.class, JDBCDriverManager.loadDriver("jdbc:h2:mem:x").getClass());
    SQLException e = assertThrows(SQLException.class, () -> JDBCDriverManager.loadDriver("jdbc:nosuch:x"));
    // IM003 is the state expected when no driver handles the url.
    assertEquals("IM003", e.getSQLState());
  }

  @Test
  void stubUrlConnectsThroughTheDriverOfTheInnerUrl() throws Exception {
    // Loads H2 first; the stub url is then served by the driver of the inner url after the prefix.
    JDBCDriverManager.loadDriver("jdbc:h2:mem:x");
    try (java.sql.Connection c = JDBCDriverManager.getConnection("jdbc:stub:jdbc:h2:mem:stub", new java.util.Properties())) {
      assertEquals("H2", c.getMetaData().getDatabaseProductName());
    }
  }

  @Test
  void loadsDriverFromJarFolderInIsolation() throws Exception {
    // A class loader that sees this project's classes but not the H2 jar, which only the
    // jdbc.drivers.isolated folder holds.
    File h2Folder = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getParentFile();
    URL[] urls = {JDBCDriverManager.class.getProtectionDomain().getCodeSource().getLocation(),
        LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation()};
    System.setProperty("jdbc.drivers.isolated", h2Folder.getPath());
    // The parent is the platform loader, so classes come only from the two urls and from what the
    // manager itself loads.
    try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
      // Loaded and initialized in the new loader, this copy of the manager has static state apart
      // from the one the other tests use.
      Class<?> manager = Class.forName(JDBCDriverManager.class.getName(), true, loader);
      Driver driver = (Driver) manager.getMethod("loadDriver", String.class).invoke(null, "jdbc:h2:mem:iso");
      assertEquals("org.h2.Driver", driver.getClass().getName());
      // Same class name but a different Class object, so the driver came from another loader than
      // the test's.
      assertNotSame(org.h2.Driver.class, driver.getClass());
      InvocationTargetException e = assertThrows(InvocationTargetException.class,
          () -> manager.getMethod("loadDriver", String.class).invoke(null, "jdbc:nosuch:x"));
      // Reflection wraps the thrown SQLException in InvocationTargetException; its cause keeps the
      // SQL state.
      assertEquals("IM003", ((SQLException) e.getCause()).getSQLState());
    } finally {
      // Cleared in finally so the folder setting cannot reach other tests.
      System.clearProperty("jdbc.drivers.isolated");
    }
  }
}
