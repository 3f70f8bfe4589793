package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Database metadata, through DriverManager against the stand-in. */
class DatabaseMetaDataTest {

    private static Connection conn;
    private static DatabaseMetaData meta;

    @BeforeAll
    static void connect() throws SQLException {
        conn = StandIn.connect("meta", "");
        try (Statement st = conn.createStatement()) {
            // NAME is NOT NULL and NOTE is nullable so the column test sees both NULLABLE values;
            // VARCHAR(30) gives the COLUMN_SIZE it checks.
            st.executeUpdate("CREATE TABLE META_PARENT (ID INTEGER PRIMARY KEY, NAME VARCHAR(30) NOT NULL, NOTE VARCHAR(10))");
            // The constraint is named and has no ON DELETE clause, which is what FK_NAME and
            // DELETE_RULE are checked against later.
            st.executeUpdate("CREATE TABLE META_CHILD (ID INTEGER PRIMARY KEY, PARENT_ID INTEGER,"
                    + " CONSTRAINT FK_CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES META_PARENT (ID))");
            // The procedure-column test walks these parameters in declaration order: A as IN
            // INTEGER, then B as OUT VARCHAR(10).
            st.executeUpdate("CREATE PROCEDURE META_PROC(IN A INTEGER, OUT B VARCHAR(10)) READS SQL DATA"
                    + " BEGIN ATOMIC SET B = (SELECT NOTE FROM META_PARENT WHERE ID = A); END");
        }
        meta = conn.getMetaData();
    }

    @AfterAll
    static void close() throws SQLException {
        // conn stays null if the setup failed before connecting, and skipping close then keeps the
        // cleanup from hiding the first error.
        if (conn != null)
            conn.close();
    }

    /** The values of one column of every row. */
    private static List<Object> column(ResultSet rs, String name) throws SQLException {
        List<Object> values = new ArrayList<>();
        // The finally closes the result set even when a column name is wrong and getObject throws;
        // values keep the order the rows came back in, which the equality checks rely on.
        try {
            while (rs.next())
                values.add(rs.getObject(name));
        } finally {
            rs.close();
        }
        return values;
    }

    @Test
    void productAndDriverFacts() throws SQLException {
        assertTrue(meta.getDatabaseProductName().contains("HSQLDB"), meta.getDatabaseProductName());
        // The product version and its major and minor numbers are pinned to the engine, while the
        // driver's version numbers only have to match what the Driver object reports.
        assertEquals("2.7.4", meta.getDatabaseProductVersion());
        assertEquals(2, meta.getDatabaseMajorVersion());
        assertEquals(7, meta.getDatabaseMinorVersion());
        java.sql.Driver driver = DriverManager.getDriver(StandIn.url("meta", ""));
        assertEquals(driver.getMajorVersion(), meta.getDriverMajorVersion());
        assertEquals(driver.getMinorVersion(), meta.getDriverMinorVersion());
        // The user is the login the connection was opened with, and the URL carries the data
        // source name it was opened on.
        assertEquals("admin", meta.getUserName());
        assertTrue(meta.getURL().contains("dataSource=meta"), meta.getURL());
    }

    @Test
    void tablesAndTheirColumns() throws SQLException {
        // The backslash escapes the underscore, so "META\\_%" matches a literal "META_" prefix
        // instead of treating _ as any one character; rows come back META_CHILD before
        // META_PARENT.
        assertEquals(Arrays.asList("META_CHILD", "META_PARENT"),
                column(meta.getTables(null, "PUBLIC", "META\\_%", new String[] { "TABLE" }), "TABLE_NAME"));
        assertEquals(Arrays.asList("TABLE"), column(meta.getTables(null, null, "META_CHILD", null), "TABLE_TYPE"));
        // Restricting the types to VIEW leaves no rows, since only tables were created.
        assertEquals(Arrays.asList(), column(meta.getTables(null, null, "META_%", new String[] { "VIEW" }), "TABLE_NAME"));
        assertTrue(column(meta.getTableTypes(), "TABLE_TYPE").containsAll(Arrays.asList("TABLE", "VIEW")));
        assertTrue(column(meta.getSchemas(), "TABLE_SCHEM").containsAll(Arrays.asList("PUBLIC", "INFORMATION_SCHEMA")));
        assertEquals(Arrays.asList("PUBLIC"), column(meta.getCatalogs(), "TABLE_CAT"));

        // Columns come back in ordinal order, ID, NAME, NOTE, each with the type, size and
        // nullability declared in the setup.
        try (ResultSet rs = meta.getColumns(null, "PUBLIC", "META_PARENT", "%")) {
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertEquals(1, rs.getInt("ORDINAL_POSITION"));
            assertTrue(rs.next());
            assertEquals("NAME", rs.getString("COLUMN_NAME"));
            assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(30, rs.getInt("COLUMN_SIZE"));
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertEquals("NO", rs.getString("IS_NULLABLE"));
            assertTrue(rs.next());
            assertEquals("NOTE", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
            assertEquals(3, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
        }
    }

    @Test
    void proceduresAndTheirParameters() throws SQLException {
        assertEquals(Arrays.asList("META_PROC"), column(meta.getProcedures(null, "PUBLIC", "META%"), "PROCEDURE_NAME"));
        // A null column-name pattern returns every parameter, in declaration order.
        try (ResultSet rs = meta.getProcedureColumns(null, "PUBLIC", "META_PROC", null)) {
            assertTrue(rs.next());
            assertEquals("A", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            assertEquals("B", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnOut, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            // For a character parameter PRECISION holds the declared length, here 10.
            assertEquals(10, rs.getInt("PRECISION"));
            assertFalse(rs.next());
        }
        // the seed script's procedure is there too
        assertEquals(Arrays.asList("CUST", "TOTAL"),
                column(meta.getProcedureColumns(null, null, "ORDERS_OF", "%"), "COLUMN_NAME"));
    }

    @Test
    void primaryAndForeignKeys() throws SQLException {
        // One row per key column, so a single-column key gives one row with KEY_SEQ 1.
        try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", "META_CHILD")) {
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", "META_CHILD")) {
            assertTrue(rs.next());
            assertEquals("META_PARENT", rs.getString("PKTABLE_NAME"));
            assertEquals("ID", rs.getString("PKCOLUMN_NAME"));
            assertEquals("META_CHILD", rs.getString("FKTABLE_NAME"));
            assertEquals("PARENT_ID", rs.getString("FKCOLUMN_NAME"));
            assertEquals("FK_CHILD_PARENT", rs.getString("FK_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            // No ON DELETE was declared, so the reported rule is no action.
            assertEquals(DatabaseMetaData.importedKeyNoAction, rs.getInt("DELETE_RULE"));
            assertFalse(rs.next());
        }
        // The same constraint seen from the referenced side: META_PARENT exports to META_CHILD and
        // imports nothing.
        assertEquals(Arrays.asList("META_CHILD"), column(meta.getExportedKeys(null, "PUBLIC", "META_PARENT"), "FKTABLE_NAME"));
        assertEquals(Arrays.asList(), column(meta.getImportedKeys(null, "PUBLIC", "META_PARENT"), "PKTABLE_NAME"));
    }

    @Test
    void typeInfoListsTheTypes() throws SQLException {
        List<Object> names = new ArrayList<>();
        List<Object> codes = new ArrayList<>();
        // Each type row goes into two parallel lists, so a position found in codes gives the
        // matching name in names.
        try (ResultSet rs = meta.getTypeInfo()) {
            while (rs.next()) {
                names.add(rs.getString("TYPE_NAME"));
                codes.add(rs.getInt("DATA_TYPE"));
            }
        }
        assertTrue(codes.containsAll(Arrays.asList(Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.VARCHAR, Types.DATE,
                Types.TIMESTAMP, Types.BOOLEAN, Types.BLOB, Types.CLOB)), codes.toString());
        // indexOf finds the first row with that type code, so these checks hold for the first
        // INTEGER and VARCHAR type listed.
        assertEquals("INTEGER", names.get(codes.indexOf(Types.INTEGER)));
        assertEquals("VARCHAR", names.get(codes.indexOf(Types.VARCHAR)));
    }
}
