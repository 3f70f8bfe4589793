package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ProtocolException;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An object that can be used to get information about the types and properties
 * for each parameter marker in a PreparedStatement object.
 */
class ParameterMetaDataImpl implements ParameterMetaData {

    private static final int ParameterMode = 0;
    private static final int ParameterType = 1;
    private static final int Precision = 2;
    private static final int Scale = 3;
    private static final int Nullable = 4;
    private static final int Signed = 5;
    private static final ResourceBundle rb = ResourceBundle.getBundle(
            "cs.jdbc.driver.resources.JdbcMessages");

    /**
     * Return the message corresponding to the key passed.
     */
    private static String msg(String key) {
        return rb.getString(key);

    }

    /**
     * Fetches the message corresponding to the key passed and formats using
     * MessageFormat.format(String, Object[]).
     */
    private static String msg(String key, String param1) {
        return MessageFormat.format(rb.getString(key), new Object[]{param1});

    }

    /**
     * Fetches the message corresponding to the key passed and formats using
     * MessageFormat.format(String, Object[]).
     */
    private static String msg(String key, String param1, String param2) {
        return MessageFormat.format(rb.getString(key), new Object[]{param1, param2});

    }

    // --------------------------------------------------------------------
    //
    // MEMBER VARIABLES
    //
    // --------------------------------------------------------------------    
    private Object[][] rows;

    // --------------------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    // --------------------------------------------------------------------
    /**
     * Creates a new <code>ParameterMetaData</code> instance with the given 6
     * columns of Object[fetchSize][6] (mode, type, precision, scale,
     * isNullable, isSigned).
     */
    ParameterMetaDataImpl(Object[][] rows) throws ProtocolException {
        if (rows == null) {
            rows = new Object[0][0];
        }
        this.rows = rows;
    }

    /**
     * Retrieves the number of parameters in the PreparedStatement object for
     * which this ParameterMetaData object contains information.
     */
    @Override
    public int getParameterCount() throws SQLException {
        return rows.length;
    }

    /**
     * Retrieves the designated parameter's mode.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public int getParameterMode(int param) throws SQLException {
        return ((Integer) rows[param - 1][ParameterMode]);
    }

    /**
     * Retrieves the designated parameter's SQL type.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public int getParameterType(int param) throws SQLException {
        return ((Integer) rows[param - 1][ParameterType]);
    }

    /**
     * Retrieves the designated parameter's precision.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public int getPrecision(int param) throws SQLException {
        return ((Integer) rows[param - 1][Precision]);
    }

    /**
     * Retrieves the designated parameter's number of digits to right of the
     * decimal point.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public int getScale(int param) throws SQLException {
        return ((Integer) rows[param - 1][Scale]);
    }

    /**
     * Retrieves whether null values are allowed in the designated parameter.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public int isNullable(int param) throws SQLException {
        return ((Integer) rows[param - 1][Nullable]);
    }

    /**
     * Retrieves whether values for the designated parameter can be signed
     * numbers.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public boolean isSigned(int param) throws SQLException {
        return ((Boolean) rows[param - 1][Signed]);
    }

    /**
     * Retrieves the designated parameter's type name.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public String getParameterTypeName(int param) throws SQLException {
        return (JdbcUtil.getJdbcTypeName(getParameterType(param)));
    }

    /**
     * Returns the fully-qualified name of the Java class whose instances should
     * be passed to the method PreparedStatement.setObject.
     *
     * @param param - the first parameter is 1, the second is 2, ...
     */
    @Override
    public String getParameterClassName(int param) throws SQLException {
        return (JdbcUtil.getJdbcClassName(getParameterType(param)));
    }

    /**
     * Returns this object cast to the given interface. If this object does not
     * implement the interface, then an <code>SQLException</code> is thrown.
     *
     * @param iface A Class defining an interface that the result must implement
     * @return an object that implements the interface.
     * @throws SQLException If this object does not implement the interface
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return iface.cast(this);
        } catch (ClassCastException cce) {
            throw new SQLException(
                msg("1900119",
                    iface.getCanonicalName()),
                "",
                Integer.parseInt("1900119"));
        }
    }

    /**
     * Returns true if this implements the interface argument, false otherwise.
     *
     * @param iface a Class defining an interface
     * @return true if this implements the interface.
     * @throws SQLException if an error occurs while determining wrapping
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
