package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Version banner, URL handling, connecting and logging in, and connection control. */
class ConnectionTest {

    private static final String DS = "conn";

    /** The name of the first customer, read through a connection: proves the session runs SQL. */
    private static String firstCustomer(java.sql.Connection c) throws SQLException {
        // The statement and the result set both close when the block ends, even when the assertion
        // fails; assertTrue turns a missing row into a test failure instead of a cursor error on
        // getString.
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT NAME FROM CUSTOMERS WHERE ID = 1")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** What a piece of code prints to System.out. */
    private static String stdout(SqlAction action) throws Exception {
        // The old stream is saved first so the finally block can put it back; otherwise a throwing
        // action would leave every later test printing into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream encodes in UTF-8, the same charset the buffer is decoded with at the end.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so JDBC calls and main can be passed
     * in as lambdas.
     */
    interface SqlAction {
        void run() throws Exception;
    }

    // ---------------------------------------------------------------- version banner

    @Test
    void versionBannerPrintsTheVersionLine() throws Exception {
        // main gets an empty argument array, and only the first line it prints is checked.
        String out = stdout(() -> DriverVersion.main(new String[0]));
        // \R matches any line break and the limit of 2 stops after the first split, so element 0
        // is the first line whatever line separator was printed.
        String first = out.split("\\R", 2)[0];
        assertTrue(first.startsWith("Composite JDBC driver version 8.2.0"), first);
    }

    // ---------------------------------------------------------------- URL handling

    @Test
    void urlPartsAndOptionsAreParsedAndUsed() throws Exception {
        Driver driver = DriverManager.getDriver(StandIn.url(DS, ""));
        // Accepted are the keyed form with host and port and the short "?D?S" form; refused are
        // another subprotocol and a keyed URL that names a domain but no data source.
        assertTrue(driver.acceptsURL("jdbc:compositesw:dbapi@h:1234?domain=D&dataSource=S"));
        assertTrue(driver.acceptsURL("jdbc:compositesw:dbapi@h?D?S"));
        assertFalse(driver.acceptsURL("jdbc:hsqldb:mem:S"));
        assertFalse(driver.acceptsURL("jdbc:compositesw:dbapi@h?domain=D"));

        Map<String, String> info = new HashMap<String, String>();
        // With empty Properties everything comes from the URL: "/u/p" before the @ gives user and
        // password, "h:1234" gives host and port, and the query gives domain and dataSource; the
        // map keys each entry by its property name.
        for (DriverPropertyInfo p : driver.getPropertyInfo(
                "jdbc:compositesw:dbapi/u/p@h:1234?domain=D&dataSource=S", new Properties()))
            info.put(p.name, p.value);
        assertEquals("u", info.get("user"));
        assertEquals("p", info.get("password"));
        assertEquals("h", info.get("host"));
        assertEquals("1234", info.get("port"));
        assertEquals("D", info.get("domain"));
        assertEquals("S", info.get("dataSource"));

        // everything from the URL alone: credentials, address, domain, data source and options
        String url = "jdbc:compositesw:dbapi/admin/admin@localhost:" + StandIn.port()
                + "?domain=composite&dataSource=" + DS + "&requestTimeout=7&fetchRows=3";
        // requestTimeout and fetchRows in the query string become the statement's settings, so it
        // reports a query timeout of 7 and a fetch size of 3.
        try (java.sql.Connection c = DriverManager.getConnection(url);
                Statement st = c.createStatement()) {
            assertEquals(7, st.getQueryTimeout());
            assertEquals(3, st.getFetchSize());
            assertEquals("Alice Archer", firstCustomer(c));
        }
    }

    @Test
    void defaultPortAndDomainAndDataSourceWithoutKeys() throws Exception {
        Driver driver = DriverManager.getDriver(StandIn.url(DS, ""));
        Map<String, String> info = new HashMap<String, String>();
        for (DriverPropertyInfo p : driver.getPropertyInfo("jdbc:compositesw:dbapi@h?domain=D&dataSource=S",
                new Properties()))
            info.put(p.name, p.value);
        // This URL has no ":port" after the host, so the parsed port must come back as 9401.
        assertEquals("9401", info.get("port"));

        // the README's "?D?S" form names the domain and the data source without keys
        String url = "jdbc:compositesw:dbapi@localhost:" + StandIn.port() + "?composite?" + DS;
        // This URL has nothing before the @, so the credentials come from the getConnection
        // arguments.
        try (java.sql.Connection c = DriverManager.getConnection(url, "admin", "admin")) {
            assertEquals("Alice Archer", firstCustomer(c));
        }
        // and so does "?D&S", which acceptsURL takes
        url = "jdbc:compositesw:dbapi@localhost:" + StandIn.port() + "?composite&" + DS;
        try (java.sql.Connection c = DriverManager.getConnection(url, "admin", "admin")) {
            assertEquals("Alice Archer", firstCustomer(c));
        }
    }

    @Test
    void malformedUrlGives1902001() {
        // A port that is not a number must be reported with vendor error code 1902001.
        SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:compositesw:dbapi@localhost:notaport?domain=composite&dataSource=" + DS, "admin", "admin"));
        assertEquals(1902001, ex.getErrorCode());
    }

    // ---------------------------------------------------------------- connect and log in

    @Test
    void logInWithUserAndPassword() throws Exception {
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url(DS, ""), "admin", "admin")) {
            assertEquals("Alice Archer", firstCustomer(c));
        }
    }

    @Test
    void logInWithSessionToken() throws Exception {
        // No user or password is set, so the session token alone has to log in.
        Properties props = new Properties();
        props.setProperty("sessionToken", "guest-token-2");
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url(DS, ""), props)) {
            assertEquals("Alice Archer", firstCustomer(c));
        }

        // The same Properties object is reused with a token the server does not know, and the
        // error must say so.
        props.setProperty("sessionToken", "no-such-token");
        SQLException ex = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url(DS, ""), props));
        assertTrue(ex.getMessage().contains("unknown session token"), ex.getMessage());
    }

    @Test
    void wrongPasswordAndUnknownHostAreRefused() {
        // The message must name the user and give the reason, in the exact wording checked below.
        SQLException wrong = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url(DS, ""), "admin", "not-the-password"));
        assertTrue(wrong.getMessage().contains("Login failed: wrong password for user \"admin\""),
                wrong.getMessage());

        // The .invalid top-level domain is reserved and does not resolve, so this exercises the
        // unreachable-host path, pinned to error code 1900113.
        SQLException unknown = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:compositesw:dbapi@no-such-host.invalid:9401?domain=composite&dataSource=" + DS,
                "admin", "admin"));
        assertEquals(1900113, unknown.getErrorCode());
    }

    // ---------------------------------------------------------------- connection control

    @Test
    void connectionControlReachesTheServer() throws Exception {
        try (java.sql.Connection c = StandIn.connect(DS, "")) {
            ((CompositeConnection) c).ping();
            assertTrue(c.isValid(5));
        }
    }

    @Test
    void networkTimeoutIsSetAndReadInMilliseconds() throws Exception {
        try (java.sql.Connection c = StandIn.connect(DS, "")) {
            // Runnable::run is an executor that runs tasks on the calling thread; the timeout is
            // set and read back in milliseconds, so 3000 means three seconds.
            c.setNetworkTimeout(Runnable::run, 3000);
            assertEquals(3000, c.getNetworkTimeout());
        }
    }

    @Test
    void traceLevelChangesWhatTheConnectionTraces() throws Exception {
        try (java.sql.Connection c = StandIn.connect(DS, "")) {
            Connection cc = (Connection) c;
            // At DEBUG the createStatement call appears on System.out; after switching to OFF the
            // same call prints nothing with that name, and getTraceLevel reports each level as a
            // lower-case word.
            cc.setTraceLevel(Connection.DEBUG);
            assertEquals("debug", cc.getTraceLevel());
            assertTrue(stdout(() -> c.createStatement().close()).contains("createStatement"));

            cc.setTraceLevel(Connection.OFF);
            assertEquals("off", cc.getTraceLevel());
            assertFalse(stdout(() -> c.createStatement().close()).contains("createStatement"));
        }
    }

    @Test
    void dataSourceCredentialsChangeTheDatabaseUser() throws Exception {
        // Setting CITY to itself changes no data but still needs write privilege, and because one
        // row has ID 1 a successful run returns a count of 1.
        String update = "UPDATE CUSTOMERS SET CITY = CITY WHERE ID = 1";
        try (java.sql.Connection c = StandIn.connect(DS, "");
                Statement st = c.createStatement()) {
            CompositeConnection cc = (CompositeConnection) c;
            // Switching the data source to the GUEST login makes the update fail with a privilege
            // error, while a SELECT on the same connection still works.
            cc.setDataSourceCredentials(DS, "GUEST", "guest");
            SQLException refused = assertThrows(SQLException.class, () -> st.executeUpdate(update));
            assertTrue(refused.getMessage().contains("privilege"), refused.getMessage());
            assertEquals("Alice Archer", firstCustomer(c));

            // Clearing every override puts the connection back on its own login, so the same
            // update succeeds again through a fresh statement.
            cc.clearAllDataSourceCredentials();
            try (Statement st2 = c.createStatement()) {
                assertEquals(1, st2.executeUpdate(update));
            }
        }
    }

    @Test
    void useAfterCloseGivesTheClosedConnectionError() throws Exception {
        // Not opened in try-with-resources because the test has to use the connection after
        // closing it.
        java.sql.Connection c = StandIn.connect(DS, "");
        c.close();
        assertTrue(c.isClosed());
        // Once closed, isValid returns false rather than throwing, while createStatement throws
        // with the closed-connection message.
        assertFalse(c.isValid(5));
        SQLException ex = assertThrows(SQLException.class, c::createStatement);
        assertTrue(ex.getMessage().startsWith("An operation is being attempted on a closed connection."),
                ex.getMessage());
    }
}
