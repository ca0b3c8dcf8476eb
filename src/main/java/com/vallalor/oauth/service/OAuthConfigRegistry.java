/*
 * Resolves an OAuth config from a connection's class and optional config id. Lookups first check a
 * shared static map, which is preloaded with the built-in configs and extended at runtime by
 * plugin registrations. They then check the site configs from an optional dynamic provider, whose
 * XML is unmarshalled into PluginOAuthConfig on every hit. The provider is copied into a static
 * field in init, so static callers see site configs only after the Spring bean has been
 * initialised. A system property can redirect map-based lookups to a mock registry.
 */
package com.vallalor.oauth.service;

import com.google.common.base.Strings;
import com.vallalor.oauth.configs.AzureDataLakeStorageGen2OAuthConfig;
import com.vallalor.oauth.configs.BigQueryOAuthConfig;
import com.vallalor.oauth.configs.BoxOAuthConfig;
import com.vallalor.oauth.configs.DropboxOAuthConfig;
import com.vallalor.oauth.configs.GoogleAnalyticsOAuthConfig;
import com.vallalor.oauth.configs.GoogleDriveOAuthConfig;
import com.vallalor.oauth.configs.GoogleSheetsOAuthConfig;
import com.vallalor.oauth.configs.MSASOAuthConfig;
import com.vallalor.oauth.configs.OneDriveSharePointOAuthConfig;
import com.vallalor.oauth.configs.PluginOAuthConfig;
import com.vallalor.oauth.configs.SalesforceGenieOAuthConfig;
import com.vallalor.oauth.configs.SalesforceOAuthConfig;
import com.vallalor.oauth.configs.SlackOAuthConfig;
import com.vallalor.oauth.configs.SnowflakeOAuthConfig;
import com.vallalor.oauth.configs.TableauOnlineAuthorizationServerOAuthConfig;
import com.vallalor.oauth.configs.TableauServerOAuthConfig;
import com.vallalor.oauth.configs.mockauthorizationserver.MockOAuthConfigRegistry;
import com.vallalor.oauth.constants.DatasourceClassNames;
import com.vallalor.oauth.interfaces.IDynamicOAuthConfigProvider;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import jakarta.annotation.PostConstruct;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registry of OAuth configs: the built-in static configs, plugin connectors' configs
 * and the site's (dynamic) custom configs.
 */
@Component
public class OAuthConfigRegistry {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigRegistry.class);

  /**
   * Static so the static lookup methods can reach the injected provider; it is null when no
   * provider bean exists, and then only the map is consulted.
   */
  private static IDynamicOAuthConfigProvider s_dynamicOAuthConfigProvider;  // if this becomes a list, then getOauthConfig must be updated to show deterministically iterate over them
  @Autowired(required = false)
  private IDynamicOAuthConfigProvider m_dynamicOAuthConfigProvider;

  @PostConstruct
  public void init(){
    s_dynamicOAuthConfigProvider = m_dynamicOAuthConfigProvider;
  }

  /**
   * Keys are ids as produced by formatConfigId, e.g. "snowflake" for no config id and
   * "snowflake:default" for id "default". Some keys are aliases holding separate instances of the
   * same config class. The map is public and mutable, and registerPluginOAuthConfig adds to it, so
   * entries live for the whole JVM.
   */
  public static final ConcurrentHashMap<String, IOAuthConfig> STATIC_CONFIG_MAP
      = new ConcurrentHashMap<String, IOAuthConfig>() { {
    put("snowflake", new SnowflakeOAuthConfig());
    put("snowflake:default", new SnowflakeOAuthConfig());
    put("salesforce", new SalesforceOAuthConfig());
    put("salesforce-genie", new SalesforceGenieOAuthConfig());
    put("tuaSemanticLayer", new SalesforceGenieOAuthConfig());
    put("bigquery", new BigQueryOAuthConfig());
    put("googlebigquery", new BigQueryOAuthConfig());
    put("google-analytics", new GoogleAnalyticsOAuthConfig());
    put("google-sheets", new GoogleSheetsOAuthConfig());
    put("box", new BoxOAuthConfig());
    put("dropbox", new DropboxOAuthConfig());
    put("onedrivesharepoint", new OneDriveSharePointOAuthConfig());
    put("googledrive", new GoogleDriveOAuthConfig());
    put("azuredatalakestoragegen2", new AzureDataLakeStorageGen2OAuthConfig());
    put("tableau-server", new TableauServerOAuthConfig());
    put("slack", new SlackOAuthConfig());
    put("tableau-online-authorization-server", new TableauOnlineAuthorizationServerOAuthConfig());
    put("msolap", new MSASOAuthConfig());
  }};

  /**
   * Returns null instead of throwing when the XML cannot be parsed or unmarshalled, or when the
   * parsed config fails the desktop redirect URL check; callers treat null as not registered.
   */
  public static IOAuthConfig parseOAuthConfig(String oauthConfig) {
    // Parse raw XML string into a IOAuthConfig
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // External general and parameter entities, external DTD loading and any DOCTYPE declaration
      // are turned off on the SAX parser, so input with a DOCTYPE fails and ends in the null
      // return below.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Source xmlSource = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(oauthConfig)));
      // A new JAXBContext is created on each call, including each site config lookup.
      JAXBContext jaxbContext = JAXBContext.newInstance(PluginOAuthConfig.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      PluginOAuthConfig config = (PluginOAuthConfig) jaxbUnmarshaller.unmarshal(xmlSource);
      if (config.isRedirectUrlsValidForDesktop()){
        return config;
      }else{
        LOGGER.error(String.format("Failed to validate the redirect uri for class: %s.", config.getDbClass().get()));
        return null;
      }
    } catch (ParserConfigurationException | SAXException | JAXBException e) {
      LOGGER.error("Error registering oauth-config(xml) for plugin connector: ", e);
      return null;
    }
  }

  public static boolean registerPluginOAuthConfig(String configId, String oauthConfigContent) {
    /* Register a single plugin oauth-config.
       If it is already registered, we will just skip it.
     */
    // Skip re-register. Assume old OAuthConfig == new OAuthConfig
    if (STATIC_CONFIG_MAP.containsKey(configId)){
      LOGGER.info("OAuth config for plugin class " + configId + " is already registered, skipping.");
      return true;
    }

    // A config that fails to parse is not stored, so a later call with the same id tries parsing
    // again.
    IOAuthConfig config = parseOAuthConfig(oauthConfigContent);
    if (config != null) {
      STATIC_CONFIG_MAP.put(configId, config);
      return true;
    }else {
      return false;
    }
  }

  /**
   * Static and plugin entries win over site configs with the same id. A site config is parsed
   * fresh on every call and never stored in the map, and the result is null when neither source
   * has the id.
   */
  public static IOAuthConfig getOAuthConfig(String dsClass, String oauthConfigId){
    String configId = formatConfigId(dsClass, oauthConfigId);
    if (STATIC_CONFIG_MAP.containsKey(configId)){
      return STATIC_CONFIG_MAP.get(configId);
    }
    IOAuthConfig config = null;
    if (s_dynamicOAuthConfigProvider != null) {
      Map<String, String> dynamicOAuthConfigs = s_dynamicOAuthConfigProvider.getSiteOAuthConfigs();
      if (dynamicOAuthConfigs.containsKey(configId)){
        config = parseOAuthConfig(dynamicOAuthConfigs.get(configId));
      }
    }
    return config;
  }

  public static IOAuthConfig getOAuthConfig(Map<String, String> connAttrs){
    // The property is read on every call, and Boolean.parseBoolean accepts only "true" in any
    // letter case; when it is set, static, plugin and site configs are all bypassed.
    if (Boolean.parseBoolean(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))){
      LOGGER.info("OAUTHSERVER_USE_MOCK_TESTING_AUTH_SERVER is true, using mock OAuth configs instead of production configs.");
      return MockOAuthConfigRegistry.getOAuthConfig(connAttrs);
    }
    String dsClass = connAttrs.get("class");
    // A missing oauth-config-id becomes the empty string, so the id is just the class, e.g. class
    // "box" gives "box".
    String oauthConfigId = connAttrs.getOrDefault("oauth-config-id", "");
    IOAuthConfig config = getOAuthConfig(dsClass, oauthConfigId);
    if (config == null) {
      throw new NoSuchElementException("OAuthConfig with Id:  " + formatConfigId(dsClass, oauthConfigId) + " is not registered.");
    }
    return config;
  }

  public static String formatConfigId(Map<String, String> connAttrs){
    String dsClass = connAttrs.get("class");
    String oauthConfigId = connAttrs.getOrDefault("oauth-config-id", "");
    return formatConfigId(dsClass, oauthConfigId);
  }

  public static String formatConfigId(String dsClass, String oauthConfigId){
    // For cloudfile (generic) dsClass like cloudfile:googledrive, we only want googledrive.
    if (DatasourceClassNames.isValidCloudFileClass(dsClass)){
      dsClass = DatasourceClassNames.getCloudfileProviderFromClassName(dsClass);
    }
    // oauthConfigId must not be null, which both Map-based callers ensure with their empty
    // default; e.g. ("snowflake", "default") gives "snowflake:default".
    return oauthConfigId.isEmpty() ? dsClass : dsClass + ":" + oauthConfigId;
  }

  /**
   * Null and empty ids are not custom; e.g. "custom_abc" is custom, while "abc_custom" is not.
   */
  public static boolean isCustomIdp(String oauthConfigId){
    return !Strings.isNullOrEmpty(oauthConfigId) && oauthConfigId.startsWith("custom_");
  }
}
