/*
 * Tests transactions, cancel and timeouts against the "tx" data source, where each test opens its
 * own connections in try-with-resources. Small helpers run a one-row COUNT query and search an
 * exception's cause chain for the code 1900107. That code may appear as an SQLException error code
 * or as "[jdbc-1900107]" in a message. The cancel and timeout tests run a cross join that takes
 * seconds, then check that the same connection still answers a simple query.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Transactions, cancel and timeouts. */
class TransactionAndTimeoutTest {

    /**
     * Both tests use this data source, so they share one database, separate from the "query" one
     * of QueryAndUpdateTest.
     */
    private static final String DS = "tx";

    /**
     * Runs for about 5-10 seconds in HSQLDB (10^8 rows), which aborts it on cancel and on its query timeout.
     */
    private static final String LONG_QUERY =
            "SELECT COUNT(*) FROM NUMBERS A, NUMBERS B, (SELECT N FROM NUMBERS WHERE N <= 100) C";

    /**
     * Asserts that there is at least one row and returns column 1 of the first. The statement and
     * result set are closed before it returns.
     */
    private static int count(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    /**
     * The id is concatenated into the SQL text; it is an int, so only digits and a sign reach the
     * query.
     */
    private static int customers(Connection c, int id) throws SQLException {
        return count(c, "SELECT COUNT(*) FROM CUSTOMERS WHERE ID = " + id);
    }

    /**
     * Walks t, its cause, that cause's cause and so on until null. For example, a RuntimeException
     * whose cause is an SQLException with code 1900107 returns true on the second step.
     */
    private static boolean carries1900107(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if ((t instanceof SQLException && ((SQLException) t).getErrorCode() == 1900107)
                    || (t.getMessage() != null && t.getMessage().contains("[jdbc-1900107]")))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- transactions

    @Test
    void rolledBackInsertIsGoneCommittedOneStays() throws Exception {
        try (Connection c = StandIn.connect(DS, ""); Connection other = StandIn.connect(DS, "");
                Statement st = c.createStatement()) {
            // With auto-commit off, the insert stays uncommitted: c sees its own row, but other, a
            // second connection, does not.
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO CUSTOMERS (ID, NAME) VALUES (801, 'Rolled Back')");
            assertEquals(1, customers(c, 801));
            assertEquals(0, customers(other, 801));
            // After the rollback even c no longer sees row 801, while c stays in manual-commit
            // mode for the next insert.
            c.rollback();
            assertEquals(0, customers(c, 801));

            st.executeUpdate("INSERT INTO CUSTOMERS (ID, NAME) VALUES (802, 'Committed')");
            // Only after commit does the second connection see row 802.
            c.commit();
            assertEquals(1, customers(other, 802));
        }
    }

    // ---------------------------------------------------------------- cancel and timeouts

    @Test
    void requestPastItsTimeoutFailsWith1900107() throws Exception {
        try (Connection c = StandIn.connect(DS, ""); Statement st = c.createStatement()) {
            // A 1-second timeout against a query that runs for several seconds, so executeQuery
            // must fail.
            st.setQueryTimeout(1);
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery(LONG_QUERY));
            assertTrue(carries1900107(ex), ex.toString());
            // the connection goes on serving once the server gave up the request
            assertEquals(1, customers(c, 1));
        }

        // the requestTimeout option bounds the requests of every statement of the connection
        try (Connection c = StandIn.connect(DS, "&requestTimeout=1");
                PreparedStatement ps = c.prepareStatement(LONG_QUERY)) {
            // No setQueryTimeout is set here, so the 1-second bound comes only from the URL
            // option.
            SQLException ex = assertThrows(SQLException.class, ps::executeQuery);
            assertTrue(carries1900107(ex), ex.toString());
        }
    }

    @Test
    void cancelStopsARunningPreparedQuery() throws Exception {
        // A single thread cancels ps one second after scheduling, while the test thread is blocked
        // in executeQuery.
        ScheduledExecutorService canceller = Executors.newSingleThreadScheduledExecutor();
        try (Connection c = StandIn.connect(DS, "")) {
            PreparedStatement ps = c.prepareStatement(LONG_QUERY);
            // Uses the Callable form, which returns null, because ps.cancel() throws the checked
            // SQLException and a Runnable lambda could not.
            canceller.schedule(() -> {
                ps.cancel();
                return null;
            }, 1, TimeUnit.SECONDS);
            long start = System.nanoTime();
            assertThrows(SQLException.class, ps::executeQuery);
            long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // The 4000 ms bound lies under the query's normal run of several seconds, so passing
            // shows that cancel cut it short. The bound includes the one-second delay before
            // cancel.
            assertTrue(millis < 4000, "stopped after " + millis + " ms");
            // the connection goes on serving
            assertEquals(1, customers(c, 1));
        } finally {
            // shutdownNow stops the canceller whether the test passed or failed, including a
            // cancel that is still pending.
            canceller.shutdownNow();
        }
    }
}
