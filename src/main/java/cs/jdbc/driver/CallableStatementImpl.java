package cs.jdbc.driver;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;
import cs.jdbc.driver.protocol.TimestampImpl;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This CallableStatement is built on PreparedStatementImpl. Output registrations are held in
 * outputTypes, keyed by Integer index or String name. Named input values go into the inherited
 * inputValues map, keyed by name. All output reads pass through getObject, the only place wasNull
 * changes. Features without support either throw a SQLException with key 1947005 or call
 * unsupported and then continue with the basic form, dropping extra arguments such as scale,
 * typeName or a type map.
 */
class CallableStatementImpl extends PreparedStatementImpl
implements
CallableStatement    
,JdbcMessageKeys
{    
    // The map of output parameter types 
    private HashMap outputTypes = new HashMap();
    // Was the value NULL last read?
    private boolean wasNull;
    
    /**
     * Construct
     */
    CallableStatementImpl(CompositeConnection connection, ClientChannelConnection channel, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // The constructor adds nothing of its own. outputTypes starts empty, and wasNull stays
        // false until the first read.
        super(connection,channel,sql,resultSetType,resultSetConcurrency,resultSetHoldability);
    }
    
    /**
     *  Get the output parameters as alternating entries of
     *  parameter name (or index) and SQL type.
     */
    protected Object[] getOutputTypes()
    {
        // Each registration takes two slots, the name or index followed by the SQL type. Example:
        // registerOutParameter(1, Types.INTEGER) and registerOutParameter("p", Types.VARCHAR) give
        // a four-element array such as {index, Types.INTEGER, "p", Types.VARCHAR}. Pair order
        // follows HashMap iteration, not registration order, but each pair stays adjacent. An
        // empty map gives an empty array.
        Object[] outputArr = new Object[outputTypes.size()*2];
        // Only the values are iterated. What is emitted comes from each ParameterImpl, not from
        // the map key.
        Iterator iter = outputTypes.values().iterator();
        int index = 0;
        while (iter.hasNext())
        {
            ParameterImpl param = (ParameterImpl)iter.next();
            // A name wins over an index when the entry has one. Registrations by name and by index
            // use different map keys, so the same procedure parameter registered both ways appears
            // twice.
            if (param.getName()!=null)
            {
                outputArr[index++] = param.getName();
            }
            else
            {
                outputArr[index++] = param.getIndex();
            }
            outputArr[index++] = param.getType();
        }
        return outputArr;
    }

    /**
     * Clear all parameters  
     *                              
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void clearParameters() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.clearParameters()");
        }
        // The superclass clears the inputs first. If it throws, the output registrations stay in
        // place.
        super.clearParameters();
        // Output registrations are dropped along with the inputs. registerOutParameter has to be
        // called again afterwards, and until then getOutputTypes returns an empty array.
        outputTypes.clear();
    }

    /**
     * Register the parameter as output.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @param sqlType               The SQL type as defined in java.sql.Types.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.registerOutParameter(" + parameterIndex + ", " + sqlType + ")");
        }
        // The int index is boxed to an Integer key. Registering the same index again replaces the
        // earlier type. An Integer key never collides with a String key from the named overload.
        outputTypes.put(parameterIndex, new ParameterImpl(parameterIndex, sqlType));
    }
    
    /**
     * Registers the designated parameter to the given JDBC type for use as an output parameter.
     * The scale is not supported.
     *                              
     * @param parameterIndex        1-based parameter index.
     * @param sqlType               SQL type code defined in java.sql.Types or a 
     *                              vendor-specific type code for SQL type 
     *                              specific to this database.
     * @param scale                 a scale value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.registerOutParameter("+parameterIndex+", "+sqlType+", "+scale+")");
        }
        unsupported("void registerOutParameter(int parameterIndex, int sqlType, int scale)");
        // Once unsupported returns, the registration goes ahead with the plain type, and the scale
        // is not kept anywhere.
        registerOutParameter(parameterIndex,sqlType);
    }

    /**
     * Was last output value NULL?  
     *                              
     * @return                      True if the value was NULL, otherwise false.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public boolean wasNull() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.wasNull()");
        }
        // This reports the last value read by getObject, which is false before any read. Getters
        // that throw without reading leave it unchanged.
        return wasNull;
    }
    
    /**
     * Get output parameter as a String.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The return value as String.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public String getString(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getString("+parameterIndex+")");
        }
        // All index-based typed getters read through getObject(int), so each sets wasNull and
        // applies the timestamp mapping before the ResultSetImpl conversion.
        return ResultSetImpl.getString(getObject(parameterIndex));
    }
    
    /**
     * Returns the value of a parameter as a boolean in the Java 
     * programming language.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      BOOLEAN parameter
     */
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBoolean("+parameterIndex+")");
        }
        return ResultSetImpl.getBoolean(getObject(parameterIndex));
    }

    /**
     * Get output parameter as a byte.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as byte.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public byte getByte(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getByte("+parameterIndex+")");
        }
        return ResultSetImpl.getByte(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a short.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as short.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public short getShort(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getShort("+parameterIndex+")");
        }
        return ResultSetImpl.getShort(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as an int.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as int.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public int getInt(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getInt("+parameterIndex+")");
        }
        return ResultSetImpl.getInt(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a long.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as long.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public long getLong(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getLong("+parameterIndex+")");
        }
        return ResultSetImpl.getLong(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a float.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as float.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public float getFloat(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getFloat("+parameterIndex+")");
        }
        return ResultSetImpl.getFloat(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a double.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as double.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public double getDouble(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getDouble("+parameterIndex+")");
        }
        return ResultSetImpl.getDouble(getObject(parameterIndex));
    }
    
    /**
     * Gets the value of the designated parameter as a java.math.BigDecimal.
     * The scale is not supported.
     *                              
     * @param parameterIndex        1-based parameter index.
     * @param scale                 The number of fractional digits.
     * @return                      the parameter converted to BigDecimal
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBigDecimal("+parameterIndex+", "+scale+")");
        }
        unsupported("BigDecimal getBigDecimal(int parameterIndex, int scale)");
        // The scale is not applied. The value is exactly what the one-argument getter returns.
        return getBigDecimal(parameterIndex);
    }
    
    /**
     * Gets the bytes of a parameter which is a BINARY sql-type.
     *                              
     * @param parameterIndex        1-based parameter index.
     * @return                      the parameter as a byte array
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBytes("+parameterIndex+")");
        }
        return ResultSetImpl.getBytes(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a java.sql.Date.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as java.sql.Date.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Date getDate(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getDate("+parameterIndex+")");
        }
        return ResultSetImpl.getDate(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a java.sql.Time.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as java.sql.Time.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Time getTime(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTime("+parameterIndex+")");
        }
        return ResultSetImpl.getTime(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a java.sql.Timestamp.
     *                              
     * @param parameterIndex        The index of the parameter, starting at 1.
     * @return                      The return value as java.sql.Timestamp.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTimestamp("+parameterIndex+")");
        }
        return ResultSetImpl.getTimestamp(getObject(parameterIndex));
    }
    
    /**
     * Get output parameter as a java.lang.Object.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The return value as java.lang.Object.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getObject("+parameterIndex+")");
        }
        
        // The value is looked up by the int index. Named and indexed lookups go to the same
        // inherited lookup, with different key types.
        Object obj = getObjectFromMap(parameterIndex);
        
        //If enableCISTimestamp is enabled on the connection,
        //map timestamp values to the TimestampImpl type.
        if(getConnectionImpl().isEnableCISTimestamp() && obj instanceof Timestamp)
        {
        	// Timestamp.getTime() yields whole milliseconds, so nanoseconds below one millisecond
        	// are not passed to the TimestampImpl. A null value never enters this branch, so the
        	// mapping cannot change what wasNull sees.
        	obj = new TimestampImpl(((Timestamp)obj).getTime());
        }
        
        // wasNull is recomputed on every read, including the reads the typed getters and the
        // calendar getters make. It always describes the latest read that got this far. Getters
        // that throw for unsupported types never reach this line, so they leave the previous value
        // in place.
        wasNull = (obj==null);
        
        if (logger.isDebugEnabled())
        {
            logger.debug("  object="+obj);
        }
        return obj;
    }

    /**
     * Get output parameter as a BigDecimal.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBigDecimal("+parameterIndex+")");
        }
        return ResultSetImpl.getBigDecimal(getObject(parameterIndex));
    }
    
    /**
     * Get the value of a parameter as an Object. Type maps are not
     * supported; the map is ignored.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @param map                   a java.util.Map object that specifies the
     *                              mapping of SQL type names to Java objects.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Object getObject(int parameterIndex,Map map) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getObject("+parameterIndex+", "+map+")");
        }
        
        unsupported("Object getObject(int parameterIndex, Map map)");
        // The map is ignored once unsupported returns, and the plain read, with its wasNull
        // update, decides the result.
        return getObject(parameterIndex);
    }
    
    /**
     * Getting a REF parameter is not supported; this method throws a SQLException.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The REF value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Ref getRef (int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getRef("+parameterIndex+")");
        }
        
        // All unsupported-feature errors share message key 1947005, with the method signature as
        // the message argument. They carry an empty SQLState and the same number as vendor code.
        // This getter never touches wasNull.
        throw new SQLException(msg("1947005", "Ref getRef(int parameterIndex)"), "", Integer.parseInt("1947005"));
    }
    /**
     * Gets a BLOB parameter as a java.sql.Blob object in the Java programming language.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      a java.sql.Blob object with the parameter converted to Blob
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Blob getBlob (int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBlob("+parameterIndex+")");
        }
        return ResultSetImpl.getBlob(getObject(parameterIndex));
    }
    /**
     * Get a CLOB parameter.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The return value as java.sql.Clob
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Clob getClob (int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getClob("+parameterIndex+")");
        }
        return ResultSetImpl.getClob(getObject(parameterIndex));
    }
    
    /**
     * Getting an ARRAY parameter is not supported; this method throws a SQLException.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @return                      The return value as java.sql.Array
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Array getArray (int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getArray("+parameterIndex+")");
        }
        
        throw new SQLException(msg("1947005", "Array getArray(int parameterIndex)"), "", Integer.parseInt("1947005") );
    }
    
    /**
     * Get a java.sql.Date parameter using a Calendar to assist with the 
     * generation of the date in the correct time zone..
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @param cal                   The java.util.Calendar object.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Date getDate (int parameterIndex, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getDate("+parameterIndex+", "+cal+")");
        }
        // The index-based calendar getters go through getDate(int), so wasNull and the plain
        // getter's debug line both apply. The flag only picks which ResultSetImpl conversion
        // receives the Calendar.
        if (isConvertToLocalTimezone())  
            return ResultSetImpl.toCalendarTimeZone( getDate(parameterIndex),cal ); 
        else
            return ResultSetImpl.toSpecificTimeZone( getDate(parameterIndex),cal );                
    }
    
    /**
     * Get a java.sql.Time parameter using a Calendar to assist with the 
     * generation of the time in the correct time zone..
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @param cal                   The java.util.Calendar object.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Time getTime (int parameterIndex, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTime("+parameterIndex+", "+cal+")");
        }
        // This reads through getTime(int), which sets wasNull before the Calendar conversion is
        // chosen.
        if (isConvertToLocalTimezone())  
            return ResultSetImpl.toCalendarTimeZone( getTime(parameterIndex),cal ); 
        else
            return ResultSetImpl.toSpecificTimeZone( getTime(parameterIndex),cal );                
    }
    
    /**
     * Get a java.sql.Timestamp parameter using a Calendar to assist with the 
     * generation of the timestamp in the correct time zone..
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @param cal                   The java.util.Calendar object.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Timestamp getTimestamp (int parameterIndex, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTimestamp("+parameterIndex+", "+cal+")");
        }
        // This reads through getTimestamp(int), so the timestamp mapping in getObject happens
        // before the Calendar conversion.
        if (isConvertToLocalTimezone())  
            return ResultSetImpl.toCalendarTimeZone( getTimestamp(parameterIndex),cal ); 
        else
            return ResultSetImpl.toSpecificTimeZone( getTimestamp(parameterIndex),cal );                
    }
    
    /**
     * Register the designated parameter as an output parameter.
     *                              
     * @param parameterIndex        The index of the parameter, starting at one.
     * @param sqlType               The SQL type
     * @param typeName              The fully-qualified name of a UDT.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter (int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement. registerOutParameter("+parameterIndex+", "+sqlType+", "+typeName+")");
        }
        unsupported("void registerOutParameter(int parameterIndex, int sqlType, String typeName)");
        // The type name is dropped. Only the index and sqlType are registered, exactly as in the
        // two-argument form.
        registerOutParameter(parameterIndex,sqlType);
    }
    
    /**
     * Register the designated parameter as an output parameter.
     *                              
     * @param parameterName         The name of the parameter.
     * @param sqlType               The SQL type
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.registerOutParameter("+parameterName+", "+sqlType+")");
        }
        // This is keyed by the name string, and a later registration under the same name replaces
        // the earlier one. It lives alongside any index-keyed entry rather than replacing it.
        outputTypes.put(parameterName, new ParameterImpl(parameterName, sqlType));
    }
    
    /**
     * Register the designated parameter as an output parameter.
     *                              
     * @param parameterName         The name of the parameter.
     * @param sqlType               The SQL type
     * @param scale                 a scale value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement. registerOutParameter("+parameterName+", "+sqlType+", "+scale+")");
        }
        unsupported("void registerOutParameter(String parameterName, int sqlType, int scale)");
        // The scale is dropped, and the name is registered with sqlType only.
        registerOutParameter(parameterName, sqlType);
    }
    
    /**
     * Register the designated parameter as an output parameter.
     *                              
     * @param parameterName         The name of the parameter.
     * @param sqlType               The SQL type
     * @param typeName              The fully-qualified name of a UDT.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement. registerOutParameter("+parameterName+", "+sqlType+", "+typeName+")");
        }
        unsupported("void registerOutParameter(String parameterName, int sqlType, String typeName)");
        // The type name is dropped, and the name is registered with sqlType only.
        registerOutParameter(parameterName, sqlType);
    }
    
    /**
     * Getting a URL parameter is not supported; this method throws a SQLException.
     * @param parameterIndex        The parameter index, starting at one.
     * @return                      the java.net.URL object stored as an output parameter
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public URL getURL(int parameterIndex) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getURL("+parameterIndex+")");
        }
        
        throw new SQLException(msg("1947005", "URL getURL(int parameterIndex)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting a URL parameter is not supported; this method throws a SQLException.
     * 
     * @param parameterName         The name of the parameter.
     * @param x                     the java.net.URL object to be set
     * @exception java.sql.SQLException always
     */
    public void setURL(String parameterName, URL x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setURL("+parameterName+", "+x+")");
        }
        
        throw new SQLException(msg("1947005", "void setURL(String parameterName, URL x)"), "", Integer.parseInt("1947005") );
    }
    
    /**
     * Gives a java null value to the input parameter.
     * @param parameterName         The name of the parameter.
     * @param sqlType               a value from java.sql.Types.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setNull("+parameterName+", "+sqlType+")");
        }
        
        // A null value is stored together with the caller's SQL type, so the entry still carries
        // the type even though it has no value.
        setObject(parameterName, null, sqlType);
    }
    
    /**
     * Sets a boolean input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The boolean value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setBoolean("+parameterName+", "+x+")");
        }
        
        // The boolean is boxed and tagged Types.BOOLEAN. A boolean can never be null, so this
        // never stores a NULL.
        setObject(parameterName, Boolean.valueOf(x), Types.BOOLEAN);
    }
    
    /**
     * Sets a byte input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The byte value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setByte(String parameterName, byte x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setByte("+parameterName+", "+x+")");
        }
        // Bytes are tagged TINYINT, and the sign of the Java byte is kept in the boxed value.
        setObject(parameterName, Byte.valueOf(x), Types.TINYINT);
    }
    
    /**
     * Sets an short input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The short value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setShort(String parameterName, short x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setShort("+parameterName+", "+x+")");
        }
        setObject(parameterName, Short.valueOf(x), Types.SMALLINT);    
    }
    
    /**
     * Sets an int input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The int value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setInt(String parameterName, int x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setInt("+parameterName+", "+x+")");
        }
        setObject(parameterName, Integer.valueOf(x), Types.INTEGER);    
    }
    
    /**
     * Sets an long input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The long value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setLong(String parameterName, long x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setLong("+parameterName+", "+x+")");
        }
        setObject(parameterName, Long.valueOf(x), Types.BIGINT);    
    }
    
    /**
     * Sets an float input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The float value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setFloat(String parameterName, float x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setFloat("+parameterName+", "+x+")");
        }
        // A float is tagged Types.FLOAT, not Types.REAL, and the boxed Float keeps its single
        // precision.
        setObject(parameterName, Float.valueOf(x), Types.FLOAT);    
    }
    
    /**
     * Sets an double input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The double value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setDouble(String parameterName, double x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setDouble("+parameterName+", "+x+")");
        }
        setObject(parameterName, Double.valueOf(x), Types.DOUBLE);    
    }
    
    /**
     * Sets a java.math.BigDecimal input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.math.BigDecimal value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setBigDecimal("+parameterName+", "+x+")");
        }
        // A null BigDecimal is stored as a null value tagged NUMERIC, the same entry setNull would
        // make with that type.
        setObject(parameterName, x, Types.NUMERIC);    
    }
    
    /**
     * Sets a String input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The String value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setString(String parameterName, String x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setString("+parameterName+", "+x+")");
        }
        // A null String is stored tagged VARCHAR, the same as setNull with Types.VARCHAR.
        setObject(parameterName, x, Types.VARCHAR);    
    }
    
    /**
     * Sets a byte[] input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The byte[] value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setBytes("+parameterName+", "+x+")");
        }
        // Byte arrays are tagged BINARY whatever their length. A null array stores a null value.
        setObject(parameterName, x, Types.BINARY);        
    }
    
    /**
     * Sets a java.sql.Date input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Date value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setDate(String parameterName, Date x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setDate("+parameterName+", "+x+")");
        }
        setObject(parameterName, x, Types.DATE);        
    }
    
    /**
     * Sets a java.sql.Time input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Time value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setTime(String parameterName, Time x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setTime("+parameterName+", "+x+") ");
        }
        setObject(parameterName, x, Types.TIME);
    }
    
    /**
     * Sets a java.sql.Timestamp input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Timestamp value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setTimestamp("+parameterName+", "+x+")");
        }
        setObject(parameterName, x, Types.TIMESTAMP);         
    }
    
    /**
     * Sets a InputStream input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The InputStream value.
     * @param length                The number of bytes to read from the stream.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setAsciiStream("+parameterName+", "+x+", "+length+")");
        }
        // new String(byte[]) decodes with the platform default charset, not with ASCII as such.
        // The resulting text is stored as a CLOB, not as a stream.
        setObject(parameterName, new ClobImpl(new String(readBytes(x, length))), Types.CLOB);  
    }
       
    /**
     * Sets a java.io.InputStream input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.io.InputStream value.
     * @param length                The number of bytes in the stream.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setBinaryStream("+parameterName+", "+x+", "+length+")");
        }
        // The stream is read into a byte array before the BlobImpl is built, so the stored value
        // does not depend on the stream afterwards.
        setObject(parameterName, new BlobImpl(readBytes(x, length)), Types.BLOB);      
    }
    
    /**
     * Sets a java.io.Reader input parameter to the given value.
     *                              
     * @param parameterName         The name of the parameter.
     * @param reader                The java.io.Reader value.
     * @param length                The number of characters in the stream.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException 
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement. setCharacterStream("+parameterName+", "+reader+", "+length+")");
        }
        // The characters read are copied into a String, and the result is tagged CLOB like the
        // ascii variant.
        setObject(parameterName, new ClobImpl(new String(readChars(reader, length))), Types.CLOB);      
    }
    
    /**
     * Set the value of a parameter using an object. The second argument must 
     * be an object type; for integral values, the java.lang equivalent classes 
     * must be used; for example for an integer use the object Integer.
     * The scale is not supported.
     *                              
     * @param parameterName         The name of parameter
     * @param x                     The value to set
     * @param targetSqlType         The SQL type to be sent to the database.
     * @param scale                 The number of digits after the decimal point
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setObject("+parameterName+", "+x+", "+targetSqlType+", " +scale+")");
        }
        unsupported("setObject(String parameterName, Object x, int targetSqlType, int scale)");
        // Once unsupported returns, the value is stored with targetSqlType, and the scale is
        // dropped.
        setObject(parameterName, x, targetSqlType);          
    }
    
    /**
     * Set the value of a parameter using an object. The second argument must 
     * be an object type; for integral values, the java.lang equivalent classes 
     * must be used; for example for an integer use the object Integer.
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The value to set
     * @param targetSqlType         The SQL type to be sent to the database.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setObject("+parameterName+", "+x+", "+targetSqlType+") ");
        }
        //
        // Store the parameter
        //
        inputValues.put(parameterName, new ParameterImpl(parameterName, targetSqlType, x));
    }
    
    /**
     * Set the value of a parameter using an object.
     *                              
     * @param parameterName         The name of parameter
     * @param x                     The value to set
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setObject(String parameterName, Object x) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setObject("+parameterName+", "+x+")");
        }        
        // No SQL type is given here. ParameterImpl receives only the name and the value, unlike
        // the three-argument form.
        inputValues.put(parameterName, new ParameterImpl(parameterName,x));
    }
    
    /**
     * Sets a java.sql.Date input parameter to the given value using a Calendar
     * to assist with the generation of the date in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Date value.
     * @param cal                   The instance of Calendar to use to 
     *                              construct the date.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setDate("+parameterName+", "+x+", "+cal+")");
        }
        //
        // Convert date to desired time zone as derived from the Calendar
        //
        if(getConnectionImpl().isConvertToLocalTimezone())
            setDate(parameterName,ResultSetImpl.toLocalTimeZone( x,cal) ); 
        else    
            setDate(parameterName,ResultSetImpl.fromSpecificTimeZone( x,cal) );         
    }
    
    /**
     * Sets a java.sql.Time input parameter to the given value using a Calendar
     * to assist with the generation of the time in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Time value.
     * @param cal                   The instance of Calendar to use to 
     *                              construct the time.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setTime("+parameterName+", "+x+", "+cal+")");
        }
        //
        // Convert time to desired time zone as derived from the Calendar
        //
        if(getConnectionImpl().isConvertToLocalTimezone())
            setTime(parameterName, ResultSetImpl.toLocalTimeZone( x,cal) ); 
        else
            setTime(parameterName, ResultSetImpl.fromSpecificTimeZone( x,cal) );
    }
    
    /**
     * Sets a java.sql.Timestamp input parameter to the given value using a Calendar
     * to assist with the generation of the timestamp in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param x                     The java.sql.Timestamp value.
     * @param cal                   The instance of Calendar to use to 
     *                              construct the timestamp.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setTimestamp(String parameterName, Timestamp x,Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.setTimestamp("+parameterName+", "+x+", "+cal+")");
        }
        //
        // Convert time to desired time zone as derived from the Calendar
        //
        if(getConnectionImpl().isConvertToLocalTimezone())
            setTimestamp(parameterName, ResultSetImpl.toLocalTimeZone( x,cal) ); 
        else
            setTimestamp(parameterName, ResultSetImpl.fromSpecificTimeZone( x,cal) );
    }
    
    /**
     * Sets the designated parameter to SQL NULL.  This version of setNull should
     * be used for user-defined types and REF type parameters.  Examples
     * of user-defined types include:  STRUCT, DISTINCT, JAVA_OBJECT, and 
     * named array types.
     *                              
     * @param parameterName         The name of the parameter.
     * @param sqlType               a value from java.sql.Types  
     * @param typeName              the fully-qualified name of 
     *                              an SQL user-defined type.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public void setNull(String parameterName, int sqlType, java.lang.String typeName) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNull("+parameterName+", "+sqlType+", "+typeName+")");
        }
        unsupported("void setNull(String parameterName, int sqlType, String typeName)");
        // The type name is dropped once unsupported returns. What is stored is a null value with
        // sqlType only.
        setNull(parameterName, sqlType);
    }
        

    /**
     * Get parameter as a String.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as String.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public String getString(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getString("+parameterName+")");
        }
        // All name-based typed getters read through getObject(String), so they share its wasNull
        // update and timestamp mapping.
        return ResultSetImpl.getString(getObject(parameterName));        
    }
    
    /**
     * Get parameter as a boolean.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as boolean.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public boolean getBoolean(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBoolean("+parameterName+")");
        }
        return ResultSetImpl.getBoolean(getObject(parameterName));
    }
    
    /**
     * Get parameter as a byte.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as byte.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public byte getByte(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getByte("+parameterName+")");
        }
        return ResultSetImpl.getByte(getObject(parameterName));
    }
    
    /**
     * Get parameter as a short.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as short.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public short getShort(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getShort("+parameterName+")");
        }
        return ResultSetImpl.getShort(getObject(parameterName));
    }
    
    /**
     * Get parameter as an int.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as int.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public int getInt(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getInt("+parameterName+")");
        }
        return ResultSetImpl.getInt(getObject(parameterName));
    }
    
    /**
     * Get parameter as a long.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as long.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public long getLong(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getLong("+parameterName+")");
        }
        return ResultSetImpl.getLong(getObject(parameterName));
    }
    
    /**
     * Get parameter as a float.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as float.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public float getFloat(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getFloat("+parameterName+")");
        }
        return ResultSetImpl.getFloat(getObject(parameterName));
    }
    
    /**
     * Get parameter as a double.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as double.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public double getDouble(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getDouble("+parameterName+")");
        }
        return ResultSetImpl.getDouble(getObject(parameterName));
    }
            
    /**
     * Gets the bytes of a parameter which is a BINARY sql-type.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      the parameter as a byte array
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public byte[] getBytes(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBytes("+parameterName+")");
        }
        return ResultSetImpl.getBytes(getObject(parameterName));
    }
    
    /**
     * Get parameter as a java.sql.Date.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as java.sql.Date.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Date getDate(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getDate("+parameterName+")");
        }
        return ResultSetImpl.getDate(getObject(parameterName));
    }
    
    /**
     * Get parameter as a java.sql.Time.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as java.sql.Time.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Time getTime(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getTime("+parameterName+")");
        }
        return ResultSetImpl.getTime(getObject(parameterName));
    }
    
    /**
     * Get parameter as a java.sql.Timestamp.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as java.sql.Timestamp.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTimestamp("+parameterName+")");
        }
        return ResultSetImpl.getTimestamp(getObject(parameterName));
    }
    
    /**
     * Get parameter as a java.lang.Object.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as java.lang.Object.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Object getObject(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getObject("+parameterName+")");
        }
        
        // The value is looked up by name string. A parameter registered only by index is not found
        // here by its name.
        Object obj = getObjectFromMap(parameterName);
        
        //If enableCISTimestamp is enabled on the connection,
        //map timestamp values to the TimestampImpl type.
        if(getConnectionImpl().isEnableCISTimestamp() && obj instanceof Timestamp)
        {
        	// Only the millisecond value carries over into TimestampImpl, the same as in the
        	// index-based getter.
        	obj = new TimestampImpl(((Timestamp)obj).getTime());
        }
        
        // The same rule as the index-based read applies: wasNull follows whichever read, by name
        // or by index, happened last.
        wasNull = (obj==null);
        
        if (logger.isDebugEnabled())
        {
            logger.debug("  object="+obj);
        }
        return obj;
    }

    /**
     * Get parameter as a java.math.BigDecimal.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The return value as java.math.BigDecimal.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getBigDecimal("+parameterName+")");
        }
        return ResultSetImpl.getBigDecimal(getObject(parameterName));
    }
    /**
     * Get the value of a parameter as an Object. Type maps are not
     * supported; the map is ignored.
     *                              
     * @param parameterName         The name of the parameter.
     * @param map                   a java.util.Map object that specifies the
     *                              mapping of SQL type names to Java objects.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Object getObject(String parameterName,Map map) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getObject("+parameterName+", "+map+")");
        }        
        unsupported("Object getObject(String parameterName, Map map)");
        // The map is ignored here as in the index form. The result is the plain untyped read.
        return getObject(parameterName);
    }
    /**
     * Getting a REF parameter is not supported; this method throws a SQLException.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The REF value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Ref getRef(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getRef("+parameterName+")");
        }
        throw new SQLException(msg("1947005", "Ref getRef(String parameterName)"), "", Integer.parseInt("1947005") );     
    }
    
    /**
     * Get a BLOB parameter.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The Blob value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Blob getBlob(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getBlob("+parameterName+")");
        }
        return ResultSetImpl.getBlob(getObject(parameterName));
    }
    
    /**
     * Get a CLOB parameter.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The Clob value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Clob getClob(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getClob("+parameterName+")");
        }
        return ResultSetImpl.getClob(getObject(parameterName));
    }        
    
    /**
     * Getting an ARRAY parameter is not supported; this method throws a SQLException.
     *                              
     * @param parameterName         The name of the parameter.
     * @return                      The array value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Array getArray (String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getArray("+parameterName+")");
        }
        
        throw new SQLException(msg("1947005", "Array getArray(String parameterName)"), "", Integer.parseInt("1947005"));
    
    }
    
    /**
     * Get a java.sql.Date parameter using a Calendar to assist with the 
     * generation of the date in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param cal                   The Calendar object to construct the date.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Date getDate(String parameterName,Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getDate("+parameterName+", "+cal+")");
        }
        // This reads through getObject and ResultSetImpl directly rather than getDate(String). The
        // value is the same, without the plain getter's debug line.
        if (isConvertToLocalTimezone()) 
            return ResultSetImpl.toCalendarTimeZone( ResultSetImpl.getDate(getObject(parameterName)),cal );
        else    
            return ResultSetImpl.toSpecificTimeZone( ResultSetImpl.getDate(getObject(parameterName)),cal );                    
    }
    
    /**
     * Get a java.sql.Time parameter using a Calendar to assist with the 
     * generation of the time in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param cal                   The Calendar object to construct the time.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getTime("+parameterName+", "+cal+")");
        }
        // Like the date variant, this bypasses getTime(String) but still sets wasNull through
        // getObject.
        if (isConvertToLocalTimezone()) 
            return ResultSetImpl.toCalendarTimeZone( ResultSetImpl.getTime(getObject(parameterName)),cal );
        else    
            return ResultSetImpl.toSpecificTimeZone( ResultSetImpl.getTime(getObject(parameterName)),cal );            
    }
    
    /**
     * Get a java.sql.Timestamp parameter using a Calendar to assist with the 
     * generation of the timestamp in the correct time zone..
     *                              
     * @param parameterName         The name of the parameter.
     * @param cal                   The java.util.Calendar object.
     * @return                      The return value.
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        if (logger.isDebugEnabled()) 
        {
            logger.debug("CallableStatement.getTimestamp("+parameterName+", "+cal+")");
        }
        // getObject runs first, so any TimestampImpl mapping happens before the time-zone
        // conversion.
        if (isConvertToLocalTimezone()) 
            return ResultSetImpl.toCalendarTimeZone( ResultSetImpl.getTimestamp(getObject(parameterName)),cal );
        else    
            return ResultSetImpl.toSpecificTimeZone( ResultSetImpl.getTimestamp(getObject(parameterName)),cal );                    
    }
    
    /**
     * Getting a URL parameter is not supported; this method throws a SQLException.
     * @param parameterName         The name of the parameter.
     * @return                      the java.net.URL object stored as an output parameter
     * @exception java.sql.SQLException
     *                              The SQL code and message corresponding to this error.
     */
    public URL getURL(String parameterName) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("CallableStatement.getURL("+parameterName+")");
        }
               
        throw new SQLException(msg("1947005", "URL getURL(String parameterName)"), "", Integer.parseInt("1947005") );
    }

    /*
     * Returns an object that implements the given interface to allow access to non-standard methods, or standard methods not exposed by the proxy.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException{
        try {
                // Class.cast returns this same object, not a wrapper. Any interface this class or
                // its supertypes implement succeeds.
                return iface.cast(this);
        }
        catch(ClassCastException cce){
                // The message names the requested interface, and the vendor code is the numeric
                // form of key 1900119.
                throw new SQLException(msg("1900119", iface.getCanonicalName() ), "", Integer.parseInt("1900119"));
        }
    }
    
    /*
     * Returns true if this either implements the interface argument or is directly 
     * or indirectly a wrapper for an object that does.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Only this object is checked, and nothing is delegated. The result is true exactly when
        // unwrap would succeed for the same non-null class.
        return iface.isInstance(this);
    }

    /**
     * This method retrieves the RowId in a resultset, but since it is not possible to read a RowId
     * returned as an Inout or Out parameter from a stored procedure, this method throws a SQLException.
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @throw java.sql.SQLException
     */
    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getRowId("+ parameterIndex +")");
        }
        throw new SQLException(msg("1947005", "RowId getRowId(int)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the RowId in a resultset, but since it is not possible to read a RowId
     * returned as an Inout or Out parameter from a stored procedure, this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @throw java.sql.SQLException
     */
    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getRowId("+ parameterName +")");
        }
        throw new SQLException(msg("1947005", "RowId getRowId(String)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting a RowId parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param x the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setRowId("+ parameterName +", "+ x +")");
        }
        throw new SQLException(msg("1947005", "void setRowId(String, RowId)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting an NString parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param value the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNString("+ parameterName +", "+ value +")");
        }
        throw new SQLException(msg("1947005", "void setNString(String, String)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting an NCharacterStream parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param value the parameter value
     * @param length the number of characters in the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader value,
            long length) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNCharacterStream("+ parameterName +", "+ value.toString() +", "+ length +")");
        }
        throw new SQLException(msg("1947005", "void setNCharacterStream(String, Reader, long)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting an NClob parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param value the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNClob("+ parameterName +", "+ value.toString() +")");
        }
        throw new SQLException(msg("1947005", "void setNClob(String, NClob)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Sets a clob parameter to the given value.
     * @param parameterName the name of the parameter
     * @param reader the parameter value
     * @param length the number of characters in the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setClob(String parameterName, Reader reader, long length)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setClob("+ parameterName +", "+ reader +", "+ length +")");
        }
        if (reader == null) { // if reader is null set the parameter to null
            // A null reader stores a ClobImpl wrapping null rather than a null value, so the entry
            // still holds a Clob object tagged CLOB.
            setObject(parameterName, new ClobImpl(null), Types.CLOB);
        } else {
            // if the length is less than 0 throw an exception
            if (length < 0) {
                // This check comes before the closed check, so a negative length is reported even
                // on a closed statement. The code 1902524 has no message key, and the text is
                // fixed.
                throw new SQLException("The length is less than zero.", "", 1902524);
            } else {
                // validate the statement is active
                if (isClosed()){
                    // The closed check comes before readChars, so the reader is not consumed when
                    // the statement is closed. A null reader never reaches it and is accepted even
                    // on a closed statement.
                    throw new SQLException(msg("1902511"), "", Integer.parseInt("1902511"));
                }
                // Narrowing to int keeps the low 32 bits. A length of 2^32 + 5 reaches readChars
                // as 5, and 2^31 arrives as Integer.MIN_VALUE, after the negative check has
                // already passed.
                char[] data = readChars(reader, (int)length);
                // The characters are copied into a String before the ClobImpl is built. The Reader
                // itself is not kept.
                setObject(parameterName, new ClobImpl(new String(data)), Types.CLOB);
            }
        }
    }

    /**
     * Sets a blob parameter to the given value.
     * @param parameterName the name of the parameter
     * @param inputStream the parameter value
     * @param length the number of bytes in the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setBlob("+ parameterName +", "+ inputStream +", "+ length +")");
        }
        if (inputStream == null) { // if the inputStream is null set the parameter to null
            // As with setClob, a null stream stores a BlobImpl wrapping null. This runs before the
            // length and closed checks, so neither applies to it.
            setObject(parameterName, new BlobImpl(null), Types.BLOB);
        } else {
            // if the length is less than 0 throw an exception
            if (length < 0) {
                // The negative length is rejected before the closed check and before anything is
                // read from the stream.
                throw new SQLException("The length is less than zero.", "", 1902524);
            } else {
                // validate the statement is active
                if (isClosed()){
                    // Checking closed state before readBytes leaves the stream unread when the
                    // statement is closed.
                    throw new SQLException(msg("1902511"),"", Integer.parseInt("1902511"));
                }
                // The (int) cast keeps only the low 32 bits, so 2^32 + 100 is read as 100.
                byte[] result = readBytes(inputStream, (int)length);
                setObject(parameterName, new BlobImpl(result), Types.BLOB);
            }
        }
    }

    /**
     * Setting an NClob parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param reader the parameter value
     * @param length the number of characters in the parameter value
     * @throw java.sql.SQLException
     */
    @Override
    public void setNClob(String parameterName, Reader reader, long length)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNClob("+ parameterName +", "+ reader.toString() +", "+ length +")");
        }
        throw new SQLException(msg("1947005", "void setNClob(String, Reader, long)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the NClob in a resultset, but since it is not possible
     * to read a NClob returned as an Inout or Out parameter from a stored procedure,
     * this method throws a SQLException.
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @throw java.sql.SQLException
     */
    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNClob("+ parameterIndex +")");
        }
        throw new SQLException(msg("1947005", "NClob getNClob(int)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the NClob in a resultset, but since it is not possible
     * to read a NClob returned as an Inout or Out parameter from a stored procedure,
     * this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @throw java.sql.SQLException
     */
    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNClob("+ parameterName +")");
        }
        throw new SQLException(msg("1947005", "NClob getNClob(String)"), "", Integer.parseInt("1947005") );
    }

    /**
     * Setting an SQLXML parameter is not supported; this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @param xmlObject the parameter value
     * @throw java.sql.SQLException
     *
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setSQLXML("+ parameterName +", "+ xmlObject.getString() +")");
        }
        throw new SQLException(msg("1947005", "void setSQLXML(String, SQLXML)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the SQLXML in a resultset, but since it is not possible
     * to read a SQLXML returned as an Inout or Out parameter from a stored procedure,
     * this method throws a SQLException.
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @throw java.sql.SQLException
     */
    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getSQLXML("+ parameterIndex +")");
        }
        throw new SQLException(msg("1947005", "SQLXML getSQLXML(int)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the SQLXML in a resultset, but since it is not possible
     * to read a SQLXML returned as an Inout or Out parameter from a stored procedure,
     * this method throws a SQLException.
     * @param parameterName the name of the parameter
     * @throw java.sql.SQLException
     */
    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getSQLXML("+ parameterName +")");
        }
        throw new SQLException(msg("1947005", "SQLXML getSQLXML(String)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the String in a resultset, but since it is not possible
     * to read a String returned as an Inout or Out parameter from a stored procedure,
     * this method will throw an SQLException.
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @throw java.sql.SQLException
     */
    @Override
    public String getNString(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNString("+ parameterIndex +")");
        }
        throw new SQLException(msg("1947005", "String getNString(int)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the String in a resultset, but since it is not possible
     * to read a String returned as an Inout or Out parameter from a stored procedure,
     * this method will throw an SQLException.
     * @param parameterName the name of the parameter
     * @throw java.sql.SQLException
     */
    @Override
    public String getNString(String parameterName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNString("+ parameterName +")");
        }
        throw new SQLException(msg("1947005", "String getNString(String)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the String in a resultset, but since it is not possible
     * to read a String returned as an Inout or Out parameter from a stored procedure,
     * this method will throw an SQLException.
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @throw java.sql.SQLException
     */
    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNCharacterStream("+ parameterIndex +")");
        }
        throw new SQLException(msg("1947005", "String getNCharacterStream(int)"), "", Integer.parseInt("1947005") );
    }

    /**
     * This method retrieves the String in a resultset, but since it is not possible
     * to read a String returned as an Inout or Out parameter from a stored procedure,
     * this method will throw an SQLException.
     * @param parameterName the name of the parameter
     * @throw java.sql.SQLException
     */
    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNCharacterStream("+ parameterName +")");
        }
        throw new SQLException(msg("1947005", "String getNCharacterStream(String)"), "", Integer.parseInt("1947005") );
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNCharacterStream("+ parameterIndex +")");
        }
        // getString goes through getObject, so wasNull is set. A SQL NULL gives a null Reader
        // rather than an empty one.
        String value = getString(parameterIndex);
        if (value == null){
            return null;
        }
        else{
            return new StringReader(value);
        }

    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {

        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.getNCharacterStream("+ parameterName +")");
        }
        // A NULL value yields null, and a non-null one is wrapped in a StringReader over the full
        // converted string.
        String value = getString(parameterName);
        if (value == null){
            return null;
        }
        else{
            return new StringReader(value);
        }
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setBlob("+ parameterName +", "+ x +")");
        }
        // The Blob is stored as given. A null Blob becomes a null value, whereas the stream
        // overloads store a BlobImpl wrapping null.
        setObject(parameterName, x, Types.BLOB);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setClob("+ parameterName +", "+ x +")");
        }
        // A null Clob is stored as a null value tagged CLOB, unlike the reader overloads, which
        // wrap null in a ClobImpl.
        setObject(parameterName, x, Types.CLOB);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setAsciiStream("+ parameterName +", "+ x +", "+ length +")");
        }
        // Unlike setClob and setBlob, no null, negative-length or closed check runs before
        // reading. The long length is narrowed to int, and the bytes are decoded with the platform
        // default charset.
        setObject(parameterName, new ClobImpl(new String(readBytes(x, (int)length))), Types.CLOB);

    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x,
            long length) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setBinaryStream("+ parameterName +", "+ x +", "+ length +")");
        }
        // The long length is narrowed to int the same way, and there is no null or closed check
        // before readBytes.
        setObject(parameterName, new BlobImpl(readBytes(x, (int)length)), Types.BLOB);

    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader,
            long length) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setCharacterStream("+ parameterName +", "+ reader.toString() +", "+ length +")");
        }
        // The length is narrowed to int before readChars, and no null or closed check runs first.
        setObject(parameterName, new ClobImpl(new String(readChars(reader, (int)length))), Types.CLOB);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setAsciiStream("+ parameterName +", "+ x +")");
        }
        // No length is passed, so how much is read is left to the single-argument readBytes. The
        // decoded text is stored as a CLOB.
        setObject(parameterName, new ClobImpl(new String(readBytes(x))), Types.CLOB);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setBinaryStream("+ parameterName +", "+ x +")");
        }
        // As with the ascii variant, the amount read is left to the single-argument readBytes. The
        // result is stored as a BLOB.
        setObject(parameterName, new BlobImpl(readBytes(x)), Types.BLOB);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setCharacterStream("+ parameterName +", "+ reader.toString() +")");
        }
        // The amount read is left to the single-argument readChars. The characters become a
        // ClobImpl tagged CLOB.
        setObject(parameterName, new ClobImpl(new String(readChars(reader))), Types.CLOB);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNCharacterStream("+ parameterName +", "+ value.toString() +")");
        }
        throw new SQLException(msg("1947005", "void setNCharacterStream(String, Reader)"), "", Integer.parseInt("1947005" ) );
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setClob("+ parameterName +", "+ reader +")");
        }
        if (reader == null) { // if reader is null set the parameter to null
            // As in the length-taking overload, a null reader stores a ClobImpl wrapping null, and
            // the closed check only runs for a non-null reader.
            setObject(parameterName, new ClobImpl(null), Types.CLOB);
        } else {
            // validate the statement is active
            if (isClosed()){
                throw new SQLException(msg("1902511"),  "", Integer.parseInt("1902511"));
            }
            // With no length given, nothing is validated beyond closed state. How much is read is
            // left to readChars.
            char[] data = readChars(reader);
            setObject(parameterName, new ClobImpl(new String(data)), Types.CLOB);
        }
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setBlob("+ parameterName +", "+ inputStream +")");
        }
        if (inputStream == null) { // if the inputStream is null set the parameter to null
            // A null stream stores a BlobImpl wrapping null, ahead of the closed check.
            setObject(parameterName, new BlobImpl(null), Types.BLOB);
        } else {
            // validate the statement is active
            if (isClosed()){
                throw new SQLException(msg("1902511"),  "", Integer.parseInt("1902511"));
            }
            // The stream is read fully into a byte array before the BlobImpl is built.
            byte[] result = readBytes(inputStream);
            setObject(parameterName, new BlobImpl(result), Types.BLOB);
        }

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("PreparedStatement.setNClob("+ parameterIndex +", "+ reader.toString() +")");
        }
        throw new SQLException(msg("1947005", "void setNClob(int, Reader)"), "", Integer.parseInt("1947005") );
    }

    @Override
    public void setNClob(String parameterName, Reader reader)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CallableStatement.setNClob("+ parameterName +", "+ reader.toString() +")");
        }
        throw new SQLException(msg("1947005", "void setNClob(String, Reader)"), "", Integer.parseInt("1947005") );
    }

    /**
     * get the value of a parameter by name in Java types
     *
     * @param parameterName The parameter name
     * @param type The Java type
     * @return value of the parameter cast to the Java type
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // A null type is rejected before any lookup. This exception carries no SQLState and no
        // vendor code, unlike the other exceptions in this class.
        if(type == null) {
            throw new SQLException("Type parameter can not be null");
        } else if(type.equals(String.class)) {
            return (T) getString( parameterName );
        } else if(type.equals(BigDecimal.class)) {
            return (T) getBigDecimal( parameterName );
        } else if((type.equals(Boolean.class)) || (type.equals(boolean.class) ) ) {
            // Boxed and primitive class tokens share one branch. The typed getter returns a
            // primitive, so the result is never null, even for SQL NULL. Callers have to check
            // wasNull to tell NULL apart from false or zero.
            return (T) Boolean.valueOf(getBoolean( parameterName));
        } else if((type.equals(Integer.class)) || (type.equals(int.class) ) ) {
            return (T) Integer.valueOf(getInt( parameterName));
        } else if((type.equals(Long.class)) || (type.equals(long.class) ) ) {
            return (T) Long.valueOf(getLong( parameterName));
        } else if((type.equals(Float.class)) || (type.equals(float.class) ) ) {
            return (T) Float.valueOf(getFloat( parameterName));
        } else if((type.equals(Double.class)) || (type.equals(double.class) ) ) {
            return (T) Double.valueOf(getDouble( parameterName));
        } else if(type.equals(byte[].class)) {
            return (T) getBytes( parameterName );
        } else if(type.equals(java.sql.Date.class)) {
            return (T) getDate( parameterName );
        } else if(type.equals(java.sql.Time.class)) {
            return (T) getTime( parameterName );
        } else if(type.equals(java.sql.Timestamp.class)) {
            return (T) getTimestamp( parameterName );
        } else if(type.equals(java.sql.Clob.class)) {
            return (T) getClob( parameterName );
        } else if(type.equals(java.sql.Blob.class)) {
            return (T) getBlob( parameterName );
        } else if(type.equals(java.sql.Array.class)) {
            // getArray, getRef and getURL always throw, so requesting Array, Ref or URL always
            // ends in a SQLException carrying key 1947005.
            return (T) getArray( parameterName );
        } else if(type.equals(java.sql.Ref.class)) {
            return (T) getRef( parameterName );
        } else if(type.equals(java.net.URL.class)) {
            return (T) getURL( parameterName );
        } else {
            // fall back to the untyped value
            Object o = null;
            try {
                // This falls back to the untyped getter, which also updates wasNull and applies
                // the timestamp mapping. A SQL NULL comes back as null for every non-primitive
                // type.
                o = getObject( parameterName );
                // A primitive class not matched above (byte, short or char) cannot use Class.cast,
                // which throws for every non-null value because no object is an instance of a
                // primitive Class. Such values are returned through an unchecked cast, exactly as
                // the untyped getter produced them, with no conversion.
                return type.isPrimitive() ? (T) o : type.cast(o);
            } catch(ClassCastException cce) {
                // This catch is only reached with a non-null o, because Class.cast returns null
                // for a null argument without throwing. So o.getClass() always has a value here.
                // The message names the requested type first and the actual class second, and the
                // vendor code is the numeric form of the message key.
                throw new SQLException(msg("1903514", type.getName(), o.getClass().getName()), "", Integer.parseInt("1903514"));
            }
        }
    }

    /**
     * get the value of a parameter by index in Java types
     *
     * @param parameterIndex The parameter index
     * @param type The Java type
     * @return value of the parameter cast to the Java type
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        if(type == null) {
            throw new SQLException("Type parameter can not be null");
        } else if(type.equals(String.class)) {
            return (T) getString( parameterIndex );
        } else if(type.equals(BigDecimal.class)) {
            return (T) getBigDecimal( parameterIndex );
        } else if((type.equals(Boolean.class)) || (type.equals(boolean.class) ) ) {
            // As with the named overload, the primitive getter means a SQL NULL arrives as a
            // non-null boxed value. Only wasNull shows the difference.
            return (T) Boolean.valueOf(getBoolean( parameterIndex));
        } else if((type.equals(Integer.class)) || (type.equals(int.class) ) ) {
            return (T) Integer.valueOf(getInt( parameterIndex));
        } else if((type.equals(Long.class)) || (type.equals(long.class) ) ) {
            return (T) Long.valueOf(getLong( parameterIndex));
        } else if((type.equals(Float.class)) || (type.equals(float.class) ) ) {
            return (T) Float.valueOf(getFloat( parameterIndex));
        } else if((type.equals(Double.class)) || (type.equals(double.class) ) ) {
            return (T) Double.valueOf(getDouble( parameterIndex));
        } else if(type.equals(byte[].class)) {
            return (T) getBytes( parameterIndex );
        } else if(type.equals(java.sql.Date.class)) {
            return (T) getDate( parameterIndex );
        } else if(type.equals(java.sql.Time.class)) {
            return (T) getTime( parameterIndex );
        } else if(type.equals(java.sql.Timestamp.class)) {
            return (T) getTimestamp( parameterIndex );
        } else if(type.equals(java.sql.Clob.class)) {
            return (T) getClob( parameterIndex );
        } else if(type.equals(java.sql.Blob.class)) {
            return (T) getBlob( parameterIndex );
        } else if(type.equals(java.sql.Array.class)) {
            // Like the named overload, these three branches always end in the unsupported-feature
            // exception.
            return (T) getArray( parameterIndex );
        } else if(type.equals(java.sql.Ref.class)) {
            return (T) getRef( parameterIndex );
        } else if(type.equals(java.net.URL.class)) {
            return (T) getURL( parameterIndex );
        } else {
            // fall back to the untyped value
            Object o = null;
            try {
                // The untyped read sets wasNull before the cast is tried, so wasNull is current
                // even when the cast then fails.
                o = getObject( parameterIndex );
                // A primitive class that reaches here skips Class.cast, which could never succeed
                // for it. The boxed value is handed back unchecked, so a later mismatch shows up
                // at the caller rather than here.
                return type.isPrimitive() ? (T) o : type.cast(o);
            } catch(ClassCastException cce) {
                // As in the named overload, o is non-null in this catch because Class.cast lets
                // null through. A mismatch is reported with the requested type name, the actual
                // class and the numeric form of key 1903514 as vendor code.
                throw new SQLException(msg("1903514", type.getName(), o.getClass().getName()), "", Integer.parseInt("1903514"));
            }
        }
    }
}
