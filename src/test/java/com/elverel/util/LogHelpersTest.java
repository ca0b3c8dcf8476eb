/*
 * Checks that log sanitizing keeps the user property, hides the password and other unlisted
 * properties, leaves a connect string without credentials unchanged and hides a whole connect
 * string that carries a PWD key.
 */
package com.elverel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LogHelpersTest {

  @Test
  void sanitizesPropertiesAndConnectStrings() {
    Properties properties = new Properties();
    properties.setProperty("User", "bob");
    properties.setProperty("password", "hunter2");
    properties.setProperty("somethingElse", "x");
    Properties sanitized = LogHelpers.getSanitizedProperties(properties);
    assertEquals("bob", sanitized.getProperty("User"));
    assertEquals(LogHelpers.OBSCURED, sanitized.getProperty("password"));
    assertEquals(LogHelpers.OBSCURED, sanitized.getProperty("somethingElse"));

    assertEquals("jdbc:h2:mem:db;MODE=Oracle", LogHelpers.getSanitizedConnectString("jdbc:h2:mem:db;MODE=Oracle"));
    // The whole string is replaced, not only the PWD value.
    assertEquals(LogHelpers.OBSCURED, LogHelpers.getSanitizedConnectString("jdbc:x://h;user=a;PWD=secret"));
  }
}
