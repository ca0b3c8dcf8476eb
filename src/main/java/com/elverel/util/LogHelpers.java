/*
 * Masks sensitive values before they are logged, and writes JVM metrics and query-quarantine
 * details to the log. A static initializer loads an allow list and a deny list of lowercased names
 * from two classpath resources. It then reads a system property that can turn on Kerberos debug
 * output. Properties are checked against the allow list by default, and against the deny list only
 * when a system property turns the allow list off. Connection strings and queries are always
 * checked against the deny list by substring.
 */
package com.elverel.util;

import com.vallalor.connect.service.QueryHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHelpers {
  private static final Logger m_logger = LoggerFactory.getLogger(LogHelpers.class);
  static final String LOG_OPT_DETAIL = "tab.logging.detail";
  static final String LOG_OPT_DETAIL_AUTH = "authentication";
  static final String KRB_DEBUG = "sun.security.krb5.debug";
  static final String NATIVE_GSS_DEBUG = "sun.security.nativegss.debug";
  static final String OBSCURED = "*******";
  /**
   * Any value other than a case-insensitive "true" turns the allow list off, and property checks
   * then use the deny list.
   */
  static final boolean LOG_WHITELIST_ENABLED =
      Boolean.valueOf(System.getProperty("tabjdbc.log.whitelist.enabled", "true"));
  /**
   * Comma-separated extra names, appended to the allow list after the resource file is read.
   */
  static final String LOG_WHITELIST_EXTRAS = System.getProperty("tabjdbc.log.whitelist.extras", "");

  static final Set<String> LOG_WHITELIST;
  static final Set<String> LOG_BLACKLIST;

  static {
    // Both resources are read as UTF-8 through the system class loader, one name per line. Any
    // failure, including a missing resource, is logged and rethrown, so the class fails to
    // initialize.
    try (BufferedReader whiteListReader = new BufferedReader(new InputStreamReader(
        ClassLoader.getSystemResourceAsStream("log-whitelist.txt"), "UTF-8"));
        BufferedReader blackListReader = new BufferedReader(new InputStreamReader(
            ClassLoader.getSystemResourceAsStream("log-blacklist.txt"), "UTF-8"))) {

      LOG_WHITELIST = whiteListReader.lines()
          .map(String::toLowerCase)
          .collect(Collectors.toSet());
      LOG_WHITELIST.addAll(Arrays.asList(LOG_WHITELIST_EXTRAS.split(",")));

      LOG_BLACKLIST = blackListReader.lines()
          .map(String::toLowerCase)
          .collect(Collectors.toSet());
    } catch (Exception e) {
      m_logger.error("Failed to load log security lists.", e);
      throw new RuntimeException(e.getMessage());
    }

    // Runs after both lists are loaded, so the detail options are applied once, when the class is
    // first initialized.
    enableDetails();
  }

  /**
   * Returns a new object in which each String key keeps its value only if allowed and otherwise
   * maps to the mask. Keys that are not Strings are left out.
   */
  public static Properties getSanitizedProperties(Properties properties) {
    Properties sanitized = new Properties();

    for (Object key : properties.keySet()) {
      if (key instanceof String) {
        String keyString = (String) key;
        if (isPropertyAllowedForLogging(keyString)) {
          sanitized.put(keyString, properties.getProperty(keyString));
        } else {
          sanitized.put(keyString, OBSCURED);
        }
      }
    }

    return sanitized;
  }

  /**
   * The whole string is masked if any deny-list entry occurs anywhere in it, so one match hides
   * every other part too.
   */
  public static String getSanitizedConnectString(String cs) {
    if (isConnectionStringOrQueryNotAllowedForLogging(cs)) {
      return OBSCURED;
    }

    return cs;
  }

  /**
   * In allow-list mode only listed names, compared lowercased, pass, so unknown names are masked.
   * In deny-list mode every name that is not listed passes.
   */
  private static boolean isPropertyAllowedForLogging(String propertyName) {
    if (LOG_WHITELIST_ENABLED) {
      return LOG_WHITELIST.contains(propertyName.toLowerCase());
    } else {
      return !isPropertyNotAllowedForLogging(propertyName);
    }
  }

  private static boolean isPropertyNotAllowedForLogging(String propertyName) {
    String propertyLower = propertyName.toLowerCase();

    return LOG_BLACKLIST.stream().anyMatch(sa -> propertyLower.equals(sa));
  }

  /**
   * Case-insensitive substring test: with a deny-list entry "password", "User=a;Password=x"
   * lowercases to "user=a;password=x", contains the entry, and returns true.
   */
  public static boolean isConnectionStringOrQueryNotAllowedForLogging(String cs) {
    String csLower = cs.toLowerCase();

    return LOG_BLACKLIST.stream().anyMatch(sa -> csLower.contains(sa));
  }

  public static void logGCMetrics() {
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      m_logger.info("Garbage Collector {} - collection count {}, collection time {} ms.",
          gc.getName(), gc.getCollectionCount(), gc.getCollectionTime());
    }
  }

  public static void logMemoryMetrics() {
    MemoryMXBean mx = ManagementFactory.getMemoryMXBean();
    m_logger.info("JVM heap memory: " + mx.getHeapMemoryUsage());
    m_logger.info("JVM non-heap memory: " + mx.getNonHeapMemoryUsage());
  }

  /**
   * Drops everything up to the first '=' and turns on Kerberos debug when a comma-separated item
   * equals "authentication", ignoring case. For example, "x=Authentication,sql" becomes
   * "Authentication,sql" and matches. A value with no '=' is used whole, because indexOf returns
   * -1.
   */
  static void enableDetails() {
    try {
      String optionValue = System.getProperty(LOG_OPT_DETAIL);
      if (optionValue == null) {
        return;
      }

      optionValue = optionValue.substring(optionValue.indexOf("=") + 1);
      String[] details = optionValue.split(",");

      for (String detail : details) {
        if (detail.equalsIgnoreCase(LOG_OPT_DETAIL_AUTH)) {

          System.setProperty(KRB_DEBUG, "true");
        }
      }
    } catch (Throwable e) {
      // swallow exceptions
    }
  }

  /**
   * Logs the hash, then the quarantine id with the formatted query. The formatter is called with
   * true at debug level and with false otherwise.
   */
  public static void logQuarantine(String msg, String query, long queryHash) {
    if (m_logger.isDebugEnabled()) {
      m_logger.debug("{} {}", msg, queryHash);
      m_logger.debug("Qurantine {}. {} {}", getQuarantineUUID(), msg,
          QueryHelpers.formatQueryForLogs(query, true));
    } else {
      m_logger.info("{} {}", msg, queryHash);
      m_logger.info("Qurantine {}. {} {}", getQuarantineUUID(), msg,
          QueryHelpers.formatQueryForLogs(query, false));
    }
  }

  /**
   * Returns null when the property is unset, and that null then appears in the quarantine message.
   */
  public static String getQuarantineUUID() {
    return System.getProperty("tableau.logquarantine.uuid");
  }
}
