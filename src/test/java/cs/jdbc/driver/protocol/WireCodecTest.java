/*
 * Tests the wire encoder and decoder by joining two ChannelConnection subclasses over a loopback
 * TCP pair. The sender's encoder writes messages, and the receiver's processInput decodes them
 * into callbacks. Peer records each message as an array of name, request id, args, fields and
 * rows, and each error as a "requestId:message" string. A fresh socket pair is built before each
 * test and closed after it. The tests cover a round trip of a sample with one value of many types,
 * framing across reads, error replies, and flags that must change the bytes yet still decode to
 * equal values.
 */
package cs.jdbc.driver.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WireCodecTest {

    /**
     * A Logger that does nothing: methods returning boolean answer false, and every other method
     * returns null.
     */
    static final Logger QUIET = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
            new Class[] { Logger.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

    /** One end of a loopback socket pair, keeping what it decodes. */
    static class Peer extends ChannelConnection {
        final List<Object[]> messages = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        /**
         * Passes null as the first and 0 as the last super-constructor argument.
         * connectionInitialized is called in the constructor, so a Peer is ready as soon as it
         * exists.
         */
        Peer(SocketChannel channel) {
            super(null, channel, QUIET, 0);
            connectionInitialized();
        }

        /**
         * Calls processInput until at least one message is recorded, then removes and returns the
         * oldest. This keeps arrival order when one read decodes several messages.
         */
        Object[] next() throws IOException {
            while (messages.isEmpty())
                processInput();
            return messages.remove(0);
        }

        /**
         * The write-registration hooks stay empty because the tests write through the encoder and
         * drive reading by calling processInput themselves.
         */
        public void registerForWrite() {
        }

        public void unregisterForWrite() {
        }

        public void commandParsed(String name, String sql, String requestId, String[] args,
                Object[] fields, Object[][] rows, long updateCount) {
            // Keeps name, request id, args, fields and rows and drops sql and updateCount, so no
            // test here checks those two.
            messages.add(new Object[] { name, requestId, args, fields, rows });
        }

        public void commandError(String message) {
            // The request id is read from the decoder when the error arrives; the error test
            // expects it to be the id of the error reply itself.
            errors.add(decoder.getRequestId() + ":" + message);
        }

        public void channelConnect() {
        }

        public void channelClosePending(Throwable cause) {
        }

        public void channelCloseFinish() {
        }

        protected ResourceBundle getResourceBundle() {
            // Message texts come from the driver's JdbcMessages resource bundle.
            return ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
        }
    }

    private ServerSocketChannel server;
    private SocketChannel rawSender;
    private Peer sender;
    private Peer receiver;

    @BeforeEach
    void connect() throws IOException {
        server = ServerSocketChannel.open();
        // Port 0 lets the system choose a free loopback port.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        rawSender = SocketChannel.open(server.getLocalAddress());
        // sender wraps the client end, and rawSender is kept so a test can also write raw bytes to
        // the same socket.
        sender = new Peer(rawSender);
        receiver = new Peer(server.accept());
    }

    @AfterEach
    void close() throws IOException {
        rawSender.close();
        // The accepted channel is held only by receiver, so it is reached through getSocket to
        // close it.
        receiver.getSocket().close();
        server.close();
    }

    private static Object[] sample() {
        // The timestamp has nine digits of nanos. Without the nanosecond flag, only the first 23
        // characters, up to milliseconds, are expected back. In the array, index 0 is null, 9 and
        // 10 are decimals and 13 is this timestamp; later assertions pick values out by those
        // indexes.
        Timestamp ts = Timestamp.valueOf("2020-02-29 13:14:15.123456789");
        return new Object[] { null, Boolean.TRUE, (byte) 1, (short) -2, 3, -4L, 5.5f, 6.25d, "text \u00e9\u4e2d",
                new BigDecimal("-123.4500"), new BigDecimal("123456789012345678901234567890.5"),
                Date.valueOf("2020-02-29"), Time.valueOf("13:14:15"), ts, new byte[] { 1, 2, 3 },
                new BlobImpl(new byte[] { 9, 8 }), new ClobImpl("clob text"),
                new IntervalImpl(TypeCodes.INTERVAL_DAY, "3"), new CursorId("c1"), new Object[] { 1, "a", null } };
    }

    private static void assertSameValues(Object[] expected, Object[] actual) throws Exception {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            Object e = expected[i];
            Object a = actual[i];
            // These types are compared by content: Blob bytes 1 and 2, Clob and interval text, and
            // cursor id. BigDecimal uses compareTo, so -123.4500 matches -123.45 once trailing
            // zeros are stripped. Timestamps compare only the 23 characters up to milliseconds.
            // Everything else uses deepEquals, which also covers byte[] and the nested Object[].
            if (e instanceof BlobImpl)
                assertArrayEquals(((BlobImpl) e).getBytes(1, 2), ((BlobImpl) a).getBytes(1, 2));
            else if (e instanceof ClobImpl || e instanceof IntervalImpl)
                assertEquals(e.toString(), a.toString());
            else if (e instanceof CursorId)
                assertEquals(((CursorId) e).getId(), ((CursorId) a).getId());
            else if (e instanceof BigDecimal)
                assertEquals(0, ((BigDecimal) e).compareTo((BigDecimal) a), e + " vs " + a);
            else if (e instanceof Timestamp)
                assertEquals(e.toString().substring(0, 23), a.toString().substring(0, 23));
            else
                assertTrue(java.util.Objects.deepEquals(e, a), i + ": " + e + " vs " + a);
        }
    }

    private Object[] roundTrip(Object[] values) throws Exception {
        // Sends the values both as the fields and as rows 0 and 1, plus a third row with a single
        // value, so rows of different lengths travel in one message.
        sender.getEncoder().writeMessage("exec", "7", new String[] { "query", "warnings=0" }, values,
                new Object[][] { values, values, { "short row" } });
        Object[] message = receiver.next();
        assertEquals("exec", message[0]);
        assertEquals("7", message[1]);
        assertArrayEquals(new String[] { "query", "warnings=0" }, (String[]) message[2]);
        Object[][] rows = (Object[][]) message[4];
        assertEquals(3, rows.length);
        // Only rows[1] is compared in full; rows[0] holds the same values.
        assertSameValues(values, rows[1]);
        assertArrayEquals(new Object[] { "short row" }, rows[2]);
        assertSameValues(values, (Object[]) message[3]);
        return (Object[]) message[3];
    }

    @Test
    void everyValueComesBackEqualAndNullsStayNull() throws Exception {
        Object[] back = roundTrip(sample());
        // With no flags set, the timestamp comes back cut to milliseconds (.123) and as a plain
        // Timestamp.
        assertEquals(Timestamp.valueOf("2020-02-29 13:14:15.123"), back[13]);
        assertFalse(back[13] instanceof TimestampImpl);

        // With null args, fields and rows, the receiver gets an empty args array but null fields
        // and rows.
        sender.getEncoder().writeMessage("ping", "8", null, null, null);
        Object[] ping = receiver.next();
        assertEquals(0, ((String[]) ping[2]).length);
        assertNull(ping[3]);
        assertNull(ping[4]);
    }

    @Test
    void messageSplitOverReadsAndTwoMessagesInOneRead() throws Exception {
        byte[] body = sender.getEncoder().encode("getrows", "9", new String[] { "lastpart" }, null,
                new Object[][] { { 1, "x" } });
        // Two identical frames, each a 4-byte length followed by the body.
        ByteBuffer frame = ByteBuffer.allocate(2 * (body.length + 4));
        frame.putInt(body.length).put(body).putInt(body.length).put(body).flip();
        ByteBuffer first = frame.duplicate();
        // The first write stops after 7 bytes, which is the 4-byte length plus 3 bytes of body.
        // processInput then sees an incomplete message and must record nothing.
        first.limit(7);
        rawSender.write(first);
        receiver.processInput();
        assertTrue(receiver.messages.isEmpty());
        frame.position(7);
        while (frame.hasRemaining())
            rawSender.write(frame);
        // The first next() returns frame one; the second message must then be decoded from bytes
        // already read or from a later read.
        receiver.next();
        Object[] second = receiver.next();
        assertArrayEquals(new Object[] { 1, "x" }, ((Object[][]) second[4])[0]);
    }

    @Test
    void errorReplyReachesCommandErrorWithItsRequestId() throws Exception {
        // The ping after the error gives next() a message to wait for, and by the time it arrives
        // the error callback for request 12 has run.
        sender.getEncoder().writeError("12", "user unknown");
        sender.getEncoder().writeMessage("ping", "13", null, null, null);
        receiver.next();
        assertEquals(Arrays.asList("12:user unknown"), receiver.errors);
    }

    @Test
    void eachFlagChangesTheCodingAndDecodesEqual() throws Exception {
        Object[] values = sample();
        // The reference encoding, with every flag off.
        byte[] plain = sender.getEncoder().encode("exec", "1", null, values, new Object[][] { values, values });

        Map<String, Consumer<ChannelConnection>> flags = new LinkedHashMap<>();
        flags.put("bytesDecimal", c -> c.setUseBytesDecimal(true));
        flags.put("decimalLong", c -> c.setUseDecimalLong(true));
        flags.put("stripTrailingZeros", c -> c.stripTrailingZeros(true));
        flags.put("terminateUTF", c -> c.setTerminateUTF(true));
        flags.put("row2", c -> c.setEnableRow2(true));
        flags.put("stripDuplicates", c -> c.setStripDuplicates(true));
        flags.put("sameTimezone", c -> c.setSameTimezone(true));
        flags.put("nanosecond", c -> c.setEnableNanosecond(true));
        flags.put("zigzag", c -> c.setProtocolVersion("2.0"));
        // The flags accumulate: each is switched on for both ends and left on. Each step therefore
        // compares the plain bytes with all flags set so far, not with the previous step.
        for (Map.Entry<String, Consumer<ChannelConnection>> flag : flags.entrySet()) {
            flag.getValue().accept(sender);
            flag.getValue().accept(receiver);
            byte[] coded = sender.getEncoder().encode("exec", "1", null, values, new Object[][] { values, values });
            assertFalse(Arrays.equals(plain, coded), flag.getKey() + " changes nothing");
            // Both ends share the same flags, so decoding still yields equal values.
            roundTrip(values);
        }
        // all of them on at once: the values still come back, with the effects named
        Object[] back = roundTrip(values);
        // Scale 2 because stripTrailingZeros turned -123.4500 into -123.45.
        assertEquals(2, ((BigDecimal) back[9]).scale());
        // With the nanosecond flag on, all nine digits of the nanos survive.
        assertEquals(123456789, ((Timestamp) back[13]).getNanos());

        // decoding only: dates from their text, CIS timestamps
        receiver.setSameTimezone(false);
        // sameTimezone is turned off on both ends. The two decoding flags that follow are set on
        // the receiver alone, because they change how it reads, not what is sent.
        sender.setSameTimezone(false);
        receiver.setStringDateDecoding(true);
        receiver.setEnableCISTimestamp(true);
        back = roundTrip(values);
        // With CIS timestamps the value comes back as a TimestampImpl, and its text keeps all nine
        // digits.
        assertTrue(back[13] instanceof TimestampImpl);
        assertEquals("2020-02-29 13:14:15.123456789", back[13].toString());
    }
}
