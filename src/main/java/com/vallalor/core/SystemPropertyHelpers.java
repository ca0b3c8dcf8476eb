package com.vallalor.core;

/** Reads system properties that are known under two names. */
public class SystemPropertyHelpers {

  /**
   * @return the value of the system property name, or else of its alias; null if neither is set.
   */
  public static String getSystemPropertyWithAlias(String name, String alias) {
    String value = System.getProperty(name);
    return value != null ? value : System.getProperty(alias);
  }
}
