/*
 * A JDBC prepared statement that stores each bound parameter in a map keyed by its index, and
 * sends the SQL together with those parameters over the client channel when it executes. execute()
 * takes one of three paths: a fast execplan2 that sends the SQL text and values, an execplan that
 * sends the SQL text when the server reports prepare optimization, or a one-time prepare request
 * whose request id is cached and reused by later execplan calls. The cached request id is shared
 * by getMetaData, cancel and close; close cancels it on the server and then forgets it. The stream
 * and reader setters read their whole input into memory first and bind it as a ClobImpl or
 * BlobImpl. The String-taking execute methods, addBatch and several setters always throw.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

class PreparedStatementImpl extends StatementImpl implements PreparedStatement,
		JdbcMessageKeys {

	/**
	 * Input parameters set by the setXXX() methods, keyed by parameter index.
	 */
	protected HashMap inputValues;

	/**
	 * Request id returned by the server for the prepare request.
	 */
	private String requestIdOfPrepare;

	/**
	 * Filled by the first getParameterMetaData call and returned from then on; nothing in this
	 * class resets it.
	 */
	private ParameterMetaData parameterMetaData;
	
	/**
	 * Result-column metadata taken from the prepare response; it stays null when that response
	 * carried no rows.
	 */
	private ResultSetMetaData prepareMetaData;

	/**
	 * No request is sent here: the prepare happens lazily in prepareCheck, on the first execute
	 * that needs it or on getMetaData.
	 */
	PreparedStatementImpl(CompositeConnection connection,
			ClientChannelConnection channel, String sql, int type,
			int concurrency, int holdability) throws SQLException {
		super(connection, channel, type, concurrency, holdability);

		setSql(sql);
		this.inputValues = new HashMap();
		requestIdOfPrepare = null;
	}

	// ---------- PreparedStatement interface ----------

	public ResultSet executeQuery() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.executeQuery()");
		}

		// execute() returns false when there is no result set; that is an error for a query unless
		// the statement is a call.
		if (!execute() && !isCall()) {
			throw new SQLException(msg("1902512"), "", Integer
					.parseInt("1902512"));
		}
		return getResultSet();
	}

	public ResultSet executeQuery(String sql) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.executeQuery(" + sql + ")");
		}

		// The SQL-taking overloads are rejected because the SQL was fixed when this statement was
		// created.
		throw new SQLException(msg("1947005",
				"ResultSet executeQuery(String sql)"), "", Integer
				.parseInt("1947005"));
	}

	public int executeUpdate() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.executeUpdate()");
		}

		// executeCheck also runs inside execute(). Here the order matters: the update count is
		// read only after checking that no result set was produced.
		executeCheck();
		if (execute() && !isCall()) {
			throw new SQLException(msg("1902513"), "", Integer
					.parseInt("1902513"));
		}
		return getUpdateCount();
	}

	public int executeUpdate(String sql) throws SQLException {
	    
		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.executeUpdate(" + sql + ")");
		}

		throw new SQLException(msg("1947005", "int executeUpdate(String sql)"),
				"", Integer.parseInt("1947005"));
	}

    public void cancel() throws SQLException {
        
		 if (logger.isDebugEnabled()) {
             logger.debug("PreparedStatement.cancel()");
         }
		 
		// The base-class cancel runs first, then the pending prepare request is cancelled with
		// cancelNoClose; requestIdOfPrepare is left set, unlike in close().
		super.cancel();

        if (requestIdOfPrepare != null) {
            ClientChannelConnection channel = getConnectionImpl().getChannel();
            try {
                channel.cancelNoClose(getQueryTimeout(), requestIdOfPrepare);
            } catch (IOException ex) {
                channel.getLogger().error(ex);
                SQLException sqlEx = new SQLException(JdbcUtil
                        .getIOExceptionMessage(ex), "", JdbcUtil
                        .getErrorCode(ex));
                sqlEx.initCause(ex);
                throw sqlEx;
            }
        }
        
    }
    
    /**
     * Sends the prepare request for this statement unless it has already
     * been sent.
     */
    private void prepareCheck() throws SQLException, IOException {
        // The prepare is sent at most once while the id is set, so the server only sees the
        // parameter types that were bound at the first prepare. Later type changes are not sent
        // again until close() clears the id.
        if (requestIdOfPrepare != null) {
            return;
        }

        ClientChannelConnection channel = getConnectionImpl().getChannel();
        // Uses whatever parameters are bound at this moment; getMetaData called before any setter
        // sends an empty type list.
        Result result = channel.prepare(getQueryTimeout(), getConnectionImpl()
                .getAutoCommit(), getSql(), getInputTypes());
        requestIdOfPrepare = result.getRequestId();
        Object[][] metaDataRows = result.getRows();
        // Without metadata rows, getMetaData falls back to the previous result set.
        if (metaDataRows != null) {
            prepareMetaData = new ResultSetMetaDataImpl(metaDataRows, logger);
        }
    }

    /**
     * Builds pairs of (parameter name or index, parameter type) for the
     * prepare request.
     */
    private Object[] getInputTypes() {
        // Two slots per parameter, e.g. indexes 1 and 2 bound as INTEGER and VARCHAR give [1,
        // INTEGER, 2, VARCHAR], in map iteration order.
        Object[] inputArr = new Object[inputValues.size() * 2];
        
        Iterator iter = inputValues.values().iterator();
        int index = 0;
        while (iter.hasNext()) {
            ParameterImpl param = (ParameterImpl) iter.next();
            // A parameter name takes precedence over the index when the ParameterImpl carries one.
            if (param.getName() != null) {
                inputArr[index++] = param.getName();
            } else {
                inputArr[index++] = param.getIndex();
            }
            inputArr[index++] = param.getType();
        }

        return inputArr;
    }

    /**
     * Builds pairs of (parameter name or index, parameter value) for the
     * execplan request.
     */
    protected Object[] getInputValues() {
        // The same pair layout as getInputTypes, but with values, so the two arrays line up entry
        // by entry.
        Object[] inputArr = new Object[inputValues.size() * 2];
        
        Iterator iter = inputValues.values().iterator();
        int index = 0;
        while (iter.hasNext()) {
            ParameterImpl param = (ParameterImpl) iter.next();
            if (param.getName() != null) {
                inputArr[index++] = param.getName();
            } else {
                inputArr[index++] = param.getIndex();
            }
            inputArr[index++] = param.getValue();
        }

        return inputArr;
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNull(" + parameterIndex + ", "
					+ sqlType + ")");
		}

		// The value is null but the declared SQL type is kept, so the server still receives the
		// type.
		setObject(parameterIndex, null, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBoolean(" + parameterIndex
					+ ", " + x + ")");
		}

		// Each primitive setter boxes its value, tags it with its java.sql.Types code and
		// delegates to the three-argument setObject.
		setObject(parameterIndex, Boolean.valueOf(x), Types.BOOLEAN);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setByte(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, Byte.valueOf(x), Types.TINYINT);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setShort(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, Short.valueOf(x), Types.SMALLINT);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setInt(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, Integer.valueOf(x), Types.INTEGER);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setLong(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, Long.valueOf(x), Types.BIGINT);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setFloat(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, Float.valueOf(x), Types.FLOAT);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setDouble(" + parameterIndex
					+ ", " + x + ")");
		}

		setObject(parameterIndex, Double.valueOf(x), Types.DOUBLE);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBigDecimal(" + parameterIndex
					+ ", " + x + ")");
		}

		setObject(parameterIndex, x, Types.NUMERIC);
	}

	public void setString(int parameterIndex, String x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setString(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.VARCHAR);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBytes(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.BINARY);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setDate(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.DATE);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setTime(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.TIME);
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setTimestamp(" + parameterIndex
					+ ", " + x + ")");
		}

		setObject(parameterIndex, x, Types.TIMESTAMP);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setAsciiStream(" + parameterIndex
					+ ", " + x + ", " + length + ")");
		}
		// Reads exactly length bytes; if the stream ends early the rest are zero bytes. new
		// String(byte[]) decodes them with the platform default charset.
		setObject(parameterIndex, new ClobImpl(new String(readBytes(x, length))), Types.CLOB);
	}

	/*
	 * Reads length bytes from the stream as big-endian two-byte characters
	 * and sets them as a CLOB.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setUnicodeStream(" + parameterIndex
					+ ", " + x + ", " + length + ")");
		}
		byte[] bytes = readBytes(x, length);
		// Each pair of bytes forms one big-endian char; for example 0x00 0x41 0x00 0x42 with
		// length 4 gives "AB".
		char[] chars = new char[length / 2];
		// With an odd length the last byte is dropped: length 5 gives two chars, because at i = 4
		// the test 5 < 5 fails.
		for (int i = 0; i + 1 < length; i += 2) {
			chars[i / 2] = (char) ((bytes[i] & 0xff) << 8 | (bytes[i + 1] & 0xff));
		}

		setObject(parameterIndex, new ClobImpl(new String(chars)), Types.CLOB);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBinaryStream(" + parameterIndex
					+ ", " + x + ", " + length + ")");
		}
		
		setObject(parameterIndex, new BlobImpl(readBytes(x, length)), Types.BLOB);
	}

	/**
	 * Reads all the bytes from the specified InputStream and returns them in
	 * a byte array.
	 */
	static byte[] readBytes(InputStream x) throws SQLException {
		// Starts with a 16000-byte buffer and reads in 2048-byte chunks, so a small stream needs
		// no growth.
		int initialCapacity = 16000;
		ByteBuffer byteBuffer = ByteBuffer.allocate(initialCapacity);
		byte[] buf = new byte[2048];
		int count = 0;
		try {
			while ((count = x.read(buf)) != -1) {
				// Grows only when a chunk does not fit. Doubling 16000 to 32000 always leaves room
				// for one 2048-byte chunk, and past Integer.MAX_VALUE / 2 the capacity jumps
				// straight to Integer.MAX_VALUE.
				if (count > byteBuffer.remaining()) {
					// grow the buffer, doubling until the limit is reached
					int newCapacity = Integer.MAX_VALUE / 2 > byteBuffer
							.capacity() ? byteBuffer.capacity() * 2
							: Integer.MAX_VALUE;
					// flip makes the bytes written so far readable, so put copies exactly those
					// into the new buffer.
					byteBuffer.flip();

					ByteBuffer newByteBuffer = ByteBuffer
							.allocate(newCapacity);
					newByteBuffer.put(byteBuffer);
					newByteBuffer.put(buf, 0, count);
					byteBuffer = newByteBuffer;
				} else {
					byteBuffer.put(buf, 0, count);
				}
			}
		} catch (Exception ex) {
			// Any exception from the stream, IOException included, is wrapped in an SQLException
			// as its cause.
			throw new SQLException(ex);
		}
		// return only the bytes actually read
		byteBuffer.flip();
		byte[] result = new byte[byteBuffer.remaining()];
		byteBuffer.get(result);
		return result;
	}

	static byte[] readBytes(InputStream x, int length) throws SQLException {

		// The result is always exactly length long, and a negative length fails at this allocation
		// with NegativeArraySizeException.
		byte[] bytes = new byte[length];

		try {
			int num, off = 0;
			// Repeats reads until length bytes have arrived or the stream ends. With length 10 and
			// a 6-byte stream, bytes 6 to 9 stay zero.
			while (length > 0 && (num = x.read(bytes, off, length)) != -1) {
				off += num;
				length -= num;
			}
			return bytes;

		} catch (IOException ex) {
			SQLException sqlEx = new SQLException(
					ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/**
	 * Reads all the chars from the specified Reader and return them in a char
	 * array.
	 * 
	 * @param x
	 *            A reader to read the chars from.
	 * @return A char array of the chars read.
	 * @throws SQLException
	 *             Thrown if reader cannot be read from.
	 */
	static char[] readChars(Reader x) throws SQLException {
		// Reads 1024-char chunks until end of input; an empty reader yields an empty array.
		StringBuilder data = new StringBuilder();
		char[] buffer = new char[1024];
		int count = 0;
		try {
			while ((count = x.read(buffer)) != -1) {
				data.append(buffer, 0, count);
			}
		} catch (Exception ex) {
			SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil
					.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
		return data.toString().toCharArray();
	}

	/**
	 * Reads length chars from the specified Reader and return them in a char
	 * array.
	 * 
	 * @param x
	 *            A reader to read the chars from.
	 * @return A char array of the chars read from the reader.
	 * @throws SQLException
	 *             Thrown if reader cannot be read from.
	 */
	static char[] readChars(Reader x, int length) throws SQLException {
		char[] chars = new char[length];
		try {
			int num, off = 0;
			while (length > 0 && (num = x.read(chars, off, length)) != -1) {
				off += num;
				length -= num;
			}
			return chars;
		} catch (IOException ex) {
			SQLException sqlEx = new SQLException(
					ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;

		}
	}

	public void clearParameters() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.clearParameters()");
		}
		// Only the bindings are dropped; requestIdOfPrepare is kept, so the next execute reuses
		// the earlier prepare.
		inputValues.clear();
	}

	public void close() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.close()");
		}
		
		// The order is base-class close, then clearing the bindings, then cancelling the prepare
		// request on the server. If that cancel throws, requestIdOfPrepare stays set.
		super.close();
		clearParameters();

		if (requestIdOfPrepare != null) {
			ClientChannelConnection channel = getConnectionImpl().getChannel();
			try {
			    channel.cancel(getQueryTimeout(), requestIdOfPrepare);
			} catch (IOException ex) {
				channel.getLogger().error(ex);
				SQLException sqlEx = new SQLException(JdbcUtil
						.getIOExceptionMessage(ex), "", JdbcUtil
						.getErrorCode(ex));
				sqlEx.initCause(ex);
				throw sqlEx;
			}
			// Cleared so that a second close does not cancel again, and a later prepareCheck would
			// send a fresh prepare.
			requestIdOfPrepare = null;
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement. setObject(" + parameterIndex
					+ ", " + x + ", " + targetSqlType + ", " + scale + ")");
		}

		unsupported("void setObject(int parameterIndex, Object x, int targetSqlType, int scale)");
		// scale is not passed on; the value is bound with targetSqlType only.
		setObject(parameterIndex, x, targetSqlType);

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setObject(" + parameterIndex + ", "
					+ x + ", " + targetSqlType + ") ");
		}

		// Keyed by the boxed index, so binding the same index twice keeps only the last value and
		// type.
		inputValues.put(Integer.valueOf(parameterIndex), new ParameterImpl(
				parameterIndex,
				targetSqlType,
				x
		));
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setObject(" + parameterIndex + ", "
					+ x + ")");
		}

		// No SQL type is given here, so ParameterImpl is built from the index and value alone.
		inputValues.put(Integer.valueOf(parameterIndex), new ParameterImpl(
				parameterIndex,
				x
		));

	}

	public boolean execute() throws SQLException {
	    
		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.execute()");
		}

		executeCheck();

		// Statements detected as callable from their SQL text go through executeCallableStatement
		// and never reach the three channel paths below.
		if (isCallableStatement(getSql())) {
			return executeCallableStatement(getSql());
		}

		ClientChannelConnection channel = getConnectionImpl().getChannel();
		try {

			if (channel.getLogger().isDebugEnabled()) {
				channel.getLogger().debug(
						"PreparedStatement: incoming sql=`" + getSql() + "`");
			}
			Result result;
			// The fast-exec driver option takes precedence. The server flag must be exactly the
			// string "true"; "true".equals also returns false when the flag is null.
			if (channel.getDriverOptions().isFastExec()) {
			    // The SQL text, the values, the fetch size and the max row count go on every call;
			    // no prepared request id is involved.
			    result = 
			        channel.execplan2(
			                getQueryTimeout(), 
			                getConnectionImpl().getAutoCommit(), 
			                getSql(), 
			                getInputValues(), 
			                getFetchSize(), 
			                getMaxRows()
			        );
			} else if ("true".equals(channel.getSupportPrepareOptimization())) {
				result = channel.execplan(getQueryTimeout(), getConnectionImpl()
						.getAutoCommit(), getSql(), getInputValues(), getMaxRows());
			} else {
				// Only this path depends on the cached request id, so getInputTypes matters only
				// here and in getMetaData.
				prepareCheck();
				result = channel.execplan(getQueryTimeout(), getConnectionImpl()
						.getAutoCommit(), requestIdOfPrepare, getInputValues(), getMaxRows());
			}

			return executeResult(result);

		} catch (IOException ex) {
		    // On failure the statement is closed, which also cancels any prepare request. An error
		    // from that close is swallowed so that the original cause is reported.
		    try {
		        close();
		    } catch (SQLException e) {
		        // ignored; the original failure is reported below
		    }
			SQLException sqlEx1 = new SQLException(JdbcUtil
					.getIOExceptionMessage(ex), "", JdbcUtil
					.getErrorCode(ex));
			sqlEx1.initCause(ex);
			SQLException sqlEx2 = new SQLException(msg("1906510",
					getSql(), ex.getMessage()),
					"", Integer.parseInt("1906510"));
			// Builds a chain: the outer 1906510 exception carries the SQL and the cause's message,
			// and wraps the converted I/O exception, which wraps the original.
			sqlEx2.initCause(sqlEx1);
			channel.getLogger().error(sqlEx2);
			throw sqlEx2;

		} catch (Exception ex) {
		    try {
		        close();
		    } catch (SQLException e) {
		        // ignored; the original failure is reported below
		    }
			SQLException sqlEx1 = new SQLException(JdbcUtil
					.getExceptionMessage(ex)
			, "", JdbcUtil.getErrorCode(ex)
			);
			sqlEx1.initCause(ex);
			SQLException sqlEx2 = new SQLException(msg("1906510",
					getSql(), ex.getMessage()),
					"", Integer.parseInt("1906510"));
			sqlEx2.initCause(sqlEx1);
			channel.getLogger().error(sqlEx2);
			throw sqlEx2;
		}
	}

	public boolean execute(String sql) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.execute(" + sql + ")");
		}

		throw new SQLException(msg("1947005", "boolean execute(String sql)"),
				"", Integer.parseInt("1947005"));
	}

	public void addBatch() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.addBatch()");
		}

		// addBatch always throws, so batched execution of this statement is not available.
		throw new SQLException(msg("1947005", "void addBatch()"), "", Integer
				.parseInt("1947005"));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setCharacterStream("
					+ parameterIndex + ", " + reader + ", " + length + ")");
		}

		setObject(parameterIndex, new ClobImpl(new String(readChars(reader, length))), Types.CLOB);

	}

	public void setRef(int i, Ref x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setRef(" + i + ", " + x + ")");
		}

		throw new SQLException(msg("1947005", "void setRef(int i, Ref x)"), "",
				Integer.parseInt("1947005"));
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBlob(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.BLOB);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setClob(" + parameterIndex + ", "
					+ x + ")");
		}

		setObject(parameterIndex, x, Types.CLOB);
	}

	public void setArray(int i, Array x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setArray(" + i + ", " + x + ")");
		}

		throw new SQLException(msg("1947005", "setArray(int i, Array x)"), "",
				Integer.parseInt("1947005"));
	}

	public ResultSetMetaData getMetaData() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.getMetaData()");
		}

		ClientChannelConnection channel = getConnectionImpl().getChannel();
		try {
			// This sends the prepare request even when execute uses the execplan2 or SQL-text
			// paths, which never read the cached id.
			prepareCheck();
		} catch (IOException ex) {
			channel.getLogger().error(ex);
			SQLException sqlEx = new SQLException(JdbcUtil
					.getIOExceptionMessage(ex), "",
					JdbcUtil.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
        if (prepareMetaData != null) {
            return prepareMetaData;
        }
		
		// fall back to the metadata of the previous result set
		ResultSet rs = getPrevResultSet();
		// No prepare metadata and no previous result set: getMetaData fails rather than returning
		// null.
		if (rs == null) {
			throw new SQLException(msg("1902523"));
		}
		return rs.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setDate(" + parameterIndex + ", "
					+ x + ", " + cal + ")");
		}

		// The connection flag decides which ResultSetImpl conversion applies to the calendar. The
		// converted value is then bound as DATE through the plain setter.
		if (getConnectionImpl().isConvertToLocalTimezone()){
			setDate(parameterIndex, ResultSetImpl.toLocalTimeZone(x, cal));
		}
		else {
		    setDate(parameterIndex, ResultSetImpl.fromSpecificTimeZone(x, cal));
		}


	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setTime(" + parameterIndex + ", "
					+ x + ", " + cal + ") ");
		}

		// The same flag-driven choice as setDate with a Calendar; the result is bound as TIME.
		if (getConnectionImpl().isConvertToLocalTimezone()){
		    setTime(parameterIndex, ResultSetImpl.toLocalTimeZone(x, cal));
		}
		else {
		    setTime(parameterIndex, ResultSetImpl.fromSpecificTimeZone(x, cal));
		}

	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setTimestamp(" + parameterIndex + ", "
					+ x + ", " + cal + ")");
		}

		// The same flag-driven choice as setDate with a Calendar; the result is bound as
		// TIMESTAMP.
		if (getConnectionImpl().isConvertToLocalTimezone()){
		    setTimestamp(parameterIndex, ResultSetImpl.toLocalTimeZone(x, cal));
		}
		else {
		    setTimestamp(parameterIndex, ResultSetImpl.fromSpecificTimeZone(x, cal));
		}

	}

	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNull(" + paramIndex + ", "
					+ sqlType + ", " + typeName + ") ");
		}

		unsupported("void setNull(int paramIndex, int sqlType, String typeName)");
		// typeName is not passed on; the null is bound with sqlType alone.
		setObject(paramIndex, null, sqlType);

	}

	public void setURL(int parameterIndex, URL x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setURL(" + parameterIndex + ", "
					+ x + ")");
		}

		throw new SQLException(msg("1947005",
				"void setURL(int parameterIndex, URL x)"), "", Integer
				.parseInt("1947005"));
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.getParameterMetaData()");
		}

		// Cached after the first successful call, so later calls send no request.
		if (parameterMetaData != null) {
			return parameterMetaData;
		}

		ClientChannelConnection channel = getConnectionImpl().getChannel();
		try {

			// Asks the server about the SQL text directly; this neither uses nor creates the
			// prepare request id.
			Result result = channel.getparametermetadata(getQueryTimeout(),
					getConnectionImpl().getAutoCommit(), getSql());
			parameterMetaData = new ParameterMetaDataImpl(result.getRows());
			return parameterMetaData;

		} catch (IOException ex) {
			channel.getLogger().error(ex);
			SQLException sqlEx = new SQLException(JdbcUtil
					.getIOExceptionMessage(ex), "", JdbcUtil
					.getErrorCode(ex));
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	// ---------- Additional ----------

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("PreparedStatement.unwrap("
					+ iface.getCanonicalName() + ")");

		try {
			// The cast succeeds for any type this object is an instance of; a failed cast becomes
			// the 1900119 SQLException.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException(
					msg("1900119", iface.getCanonicalName()),
					"",
					Integer.parseInt("1900119")
			);
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.isWrapperFor("
					+ iface.getCanonicalName() + ")");
		}
		return iface.isInstance(this);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setRowId(" + parameterIndex + ", "
					+ x + ")");
		}

		throw new SQLException(msg("1947005", "void setRowId(int, RowId)"),
				"", Integer.parseInt("1947005"));
	}

	public void setNString(int parameterIndex, String value)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNString(" + parameterIndex
					+ ", " + value + ")");
		}
		throw new SQLException(msg("1947005", "void setNString(int, String)"),
				"", Integer.parseInt("1947005"));
	}

	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNCharacterStream("
					+ parameterIndex + ", " + value.toString() + ", " + length
					+ ")");
		}
		throw new SQLException(msg("1947005",
				"void setNCharacterStream(int, Reader, long)"), "", Integer
				.parseInt("1947005"));
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNClob(" + parameterIndex + ", "
					+ value.toString() + ")");
		}
		throw new SQLException(msg("1947005", "void setNClob(int, NClob)"), "",
				Integer.parseInt("1947005"));
	}

	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setClob(" + parameterIndex + ", "
					+ reader + ", " + length + ")");
		}
		// A null reader binds a ClobImpl holding null, typed CLOB. This check comes before the
		// length and closed checks, so it also works on a closed statement.
		if (reader == null) {
			setClob(parameterIndex, new ClobImpl(null));
			return;
		}
		if (length < 0) {
			throw new SQLException("The length is less than zero.", "",
					Integer.parseInt("1902524"));
		}

		if (isClosed()) {
			throw new SQLException(msg("1902511"), "", Integer
					.parseInt("1902511"));
		}
		char[] data = readChars(reader, (int) length);
		ClobImpl clob = new ClobImpl(new String(data));
		setClob(parameterIndex, clob);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBlob(" + parameterIndex + ", "
					+ inputStream + ", " + length + ")");
		}
		// Mirrors setClob: a null stream binds a BlobImpl holding null before any length or closed
		// check.
		if (inputStream == null) {
			setBlob(parameterIndex, new BlobImpl(null));
			return;
		}

		if (length < 0) {
			throw new SQLException("The length is less than zero.", "",
					Integer.parseInt("1902524"));
		}

		if (isClosed()) {
			throw new SQLException(msg("1902511"), "", Integer
					.parseInt("1902511"));
		}
		// Reads exactly length bytes, zero-padded if the stream ends early, and binds them as a
		// BLOB through setBlob.
		byte[] result = readBytes(inputStream, (int) length);
		BlobImpl blob = new BlobImpl(result);
		setBlob(parameterIndex, blob);
	}

	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNClob(" + parameterIndex + ", "
					+ reader.toString() + ", " + length + ")");
		}
		throw new SQLException(msg("1947005",
				"void setNClob(int, Reader, long)"), "", Integer
				.parseInt("1947005"));
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setSQLXML(" + parameterIndex + ", "
					+ xmlObject.getString() + ")");
		}
		throw new SQLException(msg("1947005", "void setSQLXML(int, SQLXML)"),
				"", Integer.parseInt("1947005"));
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setAsciiStream(" + parameterIndex
					+ ", " + x + ", " + length + ")");
		}
		// The same as the int-length overload once length is narrowed to int; no length or closed
		// check is made here.
		setObject(parameterIndex, new ClobImpl(new String(readBytes(x, (int) length))), Types.CLOB);

	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBinaryStream(" + parameterIndex
					+ ", " + x + ", " + length + ")");
		}
		// Reads exactly (int) length bytes, zero-padded if the stream ends early, and binds them
		// as a BLOB.
		setObject(parameterIndex, new BlobImpl(readBytes(x, (int) length)), Types.BLOB);

	}

	public void setCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setCharacterStream("
					+ parameterIndex + ", " + value.toString() + ", " + length
					+ ")");
		}
		setObject(parameterIndex, new ClobImpl(new String(readChars(value, (int) length))), Types.CLOB);

	}

	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setAsciiStream(" + parameterIndex
					+ ", " + x + ")");
		}
		// Reads the stream to its end and decodes the bytes with the platform default charset.
		setObject(parameterIndex, new ClobImpl(new String(readBytes(x))), Types.CLOB);

	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBinaryStream(" + parameterIndex
					+ ", " + x + ")");
		}
		// The whole stream is buffered by the growing-buffer readBytes before it is bound as a
		// BLOB.
		setObject(parameterIndex, new BlobImpl(readBytes(x)), Types.BLOB);

	}

	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setCharacterStream("
					+ parameterIndex + ", " + reader.toString() + ")");
		}
		// The whole reader is buffered in memory before it is bound as a CLOB.
		setObject(parameterIndex, new ClobImpl(new String(readChars(reader))), Types.CLOB);

	}

	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNCharacterStream("
					+ parameterIndex + ", " + value.toString() + ")");
		}
		throw new SQLException(msg("1947005",
				"void setNCharacterStream(int, Reader)"), "", Integer
				.parseInt("1947005"));
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setClob(" + parameterIndex + ", "
					+ reader + ")");
		}

		if (reader == null) {
			setClob(parameterIndex, new ClobImpl(null));
			return;
		}
		// The closed check runs only after the null check, the same order as in setClob with a
		// length.
		if (isClosed()) {
			throw new SQLException(msg("1902511"), "", Integer
					.parseInt("1902511"));
		}
		// Reads until the reader ends; no length limit applies.
		setObject(parameterIndex, new ClobImpl(new String(readChars(reader))), Types.CLOB);

	}

	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setBlob(" + parameterIndex + ", "
					+ inputStream + ")");
		}

		if (inputStream == null) {
			setBlob(parameterIndex, new BlobImpl(null));
			return;
		}
		if (isClosed()) {
			throw new SQLException(msg("1902511"), "", Integer
					.parseInt("1902511"));
		}
		// Reads until the stream ends, then binds the bytes as a BLOB; this matches
		// setBinaryStream without a length, apart from the null and closed checks above.
		setObject(parameterIndex, new BlobImpl(readBytes(inputStream)), Types.BLOB);

	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {

		if (logger.isDebugEnabled()) {
			logger.debug("PreparedStatement.setNClob(" + parameterIndex + ", "
					+ reader.toString() + ")");
		}
		throw new SQLException(msg("1947005", "void setNClob(int, Reader)"), "",
				Integer.parseInt("1947005"));
	}
}
