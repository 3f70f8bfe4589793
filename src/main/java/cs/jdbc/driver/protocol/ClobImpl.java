/*
 * Provides a Clob backed entirely by one in-memory String. A null value becomes an empty string.
 * Positions follow JDBC's 1-based counting and are converted to String's 0-based indexes. The
 * write methods always throw SQLException 1947005. After free, every method that calls checkClosed
 * throws SQLException 1905504.
 */
package cs.jdbc.driver.protocol;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * JDBC Clob (character lob) implementation Note that this is a VERY basic implementation of Clob's!
 * 
 */
public class ClobImpl implements Clob, JdbcMessageKeys {

    /**
     * Loaded once when the class is initialized and shared by every instance for message lookup.
     */
    private static final ResourceBundle rb = ResourceBundle
            .getBundle("cs.jdbc.driver.resources.JdbcMessages");

    // message lookup
    private static String msg(String key) {
        return rb.getString(key);
    }

    private static String msg(String key, String param1) {
        return MessageFormat.format(rb.getString(key), param1);
    }

    private static String msg(String key, String param1, String param2) {
        return MessageFormat.format(rb.getString(key), param1, param2);
    }

    /**
     * Replaced by truncate and set to null by free.
     */
    private String str;

    private boolean isClosed;

    public ClobImpl(String str) {
        // A null value is stored as "", so length returns 0 instead of failing.
        if (str == null)
            str = ""; // no lob, return as string
        this.str = str;
    }

    public String toString() {
        return str;
    }

    public long length() throws SQLException {
        checkClosed();

        // Counts UTF-16 chars, not bytes or code points.
        return str.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        checkClosed();

        try {
            // Converts to 0-based indexes: on "abcdef", pos 2 with length 3 gives substring(1, 4)
            // = "bcd". An out-of-range request becomes an SQLException with vendor code 1945004
            // and an empty SQLState.
            return str.substring((int) pos - 1, (int) pos - 1 + length);
        } catch (IndexOutOfBoundsException ex) {
            throw new SQLException(ex.toString(), "", 1945004);
        }
    }

    public Reader getCharacterStream() throws SQLException {
        checkClosed();

        return new StringReader(str);
    }

    public InputStream getAsciiStream() throws SQLException {
        checkClosed();

        // The bytes use the platform default charset.
        return new ByteArrayInputStream(str.getBytes());
    }

    public long position(String searchstr, long start) throws SQLException {
        checkClosed();

        try {
            // 1-based, -1 when not found
            int index = str.indexOf(searchstr, (int) start - 1);
            return index < 0 ? -1 : index + 1;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SQLException(ex.toString(), "", 1945004);
        }
    }

    public long position(Clob searchstr, long start) throws SQLException {
        checkClosed();

        try {
            // Reads the other Clob's whole text with a 1-based getSubString and reuses the String
            // search.
            return position(searchstr.getSubString(1, (int) searchstr.length()), start);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SQLException(ex.toString(), "", 1945004);
        }
    }

    public int setString(long pos, String str) throws SQLException {
        // Always throws; the message names the method signature that is not supported.
        throw new SQLException(msg("1947005", "int setString(long pos, String str)"), "",
                Integer.parseInt("1947005"));
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLException(
                msg("1947005", "int setString(long pos, String str, int offset, int len)"), "",
                Integer.parseInt("1947005"));
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLException(msg("1947005", "java.io.OutputStream setAsciiStream(long pos)"), "",
                Integer.parseInt("1947005"));
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLException(msg("1947005", "java.io.Writer setCharacterStream(long pos)"), "",
                Integer.parseInt("1947005"));
    }

    public void truncate(long len) throws SQLException {
        checkClosed();

        // A len that is at least the current length changes nothing; on "abcdef", truncate(3)
        // leaves "abc".
        if (len < str.length())
            str = str.substring(0, (int) len);
    }

    public void free() throws SQLException {
        // No closed check, so calling free again is allowed; afterwards toString returns null.
        str = null;
        isClosed = true;
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        checkClosed();
        // Checks the range before reading: pos must be at least 1 (error 1905505), and both pos -
        // 1 and pos - 1 + length must fit in the string (error 1905506). On "abcdef", pos 5 with
        // length 2 gives "ef", while length 3 reaches 7 > 6 and throws.
        if (pos < 1)
            throw new SQLException(msg("1905505", "pos", String.valueOf(pos)), "",
                    Integer.parseInt("1905505"));
        if (pos - 1 > str.length())
            throw new SQLException(msg("1905506", "pos", "Clob's"), "",
                    Integer.parseInt("1905506"));
        if (pos - 1 + length > str.length())
            throw new SQLException(msg("1905506", "pos + length", "Clob's"), "",
                    Integer.parseInt("1905506"));

        return new StringReader(getSubString(pos, (int) length));
    }

    private void checkClosed() throws SQLException {
        if (isClosed)
            throw new SQLException(msg("1905504", "Clob"),
                    "", Integer.parseInt("1905504"));
    }
}
