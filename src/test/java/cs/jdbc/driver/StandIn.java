package cs.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The stand-in server that the tests of this JVM talk to, started once on a free port.
 * Each test class names its own data source, so that each has a database of its own.
 */
final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    /**
     * Synchronized so that test classes running at the same time start only one server. Port 0
     * lets the system choose a free port, and getPort gives the port in use.
     */
    static synchronized int port() {
        if (server == null) {
            try {
                server = new StandInServer(0, "stubs/standin/example.sql", StandInServer.DEFAULT_USERS_FILE, null, null);
                server.start();
            } catch (Exception ex) {
                // url() declares no checked exception, so a failed start is rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }
        return server.getPort();
    }

    /** The URL of a data source, with further "&key=value" options (or ""). */
    static String url(String dataSource, String options) {
        // Options are appended as they are, so they must start with "&" or be empty.
        return "jdbc:compositesw:dbapi@localhost:" + port() + "?domain=composite&dataSource=" + dataSource + options;
    }

    static Connection connect(String dataSource, String options) throws SQLException {
        return DriverManager.getConnection(url(dataSource, options), "admin", "admin");
    }

    /** The first column of each row as an int; the result set is closed after. */
    static List<Integer> ints(ResultSet rs) throws SQLException {
        List<Integer> values = new ArrayList<>();
        try {
            while (rs.next())
                values.add(rs.getInt(1));
        } finally {
            // Closed in finally, so the result set is closed even when next or getInt throws.
            rs.close();
        }
        return values;
    }
}
