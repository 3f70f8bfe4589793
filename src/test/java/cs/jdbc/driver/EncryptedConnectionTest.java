package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class EncryptedConnectionTest {

    @Test
    void queryRunsOverTls(@TempDir Path dir) throws Exception {
        String keyStore = dir.resolve("server.p12").toString();
        // The JDK's own keytool makes an RSA key pair named for localhost in both CN and SAN,
        // valid two days, in a PKCS12 store; inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "secret1").inheritIO().start();
        // A non-zero exit means no usable key store, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // the client trusts the server's certificate through the usual system properties
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        // These properties are JVM-wide and stay set after this test.
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");

        // The server is built with port 0, and the URLs read getPort() afterwards instead of using
        // a fixed number.
        StandInServer server = new StandInServer(0, "stubs/standin/example.sql", null, keyStore, "secret1");
        server.start();
        try (Connection conn = DriverManager.getConnection("jdbc:compositesw:dbapi@localhost:" + server.getPort()
                + "?domain=composite&dataSource=tls&encrypt=true", "admin", "admin")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM CUSTOMERS ORDER BY ID");
            assertTrue(rs.next());
            assertEquals("Alice Archer", rs.getString(1));
            // The negotiated protocol comes from the SSL session behind the connection's channel,
            // showing the query really went over TLS.
            String protocol = ((CompositeConnection) conn).getChannel().getSSLEngine().getSession().getProtocol();
            assertTrue(protocol.startsWith("TLS"), protocol);
            // the certificate names localhost, not the address the client asked for
            assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:compositesw:dbapi@127.0.0.1:"
                    + server.getPort() + "?domain=composite&dataSource=tls&encrypt=true", "admin", "admin"));
        } finally {
            server.close();
        }
    }
}
