/*
 * Checks that OAuthRequestorRegistry, built by a Spring context that scans the requestors and
 * service packages, maps a connection's "class" attribute, plus an optional boolean argument, to
 * the matching requestor bean.
 */
package com.vallalor.oauth.service;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.vallalor.oauth.requestors.GalopRequestor;
import com.vallalor.oauth.requestors.GoogleRequestor;
import com.vallalor.oauth.requestors.SalesforceOAuthRequestor;
import com.vallalor.oauth.requestors.SlackOAuthRequestor;
import com.vallalor.oauth.requestors.SnowflakeOAuthRequestor;
import com.vallalor.oauth.requestors.TableauServerOAuthRequestor;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class OAuthRequestorRegistryTest {

  @Test
  void registryChoosesTheRequestorBeanByClass() {
    // Only these two packages are scanned, so every requestor bean the registry picks from must be
    // found there. Try-with-resources closes the context after the assertions.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
        "com.vallalor.oauth.requestors", "com.vallalor.oauth.service")) {
      OAuthRequestorRegistry registry = context.getBean(OAuthRequestorRegistry.class);

      // assertSame requires the registry to return the context's own singleton, not an equal copy.
      // Both "bigquery" and "cloudfile:googledrive" resolve to the one GoogleRequestor bean.
      assertSame(context.getBean(GoogleRequestor.class), registry.getOAuthRequestor(Map.of("class", "bigquery")));
      assertSame(context.getBean(GoogleRequestor.class),
          registry.getOAuthRequestor(Map.of("class", "cloudfile:googledrive")));
      assertSame(context.getBean(SalesforceOAuthRequestor.class),
          registry.getOAuthRequestor(Map.of("class", "salesforce"), true));
      assertSame(context.getBean(SnowflakeOAuthRequestor.class), registry.getOAuthRequestor(Map.of("class", "snowflake")));
      assertSame(context.getBean(TableauServerOAuthRequestor.class),
          registry.getOAuthRequestor(Map.of("class", "tableau-server")));
      assertSame(context.getBean(SlackOAuthRequestor.class), registry.getOAuthRequestor(Map.of("class", "slack")));
      // For "box", the second argument decides the choice: true gives GalopRequestor, while the
      // one-argument call on the next line gives the bean named "baseOAuthRequestor".
      assertSame(context.getBean(GalopRequestor.class), registry.getOAuthRequestor(Map.of("class", "box"), true));
      assertSame(context.getBean("baseOAuthRequestor"), registry.getOAuthRequestor(Map.of("class", "box")));
    }
  }
}
