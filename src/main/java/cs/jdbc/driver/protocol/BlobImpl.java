package cs.jdbc.driver.protocol;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 
 * Here the implementation is for a BLOB value stored completely in memory, not
 * persistent in database.<br>
 * 
 * If we want to fetch the whole BLOB data and store it in memory through
 * syntax like <code>ResultSet.getBlob(...).getBytes(...)</code>, we can face
 * OOM.
 */
public class BlobImpl implements Blob, JdbcMessageKeys {
  private static final ResourceBundle rb = ResourceBundle
      .getBundle("cs.jdbc.driver.resources.JdbcMessages");

  private static String msg(String key) {
    return rb.getString(key);
  }

  private static String msg(String key, String param1) {
    return MessageFormat.format(rb.getString(key), param1);
  }

  private static String msg(String key, String param1, String param2) {
    return MessageFormat.format(rb.getString(key), param1, param2);
  }

  private boolean isClosed = false;
  private byte[] bytes;

  /**
   * Creates a BLOB backed by the given bytes; <code>null</code> is treated as
   * an empty value.
   */
  public BlobImpl(byte[] bytes) {
    if (bytes == null) {
      bytes = new byte[0];
    }

    this.bytes = bytes;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      String hex = Integer.toHexString(bytes[i]);
      if (hex.length() == 1) {
        buf.append('0');
      }

      if (hex.length() > 2) {
        hex = hex.substring(hex.length() - 2);
      }

      buf.append(hex);
    }

    return buf.toString();
  }

  /**
   * @see java.sql.Blob#length()
   */
  public long length() throws SQLException {
    checkClosed();
    return bytes.length;
  }

  /**
   * @see java.sql.Blob#getBytes(long, int)
   */
  public byte[] getBytes(long pos, int length) throws SQLException {
    checkClosed();
    byte[] arr = new byte[length];
    try {
      System.arraycopy(bytes, (int) pos - 1, arr, 0, length);
      return arr;
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw new SQLException(ex.toString(), "", 1945004);
    }
  }

  /**
   * @see java.sql.Blob#getBinaryStream()
   */
  public InputStream getBinaryStream() throws SQLException {
    checkClosed();
    return new ByteArrayInputStream(bytes);
  }

  /**
   * Brute force search for the pattern, byte by byte.
   */
  public long position(byte[] pattern, long start) throws SQLException {
    checkClosed();
    int matchIndex = 0;
    for (int byteIndex = (int) start - 1; byteIndex < bytes.length; byteIndex++) {
      if (pattern[matchIndex] == bytes[byteIndex]) {
        matchIndex++;
      } else {
        // pattern in the bytes is not in a continuous sequence;
        // restart the search one byte after the previous candidate start
        byteIndex -= matchIndex;
        matchIndex = 0;
      }

      if (matchIndex == pattern.length) {
        // it is 1 based database indexing so adding +1 here
        return byteIndex - matchIndex + 2;
      }
    }

    return -1;
  }

  /**
   * @see java.sql.Blob#position(java.sql.Blob, long)
   */
  public long position(Blob pattern, long start) throws SQLException {
    checkClosed();
    try {
      return position(pattern.getBytes(1, (int) pattern.length()), start);
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw new SQLException(ex.toString(), "", 1945004);
    }
  }

  /**
   * @see java.sql.Blob#setBytes(long, byte[])
   */
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    throw new SQLException(msg("1947005",
        "int setBytes(long pos, byte[] bytes)"), "",
        Integer.parseInt("1947005"));
  }

  /**
   * @see java.sql.Blob#setBytes(long, byte[], int, int)
   */
  public int setBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException {

    throw new SQLException(msg("1947005",
        "int setBytes(long pos, byte[] bytes, int offset, int len)"), "",
        Integer.parseInt("1947005"));
  }

  /**
   * @see java.sql.Blob#setBinaryStream(long)
   */
  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw new SQLException(msg("1947005",
        "java.io.OutputStream setBinaryStream(long pos)"), "",
        Integer.parseInt("1947005"));
  }

  /**
   * @see java.sql.Blob#truncate(long)
   */
  public void truncate(long len) throws SQLException {
    checkClosed();
    if (len < bytes.length) {
      byte[] arr = new byte[(int) len];
      System.arraycopy(bytes, 0, arr, 0, (int) len);
      bytes = arr;
    }
  }

  /**
   * @see java.sql.Blob#free()
   */
  public void free() throws SQLException {
    bytes = null;
    isClosed = true;
  }

  /**
   * @see java.sql.Blob#getBinaryStream(long, long)
   */
  public InputStream getBinaryStream(long pos, long length)
      throws SQLException {
    checkClosed();
    if (pos < 1) {
      throw new SQLException(msg("1905505", "pos",
          String.valueOf(pos)), "",
          Integer.parseInt("1905505"));
    }
    if (pos - 1 > bytes.length) {
      throw new SQLException(msg("1905506", "pos", "Blob's"),
          "", Integer.parseInt("1905506"));
    }
    if (pos - 1 + length > bytes.length) {
      throw new SQLException(msg("1905506", "pos + length",
          "Blob's"), "", Integer.parseInt("1905506"));
    }

    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  private void checkClosed() throws SQLException {
    if (isClosed) {
      throw new SQLException(
          msg("1905504", "Blob"), "",
          Integer.parseInt("1905504"));
    }
  }

}
