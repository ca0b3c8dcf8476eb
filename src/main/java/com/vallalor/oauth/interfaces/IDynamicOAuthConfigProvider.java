package com.vallalor.oauth.interfaces;

import java.util.Map;

/**
 * The site's custom OAuth configs: an optional bean that the embedding server provides.
 */
public interface IDynamicOAuthConfigProvider {
  /**
   * @return the raw oauth-config XML of each custom config, by config id.
   */
  Map<String, String> getSiteOAuthConfigs();
}
