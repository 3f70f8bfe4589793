/*
 * Reads length-framed messages from the connection's socket and turns their tagged values back
 * into a name, request id, string args, fields and rows. processInput reads once, into the
 * holder's plain buffer or, with TLS, into its raw buffer, which unwrap then decrypts into the
 * plain buffer. decodeMessages cuts each whole frame into its own byte array, and handOn parses it
 * with readValue and readRows in the order WireEncoder.encode writes. The decoding settings must
 * agree with the encoder on the other end, since they change how strings, decimals, dates and
 * timestamps are laid out. close only sets a flag, and the reading thread drops the buffer on its
 * next call.
 */
package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Reads protocol messages from the socket of a ChannelConnection, as
 * WireEncoder writes them. Input is taken as it comes: a message split over
 * several reads waits for its rest, several messages in one read are all
 * handed on. Each message reaches the connection through commandParsed, an
 * error reply through commandError.
 */
public class WireDecoder {

    /** The name of an error reply; its first arg is the message. */
    static final String ERROR = "error";

    private final ChannelConnection connection;
    /**
     * Created lazily by processInput and set to null once the decoder is closed or a close is
     * pending; dbuf holds plain bytes, and sslbuf holds raw TLS bytes still to be unwrapped.
     */
    private ByteBufferHolder in;

    /**
     * Each of these must match the peer encoder's setting; with terminateUTF out of step, for
     * example, a length int would be read as text.
     */
    private boolean enableCISTimestamp;
    private boolean bytesDecimalCoding;
    private boolean terminateUTF;
    private boolean sameTimezone;
    private boolean enableNanosecond;
    private boolean stringDateDecoding;
    /**
     * Overwritten for every message parsed, before its END byte is checked, so after a failed
     * parse it holds that message's id.
     */
    private String requestId;
    /**
     * Volatile because close may run on another thread than the one calling processInput.
     */
    private volatile boolean closed;

    public WireDecoder(ChannelConnection connection) {
        this.connection = connection;
    }

    public void setEnableCISTimestamp(boolean b) {
        enableCISTimestamp = b;
    }

    public void setBytesDecimalCoding(boolean b) {
        bytesDecimalCoding = b;
    }

    public void setTerminateUTF(boolean b) {
        terminateUTF = b;
    }

    // ROW2 rows and zigzag integers are told by their type codes, and flood parts
    // by their args: these three settings change only the encoder's side
    public void setEnableRow2(boolean b) {
    }

    public void setEnableFlood(boolean b) {
    }

    public void setProtocolVersion(String value) {
    }

    public void setSameTimezone(boolean value) {
        sameTimezone = value;
    }

    public void setEnableNanosecond(boolean value) {
        enableNanosecond = value;
    }

    public void setStringDateDecoding(boolean value) {
        stringDateDecoding = value;
    }

    /** The request id of the message being handed on. */
    public String getRequestId() {
        // Only meaningful while or after handOn runs; error replies set it too.
        return requestId;
    }

    /**
     * Reads once from the socket and hands on every whole message read so far.
     */
    public void processInput() throws IOException {
        SocketChannel socket = connection.getSocket();
        SSLEngine engine = connection.getSSLEngine();
        // The buffer is released here, on the reading thread, because close may not touch it while
        // a read could be using it.
        if (closed || connection.isClosePending()) {
            in = null;
            return;
        }
        if (in == null)
            in = new ByteBufferHolder(socket, ByteBufferHolder.DBUF_SIZE, engine, connection.getLogger());
        int n;
        if (engine == null) {
            // Leaves at least a quarter of DBUF_SIZE free so the read has room; the plain path
            // reads straight into dbuf.
            in.ensureRemaining(ByteBufferHolder.DBUF_SIZE / 4);
            n = connection.read(in.dbuf);
        } else {
            // The raw read and its unwrap happen together under the connection's unwrap lock, so
            // sslbuf and the engine's unwrap side are used by one thread at a time.
            synchronized (connection.getSSLUnwrapLock()) {
                n = connection.read(in.sslbuf);
                unwrap(engine, socket);
            }
            // answer the handshake and send output that waited for it
            connection.getEncoder().flush();
        }
        // A negative count means end of stream: the connection is queued for close with an
        // IOException naming the peer, and nothing more is decoded.
        if (n < 0) {
            connection.registerForClose(new IOException(connection.getRemoteHostPort()
                    + " prematurely closed the connection."));
            return;
        }
        // Runs even when this read brought 0 bytes, so frames already in dbuf are still handed on.
        decodeMessages(socket);
    }

    /**
     * Flips sslbuf to reading mode, then unwraps into dbuf, growing dbuf to the session's
     * application buffer size before each pass. The loop ends on a status other than OK (such as
     * BUFFER_UNDERFLOW when only part of a TLS record has arrived), when sslbuf is empty, or when
     * a pass consumed and produced nothing and no wrap is due. The finally compact keeps unread
     * raw bytes for the next read.
     */
    private void unwrap(SSLEngine engine, SocketChannel socket) throws IOException {
        in.sslbuf.flip(socket);
        try {
            while (true) {
                in.ensureRemaining(engine.getSession().getApplicationBufferSize());
                SSLEngineResult result = engine.unwrap(in.sslbuf.getInternalBuffer(socket),
                        in.dbuf.getInternalBuffer(socket));
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
                    runDelegatedTasks(engine);
                // NEED_WRAP means the engine has handshake data to send, so the encoder is flushed
                // before unwrapping continues.
                boolean mustWrap = engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP;
                if (mustWrap) {
                    // the handshake answers before the rest of the input is unwrapped
                    connection.getEncoder().flush();
                }
                if (result.getStatus() != SSLEngineResult.Status.OK || !in.sslbuf.hasRemaining(socket))
                    return;
                // Without this guard a pass that makes no progress would loop forever.
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0 && !mustWrap)
                    return;
            }
        } finally {
            in.sslbuf.compact(socket);
        }
    }

    /**
     * Runs every delegated task on the calling thread, one after another; WireEncoder.wrap uses it
     * as well.
     */
    static void runDelegatedTasks(SSLEngine engine) {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    /**
     * A frame is an int body length followed by the body. The length is peeked at its absolute
     * position, so an incomplete frame stays whole in the buffer. For example, with 10 bytes
     * buffered and a length of 20, the loop returns and waits for more input.
     */
    private void decodeMessages(SocketChannel socket) throws IOException {
        in.dbuf.flip(socket);
        try {
            while (in.dbuf.remaining(socket) >= Integer.BYTES) {
                int start = in.position();
                int length = in.dbuf.getInt(socket, start);
                // A negative length cannot be framed, so the stream is rejected rather than
                // waiting for bytes that cannot arrive.
                if (length < 0)
                    throw new ProtocolException("bad message length " + length);
                if (in.dbuf.remaining(socket) < length + Integer.BYTES) {
                    // The frame is larger than the buffer, so the buffer is grown to fit it. For
                    // example, with length 100000 and 4000 bytes buffered, compact leaves position
                    // at 4000, and ensureRemaining asks for 100004 - 4000 = 96004 free bytes; flip
                    // restores reading mode for the finally compact.
                    if (in.dbuf.capacity(socket) < length + Integer.BYTES) {
                        // make room for the whole message
                        in.dbuf.compact(socket);
                        in.ensureRemaining(length + Integer.BYTES - in.position());
                        in.dbuf.flip(socket);
                    }
                    return;
                }
                // The body is copied out so that handOn works on its own buffer, unaffected when
                // dbuf is compacted and reused.
                byte[] body = new byte[length];
                in.position(start + Integer.BYTES);
                in.dbuf.get(socket, body);
                handOn(ByteBuffer.wrap(body));
            }
        } finally {
            // Moves any partial frame to the start of dbuf, where the next read appends to it.
            in.dbuf.compact(socket);
        }
    }

    /**
     * Values come in a fixed order: name, request id, an args array, a fields array, rows, then
     * the END byte. Running out of bytes becomes "truncated message", and a value of the wrong
     * type (such as a non-string arg) becomes "malformed message". Absent args become an empty
     * array.
     */
    private void handOn(ByteBuffer body) throws IOException {
        String name;
        String[] args;
        Object[] fields;
        Object[][] rows;
        try {
            name = (String) readValue(body);
            requestId = (String) readValue(body);
            Object[] argValues = (Object[]) readValue(body);
            fields = (Object[]) readValue(body);
            rows = readRows(body);
            if (body.get() != TypeCodes.END)
                throw new ProtocolException("message " + name + " does not end");
            args = argValues == null ? new String[0] : new String[argValues.length];
            for (int i = 0; i < args.length; i++)
                args[i] = (String) argValues[i];
        } catch (BufferUnderflowException ex) {
            throw new ProtocolException("truncated message");
        } catch (ClassCastException ex) {
            throw new ProtocolException("malformed message: " + ex.getMessage());
        }
        // An ERROR message goes to commandError with its first arg, or "" when it has none; every
        // other message goes to commandParsed.
        connection.setLastReceivedMessage(name);
        if (ERROR.equals(name))
            connection.commandError(args.length > 0 ? args[0] : "");
        else
            connection.commandParsed(name, null, requestId, args, fields, rows, -1);
    }

    /**
     * NULL means no rows. ROW gives a row count and then a length before each row, where -1 leaves
     * that row null. ROW2 gives the count and one width shared by every row. A peeked UNKNOWN byte
     * stands for the value at the same index of rows[r - 1]; for example, [[1,"a"],[2,"a"]] sent
     * with stripDuplicates reuses rows[0][1] for the second "a".
     */
    private Object[][] readRows(ByteBuffer body) throws IOException {
        byte code = body.get();
        if (code == TypeCodes.NULL)
            return null;
        if (code != TypeCodes.ROW && code != TypeCodes.ROW2)
            throw new ProtocolException("rows expected, got " + TypeCodes.toString(code));
        boolean row2 = code == TypeCodes.ROW2;
        Object[][] rows = new Object[body.getInt()][];
        int width = row2 ? body.getInt() : -1;
        for (int r = 0; r < rows.length; r++) {
            int n = row2 ? width : body.getInt();
            if (n < 0)
                continue;
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                // An absolute get peeks without consuming; the tag is consumed either by the get
                // below or by readValue.
                if (body.get(body.position()) == TypeCodes.UNKNOWN) {
                    // the same value as in the row above
                    body.get();
                    row[i] = rows[r - 1][i];
                } else {
                    row[i] = readValue(body);
                }
            }
            rows[r] = row;
        }
        return rows;
    }

    /**
     * Reads one tag byte and then the payload that tag implies; ARRAY recurses, so values may
     * nest. Zigzag values are narrowed back to short or int by cast.
     */
    Object readValue(ByteBuffer body) throws IOException {
        byte code = body.get();
        switch (code) {
        case TypeCodes.NULL:
            return null;
        case TypeCodes.STRING:
            return readString(body);
        case TypeCodes.BYTE:
            return body.get();
        case TypeCodes.SHORT:
            return body.getShort();
        case TypeCodes.INT:
            return body.getInt();
        case TypeCodes.LONG:
            return body.getLong();
        case TypeCodes.ZIGZAG_SHORT:
            return (short) readZigzag(body);
        case TypeCodes.ZIGZAG_INT:
            return (int) readZigzag(body);
        case TypeCodes.ZIGZAG_LONG:
            return readZigzag(body);
        case TypeCodes.BOOLEAN:
            // Any non-zero byte reads as true.
            return body.get() != 0;
        case TypeCodes.FLOAT:
            return body.getFloat();
        case TypeCodes.DOUBLE:
            return body.getDouble();
        case TypeCodes.BIG_DECIMAL:
            // Either an unscaled two's-complement integer plus an int scale, or decimal text;
            // which one is chosen by this decoder's bytesDecimalCoding.
            if (bytesDecimalCoding) {
                BigInteger unscaled = new BigInteger(readBytes(body));
                return new BigDecimal(unscaled, body.getInt());
            }
            return new BigDecimal(readString(body));
        case TypeCodes.BIG_DECIMAL_LONG:
            // An unscaled long then a scale; for example, 12345 with scale 2 gives 123.45.
            return BigDecimal.valueOf(body.getLong(), body.getInt());
        case TypeCodes.DATE:
            // sameTimezone sends epoch milliseconds. Otherwise the text is parsed by Date.valueOf,
            // or by fixed positions (year at 0-4, month at 5-7, day at 8-10) into a local-time
            // Date with the year offset by 1900 and a 0-based month.
            if (sameTimezone)
                return new Date(body.getLong());
            String date = readString(body);
            return stringDateDecoding ? Date.valueOf(date)
                    : new Date(number(date, 0, 4) - 1900, number(date, 5, 7) - 1, number(date, 8, 10));
        case TypeCodes.TIME:
            if (sameTimezone)
                return new Time(body.getLong());
            String time = readString(body);
            return stringDateDecoding ? Time.valueOf(time)
                    : new Time(number(time, 0, 2), number(time, 3, 5), number(time, 6, 8));
        case TypeCodes.TIMESTAMP:
            return readTimestamp(body);
        case TypeCodes.BINARY:
            return readBytes(body);
        case TypeCodes.BLOB:
            return new BlobImpl(readBytes(body));
        case TypeCodes.CLOB:
            return new ClobImpl(readString(body));
        case TypeCodes.CURSOR_ID:
            return new CursorId(readString(body));
        case TypeCodes.ARRAY:
            Object[] array = new Object[body.getInt()];
            for (int i = 0; i < array.length; i++)
                array[i] = readValue(body);
            return array;
        default:
            // Any code in the interval range is followed by the int SQL type and the interval's
            // text.
            if (code >= TypeCodes.INTERVAL_YEAR && code <= TypeCodes.INTERVAL_MINUTE_TO_SECOND) {
                int type = body.getInt();
                return new IntervalImpl(type, readString(body));
            }
            throw new ProtocolException("unknown type code " + code);
        }
    }

    /**
     * With sameTimezone, milliseconds are followed by an int of nanoseconds only when
     * enableNanosecond is set, matching the encoder. Otherwise the text is parsed either by
     * Timestamp.valueOf or by fixed positions.
     */
    private Timestamp readTimestamp(ByteBuffer body) throws IOException {
        Timestamp ts;
        if (sameTimezone) {
            ts = new Timestamp(body.getLong());
            if (enableNanosecond)
                ts.setNanos(body.getInt());
        } else {
            String text = readString(body);
            if (stringDateDecoding) {
                ts = Timestamp.valueOf(text);
            } else {
                int dot = text.indexOf('.', 19);
                // The fraction after the dot is padded to nine digits: ".5" becomes "5"+"00000000"
                // = 500000000 ns; longer fractions keep their first nine digits.
                String nanos = dot < 0 ? "0" : (text.substring(dot + 1) + "00000000").substring(0, 9);
                ts = new Timestamp(number(text, 0, 4) - 1900, number(text, 5, 7) - 1,
                        number(text, 8, 10), number(text, 11, 13), number(text, 14, 16),
                        number(text, 17, 19), Integer.parseInt(nanos));
            }
        }
        if (!enableCISTimestamp)
            return ts;
        // Rebuilt from the fields of ts with milliseconds first; setNanos then restores the full
        // nanoseconds.
        TimestampImpl cis = TimestampImpl.valueOf(ts.getYear() + 1900, ts.getMonth(), ts.getDate(),
                ts.getHours(), ts.getMinutes(), ts.getSeconds(), ts.getNanos() / 1000000);
        cis.setNanos(ts.getNanos());
        return cis;
    }

    private static int number(String text, int begin, int end) {
        return Integer.parseInt(text.substring(begin, end));
    }

    /**
     * Seven bits per byte, lowest group first, with the high bit marking that more bytes follow;
     * then zigzag maps the value back to signed. For example, 0x03 gives 3, and (3 >>> 1) ^ -1 =
     * -2; 0xAC 0x02 gives 44 + 2·128 = 300, which decodes to 150.
     */
    private static long readZigzag(ByteBuffer body) {
        long v = 0;
        int shift = 0;
        byte b;
        do {
            b = body.get();
            v |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return (v >>> 1) ^ -(v & 1);
    }

    /**
     * In terminated mode the text runs from the position up to the first zero byte, which is then
     * skipped. body.array() can be indexed by position because the body wraps its own whole array.
     */
    private String readString(ByteBuffer body) {
        if (terminateUTF) {
            int start = body.position();
            int end = start;
            while (body.get(end) != 0)
                end++;
            String s = new String(body.array(), start, end - start, StandardCharsets.UTF_8);
            body.position(end + 1);
            return s;
        }
        return new String(readBytes(body), StandardCharsets.UTF_8);
    }

    /**
     * An int length, then exactly that many bytes; a negative length fails at the array
     * allocation.
     */
    private static byte[] readBytes(ByteBuffer body) {
        byte[] bytes = new byte[body.getInt()];
        body.get(bytes);
        return bytes;
    }

    // the input buffer may be in use by the reading thread: it is let go there, not pooled
    public void close() {
        // Only raises the flag; processInput sees it on its next call and drops the buffer there.
        closed = true;
    }
}
