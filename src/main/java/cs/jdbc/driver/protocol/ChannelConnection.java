/*
 * Manages one non-blocking socket connection, optionally secured by an SSLEngine, and builds a
 * WireEncoder and a WireDecoder that both hold this object. A subclass registers the channel with
 * a Selector through registerForConnect or registerForRead. Selector events then reach
 * processInput and processOutput, which finish any pending connect before handing the work to the
 * decoder or the encoder. Closing happens in two phases: registerForClose marks the connection
 * closed once and notifies the subclass, then finishClose cancels the selection key, and
 * closeSocket releases the codecs and the socket. Most option setters forward their value to the
 * encoder, the decoder or both.
 */
package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

public abstract class ChannelConnection {

    /**
     * Shared by all instances and read and incremented only under the class lock in the
     * constructor, so ids run "1", "2", "3" with no repeats.
     */
    private static long connectionCounter = 1;

    private Logger logger;
    protected SocketChannel channel;
    private String connectionId;
    private final WireEncoder encoder;
    protected WireDecoder decoder;
    /**
     * Set true once channelConnect has run after a connect attempt; while it is false,
     * processInput and processOutput first call finishConnect.
     */
    private boolean connectionInitialized;
    /**
     * Set once, under connectLock, by registerForClose; this flag makes closing happen only once
     * and makes isConnected report false even while the socket is still open.
     */
    private boolean connectionClosed;
    /**
     * Filled only by finishConnect when the connect fails; otherwise null.
     */
    private String connectErrorMessage;
    /**
     * Guards selection-key registration, connect completion, key cancellation and the closed flag,
     * so these steps never interleave.
     */
    private final Object connectLock;
    private Object writeLock;
    private String protocolVersion;

    private SSLEngine sslEngine;
    /**
     * These two locks exist only when an SSLEngine was supplied; for a plain connection their
     * getters return null.
     */
    private Object sslWrapLock;
    private Object sslUnwrapLock;
    private boolean isInternalClose;
    /**
     * Holds the first cause passed to registerForClose; later causes never replace it.
     */
    private Throwable internalCloseCause;
    private Throwable closeStackTrace;

    protected int fetchRows = 500;
    /**
     * Default of 2 * 64 * 1024 = 131072 bytes.
     */
    protected int fetchBytes = 2*64*1024;
    private boolean ignoreException;
    private String hostName = null;

    /**
     * "<unknown>" means not resolved yet: the getter keeps retrying until it gets a real address,
     * then caches it.
     */
    private String localHostPort = "<unknown>";
    private String remoteHostPort = "<unknown>";
    private String lastReceivedMessage;
    private boolean sameTimezone = false;
    private boolean prepareOptimization = false;
    private boolean sendWarnings;

    /**
     * Static totals summed across every connection in the JVM; read and write add to them after
     * each channel call.
     */
    public static AtomicLong bytesRead = new AtomicLong();
    public static AtomicLong bytesWritten = new AtomicLong();
    public static AtomicLong numReads = new AtomicLong();
    public static AtomicLong numWrites = new AtomicLong();
    public static final String SYN_CLUSTER_LIST_CMD = "result -2 -2";
    public static final String CLEAR_CLUSTER_LIST = "Null";

    /**
     * sslEngine may be null for a plain connection. The channel is expected to be non-blocking,
     * since it is registered with a Selector later.
     */
    public ChannelConnection(SSLEngine sslEngine, SocketChannel channel, Logger logger,
            int connectTimeout) {
        this.logger = logger;
        this.channel = channel;
        this.sslEngine = sslEngine;
        this.connectTimeout = connectTimeout;
        // The counter is static and constructors can run on several threads, so the class lock
        // keeps two connections from getting the same id.
        synchronized(ChannelConnection.class) {
            connectionId = Long.toString(connectionCounter++);
        }
        // The codecs get this instance, so they can reach the channel, the locks and the logger.
        encoder = new WireEncoder(this);
        decoder = new WireDecoder(this);
        connectLock = new Object();
        writeLock = new Object();
        if(sslEngine != null) {
            sslWrapLock = new Object();
            sslUnwrapLock = new Object();
        }
    }

    public void setEnableCISTimestamp(boolean b) {
        decoder.setEnableCISTimestamp(b);
    }

    /**
     * Both codecs are set so that values written and values read use the same decimal format.
     */
    public void setUseBytesDecimal(boolean b) {
        encoder.setBytesDecimalCoding(b);
        decoder.setBytesDecimalCoding(b);
    }

    public void setTerminateUTF(boolean b) {
        encoder.setTerminateUTF(b);
        decoder.setTerminateUTF(b);
    }

    public void setEnableRow2(boolean b) {
        encoder.setEnableRow2(b);
        decoder.setEnableRow2(b);
    }

    public void setEnableFlood(boolean b) {
        encoder.setEnableFlood(b);
        decoder.setEnableFlood(b);
    }

    /**
     * Affects only outgoing data; the decoder is not told.
     */
    public void setStripDuplicates(boolean b) {
        encoder.setStripDuplicates(b);
    }

    public void setUseDecimalLong(boolean b) {
        encoder.setDecimalLongCoding(b);
    }

    public void stripTrailingZeros(boolean b) {
        encoder.stripTrailingZeros(b);
    }

    public boolean isSendWarnings() {
        return sendWarnings;
    }

    public void setSendWarnings(boolean sendWarnings) {
        this.sendWarnings = sendWarnings;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public SocketChannel getSocket() {
        return channel;
    }

    public SSLEngine getSSLEngine() {
        return sslEngine;
    }

    public Object getSSLWrapLock() {
        return sslWrapLock;
    }

    public Object getSSLUnwrapLock() {
        return sslUnwrapLock;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The version is kept here for the getter and pushed to both codecs so that they follow the
     * same protocol rules.
     */
    public void setProtocolVersion(String value) {
        protocolVersion = value;
        encoder.setProtocolVersion(value);
        decoder.setProtocolVersion(value);
    }

    public void setSameTimezone(boolean value) {
        sameTimezone = value;
        encoder.setSameTimezone(value);
        decoder.setSameTimezone(value);
    }

    public boolean hasSameTimezone() {
        return sameTimezone;
    }

    public void setEnableNanosecond(boolean value) {
        encoder.setEnableNanosecond(value);
        decoder.setEnableNanosecond(value);
    }

    public void setPrepareOptimization(boolean value) {
        prepareOptimization = value;
    }

    public boolean getPrepareOptimization() {
        return prepareOptimization;
    }

    public Object getConnectLock() {
        return connectLock;
    }

    public Object getWriteLock() {
        return writeLock;
    }

    public void setStringDateDecoding(boolean value) {
        decoder.setStringDateDecoding(value);
    }

    public Logger getLogger() {
        return logger;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Returns false as soon as a close is pending, even if the socket is still connected.
     */
    public boolean isConnected() {
        return !connectionClosed && channel.isConnected();
    }

    public String getConnectErrorMessage() {
        return connectErrorMessage;
    }

    public void setIgnoreException(boolean value) {
        ignoreException = value;
    }

    public void setLastReceivedMessage(String message) {
        lastReceivedMessage = message;
    }

    public String getLastReceivedMessage() {
        // Returns the text "null" rather than a null reference, so it can go straight into log
        // messages.
        return (lastReceivedMessage == null) ? "null" : lastReceivedMessage;
    }

    public String getHost() {
        if (hostName != null)
            return hostName;

        InetAddress addr = channel.socket().getInetAddress();
        if (addr == null) {
            hostName = "<unknown>";
            return hostName;
        }

        hostName = addr.getCanonicalHostName();
        // special handling for "localhost", sometimes canoncial hostname resolves
        // to IP address instead of "localhost"
        if (hostName.equals("127.0.0.1") || hostName.equals("localhost")) {
            if (localhostCanonicalHostName == null) {
                try {
                    localhostCanonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException ex) {
                    localhostCanonicalHostName = "localhost";
                }
            }
            hostName = localhostCanonicalHostName;
        }

        return hostName;
    }

    public String getHostAddr() {
        InetAddress addr = channel.socket().getInetAddress();
        if (addr == null) {
            return "<unknown>";
        }

        String hostAddr = addr.getHostAddress();
        if (hostAddr == null) {
            hostAddr = "<unknown>";
        } else if (hostAddr.equals("127.0.0.1")) {
            // special handling for "localhost", turn localhost into name
            hostAddr = "localhost";
        }
        return hostAddr;
    }

    /**
     * Static, so the local machine's name is looked up at most once and then shared by every
     * connection.
     */
    private static String localhostCanonicalHostName = null;

    /**
     * Follows Socket.getPort, which returns 0 while the socket is not connected.
     */
    public int getPort() {
        return channel.socket().getPort();
    }

    /**
     * Any Throwable during the lookup is swallowed and leaves "<unknown>", so a later call tries
     * again.
     */
    public String getLocalHostPort() {
        if (!"<unknown>".equals(localHostPort))
            return localHostPort;

        try {
            if (channel.socket() == null)
                return localHostPort;

            SocketAddress localAddress = channel.socket().getLocalSocketAddress();
            localHostPort = ((localAddress == null) ? "<unknown>" : localAddress.toString());
        } catch (Throwable e) {
        }

        return localHostPort;
    }

    /**
     * Same caching and retry rule as getLocalHostPort, but for the peer's address.
     */
    public String getRemoteHostPort() {
        if (!"<unknown>".equals(remoteHostPort))
            return remoteHostPort;

        try {
            if (channel.socket() == null)
                return remoteHostPort;

            SocketAddress remoteAddress = channel.socket().getRemoteSocketAddress();
            remoteHostPort = ((remoteAddress == null) ? "<unknown>" : remoteAddress.toString());
        } catch (Throwable e) {
        }

        return remoteHostPort;
    }

    public WireEncoder getEncoder() {
        return encoder;
    }

    // should be called by derived class to register with reader (it will call channelConnect on
    // connect reql succeeded)
    public void registerForConnect(Selector sel) throws ClosedChannelException {
        // Registering twice throws IllegalStateException. The key carries this object as its
        // attachment, so the selector thread can find the connection. OP_CONNECT stays in the
        // interest set until the connect completes.
        synchronized(connectLock) {
            if (selectionKey != null)
                throw new IllegalStateException();
            selectionKey = channel.register(sel, SelectionKey.OP_READ | SelectionKey.OP_CONNECT,
                    this);

            boolean completed = false;
            try {
                // On a non-blocking channel this returns false while the handshake is still in
                // progress; the connection then stays uninitialized, and a later processInput or
                // processOutput completes it.
                completed = channel.finishConnect();
            } catch (IOException ex) {
                completed = false;

                // The int key is turned into the bundle key "1906503", and the original exception
                // is kept as the cause.
                IOException iex = new IOException(msg(1906503, ex.getMessage()));
                iex.initCause(ex);
                registerForClose(iex);

                // Even after a failure the subclass is notified and the flag is set, so nothing is
                // left waiting on the connect.
                channelConnect();
                connectionInitialized = true;
            }

            if (completed) {
                // Drops OP_CONNECT; once the connect has finished, the selector would otherwise
                // keep reporting it.
                selectionKey.interestOps(SelectionKey.OP_READ);
                channelConnect();
                connectionInitialized = true;
            }
        }
    }

    public boolean isConnectionInitialized() {
        return connectionInitialized;
    }

    public void connectionInitialized() {
        connectionInitialized = true;
    }

    // returns true on success, false on failure, call isClosePending on failure to
    // get error detail
    public boolean finishConnect() {
        // Requires an earlier registration, because selectionKey is used without a null check.
        // channelConnect is called and the flag is set whatever the outcome. The return value
        // tells success apart from failure, and on failure isClosePending is already true.
        synchronized(connectLock) {
            boolean completed = false;
            try {
                completed = channel.finishConnect();
                // Only reached when finishConnect did not throw; interest drops to reads only.
                selectionKey.interestOps(SelectionKey.OP_READ);
            } catch (IOException ex) {
                completed = false;

                IOException iex = new IOException(msg(1906503, ex.getMessage()));
                iex.initCause(ex);

                // Save exception for proper handling
                connectErrorMessage = iex.getMessage();
                // register for connection close to get notification later
                registerForClose(iex);
            }

            channelConnect();
            connectionInitialized = true;

            return completed;
        }
    }

    // should be called by derived class to re-register with reader (it will call channelConnect on
    // connect reql suceeded)
    public void registerForRead(Selector sel) throws ClosedChannelException {
        // Used when the channel is already connected, so only OP_READ is registered.
        // connectionInitialized is left unset here, so the first processInput or processOutput
        // still goes through finishConnect.
        synchronized(connectLock) {
            if (selectionKey != null)
                throw new IllegalStateException();
            selectionKey = channel.register(sel, SelectionKey.OP_READ, this);
            channelConnect();
        }
    }

    // should be called by derived class to update interest ops when writing
    public void finishRegisterForWrite(Selector sel) {
        // Needs a registered key. OP_WRITE is added while output is waiting, so the selector
        // reports when the socket can take more data.
        selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    // should be called by derived class to update interest ops when done writing
    public void finishUnregisterForWrite(Selector sel) {
        // A connected socket is nearly always writable, so leaving OP_WRITE set would make select
        // return over and over; this goes back to reads only.
        selectionKey.interestOps(SelectionKey.OP_READ);
    }

    // called by channel to process input
    public void processInput() throws IOException {
        // Completes a pending connect before the decoder reads, so decoding never starts on a
        // half-open channel.
        if (!connectionInitialized)
            finishConnect();
        decoder.processInput();
    }

    public int read(SafeByteBuffer dbuf) throws IOException {
        // One read call on the channel; the byte count and a single read are added to the static
        // totals.
        int n = channel.read(dbuf.getInternalBuffer(channel));
        bytesRead.addAndGet(n);
        numReads.addAndGet(1);
        return n;
    }

    public void processOutput() throws IOException {
        // Same lazy connect completion as processInput, applied before the encoder writes.
        if (!connectionInitialized)
            finishConnect();
        encoder.processOutput();
    }

    public int write(SafeByteBuffer dbuf, String sessionId, String requestId) throws IOException {
        // A single write, which may take fewer bytes than remain in the buffer; the caller must
        // loop, as writeSSLDataToSocket does.
        int n = channel.write(dbuf.getInternalBuffer(channel));
        bytesWritten.addAndGet(n);
        numWrites.addAndGet(1);
        return n;
    }

    public void writeSSLDataToSocket(SafeByteBuffer flushBuf) throws IOException {
        writeSSLDataToSocket(flushBuf, null, null);
    }

    public void writeSSLDataToSocket(SafeByteBuffer flushBuf, String sessionId, String requestId)
            throws IOException {
        int numbytes = 0;

        // Blocks the caller until the buffer is empty or a write throws. For example, with 10000
        // bytes left, a write of 8192 bytes is followed by a write of 0 bytes, then a 50 ms sleep,
        // then a retry that sends the last 1808 bytes.
        while (flushBuf.hasRemaining(channel)) {
            // lets send the data out the channel then.
            numbytes = write(flushBuf, sessionId, requestId);
            if (flushBuf.hasRemaining(channel)) {
                if (numbytes == 0) {
                    try {
                        // Sleeps only when no progress was made, so a full send buffer is retried
                        // at most about 20 times a second instead of spinning.
                        Thread.sleep(50);
                    } catch (Exception exSleep) {
                    }
                    continue;
                }
            }
        }
    }

    public void captureCloseStackTrace() {
        // The Exception is never thrown; it only records where the first close was requested, and
        // later calls keep that first trace.
        if (closeStackTrace == null)
            closeStackTrace = new Exception();
    }

    public Throwable getCloseStackTrace() {
        return closeStackTrace;
    }

    public Throwable getInternalCloseCause() {
        return internalCloseCause;
    }

    /**
     * Appends the full trace text of t, including any cause chain, to buf.
     */
    public void printStackTrace(Throwable t, StringBuilder buf) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        buf.append(writer.toString());
    }

    /**
     * Chooses whether a close cause is logged. Null causes and IOExceptions with an empty message
     * are ignored. A "prematurely closed" IOException is logged at info level, and only if it is
     * not being ignored and the last message received is known and is not a routine command. Every
     * other cause goes to clientError.
     */
    private void printLog(Throwable cause) {
        if (cause == null) {
            return;
        }

        if (cause instanceof IOException) {
            String message = cause.getMessage();
            if (message == null || message.equals("")) {
                return;
            }

            if (message.contains("prematurely closed the connection.")) {
                if (ignoreException) {
                    return;
                }

                // If nothing was ever received, a premature close is not logged.
                if (lastReceivedMessage == null) {
                    return;
                }

                // don't log when the last received message was one of these commands
                if (lastReceivedMessage.startsWith("cluster.heartbeat")) {
                    return;
                }

                if (lastReceivedMessage.startsWith("ping")) {
                    return;
                }

                if (lastReceivedMessage.startsWith("init")) {
                    return;
                }

                if (lastReceivedMessage.startsWith("close")) {
                    return;
                }

                if (lastReceivedMessage.startsWith("stopserver")) {
                    return;
                }

                logger.info(message);
                return;
            }
        }

        logger.clientError(cause);
    }

    // register failure notification to triger close
    public boolean registerForClose(Throwable cause) {
        // The cause is recorded before the lock is taken, so even a call that finds the connection
        // already closed can supply the first cause.
        isInternalClose = true;

        // save the first exception that is closing the connection.
        if (internalCloseCause == null) {
            internalCloseCause = cause;
        }
        // The check and the set happen under one lock, so only the first caller runs the steps
        // below and returns true; every later call returns false.
        synchronized(connectLock) {
            if (connectionClosed)
                return false;
            connectionClosed = true;
        }

        // The subclass is told before logging and before the SSL close, so it can react to the
        // failure first.
        channelClosePending(cause);

        // log information regarding cause (Exception) for Connection close.
        printLog(cause);

        if (sslEngine != null) {
            // Tells the engine to end the session. The encoder is flushed right after; a flush
            // failure is only logged, and the close still counts as started.
            sslEngine.closeOutbound();
            try {
                encoder.flush();
            } catch (IOException ex) {
                logger.clientError("SSLEngine.closeOutbound failed", ex);
            }
        }

        return true;
    }

    public boolean isClosePending() {
        return connectionClosed;
    }

    public void finishClose() {
        // Second phase of closing. The key is null if the connection was never registered. The
        // socket itself is not closed here; closeSocket does that.
        synchronized(connectLock) {
            // Canceling a selection key removes the key from the
            // SelectionKey set of every selector with which it is registered.
            if (selectionKey != null) {
                selectionKey.cancel();
            }
        }

        // notify derived class that close finalized
        channelCloseFinish();
    }

    /**
     * Each step has its own try block, so a failure in one does not skip the rest. The order is
     * encoder, decoder, input shutdown, output shutdown, then closing the channel.
     */
    protected void closeSocket() {
        
        // close the encoder
        try {
            encoder.close();
        } catch (Throwable ex) {
            logger.error("Error closing encoder", ex);
        }
        
        // close the decoder
        try {
            decoder.close();
        } catch (Throwable ex) {
            logger.error("Error closing decoder", ex);
        }
        
        /*
         * Shut down socket input, then output.
         */
        try {
            channel.socket().shutdownInput();
        } catch (Throwable ex) {
            // Errors from shutting down the socket are logged only at debug level, unlike the
            // other steps, which log at error level.
            logger.debug("Error shutting down socket input", ex);
        }
        try {
            channel.socket().shutdownOutput();
        } catch (Throwable ex) {
            logger.debug("Error shutting down socket output", ex);
        }

        /*
         * Close the channel.
         */
        try {
            channel.close();
        } catch (Throwable ex) {
            logger.error("Error closing channel", ex);
        }
    }

    public abstract void registerForWrite() throws IOException;

    public abstract void unregisterForWrite();

    // notify derived class that command was parsed
    public abstract void commandParsed(String name, String sql, String requestId,
            String[] args, Object[] fields, Object[][] rows, long updateCount);

    // notify derived class that command error occured
    public abstract void commandError(String message);

    // notify derived class that connection initialization completed
    public abstract void channelConnect();

    // notify derived class that close or error pending
    public abstract void channelClosePending(Throwable cause);

    // notify derived class that close finalized
    public abstract void channelCloseFinish();

    ////////////////////////////////////////////////////////////////////////////////
    // I18N support

    // get resource bundle for message lookup
    protected abstract ResourceBundle getResourceBundle();

    /**
     * getString throws MissingResourceException for a key the bundle lacks, and MessageFormat
     * fills in {0}, {1}, and so on from the params.
     */
    protected String msg(String key) {
        return getResourceBundle().getString(key);
    }

    protected String msg(String key, String param1) {
        return MessageFormat.format(getResourceBundle().getString(key), param1);
    }

    protected String msg(String key, String param1, String param2) {
        return MessageFormat.format(getResourceBundle().getString(key), param1, param2);
    }

    protected String msg(String key, String param1, String param2, String param3) {
        return MessageFormat.format(getResourceBundle().getString(key), param1, param2, param3);
    }

    /**
     * The int overloads only turn the key into its decimal string, for example 1906503 into
     * "1906503", and delegate.
     */
    protected String msg(int key) {
        return msg(Integer.toString(key));
    }

    protected String msg(int key, String param1) {
        return msg(Integer.toString(key), param1);
    }

    protected String msg(int key, String param1, String param2) {
        return msg(Integer.toString(key), param1, param2);
    }

    protected String msg(int key, String param1, String param2, String param3) {
        return msg(Integer.toString(key), param1, param2, param3);
    }
    ////////////////////////////////////////////////////////////////////////////////
    // SelectionKey support

    private SelectionKey selectionKey;

    ////////////////////////////////////////////////////////////////////////////////
    // properties
    public int getFetchRows() {
        // The default is 500; neither setter checks its range.
        return fetchRows;
    }

    public void setFetchRows(int fetchRows) {
        this.fetchRows = fetchRows;
    }

    public int getFetchBytes() {
        return fetchBytes;
    }

    public void setFetchBytes(int fetchBytes) {
        this.fetchBytes = fetchBytes;
    }

    /**
     * Set only by the constructor; this class only reads it through getConnectTimeout.
     */
    private int connectTimeout;
}
