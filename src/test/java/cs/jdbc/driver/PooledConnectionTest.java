/*
 * Exercises CompositeConnectionPoolDataSource against the server at StandIn.port(). The tests
 * cover handing out PooledConnections per user and getting the same physical session back after a
 * logical handle is closed. They also cover closing sessions left idle and refusing a request once
 * the pool is full. Each test builds its own data source through pool(), so a setting such as
 * maxIdleTime or maxPoolSize changed in one test is not seen by another.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/** Pooled connections. */
class PooledConnectionTest {

    /**
     * Data source name sent as the database name of every pooled connection here.
     */
    private static final String DS = "pool";

    private static CompositeConnectionPoolDataSource pool() {
        CompositeConnectionPoolDataSource pool = new CompositeConnectionPoolDataSource();
        pool.setServerName("localhost");
        pool.setPortNumber(StandIn.port());
        pool.setDomain("composite");
        pool.setDatabaseName(DS);
        pool.setEnableCISConnectionPool(true);
        return pool;
    }

    /**
     * Reads the single row with ID 1 and returns its NAME. It closes the statement and result set,
     * so the handle holds nothing open when a test closes it.
     */
    private static String firstCustomer(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT NAME FROM CUSTOMERS WHERE ID = 1")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void closedHandleReturnsItsConnectionForReuse() throws Exception {
        CompositeConnectionPoolDataSource pool = pool();
        PooledConnection first = pool.getPooledConnection("admin", "admin");
        Connection handle = first.getConnection();
        assertEquals("Alice Archer", firstCustomer(handle));
        // unwrap gives the physical session behind the handle; it is kept to check identity after
        // the handle goes back.
        CompositeConnection session = handle.unwrap(CompositeConnection.class);
        handle.close();
        assertTrue(handle.isClosed());
        assertFalse(handle.isValid(1));
        // the closed handle no longer reaches the session, which is back in the pool
        SQLException ex = assertThrows(SQLException.class, handle::createStatement);
        assertEquals(1900100, ex.getErrorCode());

        PooledConnection again = pool.getPooledConnection("admin", "admin");
        // Same user and password after the handle was closed: the pool hands back the very same
        // PooledConnection object.
        assertSame(first, again);
        Connection handle2 = again.getConnection();
        assertSame(session, handle2.unwrap(CompositeConnection.class));
        assertEquals("Alice Archer", firstCustomer(handle2));
        handle2.close();
        again.close();
    }

    @Test
    void eachUserGetsAConnectionOfItsOwn() throws Exception {
        CompositeConnectionPoolDataSource pool = pool();
        pool.setUser("admin");
        pool.setPassword("admin");
        PooledConnection admin = pool.getPooledConnection();
        // Taking a handle and closing it leaves the admin connection idle in the pool.
        admin.getConnection().close();
        // the idle admin connection is not handed to another user, and the pool's own user stays
        PooledConnection guest = pool.getPooledConnection("guest", "guest123");
        assertNotSame(admin, guest);
        assertEquals("guest", guest.getConnection().getMetaData().getUserName());
        assertEquals("admin", pool.getUser());
        // Null user and password fall back to the data source's own user, admin, so the idle admin
        // connection is the one returned.
        assertSame(admin, pool.getSecurePooledConnection(null, null));
        guest.close();
        admin.close();
    }

    @Test
    void idleConnectionsExpire() throws Exception {
        CompositeConnectionPoolDataSource pool = pool();
        // The test expects this setting of 1 to close the idle session well within the 5-second
        // wait below.
        pool.setMaxIdleTime(1);
        PooledConnection first = pool.getPooledConnection("admin", "admin");
        Connection handle = first.getConnection();
        CompositeConnection session = handle.unwrap(CompositeConnection.class);
        handle.close();

        // Polls every 100 ms until the session closes or 5 seconds pass, then asserts it closed.
        long deadline = System.currentTimeMillis() + 5000;
        while (!session.isClosed() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue(session.isClosed(), "the idle connection is still open after 5 s");

        PooledConnection next = pool.getPooledConnection("admin", "admin");
        // The expired connection is not handed out again; a new one still reaches the data.
        assertNotSame(first, next);
        Connection handle2 = next.getConnection();
        assertEquals("Alice Archer", firstCustomer(handle2));
        handle2.close();
        next.close();
    }

    @Test
    void poolFullGives1900116() throws Exception {
        CompositeConnectionPoolDataSource pool = pool();
        // With one slot, the first connection with its handle still open fills the pool, so the
        // second request throws rather than sharing it.
        pool.setMaxPoolSize(1);
        PooledConnection first = pool.getPooledConnection("admin", "admin");
        Connection handle = first.getConnection();
        SQLException ex = assertThrows(SQLException.class, () -> pool.getPooledConnection("admin", "admin"));
        assertEquals(1900116, ex.getErrorCode());

        // a returned connection makes room again
        handle.close();
        PooledConnection again = pool.getPooledConnection("admin", "admin");
        assertSame(first, again);
        again.close();
    }
}
