// Stand-in for a Kerberos KDC (an Active Directory or MIT KDC): Apache Kerby's in-process SimpleKdcServer on
// loopback (TCP, a free port), with one service principal and its keytab. Starting it writes the krb5.conf
// that points the JDK at it (java.security.krb5.conf).
package kerberos;

import java.io.File;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class KerberosKdc implements AutoCloseable {
    public static final String REALM = "EXAMPLE.COM";

    private final SimpleKdcServer kdc = new SimpleKdcServer();
    private final String principal;
    private final File keytab;

    // Starts the KDC with its files in workDir and exports servicePrincipal's key to workDir/service.keytab.
    public KerberosKdc(File workDir, String servicePrincipal) throws Exception {
        kdc.setWorkDir(workDir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        principal = servicePrincipal + "@" + REALM;
        keytab = new File(workDir, "service.keytab");
        kdc.createAndExportPrincipals(keytab, principal);
    }

    public String getPrincipal() {
        return principal;
    }

    public File getKeytab() {
        return keytab;
    }

    @Override
    public void close() throws Exception {
        kdc.stop();
    }
}
