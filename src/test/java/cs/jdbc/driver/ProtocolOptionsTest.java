/*
 * Opens connections through StandIn.connect with different option strings. Each test checks that
 * an option changes what it should, while queries, prepared statements and ORDERS_OF calls still
 * return the same data. checkQueryPreparedAndCall is the shared workload. It runs once with rows
 * flooding in with execute replies and once with rows fetched by separate requests, both with all
 * codec flags on. The other tests compare a connection with one option against a plain one,
 * reading values, object types, calendar getters, error codes or a trace file. DroppingProxy sits
 * between driver and server so a test can cut the TCP connections.
 */
package cs.jdbc.driver;

import static cs.jdbc.driver.StandIn.ints;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cs.jdbc.driver.protocol.TimestampImpl;

/** Protocol options: each option does what its name says, and queries, prepared statements and calls still work with it. */
class ProtocolOptionsTest {

    /**
     * Data source name every connection in this class opens.
     */
    private static final String DS = "opts";

    /**
     * Options are written as '&name=value' pairs joined into one string, the same form each
     * options argument below takes.
     */
    private static final String ALL_CODEC_FLAGS = "&useBytesDecimal=true&useDecimalLong=true&stripTrailingZeros=true"
            + "&terminateUTF=true&enableRow2=true&stripDuplicates=true&enableNanosecond=true&stringDateDecoding=true"
            + "&prepareOptimization=true";

    /**
     * compareTo ignores scale, so 2.50 and 2.5 count as equal; this is used wherever
     * stripTrailingZeros may change the scale.
     */
    private static void assertNumber(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " vs " + actual);
    }

    /** A query, a prepared statement and a call in short, with values that every codec flag touches. */
    private static void checkQueryPreparedAndCall(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT ORDER_ID, CUSTOMER_ID, QUANTITY, PRICE, PRODUCT, ORDER_DATE, CREATED"
                    + " FROM ORDERS ORDER BY ORDER_ID")) {
                // CUSTOMER_ID repeats from row to row (stripDuplicates); several parts of fetchRows=2 (flood)
                int[] customers = { 1, 1, 2, 2 };
                // Order 4 has no product, so getString must give null, not an empty string.
                String[] products = { "Widget", "Gadget", "Gizmo", null };
                // Exactly four rows in ORDER_ID order; with fetchRows=2 they arrive in two parts
                // of two.
                for (int i = 0; i < 4; i++) {
                    assertTrue(rs.next());
                    assertEquals(i + 1, rs.getInt(1));
                    assertEquals(customers[i], rs.getInt(2));
                    assertEquals(products[i], rs.getString(5));
                }
                assertFalse(rs.next());
            }
            try (ResultSet rs = st.executeQuery("SELECT QUANTITY, PRICE, ORDER_DATE, CREATED FROM ORDERS WHERE ORDER_ID = 2")) {
                assertTrue(rs.next());
                // Ten billion exceeds the int range, so the quantity has to come through as a
                // long.
                assertEquals(10_000_000_000L, rs.getLong(1));
                assertNumber("2.50", rs.getBigDecimal(2));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(3));
                // The .999 milliseconds must not round up into the next second.
                assertEquals(Timestamp.valueOf("2024-02-29 23:59:59.999"), rs.getTimestamp(4));
            }
            try (ResultSet rs = st.executeQuery("SELECT NAME FROM CUSTOMERS ORDER BY ID")) {
                List<String> names = new ArrayList<>();
                while (rs.next())
                    names.add(rs.getString(1));
                // The accented name checks multi-byte UTF-8 text in result rows.
                assertEquals(Arrays.asList("Alice Archer", "Bob Baker", "Chloé Cooper"), names);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT N FROM NUMBERS WHERE N BETWEEN ? AND ? ORDER BY N")) {
            ps.setInt(1, 3);
            ps.setInt(2, 7);
            // BETWEEN is inclusive, so 3 to 7 gives five values.
            assertEquals(Arrays.asList(3, 4, 5, 6, 7), ints(ps.executeQuery()));
        }
        // DECIMAL(30,2) holds 22 digits, more than a long's 19, so the first value cannot be
        // carried as a scaled long; TIMESTAMP(9) keeps nanoseconds.
        try (PreparedStatement ps = c.prepareStatement("SELECT CAST(? AS DECIMAL(30,2)), CAST(? AS DECIMAL(10,2)),"
                + " CAST(? AS TIMESTAMP(9)), CAST(? AS VARCHAR(20)) FROM CUSTOMERS WHERE ID = 1")) {
            Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09.123456789");
            ps.setBigDecimal(1, new BigDecimal("12345678901234567890.12"));
            ps.setBigDecimal(2, new BigDecimal("-3.10"));
            ps.setTimestamp(3, ts);
            ps.setString(4, "Grüße");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertNumber("12345678901234567890.12", rs.getBigDecimal(1));
                // Compared by value, as -3.10 may come back as -3.1 when trailing zeros are
                // stripped.
                assertNumber("-3.1", rs.getBigDecimal(2));
                assertEquals(ts, rs.getTimestamp(3));
                assertEquals("Grüße", rs.getString(4));
            }
        }
        try (PreparedStatement ps = c.prepareStatement("UPDATE NUMBERS SET LABEL = LABEL WHERE N <= ?")) {
            ps.setInt(1, 3);
            // LABEL = LABEL changes nothing, but rows 1, 2 and 3 still count as updated.
            assertEquals(3, ps.executeUpdate());
        }
        try (CallableStatement cs = c.prepareCall("{call ORDERS_OF(?, ?)}")) {
            cs.setInt(1, 1);
            cs.registerOutParameter(2, Types.DECIMAL);
            assertTrue(cs.execute());
            // A total above the int range with two decimals, read through the out parameter.
            assertNumber("25000000059.97", cs.getBigDecimal(2));
            ResultSet rs = cs.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertNumber("19.99", rs.getBigDecimal(4));
            assertTrue(rs.next());
            // The second order's price, 2.50, compared by value.
            assertNumber("2.5", rs.getBigDecimal(4));
            assertFalse(rs.next());
        }
    }

    @Test
    void queriesAndCallsGiveTheRightResultsWithEveryCodecFlagOn() throws SQLException {
        // rows flooding in with the execute replies (execplan2 for prepared statements)
        try (Connection c = StandIn.connect(DS, ALL_CODEC_FLAGS + "&fastExec=true&enableFlood=true&fetchRows=2")) {
            checkQueryPreparedAndCall(c);
        }
        // rows fetched by getrows; prepared statements sent as SQL text (prepareOptimization agreed)
        try (Connection c = StandIn.connect(DS, ALL_CODEC_FLAGS + "&fetchRows=2")) {
            checkQueryPreparedAndCall(c);
        }
    }

    @Test
    void stripTrailingZerosAndEnableNanosecondShowInTheValues() throws SQLException {
        String sql = "SELECT PRICE, TIMESTAMP '2024-01-01 10:00:00.123456789', CAST(? AS TIMESTAMP(9))"
                + " FROM ORDERS WHERE ORDER_ID = 2";
        Timestamp sent = Timestamp.valueOf("2024-01-01 10:00:00.987654321");
        try (Connection plain = StandIn.connect(DS, "");
                Connection flagged = StandIn.connect(DS, "&stripTrailingZeros=true&enableNanosecond=true")) {
            // Index 0 is the plain connection, index 1 the flagged one. Plain keeps scale 2 (2.50)
            // and milliseconds only: 123_456_789 ns becomes 123_000_000. The flagged one strips to
            // 2.5 and keeps all nine digits, both for the literal and for the value sent.
            String[] prices = { "2.50", "2.5" };
            int[][] nanos = { { 123_000_000, 987_000_000 }, { 123_456_789, 987_654_321 } };
            Connection[] connections = { plain, flagged };
            for (int i = 0; i < 2; i++) {
                try (PreparedStatement ps = connections[i].prepareStatement(sql)) {
                    ps.setTimestamp(1, sent);
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals(prices[i], rs.getBigDecimal(1).toPlainString());
                        assertEquals(nanos[i][0], rs.getTimestamp(2).getNanos());
                        assertEquals(nanos[i][1], rs.getTimestamp(3).getNanos());
                    }
                }
            }
        }
    }

    @Test
    void fastExecAndFloodDeliverEveryRowInParts() throws SQLException {
        String five = "SELECT N FROM NUMBERS WHERE N <= 5 ORDER BY N";
        try (Connection fast = StandIn.connect(DS, "&fastExec=true&fetchRows=2");
                Statement st = fast.createStatement()) {
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), ints(st.executeQuery(five)));
            // An empty result and a zero update count must also work with fastExec.
            assertEquals(Arrays.asList(), ints(st.executeQuery("SELECT N FROM NUMBERS WHERE N < 0")));
            assertEquals(0, st.executeUpdate("UPDATE NUMBERS SET LABEL = LABEL WHERE N < 0"));
        }
        try (Connection flood = StandIn.connect(DS, "&enableFlood=true&fetchRows=2");
                Statement st = flood.createStatement()) {
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), ints(st.executeQuery(five)));
            // a flooding result set closed early: the connection goes on with the right rows
            ResultSet rs = st.executeQuery("SELECT N FROM NUMBERS ORDER BY N");
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertTrue(rs.next());
            // Closed after three of the rows; the next query must return its own rows 1 to 5, not
            // rows left over from this one.
            rs.close();
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), ints(st.executeQuery(five)));
        }
    }

    @Test
    void closingAConnectionWithAPartlyReadFloodResultSetReturnsAtOnce() throws SQLException {
        // With fetchRows=10 and only one row read, most of the flood is still unread when close is
        // called.
        Connection c = StandIn.connect(DS, "&enableFlood=true&fetchRows=10");
        ResultSet rs = c.createStatement().executeQuery("SELECT N FROM NUMBERS ORDER BY N");
        assertTrue(rs.next());
        // Runs close in another thread and fails if it takes more than 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), c::close);
        assertTrue(c.isClosed());
    }

    @Test
    void enableCISTimestampGivesTimestampImpl() throws SQLException {
        String sql = "SELECT CREATED FROM ORDERS WHERE ORDER_ID = 1";
        Timestamp created = Timestamp.valueOf("2024-01-15 09:30:12.345");
        try (Connection cis = StandIn.connect(DS, "&enableCISTimestamp=true");
                Connection plain = StandIn.connect(DS, "");
                ResultSet rs = cis.createStatement().executeQuery(sql);
                ResultSet plainRs = plain.createStatement().executeQuery(sql)) {
            assertTrue(rs.next());
            // Only with enableCISTimestamp does getObject return a TimestampImpl; getTimestamp
            // gives the same value either way.
            assertInstanceOf(TimestampImpl.class, rs.getObject(1));
            assertEquals(created, rs.getTimestamp(1));
            assertTrue(plainRs.next());
            assertFalse(plainRs.getObject(1) instanceof TimestampImpl);
            assertEquals(created, plainRs.getTimestamp(1));
        }
    }

    @Test
    void convertToLocalTimezoneChangesTheCalendarGetters() throws SQLException {
        // The calendar's zone is the local raw offset plus five hours, in milliseconds. For
        // example, local UTC+1 gives 3,600,000 + 18,000,000 = 21,600,000, which is UTC+6.
        int local = TimeZone.getDefault().getRawOffset();
        int offset = local + 5 * 3600_000;
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(offset, "five hours east"));
        Timestamp created = Timestamp.valueOf("2024-01-15 09:30:12.345");
        String sql = "SELECT CREATED FROM ORDERS WHERE ORDER_ID = 1";
        try (Connection plain = StandIn.connect(DS, "");
                Connection converting = StandIn.connect(DS, "&convertToLocalTimezone=true");
                ResultSet plainRs = plain.createStatement().executeQuery(sql);
                ResultSet rs = converting.createStatement().executeQuery(sql)) {
            assertTrue(plainRs.next());
            assertTrue(rs.next());
            // JDBC: the value's wall-clock time read in the calendar's zone
            long inCalendarZone = LocalDateTime.of(2024, 1, 15, 9, 30, 12, 345_000_000)
                    .toInstant(ZoneOffset.ofTotalSeconds(offset / 1000)).toEpochMilli();
            assertEquals(inCalendarZone, plainRs.getTimestamp(1, cal).getTime());
            // convertToLocalTimezone: shifted by the calendar's offset from the local one
            assertEquals(created.getTime() + (offset - local), rs.getTimestamp(1, cal).getTime());
            // Without a calendar the option leaves the value as it was.
            assertEquals(created, rs.getTimestamp(1));
        }
    }

    @Test
    void unsupportedModeFailsOrStaysSilent() throws SQLException {
        try (Connection byDefault = StandIn.connect(DS, "");
                Connection fail = StandIn.connect(DS, "&unsupportedMode=fail");
                Connection silent = StandIn.connect(DS, "&unsupportedMode=silent")) {
            // The default connection behaves like unsupportedMode=fail.
            for (Connection c : new Connection[] { byDefault, fail }) {
                Statement st = c.createStatement();
                SQLException ex = assertThrows(SQLException.class, () -> st.setEscapeProcessing(true));
                assertEquals(1947005, ex.getErrorCode());
            }
            Statement st = silent.createStatement();
            // With silent, the call is ignored and the statement stays usable for a query.
            assertDoesNotThrow(() -> st.setEscapeProcessing(true));
            assertEquals(Arrays.asList(1), ints(st.executeQuery("SELECT ID FROM CUSTOMERS WHERE ID = 1")));
        }
    }

    @Test
    void registerOutputCursorsMakesTheCursorAnOutputParameter() throws SQLException {
        String call = "{call ORDERS_OF(?, ?)}";
        try (Connection registering = StandIn.connect(DS, "&registerOutputCursors=true");
                Connection plain = StandIn.connect(DS, "");
                CallableStatement cs = registering.prepareCall(call);
                CallableStatement plainCs = plain.prepareCall(call)) {
            for (CallableStatement s : new CallableStatement[] { cs, plainCs }) {
                s.setInt(1, 2);
                s.registerOutParameter(2, Types.DECIMAL);
                assertTrue(s.execute());
            }
            // With registerOutputCursors the cursor is also readable as an output named cursor1,
            // and it is the same object getResultSet returns.
            ResultSet cursor = (ResultSet) cs.getObject("cursor1");
            assertSame(cursor, cs.getResultSet());
            assertEquals(Arrays.asList(3, 4), ints(cursor));
            assertNumber("1234.56", cs.getBigDecimal(2));

            // The plain connection has no such output, giving the same code as an unknown
            // parameter name; its cursor still comes through getResultSet.
            SQLException ex = assertThrows(SQLException.class, () -> plainCs.getObject("cursor1"));
            assertEquals(1902518, ex.getErrorCode());
            assertEquals(Arrays.asList(3, 4), ints(plainCs.getResultSet()));
        }
    }

    @Test
    void noMetadataLeavesCursorMetadataUntilAskedFor(@TempDir Path dir) throws Exception {
        Path trace = dir.resolve("trace.log");
        // A debug trace written to the file records each request, so the test can see whether
        // metadata was asked for.
        try (Connection c = StandIn.connect(DS, "&noMetadata=true&traceLevel=debug&traceFile=" + trace);
                CallableStatement cs = c.prepareCall("{call ORDERS_OF(?, ?)}")) {
            cs.setInt(1, 1);
            cs.registerOutParameter(2, Types.DECIMAL);
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // Checked between the reads of column 1 and column 2: reading by index has not yet
            // caused any getmetadata request to be traced.
            assertFalse(new String(Files.readAllBytes(trace), StandardCharsets.UTF_8).contains("request(getmetadata"));
            assertEquals("Widget", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
        }
    }

    @Test
    void traceOptionsWriteTheTrace(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("debug.log");
        Path folder = Files.createDirectory(dir.resolve("folder"));
        Path quiet = dir.resolve("error.log");
        String sql = "SELECT ID FROM CUSTOMERS WHERE ID = 2";
        // Three runs: debug to a file, debug to a folder, and error level to a file.
        for (String options : new String[] { "&traceLevel=debug&traceFile=" + file,
                "&traceLevel=debug&traceFolder=" + folder, "&traceLevel=error&traceFile=" + quiet }) {
            try (Connection c = StandIn.connect(DS, options)) {
                assertEquals(Arrays.asList(2), ints(c.createStatement().executeQuery(sql)));
            }
        }
        String debug = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        assertTrue(debug.contains("DEBUG") && debug.contains(sql), debug);
        // With traceFolder the trace goes to CsJdbcDebug.txt inside that folder.
        String inFolder = new String(Files.readAllBytes(folder.resolve("CsJdbcDebug.txt")), StandardCharsets.UTF_8);
        assertTrue(inFolder.contains(sql), inFolder);
        // At error level the file either does not exist or holds no DEBUG lines.
        assertFalse(Files.exists(quiet) && new String(Files.readAllBytes(quiet), StandardCharsets.UTF_8).contains("DEBUG"));
    }

    @Test
    void enableReconnectOnErrorOpensALostConnectionAgain() throws Exception {
        String sql = "SELECT ID FROM CUSTOMERS WHERE ID = 3";
        try (DroppingProxy proxy = new DroppingProxy(StandIn.port())) {
            String url = "jdbc:compositesw:dbapi@127.0.0.1:" + proxy.port() + "?domain=composite&dataSource=" + DS;
            try (Connection reconnecting = DriverManager.getConnection(url + "&enableReconnectOnError=true", "admin", "admin");
                    Connection plain = DriverManager.getConnection(url, "admin", "admin")) {
                assertEquals(Arrays.asList(3), ints(reconnecting.createStatement().executeQuery(sql)));
                assertEquals(Arrays.asList(3), ints(plain.createStatement().executeQuery(sql)));
                // Cuts both connections at once; the proxy keeps accepting new ones afterwards.
                proxy.drop();
                Thread.sleep(500); // the driver sees the end of the stream

                // The reconnecting connection opens again through the proxy, while the plain one
                // only throws.
                assertEquals(Arrays.asList(3), ints(reconnecting.createStatement().executeQuery(sql)));
                assertThrows(SQLException.class, () -> plain.createStatement().executeQuery(sql));
            }
        }
    }

    /** A TCP proxy to the stand-in whose open connections can be cut. */
    static final class DroppingProxy implements AutoCloseable {
        /**
         * Bound to loopback on a free port with a backlog of 50. As a field initializer it runs
         * before the constructor body, so the accept thread always sees it; an IOException from it
         * leaves the constructor, which declares that exception.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * The accept thread adds sockets while drop iterates from the test thread; a copy-on-write
         * list iterates over a snapshot, so neither side gets a ConcurrentModificationException.
         */
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        DroppingProxy(int targetPort) throws IOException {
            // The accept loop runs on its own daemon thread. Each client gets a fresh upstream
            // socket and two pumps, one for each direction.
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), targetPort);
                        sockets.add(client);
                        sockets.add(upstream);
                        daemon(() -> pump(client, upstream));
                        daemon(() -> pump(upstream, client));
                    } catch (IOException ex) {
                        // accept throws once close() has closed the server socket, which ends the
                        // loop.
                        return;
                    }
                }
            });
        }

        int port() {
            return server.getLocalPort();
        }

        void drop() {
            // Closing the sockets makes both pumps of each pair fail and exit; the server socket
            // stays open, so later clients still connect.
            for (Socket s : sockets)
                closeQuietly(s);
            sockets.clear();
        }

        @Override
        public void close() throws IOException {
            // Closing the server first stops new sockets being added after drop has cleared the
            // list.
            server.close();
            drop();
        }

        private static void daemon(Runnable r) {
            // Daemon threads cannot keep the JVM alive if a pump or the accept loop never ends.
            Thread t = new Thread(r, "dropping-proxy");
            t.setDaemon(true);
            t.start();
        }

        private static void pump(Socket from, Socket to) {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                // flushed at once, so a reply reaches the driver without waiting for more bytes.
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ex) {
                // cut
            } finally {
                // Closing both ends also makes the opposite pump fail, so the end of either
                // direction tears down the whole pair.
                closeQuietly(from);
                closeQuietly(to);
            }
        }

        private static void closeQuietly(Socket s) {
            try {
                s.close();
            } catch (IOException ex) {
                // closed anyway
            }
        }
    }
}
