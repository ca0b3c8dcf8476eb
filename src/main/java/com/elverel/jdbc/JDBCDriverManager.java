package com.elverel.jdbc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JDBCDriverManager class maintains a list of JDBC drivers and handles
 * connection requests from those drivers
 */
public class JDBCDriverManager {

  // Logger for tracking.
  private static final Logger LOGGER = LoggerFactory.getLogger(JDBCDriverManager.class);

  // Maintain the list of isolated drivers.
  private static List<Driver> isolatedDrivers = new ArrayList<Driver>();

  // the parent classLoader
  private static ParentClassLoader parentClassLoader = null;

  private static int s_maxLoginWaitingTime = 80;

  // Private constructor to prevent instances of this class.
  private JDBCDriverManager() {
  }

  static {
    loadInitialDrivers();
    loadIsolatedDrivers();
  }

  /**
   * This method will just register all the drivers that can be loaded from the
   * classpath.
   **/
  private static void loadInitialDrivers() {
    LOGGER.info("Loading drivers from classpath.");
    // Look for drivers using ServiceLoader.
    // nosemgrep
    ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class);
    Iterator<Driver> driversIterator = loadedDrivers.iterator();
    loadDriversImpl(driversIterator);
  }

  /**
   * This method will register the drivers from the jar files and directories
   * listed in the jdbc.drivers.isolated property.
   **/
  private static void loadIsolatedDrivers() {
    String classLoadFromSystemClassLoader =  System.getenv("tableau.jdbcserver.classLoadFromSystemClassLoader");
    String[] classesList = null;
    if (classLoadFromSystemClassLoader != null) {
      LOGGER.info("classLoadFromSystemClassLoader:  " + classLoadFromSystemClassLoader);
      classesList = classLoadFromSystemClassLoader.split(";");
    }
    parentClassLoader = new ParentClassLoader(ClassLoader.getPlatformClassLoader(), JDBCDriverManager.class.getClassLoader(), classesList);
    String jdbcDriverClassPath = System.getProperty("jdbc.drivers.isolated");
    if (jdbcDriverClassPath == null || jdbcDriverClassPath.isEmpty()) {
      return;
    }
    LOGGER.info("Loading isolated drivers from " + jdbcDriverClassPath);

    List<URL> singleJarfileList = new ArrayList<URL>();

    String[] drivers = jdbcDriverClassPath.split(getClassPathSeparator());
    for (String driverStr : drivers) {
      if (driverStr.isEmpty()) {
        continue;
      }
      Path driverPath = Paths.get(driverStr);
      if (driverPath.toFile().isDirectory()) {

        List<URL> fileList = new ArrayList<URL>();
        listJars(driverStr, fileList);
        loadIsolatedDriversFromSubfolder(fileList);
      } else {
        try {
          singleJarfileList.add(driverPath.toUri().toURL());
        } catch (MalformedURLException e) {
          LOGGER.error("Add jar fail for: " + driverStr, e);
        }
      }
    }
    loadIsolatedDriversFromJarList(singleJarfileList);
  }

  private static List<Driver> loadDriversImpl(Iterator<Driver> driversIterator) {
    List<Driver> drivers = new ArrayList<Driver>();
    int failure = 0;
    // Loading each driver one-by-one so that one failure
    // doesn't cause all the drivers to fail to load.
    while (failure < 100 && driversIterator.hasNext()) {
      try {
        Driver driver = driversIterator.next();
        LOGGER.info("Loaded {} from {}", driver.getClass().getName(), getDriverLocation(driver));
        drivers.add(driver);
      } catch (Throwable th) {
        LOGGER.error("Exception while loading drivers.", th);
        failure += 1;
      }
    }
    return drivers;
  }

  public static String getDriverLocation(Driver d) {
    String location = "";
    try {
      CodeSource cs = d.getClass().getProtectionDomain().getCodeSource();
      if (cs != null) {
        location = cs.getLocation().toString();
      }
    } catch (Exception e) {
    }
    return location;
  }

  private static String getClassPathSeparator() {
    // Could also use File.pathSeparator
    String pathSeparator = ":";
    if (System.getProperty("os.name").toLowerCase().contains("win")) {
      pathSeparator = ";";
    }
    return pathSeparator;
  }

  static void loadIsolatedDriversFromJarList(List<URL> fileList) {
    if (fileList.isEmpty()) {
      return;
    }
    List<Driver> drivers = getDrivers(fileList);
    Set<String> loadedDriverNames = isolatedDrivers.stream().
        map(driver -> driver.getClass().getName())
        .collect(Collectors.toSet());

    drivers = drivers.stream()
        .filter(driver -> !loadedDriverNames.contains(driver.getClass().getName()))
        .collect(Collectors.toList());
    isolatedDrivers.addAll(drivers);
  }


  static void loadIsolatedDriversFromSubfolder(List<URL> fileList) {
    if (fileList.isEmpty()) {
      return;
    }
    List<Driver> drivers = getDrivers(fileList);
    Set<String> loadedDriverNames = isolatedDrivers.stream().
        map(driver -> driver.getClass().getName())
        .collect(Collectors.toSet());

    drivers = drivers.stream()
        .filter(driver -> !loadedDriverNames.contains(driver.getClass().getName()))
        .collect(Collectors.toList());
    isolatedDrivers.addAll(drivers);
  }

  private static List<Driver> getDrivers(List<URL> fileList) {
    // create the classloader
    URLClassLoader driverLoader = URLClassLoader.newInstance(fileList.toArray(new URL[0]),
        parentClassLoader);
    List<String> jars = fileList.stream().map(java.net.URL::toString).collect(Collectors.toList());
    LOGGER.info("Created classloader for " + String.join(getClassPathSeparator(), jars));
    ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class, driverLoader);
    return loadDriversImpl(loadedDrivers.iterator());
  }

  private static void listJars(String driver, List<URL> fileList) {
    Path driverPath = Paths.get(driver);
    if (driverPath.toFile().isDirectory()) {
      try {
        Files.walk(driverPath)
            .filter((t) -> {
              String fileName = t.toString().toLowerCase();
              return fileName.endsWith(".jar");
            })
            .forEach((path) -> {
              try {
                fileList.add(path.toUri().toURL());
              } catch (MalformedURLException e) {
                LOGGER.error("listJars fail:", e);
              }
            });
      } catch (IOException e) {
        LOGGER.error("listJars fail:", e);
      }
    } else {
      try {
        fileList.add(driverPath.toUri().toURL());
      } catch (MalformedURLException e) {
        LOGGER.error("listJars fail:", e);
      }
    }
  }

  private static Driver getDriverFromIsolatedDrivers(String connectString) throws SQLException {
    Driver trinoDriver = null;
    for (Driver driver : isolatedDrivers) {
      if (driver.getClass().getName().contains("trino")) {
        trinoDriver = driver;
      }
      if (driver.acceptsURL(connectString)) {
        return driver;
      }
    }

    // For a presto connection string with no accepting driver, fall back to the trino driver.
    if (connectString.startsWith("jdbc:presto") && trinoDriver != null) {
      return trinoDriver;
    }

    throw new SQLException("No suitable driver", "08001");
  }

  /**
   * Attempt to establish a database connection to the given URL.
   * Try to find a suitable driver in the list of registered drivers.
   *
   * @param url  the URL of the database
   * @param info a list of arbitrary string tag/value pairs as connection arguments
   * @return the connection
   * @throws SQLException if the connection to the URL can't be established
   */
  public static Connection getConnection(String url, Properties info)
      throws SQLException {

    DriverManager.setLoginTimeout(s_maxLoginWaitingTime);

    Enumeration<Driver> drivers = DriverManager.getDrivers();
    SQLException reason = null;
    String driverName = "";
    String driverVersion = "";

    while (drivers.hasMoreElements()) {
      Driver d = drivers.nextElement();
      try {
        if (!d.acceptsURL(url)) {
          continue;
        }
        driverName = d.getClass().getName();
        driverVersion = Integer.toString(d.getMajorVersion()) + "."
            + Integer.toString(d.getMinorVersion());
        LOGGER.debug("Trying " + d.getClass() + " driver from: " + getDriverLocation(d)
            + ", driver version: " + driverVersion);
        Connection c = d.connect(url, info);
        if (c == null) {
          continue;
        }
        LOGGER.info("Connected using driver {" + d.getClass().getName() + "} from DriverManager.");
        return c;
      } catch (SQLException ex) {
        if (reason == null) {
          reason = ex;
        }
      }
    }

    if (reason != null) {
      LOGGER.error("GetConnection failed: " + reason);
      throw new SQLExceptionWithDriverInfo(reason, driverName, driverVersion);
    }

    Driver isolatedDriver = getDriverFromIsolatedDrivers(url);

    if (isolatedDriver != null) {
      String isolatedDriverName = isolatedDriver.getClass().getName();
      String isolatedDriverVersion = Integer.toString(isolatedDriver.getMajorVersion()) + "."
          + Integer.toString(isolatedDriver.getMinorVersion());
      LOGGER.debug("Trying isolated " + isolatedDriver.getClass()
          + " driver from: " + getDriverLocation(isolatedDriver)
          + ", driver version: " + isolatedDriverVersion);
      try {
        // When the trino driver serves a presto URL, switch the protocol to trino
        if (isolatedDriverName.contains("trino") && url.startsWith("jdbc:presto:")) {
          url = url.replaceFirst("jdbc:presto:", "jdbc:trino:");
        }
        Connection c = isolatedDriver.connect(url, info);
        if (c != null) {
          LOGGER.info("Connected using driver {"
              + isolatedDriver.getClass().getName() + "} from isolatedDriver.");
          return c;
        }
      } catch (SQLException ex) {
        LOGGER.error("GetConnection with isolated driver failed: " + ex);
        throw new SQLExceptionWithDriverInfo(ex, isolatedDriverName, isolatedDriverVersion);
      }
    }

    throw new SQLException("No suitable driver found for " + url,
        "08001");
  }

  /**
   * Load a particular JDBC Driver
   *
   * @param connectString The connectString for which driver needs to be loaded.
   * @return A driver that can be used to connect.
   * @throws Exception In case we fail to load a driver.
   */
  public static Driver loadDriver(String connectString) throws Exception {
    StubDriver.register();
    try {
      Driver d = DriverManager.getDriver(connectString);
      LOGGER.info("Get driver from DriverManager.");
      return d;
    } catch (SQLException ee) {
      try {
        Driver d = getDriverFromIsolatedDrivers(connectString);
        LOGGER.info("Get driver from isolatedDrivers.");
        return d;
      } catch (SQLException e) {
        String errorMessage = e.getMessage();
        // If we are not able to find suitable driver through ServiceLoader mechanism.
        if (e.getSQLState().equals("08001")) {
          errorMessage = "No suitable driver installed, or the URL is incorrect";
        }
        String sqlState = "IM003";

        // Retry with a known-good postgres URL to tell a missing driver from a bad URL.
        if (connectString.startsWith("jdbc:postgresql://")) {
          Driver d = retryLoadPostgresDriver();
          if (d != null) {
            // valid driver is found, so the url must be wrong.
            errorMessage = "The URL is incorrect";
            sqlState = "08001";
          }
        }

        throw new SQLException(errorMessage, sqlState, e.getErrorCode());
      }
    }
  }

  private static Driver retryLoadPostgresDriver() {
    return retryLoadDriver("jdbc:postgresql://faketest:5432/TestV1");
  }

  private static Driver retryLoadDriver(String connectString) {
    try {
      return DriverManager.getDriver(connectString);
    } catch (SQLException ee) {
      try {
        return getDriverFromIsolatedDrivers(connectString);
      } catch (SQLException e) {
        return null;
      }
    }
  }

  public static void setMaxLoginWaitingTime(int maxLoginWaitingTime) {
    s_maxLoginWaitingTime = maxLoginWaitingTime;
  }
}
