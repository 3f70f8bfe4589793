/*
 * Gives callers a connection object that forwards almost every JDBC call to a driver Connection
 * and reports network failures to a pool-side owner. Most forwarding methods first reject a closed
 * handle through checkClosed, then call the same method on conn. When the SQLException that comes
 * back has an IOException as its direct cause, they pass it to the CompositePooledConnection
 * through connectionErrorOccurred and then rethrow it unchanged. close only sets the handle's own
 * flag and reports connectionClosed; it never calls close on conn. The trace-level, wrapper and
 * client-info setter methods each skip part of this pattern.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

/*
 * Connection handle that delegates to the underlying connection and reports
 * I/O failures to its pooled connection.
 */
class PooledConnectionHandle implements Connection, JdbcMessageKeys {

    /**
     * Message bundle shared by every handle. Because msg reads it with getString, a key missing
     * from the bundle fails with a MissingResourceException rather than an SQLException.
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle(
            "cs.jdbc.driver.resources.JdbcMessages");
    /**
     * Driver connection that every forwarded call goes to. The handle never replaces it and never
     * closes it.
     */
    private Connection conn;
    /**
     * Owner that is told about I/O failures and about this handle's close. Nothing checks it for
     * null, so it must be set for error reporting and close to work.
     */
    private CompositePooledConnection pooledConnection;
    /**
     * State of this handle only, not of conn. It starts false, becomes true once in close and is
     * never reset, so a closed handle stays unusable whatever happens to conn.
     */
    private boolean isClosed;

    /**
     * Perform the check to see if closed, if true then throw an exception.
     *
     * @throws SQLException
     */
    private void checkClosed() throws SQLException {
        // Only the handle's flag is tested here, not conn. A handle closed through close therefore
        // throws even while conn is still open.
        if (isClosed) {
            // The vendor code is parsed from the same text as the message key, so key 1900100
            // gives error code 1900100. The SQL state is an empty string.
            throw new SQLException(msg("1900100"),
                    "",
                    Integer.parseInt("1900100"));
        }
    }

    /**
     * Plain lookup with no formatting. The text goes straight into the SQLException message.
     */
    private static String msg(String key) {
        return rb.getString(key);
    }

    /**
     * Neither argument is checked, so a null fails only when it is first used. Nothing is opened
     * here, and the handle starts out open.
     */
    PooledConnectionHandle(CompositePooledConnection pooledConnection,
            Connection conn) throws SQLException {
        this.pooledConnection = pooledConnection;
        this.conn = conn;
    }

    /**
     * Returns the raw underlying connection without a closed check. Code that uses this object
     * bypasses both the close guard and the I/O error reporting of this class.
     */
    public java.sql.Connection getConnection() {
        return conn;
    }

    /**
     * The returned Statement comes straight from conn and is not wrapped. Failures during its
     * later use therefore do not pass through the catch blocks of this handle.
     */
    @Override
    public Statement createStatement()
            throws SQLException {
        // Checked before touching conn, so a closed handle never sends work to the shared
        // connection.
        checkClosed();
        try {
            return conn.createStatement();
        } catch (SQLException ex) {
            // Only one level of cause is inspected. An SQLException caused directly by an
            // IOException is reported, but one whose cause is some other exception wrapping an
            // IOException, or one with no cause at all, is rethrown without telling the pool.
            if (ex.getCause() instanceof IOException) {
                // The pool is told first, before the caller sees the exception, so the pool can
                // act on the broken connection before the caller reacts.
                pooledConnection.connectionErrorOccurred(ex);
            }
            // The same exception object is rethrown, so the caller still gets the driver's own
            // message, SQL state and vendor code.
            throw ex;
        }
    }

    /**
     * Same guard-delegate-report pattern as createStatement. The returned PreparedStatement
     * belongs to conn and is not tied to this handle's close.
     */
    @Override
    public PreparedStatement prepareStatement(String sql)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Callable statements follow the same path. Only errors raised while preparing are seen here,
     * not errors raised later while executing.
     */
    @Override
    public CallableStatement prepareCall(String sql)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareCall(sql);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The result-set type and concurrency values pass to conn unchecked, so conn alone decides
     * which combinations are allowed.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkClosed();
        try {
            return conn.createStatement(resultSetType, resultSetConcurrency);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The setting is applied to conn itself. close does not reset it, so it stays on conn after
     * this handle closes.
     */
    @Override
    public void setAutoCommit(boolean autoCommit)
            throws SQLException {
        checkClosed();
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * A read-only query that still goes through the closed check and error reporting, so even
     * asking for the mode fails on a closed handle.
     */
    @Override
    public boolean getAutoCommit()
            throws SQLException {
        checkClosed();
        try {
            return conn.getAutoCommit();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Commit and rollback act on conn's current transaction. Any work done through other objects
     * that share conn is committed or rolled back along with it.
     */
    @Override
    public void commit()
            throws SQLException {
        checkClosed();
        try {
            conn.commit();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void rollback()
            throws SQLException {
        checkClosed();
        try {
            conn.rollback();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Calling this twice is harmless: the second call finds the flag set and does nothing, so
     * connectionClosed is reported at most once per handle.
     */
    @Override
    public void close()
            throws SQLException {
        if (!isClosed) {
            // The flag is set before the pool is notified, so any call back into this handle
            // during connectionClosed already sees it as closed.
            isClosed = true;
            pooledConnection.connectionClosed();
            // Logs through the logger of the composite connection's channel and includes this
            // handle's toString, which tells apart the handles that share one pooled connection.
            pooledConnection.getCompositeConnection().getChannel().getLogger().
                    info("CLOSE ConnectionHandle=" + this);
        }
    }

    /**
     * No checkClosed here, because asking a closed handle whether it is closed must not throw.
     */
    @Override
    public boolean isClosed()
            throws SQLException {
        // A closed handle answers true from its own flag without contacting conn.
        if (isClosed)
            return true;
        try {
            // Only an open handle asks conn, and only on this path can an I/O failure be reported.
            return conn.isClosed();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The metadata object comes from conn directly. Closing this handle does not stop code from
     * using that object.
     */
    @Override
    public DatabaseMetaData getMetaData()
            throws SQLException {
        checkClosed();
        try {
            return conn.getMetaData();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void setReadOnly(boolean readOnly)
            throws SQLException {
        checkClosed();
        try {
            conn.setReadOnly(readOnly);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public boolean isReadOnly()
            throws SQLException {
        checkClosed();
        try {
            return conn.isReadOnly();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * A catalog or schema change made here stays on conn, since close does not restore the earlier
     * value.
     */
    @Override
    public void setCatalog(String catalog)
            throws SQLException {
        checkClosed();
        try {
            conn.setCatalog(catalog);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public String getCatalog()
            throws SQLException {
        checkClosed();
        try {
            return conn.getCatalog();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Warnings are read from conn and not kept by the handle, so a new handle on the same conn may
     * see earlier warnings unless they are cleared.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        try {
            return conn.getWarnings();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkClosed();
        try {
            conn.clearWarnings();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Raw Map types are passed through unchecked to conn.
     */
    @Override
    public void setTypeMap(Map map)
            throws SQLException {
        checkClosed();
        try {
            conn.setTypeMap(map);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public Map getTypeMap()
            throws SQLException {
        checkClosed();
        try {
            return conn.getTypeMap();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The level value is not checked here; conn decides whether it is valid.
     */
    @Override
    public void setTransactionIsolation(int level)
            throws SQLException {
        checkClosed();
        try {
            conn.setTransactionIsolation(level);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public int getTransactionIsolation()
            throws SQLException {
        checkClosed();
        try {
            return conn.getTransactionIsolation();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Translating SQL text still needs an open handle and reports I/O-caused failures the same way
     * as calls that run statements.
     */
    @Override
    public String nativeSQL(String sql)
            throws SQLException {
        checkClosed();
        try {
            return conn.nativeSQL(sql);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void setHoldability(int holdability)
            throws SQLException {
        checkClosed();
        try {
            conn.setHoldability(holdability);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public int getHoldability()
            throws SQLException {
        checkClosed();
        try {
            return conn.getHoldability();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Savepoints are created on conn. Rolling back to them or releasing them below also goes to
     * conn through the same guard.
     */
    @Override
    public Savepoint setSavepoint()
            throws SQLException {
        checkClosed();
        try {
            return conn.setSavepoint();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public Savepoint setSavepoint(String name)
            throws SQLException {
        checkClosed();
        try {
            return conn.setSavepoint(name);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void rollback(Savepoint savepoint)
            throws SQLException {
        checkClosed();
        try {
            conn.rollback(savepoint);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint)
            throws SQLException {
        checkClosed();
        try {
            conn.releaseSavepoint(savepoint);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The three-argument form also passes holdability to conn unchanged.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkClosed();
        try {
            return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The generated-keys variants differ only in their arguments, which are forwarded unchanged.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql, autoGeneratedKeys);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql, columnIndexes);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        checkClosed();
        try {
            return conn.prepareStatement(sql, columnNames);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Set the trace level for logging. Does nothing if the underlying
     * connection is closed.
     *
     * @param traceLevel the trace level
     * @throws SQLException on error
     */
    @Override
    public void setTraceLevel(String traceLevel)
            throws SQLException {
        checkClosed();
        // Unlike most methods, this one also checks whether conn is closed, and if so returns
        // without doing anything instead of throwing.
        if (conn.isClosed()) {
            return;
        }
        // There is no try/catch, so an I/O-caused failure here reaches the caller without
        // connectionErrorOccurred being called.
        conn.setTraceLevel(traceLevel);
    }

    /**
     * The trace level is used for logging.
     *
     * @return "off" if the underlying connection is closed, otherwise its
     * trace level
     * @throws SQLException on error
     */
    @Override
    public String getTraceLevel()
            throws SQLException {
        checkClosed();
        // Returns the OFF constant when conn is closed, without asking conn. An open handle gets
        // conn's own value, also with no error reporting.
        if (conn.isClosed()) {
            return OFF;
        }
        return conn.getTraceLevel();
    }

    /**
     * Forwarded with no closed check and no error reporting, so it works on a closed handle. The
     * answer comes from conn, not from this handle's own class.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return conn.unwrap(iface);
    }

    /**
     * The same holds here: the question goes to conn, and a closed handle does not throw.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return conn.isWrapperFor(iface);
    }

    /**
     * Large-object factories need an open handle. The Clob, Blob, NClob and SQLXML objects they
     * return belong to conn.
     */
    @Override
    public Clob createClob() throws SQLException {
        checkClosed();
        try {
            return conn.createClob();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkClosed();
        try {
            return conn.createBlob();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkClosed();
        try {
            return conn.createNClob();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkClosed();
        try {
            return conn.createSQLXML();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * A closed handle returns false at once instead of throwing. Otherwise timeout goes to conn
     * unchanged, and an I/O-caused failure is reported as elsewhere.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        if (isClosed)
            return false;
        try {
            return conn.isValid(timeout);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * No closed check and no catch block: this setter can only throw SQLClientInfoException, so it
     * acts on conn even after this handle is closed and never tells the pool of a failure.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        conn.setClientInfo(name, value);
    }

    /**
     * The Properties form behaves the same way as the single-name setter above.
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        conn.setClientInfo(properties);
    }

    /**
     * Client-info reads, unlike the setters, are guarded by checkClosed and by error reporting.
     */
    @Override
    public String getClientInfo(String name) throws SQLException {
        checkClosed();
        try {
            return conn.getClientInfo(name);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkClosed();
        try {
            return conn.getClientInfo();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The element array is passed to conn as is; building the Array is left entirely to conn.
     */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkClosed();
        try {
            return conn.createArrayOf(typeName, elements);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkClosed();
        try {
            return conn.createStruct(typeName, attributes);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Schema changes persist on conn across handles in the same way as catalog changes.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        checkClosed();
        try {
            conn.setSchema(schema);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    @Override
    public String getSchema() throws SQLException {
        checkClosed();
        try {
            return conn.getSchema();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * On a closed handle this throws instead of doing nothing. Aborting does not set this handle's
     * flag, so isClosed then depends on conn's answer.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        checkClosed();
        try {
            conn.abort(executor);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * The timeout value is not validated here; conn applies its own range rules.
     */
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkClosed();
        try {
            conn.setNetworkTimeout(executor, milliseconds);
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }

    /**
     * Reads back the timeout from conn, with the same closed check and error reporting as the
     * setter.
     */
    @Override
    public int getNetworkTimeout() throws SQLException {
        checkClosed();
        try {
            return conn.getNetworkTimeout();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IOException) {
                pooledConnection.connectionErrorOccurred(ex);
            }
            throw ex;
        }
    }



}
