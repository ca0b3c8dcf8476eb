package com.vallalor.oauth.core;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the proxy named by the environment (https_proxy, http_proxy, no_proxy, in lower or upper case)
 * into the Java proxy system properties, where those are not set already (http.nonProxyHosts serves https too).
 */
public class ProxyPropertiesConfiguration {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyPropertiesConfiguration.class);

  public static void setProxyProperties() {
    setProxyProperties("https");
    setProxyProperties("http");
    String noProxy = getEnv("no_proxy");
    if (noProxy != null && System.getProperty("http.nonProxyHosts") == null) {
      // no_proxy lists hosts and domains split by commas; nonProxyHosts takes patterns split by '|',
      // and loopback stays direct as in Java's default
      System.setProperty("http.nonProxyHosts", noProxy.replaceAll("\\s", "").replaceAll("(^|,)\\.", "$1*.")
          .replace(',', '|') + "|localhost|127.*|[::1]");
    }
  }

  private static void setProxyProperties(String scheme) {
    String proxy = getEnv(scheme + "_proxy");
    if (proxy == null || System.getProperty(scheme + ".proxyHost") != null) {
      return;
    }
    URI proxyUri = URI.create(proxy.contains("://") ? proxy : "http://" + proxy);
    if (proxyUri.getHost() == null) {
      LOGGER.warn("Ignoring the {} proxy setting, it names no host.", scheme);
      return;
    }
    LOGGER.info("Using the {} proxy {}:{}", scheme, proxyUri.getHost(), proxyUri.getPort());
    System.setProperty(scheme + ".proxyHost", proxyUri.getHost());
    System.setProperty(scheme + ".proxyPort", String.valueOf(proxyUri.getPort() != -1 ? proxyUri.getPort() : 80));
  }

  private static String getEnv(String name) {
    String value = System.getenv(name);
    if (value == null || value.isEmpty()) {
      value = System.getenv(name.toUpperCase());
    }
    return value == null || value.isEmpty() ? null : value;
  }
}
