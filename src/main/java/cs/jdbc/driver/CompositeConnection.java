/*
 * Implements the driver's connection on top of a ClientChannelConnection that it opens eagerly in
 * the constructor and reopens on demand in getChannel. Statement factories pass this object and
 * the current channel to the statement classes, while commit, rollback, ping and credential calls
 * go straight to the channel field. Features the driver lacks go through unsupported(), so the
 * configured mode decides whether they fail, warn or do nothing. The shared state is isClosed,
 * isExternalClose and channel: close() and getChannel() both set isClosed, and getChannel() uses
 * the other two to decide whether to reconnect or to throw an explanatory error.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLPermission;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

/**
 * <p/>
 * The driver's implementation of the JDBC <code>java.sql.Connection</code> interface
 *
 */
public class CompositeConnection implements Connection, JdbcMessageKeys {
	/**
	 * Loaded once when the class initialises; if the bundle cannot be found, loading the class
	 * fails before any connection exists.
	 */
	private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

	private static final String FAILOVER_NODE = "/com/compositesw/jdbcfailover";
	private static final String SERVER_LIST = "serverlist";

	private DriverOptions options;
	/**
	 * Host and port captured at construction; getChannel writes them back into options before
	 * every new channel, so each reconnect starts from these values whatever options hold by then.
	 */
	private String      origHost;
	private int         origPort;

	/**
	 * Null until the first successful open, and reset to null when a disconnected channel is
	 * dropped so it can be reopened.
	 */
	private ClientChannelConnection channel;
	/**
	 * Taken from each newly opened channel; because the constructor throws when no channel opens,
	 * a constructed instance always has it set, which is why most methods call it without a null
	 * check.
	 */
	private Logger                  logger;
	private DatabaseMetaData        databaseMetaData;

	/**
	 * Only recorded locally: commit() and rollback() are sent to the channel whatever this holds.
	 */
	private boolean                     autoCommit    = true;
	private boolean                     isClosed;
	/**
	 * Set only by close(); getChannel reads it to add a note that the user closed the connection
	 * when no close cause or stack trace is available.
	 */
	private boolean                     isExternalClose;
	/**
	 * Receives connectionErrorOccurred from connectionClosed while this connection is not yet
	 * marked closed.
	 */
	private CompositePooledConnection   pooledConnection;
	private Map                         typeMap;
	
	private boolean convertToLocalTimezone = false;
	private boolean enableCISTimestamp = false;

	/**
	 * Looks up a message by key; the overloads below substitute their parameters into {0} and {1}
	 * with MessageFormat.
	 */
	private static String msg(String key) {
		return rb.getString(key);
	}

	private static String msg(String key, String param1) {
		return MessageFormat.format(rb.getString(key), param1);
	}

	private static String msg(String key, String param1, String param2) {
		return MessageFormat.format(rb.getString(key), param1, param2);
	}

	DriverOptions getOptions() {
		return options;
	}
	
	void setPooledConnection(CompositePooledConnection pooledConnection) {
		this.pooledConnection = pooledConnection;
	}

	void connectionClosed(SQLException ex) {
		if (pooledConnection != null && !isClosed)
			pooledConnection.connectionErrorOccurred(ex);
	}

	/**
	 * Resolves the channel first, so this may reconnect or throw the closed-connection error
	 * before the mode is applied.
	 */
	void unsupported(String methodSig) throws SQLException {
		unsupported(methodSig, options.getUnsupportedMode(), getChannel().getLogger());
	}

	/**
	 * A null mode counts as "fail"; "silent" returns, "warn" logs, and any other value, including
	 * an unknown one, throws with vendor code 1947005. For example, mode "WARN" matches
	 * case-insensitively and only logs "Warning: " plus the formatted message.
	 */
	static void unsupported(String methodSig, String mode, Logger logger) throws SQLException {
		if (mode == null)
			mode = "fail";
		if (mode.equalsIgnoreCase("silent"))
			return;
		String s = msg("1947005", methodSig);
		if (mode.equalsIgnoreCase("warn"))
			logger.warn("Warning: " + s);
		else
			throw new SQLException(s, "", Integer.parseInt("1947005"));
	}

	CompositeConnection(DriverOptions options) throws SQLException {
		this.options = options;

		// Any value other than "false" (case ignored) turns these on, so "no" or "0" also enables
		// them.
		convertToLocalTimezone = !options.getConvertToLocalTimezone().equalsIgnoreCase("false");
		enableCISTimestamp = !options.getEnableCISTimestamp().equalsIgnoreCase("false");
		
		if (options.isInfoEnabled())
			options.info(options.toString());

		String tracePerf = options.getTracePerf();
		// Tracing is switched on for any value except null, empty or "off"; this class never
		// switches it back off.
		if (tracePerf != null && !tracePerf.equals("") && !tracePerf.equals("off")) {
			PerfTrace.setEnabled(true);
		}
		
		this.origHost = options.getHost();
		this.origPort = options.getPort();
		// Built before the channel opens, so it must not need a live channel in its constructor.
		this.databaseMetaData = new DatabaseMetaDataImpl(this);

		// open a channel, so the user gets any connection exceptions here
		// rather than later
		PerfTrace.start("open channel");
		this.getChannel();
		PerfTrace.end("open channel");
	}

	/**
	 * Synchronized so concurrent callers cannot open two channels or race on the reconnect
	 * decision. A connected channel is returned as is; a disconnected one either triggers a
	 * reconnect or, when reconnect is disabled, marks this connection closed and throws.
	 */
	synchronized ClientChannelConnection getChannel() throws SQLException {
		if (channel != null) {
			if (channel.isConnected())
				return channel;
			this.channel.registerForClose(null);
			// Reconnect happens only for the literal "true" in any case; a null or other value
			// takes the closed-connection path.
			if (!"true".equalsIgnoreCase(options.getEnableReconnectOnError())) { 
				isClosed = true;
				StringBuilder err = new StringBuilder();
				err.append("An operation is being attempted on a closed connection.");
				// Explains the close in priority order: the channel's internal cause, then the
				// stack of whoever closed it, then a note about Connection.close().
				if (this.channel.getInternalCloseCause() != null) {
					err.append("\n------------------------ Cause of Close ---------------------------------\n");
					JdbcUtil.printStackTraceWithLogging(this.channel.getInternalCloseCause(), err, this.options);
					err.append("-------------------------------------------------------------------------");
				} else if (this.channel.getCloseStackTrace() != null) {
					err.append("\n------------------------ Stack Trace of Closer --------------------------\n");
					JdbcUtil.printStackTraceWithLogging(this.channel.getCloseStackTrace(), err, this.options);
					err.append("-------------------------------------------------------------------------");
				} else if (this.isExternalClose) {
					err.append(" The connection was closed via Connection.close()");
				}
				// The vendor code is derived from the message text by JdbcUtil.
				throw new SQLException(err.toString(), "", JdbcUtil.getErrorCode(err.toString()));
			}
			channel = null;
		}
	
		// Restores the constructor-time endpoint before opening, so a reconnect never starts from
		// a host or port changed in options later.
		options.setHost(this.origHost);
		options.setPort(this.origPort);

		SQLException origEx = null;

		try {
			// The inner catch also receives UnknownHostException, so with protocol 1.3 even an
			// unknown host is tried a second time; a second failure goes to the outer catches.
			try {
				channel = new ClientChannelConnection(options);
			} catch (IOException ex) {
				// retry the connection once, but only for server protocol version 1.3
				if (!"1.3".equals(options.getServerProtocolVersion()))
					throw ex;
				channel = new ClientChannelConnection(options);
			}

			// Each new channel brings its own logger, and setConnectionImpl links it back to this
			// connection.
			logger = channel.getLogger();
			channel.setConnectionImpl(this);

			if (logger.isDebugEnabled() && "true".equalsIgnoreCase(options.getEncrypt())) {
				logger.debug("");
				logger.debug("getChannel() SSL info");
				logger.debug("session cipher suite \"" + channel.getSSLEngine().getSession().getCipherSuite() + "\"");
				logger.debug("session protocol \"" + channel.getSSLEngine().getSession().getProtocol() + "\"");
			}
		} catch (SQLException ex) {
			origEx = ex;
		} catch (UnknownHostException ex) {
			origEx = new SQLException(msg("1900113", origHost), "", Integer.parseInt("1900113"));
			origEx.initCause(ex);
		} catch (IOException ex) {
			origEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			origEx.initCause(ex);
		} catch (GeneralSecurityException ex) {
			origEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
			origEx.initCause(ex);
		}			
		// Only a failure while building the channel is rethrown; once channel is assigned, a later
		// exception in this block is only stored and the new channel is returned.
		if (null == channel) {
			throw origEx;
		}

		return channel;
	}

	@SuppressWarnings("unused")
	private static boolean equals(String[] array1, String[] array2) {
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null || array2 == null)
			return false;
		if (array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; i++) {
			if (!equals(array1[i], array2[i]))
				return false;
		}
		return true;
	}

	private static boolean equals(String string1, String string2) {
		if (string1 == null && string2 == null)
			return true;
		if (string1 == null || string2 == null)
			return false;
		return string1.equals(string2);
	}

	private static String join(String[] arr, String sep) {
		if (arr.length == 0)
			return "";

		StringBuilder buf = new StringBuilder(arr[0]);
		for (int i = 1; i < arr.length; i++)  {
			buf.append(sep);
			buf.append(arr[i]);
		}
		return buf.toString();
	}


	/** Get convertToLocalTimezone setting */
	public boolean isConvertToLocalTimezone() {
		return convertToLocalTimezone;
	}

	/** Get enableCISTimestamp setting */
	public boolean isEnableCISTimestamp() {
		return enableCISTimestamp;
	}

	/**
	 * Set datasource credentials for use with autologin
	 * @param dataSource
	 * @param user
	 * @param password
	 * @throws SQLException
	 */
	public void setDataSourceCredentials(String dataSource, String user, String password) throws SQLException {
		try {
			// Uses the channel field directly rather than getChannel, so no reconnect is
			// attempted; an IOException becomes an SQLException carrying a vendor code from
			// JdbcUtil. The methods below follow the same pattern.
			channel.setcred(channel.getRequestTimeout(), dataSource, user, password);
		} catch (IOException ex) {			
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/**
	 * Set datasource credentials for use with autologin
	 * @param dataSource
	 * @param token
	 * @throws SQLException
	 */
	public void setDataSourceCredentials(String dataSource, String token) throws SQLException {
		try {
			channel.setcred(channel.getRequestTimeout(), dataSource, token);
		} catch (IOException ex) {			
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/**
	 * Clear all datasource credentials
	 * @throws SQLException
	 */
	public void clearAllDataSourceCredentials() throws SQLException {
		try {
			channel.clrcreds(channel.getRequestTimeout());
		} catch (IOException ex) {			
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/**
	 * Ping the server
	 * @throws SQLException
	 */
	public void ping() throws SQLException {
		try {
			channel.ping(channel.getRequestTimeout());
		} catch (IOException ex) {			
			// Unlike the other wrappers, this SQLException carries only the message, with no
			// SQLState or vendor code.
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/*
	 * Java.sql.Connection methods:
	 */

	public Statement createStatement() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createStatement()");
		// Defaults to forward-only, read-only results that close at commit; getChannel may
		// reconnect or throw before the statement is built.
		return new StatementImpl(this, getChannel(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ")");
		return new PreparedStatementImpl(this, getChannel(), sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareCall(" + sql + ")");
		return new CallableStatementImpl(this, getChannel(), sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createStatement(" + resultSetType + ", " + resultSetConcurrency + ")");
		return new StatementImpl(this, getChannel(), resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ")");
		return new PreparedStatementImpl(this, getChannel(), sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareCall(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ")");
		return new CallableStatementImpl(this, getChannel(), sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {  
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setAutoCommit(" + autoCommit + ")");
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getAutoCommit()");
		return autoCommit;
	}

	public void commit() throws SQLException {  
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.commit()");
		try {
			// With no channel the commit is skipped silently, and a disconnected channel is not
			// reopened here.
			if (channel != null)
				channel.commit(channel.getRequestTimeout());
		} catch (IOException ex) {
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	public void rollback() throws SQLException {  
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.rollback()");
		try {
			if (channel != null)
				channel.rollback(channel.getRequestTimeout());
		} catch (IOException ex) {
			SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	public void close() throws SQLException {
		// Set before the isClosed check, and the closer's stack trace is captured on every call
		// while connection logging is on, even for a repeated close.
		isExternalClose = true;
		if (logger.isConnEnabled() && channel != null)
			channel.captureCloseStackTrace();
		if (isClosed)
			return;

		// Marked closed before closing the channel, so later calls return early even if
		// channel.close() fails; its exceptions are swallowed.
		isClosed = true;
		if (channel != null) {
			try {
				channel.close();
			} catch (Exception ignore) {
                // ignore
            }
		} else {
			connectionClosed(null);
		}
	}

	public boolean isClosed() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.isClosed()");
		return isClosed;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getMetaData()");
		// Returns the same instance created in the constructor on every call.
		return databaseMetaData;
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setReadOnly(" + readOnly + ")");
		// Read-only mode goes to unsupported(); false is accepted silently, matching isReadOnly,
		// which always reports false.
		if (readOnly)
			unsupported("void setReadOnly(boolean readOnly)");
	}

	public boolean isReadOnly() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.isReadOnly()");
		return false;
	}

	public void setCatalog(String catalog) throws SQLException {
		// Stored in the options object that later channels are built from, not sent to the server
		// here.
		options.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException { 
		return options.getCatalog();
	}

	public SQLWarning getWarnings() throws SQLException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getWarnings()");
		// Warnings are never collected, so this is always null and clearWarnings has nothing to
		// clear.
		return null;
	}

	public void clearWarnings() throws SQLException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.clearWarnings()");
	}

	public void setTypeMap(Map map) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setTypeMap(" + map + ")");
		unsupported("void setTypeMap(Map map)");
	}

	/**
	 * Synchronized so callers share one lazily created map; since setTypeMap never stores
	 * anything, it stays empty unless a caller changes the returned map.
	 */
	public synchronized Map getTypeMap() throws SQLException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.Map getTypeMap()");
		if (typeMap == null)
			typeMap = new HashMap();
		return typeMap;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setTransactionIsolation(" + level + ")");
		// Only READ_UNCOMMITTED and NONE are accepted quietly; other levels print to standard
		// error, and getTransactionIsolation still reports READ_UNCOMMITTED.
		if (level != java.sql.Connection.TRANSACTION_READ_UNCOMMITTED && level != java.sql.Connection.TRANSACTION_NONE)
			System.err.println("Warning: setting the transaction isolation level to '" + level + "' is not supported");
	}
	
	public int getTransactionIsolation() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getTransactionIsolation()");
		return java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	public String nativeSQL(String sql) throws SQLException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.nativeSQL(" + sql + ")");
		// Reached only when the unsupported mode does not throw; the SQL is then returned
		// unchanged.
		unsupported("String nativeSQL(String sql)");
		return sql;
	}

	public void setHoldability(int holdability) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setHoldability(" + holdability + ")");
		// CLOSE_CURSORS_AT_COMMIT is the only holdability accepted quietly, and getHoldability
		// always returns it.
		if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			unsupported("void setHoldability(int holdability)");
		}
	}

	public int getHoldability() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getHoldability()");
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public Savepoint setSavepoint() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setSavepoint()");
		unsupported("Savepoint setSavepoint()");
		// In silent or warn mode the caller gets null instead of a Savepoint.
		return null;
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setSavepoint(" + name + ")");
		unsupported("setSavepoint(String name)");
		return null;
	}

	/**
	 * Only logs; no rollback is sent to the channel.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.rollback(" + savepoint + ")");
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.releaseSavepoint(" + savepoint + ")");
		unsupported("void releaseSavepoint(Savepoint savepoint)");
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createStatement(" + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");
		return new StatementImpl(this, getChannel(), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");
		return new PreparedStatementImpl(this, getChannel(), sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareCall(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");
		return new CallableStatementImpl(this, getChannel(), sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Compiles an SQL statement that will probably be executed several times
	 * as a prepared SQL statement and returns a PreparedStatement object
	 * that contains the pre-compiled statement.
	 * 
	 * @param sql - the SQL statement to be sent to the database, typically containing 1 or more ? parameter placeholders
	 * @param autoGeneratedKeys -
	 *        * a flag indicating whether auto-generated keys
	 *        * should be returned; one of
	 * 			Statement.RETURN_GENERATED_KEYS or
	 *          Statement.NO_GENERATED_KEYS
	 * @return A PreparedStatement, containing the prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + autoGeneratedKeys + ")");
		unsupported("PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)");
		// In silent or warn mode the key-generation request is ignored and a plain prepared
		// statement is returned. The two overloads below do the same with column indexes and
		// names.
		return prepareStatement(sql);
	}

	/**
	 * Compiles an SQL statement that will probably be executed several times
	 * as a prepared SQL statement and returns a PreparedStatement object
	 * that contains the pre-compiled statement.
	 * 
	 * @param sql - the SQL statement to be sent to the database, typically containing 1 or more ? parameter placeholders
	 * @param columnIndexes - (this is a list of the indexes of columns in the inserted row, as int array)
	 * @return A PreparedStatement, containing the prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + columnIndexes + ")");
		unsupported("PreparedStatement prepareStatement(String sql, int[] columnIndexes)");
		return prepareStatement(sql);
	}

	/**
	 * Compiles an SQL statement that will probably be executed several times
	 * as a prepared SQL statement and returns a PreparedStatement object
	 * that contains the pre-compiled statement.
	 * 
	 * @param sql - the SQL statement to be sent to the database, typically containing 1 or more ? parameter placeholders
	 * @param columnNames - (this is a list of the names of columns in the inserted row, as String array)
	 * @return A PreparedStatement, containing the prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + columnNames + ")");
		unsupported("PreparedStatement prepareStatement(String sql, String[] columnNames)");
		return prepareStatement(sql);
	}

	/*
	 * CompositeConnection methods:
	 */

	public void setTraceLevel(String level) throws SQLException {
		// No logger yet means nothing to change; otherwise the logger is cast to ClientLogger,
		// which throws ClassCastException if the channel supplied another Logger type.
		if (logger == null)
			return;
		((ClientLogger)logger).setTraceLevel(level);
	}

	public String getTraceLevel() throws SQLException {
		if (logger == null)
			return OFF;
		return ((ClientLogger)logger).getTraceLevel();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.unwrap(" + iface.getCanonicalName() + ")");
		try {
			// Succeeds for any class or interface this instance is; otherwise it throws code
			// 1900119 naming the requested type.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException(msg("1900119", iface.toString()), "", JdbcUtil.getErrorCode(cce));
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.isWrapperFor(" + iface.getCanonicalName() + ")");
		return iface.isInstance(this);
	}

	/*
	 * JDBC 4.0
	 */
	public Clob createClob() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createClob()");
		// Clob and Blob use code 1900120 and, like the other factories below, always throw
		// regardless of the unsupported mode.
		throw new SQLException(msg("1900120", "Clob"), "", Integer.parseInt("1900120"));
	}

	public Blob createBlob() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createBlob()");
		throw new SQLException(msg("1900120", "Blob"), "", Integer.parseInt("1900120"));
	}

	public NClob createNClob() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createNClob()");
		throw new SQLException(msg("1947005", "NClob createNClob()"), "", Integer.parseInt("1947005"));
	}

	public SQLXML createSQLXML() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createSQLXML()");
		throw new SQLException(msg("1947005", "SQLXML createSQLXML()"), "", Integer.parseInt("1947005"));
	}

	public boolean isValid(int timeout) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.isValid(" + timeout + ")");
		if (isClosed())
			return false;
		try {
			// getChannel may reconnect first, and the timeout goes to ping unchanged. Any
			// IOException or SQLException closes this connection, so a failed check leaves it
			// unusable and later calls return false.
			getChannel().ping(timeout);
			return true;
		} catch (IOException ex) {
			try { close(); } catch (Exception e) { }
			return false;
		} catch (SQLException ex) {
			try { close(); } catch (Exception e) { }
			return false;
		}
	}

	/**
	 * Accepted and discarded, so getClientInfo never reflects values set here.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {		
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setClientInfo(" + name + ", " + value + ")");
		// client info is ignored
	}
	
	public void setClientInfo(Properties properties) throws SQLClientInfoException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.setClientInfo(" + properties.toString() + ")");
		// client info is ignored
	}

	public String getClientInfo(String name) throws SQLException { 
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getClientInfo(" + name + ")");
		// A closed connection always throws code 1900100, even in silent mode; an open one returns
		// null unless the mode throws.
		if (isClosed())
			throw new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
		// unsupported, so return null.
		unsupported("String getClientInfo(String)");
		return null;
	}

	public Properties getClientInfo() throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.getClientInfo()");
		if (isClosed())
			throw new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
		// unsupported, so return null.
		unsupported("Properties getClientInfo()");
		return null;
	}

	/**
	 * @param typeName
	 * @param elements
	 * @return An Array object whose elements map to the specified SQL type.
	 * @throws SQLException
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
 		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createArrayOf(" + typeName + ", " + elements.toString() + ")");
		throw new SQLException(msg("1947005", "Array createArrayOf(String, Object[])"), "", Integer.parseInt("1947005"));
	}

	/**
	 * @param typeName
	 * @param attributes
	 * @return A Struct object that maps to the given SQL type and is populated with the given attributes.
	 * @throws SQLException
	 */
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
 		if (logger.isDebugEnabled())
			logger.debug("CompositeConnection.createStruct(" + typeName + ", " + attributes.toString() + ")");
		throw new SQLException(msg("1947005", "Struct createStruct(String, Object[])"), "", Integer.parseInt("1947005"));
	}

	/**
	 * A no-op; getSchema below always returns null.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
	}
	
	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(final Executor executor) throws SQLException {
        // Already closed means nothing to do; otherwise close() runs on the executor, and its
        // SQLException is rethrown there as a RuntimeException rather than reaching this caller.
        if (isClosed()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
	}

	@Override
	public void setNetworkTimeout(final Executor executor, int milliseconds) throws SQLException {
        // The permission check runs first, then the null-executor and closed checks; a negative
        // value is ignored without error.
        SecurityManager sec = System.getSecurityManager();
        if (sec != null) {
            sec.checkPermission(new SQLPermission("setNetworkTimeout"));
        }

        if (executor == null) {
            throw new NullPointerException("executor cannot be null");
        }

        if (isClosed()) {
            throw new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
        }
        if (milliseconds < 0) {
            return; // take no action
        }

        // Milliseconds are truncated to seconds, but any positive value under one second becomes
        // 1: 1500 gives 1, 500 gives 1, and 0 stays 0.
        int timeoutSeconds = milliseconds / 1000;
        if ((milliseconds > 0) && (timeoutSeconds == 0)) {
            timeoutSeconds = 1;
        }
        final int seconds = timeoutSeconds;

        // Applied on the executor, so getNetworkTimeout may still report the old value until the
        // task runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                channel.setRequestTimeout(seconds);
            }
        });
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		// The channel keeps whole seconds, so setting 1500 ms reads back as 1000.
		return channel.getRequestTimeout() * 1000;
	}

}
