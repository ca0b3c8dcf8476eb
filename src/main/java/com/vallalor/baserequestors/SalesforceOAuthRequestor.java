/*
 * Builds OAuth requests for Salesforce, whose organizations log in either through a production or
 * a sandbox instance URL. The authorization URL is the base class's URL plus a prompt parameter
 * and, when a username is given, a login hint. Exchanging the code first builds the token endpoint
 * for production and, on an IOException, retries once against sandbox. When the config's
 * custom-domain capability is on, that endpoint is the config's token URI with an instance URL put
 * in front of it. The extracted tokens get a fixed expiry, the server host and, on request, the
 * client credentials.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.config.SalesforceOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.parsers.ClientConfigurationParser;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a special class for Salesforce connection. Salesforce
 * are separated into two categories with production URL and Sandbox URL.
 * 
 *
 */
public class SalesforceOAuthRequestor extends BaseOAuthRequestor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceOAuthRequestor.class);
	
	/**
	 * Gets the "OAuth username" using the Salesforce identity url. 
	 *
	 * @param providedAttrs - the providedAttrs containing the identity url.
	 * @return the "OAuth username" obtained from the Salesforce service.
	 * @throws IOException 
	 */
	@Override
	public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException {
		LOGGER.info("Trying to get OAuth username for Salesforce.");
		String identityUrl = providedAttrs.get("identityurl");
		return getOAuthUsernameWithRetry(providedAttrs, identityUrl, oauthConfig);
	}

	@Override
	public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUrl) throws NoSuchAlgorithmException, IOException {
		// The base wrapper is kept as is, so its code verifier still reaches the caller; prompt is
		// always set, and login_hint only for a non-empty username.
		AuthorizationCodeRequestUrlWrapper ret = super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUrl);
		ret.getRequestUrl().set("prompt", SalesforceOAuthConfig.getForcePromptParam());
		String username = providedAttrs.get("username");
		if (!Strings.isNullOrEmpty(username)) {
			ret.getRequestUrl().set("login_hint", username);
		}
		return ret;
	}

	@Override
	protected void createOAuthRequestUri(StringBuilder uriSuffix, Map<String, String> providedAttrs, IOAuthConfig config) {
		// This overload always uses the production default, so the sandbox fallback exists only in
		// the token exchange below.
		createOAuthRequestUri(uriSuffix, providedAttrs, (SalesforceOAuthConfig)config, false);
	}

	@Override
	protected TokenResponse exchangeAuthorizationCodeForTokens(
			Map<String, String> providedAttrs,
			String authCode,
			String redirectUri)
					throws IOException {

		// The config must be a SalesforceOAuthConfig; any other type throws ClassCastException,
		// which the IOException handler does not catch.
		IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
		try {
			LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");
			return exchangeAuthorizationCodeForTokens(providedAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, false);
		}
		catch (IOException e) {
			// This could be sandbox orgs
			LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
			// Any IOException from the production attempt, network failures included, leads to
			// exactly one sandbox attempt; if that also fails, its exception propagates and the
			// first one is not rethrown.
			return exchangeAuthorizationCodeForTokens(providedAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, true);
			
		}
	}

	/**
	 * Extract the requested OAuth tokens from the OAuth token response.
	 */
	@Override
	@VisibleForTesting
	public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse, Map<String, String> providedAttrs) throws IOException {
		// The token requests' execute methods store a GrantType under grant_type, and it decides
		// which keys the config asks for.
		OAuthConstants.GrantType grantType = (OAuthConstants.GrantType)oauthTokenResponse.get("grant_type");
		IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
		Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);
		Map<String, String> result = super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);
		
		// Set the default expires in seconds to 3600
		result.put("access-token-expires-in", "3600");
		
		// Only the host of instanceurl is kept, without scheme, port or path; a malformed value
		// makes new URL throw MalformedURLException, which is an IOException.
		if (requestedOAuthTokenKeyset.contains("server")) {
			String identityUrl = result.get("instanceurl");
			String server = new URL(identityUrl).getHost();
			result.put("server", server);
		}
		
		// Both keys must be requested; if only one is, neither credential is added.
		if (requestedOAuthTokenKeyset.contains("CLIENTID") && requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
			LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
			result.put("CLIENTID", ClientConfigurationParser.getClientId(providedAttrs, oauthConfig));
			LOGGER.debug("Successfully put in the client id.");
			result.put("CLIENTSECRET", ClientConfigurationParser.getClientSecret(providedAttrs, oauthConfig));
			LOGGER.debug("Successfully put in the client secret.");
		}
		
		return result;
	}

	@VisibleForTesting
	protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedAttrs, SalesforceOAuthConfig oauthConfig, String authCode, String redirectUri, boolean getSandboxOAuthTokens) throws IOException{
		// The config's token URI is the starting suffix; without the custom-domain capability it
		// is used unchanged as the token endpoint.
		StringBuilder uriSuffixBuilder = new StringBuilder(oauthConfig.getTokenUri());
		createOAuthRequestUri(uriSuffixBuilder, providedAttrs, oauthConfig, getSandboxOAuthTokens);
		String tokenUri = uriSuffixBuilder.toString();
		return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedAttrs, authCode, redirectUri);
	}
	
	private void createOAuthRequestUri(StringBuilder uriSuffix, Map<String, String> providedAttrs, SalesforceOAuthConfig oauthConfig, boolean getSandboxOAuthTokens) {
		LOGGER.info("Setting up the request url for Salesforce.");
		
		// Boolean.parseBoolean treats null and anything other than a case-insensitive true as
		// false, which leaves the suffix untouched.
		if (Boolean.parseBoolean(oauthConfig.getCapability(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN))) {
			String instanceUrl = providedAttrs.get("instanceurl");
			if (instanceUrl == null || instanceUrl.isEmpty()) {
				LOGGER.debug("No instanceUrl provided, try to use the default one.");
				// A missing or empty attribute falls back to the config default picked by the
				// flag, sandbox when true and production otherwise.
				instanceUrl = getSandboxOAuthTokens ? oauthConfig.getSandboxInstanceUrl() : oauthConfig.getProductionInstanceUrl();
			}
			
			LOGGER.debug("Custom domain is supported. The instanceUrl being used for Salesforce is " + instanceUrl);
			
			// If neither the attributes nor the config provide an instance url,
			// then report an error and abort.
			if (instanceUrl.isEmpty()) {
				String msg = String.format("Required attribute: %s is either missing or null.", "instanceurl");
				LOGGER.error(msg);
				throw new IllegalArgumentException(msg);
			}
			validateInstanceUrl(oauthConfig, instanceUrl);
			// Inserting at index 0 makes the endpoint the instance URL followed by the token URI.
			uriSuffix.insert(0, instanceUrl);
		}
	}
}
