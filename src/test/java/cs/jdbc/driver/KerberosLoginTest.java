/*
 * Starts an in-process Kerberos KDC with SimpleKdcServer and a StandInServer set up as a Kerberos
 * service. It then logs in through DriverManager as a user whose keys come from a keytab, and
 * checks a query. It retries with a service name the KDC has no principal for and expects an
 * SQLException. Keytabs and the krb5.conf path all live in the temp directory. Principals must be
 * created and exported before the server is configured and started.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Kerberos log-in, with Apache Kerby's SimpleKdcServer as the stand-in for the KDC. */
class KerberosLoginTest {

    @Test
    void logsInWithATicketAndARefusedServicePrincipalFails(@TempDir Path dir) throws Exception {
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        // With UDP off, the KDC listens only on the one TCP port chosen below.
        kdc.setAllowUdp(false);
        // Port 0 makes the OS pick a free port; the socket is closed at once so the KDC can bind
        // that number itself.
        try (ServerSocket free = new ServerSocket(0)) {
            kdc.setKdcTcpPort(free.getLocalPort());
        }
        // init comes after the host, realm and port setters, as it builds the KDC from them; start
        // then begins serving.
        kdc.init();
        kdc.start();
        // The port passed here is 0, and the URL below reads server.getPort() only after start().
        StandInServer server = new StandInServer(0, "stubs/standin/example.sql", null, null, null);
        try {
            File userKeyTab = dir.resolve("admin.keytab").toFile();
            File serviceKeyTab = dir.resolve("composite.keytab").toFile();
            // Neither password is used to log in; each principal signs in from the keytab exported
            // below.
            kdc.createPrincipal("admin@EXAMPLE.COM", "unused-password-1");
            kdc.createPrincipal("composite/localhost@EXAMPLE.COM", "unused-password-2");
            kdc.exportPrincipal("admin@EXAMPLE.COM", userKeyTab);
            kdc.exportPrincipal("composite/localhost@EXAMPLE.COM", serviceKeyTab);
            String krb5Conf = dir.resolve("krb5.conf").toString();
            // The server learns its own service principal and keytab before start(); a client
            // ticket is only accepted for this principal.
            server.setKerberos("composite/localhost@EXAMPLE.COM", serviceKeyTab.toString(), krb5Conf);
            server.start();

            Properties info = new Properties();
            // principal, keyTab, useKeyTab, doNotPrompt and refreshKrb5Config are the option names
            // the JDK's Krb5LoginModule takes.
            info.setProperty("principal", "admin@EXAMPLE.COM");
            info.setProperty("keyTab", userKeyTab.toString());
            info.setProperty("useKeyTab", "true");
            info.setProperty("doNotPrompt", "true");
            info.setProperty("refreshKrb5Config", "true");
            info.setProperty("krb5.conf", krb5Conf);
            // In the host-based form service@host, this names the composite/localhost principal
            // created above.
            info.setProperty("spn", "composite@localhost");
            String url = "jdbc:compositesw:dbapi@localhost:" + server.getPort() + "?domain=composite&dataSource=krb";
            try (Connection conn = DriverManager.getConnection(url, info)) {
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM CUSTOMERS");
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
            }

            // Same URL and properties with only the service name changed; no such principal
            // exists, so getConnection must throw with a non-empty message.
            info.setProperty("spn", "nosuchservice@localhost");
            SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, info));
            assertTrue(refused.getMessage() != null && !refused.getMessage().isEmpty());
        } finally {
            // The server closes before the KDC stops, even when an assertion has failed.
            server.close();
            kdc.stop();
        }
    }
}
