/*
 * Answers JDBC column-metadata queries from a table in which row r describes column r + 1 and each
 * cell sits at one of the fixed slot positions declared below. Each getter converts the 1-based
 * column number to a row index, casts the slot to String, Integer or Boolean, and logs the call
 * and value only when debug logging is on. findColumn builds three name-to-index maps on its first
 * call under double-checked locking and then only reads them. unwrap and isWrapperFor answer only
 * for this object itself, and error text comes from the JdbcMessages resource bundle.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.ProtocolException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * JDBC <code>ResultSetMetaData</code> impl for <code>ResultSetImpl</code>.
 */
class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * Slot positions within one column's row: the getters read slots 0, 2, 4, 5, 6 and 18 as
     * String, slots 1, 3, 7, 8 and 9 as Integer, and slots 10 to 17 as Boolean, so a cell of
     * another type throws ClassCastException when read. Slot 18 is optional, because
     * getColumnTypeName checks the row length before reading it.
     */
    private static final int ColumnName = 0;
    private static final int ColumnType = 1;
    private static final int ColumnLabel = 2;
    private static final int ColumnDisplaySize = 3;
    private static final int CatalogName = 4;
    private static final int SchemaName = 5;
    private static final int TableName = 6;
    private static final int Precision = 7;
    private static final int Scale = 8;
    private static final int Nullable = 9;
    private static final int AutoIncrement = 10;
    private static final int CaseSensitive = 11;
    private static final int Currency = 12;
    private static final int DefinitelyWritable = 13;
    private static final int ReadOnly = 14;
    private static final int Searchable = 15;
    private static final int Signed = 16;
    private static final int Writable = 17;
    private static final int ColumnTypeName = 18;

    /**
     * One row per result column; the outer length is the column count.
     */
    private Object[][] rows;
    private Logger logger;
    /**
     * Maps each exact column name to the 1-based index of its first occurrence.
     */
    private HashMap caseSensitiveIndexMap;
    /**
     * Maps each lower-cased name to the index of its first occurrence; duplicatesIndexMap holds
     * lower-cased names seen more than once, and only the presence of a key there is ever checked.
     */
    private HashMap caseInsensitiveIndexMap;
    private HashMap duplicatesIndexMap;
    /**
     * Volatile and set only after all three maps are filled, so a thread that reads true also sees
     * complete maps without taking the lock.
     */
    private volatile boolean indexMapsInited;

    ResultSetMetaDataImpl(Object[][] rows, Logger logger)
            throws ProtocolException {
        // A null table becomes zero columns, so getColumnCount returns 0 and findColumn returns -1
        // for any name.
        if (rows == null) {
            rows = new Object[0][0];
        }
        this.rows = rows;
        this.logger = logger;
    }

    /**
     * Returns the 1-based index of a column name, -1 if none matches, or throws if the name
     * matches only case-insensitively and that match is ambiguous. Example with columns "ID",
     * "id", "Name": exact map {ID:1, id:2, Name:3}, lower map {id:1, name:3}, duplicates {id};
     * findColumn("id") gives 2, findColumn("NAME") gives 3, and findColumn("Id") throws.
     */
    int findColumn(String columnName) throws SQLException {
        // Double-checked locking: the unlocked test skips the monitor once the maps exist, and the
        // second test inside the lock stops two first callers from both building the maps.
        if (!indexMapsInited) {
            synchronized (this) {
                if (!indexMapsInited) {
                    caseSensitiveIndexMap = new HashMap();
                    caseInsensitiveIndexMap = new HashMap();
                    duplicatesIndexMap = new HashMap();
                    for (int r = 0; r < rows.length; r++) {
                        Integer columnIndex = r + 1;
                        // The name slot must hold a non-null String, since toLowerCase on the next
                        // line would throw NullPointerException for a null name.
                        String key = (String)rows[r][ColumnName];
                        String lowerKey = key.toLowerCase();
                        // Keeping only the first index means that, of several columns with exactly
                        // the same name, the lowest-numbered one is found.
                        if (!caseSensitiveIndexMap.containsKey(key)) {
                            // the first of several columns of one name is found
                            caseSensitiveIndexMap.put(key, columnIndex);
                        }
                        // A second column whose lower-cased name is already present marks that
                        // name as duplicated, while the lower map keeps pointing at the first
                        // occurrence.
                        if (caseInsensitiveIndexMap.containsKey(lowerKey)) {
                            duplicatesIndexMap.put(lowerKey, columnIndex);
                        }
                        else {
                            caseInsensitiveIndexMap.put(lowerKey, columnIndex);
                        }
                    }
                    indexMapsInited = true;
                }
            }
        }
        // The exact-case lookup runs first, so an exact match is returned even when the name is
        // ambiguous without regard to case.
        Object obj = caseSensitiveIndexMap.get(columnName);
        if (obj == null) {
            String lowerKey = columnName.toLowerCase();
            // Ambiguity is reported only when no exact match exists; the SQLException carries an
            // empty SQLState and vendor code 1903523.
            if (duplicatesIndexMap.containsKey(lowerKey)) {
                throw new SQLException("Column name '" + columnName
                        + "' is ambiguous.", "", 1903523);
            }
            if ((obj = caseInsensitiveIndexMap.get(lowerKey)) == null) {
                // No match in either map gives -1 rather than an exception.
                return -1;
            }
        }
        return ((Integer)obj).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnCount
     */
    @Override
    public int getColumnCount() {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnCount()");
        }
        // The column count is the number of metadata rows.
        return rows.length;
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnName
     */
    @Override
    public String getColumnName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnName(" + column + ")");
            logger.debug("  columnName="
                    + rows[column - 1][ColumnName]);
        }
        // Column numbers are 1-based; 0 or a number above the column count throws
        // ArrayIndexOutOfBoundsException here, and the same holds for every getter below.
        return (String)rows[column - 1][ColumnName];
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnType
     */
    @Override
    public int getColumnType(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnType(" + column + ")");
            logger.debug("  columnType="
                    + ((Integer)rows[column - 1][ColumnType]).intValue());
        }
        // The type code is read as an Integer and unboxed; getColumnTypeName and
        // getColumnClassName build on this value.
        return ((Integer)rows[column - 1][ColumnType]).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnLabel
     */
    @Override
    public String getColumnLabel(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnLabel(" + column + ")");
            logger.debug("  columnLabel="
                    + rows[column - 1][ColumnLabel]);
        }
        return (String)rows[column - 1][ColumnLabel];
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnDisplaySize
     */
    @Override
    public int getColumnDisplaySize(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnDisplaySize(" + column
                    + ")");
            logger.debug("  columnDisplaySize="
                    + ((Integer)rows[column - 1][ColumnDisplaySize]).intValue());
        }
        return ((Integer)rows[column - 1][ColumnDisplaySize]).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getCatalogName
     */
    @Override
    public String getCatalogName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getCatalogName(" + column + ")");
            logger.debug("  catalogName="
                    + rows[column - 1][CatalogName]);
        }
        return (String)rows[column - 1][CatalogName];
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getSchemaName
     */
    @Override
    public String getSchemaName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getSchemaName(" + column + ")");
            logger.debug("  schemaName=" + rows[column - 1][SchemaName]);
        }
        return (String)rows[column - 1][SchemaName];
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getTableName
     */
    @Override
    public String getTableName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getTableName(" + column + ")");
            logger.debug("  tableName=" + rows[column - 1][TableName]);
        }
        return (String)rows[column - 1][TableName];
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getPrecision
     */
    @Override
    public int getPrecision(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getPrecision(" + column + ")");
            logger.debug("  precision="
                    + ((Integer)rows[column - 1][Precision]).intValue());
        }
        return ((Integer)rows[column - 1][Precision]).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getScale
     */
    @Override
    public int getScale(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getScale(" + column + ")");
            logger.debug("  scale="
                    + ((Integer)rows[column - 1][Scale]).intValue());
        }
        return ((Integer)rows[column - 1][Scale]).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isNullable
     */
    @Override
    public int isNullable(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isNullable(" + column + ")");
            logger.debug("  nullable="
                    + ((Integer)rows[column - 1][Nullable]).intValue());
        }
        return ((Integer)rows[column - 1][Nullable]).intValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isAutoIncrement
     */
    @Override
    public boolean isAutoIncrement(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isAutoIncrement(" + column + ")");
            logger.debug("  autoIncrement="
                    + ((Boolean)rows[column - 1][AutoIncrement])
                            .booleanValue());
        }
        // The Boolean slots (autoIncrement through writable) are unboxed directly, so a null cell
        // throws NullPointerException instead of giving false.
        return ((Boolean)rows[column - 1][AutoIncrement]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isCaseSensitive
     */
    @Override
    public boolean isCaseSensitive(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isCaseSensitive(" + column + ")");
            logger.debug("  caseSensitive="
                    + ((Boolean)rows[column - 1][CaseSensitive]).booleanValue());
        }
        return ((Boolean)rows[column - 1][CaseSensitive]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isCurrency
     */
    @Override
    public boolean isCurrency(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isCurrency(" + column + ")");
            logger.debug("  currency="
                    + ((Boolean)rows[column - 1][Currency]).booleanValue());
        }
        return ((Boolean)rows[column - 1][Currency]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isDefinitelyWritable
     */
    @Override
    public boolean isDefinitelyWritable(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isDefinitelyWritable(" + column
                    + ")");
            logger.debug("  definitelyWritable="
                    + ((Boolean)rows[column - 1][DefinitelyWritable])
                            .booleanValue());
        }
        return ((Boolean)rows[column - 1][DefinitelyWritable]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isReadOnly
     */
    @Override
    public boolean isReadOnly(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isReadOnly(" + column + ")");
            logger.debug("  readOnly="
                    + ((Boolean)rows[column - 1][ReadOnly]).booleanValue());
        }
        return ((Boolean)rows[column - 1][ReadOnly]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isSearchable
     */
    @Override
    public boolean isSearchable(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isSearchable(" + column + ")");
            logger.debug("  searchable="
                    + ((Boolean)rows[column - 1][Searchable]).booleanValue());
        }
        return ((Boolean)rows[column - 1][Searchable]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isSigned
     */
    @Override
    public boolean isSigned(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isSigned(" + column + ")");
            logger.debug("  signed="
                    + ((Boolean)rows[column - 1][Signed]).booleanValue());
        }
        return ((Boolean)rows[column - 1][Signed]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#isWritable
     */
    @Override
    public boolean isWritable(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isWritable(" + column + ")");
            logger.debug("  writable="
                    + ((Boolean)rows[column - 1][Writable]).booleanValue());
        }
        return ((Boolean)rows[column - 1][Writable]).booleanValue();
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnTypeName
     */
    @Override
    public String getColumnTypeName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnTypeName(" + column + ")");
            logger.debug("  columnTypeName="
                    + JdbcUtil.getJdbcTypeName(getColumnType(column)));
        }
        // Rows with at least 19 slots supply their own type name, returned as stored; shorter rows
        // fall back to a name derived from the column's type code by JdbcUtil.
        return rows[column - 1].length > ColumnTypeName ? (String)rows[column
                - 1][ColumnTypeName] : JdbcUtil
                .getJdbcTypeName(getColumnType(column));
    }

    /**
     * (non javadoc)
     * 
     * @see ResultSetMetaData#getColumnClassName
     */
    @Override
    public String getColumnClassName(int column) {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.getColumnClassName(" + column + ")");
            logger.debug("  columnClassName="
                    + JdbcUtil.getJdbcClassName(getColumnType(column)));
        }
        // The class name is always derived from the type code, since the rows have no slot for it.
        return JdbcUtil.getJdbcClassName(getColumnType(column));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.unwrap(" + iface.getCanonicalName()
                    + ")");
        }
        try {
            // Class.cast succeeds only when this object is an instance of iface, so unwrapping
            // returns this object itself for ResultSetMetaData or any supertype of this class.
            return iface.cast(this);
        } catch (ClassCastException cce) {
            // The failed cast becomes an SQLException whose vendor code is the message key parsed
            // as an int, so key and code stay the same number.
            throw new SQLException(msg("1900119", iface.getCanonicalName()),
                    "", Integer.parseInt("1900119"));
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("ResultSetMetaData.isWrapperFor("
                    + iface.getCanonicalName() + ")");
        }
        // Uses the same instance test as unwrap, so this returns true exactly when unwrap would
        // succeed.
        return iface.isInstance(this);
    }

    /** The JdbcMessages resources bundle. */
    private static final ResourceBundle rb = ResourceBundle
            .getBundle("cs.jdbc.driver.resources.JdbcMessages");

    /** Looks up the message for the given key. */
    private static String msg(String key) {
        return rb.getString(key);
    }

    /** Shorthand for {@link MessageFormat#format(String, Object[])}. */
    private static String msg(String key, String param1) {
        // MessageFormat substitutes param1 for the {0} placeholder in the bundle text; the
        // two-parameter form below also fills {1}.
        return MessageFormat.format(rb.getString(key), param1);
    }

    /** Shorthand for {@link MessageFormat#format(String, Object[])}. */
    private static String msg(String key, String param1, String param2) {
        return MessageFormat.format(rb.getString(key), param1, param2);
    }

} // class ResultSetMetaDataImpl
