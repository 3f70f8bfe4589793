/*
 * Wraps one CompositeConnection as a pooled physical connection. The constructor links the
 * connection back to this object, and getConnection hands out PooledConnectionHandle objects over
 * that same connection. connectionClosed and connectionErrorOccurred forward events to the
 * registered ConnectionEventListeners. The first reported error is stored in poolEx and makes the
 * object inert: later getConnection calls rethrow it, connection listener changes are ignored and
 * no more events are sent. Each listener list is guarded by synchronizing on the list itself, and
 * events go to a snapshot so that callbacks run outside the lock.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical (pooled) connection.
 *
 */
public class CompositePooledConnection implements PooledConnection,
        JdbcMessageKeys
{
    /**
     * The single physical connection that every handle returned by getConnection works on.
     */
    private CompositeConnection connection;

    private volatile ArrayList<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
    private volatile ArrayList<StatementEventListener> statementListeners = new ArrayList<StatementEventListener>();
    /**
     * The first error passed to connectionErrorOccurred, or null while the connection is usable.
     */
    private SQLException poolEx;

    private long expireTime;

    private static final ResourceBundle rb = ResourceBundle
            .getBundle("cs.jdbc.driver.resources.JdbcMessages");

    CompositePooledConnection(CompositeConnection connection)
    {
        this.connection = connection;
        this.connection.setPooledConnection(this);
    }

    DriverOptions getOptions()
    {
        return connection.getOptions();
    }

    void ping() throws SQLException
    {
        connection.ping();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Connection getConnection() throws SQLException
    {
        // Once an error is recorded, every new handle request fails with that same exception
        // instance.
        if (poolEx != null)
        {
            throw poolEx;
        }
        // Each call builds a new handle over the same physical connection, so handles share one
        // connection rather than each owning one.
        return new PooledConnectionHandle(this, connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException
    {
        // Closes the physical connection directly; no listener is notified here.
        connection.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        // After an error, registrations are dropped silently instead of failing.
        if (poolEx != null)
        {
            return;
        }

        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        if (poolEx != null)
        {
            return;
        }

        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    void connectionClosed()
    {
        if (poolEx != null)
        {
            return;
        }

        ConnectionEventListener[] listenersCopy;

        Logger logger = null;
        // A failure to reach the logger is printed and tolerated; only the logging is skipped.
        try
        {
            logger = connection.getChannel().getLogger();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
        synchronized (listeners)
        {
            if (logger != null)
                logger.info("Number of listeners for " + this + "="+listeners.size());

            // The snapshot lets listeners add or remove themselves during the callbacks below
            // without touching the list being iterated, and keeps the lock free while they run.
            listenersCopy = listeners
                    .toArray(new ConnectionEventListener[listeners.size()]);
        }

        for (int i = 0; i < listenersCopy.length; ++i)
        {
            listenersCopy[i].connectionClosed(new ConnectionEvent(this));
        }

        if (logger != null)
            logger.info("CLOSE ConnectionHandle for " + this);
    }

    void connectionErrorOccurred(SQLException ex)
    {
        if (poolEx != null)
        {
            return;
        }

        Logger logger = null;
        try
        {
            logger = connection.getChannel().getLogger();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
        // A null error is replaced by a generic SQLException built from message key 1900100, which
        // is also parsed as the vendor error code.
        if (ex == null)
        {
            ex = new SQLException(msg("1900100"), "",
                    Integer.parseInt("1900100"));
        }

        ConnectionEventListener[] listenersCopy;
        synchronized (listeners)
        {
            if (logger != null)
                logger.info("Number of listeners for " + this + "="+listeners.size());

            listenersCopy = listeners
                    .toArray(new ConnectionEventListener[listeners.size()]);
            // Set under the same lock as the snapshot; from now on getConnection rethrows ex, and
            // later calls to this method or connectionClosed return at once.
            poolEx = ex;
        }

        for (int i = 0; i < listenersCopy.length; ++i)
        {
            listenersCopy[i].connectionErrorOccurred(new ConnectionEvent(this, ex));
        }

        if (logger != null)
            logger.info("CLOSE ConnectionHandle because of error for " + this);
    }

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    long getExpireTime()
    {
        return expireTime;
    }

    void setExpireTime(long expireTime)
    {
        this.expireTime = expireTime;
    }

    /**
     * Looks up text in the JdbcMessages bundle; ResourceBundle.getString throws
     * MissingResourceException for an unknown key.
     */
    private static String msg(String key)
    {
        return rb.getString(key);
    }

	@Override
	public void addStatementEventListener(
			StatementEventListener listener) {

        // Unlike connection listeners, statement listeners are accepted even after an error has
        // been recorded.
        synchronized(statementListeners)
        {
        	statementListeners.add(listener);
        }

	}

	@Override
	public void removeStatementEventListener(
			StatementEventListener listener) {
        synchronized(statementListeners)
        {
        	statementListeners.remove(listener);
        }

	}

	CompositeConnection getCompositeConnection() {
		return connection;
	}
}
