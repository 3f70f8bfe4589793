/*
 * Runs prepared statements and ORDERS_OF calls over one connection to data source prep, opened
 * before all tests and closed after them. Setup creates P_VALUES, with one column per value type.
 * The first test writes two rows through one PreparedStatement and reads them back to check that
 * each setter round-trips. The other tests check metadata before execution, parameter index rules,
 * and output parameters by index and by name. They also check the cursor rows a call returns and
 * the error codes for parameters the call does not have.
 */
package cs.jdbc.driver;

import static cs.jdbc.driver.StandIn.ints;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Prepared statements and stored procedures, through DriverManager against the stand-in. */
class PreparedAndCallableTest {

    /**
     * Shared by every test; each test closes what it opens on it, as it stays open for the whole
     * class.
     */
    private static Connection conn;

    @BeforeAll
    static void connect() throws SQLException {
        conn = StandIn.connect("prep", "");
        try (Statement st = conn.createStatement()) {
            // Created once per class run with ID as primary key, so inserting IDs 1 and 2 works
            // only once; only the first test below writes to it.
            st.executeUpdate("CREATE TABLE P_VALUES (ID INTEGER PRIMARY KEY, L BIGINT, D DECIMAL(12,3), S VARCHAR(30),"
                    + " DT DATE, TM TIME, TS TIMESTAMP, B BOOLEAN, DB DOUBLE, BIN VARBINARY(16))");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        // If connect threw, conn is still null and this guard keeps the after-all hook from
        // failing as well.
        if (conn != null)
            conn.close();
    }

    // ------------------------------------------------------------------ prepared statement

    @Test
    void parametersOfEachTypeReachTheServer() throws SQLException {
        try (PreparedStatement insert = conn.prepareStatement("INSERT INTO P_VALUES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                PreparedStatement select = conn.prepareStatement("SELECT * FROM P_VALUES WHERE ID = ?")) {
            insert.setInt(1, 1);
            // Nine billion is above the int maximum of 2,147,483,647, so it must travel as a long
            // to arrive intact.
            insert.setLong(2, 9_000_000_000L);
            // The scale of 3 matches DECIMAL(12,3), so the value comes back unchanged.
            insert.setBigDecimal(3, new BigDecimal("-12.345"));
            // Non-ASCII letters check that the string's character encoding survives both ways.
            insert.setString(4, "héllo wörld");
            insert.setDate(5, Date.valueOf("2024-03-01"));
            insert.setTime(6, Time.valueOf("13:14:15"));
            insert.setTimestamp(7, Timestamp.valueOf("2024-03-01 13:14:15.678"));
            insert.setBoolean(8, true);
            insert.setDouble(9, 2.5);
            insert.setBytes(10, new byte[] { 1, 2, 3 });
            assertEquals(1, insert.executeUpdate());
            // re-executed with some new values; the others stay as they were set
            insert.setInt(1, 2);
            // Only columns 1, 4, 8 and 10 change; the rest keep their first values for the second
            // execution.
            insert.setNull(4, Types.VARCHAR);
            insert.setBoolean(8, false);
            insert.setNull(10, Types.VARBINARY);
            assertEquals(1, insert.executeUpdate());

            select.setInt(1, 1);
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(9_000_000_000L, rs.getLong("L"));
                // BigDecimal.equals also compares scale, so the value must come back as -12.345
                // with scale 3.
                assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal("D"));
                assertEquals("héllo wörld", rs.getString("S"));
                assertEquals(Date.valueOf("2024-03-01"), rs.getDate("DT"));
                assertEquals(Time.valueOf("13:14:15"), rs.getTime("TM"));
                assertEquals(Timestamp.valueOf("2024-03-01 13:14:15.678"), rs.getTimestamp("TS"));
                assertTrue(rs.getBoolean("B"));
                assertEquals(2.5, rs.getDouble("DB"));
                assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes("BIN"));
                assertFalse(rs.next());
            }
            select.setInt(1, 2);
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(9_000_000_000L, rs.getLong("L"));
                assertNull(rs.getString("S"));
                assertFalse(rs.getBoolean("B"));
                assertNull(rs.getBytes("BIN"));
                // TS was never set again, so matching it shows parameter values persist across
                // executions.
                assertEquals(Timestamp.valueOf("2024-03-01 13:14:15.678"), rs.getTimestamp("TS"));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void metadataIsThereBeforeExecution() throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID, NAME, CREDIT_LIMIT FROM CUSTOMERS WHERE ID = ? OR CITY = ? ORDER BY ID")) {
            // Asked before executeQuery, so the column types come from preparing the statement
            // alone.
            ResultSetMetaData md = ps.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("NAME", md.getColumnName(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(Types.DECIMAL, md.getColumnType(3));

            ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            assertEquals(Types.INTEGER, pmd.getParameterType(1));
            assertEquals(Types.VARCHAR, pmd.getParameterType(2));
            assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));

            // the statement prepared for the metadata runs as well
            ps.setInt(1, 1);
            ps.setString(2, "Berlin");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                // Column 2 is NAME; two rows match, ID 1 and the one whose CITY is Berlin, ordered
                // by ID.
                assertEquals("Alice Archer", rs.getString(2));
                assertTrue(rs.next());
                assertEquals("Bob Baker", rs.getString(2));
                assertFalse(rs.next());
            }
        }
        // Parameter types follow the columns they meet: CREDIT_LIMIT gives DECIMAL, SINCE gives
        // DATE.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE CUSTOMERS SET CREDIT_LIMIT = ? WHERE SINCE < ?")) {
            ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            assertEquals(Types.DECIMAL, pmd.getParameterType(1));
            assertEquals(Types.DATE, pmd.getParameterType(2));
        }
    }

    @Test
    void aParameterIndexBelowOneIsRefused() throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NAME FROM CUSTOMERS WHERE ID = ?")) {
            // JDBC parameter indexes start at 1; index 0 is refused at the setter itself, before
            // any execution.
            SQLException ex = assertThrows(SQLException.class, () -> ps.setInt(0, 1));
            assertEquals(1902519, ex.getErrorCode());
        }
    }

    // ------------------------------------------------------------------ stored procedures

    @Test
    void callGivesTheOutValueAndTheCursorRows() throws SQLException {
        // Parameter 1 is the customer ID going in; parameter 2 is the DECIMAL total coming out.
        try (CallableStatement cs = conn.prepareCall("{call ORDERS_OF(?, ?)}")) {
            cs.setInt(1, 1);
            cs.registerOutParameter(2, Types.DECIMAL);
            // true means the first result is a ResultSet, here the cursor of that customer's
            // orders.
            assertTrue(cs.execute());
            assertEquals(new BigDecimal("25000000059.97"), cs.getBigDecimal(2));
            ResultSet rs = cs.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Widget", rs.getString(2));
            assertEquals(3L, rs.getLong(3));
            assertEquals(new BigDecimal("19.99"), rs.getBigDecimal(4));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
            // false from getMoreResults plus an update count of -1 is the JDBC sign that no
            // results remain.
            assertFalse(cs.getMoreResults());
            assertNull(cs.getResultSet());
            assertEquals(-1, cs.getUpdateCount());
        }
    }

    @Test
    void callByParameterNameAndAgainWithNewValues() throws SQLException {
        try (CallableStatement cs = conn.prepareCall("{call ORDERS_OF(?, ?)}")) {
            // CUST and TOTAL are the names the call's two parameters answer to when set and read
            // by name.
            cs.setInt("CUST", 2);
            cs.registerOutParameter("TOTAL", Types.DECIMAL);
            // executeQuery returns the cursor, while the out value is read from the statement
            // itself.
            ResultSet rs = cs.executeQuery();
            assertEquals(new BigDecimal("1234.56"), cs.getBigDecimal("TOTAL"));
            assertFalse(cs.wasNull());
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(4, md.getColumnCount());
            assertEquals("PRODUCT", md.getColumnName(2));
            assertEquals(Arrays.asList(3, 4), ints(rs));

            // Same statement again with only CUST changed; TOTAL stays registered. Customer 3 has
            // no orders, so the total is 0.00 with scale 2 and the cursor is empty.
            cs.setInt("CUST", 3);
            rs = cs.executeQuery();
            assertEquals(new BigDecimal("0.00"), cs.getBigDecimal("TOTAL"));
            assertEquals(Arrays.asList(), ints(rs));
        }
    }

    @Test
    void unknownOutputParametersAreRefused() throws SQLException {
        try (CallableStatement cs = conn.prepareCall("{call ORDERS_OF(?, ?)}")) {
            cs.setInt(1, 1);
            cs.registerOutParameter(2, Types.DECIMAL);
            cs.execute();
            // Index 3 is past the call's two parameters.
            SQLException byIndex = assertThrows(SQLException.class, () -> cs.getBigDecimal(3));
            assertEquals(1902517, byIndex.getErrorCode());
            // Here the out parameter was registered by index, and reading it by name is refused
            // with a code different from the one for a bad index.
            SQLException byName = assertThrows(SQLException.class, () -> cs.getBigDecimal("TOTAL"));
            assertEquals(1902518, byName.getErrorCode());
        }
    }
}
