/*
 * Implements a forward-only, read-only JDBC result set whose rows are either handed over whole in
 * memory or pulled from a server in batches through a ClientChannelConnection. Rows sit in an
 * Object[][] buffer with an index for the current row. next() walks that buffer; once it is used
 * up, it reads the following part of a pending flood-mode Result or else issues getrows for
 * another batch, cutting server-forwarded warning rows off that batch's tail. The typed getters
 * read the raw cell through getObject, which also records wasNull, and pass it to package-visible
 * static converters. close() and cancelNoClose() reach the server through the request id, the
 * Calendar-taking date getters move values between the JVM default zone and the caller's zone, and
 * scrolling, updating and several SQL types are refused.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;
import cs.jdbc.driver.protocol.IntervalImpl;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.ProtocolException;
import cs.jdbc.driver.protocol.TimestampImpl;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Cursor state fields below are guarded by this object's monitor. nextLock serializes callers of
 * next() separately, so the monitor can be released while one thread waits on the server and
 * close() can still take it.
 */
class ResultSetImpl implements ResultSet, JdbcMessageKeys {
	/**
	 * Raw UTC offset of the JVM default zone, read once when the class loads, so later changes to
	 * the default zone are not seen. Daylight saving is excluded, since getRawOffset gives the
	 * standard offset only. The toCalendarTimeZone and toLocalTimeZone shifts are measured against
	 * this value.
	 */
	private static int defaultZoneOffset = TimeZone.getDefault()
			.getRawOffset();
	/**
	 * Shared scratch calendar in the default zone as of class load, used by timeFromZone and
	 * timeToZone to read or rebuild wall-clock fields. It is mutable and static, so both methods
	 * touch it only inside synchronized(calendarInstance).
	 */
	private static final GregorianCalendar calendarInstance = new GregorianCalendar();
	/**
	 * Owning statement. It is null for the client-side constructor, which is why next() and the
	 * calendar getters test it before calling getSql() or isConvertToLocalTimezone().
	 */
	private StatementImpl statement;
	
	/**
	 * The channel used to communicate with the server
	 */
	private ClientChannelConnection channel;
	
	/**
	 * The ResultSet's logger instance.
	 */
	private Logger logger;
	
	/**
	 * The query timeout
	 */
	private int timeout;
	
	/**
	 * The number of rows to fetch from the server at a time
	 */
	private int fetchRows;
	
	/**
	 * The result of the execute request this ResultSet was built from
	 */
	private Result execResult;
	
	/**
	 * The request ID returned by the server
	 */
	private String requestId;
	
	/**
	 * The ResultSet's meta data
	 */
	private ResultSetMetaData metaData;
	
	/**
	 * If true, metadata was fetched with the result, and does not need to be fetched
	 */
	private boolean fetchedMetaData;
	
	/**
	 * The number of bytes to fetch from the server at a time
	 */
	private int fetchBytes;
	
	/**
	 * Lock held by next() while fetching further rows
	 */
	private Object nextLock;
	
	/**
	 * The downloaded row data for this ResultSet
	 */
	private Object[][] rowData;
	
	/**
	 * The index of the current row
	 */
	private int rowDataIndex;
	
	/**
	 * True if all the row data has been downloaded.
	 */
	private boolean isLastPart;
	
	/**
	 * The current row
	 */
	private int currentRow;
	
	/**
	 * True if the cursor is before the first row
	 */
	private boolean isBeforeFirst;
	
	/**
	 * True if the cursor is after the last row
	 */
	private boolean isAfterLast;
	
	/**
	 * True if the cursor is on the first row
	 */
	private boolean isFirst;
	
	/**
	 * True if the cursor is on the last row
	 */
	private boolean isLast;
	
	/**
	 * True if the ResultSet is empty
	 */
	private boolean isEmpty;
	
	/**
	 * True if the ResultSet's last value returned a null value
	 */
	private boolean wasNull;
	
	/**
	 * True if the ResultSet is closed
	 */
	private boolean closed;

	/**
	 * True if the logger level is DEBUG or TRACE
	 */
	private boolean isDebugEnabled;
        
    /**
     * SQL Warnings
     */
    private SQLWarning sqlWarning;

    /**
     * The result being read part by part in flood mode
     */
    private Result pendingFloodResult;

    /**
     * Validates the cursor options a caller asks for: only forward-only type, read-only
     * concurrency and close-at-commit holdability pass. Checks run in that order, so a request
     * wrong in both type and concurrency reports the type. Each error uses its key string twice,
     * once to look up the message text and once, parsed as an integer, as the vendor code.
     */
    public static void checkRsTypes(int type, int concurrency, int holdability) throws SQLException {
    	if (type != TYPE_FORWARD_ONLY)
    		throw new SQLException(msg("1903511", null), "", Integer.parseInt("1903511"));
    	if (concurrency != CONCUR_READ_ONLY)
    		throw new SQLException(msg("1903512", null), "", Integer.parseInt("1903512"));
    	if (holdability != CLOSE_CURSORS_AT_COMMIT)
    		throw new SQLException(msg("1903513", null), "", Integer.parseInt("1903513"));
    }
    
    /** ctor for executing in row prefetch mode. */
    ResultSetImpl(StatementImpl statement, ClientChannelConnection channel, int timeout, int fetchRows, Result execResult, SQLWarning warning)
    		throws ProtocolException
    {
		// The execute result's rows are passed here as the metadata rows, and metadata counts as
		// fetched. rowData stays null, so the first next() goes straight to getrows for data.
		init(statement, channel, timeout, fetchRows, 
			execResult.getRequestId(), execResult.getRows(), true);
		// Warnings from execution start the chain that next() later extends with warnings
		// forwarded in getrows replies.
		sqlWarning = warning;
		this.execResult = execResult;
    }

    /** ctor for executing in row prefetch mode. */
    ResultSetImpl(StatementImpl statement, ClientChannelConnection channel, int timeout, int fetchRows, String requestId, Object[][] metaDataRows, boolean fetchedMetaData)
    		throws ProtocolException
    {
		// When fetchedMetaData is false, getMetaData() asks the server for metadata, and next()
		// calls it before moving. No rows are buffered, so data arrives through getrows.
		init(statement, channel, timeout, fetchRows, 
			requestId, metaDataRows, fetchedMetaData);
    }

    /** ctor for executing on client */
    ResultSetImpl(Object[][] metaDataRows, Object[][] rowData)
    		throws ProtocolException {
    	// A null row array is refused up front because the cursor logic indexes it directly.
    	if (rowData == null)
    		throw new NullPointerException();
		// No statement, channel or request id: init() switches logging off, and the row array set
		// below is the entire result.
		init(null, null, 0, 0, null, metaDataRows, true);

		this.rowData = rowData;
		// A zero-length array is flagged isEmpty and not before-first, which makes next() return
		// false on its first call without touching the buffer.
		isBeforeFirst = rowData.length != 0;
		isEmpty = rowData.length == 0;
    }

    /** ctor for executing in row prefetch mode. */
    ResultSetImpl(StatementImpl statement, ClientChannelConnection channel, int timeout,
    	    int fetchRows, Object[][] rowData, boolean isLastPart, 
    	    String requestId, Object[][] metaDataRows, SQLWarning warnings)
    		throws ProtocolException {
    	// Same null guard as the client-side constructor.
    	if (rowData == null)
    		throw new NullPointerException();
		// The first batch arrives together with the statement response, so metadata is marked as
		// fetched and rowData is usable from the start.
		init(statement, channel, timeout, fetchRows,
			requestId, metaDataRows, true);
		sqlWarning = warnings;
		this.rowData = rowData;
		isBeforeFirst = rowData.length != 0;
		isEmpty = rowData.length == 0;
		// When false, next() asks for more batches with getrows once this buffer is consumed; when
		// true, the last row of this buffer is the end of the result.
		this.isLastPart = isLastPart;
    }

    /** ctor for executing in flood mode. */
    ResultSetImpl(StatementImpl statement, ClientChannelConnection channel, int timeout,
    	    int fetchRows, Object[][] rowData, boolean isLastPart,
    	    String requestId, Object[][] metaDataRows, SQLWarning warnings,
    	    Result floodResult)
    		throws ProtocolException {
    	// Delegates everything else, then keeps the flood Result. Once the first buffer is used
    	// up, next() reads later parts from it with nextResponse() instead of issuing getrows.
    	this(statement, channel, timeout, fetchRows, rowData, isLastPart,
    	    		requestId, metaDataRows, warnings);
    	pendingFloodResult = floodResult;
    }

	/** Common initialization shared by the constructors. */ 
	private void init(StatementImpl statement, ClientChannelConnection channel, 
			int timeout, int fetchRows, String requestId, 
			Object[][] metaDataRows, boolean fetchedMetaData)
			throws ProtocolException {
		
		// Only the fields every constructor needs are set here; row buffers, warnings and the
		// last-part flag are assigned afterwards by the constructors themselves.
		this.statement = statement;
		this.channel = channel;
		
		// Without a channel there is no connection logger, so a ClientLogger with level off is
		// created and logger stays non-null for the debug and error-logging calls elsewhere.
		if ( this.channel == null ) {
			this.logger = new ClientLogger("off", null, null);
		}
		else {
			this.logger = this.channel.getLogger();
		}
		
		// The debug flag is read once here; a later change of the logger level does not turn
		// per-call tracing on or off for this result set.
		if (this.logger != null) {
			this.isDebugEnabled = this.logger.isDebugEnabled();
		}
		else {
			this.isDebugEnabled = false;
		}
		
		this.timeout = timeout;
		this.fetchRows = fetchRows;
		this.requestId = requestId;
		// Null metadata rows give empty metadata rather than null, so metaData starts out non-null
		// for getMetaData() and findColumn().
		if (metaDataRows != null)
			metaData = new ResultSetMetaDataImpl(metaDataRows, logger);
		else
			metaData = new ResultSetMetaDataImpl(new Object[0][0], logger);
		this.fetchedMetaData = fetchedMetaData;
		// Each cursor starts before the first row; the constructors that receive a buffer clear
		// this again when that buffer is empty.
		isBeforeFirst = true;
	
		// Get fetch byte size preference from ClientChannelConnection object.
		if (channel != null)
			fetchBytes = channel.getFetchBytes();
		// A per-instance lock object separate from the monitor of this. next() holds it across
		// server calls while close() and the getters still use the monitor. Without a channel,
		// fetchBytes above stays 0.
		nextLock = new Object();
	}

    /**
     * Routes unsupported-feature reporting through CompositeConnection when there is no channel,
     * otherwise through the channel. Callers follow this with a placeholder return, which is
     * reached only if the handler returns normally.
     */
    private void unsupported(String methodSig) throws SQLException {
		if (channel == null)
			CompositeConnection.unsupported(methodSig, null, logger);
		else
			channel.unsupported(methodSig);
    }

    /**
     * Advances the cursor one row: the buffer first, then the next part of a pending flood result,
     * otherwise a new batch from getrows. State changes happen under the monitor of this, while
     * the blocking server calls run outside it but inside nextLock. So only one thread fetches at
     * a time, close() can still finish the cursor mid-fetch, and each path re-checks isAfterLast
     * after retaking the monitor. currentRow counts rows returned across all batches, starting at
     * 1.
     */
    @SuppressWarnings("unused")
	public boolean next() throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.next()");
    	}
		
    	// Metadata not yet fetched is requested before the first move unless the driver's
    	// no-metadata option is set. The client-side constructor marks metadata as fetched, so
    	// channel is not dereferenced here when there is no connection.
    	if (!fetchedMetaData && !channel.getDriverOptions().isNoMetadata())
    		getMetaData();
	
		// We want only one thread in next() being able to 
		// issue getrows, but not hold an object monitor while 
		// waiting for the server response. Otherwise attempting 
		// to close/cancel would lock in deadlock.
		synchronized (nextLock) {
			synchronized (this) {
				// isEmpty is only ever set by the constructors that receive a zero-length buffer.
				if (isEmpty)
					return false;
	
				if (isAfterLast)
					return false;
				// When the previous call landed on the final row, this call moves past the end.
				// clear() drops the buffer and cancels any flood result, and isAfterLast then
				// makes later calls return false.
				if (isLast) {
					clear();
					isAfterLast = true;
					return false;
				}
		
				// Move to first row.
				if (rowData != null && isBeforeFirst) {
					// First move onto a buffer supplied at construction.
					rowDataIndex = 0;
					
					// A client-side result has no server to ask, so its buffer is treated as the
					// last part; this is what lets isLast become true on its final row.
					if (channel == null)
						isLastPart = true;
					isFirst = isBeforeFirst;
					isBeforeFirst = false;
					// Example: a three-row last part reaches isLast only at index 2, while in a
					// one-row last part the first row is already the last.
					isLast = isLastPart && rowDataIndex == rowData.length - 1;
					wasNull = false;
					currentRow++;
					return true;
				}
	
				// Move to next row.
				if (rowData != null && rowDataIndex < rowData.length - 1) {
					rowDataIndex++;
					currentRow++;
					isFirst = false;
					// isLast needs both the server's last-part flag and the final index. In a
					// buffer that is not the last part, its final row leaves isLast false, and the
					// next call falls through to fetch more.
					isLast = isLastPart && rowDataIndex == rowData.length - 1;
					wasNull = false;
					return true;
				}
			}
			
			// Go to next result; close() may clear pendingFloodResult meanwhile.
			Result floodResult = pendingFloodResult;
			// A flood result exists only when the flood constructor supplied one or a getrows
			// reply carried nextpart while flooding was enabled.
			if (floodResult != null) {
				// close() may already have finished the cursor while this thread waited for
				// nextLock.
				if (isAfterLast)
					return false;
				boolean hasNextResponse = false;
				try {
					// Blocks outside the monitor of this, so close() can run meanwhile and cancel
					// the flood result.
					hasNextResponse = floodResult.nextResponse();
				} catch (SQLException sqlEx) {
					// Server-reported SQL errors end the cursor locally and are rethrown
					// unchanged.
					clear();
					isAfterLast = true;
					throw sqlEx;
				} catch (Exception ex) {
					// Any other failure first closes the result set, which cancels the request on
					// the server. A failure of that close is swallowed so that the original cause
					// is what surfaces.
					try {
						close();
					} catch (SQLException ignore) {}
					// Two-level wrapping: the inner exception carries the text and code derived
					// from the original exception. The outer one adds the statement's SQL with
					// newlines flattened to spaces, keeping the message on one line, and derives
					// its code from that message.
					SQLException sqlEx1 = new SQLException(
							JdbcUtil.getExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
					sqlEx1.initCause(ex);
					String msg = msg(
							"1906510", 
							statement == null ?
								"" :
								statement.getSql().replaceAll("(?s)\\n"," "),
							sqlEx1.getMessage());
					SQLException sqlEx2 = new SQLException(msg, "", JdbcUtil.getErrorCode(msg));
					sqlEx2.initCause(sqlEx1);
					logger.debug(sqlEx2);
					throw sqlEx2;
				}
				synchronized (this) {
					// Re-checked because close() may have run while nextResponse() was blocked.
					if (isAfterLast)
						return false;
					if (hasNextResponse) {
						// A further response that carries no rows ends the result.
						if (!floodResult.hasRows()) {
							clear();
							isAfterLast = true;
							return false;
						}
						// The new part replaces the whole buffer; a null row array becomes an
						// empty one.
						rowData = floodResult.getRows();
						if (rowData == null)
							rowData = new Object[0][0];
						rowDataIndex = 0;
						wasNull = false;
						currentRow++;
						return true;
					}
					// No further response means the flood stream is finished.
					clear();
					isAfterLast = true;
					return false;
				}
			}
			
			// Issue getrows to get next batch of rows. 
			// No need to be synchronized
			Result result;
			// REVIEW: Can execResult be used instead of Result result
			try {
				// Requests the next batch by request id, with fetchRows and fetchBytes bounding
				// its size in rows and bytes. This runs with nextLock held but not the monitor of
				// this.
				result = channel.getrows(timeout, requestId, fetchRows, fetchBytes);
			} catch (IOException ex) {
				// I/O failures close the result set and are wrapped in the same two-level way as
				// flood failures, using the I/O-specific message text for the inner exception.
				try {
					close();
				} catch (SQLException ignore) {}
				SQLException sqlEx1 = new SQLException(
						JdbcUtil.getIOExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
				sqlEx1.initCause(ex);
				String msg = msg(
						"1906510", 
						statement == null ?
							"" :
							statement.getSql().replaceAll("(?s)\\n"," "),
						sqlEx1.getMessage());
				SQLException sqlEx2 = new SQLException(msg, "", JdbcUtil.getErrorCode(msg));
				sqlEx2.initCause(sqlEx1);
				logger.debug(sqlEx2);
				throw sqlEx2;
			} catch (Exception ex) {
				// Any other exception from getrows is handled the same way, with the generic
				// message text.
				try {
					close();
				} catch (SQLException ignore) {}
				SQLException sqlEx1 = new SQLException(
						JdbcUtil.getExceptionMessage(ex), "", JdbcUtil.getErrorCode(ex));
				sqlEx1.initCause(ex);
				String msg = msg(
						"1906510", 
						statement == null ?
							"" :
							statement.getSql().replaceAll("(?s)\\n"," "),
						sqlEx1.getMessage());
				SQLException sqlEx2 = new SQLException(msg, "", JdbcUtil.getErrorCode(msg));
				sqlEx2.initCause(sqlEx1);
				logger.debug(sqlEx2);
				throw sqlEx2;
			}
	
			// Everything after the fetch changes shared cursor state, so it runs under the monitor
			// again. The first check returns false if close() finished the cursor while getrows
			// was blocked.
			synchronized (this) {
				// REVIEW: Check if this is necessary?
				if (isAfterLast)
					return false;
				
				// Check for warnings forwarded by the server
				if ( result.hasArgs() ) {
					// The server can append warning rows to a batch: an argument warnings=N means
					// the last N rows each carry one warning text in column 0. They are chained
					// onto sqlWarning starting from the very last row, then removed from the
					// batch. Example: five rows with warnings=2 turn rows 4 and 3 into two
					// warnings and leave rows 0 to 2 as data.
					String[] args = result.getArgs();
					for (int i = 0; i < args.length; i++) {
						String s = args[i];
						if (s.startsWith("warnings=")) {
							int sqlWarningCount=Integer.parseInt(s.substring("warnings=".length()));
							// A count of zero leaves the batch untouched.
							if (sqlWarningCount==0) break;
							SQLWarning lastWarning=null;
							for (int j=0; j<sqlWarningCount; j++) {
									// j counts back from the end, so j = 0 reads the final row of
									// the batch.
									Object o=result.getRows()[result.getRows().length-1-j][0];
									SQLWarning warning=new SQLWarning(o.toString());
									// The first new warning either starts the chain or is attached
									// to the existing one; setNextWarning appends at the end of an
									// SQLWarning chain. Later ones are linked after the previous
									// new warning, keeping their order.
									if (sqlWarning==null) {
										sqlWarning=warning;
									}
									else if (lastWarning==null) {
										sqlWarning.setNextWarning(warning);
									}
									else {
										lastWarning.setNextWarning(warning);
									}
									lastWarning=warning;
								}
							// Keeps only the leading data rows. The response is rewritten with the
							// trimmed array, so hasRows() and getRows() below see the data without
							// the warning rows.
							Object copy[][]=new Object[result.getRows().length-sqlWarningCount][];
							System.arraycopy(result.getRows(), 0, copy, 0, result.getRows().length-sqlWarningCount);
							result.setResponse
								(result.getResponseName(), result.getArgs(), result.getFields(), copy);
							break;
						}
					}
				}

				// A reply without rows ends the cursor and clears it.
				if (!result.hasRows()) {
					clear();
					isAfterLast = true;
					return false;
				}
				// The batch replaces the buffer, and earlier rows are dropped; this is why the
				// cursor can only move forward.
				rowData = result.getRows();
				if (rowData == null)
					rowData = new Object[0][0];
				rowDataIndex = 0;
				// Reset for each batch: only a reply that carries lastpart lets the cursor end
				// without another request.
				isLastPart = false;
				if (result.hasArgs()) {
					String[] args = result.getArgs();
					for (int i = 0; i < args.length; i++) {
						// The first of lastpart or nextpart found in the argument list decides.
						// nextpart counts only with flooding enabled on the channel's encoder: the
						// result is then kept, and the next time the buffer runs out its further
						// parts are read with nextResponse() instead of issuing getrows.
						if (args[i].equals("lastpart")) {
							isLastPart = true;
							break;
						} else if (channel.getEncoder().isEnableFlood() && "nextpart".equals(args[i])) {
							pendingFloodResult = result;
							break;
						}
					}
				}
				// isFirst is true only when this batch delivers the very first row, that is, when
				// no buffer was supplied at construction.
				isFirst = isBeforeFirst;
				isBeforeFirst = false;
				isLast = isLastPart && rowDataIndex == rowData.length - 1;
				wasNull = false;
				currentRow++;
				return true;
			}
		}
	}

	/**
	 * Resets the cursor to a neutral state and drops the buffer. Callers set isAfterLast
	 * themselves afterwards, since this leaves it false. currentRow returns to 0, so getRow()
	 * gives 0 once the end is reached. A pending flood result is marked cancelled and forgotten so
	 * its remaining parts are not read.
	 */
	private void clear() {
		rowData = null;
		rowDataIndex = 0;
		isLastPart = false;
		currentRow = 0;
		isBeforeFirst = false;
		isAfterLast = false;
		isFirst = false;
		isLast = false;
		wasNull = false;
		if (pendingFloodResult != null) {
			pendingFloodResult.setCancelled();
			pendingFloodResult = null;
		}
	}
	
	/**
	 * Asks the server to cancel the request without changing any local cursor state. Nothing is
	 * sent when there is no channel or no request id; I/O errors are logged and wrapped with the
	 * I/O message text and code.
	 */
	void cancelNoClose() throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.cancelNoClose()");
	    }
    	try {
	    	if (channel != null && requestId != null) {
	    		channel.cancelNoClose(timeout, requestId);
	    	}
	    } catch (IOException ex) {
	    	logger.debug(ex);
    		SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex),
	    			"", JdbcUtil.getErrorCode(ex));
	    	sqlEx.initCause(ex);
	    	throw sqlEx;
	    }
    }

    /**
     * Finishes the cursor and cancels the server request. When the cursor is already past the end,
     * whether reached by next() or by an earlier close(), it only marks itself closed and sends
     * nothing. Otherwise the state is cleared under the monitor and the cancel runs outside it.
     * closed becomes true even if the cancel throws.
     */
    public void close() throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.close()");
    	}
    	
		synchronized (this) {
			if (isAfterLast) {
				closed = true;
				return;
			}
			clear();
			isAfterLast = true;
		}
	    try {
	    	if (channel != null && requestId != null) {
	    		channel.cancel(timeout, requestId);
	    	}
	    } catch (IOException ex) {
	    	logger.debug(ex);
    		SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex),
	    			"", JdbcUtil.getErrorCode(ex));
	    	sqlEx.initCause(ex);
	    	throw sqlEx;
	    } finally {
	    	closed = true;
	    }
    }

    /**
     * Reports the flag set by the latest getObject call; moving with next() resets it to false.
     */
    public boolean wasNull() throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.wasNull()");
    	}
		
		return wasNull;
	}

	/**
	 * Reads the raw cell through getObject, which also updates wasNull, and then converts it.
	 */
	public String getString(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getString("+columnIndex+")");
    	}
		return getString(getObject(columnIndex));
    }
	
	// utility method for conversion
	static String getString(Object obj) throws SQLException {
	    // Converts a raw cell to text. Null stays null, and BigDecimal uses toPlainString, so a
	    // value such as 1E+3 becomes 1000 instead of scientific notation. Strings, numbers,
	    // booleans, dates, times, intervals and Clobs use toString; byte arrays and any other type
	    // raise an error naming the source class.
	    String value;
	    if (obj == null)
		value = null;
	    else if (obj instanceof BigDecimal)
		value = ((BigDecimal)obj).toPlainString();
	    else if (obj instanceof String
		     || obj instanceof Number
		     || obj instanceof Boolean
		     || obj instanceof java.sql.Date
		     || obj instanceof java.sql.Time
		     || obj instanceof IntervalImpl
		     || obj instanceof Clob) {
		value = obj.toString();
	    }
	    else if (obj instanceof java.sql.Timestamp) {
		// java.sql.Timestamp.toString() always shows the fractional
		// seconds, even when they are 0.
		value = obj.toString();
	    }
	    else {
		throw new SQLException(msg("1903514", "String", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	    }
	    
	    return value;
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBoolean("+columnIndex+")");
    	}
		return getBoolean(getObject(columnIndex));
    }

	    /**
	     * Null maps to false. A string is true only for true in any letter case or exactly 1, so
	     * yes or 2 give false. A number is truncated to int first, so 0.5 gives false and 2 gives
	     * true. Other types raise a conversion error.
	     */
	    static boolean getBoolean(Object obj) throws SQLException {
		boolean value;
		if (obj == null)
		    value = false;
		else if (obj instanceof Boolean) 
		    value = ((Boolean) obj).booleanValue();
		else if (obj instanceof String) {
		    String s = (String) obj;
		    value = s.equalsIgnoreCase("true") || s.equals("1");
		}
		else if (obj instanceof Number) {
		    int n = ((Number) obj).intValue();
		    value = (n != 0);
		}
		else
		    throw new SQLException(msg("1903514", "boolean", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public byte getByte(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getByte("+columnIndex+")");
    	}
		return getByte(getObject(columnIndex));
    }

	    /**
	     * Null gives 0. Strings must parse as a byte, so 300 is rejected, while a Number is
	     * narrowed by byteValue, so an Integer 300 wraps to 44. Booleans give 1 or 0.
	     */
	    static byte getByte(Object obj) throws SQLException {
		byte value;
		if (obj == null)
		    value = 0;
		else if (obj instanceof String) {
		    try {
			value = Byte.parseByte((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).byteValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0;
		else
		    throw new SQLException(msg("1903514", "byte", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public short getShort(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getShort("+columnIndex+")");
    	}
		return getShort(getObject(columnIndex));
    }

	    /**
	     * Same rules as getByte at short width: the string 70000 is rejected, while an Integer
	     * 70000 narrows to 4464.
	     */
	    static short getShort(Object obj) throws SQLException {
		short value;
		if (obj == null)
		    value = 0;
		else if (obj instanceof String) {
		    try {
			value = Short.parseShort((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).shortValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? (short) 1 : (short) 0;
		else
		    throw new SQLException(msg("1903514", "short", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public int getInt(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getInt("+columnIndex+")");
    	}
		return getInt(getObject(columnIndex));
    }


	    /**
	     * Strings must be plain integers, so the string 1.5 fails with a parse error, while a
	     * Double 1.5 truncates to 1 through intValue. Longs outside the int range wrap instead of
	     * failing.
	     */
	    static int getInt(Object obj) throws SQLException {
		int value;
		if (obj == null)
		    value = 0;
		else if (obj instanceof String) {
		    try {
			value = Integer.parseInt((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).intValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? 1 : 0;
		else
		    throw new SQLException(msg("1903514", "int", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public long getLong(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getLong("+columnIndex+")");
    	}
    	return getLong(getObject(columnIndex));
    }


	    /**
	     * Null gives 0. Numbers go through longValue, which truncates fractions toward zero, so
	     * -2.7 becomes -2; strings must be plain integers.
	     */
	    static long getLong(Object obj) throws SQLException {
		long value;
		if (obj == null)
		    value = 0L;
		else if (obj instanceof String) {
		    try {
			value = Long.parseLong((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).longValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? 1L : 0L;
		else
		    throw new SQLException(msg("1903514", "long", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public float getFloat(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getFloat("+columnIndex+")");
    	}
		return getFloat(getObject(columnIndex));
    }


	    /**
	     * Null gives 0.0. Strings go through Float.parseFloat, which also accepts forms such as
	     * 1e3. A Double is rounded to the nearest float, so digits beyond float precision are
	     * lost.
	     */
	    static float getFloat(Object obj) throws SQLException {
		float value;
		if (obj == null)
		    value = 0.0f;
		else if (obj instanceof String) {
		    try {
			value = Float.parseFloat((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).floatValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? 1.0f : 0.0f;
		else
		    throw new SQLException(msg("1903514", "float", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public double getDouble(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getDouble("+columnIndex+")");
    	}
		return getDouble(getObject(columnIndex));
    }

	    /**
	     * Same pattern as getFloat at double precision; a BigDecimal with more digits than a
	     * double holds is rounded.
	     */
	    static double getDouble(Object obj) throws SQLException {
		double value;
		if (obj == null)
		    value = 0.0;
		else if (obj instanceof String) {
		    try {
			value = Double.parseDouble((String) obj);
		    }
		    catch (NumberFormatException ex) {
			throw new SQLException(msg("1903515", (String)obj), "", Integer.parseInt("1903515"));
		    }
		}
		else if (obj instanceof Number)
		    value = ((Number) obj).doubleValue();
		else if (obj instanceof Boolean)
		    value = ((Boolean) obj).booleanValue() ? 1.0 : 0.0;
		else
		    throw new SQLException(msg("1903514", "double", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	/**
	 * The scale argument is not applied: the method reports itself through unsupported() and, if
	 * that returns, gives the unscaled value.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBigDecimal("+columnIndex+", "+scale+")");
    	}
		unsupported("BigDecimal getBigDecimal(int columnIndex, int scale)");
		// deprecated
		return getBigDecimal(columnIndex);
	}

    public byte[] getBytes(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getBytes("+columnIndex+")");
    	}
		return getBytes(getObject(columnIndex));
    }

	static byte[] getBytes(Object obj)
	    throws SQLException
	{
	    // Byte arrays are returned as the very array held in the row buffer, not a copy. Strings
	    // are encoded as UTF-8, so é takes two bytes. A BlobImpl is read whole from position 1,
	    // the first byte in JDBC's one-based positions, after checking that its length fits in an
	    // int. Other Blob types fall to the error branch.
	    byte[] value;
	    if (obj == null)
		value = null;
	    else if (obj instanceof byte[])
		value = (byte[]) obj;
	    else if (obj instanceof String) {
		try {
		    value = ((String)obj).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		    throw new SQLException(e);
		}
	    }
	    else if (obj instanceof BlobImpl) {
		BlobImpl b = (BlobImpl)obj;
		// we cannot get more than Integer.MAX_VALUE bytes at once
		if (b.length() > Integer.MAX_VALUE) {
		    throw new SQLException(msg("1905507"));
		}
		return b.getBytes(1L, (int)b.length());
	    }
	    else {
		throw new SQLException(msg("1903514", "byte[]", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	    }
	    return value;
	}

	public Date getDate(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getDate("+columnIndex+")");
    	}
		return getDate(getObject(columnIndex));
    }

	    static Date getDate(Object obj) throws SQLException {
		// A Timestamp keeps its full millisecond value, so the time of day survives inside the
		// returned Date. Strings must be in the yyyy-[m]m-[d]d form that Date.valueOf accepts;
		// anything else raises an error quoting the string.
		Date value;
		if (obj == null)
		    value = null;
		else if (obj instanceof Date)
		    value = (Date) obj;
		else if (obj instanceof Timestamp)
		    value = new Date(((Timestamp) obj).getTime());
		else if (obj instanceof String) {
		    try {
			value = Date.valueOf((String) obj);
		    }
		    catch (IllegalArgumentException ex) {
			throw new SQLException(msg("1903516", (String)obj), "", Integer.parseInt("1903516"));
		    }
		}
		else
		    throw new SQLException(msg("1903514", "java.sql.Date", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public Time getTime(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getTime("+columnIndex+")");
    	}
		return getTime(getObject(columnIndex));
    }

	    static Time getTime(Object obj) throws SQLException {
		// TimestampImpl is tested before plain Timestamp so that its own toTime conversion is
		// used. A plain Timestamp keeps all its milliseconds, date part included. Strings must be
		// hh:mm:ss for Time.valueOf.
		Time value;
		if (obj == null)
		    value = null;
		else if (obj instanceof Time)
		    value = (Time) obj;
		else if (obj instanceof TimestampImpl)
		    value = ((TimestampImpl) obj).toTime();
		else if (obj instanceof Timestamp)
		    value = new Time(((Timestamp) obj).getTime());
		else if (obj instanceof String) {
		    try {
			value = Time.valueOf((String) obj);
		    }
		    catch (IllegalArgumentException ex) {
			throw new SQLException(msg("1903517", (String)obj), "", Integer.parseInt("1903517"));
		    }
		}
		else
		    throw new SQLException(msg("1903514", "java.sql.Time", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getTimestamp("+columnIndex+")");
    	}
		return getTimestamp(getObject(columnIndex));
    }

	    static Timestamp getTimestamp(Object obj) throws SQLException {
		// Date and Time values become Timestamps with the same milliseconds. Strings must follow
		// the yyyy-mm-dd hh:mm:ss[.f...] form of Timestamp.valueOf, which keeps up to nine
		// fraction digits.
		Timestamp value;
		if (obj == null)
		    value = null;
		else if (obj instanceof TimestampImpl)
		    value = ((TimestampImpl) obj).toTimestamp();
		else if (obj instanceof Timestamp)
		    value = (Timestamp) obj;
		else if (obj instanceof Date)
		    value = new Timestamp(((Date) obj).getTime());
		else if (obj instanceof Time)
		    value = new Timestamp(((Time) obj).getTime());
		else if (obj instanceof String) {
		    try {
			value = Timestamp.valueOf((String) obj);
		    }
		    catch (IllegalArgumentException ex) {
			throw new SQLException(msg("1903518", (String)obj), "", Integer.parseInt("1903518"));
		    }
		}
		else
		    throw new SQLException(msg("1903514", "java.sql.Timestamp", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	
		return value;
	    }

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getAsciiStream("+columnIndex+")");
    	}
		// Not provided: reported through unsupported(), with null returned if that handler
		// returns.
		unsupported("InputStream getAsciiStream(int columnIndex)");
		return null;
    }

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getUnicodeStream("+columnIndex+")");
    	}
		unsupported("InputStream getUnicodeStream(int columnIndex)");
		return null;
    }

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBinaryStream("+columnIndex+")");
    	}
		// Goes through getBlob, so a byte[] cell is wrapped in a BlobImpl before its stream is
		// opened, and a null cell gives a null stream.
		Blob blob = getBlob(columnIndex);
		return blob != null ? blob.getBinaryStream() : null;
    }


	public String getString(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getString("+columnName+")");
    	}
		// Each name-based getter resolves the label with findColumn, which can trigger a metadata
		// request, and then reuses the index form.
		return getString(findColumn(columnName));
    }

	public boolean getBoolean(String columnName) throws SQLException {
	    	if ( isDebugEnabled ) {
		    	logger.debug("ResultSet.getBoolean("+columnName+")");
	    	}
		return getBoolean(findColumn(columnName));
    }

	public byte getByte(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getByte("+columnName+")");
    	}
		return getByte(findColumn(columnName));
    }

	public short getShort(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getShort("+columnName+")");
    	}
		return getShort(findColumn(columnName));
    }

	public int getInt(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getInt("+columnName+")");
    	}
		return getInt(findColumn(columnName));
    }

	public long getLong(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getLong("+columnName+")");
    	}
		return getLong(findColumn(columnName));
    }

	public float getFloat(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getFloat("+columnName+")");
    	}
		return getFloat(findColumn(columnName));
    }

	public double getDouble(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getDouble("+columnName+")");
    	}
		return getDouble(findColumn(columnName));
    }

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBigDecimal("+columnName+", "+scale+")");
    	}
		// The scale is passed through to the index form, which does not apply it.
		return getBigDecimal(findColumn(columnName), scale);
    }

	public byte[] getBytes(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBytes("+columnName+")");
    	}
		return getBytes(findColumn(columnName));
    }

    public Date getDate(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getDate("+columnName+")");
    	}
		return getDate(findColumn(columnName));
    }

    public Time getTime(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getTime("+columnName+")");
    	}
		return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getTimestamp("+columnName+")");
    	}
		return getTimestamp(findColumn(columnName));
    }

	public InputStream getAsciiStream(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getAsciiStream("+columnName+")");
    	}
		return getAsciiStream(findColumn(columnName));
    }

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getUnicodeStream("+columnName+")");
    	}
		return getUnicodeStream(findColumn(columnName));
    }

	public InputStream getBinaryStream(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getBinaryStream("+columnName+")");
    	}
		return getBinaryStream(findColumn(columnName));
    }

	public SQLWarning getWarnings() throws SQLException {
	    	if ( isDebugEnabled ) {
		    	logger.debug("ResultSet.getWarnings()");
	    	}
	    	// Head of the chain built from constructor warnings and from warnings stripped out of
	    	// getrows batches.
	    	return sqlWarning;
    }

	public void clearWarnings() throws SQLException {
	    	if ( isDebugEnabled ) {
		    	logger.debug("ResultSet.clearWarnings()");
	    	}
		// Drops the whole chain; later batches can start a new one.
		sqlWarning=null;
    }

	public String getCursorName() throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.getCursorName()");
    	}
		unsupported("String getCursorName()");
		return null;
    }

	/**
	 * Returns cached metadata, asking the server at most once when it was not delivered with the
	 * result. Once the last part has arrived, no request is made and the metadata built at
	 * construction is returned. The method is synchronized, so the fetch does not interleave with
	 * the locked parts of next() or close().
	 */
	public synchronized ResultSetMetaData getMetaData() throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.ResultSetMetaData getMetaData()");
		}

		if (!fetchedMetaData && !isLastPart) {
		
			try {
				Result result = channel.getmetadata(timeout, requestId);
				// Null rows from the server give empty metadata, as in init().
				if (result.getRows() != null)
					metaData = new ResultSetMetaDataImpl(result.getRows(), logger);
				else
					metaData = new ResultSetMetaDataImpl(new Object[0][0], logger);
				fetchedMetaData = true;
			} catch (IOException ex) {
				logger.debug(ex);
				SQLException sqlEx = new SQLException(
						JdbcUtil.getIOExceptionMessage(ex),
						"", JdbcUtil.getErrorCode(ex));
				sqlEx.initCause(ex);
				throw sqlEx;
			}
		}
		return metaData;
	}

	/**
	 * Central accessor for the current row. It rejects calls before the first row or after the
	 * last, checks the one-based column index against this row's width and records wasNull.
	 * Interval values are handed out as strings, so typed getters see a String for them. Example:
	 * with three columns, index 3 reads cell 2 and index 4 throws.
	 */
	public synchronized Object getObject(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.Object getObject("+columnIndex+")");
    	}
		if (isBeforeFirst)
			throw new SQLException(msg("1903502"), "", Integer.parseInt("1903502"));
		if (isAfterLast)
			throw new SQLException(msg("1903503"), "", Integer.parseInt("1903503"));
		if (!(columnIndex >= 1 && columnIndex <= rowData[rowDataIndex].length))
			throw new SQLException(msg("1903504", Integer.toString(columnIndex)), "", Integer.parseInt("1903504"));
		final Object obj = rowData[rowDataIndex][columnIndex - 1];

		final Object value;
		if (obj instanceof IntervalImpl)
			value = obj.toString();
		else
			value = obj;
		
		wasNull = (value == null);
		return value;
	}

    public Object getObject(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getObject("+columnName+")");
    	}
		return getObject(findColumn(columnName));
    }

    /**
     * Package-level write into the current row at a one-based column, with the same position
     * checks as getObject. The new value is what later getters read until the buffer is replaced
     * by the next batch.
     */
    synchronized void setObject(int columnIndex, Object obj) throws SQLException {
		if (isBeforeFirst)
			throw new SQLException(msg("1903502"));
		if (isAfterLast)
			throw new SQLException(msg("1903503"));
		if (!(columnIndex >= 1 && columnIndex <= rowData[rowDataIndex].length))
			throw new SQLException(msg("1903504", Integer.toString(columnIndex)), "", Integer.parseInt("1903504"));
		rowData[rowDataIndex][columnIndex - 1] = obj;
    }

	public int findColumn(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
	    	logger.debug("ResultSet.findColumn("+columnName+")");
    	}
    	// The lookup is done by the metadata object, which may first be fetched from the server;
    	// its -1 result for an unknown name becomes an SQLException naming the column.
    	int index = ((ResultSetMetaDataImpl)getMetaData()).findColumn(columnName);
    	if (index == -1)
			throw new SQLException(msg("1903521", columnName), "", Integer.parseInt("1903521"));
    	return index;
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getCharacterStream("+columnIndex+")");
    	}
		// Goes through getClob, so a String cell is wrapped in a ClobImpl, and a null cell gives a
		// null reader.
		Clob clob = getClob(columnIndex);
		return clob != null ? clob.getCharacterStream() : null;
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getCharacterStream("+columnName+")");
    	}
		return getCharacterStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getBigDecimal("+columnIndex+")");
    	}
		return getBigDecimal(getObject(columnIndex));
    }

    static BigDecimal getBigDecimal(Object obj) throws SQLException {
	// Doubles go through BigDecimal.valueOf, which uses the shortest decimal string, so 0.1
	// becomes 0.1 rather than its full binary expansion; Floats are converted from their own
	// string for the same reason. Other Number types go through longValue, so any fraction they
	// carry is dropped. Booleans give 1 or 0, and strings must parse as a decimal number.
	BigDecimal value;

	if (obj == null)
	    value = null;
	else if (obj instanceof BigDecimal)
	    value = (BigDecimal) obj;
	else if (obj instanceof Double)
	    value = BigDecimal.valueOf(((Double)obj).doubleValue());
	else if (obj instanceof Float)
	    value = new BigDecimal(obj.toString());
	else if (obj instanceof Number)
	    value = BigDecimal.valueOf(((Number) obj).longValue());
	else if (obj instanceof Boolean)
	    value = BigDecimal.valueOf(((Boolean) obj).booleanValue() ? 1 : 0);
	else if (obj instanceof String) {
	    try {
		value = new BigDecimal((String) obj);
	    }
	    catch (NumberFormatException ex) {
		throw new SQLException(msg("1903520", (String)obj), "", Integer.parseInt("1903520"));
	    }
	}
	else
	    throw new SQLException(msg("1903514", "BigDecimal", obj.getClass().getName()), "", Integer.parseInt("1903514"));

	return value;
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getBigDecimal("+columnName+")");
    	}
		return getBigDecimal(findColumn(columnName));
    }

    public boolean isBeforeFirst() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.isBeforeFirst()");
    	}
		// The position flags are maintained by next() and clear() and are read here without taking
		// the monitor.
		return isBeforeFirst;
    }

    public boolean isAfterLast() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.isAfterLast()");
    	}
		return isAfterLast;
    }

    public boolean isFirst() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.isFirst()");
    	}
		return isFirst;
    }

    public boolean isLast() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.isLast()");
    	}
		return isLast;
    }

    public void beforeFirst() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.beforeFirst()");
    	}
		// Succeeds silently only while still before the first row; rewinding is reported as
		// unsupported because consumed batches are discarded.
		if (isBeforeFirst)
			return;
		unsupported("void beforeFirst()");
    }

	public void afterLast() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.afterLast()");
    	}
		// Succeeds silently only when the end has already been reached.
		if (isAfterLast)
			return;
		unsupported("void afterLast()");
    }

    public boolean first() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.first()");
    	}
		// Already on the first row answers true, and before the first row it simply advances with
		// next(); from anywhere else the cursor cannot go back.
		if (isFirst)
			return true;
		if (isBeforeFirst)
			return this.next();
		unsupported("boolean first()");
		return false;
    }

    public boolean last() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.last()");
    	}
		// True only when the cursor already sits on the last row; moving there is not offered.
		if (isLast)
			return true;
		unsupported("boolean last()");
		return false;
    }

    public int getRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getRow()");
    	}
		// One-based count of rows returned so far across all batches; it is 0 before the first
		// next() and after the end, since clear() resets it.
		return currentRow;
    }

    public boolean absolute(int row) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.absolute("+row+")");
    	}
		// Random positioning is not offered on this forward-only cursor.
		unsupported("boolean absolute(int row)");
		return false;
    }

    public boolean relative(int rows) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.relative("+rows+")");
    	}
		unsupported("boolean relative(int rows)");
		return false;
    }

    public boolean previous() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.previous()");
    	}
		unsupported("boolean previous()");
		return false;
    }

    public int getFetchDirection() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getFetchDirection()");
    	}
		// Forward is the only direction this cursor moves.
		return FETCH_FORWARD;
    }

    public void setFetchDirection(int direction) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.setFetchDirection("+direction+")");
    	}
		unsupported("void setFetchDirection(int direction)");
    }

    public int getFetchSize() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getFetchSize()");
    	}
		// The row count requested per getrows call.
		return fetchRows;
    }

    public void setFetchSize(int rows) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.setFetchSize("+rows+")");
    	}
		// Zero is accepted; negatives raise IllegalArgumentException rather than SQLException. The
		// new size applies to the next getrows call, not to rows already buffered.
		if (rows < 0)
			throw new IllegalArgumentException();
		fetchRows = rows;
    }

    public int getType() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getType()");
    	}
		// Fixed values, matching what checkRsTypes accepts.
		return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getConcurrency()");
    	}
		return CONCUR_READ_ONLY;
    }

    public boolean rowUpdated() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.rowUpdated()");
    	}
		// Rows are never changed through this cursor, so these report false.
		return false;
    }

    public boolean rowInserted() throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.rowInserted()");
    	}
		return false;
    }

    public boolean rowDeleted() throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.rowDeleted()");
    	}
		return false;
    }

    public void updateNull(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateNull("+columnIndex+")");
    	}
		// The update methods reject the call through unsupported(), matching CONCUR_READ_ONLY; the
		// ones taking Ref, Blob, Clob or Array objects further down throw an SQLException directly
		// instead.
		unsupported("void updateNull(int columnIndex)");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBoolean("+columnIndex+", "+x+")");
    	}
		unsupported("void updateBoolean(int columnIndex, boolean x)");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateByte("+columnIndex+", "+x+")");
    	}
		unsupported("void updateByte(int columnIndex, byte x)");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateShort("+columnIndex+", "+x+")");
    	}
		unsupported("void updateShort(int columnIndex, short x)");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateInt("+columnIndex+", "+x+")");
    	}
		unsupported("void updateInt(int columnIndex, int x)");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateLong("+columnIndex+", "+x+")");
    	}
		unsupported("void updateLong(int columnIndex, long x)");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateFloat("+columnIndex+", "+x+")");
    	}
		unsupported("void updateFloat(int columnIndex, float x)");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateDouble("+columnIndex+", "+x+")");
    	}
		unsupported("void updateDouble(int columnIndex, double x)");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBigDecimal("+columnIndex+", "+x+")");
    	}
		unsupported("void updateBigDecimal(int columnIndex, BigDecimal x)");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateString("+columnIndex+", "+x+")");
    	}
		unsupported("void updateString(int columnIndex, String x)");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBytes("+columnIndex+", "+x+")");
    	}
		unsupported("void updateBytes(int columnIndex, byte x[])");
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateDate("+columnIndex+", "+x+")");
    	}
		unsupported("void updateDate(int columnIndex, java.sql.Date x)");
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateTime("+columnIndex+", "+x+")");
    	}
		unsupported("void updateTime(int columnIndex, java.sql.Time x)");
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateTimestamp("+columnIndex+", "+x+")");
    	}
		unsupported("void updateTimestamp(int columnIndex, java.sql.Timestamp x)");
    }

	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateAsciiStream("+columnIndex+", "+x+", "+length+")");
    	}
		unsupported("void updateAsciiStream(int columnIndex, InputStream x, int length)");
    }

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBinaryStream("+columnIndex+", "+x+", "+length+")");
    	}
		unsupported("void updateBinaryStream(int columnIndex, InputStream x, int length)");
    }

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateCharacterStream("+columnIndex+", "+x+", "+length+")");
    	}
		unsupported("void updateCharacterStream(int columnIndex, Reader x, int length)");
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateObject("+columnIndex+", "+x+", "+scale+")");
    	}
		unsupported("void updateObject(int columnIndex, Object x, int scale)");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateObject("+columnIndex+", "+x+")");
    	}
		unsupported("void updateObject(int columnIndex, Object x)");
    }

    public void updateNull(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateNull("+columnName+")");
    	}
		unsupported("void updateNull(String columnName)");
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBoolean("+columnName+", "+x+")");
    	}
		unsupported("void updateBoolean(String columnName, boolean x)");
    }

    public void updateByte(String columnName, byte x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateByte("+columnName+", "+x+")");
    	}
		unsupported("void updateByte(String columnName, byte x)");
    }

    public void updateShort(String columnName, short x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateShort("+columnName+", "+x+")");
    	}
		unsupported("void updateShort(String columnName, short x)");
    }

    public void updateInt(String columnName, int x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateInt("+columnName+", "+x+")");
    	}
		unsupported("void updateInt(String columnName, int x)");
    }

    public void updateLong(String columnName, long x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateLong("+columnName+", "+x+")");
    	}
		unsupported("void updateLong(String columnName, long x)");
    }

    public void updateFloat(String columnName, float x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateFloat("+columnName+", "+x+")");
    	}
		unsupported("void updateFloat(String columnName, float x)");
    }

    public void updateDouble(String columnName, double x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateDouble("+columnName+", "+x+")");
    	}
		unsupported("void updateDouble(String columnName, double x)");
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBigDecimal("+columnName+", "+x+")");
    	}
		unsupported("void updateBigDecimal(String columnName, BigDecimal x)");
    }

    public void updateString(String columnName, String x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateString("+columnName+", "+x+")");
    	}
		unsupported("void updateString(String columnName, String x)");
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBytes("+columnName+", "+x+")");
    	}
		unsupported("void updateBytes(String columnName, byte x[])");
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateDate("+columnName+", "+x+")");
    	}
		unsupported("void updateDate(String columnName, java.sql.Date x)");
    }

    public void updateTime(String columnName, java.sql.Time x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateTime("+columnName+", "+x+")");
    	}
		unsupported("void updateTime(String columnName, java.sql.Time x)");
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateTimestamp("+columnName+", "+x+")");
    	}
		unsupported("void updateTimestamp(String columnName, java.sql.Timestamp x)");
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateAsciiStream("+columnName+", "+x+", "+length+")");
    	}
		unsupported("void updateAsciiStream(String columnName, InputStream x, int length)");
    }

	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBinaryStream("+columnName+", "+x+", "+length+")");
    	}
		unsupported("void updateBinaryStream(String columnName, InputStream x, int length)");
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet. updateCharacterStream("+columnName+", "+reader+", "+length+")");
    	}
		unsupported("void updateCharacterStream(String columnName, Reader reader, int length)");
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateObject("+columnName+", "+x+", "+scale+")");
    	}
		unsupported("void updateObject(String columnName, Object x, int scale)");
    }

    public void updateObject(String columnName, Object x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateObject("+columnName+", "+x+")");
    	}
		unsupported("void updateObject(String columnName, Object x)");
    }

    public void insertRow() throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.insertRow()");
    	}
		// Row-level edits and insert-row navigation are likewise not offered.
		unsupported("void insertRow()");
    }

    public void updateRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateRow()");
    	}
		unsupported("void updateRow()");
    }

    public void deleteRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.deleteRow()");
    	}
		unsupported("void deleteRow()");
    }

    public void refreshRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.refreshRow()");
    	}
		unsupported("void refreshRow()");
    }

    public void cancelRowUpdates() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.cancelRowUpdates()");
    	}
		unsupported("void cancelRowUpdates()");
    }

    public void moveToInsertRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.moveToInsertRow()");
    	}
		unsupported("void moveToInsertRow()");
    }

    public void moveToCurrentRow() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.moveToCurrentRow()");
    	}
		unsupported("void moveToCurrentRow()");
    }

    public Statement getStatement() throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getStatement()");
    	}
		// Null for a client-side result set.
		return statement;
    }

    public Object getObject(int i, Map map) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getObject("+i+", "+map+")");
    	}
		// The type map is not used; if unsupported() returns, the plain value is given.
		unsupported("Object getObject(int i, Map map)");
		return getObject(i);
    }

    public java.sql.Ref getRef(int i) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getRef("+i+")");
    	}
		// Throws directly instead of going through unsupported(), with the method signature as the
		// message argument and the key parsed as the vendor code.
		throw new SQLException(msg("1947005", "Ref getRef(int i)"), "", Integer.parseInt("1947005"));
    }

    public java.sql.Blob getBlob(int i) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getBlob("+i+")");
    	}
		return getBlob(getObject(i));
    }

	static Blob getBlob(Object obj)
	    throws SQLException
	{
	    // Any Blob passes through, a byte array is wrapped in a new BlobImpl, and null stays null;
	    // other types raise a conversion error.
	    Blob value;
	    if (obj == null)
		value = null;
	    else if (obj instanceof Blob)
		value = (Blob)obj;
	    else if (obj instanceof byte[])
		value = new BlobImpl((byte[])obj);
	    else {
		throw new SQLException(msg("1903514", "Blob", obj.getClass().getName()), "", Integer.parseInt("1903514"));
	    }
	    return value;
	}

    public java.sql.Clob getClob(int i) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getClob("+i+")");
    	}
		return getClob(getObject(i));
    }

    static Clob getClob(Object obj)
	throws SQLException
    {
	// Any Clob passes through, a String is wrapped in a new ClobImpl, and null stays null; other
	// types raise a conversion error.
	Clob value;

	if (obj == null)
	    value = null;
	else if (obj instanceof Clob)
	    value = (Clob)obj;
	else if (obj instanceof String)
	    value = new ClobImpl((String)obj);
	else
	    throw new SQLException(msg("1903514", "Clob", obj.getClass().getName()), "", Integer.parseInt("1903514"));

	return value;
    }

    public java.sql.Array getArray(int i) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getArray("+i+")");
    	}
		throw new SQLException(msg("1947005", "Array getArray(int i)"), "", Integer.parseInt("1947005"));
    }

    public Object getObject(String colName, Map map) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getObject("+colName+", "+map+")");
    	}
		unsupported("Object getObject(String colName, Map map)");
		return getObject(colName);
    }

    public java.sql.Ref getRef(String colName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getRef("+colName+")");
    	}
		throw new SQLException(msg("1947005", "Ref getRef(String colName)"), "", Integer.parseInt("1947005"));
    }

    public java.sql.Blob getBlob(String colName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getBlob("+colName+")");
    	}
		// Resolves the name through getObject(String), which calls findColumn.
		return getBlob(getObject(colName));
    }

    public java.sql.Clob getClob(String colName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getClob("+colName+")");
    	}
		return getClob(getObject(colName));
    }

    public java.sql.Array getArray(String colName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getArray("+colName+")");
    	}
		throw new SQLException(msg("1947005", "Array getArray(String colName)"), "", Integer.parseInt("1947005"));
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
	if ( isDebugEnabled ) {
	    logger.debug("ResultSet.getDate("+columnIndex+", "+cal+")");
	}

	// The statement's convert-to-local-timezone setting picks the conversion: toCalendarTimeZone
	// shifts by the difference of raw offsets, while toSpecificTimeZone re-reads the wall-clock
	// fields in cal's zone. A client-side result has no statement and takes the second path. cal
	// must be non-null whenever the value is non-null.
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getDate(columnIndex), cal);
	}
	else {
	    return toSpecificTimeZone(getDate(columnIndex), cal);
	}
    }

    public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getDate("+columnName+", "+cal+")");
    	}
    	
	// Same choice of conversion as the index form.
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getDate(columnName), cal);
	}
	else {
	    return toSpecificTimeZone(getDate(columnName), cal);
	}
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getTime("+columnIndex+", "+cal+")");
    	}
    	
	// Same choice of conversion as getDate(int, Calendar), applied to java.sql.Time.
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getTime(columnIndex), cal);
	}
	else {
	    return toSpecificTimeZone(getTime(columnIndex), cal);
	}
    }

    public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException
    {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getTime("+columnName+", "+cal+")");
    	}
    	
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getTime(columnName), cal);
	}
	else {
	    return toSpecificTimeZone(getTime(columnName), cal);
	}
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
    	
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getTimestamp("+columnIndex+", "+cal+")");
    	}
    	
	// Same choice again; both conversions carry the sub-millisecond nanos over to the returned
	// Timestamp.
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getTimestamp(columnIndex), cal);
	}
	else {
	    return toSpecificTimeZone(getTimestamp(columnIndex), cal);
	}
    }

    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getTimestamp("+columnName+", "+cal+")");
    	}
    	
	if ( statement != null && statement.isConvertToLocalTimezone() ) {
	    return toCalendarTimeZone(getTimestamp(columnName), cal);
	}
	else {
	    return toSpecificTimeZone(getTimestamp(columnName), cal);
	}
    }

    public URL getURL(int columnIndex) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getURL("+columnIndex+")");
    	}
		// URL reads throw directly, as do the Ref, Array, NClob, SQLXML and national-string
		// readers.
		throw new SQLException(msg("1947005", "URL getURL(int columnIndex)"), "", Integer.parseInt("1947005"));
    }

    public URL getURL(String columnName) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.getURL("+columnName+")");
    	}
		throw new SQLException(msg("1947005", "URL getURL(String columnName)"), "", Integer.parseInt("1947005"));
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateRef("+columnIndex+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateRef(int columnIndex, Ref x)"), "", Integer.parseInt("1947005"));
    }

    public void updateRef(String columnName, java.sql.Ref x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateRef("+columnName+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateRef(String columnName, Ref x)"), "", Integer.parseInt("1947005"));
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBlob("+columnIndex+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateBlob(int columnIndex, Blob x)"), "", Integer.parseInt("1947005"));
    }

    public void updateBlob(String columnName, java.sql.Blob x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateBlob("+columnName+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateBlob(String columnName, Blob x)"), "", Integer.parseInt("1947005"));
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateClob("+columnIndex+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateClob(int columnIndex, Clob x)"), "", Integer.parseInt("1947005"));
    }

    public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateClob("+columnName+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateClob(String columnName, Clob x)"), "", Integer.parseInt("1947005"));
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateArray("+columnIndex+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateArray(int columnIndex, Array x)"), "", Integer.parseInt("1947005"));
    }

    public void updateArray(String columnName, java.sql.Array x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateArray("+columnName+", "+x+")");
    	}
		throw new SQLException(msg("1947005", "void updateArray(String columnName, Array x)"), "", Integer.parseInt("1947005"));
    }
    
	static Date toCalendarTimeZone(Date d, Calendar cal) {
		// Adds cal's raw zone offset minus the JVM default raw offset. Example: with the default
		// zone at UTC+1 and cal in UTC+3, 7,200,000 ms are added, so 12:00 on the local clock
		// becomes 14:00. Daylight saving is left out on both sides, because ZONE_OFFSET and
		// getRawOffset exclude it.
		return (d == null ? null : new Date(d.getTime()
				+ (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset)));
	}

	static Time toCalendarTimeZone(Time t, Calendar cal) {
		// Same shift for Time values.
		return (t == null ? null : new Time(t.getTime()
				+ (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset)));
	}

	static Timestamp toCalendarTimeZone(Timestamp ts, Calendar cal) {
		if (ts == null)
			return null;
		// Same shift; the nanos are copied back afterwards because new Timestamp(long) keeps only
		// whole milliseconds, so 123456789 nanos would otherwise become 123000000.
		Timestamp t = new Timestamp(ts.getTime()
				+ (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset));
		t.setNanos(ts.getNanos());
		return t;
	}

    // conversion methods, where we will consider that a date/time/timestamp
    // object read in the result set really contains a time, and is therefore
    // from zone to zone
    static Date toLocalTimeZone(Date d, Calendar cal) {
	// Inverse of toCalendarTimeZone: subtracts the same offset difference, so with the default
	// zone at UTC+1 and cal in UTC+3 a value moves back 7,200,000 ms. Applying one after the other
	// with the same cal restores the original milliseconds.
	return (d == null ? null : 
		new Date(d.getTime() - (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset)));
    }

    static Time toLocalTimeZone(Time t, Calendar cal) {
	// Time version of the same subtraction.
	return (t == null ? null : 
		new Time(t.getTime() - (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset)));
    }

    static Timestamp toLocalTimeZone(Timestamp ts, Calendar cal) {
	if (ts == null)
	    return null;
	// Timestamp version; the nanos are restored as in toCalendarTimeZone.
	Timestamp t = new Timestamp(ts.getTime() - (cal.get(Calendar.ZONE_OFFSET) - defaultZoneOffset));
	t.setNanos(ts.getNanos());
	return t;
    }
    
    /**
     * Convenience method to assist in the conversion from a specific time zone.
     * The <tt>value</tt> parameter is interpreted in the zone of
     * <tt>target</tt>.
     *
     * @param value The Date subclass object to be converted
     * @param target The <tt>Calendar</tt> object holding the source time zone.
     * @return Date subclass object containing the converted value
     **/
    static Date fromSpecificTimeZone(Date value,
				     Calendar target) {
	// Unlike toSpecificTimeZone there is no null check here, so value must be non-null.
	return new Date(timeFromZone(value, target));
    }

    static Date toSpecificTimeZone(Date value,
				     Calendar target) {
	// Null passes through; otherwise the value's wall-clock fields in the default zone are rebuilt
	// in target's zone by timeToZone.
	if (value == null)
	    return null;
	return new Date(timeToZone(value, target));
    }

    /**
     * Convenience method to assist in the conversion from a specific time zone.
     * The <tt>value</tt> parameter is interpreted in the zone of
     * <tt>target</tt>.
     *
     * @param value The Time subclass object to be converted
     * @param target The <tt>Calendar</tt> object holding the source time zone.
     * @return Time subclass object containing the converted value
     **/
    static Time fromSpecificTimeZone(Time value,
				     Calendar target) {
	// Time form; value must be non-null.
	return new Time(timeFromZone(value, target));
    }

    static Time toSpecificTimeZone(Time value,
				     Calendar target) {
	if (value == null)
	    return null;
	return new Time(timeToZone(value, target));
    }
    
    /**
     * Convenience method to assist in the conversion from a specific time zone.
     * The <tt>value</tt> parameter is interpreted in the zone of
     * <tt>target</tt>.
     *
     * @param value The Timestamp subclass object to be converted
     * @param target The <tt>Calendar</tt> object holding the source time zone.
     * @return Timestamp subclass object containing the converted value
     **/
    static Timestamp fromSpecificTimeZone(Timestamp value,
					  Calendar target) {
	// The nanos are restored after the zone change, since timeFromZone works in whole
	// milliseconds.
	Timestamp nts = new Timestamp(timeFromZone(value, target));
	nts.setNanos(value.getNanos());
	return nts;
    }
    static Timestamp toSpecificTimeZone(Timestamp value,
					  Calendar target) {
	if (value == null)
	    return null;
	// Same nanos restoration after timeToZone.
	Timestamp nts = new Timestamp(timeToZone(value, target));
	nts.setNanos(value.getNanos());
	return nts;
    }


    /**
     * Convert a Date subclass (eg. java.sql.Date, Time, Timestamp) time value
     * from the target zone specified using <tt>target</tt> to the current
     * zone.
     */
    public static long timeFromZone (java.util.Date value, Calendar target) { 
	// Reads the value's calendar fields as seen in target's zone and sets the same fields on the
	// default-zone scratch calendar, so the result is the instant whose local wall clock shows
	// those fields. Example: with target in UTC+3 and the default zone at UTC+1, a value showing
	// 12:00 in UTC+3 yields the instant showing 12:00 in UTC+1, two hours later.
	long time;
	// Holding the scratch calendar's lock keeps two threads from mixing their fields; target is
	// the caller's own Calendar and is not guarded by this lock.
	synchronized(calendarInstance) {
	    // target's current time is saved so that the finally block can put it back, leaving the
	    // caller's Calendar where it was.
	    java.util.Date tmp = target.getTime();
	    try {
		target.setTime(value);
		// For Timestamps the millisecond field is taken from the nanos, dropping anything below a
		// millisecond.
		if (value instanceof java.sql.Timestamp) {
		    target.set(Calendar.MILLISECOND, 
			       ((java.sql.Timestamp)value).getNanos()/1000000);
		}
		// Only year, month, day and time-of-day fields are copied; the scratch calendar keeps its
		// own zone, and that difference in zone is what moves the instant.
		calendarInstance.set(Calendar.HOUR_OF_DAY, target.get(Calendar.HOUR_OF_DAY));
		calendarInstance.set(Calendar.MINUTE, target.get(Calendar.MINUTE));
		calendarInstance.set(Calendar.SECOND, target.get(Calendar.SECOND));
		calendarInstance.set(Calendar.MILLISECOND, target.get(Calendar.MILLISECOND));
		calendarInstance.set(Calendar.YEAR, target.get(Calendar.YEAR));
		calendarInstance.set(Calendar.MONTH, target.get(Calendar.MONTH));
		calendarInstance.set(Calendar.DAY_OF_MONTH, target.get(Calendar.DAY_OF_MONTH));
		time = calendarInstance.getTime().getTime();
	    }
	    finally {
		// Restore previous state
		target.setTime(tmp);
	    }
	}
	
	return time;
    }
    
    /**
     * Convert a Date subclass (eg. java.sql.Date, Time, Timestamp) time value in
     * the current zone to the target time zone specified using
     * <tt>target</tt>.
     */
    public static long timeToZone (java.util.Date value, Calendar target) { 
	// Mirror of timeFromZone: the value's fields are read in the default zone and written into
	// target, whose zone then decides the instant. Example: with the default zone at UTC+1 and
	// target in UTC+3, a value showing 12:00 locally becomes 12:00 in UTC+3, which shows as 10:00
	// in UTC+1, two hours earlier.
	synchronized(calendarInstance) {
	    // target's time is saved and restored in finally, after the result has already been taken
	    // from getTime, so the returned value is unaffected by the restore.
	    java.util.Date tmp = target.getTime();
	    try {
		calendarInstance.setTime(value);
		if (value instanceof java.sql.Timestamp) {
		    calendarInstance.set(Calendar.MILLISECOND, 
					 ((java.sql.Timestamp)value).getNanos()/1000000);
		}
		target.set(Calendar.HOUR_OF_DAY, calendarInstance.get(Calendar.HOUR_OF_DAY));
		target.set(Calendar.MINUTE, calendarInstance.get(Calendar.MINUTE));
		target.set(Calendar.SECOND, calendarInstance.get(Calendar.SECOND));
		target.set(Calendar.MILLISECOND, calendarInstance.get(Calendar.MILLISECOND));
		target.set(Calendar.YEAR, calendarInstance.get(Calendar.YEAR));
		target.set(Calendar.MONTH, calendarInstance.get(Calendar.MONTH));
		target.set(Calendar.DAY_OF_MONTH, calendarInstance.get(Calendar.DAY_OF_MONTH));
		return target.getTime().getTime();
	    }
	    finally {
		// Restore previous state
		target.setTime(tmp);
	    }
	}
    }
    
    /**
     * Message bundle loaded at class initialization: a missing bundle makes the class fail to
     * initialize, and a missing key makes getString throw MissingResourceException.
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
    
    /**
     * Plain lookup with no parameters substituted.
     */
    static String msg(String key) {
	return rb.getString(key);
    }
    
    /**
     * Formats the text with MessageFormat, filling placeholder {0} with param1.
     */
    private static String msg(String key, String param1) {
	return MessageFormat.format(rb.getString(key), new Object[] {
	    param1
	});
    }

    /**
     * Two-parameter form filling {0} and {1}; the converters pass the target type name and the
     * source class name.
     */
    static String msg(String key, String param1, String param2) {
	return MessageFormat.format(rb.getString(key), new Object[] {
	    param1,
	    param2
	});
    }
    
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (isDebugEnabled)
			logger.debug("ResultSet.unwrap("+iface.getCanonicalName()+")");
		
		try {
			  // Succeeds only when this object already is an instance of iface, such as ResultSet
			  // itself; no other object is wrapped.
			  return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException(msg("1900119",
					iface.getCanonicalName()), "", Integer.parseInt("1900119"));
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (isDebugEnabled)
			logger.debug("ResultSet.isWrapperFor("+iface.getCanonicalName()+")");
		
		// Agrees with unwrap: true exactly when the cast there would succeed.
		return iface.isInstance(this);
	}
	
   public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.getRowId("+columnIndex+")");
		}
		throw new SQLException(msg("1947005", "RowId getRowId(int)"), "", Integer.parseInt("1947005"));
    }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.getRowId("+columnLabel+")");
		}
		throw new SQLException(msg("1947005", "RowId getRowId(String)"), "", Integer.parseInt("1947005"));
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateRowId("+columnIndex+", "+x+")");
    	}
		unsupported("void updateRowId(int, RowId)");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
    	if ( isDebugEnabled ) {
    		logger.debug("ResultSet.updateRowId("+columnLabel+", "+x+")");
    	}
    	unsupported("void updateRowId(String, RowId)");
    }
    
	public int getHoldability() throws SQLException {
		// Reports close-at-commit, the only holdability checkRsTypes accepts, after refusing a
		// closed result set.
		if (isClosed()) {
			throw new SQLException(msg("1903522"), "", Integer.parseInt("1903522"));
		}
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean isClosed() throws SQLException {
		// A dropped connection counts as closed even if close() was never called; otherwise only
		// the flag set by close() decides.
		if ( ( channel != null ) && ( ! channel.isConnected() ) ) {
			return true;
		}

		if ( closed ) {
			return true;
		}
		else {
			return false;
		}
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.updateNString("+columnIndex+", "+nString+")");
		}
		// National-string, NClob, SQLXML and stream updaters report through unsupported() like the
		// other updaters.
		unsupported("void updateNString(int, String)");
	}

   public void updateNString(String columnLabel, String nString) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.updateNString("+columnLabel+", "+nString+")");
		}
	   unsupported("void updateNString(String, String)");
	}


	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.updateNClob("+columnIndex+", "+nClob.toString()+")");
		}
		unsupported("void updateNClob(int, NClob)");
	}

   public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("ResultSet.updateNClob("+columnLabel+", "+nClob.toString()+")");
		}
	   unsupported("void updateNClob(String, NClob)");
	}

   public NClob getNClob(int columnIndex) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("NClob ResultSet.getNClob("+columnIndex+")");
		}
		// NClob reads throw directly; getSQLXML, getNString and getNCharacterStream follow the
		// same pattern.
		throw new SQLException(msg("1947005", "NClob getNClob(int)"), "", Integer.parseInt("1947005"));
	}

   public NClob getNClob(String columnLabel) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("NClob ResultSet.getNClob("+columnLabel+")");
		}
		throw new SQLException(msg("1947005", "NClob getNClob(String)"), "", Integer.parseInt("1947005"));
  }

   public SQLXML getSQLXML(int columnIndex) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("SQLXML ResultSet.getSQLXML("+columnIndex+")");
		}
		throw new SQLException(msg("1947005", "SQLXML getSQLXML(int)"), "", Integer.parseInt("1947005"));
	}

   public SQLXML getSQLXML(String columnLabel) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("SQLXML ResultSet.getSQLXML("+columnLabel+")");
		}
		throw new SQLException(msg("1947005", "SQLXML getSQLXML(String)"), "", Integer.parseInt("1947005"));
	}

   public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateSQLXML("+columnIndex+", "+xmlObject.toString()+")");
		}
		unsupported("void updateSQLXML(int, SQLXML)");
  }

   public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateSQLXML("+columnLabel+", "+xmlObject.toString()+")");
		}
		unsupported("void updateSQLXML(String, SQLXML)");
  }
   
   public String getNString(int columnIndex) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("String ResultSet.getNString("+columnIndex+")");
		}
		throw new SQLException(msg("1947005", "String getNString(int)"), "", Integer.parseInt("1947005"));
	}

   public String getNString(String columnLabel) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("String ResultSet.getNString("+columnLabel+")");
		}
		throw new SQLException(msg("1947005", "String getNString(String)"), "", Integer.parseInt("1947005"));
  }

   public Reader getNCharacterStream(int columnIndex) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("Reader ResultSet.getNCharacterStream("+columnIndex+")");
		}
		throw new SQLException(msg("1947005", "Reader getNCharacterStream(int)"), "", Integer.parseInt("1947005"));
	}

   public Reader getNCharacterStream(String columnLabel) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("Reader ResultSet.getNCharacterStream("+columnLabel+")");
		}
		throw new SQLException(msg("1947005", "Reader getNCharacterStream(String)"), "", Integer.parseInt("1947005"));
  }

public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNCharacterStream("+columnIndex+", "+x+", "+length+")");
		}
		// The length-taking stream updaters, like the shorter forms further down, report through
		// unsupported().
		unsupported("void updateNCharacterStream(int, Reader, long)");
}

public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNCharacterStream("+columnLabel+", "+x+", "+length+")");
		}
		unsupported("void updateNCharacterStream(String, Reader, long)");
}

public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateAsciiStream("+columnIndex+", "+x+", "+length+")");
		}
		unsupported("void updateAsciiStream(int, InputStream, long)");
}

public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBinaryStream("+columnIndex+", "+x+", "+length+")");
		}
		unsupported("void updateBinaryStream(int, InputStream, long)");
}

public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateCharacterStream("+columnIndex+", "+x+", "+length+")");
		}
		unsupported("void updateCharacterStream(int, Reader, long)");
}

public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateAsciiStream("+columnLabel+", "+x+", "+length+")");
		}
		unsupported("void updateAsciiStream(String, InputStream, long)");
}

public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBinaryStream("+columnLabel+", "+x+", "+length+")");
		}
		unsupported("void updateBinaryStream(String, InputStream, long)");
}

public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateCharacterStream("+columnLabel+", "+reader.toString()+", "+length+")");
		}
		unsupported("void updateCharacterStream(String, Reader, long)");
}

public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBlob("+columnIndex+", "+inputStream.toString()+", "+length+")");
		}
		unsupported("void updateBlob(int, InputStream, long)");
}

public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBlob("+columnLabel+", "+inputStream.toString()+", "+length+")");
		}
		unsupported("void updateBlob(String, InputStream, long)");
}

public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateClob("+columnIndex+", "+reader.toString()+", "+length+")");
		}
		unsupported("void updateClob(int, Reader, long)");
}

public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateClob("+columnLabel+", "+reader.toString()+", "+length+")");
		}
		unsupported("void updateClob(String, Reader, long)");
}

public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNClob("+columnIndex+", "+reader.toString()+", "+length+")");
		}
		unsupported("void updateNClob(int, Reader, long)");
}

public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNClob("+columnLabel+", "+reader.toString()+", "+length+")");
		}
		unsupported("void updateNClob(String, Reader, long)");
}

public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNCharacterStream("+columnIndex+", "+reader.toString()+")");
		}
		unsupported("void updateNCharacterStream(int, Reader)");
}

public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNCharacterStream("+columnLabel+", "+reader.toString()+")");
		}
		unsupported("void updateNCharacterStream(String, Reader)");
}

public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateAsciiStream("+columnIndex+", "+x+")");
		}
		unsupported("void updateAsciiStream(int, InputStream)");
}

public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBinaryStream("+columnIndex+", "+x+")");
		}
		unsupported("void updateBinaryStream(int, InputStream)");
}

public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateCharacterStream("+columnIndex+", "+x+")");
		}
		unsupported("void updateCharacterStream(int, Reader)");
}

public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateAsciiStream("+columnLabel+", "+x+")");
		}
		unsupported("void updateAsciiStream(String , InputStream)");
}

public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBinaryStream("+columnLabel+", "+x+")");
		}
		unsupported("void updateBinaryStream(String , InputStream)");
}

public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateCharacterStream("+columnLabel+", "+x+")");
		}
		unsupported("void updateCharacterStream(String , Reader)");
}

public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBlob("+columnIndex+", "+inputStream.toString()+")");
		}
		unsupported("void updateBlob(int, InputStream)");
}

public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateBlob("+columnLabel+", "+inputStream.toString()+")");
		}
		unsupported("void updateBlob(String , InputStream)");
}

public void updateClob(int columnIndex, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateClob("+columnIndex+", "+reader.toString()+")");
		}
		unsupported("void updateClob(int, Reader)");
}

public void updateClob(String columnLabel, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateClob("+columnLabel+", "+reader.toString()+")");
		}
		unsupported("void updateClob(String, Reader)");
}

public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNClob("+columnIndex+", "+reader.toString()+")");
		}
		unsupported("void updateNClob(int, Reader)");
}

public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		if ( isDebugEnabled ) {
			logger.debug("void ResultSet.updateNClob("+columnLabel+", "+reader.toString()+")");
		}
		unsupported("void updateNClob(String, Reader)");
}

public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
	// Resolves the label with findColumn and dispatches to the typed index form.
	return getObject(findColumn(columnLabel), type);
}

@SuppressWarnings("unchecked")
public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
	// Maps the requested class to the matching typed getter, so values follow those converters'
	// rules. boolean, int, long, float and double are accepted in both boxed and primitive form,
	// and a null type is refused before any column is read.
	if (type == null) {
		throw new SQLException("Type parameter can not be null");
	} else if (type.equals(String.class)) {
		return (T) getString(columnIndex);
	} else if (type.equals(BigDecimal.class)) {
		return (T) getBigDecimal(columnIndex);
	} else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
		return (T) Boolean.valueOf(getBoolean(columnIndex));
	} else if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
		return (T) Integer.valueOf(getInt(columnIndex));
	} else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
		return (T) Long.valueOf(getLong(columnIndex));
	} else if (type.equals(Float.class) || type.equals(Float.TYPE)) {
		return (T) Float.valueOf(getFloat(columnIndex));
	} else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
		return (T) Double.valueOf(getDouble(columnIndex));
	} else if (type.equals(byte[].class)) {
		return (T) getBytes(columnIndex);
	} else if (type.equals(Date.class)) {
		return (T) getDate(columnIndex);
	} else if (type.equals(Time.class)) {
		return (T) getTime(columnIndex);
	} else if (type.equals(Timestamp.class)) {
		return (T) getTimestamp(columnIndex);
	} else if (type.equals(Clob.class)) {
		return (T) getClob(columnIndex);
	} else if (type.equals(Blob.class)) {
		return (T) getBlob(columnIndex);
	} else if (type.equals(Array.class)) {
		return (T) getArray(columnIndex);
	} else if (type.equals(Ref.class)) {
		return (T) getRef(columnIndex);
	} else if (type.equals(URL.class)) {
		return (T) getURL(columnIndex);
	} else {
		// Any other class is matched against the raw value. A primitive class such as short.class
		// returns the raw object through an unchecked cast, while other classes use Class.cast,
		// and a mismatch becomes the same type-conversion error the converters raise.
		Object o = null;
		try {
			o = getObject(columnIndex);
			return type.isPrimitive() ? (T) o : type.cast(o);
		} catch (ClassCastException cce) {
			throw new SQLException(
					msg(
							"1903514",
							type.getName(), o.getClass().getName()), "", Integer.parseInt("1903514"));
		}
	}
}
}
