package com.elverel.auth;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sun.security.jgss.ExtendedGSSCredential;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles login and impersonation in the Kerberos API setting.
 */
public class KerberosContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(KerberosContext.class);

	private String impersonatedUser;
	private String runAsUser;
	private Subject serviceSubject;
	// Kerberos v5 mechanism OID

	private static Oid krb5Oid;

	private GSSCredential impersonationCredentials;
	private final Map<String, String> attr;
	private final Properties properties;
	private boolean isImpersonationAuthMode;
	
	static { 
	     try { 
	         krb5Oid = new Oid("1.2.840.113554.1.2.2"); 
	     } catch (GSSException e)  {
	        System.out.println("Error creating Oid: " + e);
	        System.exit(-1);
	     }
	}
	
	/**
	 * @param properties
	 *            - The connection properties defined at Tableau -
	 *            Server, Host, username to connect to the SQL engine and so on.
	 * @param attr
	 *            - A Map with the connection attributes: underlying data source
	 *            class name, workgroup auth user and so on
	 * @param isImpersonationAuthMode
	 *            - Whether to impersonate the workgroup auth user
	 */
	public KerberosContext(final Properties properties, Map<String, String> attr, boolean isImpersonationAuthMode) throws Exception {
		this.attr = Collections.unmodifiableMap(attr);
		this.properties = (Properties) properties.clone();
		this.isImpersonationAuthMode = isImpersonationAuthMode;

		try {
			kerberosLogin(false);
		} catch (Exception e) {
			LOGGER.error(
					"Kerberos login using full principal name failed. Remove the realm and try again. Cause: {}",
					e.getMessage());
			try {
				kerberosLogin(true);
			} catch (Exception ee) {
				// Rethrow the first exception.
				LOGGER.error("Kerberos login using unqualified username failed, giving up.", ee);
				throw e;
			}
		}
	}

	private void kerberosLogin(boolean stripDomain) throws Exception {
		impersonatedUser = getImpersonatedUserFromAttr(stripDomain);
		runAsUser = getRunAsUser(stripDomain);
		
		// Handles initial login for both cases (impersonation vs delegation).
		serviceSubject = kerberosLoginImpl();

		if (isImpersonationAuthMode) {
			LOGGER.info("Impersonate {}", impersonatedUser);
			impersonationCredentials = kerberosImpersonate();
			addGSSCredentials();
		} else {
			// Delegation subject credentials may be used to delegate the actual login user.
			impersonationCredentials = null;
		}
	}

	/**
	 * Extracts from the attributes the user to impersonate
	 */
	private String getImpersonatedUserFromAttr(boolean stripDomain) {
		return formatName(attr.getOrDefault(":workgroup-auth-user", ""), stripDomain);
	}

	private String formatName(String username, boolean stripDomain) {
		if (username.contains("\\")) { // Abstraction of Domain\\user
			int sepIdx = username.indexOf("\\");
			String unqualifiedName = username.substring(sepIdx + 1);
			if (stripDomain) {
				return unqualifiedName;
			} else {
				return unqualifiedName + "@" + username.substring(0, sepIdx).toUpperCase();
			}
		} else {
			// Unqualified username will be handled by server
			return username;
		}
	}

	private String getRunAsUser(boolean stripDomain) throws Exception {
		String principal;
		String appOptionRunAsUser;

		if (isImpersonationAuthMode) {
			principal = System.getProperty("tableau.kerb.imp.service.account", "");
			appOptionRunAsUser = "native_api.datasource_impersonation_runas_principal";
		} else {
			principal = System.getProperty("tableau.kerb.runas.service.account", "");
			appOptionRunAsUser = "native_api.datasource_runas_principal";
		}

		if (principal.isEmpty()) {
			throw new Exception("Please add the setting " + appOptionRunAsUser);
		}
		return formatName(principal, stripDomain);
	}

	/*
	 * This method creates a new Kerberos Service Object by logging in the user
	 * Principal credentials and also stores the credentials locally
	 */
	private Subject kerberosLoginImpl() throws Exception {

		Subject serviceSubject = new Subject();
		LoginModule krb5Module = null;
		try {
			krb5Module = new Krb5LoginModule();
		} catch (Exception e) {
			LOGGER.error("Error loading Krb5LoginModule module", e);
			throw e;
		}

		String keytabPath;
		String appOptionKeytabPath;

		if (isImpersonationAuthMode) {
			keytabPath = System.getProperty("tableau.kerb.imp.service.account.keytab", "");
			appOptionKeytabPath = "native_api.datasource_impersonation_runas_keytab_path";
		} else {
			keytabPath = System.getProperty("tableau.kerb.runas.service.account.keytab", "");
			appOptionKeytabPath = "native_api.datasource_runas_keytab_path";
		}

		if (keytabPath.isEmpty()) {
			throw new Exception("Please add the setting " + appOptionKeytabPath);
		}

		Map<String, String> options = new HashMap<>();
		options.put("principal", runAsUser);
		options.put("useKeyTab", "true");
		options.put("doNotPrompt", "true");
		options.put("keyTab", keytabPath);
		options.put("isInitiator", "true");
		options.put("refreshKrb5Config", "true");

		LOGGER.info("Retrieving TGT for {} using keytab {}", runAsUser, keytabPath);
		krb5Module.initialize(serviceSubject, null, null, options);
		
		try {
			krb5Module.login();
			krb5Module.commit();
			return serviceSubject;
		} catch (LoginException e) {
			try {
				krb5Module.abort();
			} catch (LoginException e1) {
				LOGGER.error("Error aborting Kerberos authentication", e1);
			}
			LOGGER.error("Error authenticating with Kerberos for the user {}: {}", runAsUser, e.getMessage());
			throw e;
		}
	}

	/*
	 * This method creates the impersonation object to the requested user. Note
	 * that it has the same credentials of the service, but after calling this
	 * function the consumer of this class will hold credentials to access other
	 * services on behalf the impersonated user.
	 */

	private GSSCredential kerberosImpersonate() throws PrivilegedActionException {
		return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<GSSCredential>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSName serviceName = manager.createName(runAsUser, GSSName.NT_USER_NAME);

			GSSCredential serviceCredential;
			serviceCredential = manager.createCredential(serviceName, GSSCredential.INDEFINITE_LIFETIME, krb5Oid,
					GSSCredential.INITIATE_ONLY);

			GSSName dbCredName = manager.createName(impersonatedUser, GSSName.NT_USER_NAME);
			return ((ExtendedGSSCredential) serviceCredential).impersonate(dbCredName);
		});
	}

	/*
	 * Adds the impersonation credentials to the properties or to the subject,
	 * except for Oracle data sources
	 */

	private void addGSSCredentials() {
		// TODO check why this is needed and remove if possible.
		if (attr.get("class").equalsIgnoreCase("oracle")) {
			return;
		}

		/*
		 * Find out where to place the credentials: In a particular property or
		 * as one of the credentials of the subject
		 */
		if (properties.containsKey("gss-token-name")) {
			properties.put(properties.get("gss-token-name"), impersonationCredentials);
			properties.remove("gss-token-name");
		} else
			addCredentialsToSubject();

	}

	private void addCredentialsToSubject() {
		serviceSubject.getPrivateCredentials().add(impersonationCredentials);
	}

	public Subject getServiceSubject() {
		return new Subject(serviceSubject.isReadOnly(), serviceSubject.getPrincipals(),
				serviceSubject.getPublicCredentials(), serviceSubject.getPrivateCredentials());
	}
	
	/*
	 * 
	 * @return Returns the GSSCredentials created from logging in a user as well
	 * as impersonating a different user.
	 */

	public GSSCredential getImpersonationCredentials() {
		return impersonationCredentials;
	}
	
	/*
	 * 
	 * @return Returns the GSSCredentials created when the user has logged in
	 * without impersonation.
	 */

	public GSSCredential getRunAsCredentials() throws Exception {
		return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<GSSCredential>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSName serviceName = manager.createName(runAsUser, GSSName.NT_USER_NAME);

			return manager.createCredential(serviceName, GSSCredential.INDEFINITE_LIFETIME, krb5Oid,
					GSSCredential.INITIATE_ONLY);
		});
	}
	
	/*
	 * 
	 * @return Returns the GSSCredentials depending of the configured authentication mode.
	 */
	public GSSCredential getCredentials() throws Exception {
		if (isImpersonationAuthMode) {
			return getImpersonationCredentials();
		}
		else {
			return getRunAsCredentials();
		}
	}
}
