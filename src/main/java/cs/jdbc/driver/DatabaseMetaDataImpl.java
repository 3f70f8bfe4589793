/*
 * Answers JDBC metadata questions for one CompositeConnection. Capability methods return fixed
 * values; server facts come from the connection's channel; driver and JDBC versions come from
 * constants and a CompositeDriver instance. Catalog methods build SQL over INFORMATION_SCHEMA with
 * and(), run it through query() on a Statement from the same connection, reorder each row into the
 * JDBC column layout, and wrap the rows with result(). result() pairs the rows with column
 * metadata that columns() builds from a comma-separated name list and a string of type letters.
 * Calls not backed by a query return empty result sets that still carry their JDBC columns. Every
 * method that declares SQLException calls logger() first, so its first use reaches the channel.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.ProtocolException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's implementation of the JDBC <code>java.sql.DatabaseMetaData</code> interface.
 * <p/>
 * The capability answers describe what this driver does; the server's product name and
 * version are those it reports at log-in; the catalog calls query the server's standard
 * INFORMATION_SCHEMA views through the driver's own Statement and return the columns that
 * the JDBC specification names through a client-side ResultSetImpl.
 */
class DatabaseMetaDataImpl implements DatabaseMetaData {
	/** The driver's name and version string, as DriverVersion prints them. */
	private static final String DRIVER_NAME = "Composite JDBC driver";
	/**
	 * getDriverVersion returns this string, while getDriverMajorVersion and getDriverMinorVersion
	 * ask DRIVER, so no code ties the two sources together.
	 */
	private static final String DRIVER_VERSION = "8.2.0.001";
	/**
	 * Created once when the class loads and read only for its major and minor version numbers.
	 */
	private static final CompositeDriver DRIVER = new CompositeDriver();

	/** INFORMATION_SCHEMA.TABLES.TABLE_TYPE as JDBC names it. */
	private static final String TABLE_TYPE = "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END";

	/** Standard SQL type names, as INFORMATION_SCHEMA gives them, to java.sql.Types codes. */
	private static final Map<String, Integer> TYPE_CODES = new HashMap<String, Integer>();
	static {
		// A flat list of pairs: each even index holds a type name and the odd index after it holds
		// its java.sql.Types code. Names are upper case with single spaces because typeCode only
		// trims and upper-cases its input, so inner spacing must match a key exactly. Some names,
		// such as INT and DEC, are aliases that map to the same code as INTEGER and DECIMAL.
		Object[] t = {
			"BIT", Types.BIT, "TINYINT", Types.TINYINT, "SMALLINT", Types.SMALLINT, "INTEGER", Types.INTEGER,
			"INT", Types.INTEGER, "BIGINT", Types.BIGINT, "REAL", Types.REAL, "FLOAT", Types.FLOAT,
			"DOUBLE", Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE, "NUMERIC", Types.NUMERIC,
			"DECIMAL", Types.DECIMAL, "DEC", Types.DECIMAL, "BOOLEAN", Types.BOOLEAN,
			"CHAR", Types.CHAR, "CHARACTER", Types.CHAR, "VARCHAR", Types.VARCHAR,
			"CHARACTER VARYING", Types.VARCHAR, "CHAR VARYING", Types.VARCHAR, "LONGVARCHAR", Types.LONGVARCHAR,
			"NCHAR", Types.NCHAR, "NATIONAL CHARACTER", Types.NCHAR, "NVARCHAR", Types.NVARCHAR,
			"NATIONAL CHARACTER VARYING", Types.NVARCHAR, "CLOB", Types.CLOB, "CHARACTER LARGE OBJECT", Types.CLOB,
			"NCLOB", Types.NCLOB, "NATIONAL CHARACTER LARGE OBJECT", Types.NCLOB, "BINARY", Types.BINARY,
			"VARBINARY", Types.VARBINARY, "BINARY VARYING", Types.VARBINARY, "LONGVARBINARY", Types.LONGVARBINARY,
			"BLOB", Types.BLOB, "BINARY LARGE OBJECT", Types.BLOB, "DATE", Types.DATE, "TIME", Types.TIME,
			"TIME WITHOUT TIME ZONE", Types.TIME, "TIME WITH TIME ZONE", Types.TIME_WITH_TIMEZONE,
			"TIMESTAMP", Types.TIMESTAMP, "TIMESTAMP WITHOUT TIME ZONE", Types.TIMESTAMP,
			"TIMESTAMP WITH TIME ZONE", Types.TIMESTAMP_WITH_TIMEZONE, "XML", Types.SQLXML, "ARRAY", Types.ARRAY,
		};
		// Steps two at a time, so the array must hold an even count; an odd count would make t[i +
		// 1] go out of bounds during class initialization.
		for (int i = 0; i < t.length; i += 2)
			TYPE_CODES.put((String)t[i], (Integer)t[i + 1]);
	}

	/** Result column type letters: VARCHAR, INTEGER, SMALLINT (H), BOOLEAN, BIGINT (L). */
	private static final String COLUMN_TYPE_LETTERS = "SIHBL";
	/**
	 * Parallel to COLUMN_TYPE_LETTERS: the index of a letter there picks the entry here and in the
	 * two arrays below. For example, 'H' sits at index 2, giving SMALLINT, precision 5 and display
	 * size 6.
	 */
	private static final int[] COLUMN_TYPES = { Types.VARCHAR, Types.INTEGER, Types.SMALLINT, Types.BOOLEAN, Types.BIGINT };
	/**
	 * Precision per letter: 128 characters for VARCHAR, the decimal digit counts for INTEGER (10),
	 * SMALLINT (5) and BIGINT (19), and 1 for BOOLEAN.
	 */
	private static final int[] COLUMN_PRECISIONS = { 128, 10, 5, 1, 19 };
	/**
	 * Display size per letter: each integer type is one wider than its precision (11, 6, 20),
	 * leaving room for a sign, and BOOLEAN gets 5, the length of the word false.
	 */
	private static final int[] COLUMN_DISPLAY_SIZES = { 128, 11, 6, 5, 20 };

	/**
	 * The connection described here, and also the source of the options, the channel and the
	 * Statements that the catalog queries use.
	 */
	private final CompositeConnection connection;
	/**
	 * Null until logger() first succeeds; after that it is reused.
	 */
	private Logger logger;

	/**
	 * Only stores the connection; nothing here touches the channel.
	 */
	DatabaseMetaDataImpl(CompositeConnection connection) {
		this.connection = connection;
	}

	/** The channel's logger, fetched on first use: the channel is not open when this object is made. */
	private Logger logger() throws SQLException {
		// If getChannel or getLogger throws, the exception propagates and the field stays null, so
		// the next call tries again.
		if (logger == null)
			logger = connection.getChannel().getLogger();
		return logger;
	}

	/** Metadata rows (the 19 values ResultSetMetaDataImpl reads) for comma-separated names and type letters. */
	private static Object[][] columns(String names, String types) {
		// String.split drops trailing empty strings, and names must carry no spaces around commas,
		// since each piece is used exactly as written as both label and name.
		String[] n = names.split(",");
		// One metadata row per column name.
		Object[][] rows = new Object[n.length][];
		for (int i = 0; i < n.length; i++) {
			// The type letters are read by position: "TABLE_SCHEM,TABLE_CATALOG" with "SS" gives
			// two VARCHAR columns. The letters string needs at least as many letters as there are
			// names; extra letters are ignored. A letter not in COLUMN_TYPE_LETTERS gives -1, and
			// the array read on the next line then throws.
			int k = COLUMN_TYPE_LETTERS.indexOf(types.charAt(i));
			int type = COLUMN_TYPES[k];
			// text is true only for VARCHAR; number is true for INTEGER, SMALLINT and BIGINT, and
			// false for VARCHAR and BOOLEAN.
			boolean text = type == Types.VARCHAR, number = !text && type != Types.BOOLEAN;
			// Nineteen slots in the order ResultSetMetaDataImpl reads them: the name twice, the
			// type code, the display size, three empty strings, the precision, scale 0,
			// columnNullable, then booleans with the text flag at index 11 and the number flag at
			// index 16, and last the JDBC type name.
			rows[i] = new Object[] { n[i], type, n[i], COLUMN_DISPLAY_SIZES[k], "", "", "",
				COLUMN_PRECISIONS[k], 0, ResultSetMetaData.columnNullable, Boolean.FALSE, text, Boolean.FALSE,
				Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, number, Boolean.FALSE, JdbcUtil.getJdbcTypeName(type) };
		}
		return rows;
	}

	/** A client-side result set of the given columns and rows (none when rows is null). */
	private ResultSet result(Object[][] columns, List<Object[]> rows) throws SQLException {
		try {
			// A null list becomes an empty two-dimensional array, so ResultSetImpl always receives
			// an array; a non-null list is copied into an array of exactly its size.
			return new ResultSetImpl(columns, rows == null ? new Object[0][] : rows.toArray(new Object[rows.size()][]));
		} catch (ProtocolException ex) {
			// A ProtocolException from building the result set is logged first, then rethrown as
			// the SQLException that the JDBC method declares.
			logger().error(ex);
			// The SQLState is empty and the vendor code comes from JdbcUtil.getErrorCode, so
			// callers see the protocol error's code rather than a JDBC one.
			SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
			// Keeps the ProtocolException as the cause so its stack trace survives the wrapping.
			sqlEx.initCause(ex);
			throw sqlEx;
		}
	}

	/** Runs a query through the driver's own Statement; returns its rows, numbers as Integers (at most MAX_VALUE). */
	private List<Object[]> query(String sql, int columnCount) throws SQLException {
		// logger() runs first in the condition and sets the field, so the plain logger field used
		// after it is non-null; every public method below uses the same pattern.
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData query: " + sql);
		List<Object[]> rows = new ArrayList<Object[]>();
		// A new Statement for each metadata query, on the same connection as the caller's work.
		Statement statement = connection.createStatement();
		try {
			// The finally block closes the Statement even when executeQuery, next or getObject
			// throws; under JDBC, closing a Statement also closes its open ResultSet.
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				// columnCount must not exceed the number of columns in the select list, or
				// getObject fails on the missing index; a smaller count reads only the first
				// columns.
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					Object value = rs.getObject(i + 1);
					// Every Number, such as a Long, Short or BigDecimal, becomes an Integer:
					// longValue drops any fraction and values above Integer.MAX_VALUE clamp to it,
					// so 3000000000 becomes 2147483647. Non-numeric values, null included, pass
					// through unchanged. getColumns relies on this when it casts lengths and
					// precisions to Integer.
					row[i] = value instanceof Number ? Integer.valueOf((int)Math.min(((Number)value).longValue(), Integer.MAX_VALUE)) : value;
				}
				rows.add(row);
			}
		} finally {
			statement.close();
		}
		// Rows are in the server's order, which each caller's ORDER BY fixes.
		return rows;
	}

	/** An SQL string literal. */
	private static String quote(String s) {
		// Doubles every single quote inside the value and wraps the result in quotes, so it's
		// becomes 'it''s'; a null argument throws NullPointerException.
		return "'" + s.replace("'", "''") + "'";
	}

	/** A condition on a column: none for null, IS NULL for "", else LIKE a pattern or = a name. */
	private static String and(String column, String value, boolean pattern) {
		// Null means the caller does not narrow by this column, so the condition adds nothing.
		if (value == null)
			return "";
		// An empty string selects rows whose column is NULL, as JDBC defines "" for catalog and
		// schema arguments.
		if (value.length() == 0)
			return " AND " + column + " IS NULL";
		// For example, and("TABLE_SCHEMA", "APP%", true) gives " AND TABLE_SCHEMA LIKE 'APP%'
		// ESCAPE '\'". The Java literal '\\' is a single backslash, the same character
		// getSearchStringEscape reports. With pattern false the value is compared with =, so % and
		// _ match themselves. The leading " AND " lets callers chain conditions after WHERE 1 = 1.
		return " AND " + column + (pattern ? " LIKE " + quote(value) + " ESCAPE '\\'" : " = " + quote(value));
	}

	/** The java.sql.Types code of a standard SQL type name; OTHER when unknown. */
	private static Integer typeCode(Object typeName) {
		// Null becomes "", which is not a key and does not end in " ARRAY", so it falls through to
		// OTHER; " integer " becomes INTEGER and maps to Types.INTEGER.
		String name = typeName == null ? "" : typeName.toString().trim().toUpperCase();
		Integer code = TYPE_CODES.get(name);
		// Names missing from the table but ending in " ARRAY", such as INTEGER ARRAY, map to
		// Types.ARRAY; anything else maps to Types.OTHER.
		return code != null ? code : name.endsWith(" ARRAY") ? Types.ARRAY : Types.OTHER;
	}

	/** The DatabaseMetaData.importedKey* code of a referential action. */
	private static Integer rule(Object action) {
		// Trims and upper-cases the value first, so "cascade " still matches CASCADE.
		String s = action == null ? "" : action.toString().trim().toUpperCase();
		// Anything not matched, null and NO ACTION included, maps to importedKeyNoAction.
		return s.equals("CASCADE") ? importedKeyCascade : s.equals("SET NULL") ? importedKeySetNull
			: s.equals("SET DEFAULT") ? importedKeySetDefault : s.equals("RESTRICT") ? importedKeyRestrict
			: importedKeyNoAction;
	}

	/** Part 1 (major) or 2 (minor) of the server's version string; 0 when it has none. */
	private int serverVersion(int part) throws SQLException {
		// Read from the channel on every call; the value is not cached here.
		String version = connection.getChannel().getServerProductVersion();
		// Finds the first run of digits, optionally followed by a dot and a second run. A null
		// version is matched as "", which finds nothing.
		Matcher m = Pattern.compile("(\\d+)(?:\\.(\\d+))?").matcher(version == null ? "" : version);
		// "Server 7.4.2" gives 7 for part 1 and 4 for part 2; "12" gives 12 and then 0, because
		// group 2 is null; a string without digits gives 0 for both.
		return m.find() && m.group(part) != null ? Integer.parseInt(m.group(part)) : 0;
	}

	/*
	 * Facts about the driver and the connection.
	 */

	public String getURL() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getURL()");
		// The URL and user come from the options the connection was opened with, not from the
		// server.
		return connection.getOptions().getURL();
	}

	public String getUserName() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getUserName()");
		// This is the user from the connection options, which may differ from any name the server
		// applies after log-in.
		return connection.getOptions().getUser();
	}

	public Connection getConnection() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getConnection()");
		// The same connection object this metadata was built for, not a new one.
		return connection;
	}

	public String getDriverName() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDriverName()");
		return DRIVER_NAME;
	}

	public String getDriverVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDriverVersion()");
		return DRIVER_VERSION;
	}

	// These two declare no SQLException, so they log only once the logger is known.
	public int getDriverMajorVersion() {
		// Reads the field directly: before any other method has run logger(), the field is null
		// and the call goes unlogged.
		if (logger != null && logger.isDebugEnabled()) logger.debug("DatabaseMetaData.getDriverMajorVersion()");
		return DRIVER.getMajorVersion();
	}

	public int getDriverMinorVersion() {
		if (logger != null && logger.isDebugEnabled()) logger.debug("DatabaseMetaData.getDriverMinorVersion()");
		return DRIVER.getMinorVersion();
	}

	public int getJDBCMajorVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getJDBCMajorVersion()");
		// JDBC 4.1 is reported by the fixed values of this method and the next.
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getJDBCMinorVersion()");
		return 1;
	}

	/*
	 * Facts about the server, as it reports them at log-in.
	 */

	public String getDatabaseProductName() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDatabaseProductName()");
		// The name the channel holds from log-in, so it needs no query.
		return connection.getChannel().getServerProductName();
	}

	public String getDatabaseProductVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDatabaseProductVersion()");
		return connection.getChannel().getServerProductVersion();
	}

	public int getDatabaseMajorVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDatabaseMajorVersion()");
		// Parses the major number out of the product version string via serverVersion.
		return serverVersion(1);
	}

	public int getDatabaseMinorVersion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDatabaseMinorVersion()");
		// Parses the minor number; a version string without a dotted second part gives 0.
		return serverVersion(2);
	}

	/*
	 * Capabilities.
	 */

	public boolean allProceduresAreCallable() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.allProceduresAreCallable()");
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.allTablesAreSelectable()");
		return false;
	}

	public boolean isReadOnly() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.isReadOnly()");
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.nullsAreSortedHigh()");
		// JDBC treats these four null-ordering answers as alternatives, and only nullsAreSortedLow
		// answers true.
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.nullsAreSortedLow()");
		return true;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.nullsAreSortedAtStart()");
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.nullsAreSortedAtEnd()");
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.usesLocalFiles()");
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.usesLocalFilePerTable()");
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMixedCaseIdentifiers()");
		// Unquoted identifiers are reported as stored in upper case, so callers should pass
		// upper-case names to the catalog calls.
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesUpperCaseIdentifiers()");
		return true;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesLowerCaseIdentifiers()");
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesMixedCaseIdentifiers()");
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMixedCaseQuotedIdentifiers()");
		// Quoted identifiers keep their case, which is why all three storesXxxQuotedIdentifiers
		// answers are false.
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesUpperCaseQuotedIdentifiers()");
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesLowerCaseQuotedIdentifiers()");
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.storesMixedCaseQuotedIdentifiers()");
		return false;
	}

	public String getIdentifierQuoteString() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getIdentifierQuoteString()");
		// Identifiers are quoted with double quotes.
		return "\"";
	}

	public String getSQLKeywords() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSQLKeywords()");
		// An empty list: no keywords are reported beyond those of SQL:2003.
		return "";
	}

	// The driver does no escape processing, so it offers no {fn ...} functions.
	public String getNumericFunctions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getNumericFunctions()");
		// Each of the four function lists is empty.
		return "";
	}

	public String getStringFunctions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getStringFunctions()");
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSystemFunctions()");
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getTimeDateFunctions()");
		return "";
	}

	public String getSearchStringEscape() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSearchStringEscape()");
		// A caller escaping _ or % in a name with a backslash gets a literal match, because and()
		// emits ESCAPE with this same character.
		return "\\";
	}

	public String getExtraNameCharacters() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getExtraNameCharacters()");
		// Only the standard identifier characters are reported.
		return "";
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsAlterTableWithAddColumn()");
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsAlterTableWithDropColumn()");
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsColumnAliasing()");
		return true;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.nullPlusNonNullIsNull()");
		// Concatenating or adding NULL to a non-null value gives NULL.
		return true;
	}

	public boolean supportsConvert() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsConvert()");
		// Both forms of supportsConvert answer false for every pair of types.
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsConvert(" + fromType + ", " + toType + ")");
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsTableCorrelationNames()");
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsDifferentTableCorrelationNames()");
		// Correlation names are supported, but they are not required to differ from the table
		// names.
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsExpressionsInOrderBy()");
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOrderByUnrelated()");
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsGroupBy()");
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsGroupByUnrelated()");
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsGroupByBeyondSelect()");
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsLikeEscapeClause()");
		return true;
	}

	// A call returns several cursors (CallableStatement.getMoreResults).
	public boolean supportsMultipleResultSets() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMultipleResultSets()");
		return true;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMultipleTransactions()");
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsNonNullableColumns()");
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMinimumSQLGrammar()");
		// The grammar answers claim the minimum and core ODBC levels and ANSI-92 entry level only.
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCoreSQLGrammar()");
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsExtendedSQLGrammar()");
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsANSI92EntryLevelSQL()");
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsANSI92IntermediateSQL()");
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsANSI92FullSQL()");
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsIntegrityEnhancementFacility()");
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOuterJoins()");
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsFullOuterJoins()");
		// All three outer-join answers are true.
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsLimitedOuterJoins()");
		return true;
	}

	public String getSchemaTerm() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSchemaTerm()");
		// The three terms below are the plain JDBC words, and catalog names come first, separated
		// by a dot.
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getProcedureTerm()");
		return "procedure";
	}

	public String getCatalogTerm() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getCatalogTerm()");
		return "catalog";
	}

	public boolean isCatalogAtStart() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.isCatalogAtStart()");
		return true;
	}

	public String getCatalogSeparator() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getCatalogSeparator()");
		return ".";
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSchemasInDataManipulation()");
		// Schemas may qualify names in every kind of statement listed here.
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSchemasInProcedureCalls()");
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSchemasInTableDefinitions()");
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSchemasInIndexDefinitions()");
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSchemasInPrivilegeDefinitions()");
		return true;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCatalogsInDataManipulation()");
		// Catalogs may qualify names in data manipulation and procedure calls, but not in table,
		// index or privilege definitions.
		return true;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCatalogsInProcedureCalls()");
		return true;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCatalogsInTableDefinitions()");
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCatalogsInIndexDefinitions()");
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCatalogsInPrivilegeDefinitions()");
		return false;
	}

	// Result sets are read-only and Statement.setCursorName is unsupported.
	public boolean supportsPositionedDelete() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsPositionedDelete()");
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsPositionedUpdate()");
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSelectForUpdate()");
		// SELECT ... FOR UPDATE is reported unsupported, in line with the read-only result sets
		// above.
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsStoredProcedures()");
		// Stored procedures are listed by getProcedures and getProcedureColumns.
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSubqueriesInComparisons()");
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSubqueriesInExists()");
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSubqueriesInIns()");
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSubqueriesInQuantifieds()");
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsCorrelatedSubqueries()");
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsUnion()");
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsUnionAll()");
		return true;
	}

	// Cursors close at commit (CLOSE_CURSORS_AT_COMMIT); statements stay usable.
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOpenCursorsAcrossCommit()");
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOpenCursorsAcrossRollback()");
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOpenStatementsAcrossCommit()");
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsOpenStatementsAcrossRollback()");
		return true;
	}

	// Limits: 0 means no limit or not known.
	public int getMaxBinaryLiteralLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxBinaryLiteralLength()");
		// Every getMaxXxx answer here is 0.
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxCharLiteralLength()");
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnNameLength()");
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnsInGroupBy()");
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnsInIndex()");
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnsInOrderBy()");
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnsInSelect()");
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxColumnsInTable()");
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxConnections()");
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxCursorNameLength()");
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxIndexLength()");
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxSchemaNameLength()");
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxProcedureNameLength()");
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxCatalogNameLength()");
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxRowSize()");
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.doesMaxRowSizeIncludeBlobs()");
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxStatementLength()");
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxStatements()");
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxTableNameLength()");
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxTablesInSelect()");
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getMaxUserNameLength()");
		return 0;
	}

	// Transactions: the connection commits and rolls back, at READ_UNCOMMITTED only.
	public int getDefaultTransactionIsolation() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getDefaultTransactionIsolation()");
		// Every isolation answer names READ_UNCOMMITTED and no other level.
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	public boolean supportsTransactions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsTransactions()");
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsTransactionIsolationLevel(" + level + ")");
		// Returns true only for TRANSACTION_READ_UNCOMMITTED; every other level, TRANSACTION_NONE
		// included, is false.
		return level == Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsDataDefinitionAndDataManipulationTransactions()");
		// Transactions cover data manipulation only; data definition statements commit the open
		// transaction instead of being ignored.
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsDataManipulationTransactionsOnly()");
		return true;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.dataDefinitionCausesTransactionCommit()");
		return true;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.dataDefinitionIgnoredInTransactions()");
		return false;
	}

	// Result sets: forward-only, read-only, closed at commit.
	public boolean supportsResultSetType(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsResultSetType(" + type + ")");
		// Only TYPE_FORWARD_ONLY is accepted; the scrollable types answer false.
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsResultSetConcurrency(" + type + ", " + concurrency + ")");
		// Both arguments must match: TYPE_FORWARD_ONLY with CONCUR_READ_ONLY is the only true
		// pair.
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsResultSetHoldability(" + holdability + ")");
		// Only CLOSE_CURSORS_AT_COMMIT is accepted, which matches getResultSetHoldability.
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getResultSetHoldability()");
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.ownUpdatesAreVisible(" + type + ")");
		// The six visibility answers and the three detection answers are false for every
		// result-set type passed in.
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.ownDeletesAreVisible(" + type + ")");
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.ownInsertsAreVisible(" + type + ")");
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.othersUpdatesAreVisible(" + type + ")");
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.othersDeletesAreVisible(" + type + ")");
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.othersInsertsAreVisible(" + type + ")");
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.updatesAreDetected(" + type + ")");
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.deletesAreDetected(" + type + ")");
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.insertsAreDetected(" + type + ")");
		return false;
	}

	// Statement.addBatch and executeBatch throw.
	public boolean supportsBatchUpdates() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsBatchUpdates()");
		return false;
	}

	public boolean supportsSavepoints() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsSavepoints()");
		return false;
	}

	// CallableStatement.registerOutParameter(String, ...) takes parameter names.
	public boolean supportsNamedParameters() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsNamedParameters()");
		return true;
	}

	// A call's cursors stay open with getMoreResults(KEEP_CURRENT_RESULT).
	public boolean supportsMultipleOpenResults() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsMultipleOpenResults()");
		return true;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsGetGeneratedKeys()");
		// Generated keys are not offered, so generatedKeyAlwaysReturned is false as well.
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.generatedKeyAlwaysReturned()");
		return false;
	}

	public int getSQLStateType() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSQLStateType()");
		// sqlStateSQL is the DatabaseMetaData constant for SQLSTATE values that follow the SQL
		// standard.
		return sqlStateSQL;
	}

	// LOB values are read whole into client-side copies.
	public boolean locatorsUpdateCopy() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.locatorsUpdateCopy()");
		return true;
	}

	public boolean supportsStatementPooling() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsStatementPooling()");
		return false;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getRowIdLifetime()");
		// ROWID values are not offered.
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.supportsStoredFunctionsUsingCallSyntax()");
		// Reported false for calling stored functions with the JDBC call escape.
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.autoCommitFailureClosesAllResultSets()");
		return false;
	}

	/*
	 * Catalog calls, over the server's INFORMATION_SCHEMA.
	 */

	public ResultSet getCatalogs() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getCatalogs()");
		// DISTINCT is needed because SCHEMATA holds one row per schema, so a catalog with several
		// schemas would repeat.
		return result(columns("TABLE_CAT", "S"),
			query("SELECT DISTINCT CATALOG_NAME FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY 1", 1));
	}

	public ResultSet getSchemas() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSchemas()");
		// Null for both arguments means no filter on either column.
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSchemas(" + catalog + ", " + schemaPattern + ")");
		// The catalog is matched exactly and the schema as a LIKE pattern. ORDER BY 2, 1 sorts by
		// catalog and then schema, although the result lists the schema column first.
		return result(columns("TABLE_SCHEM,TABLE_CATALOG", "SS"),
			query("SELECT SCHEMA_NAME, CATALOG_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE 1 = 1"
				+ and("CATALOG_NAME", catalog, false) + and("SCHEMA_NAME", schemaPattern, true) + " ORDER BY 2, 1", 2));
	}

	public ResultSet getTableTypes() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getTableTypes()");
		// Selects through TABLE_TYPE, so the list shows TABLE rather than BASE TABLE, and these
		// names are the ones getTables filters on.
		return result(columns("TABLE_TYPE", "S"),
			query("SELECT DISTINCT " + TABLE_TYPE + " FROM INFORMATION_SCHEMA.TABLES ORDER BY 1", 1));
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// The types array is logged as a list; a null array logs as null.
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + (types == null ? null : Arrays.asList(types)) + ")");
		// The select list and the types filter both use the TABLE_TYPE expression, so a caller
		// asks for "TABLE", not "BASE TABLE".
		StringBuilder sql = new StringBuilder("SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, " + TABLE_TYPE
			+ " FROM INFORMATION_SCHEMA.TABLES WHERE 1 = 1" + and("TABLE_CATALOG", catalog, false)
			+ and("TABLE_SCHEMA", schemaPattern, true) + and("TABLE_NAME", tableNamePattern, true));
		if (types != null) {
			// The list starts with NULL so that an empty types array still gives valid SQL, " IN
			// (NULL)", which matches no row because NULL never compares equal. {"TABLE", "VIEW"}
			// gives " IN (NULL, 'TABLE', 'VIEW')". A null types array adds no filter at all.
			sql.append(" AND ").append(TABLE_TYPE).append(" IN (NULL");
			for (String type : types)
				sql.append(", ").append(quote(String.valueOf(type)));
			sql.append(")");
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		// ORDER BY 4, 1, 2, 3 sorts by type, catalog, schema and name, as JDBC orders getTables;
		// copyOf pads each four-value row with nulls up to the ten JDBC columns.
		for (Object[] r : query(sql.append(" ORDER BY 4, 1, 2, 3").toString(), 4))
			rows.add(Arrays.copyOf(r, 10));
		// All ten columns are VARCHAR; REMARKS through REF_GENERATION are always null.
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
			+ "SELF_REFERENCING_COL_NAME,REF_GENERATION", "SSSSSSSSSS"), rows);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		// Sixteen columns in a fixed order, read below as r[0] to r[15]; ORDER BY 14 sorts each
		// table's columns by ORDINAL_POSITION.
		String sql = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,"
			+ " NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, NUMERIC_PRECISION_RADIX, IS_NULLABLE, COLUMN_DEFAULT,"
			+ " CHARACTER_OCTET_LENGTH, ORDINAL_POSITION, IS_IDENTITY, IS_GENERATED"
			+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE 1 = 1" + and("TABLE_CATALOG", catalog, false)
			+ and("TABLE_SCHEMA", schemaPattern, true) + and("TABLE_NAME", tableNamePattern, true)
			+ and("COLUMN_NAME", columnNamePattern, true) + " ORDER BY 1, 2, 3, 14";
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] r : query(sql, 16)) {
			// DATA_TYPE arrives as a type name, and typeCode turns it into the java.sql.Types
			// code.
			Integer type = typeCode(r[4]);
			// Character length wins, then numeric precision; both arrived as Integer from query,
			// which is what makes this cast hold.
			Integer size = (Integer)(r[5] != null ? r[5] : r[6]);
			// Datetime columns have neither length nor precision, so when DATETIME_PRECISION is
			// present their size is the character length of the value's text form.
			if (size == null && r[8] != null && (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP
					|| type == Types.TIME_WITH_TIMEZONE || type == Types.TIMESTAMP_WITH_TIMEZONE)) {
				// the length of the value's string form, e.g. 26 for TIMESTAMP(6)
				int fraction = (Integer)r[8];
				// TIME WITH TIME ZONE with precision 0 gives 8 + 0 + 6 = 14; TIME(3) gives 8 + 4 =
				// 12; DATE gives 10. Only names containing WITH TIME ZONE get the extra 6.
				size = (type == Types.DATE ? 10 : type == Types.TIME || type == Types.TIME_WITH_TIMEZONE ? 8 : 19)
					+ (fraction > 0 ? fraction + 1 : 0) + (r[4].toString().toUpperCase().contains("WITH TIME ZONE") ? 6 : 0);
			}
			// The view's YES and NO map to columnNullable and columnNoNulls; any other value, null
			// included, maps to columnNullableUnknown.
			int nullable = "NO".equals(r[10]) ? columnNoNulls : "YES".equals(r[10]) ? columnNullable : columnNullableUnknown;
			// Twenty-four values in the JDBC getColumns order. DECIMAL_DIGITS takes the numeric
			// scale or, failing that, the datetime precision. IS_NULLABLE and IS_AUTOINCREMENT
			// pass the view's own text through, and IS_GENERATEDCOLUMN is YES only when
			// IS_GENERATED is ALWAYS. BUFFER_LENGTH, REMARKS, SQL_DATA_TYPE, SQL_DATETIME_SUB and
			// the scope and source columns are null.
			rows.add(new Object[] { r[0], r[1], r[2], r[3], type, r[4], size, null, r[7] != null ? r[7] : r[8], r[9],
				nullable, null, r[11], null, null, r[12], r[13], r[10], null, null, null, null, r[14], "ALWAYS".equals(r[15]) ? "YES" : "NO" });
		}
		// Twenty-four letters, one per name; DATA_TYPE and the size columns are INTEGER, and
		// SOURCE_DATA_TYPE is SMALLINT (H).
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,"
			+ "DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,"
			+ "ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,"
			+ "IS_GENERATEDCOLUMN", "SSSSISIIIIISSIIIISSSSHSS"), rows);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getProcedures(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ")");
		// Only routines of type PROCEDURE are listed; functions are not, and getFunctions returns
		// no rows.
		String sql = "SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES"
			+ " WHERE ROUTINE_TYPE = 'PROCEDURE'" + and("ROUTINE_CATALOG", catalog, false)
			+ and("ROUTINE_SCHEMA", schemaPattern, true) + and("ROUTINE_NAME", procedureNamePattern, true) + " ORDER BY 1, 2, 3, 4";
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] r : query(sql, 4))
			rows.add(new Object[] { r[0], r[1], r[2], null, null, null, null, procedureNoResult, r[3] });
		return result(columns("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
			+ "PROCEDURE_TYPE,SPECIFIC_NAME", "SSSSSSSHS"), rows);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getProcedureColumns(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ", " + columnNamePattern + ")");
		// Parameters join their routine on the full specific catalog, schema and name. ORDER BY 1,
		// 2, 3, 12, 11 sorts by catalog, schema, procedure name, specific name and then parameter
		// position.
		String sql = "SELECT R.ROUTINE_CATALOG, R.ROUTINE_SCHEMA, R.ROUTINE_NAME, P.PARAMETER_NAME, P.PARAMETER_MODE, P.DATA_TYPE,"
			+ " COALESCE(P.CHARACTER_MAXIMUM_LENGTH, P.NUMERIC_PRECISION), P.CHARACTER_OCTET_LENGTH, P.NUMERIC_SCALE,"
			+ " P.NUMERIC_PRECISION_RADIX, P.ORDINAL_POSITION, R.SPECIFIC_NAME"
			+ " FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P ON P.SPECIFIC_CATALOG = R.SPECIFIC_CATALOG"
			+ " AND P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME WHERE R.ROUTINE_TYPE = 'PROCEDURE'"
			+ and("R.ROUTINE_CATALOG", catalog, false) + and("R.ROUTINE_SCHEMA", schemaPattern, true)
			+ and("R.ROUTINE_NAME", procedureNamePattern, true) + and("P.PARAMETER_NAME", columnNamePattern, true)
			+ " ORDER BY 1, 2, 3, 12, 11";
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] r : query(sql, 12)) {
			// The mode is trimmed and upper-cased; a null mode becomes "" and maps to
			// procedureColumnUnknown.
			String mode = r[4] == null ? "" : r[4].toString().trim().toUpperCase();
			int columnType = mode.equals("IN") ? procedureColumnIn : mode.equals("OUT") ? procedureColumnOut
				: mode.equals("INOUT") ? procedureColumnInOut : procedureColumnUnknown;
			// Twenty values: PRECISION takes the coalesced length or precision, LENGTH and
			// CHAR_OCTET_LENGTH both take the octet length, and NULLABLE is
			// procedureNullableUnknown. IS_NULLABLE is "", which JDBC reads as unknown.
			rows.add(new Object[] { r[0], r[1], r[2], r[3], columnType, typeCode(r[5]), r[5], r[6], r[7], r[8], r[9],
				procedureNullableUnknown, null, null, null, null, r[7], r[10], "", r[11] });
		}
		return result(columns("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,"
			+ "PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,"
			+ "ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME", "SSSSHISIIHHHSSIIIISS"), rows);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getPrimaryKeys(" + catalog + ", " + schema + ", " + table + ")");
		// Catalog, schema and table are all matched exactly (pattern false), never as LIKE
		// patterns. ORDER BY 4 sorts by COLUMN_NAME, as JDBC orders getPrimaryKeys, and
		// ORDINAL_POSITION fills KEY_SEQ.
		String sql = "SELECT K.TABLE_CATALOG, K.TABLE_SCHEMA, K.TABLE_NAME, K.COLUMN_NAME, K.ORDINAL_POSITION, K.CONSTRAINT_NAME"
			+ " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
			+ " ON K.CONSTRAINT_CATALOG = C.CONSTRAINT_CATALOG AND K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA"
			+ " AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY'"
			+ and("K.TABLE_CATALOG", catalog, false) + and("K.TABLE_SCHEMA", schema, false) + and("K.TABLE_NAME", table, false)
			+ " ORDER BY 4";
		// The six queried columns already sit in JDBC order, so the rows are used as query returns
		// them.
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", "SSSSHS"), query(sql, 6));
	}

	/** The foreign key columns whose key and referenced tables meet a condition, in the JDBC columns. */
	private ResultSet keys(String condition, String order) throws SQLException {
		// Each referential constraint joins its own row in TABLE_CONSTRAINTS for deferrability,
		// its key columns (FK), and the columns of the unique constraint it refers to (PK).
		// Pairing PK.ORDINAL_POSITION with FK.POSITION_IN_UNIQUE_CONSTRAINT matches the columns
		// one to one, so a two-column key gives two rows, not four. condition must be empty or
		// start with " AND ", as and() produces.
		String sql = "SELECT PK.TABLE_CATALOG, PK.TABLE_SCHEMA, PK.TABLE_NAME, PK.COLUMN_NAME,"
			+ " FK.TABLE_CATALOG, FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.COLUMN_NAME, FK.ORDINAL_POSITION, R.UPDATE_RULE,"
			+ " R.DELETE_RULE, R.CONSTRAINT_NAME, R.UNIQUE_CONSTRAINT_NAME, C.IS_DEFERRABLE, C.INITIALLY_DEFERRED"
			+ " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
			+ " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C ON C.CONSTRAINT_CATALOG = R.CONSTRAINT_CATALOG"
			+ " AND C.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE FK ON FK.CONSTRAINT_CATALOG = R.CONSTRAINT_CATALOG"
			+ " AND FK.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND FK.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE PK ON PK.CONSTRAINT_CATALOG = R.UNIQUE_CONSTRAINT_CATALOG"
			+ " AND PK.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND PK.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME"
			+ " AND PK.ORDINAL_POSITION = FK.POSITION_IN_UNIQUE_CONSTRAINT WHERE 1 = 1" + condition + " ORDER BY " + order;
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] r : query(sql, 15)) {
			// Not deferrable unless IS_DEFERRABLE is YES; a deferrable key is initially deferred
			// only when INITIALLY_DEFERRED is YES, and initially immediate otherwise.
			int deferrability = !"YES".equals(r[13]) ? importedKeyNotDeferrable
				: "YES".equals(r[14]) ? importedKeyInitiallyDeferred : importedKeyInitiallyImmediate;
			// The update and delete rules go through rule(); FK_NAME is the constraint's own name
			// and PK_NAME the name of the unique constraint it refers to.
			rows.add(new Object[] { r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], rule(r[9]), rule(r[10]),
				r[11], r[12], deferrability });
		}
		// KEY_SEQ, the two rules and DEFERRABILITY are SMALLINT (H); the rest are VARCHAR.
		return result(columns("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
			+ "FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY", "SSSSSSSSHHHSSH"), rows);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getImportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		// Filters on the foreign-key table and sorts by the referenced table's catalog, schema and
		// name (1, 2, 3), then KEY_SEQ (9).
		return keys(and("FK.TABLE_CATALOG", catalog, false) + and("FK.TABLE_SCHEMA", schema, false)
			+ and("FK.TABLE_NAME", table, false), "1, 2, 3, 9");
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getExportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		// Filters on the referenced table and sorts by the foreign-key table's catalog, schema and
		// name (5, 6, 7), then KEY_SEQ.
		return keys(and("PK.TABLE_CATALOG", catalog, false) + and("PK.TABLE_SCHEMA", schema, false)
			+ and("PK.TABLE_NAME", table, false), "5, 6, 7, 9");
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getCrossReference(" + parentCatalog + ", " + parentSchema + ", " + parentTable + ", " + foreignCatalog + ", " + foreignSchema + ", " + foreignTable + ")");
		// Narrows both sides at once; a null argument leaves that side open, so passing only the
		// parent arguments gives the same rows as getExportedKeys.
		return keys(and("PK.TABLE_CATALOG", parentCatalog, false) + and("PK.TABLE_SCHEMA", parentSchema, false)
			+ and("PK.TABLE_NAME", parentTable, false) + and("FK.TABLE_CATALOG", foreignCatalog, false)
			+ and("FK.TABLE_SCHEMA", foreignSchema, false) + and("FK.TABLE_NAME", foreignTable, false), "5, 6, 7, 9");
	}

	/** The types the driver supports (JdbcUtil.isJdbcTypeSupported), by java.sql.Types code. */
	public ResultSet getTypeInfo() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getTypeInfo()");
		List<Object[]> rows = new ArrayList<Object[]>();
		// JDBCType lists the standard types; getVendorTypeNumber gives each one's java.sql.Types
		// code.
		for (JDBCType jdbcType : JDBCType.values()) {
			int c = jdbcType.getVendorTypeNumber();
			// Types that JdbcUtil reports unsupported are left out of the result.
			if (!JdbcUtil.isJdbcTypeSupported(c))
				continue;
			boolean text = c == Types.CHAR || c == Types.VARCHAR || c == Types.LONGVARCHAR || c == Types.CLOB;
			boolean binary = c == Types.BINARY || c == Types.VARBINARY || c == Types.LONGVARBINARY || c == Types.BLOB;
			boolean decimal = c == Types.NUMERIC || c == Types.DECIMAL;
			boolean number = decimal || c == Types.TINYINT || c == Types.SMALLINT || c == Types.INTEGER || c == Types.BIGINT
				|| c == Types.REAL || c == Types.FLOAT || c == Types.DOUBLE;
			// Precision per type: unbounded text and binary get Integer.MAX_VALUE, DECIMAL and
			// NUMERIC 128, TIMESTAMP 29 (19 + 1 + 9, the text form with nine fraction digits). 0
			// means no precision applies.
			int p = text || binary ? Integer.MAX_VALUE : decimal ? 128 : c == Types.TINYINT ? 3 : c == Types.SMALLINT ? 5
				: c == Types.INTEGER ? 10 : c == Types.BIGINT ? 19 : c == Types.REAL ? 7 : c == Types.FLOAT || c == Types.DOUBLE ? 15
				: c == Types.BIT || c == Types.BOOLEAN ? 1 : c == Types.DATE ? 10 : c == Types.TIME ? 8 : c == Types.TIMESTAMP ? 29 : 0;
			// A 0 from above becomes null, so types such as ARRAY report no PRECISION.
			Integer precision = p == 0 ? null : Integer.valueOf(p);
			// Text literals are quoted, binary ones start with X', and DATE, TIME and TIMESTAMP
			// carry their keyword; the suffix on the next lines is "'" whenever a prefix exists,
			// so DATE gives DATE '...'.
			String prefix = text ? "'" : binary ? "X'" : c == Types.DATE ? "DATE '" : c == Types.TIME ? "TIME '"
				: c == Types.TIMESTAMP ? "TIMESTAMP '" : null;
			// Decimal types take precision and scale; CHAR, VARCHAR, BINARY and VARBINARY take a
			// length; the rest take no parameters.
			String params = decimal ? "precision,scale" : c == Types.CHAR || c == Types.VARCHAR || c == Types.BINARY
				|| c == Types.VARBINARY ? "length" : null;
			// LOB, NULL, OTHER and JAVA_OBJECT types cannot appear in a WHERE clause
			// (typePredNone); every other type is fully searchable.
			boolean searchable = !(c == Types.BLOB || c == Types.CLOB || c == Types.LONGVARBINARY || c == Types.NULL
				|| c == Types.OTHER || c == Types.JAVA_OBJECT);
			// Eighteen values in the JDBC getTypeInfo order. CASE_SENSITIVE follows text;
			// MAXIMUM_SCALE is 128 for decimals and 9 for TIMESTAMP; NUM_PREC_RADIX is 10 for
			// numeric types and null otherwise.
			rows.add(new Object[] { JdbcUtil.getJdbcTypeName(c), c, precision, prefix, prefix == null ? null : "'", params,
				typeNullable, text, searchable ? typeSearchable : typePredNone, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
				null, 0, decimal ? 128 : c == Types.TIMESTAMP ? 9 : 0, null, null, number ? Integer.valueOf(10) : null });
		}
		// JDBC orders getTypeInfo by DATA_TYPE, so rows are sorted by their Types code, held as an
		// Integer at index 1.
		rows.sort(new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return ((Integer)a[1]).compareTo((Integer)b[1]);
			}
		});
		// The eighteen letters match the eighteen names; CASE_SENSITIVE and the three flags after
		// SEARCHABLE are BOOLEAN.
		return result(columns("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,"
			+ "CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,"
			+ "MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", "SIISSSHBHBBBSHHIII"), rows);
	}

	/*
	 * The other result-set calls: empty results with their JDBC columns.
	 */

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getColumnPrivileges(" + catalog + ", " + schema + ", " + table + ", " + columnNamePattern + ")");
		// A null row list gives an empty result whose metadata still names the JDBC columns, so
		// callers can read getMetaData without rows; the arguments are only logged.
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE", "SSSSSSSS"), null);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getTablePrivileges(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE", "SSSSSSS"), null);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getBestRowIdentifier(" + catalog + ", " + schema + ", " + table + ", " + scope + ", " + nullable + ")");
		// Returns no rows; this method and getVersionColumns build the same eight JDBC columns.
		return result(columns("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", "HSISIIHH"), null);
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getVersionColumns(" + catalog + ", " + schema + ", " + table + ")");
		return result(columns("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", "HSISIIHH"), null);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getIndexInfo(" + catalog + ", " + schema + ", " + table + ", " + unique + ", " + approximate + ")");
		// NON_UNIQUE is BOOLEAN (B), and CARDINALITY and PAGES are BIGINT (L), as JDBC types them;
		// no index rows are returned whatever the flags.
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,"
			+ "COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION", "SSSBSSHHSSLLS"), null);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getUDTs(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + (types == null ? null : Arrays.toString(types)) + ")");
		// The types array is logged through Arrays.toString; the result has no rows.
		return result(columns("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE", "SSSSISH"), null);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSuperTypes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ")");
		return result(columns("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME", "SSSSSS"), null);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getSuperTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME", "SSSS"), null);
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getAttributes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + attributeNamePattern + ")");
		// Returns no rows; its twenty-one letters end with SMALLINT for SOURCE_DATA_TYPE.
		return result(columns("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,ATTR_SIZE,DECIMAL_DIGITS,"
			+ "NUM_PREC_RADIX,NULLABLE,REMARKS,ATTR_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
			+ "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE", "SSSSISIIIISSIIIISSSSH"), null);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getClientInfoProperties()");
		// No client info properties are listed.
		return result(columns("NAME,MAX_LEN,DEFAULT_VALUE,DESCRIPTION", "SISS"), null);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getFunctions(" + catalog + ", " + schemaPattern + ", " + functionNamePattern + ")");
		// Returns no rows, so functions appear neither here nor in getProcedures, which keeps to
		// PROCEDURE routines.
		return result(columns("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME", "SSSSHS"), null);
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getFunctionColumns(" + catalog + ", " + schemaPattern + ", " + functionNamePattern + ", " + columnNamePattern + ")");
		return result(columns("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,"
			+ "LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME",
			"SSSSHISIIHHHSIISS"), null);
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.getPseudoColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		// Returns no rows; pseudo columns are not listed.
		return result(columns("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,"
			+ "COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH,IS_NULLABLE", "SSSSIIIISSIS"), null);
	}

	/*
	 * java.sql.Wrapper
	 */

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.unwrap(" + iface.getCanonicalName() + ")");
		try {
			// Succeeds for any interface or class this object is an instance of, DatabaseMetaData
			// included.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			// A failed cast becomes an SQLException whose message comes from StatementImpl.msg for
			// that code and whose vendor code is the same digits parsed as an int.
			throw new SQLException(StatementImpl.msg("1900119", iface.getCanonicalName()), "", Integer.parseInt("1900119"));
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (logger().isDebugEnabled()) logger.debug("DatabaseMetaData.isWrapperFor(" + iface.getCanonicalName() + ")");
		// True exactly when unwrap would succeed for the same class.
		return iface.isInstance(this);
	}
}
