/*
 * Exercises the JDBC driver end to end through one connection that StandIn.connect opens for the
 * "query" data source. It covers typed rows, result-set metadata, nulls and column lookup, fetch
 * size and row limits, update counts, refused statement kinds, and Blob and Clob columns and
 * parameters. The connection is opened once before all tests and closed after them, so every test
 * shares it and whatever server-side state the others leave. The expected values assume the fixed
 * rows of ORDERS, CUSTOMERS and NUMBERS that the server loads. Tests that create Q_ITEMS or Q_LOBS
 * drop them as their last step, which runs only when every assertion before it passed.
 */
package cs.jdbc.driver;

import static cs.jdbc.driver.StandIn.ints;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;

/** Queries, updates and large objects, through DriverManager against the stand-in. */
class QueryAndUpdateTest {

    /**
     * The bytes expected in the PHOTO column of order 1. The query and Blob tests compare them
     * whole, and the Blob test also reads the slice that starts at 1-based position 3 with length
     * 2.
     */
    private static final byte[] PHOTO_1 = { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0x00, (byte) 0xFF };

    private static Connection conn;

    @BeforeAll
    static void connect() throws SQLException {
        // The empty options string adds nothing after the dataSource parameter in the URL that
        // StandIn builds.
        conn = StandIn.connect("query", "");
    }

    @AfterAll
    static void close() throws SQLException {
        // If connect threw, conn is still null, and this guard keeps close from adding a
        // NullPointerException on top of that failure.
        if (conn != null)
            conn.close();
    }

    // ------------------------------------------------------------------ query

    @Test
    void queryReturnsRowsOfManyTypes() throws SQLException {
        // Both rows are read in ORDER_ID order. The second row tests the edges of several types: a
        // quantity above the int range, a leap day, the last second of a day and a .999 fraction
        // of a second.
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT ORDER_ID, CUSTOMER_ID, QUANTITY, PRICE, PRODUCT, ORDER_DATE,"
                        + " ORDER_TIME, CREATED, SHIPPED, WEIGHT, PRIORITY, LINES, PHOTO FROM ORDERS"
                        + " WHERE ORDER_ID IN (1, 2) ORDER BY ORDER_ID")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // getObject is cast to Number rather than compared with an Integer, so the check
            // passes whatever numeric class the driver returns.
            assertEquals(1, ((Number) rs.getObject(2)).intValue());
            assertEquals(3L, rs.getLong(3));
            // BigDecimal.equals also compares scale, so 19.99 must come back with scale 2, not as
            // 19.990.
            assertEquals(new BigDecimal("19.99"), rs.getBigDecimal(4));
            assertEquals("Widget", rs.getString(5));
            assertEquals(Date.valueOf("2024-01-15"), rs.getDate(6));
            assertEquals(Time.valueOf("09:30:00"), rs.getTime(7));
            assertEquals(Timestamp.valueOf("2024-01-15 09:30:12.345"), rs.getTimestamp(8));
            assertTrue(rs.getBoolean(9));
            assertEquals(1.25, rs.getDouble(10));
            assertEquals(1, rs.getByte(11));
            assertEquals(2, rs.getShort(12));
            assertArrayEquals(PHOTO_1, rs.getBytes(13));

            assertTrue(rs.next());
            // 10_000_000_000 is above Integer.MAX_VALUE (2_147_483_647), so this fails if the
            // value passes through an int anywhere on its way.
            assertEquals(10_000_000_000L, rs.getLong(3));
            // toPlainString keeps the trailing zero. "2.50" shows that the scale of 2 survived,
            // where a value of 2.5 with scale 1 would print "2.5".
            assertEquals("2.50", rs.getBigDecimal(4).toPlainString());
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(6));
            assertEquals(Time.valueOf("23:59:59"), rs.getTime(7));
            assertEquals(Timestamp.valueOf("2024-02-29 23:59:59.999"), rs.getTimestamp(8));
            assertFalse(rs.getBoolean(9));
            // The IN list matches exactly two rows, so a third next() returns false.
            assertFalse(rs.next());
        }
    }

    @Test
    void resultSetMetadataDescribesTheColumns() throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM ORDERS")) {
            ResultSetMetaData md = rs.getMetaData();
            // SELECT * gives the columns in table order, which puts PHOTO and NOTES between
            // CREATED and SHIPPED, unlike the explicit list in the query test.
            assertEquals(14, md.getColumnCount());
            String[] names = { "ORDER_ID", "CUSTOMER_ID", "QUANTITY", "PRICE", "PRODUCT", "ORDER_DATE", "ORDER_TIME",
                    "CREATED", "PHOTO", "NOTES", "SHIPPED", "WEIGHT", "PRIORITY", "LINES" };
            int[] types = { Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.VARCHAR, Types.DATE,
                    Types.TIME, Types.TIMESTAMP, Types.BLOB, Types.CLOB, Types.BOOLEAN, Types.DOUBLE, Types.TINYINT,
                    Types.SMALLINT };
            String[] typeNames = { "INTEGER", "INTEGER", "BIGINT", "DECIMAL", "VARCHAR", "DATE", "TIME", "TIMESTAMP",
                    "BLOB", "CLOB", "BOOLEAN", "DOUBLE", "TINYINT", "SMALLINT" };
            for (int i = 1; i <= names.length; i++) {
                assertEquals(names[i - 1], md.getColumnName(i));
                // The column name is the assertion message, so a failure names the column whose
                // type or type name differs.
                assertEquals(types[i - 1], md.getColumnType(i), names[i - 1]);
                assertEquals(typeNames[i - 1], md.getColumnTypeName(i), names[i - 1]);
            }
            // Column 4 is PRICE, which has precision 10 and scale 2. That scale is why 19.99 and
            // 2.50 both carry two decimals.
            assertEquals(10, md.getPrecision(4));
            assertEquals(2, md.getScale(4));
        }
    }

    @Test
    void nullsAndColumnLookup() throws SQLException {
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT ORDER_ID, QUANTITY, PRODUCT, PRICE AS COST, CREATED"
                        + " FROM ORDERS WHERE ORDER_ID = 4")) {
            assertTrue(rs.next());
            // getLong returns 0 for SQL NULL, so only wasNull tells a null QUANTITY from a real
            // zero. wasNull reports on the last getter called, so the getInt on a non-null column
            // resets it to false.
            assertEquals(0L, rs.getLong(2));
            assertTrue(rs.wasNull());
            assertEquals(4, rs.getInt(1));
            assertFalse(rs.wasNull());
            assertNull(rs.getString(3));
            assertTrue(rs.wasNull());
            assertNull(rs.getBigDecimal(4));
            // The object getters return null for SQL NULL rather than a default value. wasNull is
            // still true after a getter that returned an object.
            assertNull(rs.getTimestamp(5));
            assertTrue(rs.wasNull());

            // by name: exact, in any case, by alias, unknown
            assertEquals(2, rs.findColumn("QUANTITY"));
            assertEquals(3, rs.findColumn("product"));
            assertEquals(4, rs.findColumn("COST"));
            // A missing name throws instead of returning a sentinel index, and the test expects
            // the driver's error code 1903521 on the exception.
            SQLException unknown = assertThrows(SQLException.class, () -> rs.findColumn("NO_SUCH_COLUMN"));
            assertEquals(1903521, unknown.getErrorCode());
        }
        // two columns of one name: the first is found
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT A.ID, B.ID FROM CUSTOMERS A, CUSTOMERS B WHERE A.ID = 1 AND B.ID = 2")) {
            // A.ID and B.ID both carry the label ID, and the expected 1 is the leftmost of the
            // two.
            assertEquals(1, rs.findColumn("ID"));
        }
    }

    @Test
    void fetchSizeBatchesAndMaxRows() throws SQLException {
        try (Statement st = conn.createStatement(); Statement other = conn.createStatement()) {
            st.setFetchSize(1);
            // With a fetch size of 1 the five rows come in separate fetches, so the list shows
            // that none is lost or repeated between them. The second query covers an empty result.
            // ints closes each result set after reading it.
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), ints(st.executeQuery("SELECT N FROM NUMBERS WHERE N <= 5 ORDER BY N")));
            assertEquals(Arrays.asList(), ints(st.executeQuery("SELECT N FROM NUMBERS WHERE N < 0")));

            // two result sets open at once on one connection, one batch each at a time
            other.setFetchSize(1);
            ResultSet numbers = st.executeQuery("SELECT N FROM NUMBERS WHERE N <= 3 ORDER BY N");
            ResultSet customers = other.executeQuery("SELECT ID FROM CUSTOMERS ORDER BY ID DESC");
            List<Integer> interleaved = new ArrayList<>();
            // The non-short-circuit & advances both cursors on every pass; with && a false
            // numbers.next() would leave customers unmoved. Each side yields three rows here,
            // giving the pairs 1,3 then 2,2 then 3,1.
            while (numbers.next() & customers.next()) {
                interleaved.add(numbers.getInt(1));
                interleaved.add(customers.getInt(1));
            }
            assertEquals(Arrays.asList(1, 3, 2, 2, 3, 1), interleaved);

            // setMaxRows(2) cuts the ordered query of all NUMBERS down to its first two rows.
            st.setMaxRows(2);
            ResultSet limited = st.executeQuery("SELECT N FROM NUMBERS ORDER BY N");
            // numbers.isClosed() is read right after the new executeQuery on st and before ints
            // touches anything, so the check is about executeQuery itself. numbers and customers
            // are not closed explicitly; they close with st and other when the try ends.
            boolean previousClosed = numbers.isClosed();
            assertEquals(Arrays.asList(1, 2), ints(limited));
            assertTrue(previousClosed, "re-executing the statement closes its previous result set");
        }
    }

    @Test
    void badSqlCarriesTheServersMessage() throws SQLException {
        try (Statement st = conn.createStatement()) {
            // The assertion matches a fragment of the server's own text, so the driver has to
            // carry the server's message in the SQLException.
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELECT NO_SUCH_COLUMN FROM ORDERS"));
            // HSQLDB: "user lacks privilege or object not found: NO_SUCH_COLUMN"
            assertTrue(ex.getMessage().contains("object not found: NO_SUCH_COLUMN"), ex.getMessage());
        }
    }

    // ------------------------------------------------------------------ update

    @Test
    void updatesReturnTheirCounts() throws SQLException {
        try (Statement st = conn.createStatement()) {
            // DDL reports a count of 0, and the multi-row VALUES insert reports 3.
            assertEquals(0, st.executeUpdate("CREATE TABLE Q_ITEMS (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))"));
            assertEquals(3, st.executeUpdate("INSERT INTO Q_ITEMS VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
            // execute returns false when the first result is an update count. The count, 2 for IDs
            // 2 and 3, is then read from getUpdateCount, and getResultSet is null.
            assertFalse(st.execute("UPDATE Q_ITEMS SET NAME = 'x' WHERE ID >= 2"));
            assertEquals(2, st.getUpdateCount());
            assertNull(st.getResultSet());
            // A DELETE that matches no row returns 0 and does not throw.
            assertEquals(0, st.executeUpdate("DELETE FROM Q_ITEMS WHERE ID = 99"));
            assertEquals(1, st.executeUpdate("DELETE FROM Q_ITEMS WHERE ID = 1"));

            // For a query, execute returns true and getUpdateCount is -1. After ID 1 is deleted,
            // rows 2 and 3 still have NAME 'x', so the count is 2.
            assertTrue(st.execute("SELECT COUNT(*) FROM Q_ITEMS WHERE NAME = 'x'"));
            assertEquals(-1, st.getUpdateCount());
            assertEquals(Arrays.asList(2), ints(st.getResultSet()));
            assertEquals(0, st.executeUpdate("DROP TABLE Q_ITEMS"));
        }
    }

    @Test
    void theWrongExecuteForTheStatementIsRefused() throws SQLException {
        try (Statement st = conn.createStatement()) {
            // executeQuery given an UPDATE and executeUpdate given a SELECT both throw. Each
            // refusal has its own error code, which the test checks.
            SQLException update = assertThrows(SQLException.class,
                    () -> st.executeQuery("UPDATE CUSTOMERS SET CITY = CITY WHERE ID = 1"));
            assertEquals(1902512, update.getErrorCode());
            SQLException query = assertThrows(SQLException.class, () -> st.executeUpdate("SELECT ID FROM CUSTOMERS"));
            assertEquals(1902513, query.getErrorCode());
        }
    }

    // ------------------------------------------------------------------ large objects

    @Test
    void lobColumnsComeBackAsBlobAndClob() throws Exception {
        // Row 1 has both LOBs and row 3 has both null, which the second half of the test checks.
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT PHOTO, NOTES FROM ORDERS WHERE ORDER_ID IN (1, 3) ORDER BY ORDER_ID")) {
            assertTrue(rs.next());
            Blob blob = rs.getBlob(1);
            // The driver returns its own BlobImpl and ClobImpl, the same classes WireCodecTest
            // sends over the wire.
            assertInstanceOf(BlobImpl.class, blob);
            assertArrayEquals(PHOTO_1, blob.getBytes(1, (int) blob.length()));
            // Blob positions are 1-based, so getBytes(3, 2) takes the third and fourth bytes of
            // PHOTO_1.
            assertArrayEquals(new byte[] { (byte) 0xBA, (byte) 0xBE }, blob.getBytes(3, 2));
            Clob clob = rs.getClob("NOTES");
            assertInstanceOf(ClobImpl.class, clob);
            assertEquals("Leave at the door.", clob.getSubString(1, (int) clob.length()));
            // Clob positions are 1-based too. In "Leave at the door." the word "at" starts at
            // character 7.
            assertEquals("at", clob.getSubString(7, 2));
            assertEquals(1, clob.position("Leave", 1));
            // position searches from the start it is given, so starting at 2 skips the only
            // "Leave" and returns -1.
            assertEquals(-1, clob.position("Leave", 2));
            // The pattern can itself be a Clob. A ClobImpl built from a String is found at 7, as
            // in the getSubString check.
            assertEquals(7, clob.position(new ClobImpl("at the"), 1));
            // Column 2 is read again as a character stream after getClob read it, so a LOB column
            // can be read more than once in the same row.
            try (Reader reader = rs.getCharacterStream(2)) {
                char[] chars = new char[5];
                // Reader.read may in general return fewer characters than the buffer holds; the
                // test expects all five from this single call.
                assertEquals(5, reader.read(chars));
                assertEquals("Leave", new String(chars));
            }

            assertTrue(rs.next());
            // A null LOB column gives null, and wasNull is set for it just as for the scalar
            // getters.
            assertNull(rs.getBlob(1));
            assertTrue(rs.wasNull());
            assertNull(rs.getClob(2));
        }
    }

    @Test
    void lobParametersGoToTheServerAndBack() throws Exception {
        // Each byte is i*31 truncated to a byte, so the pattern varies and a misplaced or dropped
        // chunk breaks the comparison. For example, i = 9 gives 279, which is stored as 23.
        byte[] big = new byte[300_000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 31);
        StringBuilder text = new StringBuilder();
        // Appends "Grüße ", the current length and a newline until there are at least 200 000
        // chars. The non-ASCII letters make any step that mixes up characters and bytes break the
        // equality.
        while (text.length() < 200_000)
            text.append("Grüße ").append(text.length()).append('\n');
        String bigText = text.toString();

        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE Q_LOBS (ID INTEGER PRIMARY KEY, B BLOB, C CLOB)");
            // One prepared INSERT runs three times, binding the LOBs a different way each time:
            // serial Blob and Clob objects, binary and character streams with a length, and the
            // stream overloads of setBlob and setClob.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO Q_LOBS VALUES (?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setBlob(2, new SerialBlob(PHOTO_1));
                ps.setClob(3, new SerialClob("one".toCharArray()));
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 2);
                ps.setBinaryStream(2, new ByteArrayInputStream(big), big.length);
                // The length passed is bigText.length(), a count of UTF-16 chars, which is the
                // unit setCharacterStream takes.
                ps.setCharacterStream(3, new StringReader(bigText), bigText.length());
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 3);
                ps.setBlob(2, new ByteArrayInputStream(new byte[] { 7, 8, 9 }), 3);
                // "three, é" has 8 characters, so the length of 8 covers the whole string, é
                // included.
                ps.setClob(3, new StringReader("three, é"), 8);
                assertEquals(1, ps.executeUpdate());
            }
            // a Blob and a Clob read from the server go back to it as they are
            try (ResultSet rs = st.executeQuery("SELECT PHOTO, NOTES FROM ORDERS WHERE ORDER_ID = 2");
                    PreparedStatement ps = conn.prepareStatement("INSERT INTO Q_LOBS VALUES (4, ?, ?)")) {
                assertTrue(rs.next());
                // The LOBs fetched from ORDERS row 2 are bound straight back as parameters while
                // rs is still open.
                ps.setBlob(1, rs.getBlob(1));
                ps.setClob(2, rs.getClob(2));
                assertEquals(1, ps.executeUpdate());
            }

            // The rows come back in ID order, 1 to 4, one for each insert above.
            try (ResultSet rs = st.executeQuery("SELECT B, C FROM Q_LOBS ORDER BY ID")) {
                assertTrue(rs.next());
                // A BLOB column also reads through getBytes, and a CLOB column through getString.
                assertArrayEquals(PHOTO_1, rs.getBytes(1));
                assertEquals("one", rs.getString(2));
                assertTrue(rs.next());
                Blob blob = rs.getBlob(1);
                assertArrayEquals(big, blob.getBytes(1, (int) blob.length()));
                Clob clob = rs.getClob(2);
                assertEquals(bigText, clob.getSubString(1, (int) clob.length()));
                assertTrue(rs.next());
                assertArrayEquals(new byte[] { 7, 8, 9 }, rs.getBytes(1));
                // getSubString(1, 8) reads the whole 8-character value, so the é read back is
                // compared exactly.
                assertEquals("three, é", rs.getClob(2).getSubString(1, 8));
                assertTrue(rs.next());
                // Row 4 holds what was copied from ORDERS row 2: a one-byte blob of 0 and its note
                // text.
                assertArrayEquals(new byte[] { 0 }, rs.getBytes(1));
                assertEquals("Fragile: handle with care", rs.getString(2));
                assertFalse(rs.next());
            }
            // Reached only if every assertion above passed; a failure leaves Q_LOBS in this test
            // class's database.
            st.executeUpdate("DROP TABLE Q_LOBS");
        }
    }
}
