/*
 * Encodes messages into tagged byte arrays and queues them, length-framed, in one output buffer
 * shared by every writing thread. writeMessage encodes outside any lock, then appends and flushes
 * under the connection's write lock. flush writes what the socket takes, directly or through
 * SSLEngine wrap, and asks the connection to watch for writability only while output is left, so
 * processOutput can finish it later. The coding settings (integer form by protocol version, ROW2
 * rows, duplicate stripping, decimal and date forms) must match the decoder on the other end.
 * close frees the buffer under the same lock.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.channels.SocketChannel;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Writes protocol messages to the socket of a ChannelConnection.
 * <p>
 * A message is framed as an int length followed by its body: the name, the
 * request id, the args, the fields, the rows and END. Every value is tagged
 * with a code of {@link TypeCodes}. Output that the socket does not take at
 * once waits in the output buffer until the selector reports the socket
 * writable (processOutput).
 */
public class WireEncoder {

    private final ChannelConnection connection;
    /**
     * Created lazily by buffer() and only touched under the write lock; set to null by close.
     */
    private ByteBufferHolder out;

    private boolean bytesDecimalCoding;
    private boolean terminateUTF;
    private boolean enableRow2;
    private boolean enableFlood;
    private boolean stripDuplicates;
    private boolean decimalLongCoding;
    private boolean stripTrailingZeros;
    private boolean sameTimezone;
    private boolean enableNanosecond;
    /**
     * Set only by setProtocolVersion; decides between fixed-width and varint integers.
     */
    private boolean zigzag;
    /**
     * Remembers whether write interest is registered, so the connection is told only when that
     * changes.
     */
    private boolean writeRegistered;

    public WireEncoder(ChannelConnection connection) {
        this.connection = connection;
    }

    public void setBytesDecimalCoding(boolean b) {
        bytesDecimalCoding = b;
    }

    public void setTerminateUTF(boolean b) {
        terminateUTF = b;
    }

    public void setEnableRow2(boolean b) {
        enableRow2 = b;
    }

    public void setEnableFlood(boolean b) {
        enableFlood = b;
    }

    public boolean isEnableFlood() {
        return enableFlood;
    }

    public void setStripDuplicates(boolean b) {
        stripDuplicates = b;
    }

    public void setDecimalLongCoding(boolean b) {
        decimalLongCoding = b;
    }

    /**
     * Controls whether writeDecimal strips trailing zeros before coding.
     */
    public void stripTrailingZeros(boolean b) {
        stripTrailingZeros = b;
    }

    // protocol versions from 2 on code integers as zigzag varints
    public void setProtocolVersion(String value) {
        zigzag = majorVersion(value) >= 2;
    }

    public void setSameTimezone(boolean value) {
        sameTimezone = value;
    }

    public void setEnableNanosecond(boolean value) {
        enableNanosecond = value;
    }

    /**
     * Reads the leading digits only: "2.1" gives 2, "10" gives 10, "v2" and null give 0. Digits
     * too long for an int throw NumberFormatException.
     */
    static int majorVersion(String version) {
        if (version == null)
            return 0;
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end)))
            end++;
        return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
    }

    /**
     * Sends one message. May be called by several threads at once.
     */
    public void writeMessage(String name, String requestId, String[] args, Object[] fields,
            Object[][] rows) throws IOException {
        // Encoding before taking the lock keeps the lock held only for the copy, so a slow encode
        // does not block other writers.
        byte[] body = encode(name, requestId, args, fields, rows);
        synchronized (connection.getWriteLock()) {
            SocketChannel socket = connection.getSocket();
            buffer().ensureRemaining(body.length + Integer.BYTES);
            // The length counts only the body, not its own four bytes, as
            // WireDecoder.decodeMessages expects.
            out.dbuf.putInt(socket, body.length);
            out.dbuf.put(socket, body, 0, body.length);
            // Flushing under the same lock keeps frames from different threads whole and in order.
            flush();
        }
    }

    /**
     * Sends an error reply to the request with the given id.
     */
    public void writeError(String requestId, String message) throws IOException {
        // Becomes a message named WireDecoder.ERROR with the text as its only arg; the decoder
        // passes that arg to commandError.
        writeMessage(WireDecoder.ERROR, requestId, new String[] { message }, null, null);
    }

    /**
     * Writes what the socket takes of the pending output; asks the selector
     * for the rest.
     */
    public void processOutput() throws IOException {
        flush();
    }

    /**
     * Without TLS and with no buffer yet, there is nothing to send. With TLS the buffer is always
     * made, because wrap may produce handshake data even when no message is waiting.
     */
    public void flush() throws IOException {
        synchronized (connection.getWriteLock()) {
            SocketChannel socket = connection.getSocket();
            SSLEngine engine = connection.getSSLEngine();
            if (out == null && engine == null)
                return;
            // with TLS there may be handshake data to send before any message
            buffer();
            out.dbuf.flip(socket);
            try {
                if (engine == null) {
                    while (out.dbuf.hasRemaining(socket)) {
                        // Stops when the socket takes nothing; the rest stays in the buffer.
                        if (connection.write(out.dbuf, null, null) <= 0)
                            break;
                    }
                } else {
                    wrap(engine, socket);
                }
            } finally {
                out.dbuf.compact(socket);
            }
            // After compact, the position equals the count of unsent bytes; any left over turn
            // write interest on, and none turns it off.
            boolean pending = out.position() > 0;
            if (pending && !writeRegistered) {
                writeRegistered = true;
                connection.registerForWrite();
            } else if (!pending && writeRegistered) {
                writeRegistered = false;
                connection.unregisterForWrite();
            }
        }
    }

    private ByteBufferHolder buffer() {
        if (out == null)
            out = new ByteBufferHolder(connection.getSocket(), ByteBufferHolder.DBUF_SIZE,
                    connection.getSSLEngine(), connection.getLogger());
        return out;
    }

    // wraps the pending output (and handshake data) and writes it to the socket
    private void wrap(SSLEngine engine, SocketChannel socket) throws IOException {
        // Under the connection's wrap lock, encrypts from dbuf into sslbuf, writes the result and
        // clears sslbuf on each pass. NEED_TASK runs the delegated tasks and retries. The loop
        // stops on CLOSED, on a pass that makes no progress, or once dbuf is empty and no more
        // handshake data needs wrapping.
        synchronized (connection.getSSLWrapLock()) {
            while (true) {
                SSLEngineResult result = engine.wrap(out.dbuf.getInternalBuffer(socket),
                        out.sslbuf.getInternalBuffer(socket));
                out.sslbuf.flip(socket);
                if (out.sslbuf.hasRemaining(socket))
                    connection.writeSSLDataToSocket(out.sslbuf);
                out.sslbuf.clear(socket);
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    WireDecoder.runDelegatedTasks(engine);
                    continue;
                }
                if (result.getStatus() == SSLEngineResult.Status.CLOSED
                        || (result.bytesConsumed() == 0 && result.bytesProduced() == 0))
                    return;
                if (!out.dbuf.hasRemaining(socket)
                        && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP)
                    return;
            }
        }
    }

    /**
     * Holding the write lock means no writer is mid-copy when the buffer is deleted; a later
     * writeMessage makes a new one through buffer().
     */
    public void close() {
        synchronized (connection.getWriteLock()) {
            if (out != null)
                out.delete();
            out = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // value coding

    byte[] encode(String name, String requestId, String[] args, Object[] fields,
            Object[][] rows) throws IOException {
        // The order must match WireDecoder.handOn: name, request id, args, fields, rows, then END.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream data = new DataOutputStream(bytes);
        writeValue(data, name);
        writeValue(data, requestId);
        writeValue(data, args);
        writeValue(data, fields);
        writeRows(data, rows);
        data.writeByte(TypeCodes.END);
        data.flush();
        return bytes.toByteArray();
    }

    private void writeRows(DataOutputStream data, Object[][] rows) throws IOException {
        if (rows == null) {
            data.writeByte(TypeCodes.NULL);
            return;
        }
        // The width is the common length of all rows, or -1 if any row is null or differs. For
        // example, [[a,b],[c,d]] gives 2, sent as ROW2 with one width; [[a,b],null] gives -1, sent
        // as ROW with a length before each row and -1 for the null row. An empty array also gives
        // -1.
        int width = rows.length > 0 && rows[0] != null ? rows[0].length : -1;
        for (Object[] row : rows) {
            if (row == null || row.length != width)
                width = -1;
        }
        boolean row2 = enableRow2 && width >= 0;
        data.writeByte(row2 ? TypeCodes.ROW2 : TypeCodes.ROW);
        data.writeInt(rows.length);
        if (row2)
            data.writeInt(width);
        Object[] previous = null;
        for (Object[] row : rows) {
            if (!row2)
                data.writeInt(row == null ? -1 : row.length);
            if (row == null)
                continue;
            for (int i = 0; i < row.length; i++) {
                // Only String, Number, Boolean and Date values equal to the same column of the
                // last non-null row become a single UNKNOWN byte, which the decoder expands back
                // from the row above.
                if (stripDuplicates && previous != null && i < previous.length
                        && isRepeatable(row[i]) && row[i].equals(previous[i])) {
                    // the same value as in the row above
                    data.writeByte(TypeCodes.UNKNOWN);
                } else {
                    writeValue(data, row[i]);
                }
            }
            previous = row;
        }
    }

    /**
     * Null is never repeatable, so row[i].equals above cannot see null.
     */
    private static boolean isRepeatable(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof java.util.Date;
    }

    /**
     * Timestamp, java.sql.Date and Time all extend java.util.Date, so they are tested before it,
     * and a plain java.util.Date goes out as a Timestamp. Character and any unmatched object are
     * sent as STRING text, and the decoder gets back a String.
     */
    void writeValue(DataOutputStream data, Object value) throws IOException {
        if (value == null) {
            data.writeByte(TypeCodes.NULL);
        } else if (value instanceof String || value instanceof Character) {
            data.writeByte(TypeCodes.STRING);
            writeString(data, value.toString());
        } else if (value instanceof Integer) {
            writeInteger(data, TypeCodes.INT, TypeCodes.ZIGZAG_INT, (Integer) value);
        } else if (value instanceof Long) {
            writeInteger(data, TypeCodes.LONG, TypeCodes.ZIGZAG_LONG, (Long) value);
        } else if (value instanceof Short) {
            writeInteger(data, TypeCodes.SHORT, TypeCodes.ZIGZAG_SHORT, (Short) value);
        } else if (value instanceof Byte) {
            data.writeByte(TypeCodes.BYTE);
            data.writeByte((Byte) value);
        } else if (value instanceof Boolean) {
            data.writeByte(TypeCodes.BOOLEAN);
            data.writeBoolean((Boolean) value);
        } else if (value instanceof Float) {
            data.writeByte(TypeCodes.FLOAT);
            data.writeFloat((Float) value);
        } else if (value instanceof Double) {
            data.writeByte(TypeCodes.DOUBLE);
            data.writeDouble((Double) value);
        } else if (value instanceof BigDecimal) {
            writeDecimal(data, (BigDecimal) value);
        } else if (value instanceof Timestamp) {
            Timestamp ts = value instanceof TimestampImpl ? ((TimestampImpl) value).toTimestamp()
                    : (Timestamp) value;
            // Without nanoseconds, the value is cut to whole milliseconds: 123456789 ns becomes
            // 123000000.
            if (!enableNanosecond) {
                Timestamp millis = new Timestamp(ts.getTime());
                millis.setNanos(ts.getNanos() / 1000000 * 1000000);
                ts = millis;
            }
            data.writeByte(TypeCodes.TIMESTAMP);
            if (sameTimezone) {
                data.writeLong(ts.getTime());
                if (enableNanosecond)
                    data.writeInt(ts.getNanos());
            } else {
                // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f..., the fixed layout the decoder
                // parses by position.
                writeString(data, ts.toString());
            }
        } else if (value instanceof java.sql.Date || value instanceof Time) {
            data.writeByte(value instanceof Time ? TypeCodes.TIME : TypeCodes.DATE);
            if (sameTimezone)
                data.writeLong(((java.util.Date) value).getTime());
            else
                writeString(data, value.toString());
        } else if (value instanceof java.util.Date) {
            writeValue(data, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof byte[]) {
            data.writeByte(TypeCodes.BINARY);
            writeBytes(data, (byte[]) value);
        } else if (value instanceof Blob) {
            data.writeByte(TypeCodes.BLOB);
            try {
                Blob blob = (Blob) value;
                // The whole LOB is read into memory, with its length cast to int.
                writeBytes(data, blob.getBytes(1, (int) blob.length()));
            } catch (SQLException ex) {
                throw new ProtocolException(ex.getMessage());
            }
        } else if (value instanceof Clob) {
            data.writeByte(TypeCodes.CLOB);
            try {
                Clob clob = (Clob) value;
                writeString(data, clob.getSubString(1, (int) clob.length()));
            } catch (SQLException ex) {
                throw new ProtocolException(ex.getMessage());
            }
        } else if (value instanceof IntervalImpl) {
            IntervalImpl interval = (IntervalImpl) value;
            int type = interval.getSqlType();
            // The tag byte is the SQL type when it lies in the interval range, else
            // INTERVAL_SECOND; the int after it carries the real type, which the decoder uses.
            boolean known = type >= TypeCodes.INTERVAL_YEAR && type <= TypeCodes.INTERVAL_MINUTE_TO_SECOND;
            data.writeByte(known ? type : TypeCodes.INTERVAL_SECOND);
            data.writeInt(type);
            writeString(data, interval.toString());
        } else if (value instanceof CursorId) {
            data.writeByte(TypeCodes.CURSOR_ID);
            writeString(data, ((CursorId) value).getId());
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            data.writeByte(TypeCodes.ARRAY);
            data.writeInt(array.length);
            for (Object element : array)
                writeValue(data, element);
        } else {
            data.writeByte(TypeCodes.STRING);
            writeString(data, value.toString());
        }
    }

    /**
     * Zigzag maps signed values to unsigned ones (0→0, -1→1, 1→2, -2→3), then writes seven bits
     * per byte, lowest group first, setting the high bit on every byte but the last. For example,
     * 300 becomes 600 = 4·128 + 88, written as 0xD8 0x04. Without zigzag, SHORT takes 2 bytes, INT
     * 4 and LONG 8.
     */
    private void writeInteger(DataOutputStream data, byte code, byte zigzagCode, long value)
            throws IOException {
        if (zigzag) {
            data.writeByte(zigzagCode);
            long v = (value << 1) ^ (value >> 63);
            while ((v & ~0x7FL) != 0) {
                data.writeByte((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            data.writeByte((int) v);
        } else {
            data.writeByte(code);
            if (code == TypeCodes.SHORT)
                data.writeShort((int) value);
            else if (code == TypeCodes.INT)
                data.writeInt((int) value);
            else
                data.writeLong(value);
        }
    }

    /**
     * Stripping turns 1.2300 into 1.23 (unscaled 123, scale 2), and any zero into BigDecimal.ZERO
     * with scale 0. An unscaled value under 64 bits fits a long and goes out as BIG_DECIMAL_LONG;
     * for example, 123.45 is sent as 12345 and 2. The BIG_DECIMAL forms must match the decoder's
     * bytesDecimalCoding.
     */
    private void writeDecimal(DataOutputStream data, BigDecimal value) throws IOException {
        if (stripTrailingZeros)
            value = value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
        BigInteger unscaled = value.unscaledValue();
        if (decimalLongCoding && unscaled.bitLength() < 64) {
            data.writeByte(TypeCodes.BIG_DECIMAL_LONG);
            data.writeLong(unscaled.longValue());
            data.writeInt(value.scale());
        } else if (bytesDecimalCoding) {
            data.writeByte(TypeCodes.BIG_DECIMAL);
            writeBytes(data, unscaled.toByteArray());
            data.writeInt(value.scale());
        } else {
            data.writeByte(TypeCodes.BIG_DECIMAL);
            writeString(data, value.toString());
        }
    }

    private void writeString(DataOutputStream data, String s) throws IOException {
        // In terminated mode a zero byte ends the string, so the decoder stops reading the text at
        // its first zero byte.
        byte[] utf = s.getBytes(StandardCharsets.UTF_8);
        if (terminateUTF) {
            // a zero byte ends the string
            data.write(utf);
            data.writeByte(0);
        } else {
            writeBytes(data, utf);
        }
    }

    private static void writeBytes(DataOutputStream data, byte[] bytes) throws IOException {
        // An int length followed by the raw bytes, the form WireDecoder.readBytes reads.
        data.writeInt(bytes.length);
        data.write(bytes);
    }
}
