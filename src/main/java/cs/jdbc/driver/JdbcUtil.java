package cs.jdbc.driver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the driver's classes: error codes and messages of
 * exceptions, and the names of the java.sql.Types codes.
 */
public final class JdbcUtil {

    /** A code written in brackets, as in "[1900107]" or "[data-1900107]". */
    private static final Pattern BRACKETED_CODE = Pattern.compile("\\[(?:[A-Za-z_]+-)?(\\d{7})\\]");

    /** Any number of exactly seven digits. */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{7})(?!\\d)");

    private JdbcUtil() {
    }

    /**
     * Returns the 7-digit error code that a throwable carries: the non-zero
     * error code of an SQLException, else the code found in its message; the
     * causes are searched in turn.
     *
     * @param t the throwable, may be null
     * @return the error code, or 0 when there is none
     */
    public static int getErrorCode(Throwable t) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        for (Throwable cur = t; cur != null && seen.put(cur, Boolean.TRUE) == null; cur = cur.getCause()) {
            if (cur instanceof SQLException) {
                int code = ((SQLException) cur).getErrorCode();
                if (code != 0)
                    return code;
            }
            int code = getErrorCode(cur.getMessage());
            if (code != 0)
                return code;
        }
        return 0;
    }

    /**
     * Returns the 7-digit error code that a message carries: a code in
     * brackets (as in "[1900107]" or "[data-1900107]") if there is one,
     * else the first number of exactly seven digits.
     *
     * @param message the message, may be null
     * @return the error code, or 0 when there is none
     */
    public static int getErrorCode(String message) {
        if (message == null)
            return 0;
        Matcher m = BRACKETED_CODE.matcher(message);
        if (m.find())
            return Integer.parseInt(m.group(1));
        m = CODE.matcher(message);
        if (m.find())
            return Integer.parseInt(m.group(1));
        return 0;
    }

    /**
     * Returns the message to report for an I/O failure: its own message, else
     * that of its first cause that has one, else its class name.
     */
    public static String getIOExceptionMessage(IOException ex) {
        return getExceptionMessage(ex);
    }

    /**
     * Returns the message to report for an exception: its own message, else
     * that of its first cause that has one, else the exception itself as text.
     */
    public static String getExceptionMessage(Throwable ex) {
        if (ex == null)
            return null;
        Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        for (Throwable cur = ex; cur != null && seen.put(cur, Boolean.TRUE) == null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg != null && msg.length() > 0)
                return msg;
        }
        return ex.toString();
    }

    /**
     * Returns the name of a java.sql.Types code, such as "VARCHAR".
     */
    public static String getJdbcTypeName(int type) {
        switch (type) {
        case Types.BIT: return "BIT";
        case Types.TINYINT: return "TINYINT";
        case Types.SMALLINT: return "SMALLINT";
        case Types.INTEGER: return "INTEGER";
        case Types.BIGINT: return "BIGINT";
        case Types.FLOAT: return "FLOAT";
        case Types.REAL: return "REAL";
        case Types.DOUBLE: return "DOUBLE";
        case Types.NUMERIC: return "NUMERIC";
        case Types.DECIMAL: return "DECIMAL";
        case Types.CHAR: return "CHAR";
        case Types.VARCHAR: return "VARCHAR";
        case Types.LONGVARCHAR: return "LONGVARCHAR";
        case Types.DATE: return "DATE";
        case Types.TIME: return "TIME";
        case Types.TIMESTAMP: return "TIMESTAMP";
        case Types.BINARY: return "BINARY";
        case Types.VARBINARY: return "VARBINARY";
        case Types.LONGVARBINARY: return "LONGVARBINARY";
        case Types.NULL: return "NULL";
        case Types.OTHER: return "OTHER";
        case Types.JAVA_OBJECT: return "JAVA_OBJECT";
        case Types.DISTINCT: return "DISTINCT";
        case Types.STRUCT: return "STRUCT";
        case Types.ARRAY: return "ARRAY";
        case Types.BLOB: return "BLOB";
        case Types.CLOB: return "CLOB";
        case Types.REF: return "REF";
        case Types.DATALINK: return "DATALINK";
        case Types.BOOLEAN: return "BOOLEAN";
        case Types.ROWID: return "ROWID";
        case Types.NCHAR: return "NCHAR";
        case Types.NVARCHAR: return "NVARCHAR";
        case Types.LONGNVARCHAR: return "LONGNVARCHAR";
        case Types.NCLOB: return "NCLOB";
        case Types.SQLXML: return "SQLXML";
        case Types.REF_CURSOR: return "REF_CURSOR";
        case Types.TIME_WITH_TIMEZONE: return "TIME_WITH_TIMEZONE";
        case Types.TIMESTAMP_WITH_TIMEZONE: return "TIMESTAMP_WITH_TIMEZONE";
        default: return "UNKNOWN";
        }
    }

    /**
     * Returns the fully-qualified name of the Java class that stands for
     * values of a java.sql.Types code (the JDBC mapping of SQL types to Java
     * object types).
     */
    public static String getJdbcClassName(int type) {
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.NUMERIC:
        case Types.DECIMAL:
            return "java.math.BigDecimal";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
            return "java.lang.String";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "[B";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        case Types.NCLOB:
            return "java.sql.NClob";
        case Types.ARRAY:
            return "java.sql.Array";
        case Types.STRUCT:
            return "java.sql.Struct";
        case Types.REF:
            return "java.sql.Ref";
        case Types.DATALINK:
            return "java.net.URL";
        case Types.ROWID:
            return "java.sql.RowId";
        case Types.SQLXML:
            return "java.sql.SQLXML";
        case Types.REF_CURSOR:
            return "java.sql.ResultSet";
        default:
            return "java.lang.Object";
        }
    }

    /**
     * Returns true if the driver can send parameters of a java.sql.Types code.
     */
    public static boolean isJdbcTypeSupported(int type) {
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
        case Types.CLOB:
        case Types.NULL:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
            return true;
        default:
            return false;
        }
    }

    /**
     * Appends the stack trace of a throwable to a builder, and logs it
     * through the options' debug trace.
     */
    public static void printStackTraceWithLogging(Throwable t, StringBuilder buf, DriverOptions options) {
        if (t == null)
            return;
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        t.printStackTrace(pw);
        pw.flush();
        buf.append(w.toString());
        if (options != null && options.isDebugEnabled())
            options.debug(t);
    }
}
