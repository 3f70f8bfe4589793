/*
 * Runs SQL text over the connection's channel and exposes the outcome through the JDBC Statement
 * interface. Text in call-escape form is sent with channel.call; other text goes through
 * channel.exec. A plain execution leaves either an update count in prevUpdateCount or one
 * ResultSetImpl in prevResultSet. A call instead fills outputValues with the returned key/value
 * pairs and turns each returned CursorId into a lazily built result set, held in resultSets and
 * stepped through with getMoreResults via resultSetIndex. Whether outputValues is non-null
 * (isCall) decides which of the two states each method reads. Every execution first passes
 * executeCheck, which rejects a closed statement and closes the previous results before the fields
 * are overwritten.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.CursorId;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.ProtocolException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Message keys are numeric strings: each key both selects the text in the resource bundle and,
 * through Integer.parseInt, becomes the vendor error code of the SQLException thrown with it.
 */
class StatementImpl implements Statement, JdbcMessageKeys {
    /**
     * Loaded once when the class initialises and shared by all instances through the static msg
     * helpers.
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle(
            "cs.jdbc.driver.resources.JdbcMessages");
    private CompositeConnection connection;
    protected Logger logger;
    /**
     * Holds the single result set of the last plain execution; in the call path getResultSet also
     * stores the cursor it opens here.
     */
    private ResultSetImpl prevResultSet;
    /**
     * -1 means there is no update count to report, which follows the JDBC convention for
     * getUpdateCount when the current result is a result set or when no results remain.
     */
    private int prevUpdateCount;
    private boolean closed;
    private int fetchRows;
    /**
     * 0 means no row limit; a positive value also caps fetchRows in setFetchSize.
     */
    private int maxRows = 0;
    private int queryTimeout;
    private String sql;
    private int rsType;
    private int rsConcurrency;
    private int rsHoldability;
    /**
     * Null until a call has completed, and isCall tests exactly this. Keys come straight from the
     * first response row; Integer key 0 carries the update count.
     */
    private HashMap outputValues;
    /**
     * Cursor ids from the call's output in the order they appeared; index i here matches index i
     * in resultSets.
     */
    private CursorId[] cursorIds;
    /**
     * Entries stay null until a cursor is opened by getResultSet, getObjectFromMap or
     * closeAllResultSets.
     */
    private ResultSetImpl[] resultSets;
    /**
     * Index of the current cursor result; it equals cursorIds.length once every result has been
     * stepped past.
     */
    private int resultSetIndex;
    /**
     * Assigned only from the second row of a call response and returned by getWarnings.
     */
    private SQLWarning sqlWarning;

    protected CompositeConnection getConnectionImpl() {
        return connection;
    }

    static String msg(String key) {
        return rb.getString(key);
    }

    static String msg(String key, String param1) {
        // MessageFormat fills the {0} placeholder of the bundle text with param1.
        return MessageFormat.format(rb.getString(key), param1);
    }

    static String msg(String key, String param1, String param2) {
        return MessageFormat.format(rb.getString(key), param1, param2);
    }

    /**
     * Precondition for every execution: a closed statement is rejected before any request is sent.
     */
    void executeCheck() throws SQLException {
        if (this.closed) {
            throw new SQLException(msg("1902511"), "", Integer.parseInt("1902511"));
        }
        // Always attempt to closeAllResultSets().
        this.closeAllResultSets();
    }

    void unsupported(String methodSig) throws SQLException {
        // Whether this throws or only records the call is decided by the connection.
        this.connection.unsupported(methodSig);
    }

    StatementImpl(CompositeConnection connection, ClientChannelConnection channel,
                  int type, int concurrency, int holdability) throws SQLException {
        this.connection = connection;
        // The logger comes from the connection's channel, while fetch size and timeout defaults
        // come from the channel argument.
        this.logger = connection.getChannel().getLogger();
        this.prevResultSet = null;
        this.prevUpdateCount = -1;
        this.fetchRows = channel.getFetchRows();
        this.maxRows = 0;
        this.queryTimeout = channel.getRequestTimeout();

        // Runs after the other fields are set, so a rejected combination throws from the
        // constructor and no statement is returned.
        ResultSetImpl.checkRsTypes(type, concurrency, holdability); // throws exception if error
        this.sql = null;
        this.rsType = type;
        this.rsConcurrency = concurrency;
        this.rsHoldability = holdability;
    }

    protected String getSql() {
        return this.sql;
    }

    protected void setSql(String sql) {
        this.sql = sql;
    }

    protected ResultSet getPrevResultSet() {
        return this.prevResultSet;
    }

    protected void setPrevResultSet(ResultSetImpl prevResultSet) {
        this.prevResultSet = prevResultSet;
    }

    protected void setPrevUpdateCount(int updateCount) {
        this.prevUpdateCount = updateCount;
    }

    /**
     * Adjust the fetch size for all of the ResultSet-s.
     * If statement-level fetchRows is decreased, then
     * the ResultSet level fetchRows need to be adjusted.
     */
    protected void setResultSetFetchSize(int newRows) throws SQLException {
        // adjust prevResultSet
        if (prevResultSet != null) {
            // Fetch sizes are only lowered, never raised: with a result-set fetch size of 100, a
            // new size of 50 sets it to 50, while 200 leaves it at 100.
            if (prevResultSet.getFetchSize() > newRows) {
                prevResultSet.setFetchSize(newRows);
            }
        }
        // adjust for callable statement
        if (resultSets != null && resultSets.length > 0) {
            // Covers only cursors already opened; null entries get the statement's fetchRows when
            // they are created later in resultSetFromCursorId.
            for (int i = 0; i < resultSets.length; i++) {
                ResultSet rs = resultSets[i];
                if (rs != null) {
                    if (rs.getFetchSize() > newRows) {
                        rs.setFetchSize(newRows);
                    }
                }
            }
        }
    }

    protected boolean isConvertToLocalTimezone() {
        return this.connection.isConvertToLocalTimezone();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.executeQuery(" + sql + ")");
        // A plain statement that produced an update count is rejected; a call is accepted even
        // when it returned no cursor.
        if (!execute(sql)) {
            if (!isCall()) { // execute() calls a stored procedure which acts as a query.
                throw new SQLException(msg("1902512"), "", Integer.parseInt("1902512"));
            }
        }
        // For a call with no cursors, resultSetIndex 0 is not below cursorIds.length 0, so
        // getResultSet returns null.
        return getResultSet();
    }

    public int executeUpdate(String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.executeUpdate(" + sql + ")");
        // A plain statement that produced a result set is rejected; a call that returned cursors
        // is still allowed.
        if (execute(sql)) {
            if (!isCall()) { // execute() calls a stored procedure which acts as an update.
                throw new SQLException(msg("1902513"), "", Integer.parseInt("1902513"));
            }
        }
        // For a call whose count was 0 but which returned cursors, this is -1 (see
        // executeCallableStatement).
        return getUpdateCount();
    }

    public void close() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.close()");
        // Repeated close calls return here without touching the result sets again.
        if (this.closed) return;
        // The flag is set before the results are closed, so even if closing throws the statement
        // counts as closed.
        this.closed = true;
        closeAllResultSets();
    }

    public SQLWarning getWarnings() throws SQLException {
        return this.sqlWarning;
    }

    public void clearWarnings() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.clearWarnings()");
        // Warnings stored in sqlWarning are left unchanged here.
        unsupported("void clearWarnings()");
    }

    public int getMaxFieldSize() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getMaxFieldSize()");
        // 0 is the JDBC value for no field-size limit.
        return 0;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setMaxFieldSize(" + max + ")");
        unsupported("void setMaxFieldSize(int max)");
    }

    public int getMaxRows() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getMaxRows()");
        return this.maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setMaxRows(" + max + ")");
        // Negative values are rejected. A new limit does not re-cap fetchRows; only a later
        // setFetchSize applies it, so the order of the two calls matters.
        if (max < 0) {
            throw new SQLException(msg("1902525", Integer.toString(max)), "", Integer.parseInt("1902525"));
        }
        this.maxRows = max;  // 0 means no limit.
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setEscapeProcessing(" + enable + ")");
        unsupported("void setEscapeProcessing(boolean enable)");
    }

    public int getQueryTimeout() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getQueryTimeout()");
        return this.queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setQueryTimeout(" + seconds + ")");
        // Negative values are rejected. The value is passed to channel.exec and channel.call on
        // each execution.
        if (seconds < 0) {
            throw new SQLException(msg("1902514", Integer.toString(seconds)), "", Integer.parseInt("1902514"));
        }
        this.queryTimeout = seconds;
    }

    public void addBatch(String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.addBatch(" + sql + ")");
        // Throws directly rather than through unsupported, so batching fails whatever the
        // connection does with unsupported features.
        throw new SQLException(msg("1947005", "void addBatch(String sql)"),
                "", Integer.parseInt("1947005"));
    }

    public void clearBatch() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.clearBatch()");
        unsupported("void clearBatch()");
    }

    public int[] executeBatch() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.executeBatch()");
        throw new SQLException(msg("1947005", "int[] executeBatch()"),
                "", Integer.parseInt("1947005"));
    }

    public Connection getConnection() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getConnection()");
        // Returns the owning CompositeConnection that this statement was created with.
        return this.connection;
    }

    public int getResultSetConcurrency() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getResultSetConcurrency()");
        // A fixed constant, independent of the concurrency value passed to the constructor.
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetType() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getResultSetType()");
        // A fixed constant, independent of the type value passed to the constructor.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getFetchDirection() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.getFetchDirection()");
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setFetchDirection(" + direction + ")");
        // Only FETCH_FORWARD is accepted silently; any other direction goes to unsupported.
        if (direction != ResultSet.FETCH_FORWARD) {
            unsupported("setFetchDirection(int direction)");
        }
    }

    public int getFetchSize() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getFetchSize()");
        return fetchRows;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setFetchSize(" + rows + ")");
        // Negative sizes are rejected; 0 is stored as given.
        if (rows < 0) {
            throw new SQLException(msg("1902515", Integer.toString(rows)), "", Integer.parseInt("1902515"));
        }
        // maxRows of 0 means no limit, so only cap when a limit is set.
        fetchRows = this.maxRows > 0 ? Math.min(rows, this.maxRows) : rows;
        // Pushes the capped value down to open result sets. Example: with maxRows 100,
        // setFetchSize(500) stores 100; with maxRows 0 it stores 500.
        setResultSetFetchSize(fetchRows);
    }

    public void cancel() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.cancel()");
        // Plain mode has at most one result set to cancel; cancelNoClose leaves it open.
        if (!isCall()) {
            if (prevResultSet != null) {
                prevResultSet.cancelNoClose();
            }
        } else {
            // In call mode each opened cursor is cancelled. A failure is logged at debug level and
            // the loop continues, so one failing cursor does not stop the others from being
            // cancelled.
            for (int i = 0; i < this.resultSets.length; i++) {
                if (resultSets[i] != null) {
                    try {
                        resultSets[i].cancelNoClose();
                    } catch (SQLException ex) {
                        this.getConnectionImpl().getChannel().getLogger().debug(ex);
                    }
                }
            }
        }
    }

    // Will call prevResultSet.close() or resultSets[n].close()
    private void closeAllResultSets() throws SQLException {
        // First creates a ResultSetImpl for each cursor not yet opened. The loop below closes only
        // non-null entries, so without this step cursors that were never fetched would not be
        // closed.
        if (this.resultSets != null) { // if callable statement (stored procedure)
            for (int i = 0; i < this.resultSets.length; i++) {
                if (resultSets[i] == null) {
                    this.resultSets[i] = this.resultSetFromCursorId(this.cursorIds[i]);
                }
            }
        }
        if (!isCall()) {
            if (prevResultSet != null) {
                prevResultSet.close();
                prevResultSet = null;
            }
        } else {
            // callable statement (stored procedure)
            for (; getMoreResults(Statement.CLOSE_ALL_RESULTS); ) {
                // The entries already exist after the step above, so this returns them without
                // creating new result sets.
                getResultSet();
            }
        }
        // After everything is closed no update count is left to report.
        this.setPrevUpdateCount(-1);
    }

    public void setCursorName(String name) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.setCursorName(" + name + ")");
        unsupported("void setCursorName(String name)");
    }

    public boolean execute(String sql) throws SQLException {
        // Runs before dispatch, so the call path also starts with previous results closed.
        this.executeCheck();
        if (isCallableStatement(sql)) {
            return this.executeCallableStatement(sql);
        } else {
            ClientChannelConnection channel = this.connection.getChannel();
            try {
                // Stored before the request so getSql can name the text in later error messages,
                // even if the request fails.
                this.setSql(sql);
                Result result = channel.exec(
                        this.queryTimeout, this.connection.getAutoCommit(), sql, this.fetchRows, this.maxRows);
                // executeResult fills prevUpdateCount or prevResultSet; its SQLException is also
                // caught below and wrapped.
                return this.executeResult(result);
            } catch (IOException ex) {
                try {
                    // On any failure in the plain path the statement itself is closed, and later
                    // calls fail in executeCheck.
                    this.close();
                } catch (SQLException sqlEx) {
                    // ignore
                }
                SQLException sqlEx1 = new SQLException(
                        JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
                sqlEx1.initCause(ex);
                // Newlines in the SQL text become spaces so the text stays on one line in the
                // message. The chain is sqlEx2, then sqlEx1, then the original exception.
                String msg = StatementImpl.msg(
                        "1906510", sql.replaceAll("(?s)\\n", " "),
                        sqlEx1.getMessage());
                SQLException sqlEx2 = new SQLException(msg, "", Integer.parseInt("1906510"));
                sqlEx2.initCause(sqlEx1);
                channel.getLogger().error(sqlEx2);
                throw sqlEx2;
            } catch (Exception ex) {
                try {
                    this.close();
                } catch (SQLException sqlEx) {
                    // ignore
                }
                // Same wrapping as the IOException branch, but the message comes from
                // getExceptionMessage; SQLExceptions from executeResult are wrapped here too.
                SQLException sqlEx1 = new SQLException(
                        JdbcUtil.getExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
                sqlEx1.initCause(ex);
                String msg = StatementImpl.msg(
                        "1906510", sql.replaceAll("(?s)\\n", " "),
                        sqlEx1.getMessage());
                SQLException sqlEx2 = new SQLException(msg, "", Integer.parseInt("1906510"));
                sqlEx2.initCause(sqlEx1);
                channel.getLogger().error(sqlEx2);
                throw sqlEx2;
            }
        }
    }

    protected boolean isCallableStatement(String sql) {
        // Recognises the escape forms "{call ...}" and "{? = call ...}". Blanks are allowed around
        // each token, "call" may be in any case, and it must be followed by whitespace. Example: "
        // {?=CALL p(1)}" is true; "{call(1)}" is false and goes to channel.exec. An empty or
        // all-blank string, or text that ends during the scan, makes charAt throw
        // StringIndexOutOfBoundsException.
        boolean isCall = false;
        int index = 0;
        // Skip over any whitespace.
        for (; Character.isWhitespace(sql.charAt(index)); index++) ;
        if (sql.charAt(index) == '{') {
            index++;
            // Skip over any whitespace.
            for (; Character.isWhitespace(sql.charAt(index)); index++) ;
            // '?' and '=' are checked independently, so each is optional, and "{= call p}" is
            // accepted as well.
            if (sql.charAt(index) == '?') {
                index++;
                // Skip over any whitespace.
                for (; Character.isWhitespace(sql.charAt(index)); index++) ;
            }
            if (sql.charAt(index) == '=') {
                index++;
                // Skip over any whitespace.
                for (; Character.isWhitespace(sql.charAt(index)); index++) ;
            }
            if (Character.toLowerCase(sql.charAt(index)) == 'c') {
                index++;
                if (Character.toLowerCase(sql.charAt(index)) == 'a') {
                    index++;
                    if (Character.toLowerCase(sql.charAt(index)) == 'l') {
                        index++;
                        if (Character.toLowerCase(sql.charAt(index)) == 'l') {
                            index++;
                            if (Character.isWhitespace(sql.charAt(index))) {
                                isCall = true;
                            }
                        }
                    }
                }
            }
        }
        return isCall;
    }

    protected boolean isCall() {
        // Statement mode is decided by the last call's output map, not by the SQL text; a failed
        // call leaves it null.
        return (this.outputValues != null);
    }

    /**
     * Handle a callable statement.
     */
    protected boolean executeCallableStatement(String sql) throws SQLException {
        // When this option is not "true", cursor outputs still become results but are left out of
        // outputValues, so getObjectFromMap cannot reach them by key.
        boolean registerOutputCursors = "true".equalsIgnoreCase(this.connection.getOptions().getRegisterOutputCursors());
        // Runs before outputValues is cleared, so the previous call's cursors are still seen as
        // call results and closed through getMoreResults.
        this.executeCheck();
        // Cleared before the request, so a failed call leaves isCall false instead of exposing the
        // previous call's outputs.
        this.outputValues = null;
        Result result;
        try {
            this.setSql(sql);
            // Uses the getters rather than the fields, so getQueryTimeout also writes its debug
            // line. Unlike execute, failures here do not close the statement.
            result = this.getConnectionImpl().getChannel().call(
                    this.getQueryTimeout(), this.getConnectionImpl().getAutoCommit(),
                    sql, this.getInputValues(), this.getOutputTypes());
        } catch (IOException ex) {
            SQLException sqlEx1 =
                    new SQLException(JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
            sqlEx1.initCause(ex);
            SQLException sqlEx2 = new SQLException(msg("1906510",
                    sql.replaceAll("(?s)\\n", " "),
                    sqlEx1.getMessage()),
                    "", Integer.parseInt("1906510"));
            sqlEx2.initCause(sqlEx1);
            this.getConnectionImpl().getChannel().getLogger().error(sqlEx2);
            throw sqlEx2;
        } catch (Exception ex) {
            SQLException sqlEx1 =
                    new SQLException(JdbcUtil.getExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
            sqlEx1.initCause(ex);
            SQLException sqlEx2 = new SQLException(msg("1906510",
                    sql.replaceAll("(?s)\\n", " "),
                    sqlEx1.getMessage()),
                    "", Integer.parseInt("1906510"));
            sqlEx2.initCause(sqlEx1);
            this.getConnectionImpl().getChannel().getLogger().error(sqlEx2);
            throw sqlEx2;
        }
        Object[][] rows = result.getRows();
        // Only the first row holds outputs; a missing or empty row set yields an empty map and no
        // cursors.
        Object[] row = ((rows != null && rows.length > 0) ? rows[0] : null);

        this.outputValues = new HashMap();
        ArrayList cursorList = new ArrayList();
        if (row != null) {
            // Entries come in (key, value) pairs.
            for (int i = 0; i < row.length; i += 2) {
                if (row[i + 1] instanceof CursorId) {
                    cursorList.add(row[i + 1]);
                    if (registerOutputCursors) {
                        this.outputValues.put(row[i], row[i + 1]);
                    }
                } else {
                    this.outputValues.put(row[i], row[i + 1]);
                }
            }
            // Next, see if there are any leftover SQLWarnings.
            if (rows.length > 1) {
                row = rows[1];
                SQLWarning warning = null;
                // Each element of the second row is cast to String and chained onto the first
                // warning in row order.
                for (Object o : row) {
                    if (warning == null) {
                        warning = new SQLWarning((String) o);
                    } else {
                        warning.setNextWarning(new SQLWarning((String) o));
                    }
                }
                this.sqlWarning = warning;
            }
        }
        // Looks up Integer key 0; a missing entry gives 0, and a non-Integer value makes the cast
        // throw ClassCastException.
        Integer count = (Integer) this.outputValues.get(0);
        int updateCount = (count != null) ? count : 0;

        // If the update count is zero, but there are result sets waiting,
        // the update count needs to be adjusted.
        if ((updateCount == 0) && (cursorList.size() > 0)) {
            // With -1 the caller reads the result sets first, as JDBC expects when the current
            // result is a result set.
            updateCount = -1;
        }
        this.setPrevUpdateCount(updateCount);
        // The order of the response row is kept, so the first CursorId returned becomes result 0.
        this.cursorIds = (CursorId[]) cursorList.toArray(new CursorId[cursorList.size()]);
        this.resultSets = new ResultSetImpl[this.cursorIds.length];
        this.resultSetIndex = 0;  // Using the first resultSet.
        // True exactly when at least one cursor was returned, following execute's
        // result-set-versus-update-count contract.
        return (cursorList.size() > 0);
    }

    protected Object[] getInputValues() {
        // A plain call sends no input values; the method is protected and non-final, so a subclass
        // can supply them.
        return new Object[0];
    }

    protected Object[] getOutputTypes() {
        return new Object[0];
    }

    /**
     * Handle a non-callable statement.
     */
    protected boolean executeResult(Result result) throws SQLException, IOException {
        // Any argument starting with a digit marks an update-count response; otherwise the
        // response is treated as rows.
        int count = this.parseUpdateCount(result);
        if (count != -1) {
            // Update count response.
            this.prevUpdateCount = count;
            return false;
        } else {
            // ResultSet response.
            if (this.connection.getOptions().isFastExec()) {
                Object[][] rows = result.getRows();
                // A response without rows is treated as an empty array so the splitting below
                // still works.
                if (rows == null) {
                    rows = new Object[0][];
                }
                boolean isLastPart = false;
                int columnCount = 0;
                int sqlWarningCount = 0;
                String[] args = result.getArgs();
                String arg;
                // Arguments are flags: "lastpart" marks the final chunk, "metadata=N" is the
                // column-description row count, and "warnings=N" is the warning row count.
                for (int x = 0; x < args.length; x++) {
                    arg = args[x];
                    if ("lastpart".equals(arg)) {
                        isLastPart = true;
                    } else if (arg.startsWith("metadata")) {
                        columnCount = Integer.parseInt(arg.substring("metadata=".length()));
                    } else if (arg.startsWith("warnings=")) {
                        sqlWarningCount = Integer.parseInt(arg.substring("warnings=".length()));
                    }
                }
                Object[][] metadata = new Object[columnCount][];
                // Rows are laid out as metadata, then data, then warnings; the response must hold
                // at least columnCount plus sqlWarningCount rows or the size is negative. Example:
                // 6 rows, metadata=2, warnings=1 gives metadata rows 0-1, data rows 2-4 and
                // warning row 5.
                Object[][] rowData = new Object[rows.length - columnCount - sqlWarningCount][];
                System.arraycopy(rows, 0, metadata, 0, columnCount);
                System.arraycopy(rows, columnCount, rowData, 0, rowData.length);
                SQLWarning warning = null;
                SQLWarning lastWarning = null;
                if (sqlWarningCount != 0) {
                    for (int j = columnCount + rowData.length; j < rows.length; j++) {
                        // Only the first cell of each warning row is used; warnings are chained in
                        // row order.
                        SQLWarning s = new SQLWarning((String) rows[j][0]);
                        if (warning == null) {
                            warning = s;
                            lastWarning = s;
                        } else {
                            lastWarning.setNextWarning(s);
                            lastWarning = s;
                        }
                    }
                }
                // The flood-enabled variant also receives the raw Result; both variants get the
                // same split data.
                if (!this.connection.getChannel().getEncoder().isEnableFlood()) {
                    prevResultSet = new ResultSetImpl(this, this.connection.getChannel(), queryTimeout, fetchRows,
                            rowData, isLastPart, result.getRequestId(), metadata, warning);
                } else {
                    prevResultSet = new ResultSetImpl(this, this.connection.getChannel(), queryTimeout, fetchRows,
                            rowData, isLastPart, result.getRequestId(), metadata, warning, result);
                }
            } else {
                SQLWarning warning = null;
                int sqlWarningCount = 0;
                String[] args = result.getArgs();
                String arg;
                if (args != null) {
                    for (int x = 0; x < args.length; x++) {
                        arg = args[x];
                        if (arg.startsWith("warnings=")) {
                            sqlWarningCount = Integer.parseInt(arg.substring("warnings=".length()));
                        }
                    }
                    SQLWarning lastWarning = null;
                    if (sqlWarningCount != 0) {
                        for (int j = 0; j < sqlWarningCount; j++) {
                            // Warning rows sit at the end and are read from the last row
                            // backwards. Example: 5 rows with warnings=2 chains row 4 and then row
                            // 3.
                            SQLWarning s = new SQLWarning((String) result.getRows()[result.getRows().length - 1 - j][0]);
                            if (warning == null) {
                                warning = s;
                                lastWarning = s;
                            } else {
                                lastWarning.setNextWarning(s);
                                lastWarning = s;
                            }
                        }
                        Object[][] data = result.getRows();
                        Object[][] copy = new Object[data.length - sqlWarningCount][];
                        System.arraycopy(data, 0, copy, 0, copy.length);
                        // The response is rebuilt without the warning rows, so ResultSetImpl sees
                        // only data rows; with 5 rows and 2 warnings, rows 0-2 remain.
                        result.setResponse(result.getResponseName(), result.getArgs(), result.getFields(), copy);
                    }
                }
                prevResultSet = new ResultSetImpl(this, this.connection.getChannel(), this.queryTimeout,
                        this.fetchRows, result, warning);
            }
            return true;
        }
    }

    /**
     * Try to extract an update count from the Result.
     * The first argument starting with a digit is taken as the update count.
     */
    private int parseUpdateCount(Result result) {
        // No arguments means a result-set response.
        if (!result.hasArgs()) {
            return -1;
        }
        String[] args = result.getArgs();
        for (int i = 0; i < args.length; i++) {
            // Example: args ["metadata=3", "12"] gives 12. A leading '-' is not a digit, so "-1"
            // is skipped; an empty argument makes charAt(0) throw.
            if (Character.isDigit(args[i].charAt(0))) {
                return Integer.parseInt(args[i]);
            }
        }
        return -1;
    }

    /**
     * Reads a call output by Integer index or by name; only call mode has outputs.
     */
    protected Object getObjectFromMap(Object key) throws SQLException {
        if (!isCall()) {
            throw new SQLException(msg("1902516", getSql()));
        }
        if (!(this.outputValues.containsKey(key))) {
            // The message key depends on whether an index or a name was missing.
            String msgKey = (key instanceof Integer) ? "1902517" : "1902518";
            throw new SQLException(msg(msgKey, key.toString()),
                    "", Integer.parseInt(msgKey));
        }
        Object obj = this.outputValues.get(key);
        // A cursor output is replaced by its result set, matched by id. It is created on first
        // access and cached in resultSets, so repeated reads return the same object. If no id
        // matches, null is returned.
        if (obj instanceof CursorId) {
            CursorId id = (CursorId) obj;
            obj = null;
            for (int i = 0; i < this.cursorIds.length; i++) {
                if ((this.cursorIds[i] != null) && this.cursorIds[i].getId().equals(id.getId())) {
                    if (this.resultSets[i] == null) {
                        this.resultSets[i] = this.resultSetFromCursorId(id);
                    }
                    obj = this.resultSets[i];
                }
            }
        }
        return obj;
    }

    protected ResultSetImpl resultSetFromCursorId(CursorId id) throws SQLException {
        try {
            // The new cursor result set takes the statement's current timeout and fetch size.
            return new ResultSetImpl(this, getConnectionImpl().getChannel(), this.getQueryTimeout(),
                    this.getFetchSize(), id.getId(), null, false);
        } catch (ProtocolException ex) {
            // A ProtocolException is logged and rethrown as an SQLException with the original as
            // its cause.
            this.getConnectionImpl().getChannel().getLogger().error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getResultSet()");
        // Using this.isCall() instead of (this.resultSets != null).
        // The resultSets array is non-null after a callable statement is closed.
        ResultSetImpl rs;
        if (!this.isCall()) {
            rs = prevResultSet;
        } else if (this.resultSetIndex >= this.cursorIds.length) {
            rs = null;
        } else if (resultSets[resultSetIndex] != null) {
            rs = resultSets[resultSetIndex];
        } else {
            // The first access to a cursor opens it, caches it, and also makes it prevResultSet.
            rs = resultSetFromCursorId(this.cursorIds[this.resultSetIndex]);
            this.resultSets[this.resultSetIndex] = rs;
            this.setPrevResultSet(rs);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("  resultSetIndex=" + this.resultSetIndex + ", resultSet=" + rs);
        }
        return rs;
    }

    public int getUpdateCount() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.getUpdateCount()");
            logger.debug("  updateCount=" + this.prevUpdateCount);
        }
        // -1 while the current result is a result set or once no results remain.
        return prevUpdateCount;
    }

    public boolean getMoreResults() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getMoreResults()");
        // The no-argument form closes every result up to the current one, as JDBC requires.
        boolean status = getMoreResultsInternal(CLOSE_ALL_RESULTS);
        if (logger.isDebugEnabled()) {
            logger.debug("   status=" + status);
        }
        return status;
    }

    public boolean getMoreResults(int current) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.getMoreResults(" + current + ")");
        }
        boolean status = getMoreResultsInternal(current);
        if (logger.isDebugEnabled()) {
            logger.debug("   status=" + status);
        }
        return status;
    }

    private boolean getMoreResultsInternal(int current) throws SQLException {
        // A plain execution has only one result, so advancing closes it and reports no more
        // results.
        if (!isCall()) {
            closeAllResultSets();
            return false;
        } else if (this.resultSets == null || this.resultSets.length == 0) {
            this.setPrevUpdateCount(-1);
            return false;
        } else {
            // At the end, the index is stepped back so the switch works on the last entry and the
            // increment below lands on length again. Repeated calls keep returning false.
            if (this.resultSetIndex == this.resultSets.length) {
                this.resultSetIndex--;
            }
            switch (current) {
                case KEEP_CURRENT_RESULT:
                    // keep current resultSet open
                    break;
                case CLOSE_CURRENT_RESULT:
                    if (resultSets[this.resultSetIndex] != null) {
                        try {
                            resultSets[this.resultSetIndex].close();
                        } catch (SQLException ex) {
                            this.getConnectionImpl().getChannel().getLogger().debug(ex);
                        }
                        this.resultSets[this.resultSetIndex] = null;
                    }
                    break;
                default: // CLOSE_ALL_RESULTS
                    // Closes entries 0..resultSetIndex only; later cursors opened through
                    // getObjectFromMap stay open.
                    for (int i = 0; i <= this.resultSetIndex; i++) {
                        if (resultSets[i] != null) {
                            try {
                                resultSets[i].close();
                            } catch (SQLException ex) {
                                this.getConnectionImpl().getChannel().getLogger().debug(ex);
                            }
                            this.resultSets[i] = null;
                        }
                    }
                    break;
            }
            this.resultSetIndex++;
            // Reset the update count.
            if (this.resultSetIndex == this.resultSets.length) {
                this.setPrevUpdateCount(-1);
            }
            return (this.resultSetIndex < this.resultSets.length);
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getGeneratedKeys()");
        // If unsupported returns instead of throwing, an empty result set is returned.
        unsupported("ResultSet getGeneratedKeys()");
        // Return an empty result set.
        try {
            return new ResultSetImpl(new Object[0][0], new Object[0][0]);
        } catch (ProtocolException ex) {
            this.getConnectionImpl().getChannel().getLogger().error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.executeUpdate(" + sql + ", " + autoGeneratedKeys + ")");
        }
        unsupported("int executeUpdate(String sql, int autoGeneratedKeys)");
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.executeUpdate(" + sql + ", " + columnIndexes + ")");
        }
        // If unsupported returns, columnIndexes is ignored and a plain executeUpdate runs.
        unsupported("int executeUpdate(String sql, int columnIndexes[])");
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, String[] columnNames) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.executeUpdate(" + sql + ", " + columnNames + ")");
        }
        // If unsupported returns, columnNames is ignored and a plain executeUpdate runs.
        unsupported("int executeUpdate(String sql, String columnNames[])");
        return executeUpdate(sql);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.execute(" + sql + ", " + autoGeneratedKeys + ")");
        }
        // If unsupported returns, the flag is ignored and plain execute runs.
        unsupported("boolean execute(String sql, int autoGeneratedKeys)");
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.execute(" + sql + ", " + columnIndexes + ")");
        }
        // If unsupported returns, columnIndexes is ignored and plain execute runs.
        unsupported("boolean execute(String sql, int columnIndexes[])");
        return execute(sql);
    }

    public boolean execute(String sql, String[] columnNames) throws
            SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.execute(" + sql + ", " + columnNames + ")");
        }
        // If unsupported returns, columnNames is ignored and plain execute runs.
        unsupported("boolean execute(String sql, String columnNames[])");
        return execute(sql);
    }

    public int getResultSetHoldability() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.getResultSetHoldability()");
        // A fixed constant, independent of the holdability passed to the constructor.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    // --------------------------- JDBC 4.0 -----------------------------------

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("Statement.unwrap(" + iface.getCanonicalName() + ")");
        try {
            // Only the statement itself can be returned; a failed cast is turned into an
            // SQLException.
            return iface.cast(this);
        } catch (ClassCastException cce) {
            throw new SQLException(msg("1900119", iface.getCanonicalName()), "", Integer.parseInt("1900119"));
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Statement.isWrapperFor(" + iface.getCanonicalName() + ")");
        }
        // True only when this object is an instance of iface.
        return iface.isInstance(this);
    }

    public boolean isClosed() throws SQLException {
        return this.closed;
    }

    public boolean isPoolable() throws SQLException {
        // Statements are never poolable.
        return false;
    }

    public void setPoolable(boolean poolable) throws SQLException {
        // The value is ignored, but a closed statement is still rejected.
        if (this.isClosed()) {
            throw new SQLException(StatementImpl.msg("1902511"),
                    "", Integer.parseInt("1902511"));
        }
        // Requests to change poolability are ignored.
    }

    // --------------------------- JDBC 4.1 -----------------------------------

    public void closeOnCompletion() throws SQLException {
        // Only checks that the statement is open; completion never closes it.
        if (this.isClosed()) {
            throw new SQLException(StatementImpl.msg("1902511"),
                    "", Integer.parseInt("1902511"));
        }
        // Nothing to do here.
    }

    public boolean isCloseOnCompletion() throws SQLException {
        if (this.isClosed()) {
            throw new SQLException(StatementImpl.msg("1902511"),
                    "", Integer.parseInt("1902511"));
        }
        // Matches closeOnCompletion, which has no effect.
        return false;
    }

}
