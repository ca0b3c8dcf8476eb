/*
 * Picks the requestor bean that handles OAuth calls for a connection, keyed on its class
 * attribute. Fixed class names map straight to their provider-specific requestors. Other classes
 * go to the Galop requestor when it is asked for, and otherwise to the base or Google requestor
 * once OAuthConfigRegistry finds a config for them. Each requestor is injected once and shared by
 * every call.
 */
package com.vallalor.oauth.service;

import com.vallalor.oauth.constants.DatasourceClassNames;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthRequestor;
import com.vallalor.oauth.requestors.BaseOAuthRequestor;
import com.vallalor.oauth.requestors.GalopRequestor;
import com.vallalor.oauth.requestors.GoogleRequestor;
import com.vallalor.oauth.requestors.SalesforceOAuthRequestor;
import com.vallalor.oauth.requestors.SlackOAuthRequestor;
import com.vallalor.oauth.requestors.SnowflakeOAuthRequestor;
import com.vallalor.oauth.requestors.TableauServerOAuthRequestor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OAuthRequestorRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthRequestorRegistry.class);

  @Autowired
  private GoogleRequestor m_googleRequestor;

  @Autowired
  private GalopRequestor m_galopRequestor;

  @Autowired
  @Qualifier("baseOAuthRequestor")
  private BaseOAuthRequestor m_baseOAuthRequestor;

  @Autowired
  private SalesforceOAuthRequestor m_salesforceOAuthRequestor;

  @Autowired
  private SnowflakeOAuthRequestor m_snowflakeOAuthRequestor;

  @Autowired
  private TableauServerOAuthRequestor m_tableauServerOAuthRequestor;

  @Autowired
  private SlackOAuthRequestor m_slackOAuthRequestor;

  /**
   * connAttrs must hold a "class" entry, since equals is called on it. The fixed-name checks run
   * before useGalop, so e.g. "slack" gets the Slack requestor even when Galop is requested.
   */
  public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs, boolean useGalop){

    String dbClass = connAttrs.get("class");

    if(dbClass.equals("bigquery") || dbClass.equals("google-sheets") || dbClass.equals("google-analytics") || dbClass.equals("googlebigquery")) {
      return m_googleRequestor;
    }
    if(dbClass.equals("salesforce") || dbClass.equals("salesforce-genie") || dbClass.equals("tuaSemanticLayer")) {
      return m_salesforceOAuthRequestor;
    }
    if(dbClass.equals("snowflake") || dbClass.equals("snowflake:default")) {
      return m_snowflakeOAuthRequestor;
    }

    if(dbClass.equals("tableau-server")) {
      return m_tableauServerOAuthRequestor;
    }

    if(dbClass.equals("slack")) {
      return m_slackOAuthRequestor;
    }

    if (useGalop){
      LOGGER.info("Getting the oauth provider for " + dbClass + ". Using oauth proxy: Galop.");
      return m_galopRequestor;
    }

    // possibly region OR DSClass is plugin. e.g., "class": "plugin-guid".
    // we will use the issuer, providerURL provider by OAuthConfig.
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(connAttrs);
    // The lookup throws NoSuchElementException when neither the static map nor the site configs
    // know the id, so a missing config surfaces as that exception. A null result from the mock
    // registry ends in the IllegalArgumentException below.
    if (oauthConfig != null){
      // incase like cloudfile:googledrive, then we need a generic requestor
      if (DatasourceClassNames.isValidCloudFileClass(dbClass)){
        dbClass = DatasourceClassNames.getCloudfileProviderFromClassName(dbClass);
        // Only the googledrive provider gets the Google requestor; other cloudfile providers, e.g.
        // a class whose provider part is box, fall through to the base requestor.
        if (dbClass.equals("googledrive")){
          return m_googleRequestor;
        }
      }
      return m_baseOAuthRequestor;
    }
    // OAuthConfig is not registered. Throw an exception.
    throw new IllegalArgumentException("OAuthConfig with Id:  " + OAuthConfigRegistry.formatConfigId(connAttrs)  + " is not registered.");
  }

  // Galop is not used for normal calls.
  public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs) {
    // Equivalent to passing useGalop as false, so an unmatched class needs a registered config.
    return getOAuthRequestor(connAttrs, false);
  }
}
