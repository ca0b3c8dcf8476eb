/*
 * Tests integrated Kerberos authentication for the JDBC protocol against a KDC that is started in
 * a temporary directory once for the class. A principal and a keytab are supplied through two
 * system properties, which are cleared after every test. The protocol is expected to log in with
 * them and open its connection inside the resulting Subject. SubjectDriver is registered with
 * DriverManager once; it records that Subject when the connection is made and passes the rest of
 * the URL on to H2.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.auth.KerberosContext;
import com.elverel.util.DataConnectionAttributes;

import java.io.File;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

import kerberos.KerberosKdc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCProtocolKerberosTest {
  /**
   * Names of the system properties that supply the keytab path and the principal to log in as.
   */
  private static final String KEYTAB = "tableau.kerb.runas.service.account.keytab";
  private static final String PRINCIPAL = "tableau.kerb.runas.service.account";

  @TempDir
  static File workDir;
  static KerberosKdc kdc;

  // A driver for jdbc:subject:<h2 url> that records the subject it is called as.
  static class SubjectDriver implements Driver {
    /**
     * The Subject seen by the latest connect call; it is static so the test can read it after the
     * protocol is closed.
     */
    static Subject subject;

    public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
        // Returning null tells DriverManager that this driver does not take the URL, so other
        // drivers are tried.
        return null;
      }
      // Records the Subject the caller is running as when it opens the connection.
      subject = Subject.getSubject(AccessController.getContext());
      // jdbc:subject:jdbc:h2:mem:kerberos loses its prefix and reaches H2 as jdbc:h2:mem:kerberos.
      return DriverManager.getConnection(url.substring("jdbc:subject:".length()));
    }

    public boolean acceptsURL(String url) {
      return url.startsWith("jdbc:subject:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
      return 1;
    }

    public int getMinorVersion() {
      return 0;
    }

    public boolean jdbcCompliant() {
      return false;
    }

    public Logger getParentLogger() {
      return Logger.getGlobal();
    }
  }

  @BeforeAll
  static void startKdc() throws Exception {
    kdc = new KerberosKdc(workDir, "tableau");
    DriverManager.registerDriver(new SubjectDriver());
  }

  @AfterAll
  static void stopKdc() throws Exception {
    kdc.close();
  }

  @AfterEach
  void clearSettings() {
    // Both properties are cleared so the next test starts with neither a keytab nor a principal.
    System.clearProperty(KEYTAB);
    System.clearProperty(PRINCIPAL);
  }

  private static HashMap<String, String> integratedAuthentication() {
    // A fresh mutable HashMap for each caller; the attributes ask for integrated authentication
    // with class h2.
    return new HashMap<String, String>(Map.of(DataConnectionAttributes.ATTR_AUTHENTICATION,
        JDBCProtocolImpl.AUTH_INTEGRATED, DataConnectionAttributes.ATTR_CLASS, "h2"));
  }

  @Test
  void keytabLoginGivesRunAsCredentialsAndConnectsAsTheSubject() throws Exception {
    System.setProperty(PRINCIPAL, kdc.getPrincipal());
    System.setProperty(KEYTAB, kdc.getKeytab().getPath());

    KerberosContext context = new KerberosContext(new Properties(), integratedAuthentication(), false);
    // The keytab login must yield credentials named by the KDC principal.
    assertEquals(kdc.getPrincipal(), context.getCredentials().getName().toString());

    JDBCProtocolImpl protocol = new JDBCProtocolImpl("jdbc:subject:jdbc:h2:mem:kerberos", new HashMap<String, String>(),
        integratedAuthentication(), 1);
    protocol.close();
    // The driver's recorded Subject holds that same principal, so the connection was opened inside
    // the logged-in Subject.
    assertEquals(new KerberosPrincipal(kdc.getPrincipal()),
        SubjectDriver.subject.getPrincipals(KerberosPrincipal.class).iterator().next());
  }

  @Test
  void missingKeytabSettingIsAnError() {
    System.setProperty(PRINCIPAL, kdc.getPrincipal());

    // Only the principal is set, and the error message names the missing keytab setting.
    Exception e = assertThrows(Exception.class, () -> new JDBCProtocolImpl("jdbc:h2:mem:nokeytab",
        new HashMap<String, String>(), integratedAuthentication(), 1));
    assertEquals("Please add the setting native_api.datasource_runas_keytab_path", e.getMessage());
  }
}
