package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Provides factory methods for CompositePooledConnection objects.
 *
 */
public class CompositeConnectionPoolDataSource
  implements ConnectionPoolDataSource
{
  /**
   * Loaded once at class initialization; a missing bundle makes the class fail to load.
   */
  private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

  /** Pool configuration properties ***********************************/
  private static final int DEFAULT_ALLOWED_IDLE_TIME = 300; /* seconds */

  private static ConnectionPoolExpireThread idleThread;

  /**
   * Holds idle connections only. Check-ins go to the front and eviction takes from the end, so the
   * most recently returned connection is reused first and the longest idle one is dropped first.
   */
  private LinkedList<CompositePooledConnection> connectionPool;

  /**
   * Number of connections handed out. Added to the pool size, it gives the total that is compared
   * with maxPoolSize.
   */
  private int checkedOutCount;

  private PrintWriter logWriter;

  /* jdbc 4 extended properties */
  private int maxStatements = 0;

  private int initialPoolSize = 0;

  private int minPoolSize = 0;

  /**
   * 0 means no limit, which is why every comparison first checks for 0.
   */
  private int maxPoolSize = 0;

  private int maxIdleTime = DEFAULT_ALLOWED_IDLE_TIME;

  /* additional driver configuration properties */
  private String description;

  /**
   * Template options: connections copy them, so the setters below only affect connections created
   * later.
   */
  private DriverOptions driverOptions = new DriverOptions();

  /**
   * Off by default; pooling, limits and idle expiry apply only when this is true.
   */
  private boolean enableCISConnectionPool = false;

  /**
   * C'tor for pooled connection data source
   */
  public CompositeConnectionPoolDataSource() {
    // One expire thread is shared by all instances and started only once, under the class lock;
    // every instance schedules its wakeups on it.
    synchronized(CompositeConnectionPoolDataSource.class) {
      if (idleThread == null) {
        idleThread = new ConnectionPoolExpireThread();
        idleThread.start();
      }
    }
    connectionPool = new LinkedList<CompositePooledConnection>();
    checkedOutCount = 0;
  }

  /**
   * See ConnectionPoolDataSource interface.
   *<p>
   * Return PooledConnection with default properties.
   * 
   * @return a PooledConnection with default properties.
   * @throws SQLException if connection cannot be created.
   * @see ConnectionPoolDataSource#getPooledConnection
   */
  public PooledConnection getPooledConnection()
    throws SQLException
  {
    try {
      // Any failure, including while reading the stored credentials, is wrapped in SQLException.
      return getPooledConnection( driverOptions.getUser(), 
                                  driverOptions.getPassword() );
    }
    catch (Exception e) {
      throw new SQLException(e);
    }
  }

  /**
   * See ConnectionPoolDataSource interface.
   *<p>
   * Return PooledConnection for a specific user/password combination.
   * 
   * @param user Composite user name
   * @param password Composite password
   * @return a PooledConnection for a specific user/password combination.
   * @throws SQLException if connection cannot be created.
   * @see ConnectionPoolDataSource#getPooledConnection
   */
  public PooledConnection getPooledConnection(String user, String password)
    throws SQLException
  {
    // encode the clear-text password before looking up the pool
    String encryptedPassword = DriverOptions.encodePassword(password);
    return getSecurePooledConnection(user, encryptedPassword);
  }

  /**
   * Return PooledConnection for a specific user/password combination.
   * This API features a pre-encrypted password
   * to maintain confidentiality of the password.
   * 
   * @param user Composite user name
   * @param encryptedPassword Composite password in the encrypted form
   * @return a CompositePooledConnection for a specific user/password combination.
   * @throws SQLException if connection cannot be created.
   * @see ConnectionPoolDataSource#getPooledConnection
   */
  public PooledConnection getSecurePooledConnection(String user, String encryptedPassword)
    throws SQLException
  {
    // each connection gets its own copy of the options, so that the pool's stay as they are
    DriverOptions connectionOptions = driverOptions.copy();
    // A null user falls back to the configured user, so the match below has a name. A null
    // password keeps the configured one and matches any pooled connection of that user.
    if (user != null) 
      connectionOptions.setUser(user);
    else
      user = connectionOptions.getUser();
    if (encryptedPassword != null) 
      connectionOptions.setEncryptedPassword(encryptedPassword);

    // Without pooling every call opens a new connection with no listener, so its close is never
    // seen here and the counts and limits do not apply.
    if (!enableCISConnectionPool) {
      CompositeConnection compositeConnection = new CompositeConnection(connectionOptions);
      Logger logger = compositeConnection.getChannel().getLogger();
      logger.info("enableCISConnectionPool=" + enableCISConnectionPool);     
      CompositePooledConnection conn = new CompositePooledConnection(compositeConnection);
      logger.info("CREATE new PooledConnection=" + conn);
      return conn;
    }

    // Only checked-out connections count toward the refusal. With max 5 and 5 handed out, the call
    // fails with message 1900116; idle connections can instead be evicted to make room.
    synchronized(connectionPool) {
      // cannot allocate connection if this would put us over the top...
      if (maxPoolSize != 0 && 
          checkedOutCount >= maxPoolSize)
        throw new SQLException(msg("1900116", Integer.toString(maxPoolSize)), "", Integer.parseInt("1900116"));

      // iterate through connection pool and return one if user/pw matches.
      for (ListIterator<CompositePooledConnection> iter = connectionPool.listIterator(); iter.hasNext();) {
        CompositePooledConnection conn = iter.next();
        DriverOptions options = conn.getOptions();
        if (user.equals(options.getUser()) &&
            (encryptedPassword == null || 
             options.getEncryptedPasswordEquals(encryptedPassword))) {
          iter.remove();
          checkedOutCount++;
          // An expire time of 0 marks a connection as checked out, -1 marks it as discarded, and a
          // positive value is its idle deadline in ms. checkIn and toss ignore anything not at 0,
          // so a connection is never counted back twice.
          conn.setExpireTime(0);
          conn.getCompositeConnection().getChannel().getLogger().info("Reuse existing PooledConnection="+conn);
          return conn;
        }
      }

      // if we've reached max, bump proactively to make room for the new connection
      if (maxPoolSize != 0 && 
          connectionPool.size() + checkedOutCount >= maxPoolSize) {
        // When the pool is full with no match, the oldest idle one is evicted; with max 5, 2 idle
        // and 3 out, one idle connection goes. Since checkedOutCount < max here, the list is
        // non-empty. -1 makes checkIn and toss ignore its close event.
        CompositePooledConnection conn = connectionPool.removeLast();
        conn.setExpireTime(-1);
        try {
          conn.close();
        }
        catch (SQLException e) {
          // No one to report this to
        }
      }

      // create new connection and return it
      CompositePooledConnection conn = new CompositePooledConnection(new CompositeConnection(connectionOptions));
      // The listener routes close and error events to checkIn and toss; only connections created
      // in pooled mode get one.
      conn.addConnectionEventListener(new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent event) {
          CompositePooledConnection conn = (CompositePooledConnection)event.getSource();
          checkIn(conn);
        }
        public void connectionErrorOccurred(ConnectionEvent event) {
          CompositePooledConnection conn = (CompositePooledConnection)event.getSource();
          toss(conn);
        }
      });
      checkedOutCount++;
      conn.setExpireTime(0);
      conn.getCompositeConnection().getChannel().getLogger().info("CREATE new PooledConnection="+conn);
      return conn;
    }
  }

  /**
   * Release connection back into the pool.
   */
  private void checkIn(CompositePooledConnection conn)
  {
    synchronized(connectionPool) {
      // verify that this connection hasn't been kicked out by the idleThread while in transit
      if (conn.getExpireTime() != 0) 
        return;

      // return connection to pool
      connectionPool.addFirst(conn);

      // possibly glomp on an expiration time now that that connection's idle
      conn.setExpireTime(maxIdleTime * 1000L + System.currentTimeMillis());
      checkedOutCount--;
    }

    // wake up no later than the default idle time, otherwise just after this connection times out.
    if (maxIdleTime > DEFAULT_ALLOWED_IDLE_TIME)
      idleThread.scheduleWakeup(this, DEFAULT_ALLOWED_IDLE_TIME*1000 + System.currentTimeMillis());
    else
      idleThread.scheduleWakeup(this, conn.getExpireTime());
  }

  /**
   * Release connection after problems.
   */
  private void toss(CompositePooledConnection conn)
  {
    synchronized(connectionPool) {
      // verify that this connection hasn't been kicked out by the idleThread while in transit
      if (conn.getExpireTime() != 0) 
        return;

      // schedule the connection to be closed.
      conn.setExpireTime(-1);

      // The count drops under the lock; close() runs after the lock is released.
      checkedOutCount--;
    }

    try {
      conn.close();
    }
    catch (SQLException e) {
      // There is no one left to report this to.
    }
  }

  /**
   * Called by the idle time expiration thread to clean up the pool.
   */
  long expireCheck()
  {
    // Returns the next wakeup time in ms since the epoch: 0 when there are no connections at all,
    // Long.MAX_VALUE when all are checked out, otherwise the earliest idle deadline, capped at now
    // + 300 s.
    synchronized(connectionPool) {
      long minExpireTime = Long.MAX_VALUE;
      long curTime = System.currentTimeMillis();

      // Counts from the front, and unexpired connections count too. With minPoolSize 2 and three
      // expired idle connections, the first two are pinged and renewed and the third is closed.
      int reservedConns = 0;
      ListIterator<CompositePooledConnection> iter = connectionPool.listIterator();

      // iterate through the pool of connections and throw them back on the vine.
      while (iter.hasNext()) {
        CompositePooledConnection conn = iter.next();
        if (curTime > conn.getExpireTime()) {

          // We have reached the min connection quota, expire this one
          if (reservedConns >= minPoolSize) {
            iter.remove();
            try {
              conn.close();
            } 
            catch (SQLException e) {
              // There is no one left to report this to.
            }
          }
          else {
            // Let's give the connection a pass if it passes a pulse
            try {
              // Any failure while pinging, not only SQLException, removes and closes the
              // connection.
              conn.ping();
              reservedConns++;
              // 1000L keeps the product in long; an int product would overflow past about
              // 2,147,483 seconds.
              conn.setExpireTime(maxIdleTime*1000L + System.currentTimeMillis());
              minExpireTime = Math.min(minExpireTime, conn.getExpireTime());
            }
            catch (Throwable e) {
              // Houston, we have a problem
              iter.remove();
              try {
                conn.close();
              } 
              catch (SQLException f) {
                // There is no one left to report this to.
              }
            }
          }
        }
        else {
          minExpireTime = Math.min(minExpireTime, conn.getExpireTime());
          reservedConns++;
        }
      }
      
      // Close enough connections in order to fall below the maximum
      // Deals with the case where maxPoolSize is lowered below checkedOutCount
      while (maxPoolSize != 0 && 
             connectionPool.size() > 0 && 
             connectionPool.size() + checkedOutCount > maxPoolSize) {
        // Only idle connections are closed. If max drops to 3 with 4 out and 2 idle, both idle
        // ones close and the total stays above max until check-ins, which are trimmed on later
        // runs.
        CompositePooledConnection conn = connectionPool.removeLast();
        try {
          conn.close();
        } 
        catch (SQLException e) {
          // There is no one left to report this to.
        }
      }
            
      // there are no connections to wake up for
      if (connectionPool.size() + checkedOutCount == 0) 
        return 0;

      // if all connections checked out, schedule wakeup forever
      if (connectionPool.size() == 0) 
        return Long.MAX_VALUE;

      // latest we should innocently wake up and do nothing is when the next block expires.
      // a bit ahead of time wouldn't hurt.
      long defaultExpireTime = DEFAULT_ALLOWED_IDLE_TIME*1000 + System.currentTimeMillis();
      // Example: next deadline at now + 600 s returns now + 300 s; at now + 60 s it returns that
      // deadline.
      if (minExpireTime >= defaultExpireTime)
        return defaultExpireTime;
      else
        return minExpireTime;
    }
  }

  /* ConnectionPoolDataSource section for JDBC2 */

  /**
   * See standard operation on CommonDataSource
   *
   * @return output stream for logging.
   * @throws SQLException never.
   */
  public PrintWriter getLogWriter()
    throws SQLException
  {
    return logWriter;
  }

  /**
   * See standard operation on CommonDataSource
   * @param pw log writer.
   * @throws SQLException never.
   */
  public void setLogWriter(PrintWriter pw)
    throws SQLException
  {
    logWriter = pw;
  }

  /**
   * Get login timeout (the connect timeout)
   * @return login timeout in seconds.
   * @see CommonDataSource
   */
  public int getLoginTimeout()
    throws SQLException
  {
    return driverOptions.getConnectTimeout();
  }

  /**
   * Set login timeout (the connect timeout)
   * @param valueInSeconds login timeout in seconds.
   * @see CommonDataSource
   */
  public void setLoginTimeout(int valueInSeconds)
    throws SQLException
  {
    driverOptions.setConnectTimeout(valueInSeconds);
  }

  /**
   * Get the number of statements that can be cached on the connection.
   * @return maxStatements
   */
  public int getMaxStatements() {
    return maxStatements;
  }

  /**
   * Set the number of statements that can be cached on the connection.
   * @param maxStatements number of statements
   */
  public void setMaxStatements(int maxStatements) {
    this.maxStatements = maxStatements;
  }

  /**
   * Get the number of connections to allocate up front, currently unimplemented.
   */
  public int getInitialPoolSize() {
    return initialPoolSize;
  }

  /**
   * Set the number of connections to allocate up front, currently unimplemented.
   * @param initialPoolSize number of connections
   */
  public void setInitialPoolSize(int initialPoolSize) {
    this.initialPoolSize = initialPoolSize;
  }

  /**
   * Get the minimum number of connections to keep in the pool
   */
  public int getMinPoolSize() {
    return minPoolSize;
  }

  /**
   * Set the minimum number of connections to keep in the pool
   * @param minPoolSize number of connections
   */
  public void setMinPoolSize(int minPoolSize) {
    this.minPoolSize = minPoolSize;
  }

  /**
   * Get the maximum number of connections to allocate in the pool
   * 0 is treated as infinite.
   */
  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  /**
   * Set the maximum number of connections to allocate in the pool
   * 0 is treated as infinite.
   * @param maxPoolSize number of connections
   */
  public void setMaxPoolSize(int maxPoolSize) {
    // Runs expireCheck at once so a lowered maximum trims idle connections now. Its returned
    // wakeup time is not used here.
    synchronized (connectionPool) {
      if (this.maxPoolSize != maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        expireCheck();
      }
    }
  }

  /**
   * Get the max idle time to keep connections in the pool
   * @return number of seconds until pool shrinks down
   */
  public int getMaxIdleTime() {
    return maxIdleTime;
  }

  /**
   * Set the max idle time to keep connections in the pool;
   * values of 0 or less fall back to the default.
   * @param maxIdleTime number of seconds until pool shrinks down
   */
  public void setMaxIdleTime(int maxIdleTime) {
    boolean needWakeup = false;
    synchronized (connectionPool) {
      // Values of 0 or below become 300 s. The wakeup at now + new idle time is scheduled outside
      // the lock.
      if (maxIdleTime <= 0) maxIdleTime = DEFAULT_ALLOWED_IDLE_TIME;
      if (this.maxIdleTime != maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        expireCheck();
        needWakeup = true;
      }
    }
    if (needWakeup)
      idleThread.scheduleWakeup(this, maxIdleTime*1000L+System.currentTimeMillis());
  }

  /**
   * Get the domain name from the datasource properties
   * @return the domain name of a composite server
   */
  public String getDomain()
  {
    return driverOptions.getDomain();
  }

  /**
   * Set the domain name from the datasource properties
   * @param domain the domain name of a composite server
   */
  public void setDomain(String domain)
  {
    driverOptions.setDomain(domain);
  }

  /**
   * Get the database name from the datasource properties
   * @return the database name of a composite server
   */
  public String getDatabaseName()
  {
    return driverOptions.getDataSource();
  }

  /**
   * Set the database name from the datasource properties
   * @param database the database name of a composite server
   */
  public void setDatabaseName(String database)
  {
    driverOptions.setDataSource(database);
  }

  /**
   * Get the description from the datasource properties
   * @return the description of a composite datasource
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Set the description from the datasource properties
   * @param description the description of a composite 
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Get the password from the datasource properties
   * @return the password of a user login
   */
  public String getPassword()
  {
    return driverOptions.getPassword();
  }

  /**
   * Set the password from the datasource properties
   * @param password the password of a user login
   */
  @Deprecated
  public void setPassword(String password)
  {
    driverOptions.setPassword(password);
  }

  /**
   * Set the password from the datasource properties
   * @param clearTextPassword the password of a user login
   */
  public void setPassword(byte[] clearTextPassword)
  {
    driverOptions.setPassword( clearTextPassword );
  }

  /**
   * Get the port from the datasource properties
   * @return the port of a composite server
   */
  public int getPortNumber()
  {
    return driverOptions.getPort();
  }

  /**
   * Set the port from the datasource properties
   * @param port the port of a composite server
   */
  public void setPortNumber(int port)
  {
    driverOptions.setPort(port);
  }

  /**
   * Get the host name from the datasource properties
   * @return the host name of a composite server
   */
  public String getServerName()
  {
    return driverOptions.getHost();
  }

  /**
   * Set the host name from the datasource properties
   * @param host the host name of a composite
   */
  public void setServerName(String host)
  {
    driverOptions.setHost(host);
  }

  /**
   * Get the session token from the datasource properties
   * @return the session token of a login
   */
  public String getSessionToken()
  {
    return driverOptions.getSessionToken();
  }

  /**
   * Set the session token from the datasource properties
   * @param sessionToken the session token of a login
   */
  public void setSessionToken(String sessionToken)
  {
    driverOptions.setSessionToken(sessionToken);
  }

  /**
   * Get the user login from the datasource properties.
   * @return the user login
   */
  public String getUser()
  {
    return driverOptions.getUser();
  }

  /**
   * Set the user login in the datasource properties.
   * @param user the user login
   */
  public void setUser(String user)
  {
    driverOptions.setUser(user);
  }

  /**
   * Get the Composite JDBC URL
   */
  public String getUrl()
  {
    return driverOptions.getURL();
  }

  /**
   * Get the encrypted password flag
   */
  public String getEncrypt()
  {
    return driverOptions.getEncrypt();
  }

  /**
   * Set the encrypted password flag
   */
  public void setEncrypt(String encrypt)
  {
    driverOptions.setEncrypt(encrypt);
  }

  /**
   * Set the Composite JDBC URL
   */
  public void setUrl(String url)
    throws SQLException
  {
    // The URL is parsed into the template options, so later connections see its values.
    CompositeDriver.parseURL( url, driverOptions );
  }
  
  /**
   * Get the Composite test mode flag
   */
   public String getTestMode() {
		return driverOptions.getTestMode();
	}

    /**
     * Set the Composite test mode flag
     */   
	public void setTestMode(String testMode) {
		driverOptions.setTestMode(testMode);
	}


  /**
   * Returns the localized message for a given message number
   * with a parameter
   */
  private static String msg(String num, String param)
  {
    return MessageFormat.format(rb.getString(num),
      new String[]{param});
  }

  public java.util.logging.Logger getParentLogger() 
    throws SQLFeatureNotSupportedException {
    // No java.util.logging parent is offered; this always throws.
    throw new SQLFeatureNotSupportedException();
  }


  /**
   * Sets whether connection pooling is enabled.
   * The default is "disabled".
   * @param enableCISConnectionPool should be set to "true" to enable connection pooling.
   */
  public void setEnableCISConnectionPool(boolean enableCISConnectionPool) {
    this.enableCISConnectionPool = enableCISConnectionPool;
  }

  /**
   * Returns whether CIS connection pooling is enabled.
   * @return enableCISConnectionPool true if connection pooling is enabled.
   */
  public boolean getEnableCISConnectionPool() {
    return enableCISConnectionPool;
  }

  /**
   * Returns trace level
   * @return the trace level
   */
  public String getTraceLevel() {
    return driverOptions.getTraceLevel();
  }

  /**
   * Set the trace levels
   * @param traceString a comma separated list of trace levels
   */
  public void setTraceLevel(String traceString) {
    driverOptions.setTraceLevel(traceString);
  }

  /**
   * Returns the tracefile
   * @return the path to the trace file
   */
  public String getTraceFile() {
    return driverOptions.getTraceFile();
  }

  /**
   * Set the trace file
   * @param filename a the name of the trace file
   */
  public void setTraceFile(String filename) {
    driverOptions.setTraceFile(filename);
  }

  /**
   * Returns the tracefolder
   * where a CsJdbcDebug.txt file is generated
   * @return the path to the folder
   */
  public String getTraceFolder() {
    return driverOptions.getTraceFolder();
  }

  /**
   * Set the trace folder
   * @param tracefolder the path to a folder
   * where a CsJdbcDebug.txt file is generated
   */
  public void setTraceFolder(String tracefolder) {
    driverOptions.setTraceFolder(tracefolder);
  }

  /**
   * Returns the tracePerf flag
   * @return the trace perf flag
   */
  public String getTracePerf() {
    return driverOptions.getTracePerf();
  }

  /**
   * Sets the tracePerf flag
   * @param flag the trace perf flag
   */
  public void setTracePerf(String flag) {
    driverOptions.setTracePerf(flag);
  }

  /**
   * Get request timeout
   * @return the request timeout in seconds
   */
  public int getRequestTimeout() {
    return driverOptions.getRequestTimeout();
  }

  /**
   * Set the request timeout in seconds.
   * @param requestTimeout request timeout in seconds
   */
  public void setRequestTimeout(int requestTimeout) {
    driverOptions.setRequestTimeout(requestTimeout);
  }

  /**
   * Get connection timeout
   * @return the connection timeout in seconds
   */
  public int getConnectTimeout() {
    return driverOptions.getConnectTimeout();
  }

  /**
   * Set the connect timeout in seconds.
   * @param connectTimeout connection timeout in seconds
   */
  public void setConnectTimeout(int connectTimeout) {
    driverOptions.setConnectTimeout(connectTimeout);
  }

  /**
   * Get session timeout
   * @return the session timeout in seconds
   */
  public int getSessionTimeout() {
    return driverOptions.getSessionTimeout();
  }

  /**
   * Set session timeout in seconds.
   * @param sessionTimeout session timeout in seconds
   */
  public void setSessionTimeout(int sessionTimeout) {
    driverOptions.setSessionTimeout(sessionTimeout);
  }

  public String getEnableReconnectOnError() {
    return driverOptions.getEnableReconnectOnError();
  }

  public void setEnableReconnectOnError(String value) {
    driverOptions.setEnableReconnectOnError(value);
  }

  public void setProperty(String key, Object value) {
    driverOptions.setProperty(key, value);
  }
}
