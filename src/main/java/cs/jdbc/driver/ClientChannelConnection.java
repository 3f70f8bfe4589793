package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.DataReader;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The driver's side of one session with the server: opens the socket, logs in
 * and sends every request, each answered into its own Result.
 */
public class ClientChannelConnection extends ChannelConnection implements JdbcMessageKeys {
    private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

    /** The codec flags that are sent at log-in and set on both sides. */
    private static final String[] CODEC_FLAGS = { "useBytesDecimal", "terminateUTF", "enableRow2",
            "enableFlood", "stripDuplicates", "useDecimalLong", "stripTrailingZeros",
            "enableNanosecond", "stringDateDecoding", "prepareOptimization" };

    private final DriverOptions options;
    /**
     * Requesting threads add entries here while the threads that deliver replies and closes remove
     * them, which is why this is a concurrent map.
     */
    private final Map<String, Result> pending = new ConcurrentHashMap<String, Result>();
    private final DataReader dataReader;
    private final Object connectSignal = new Object();
    private boolean channelConnected;
    private SelectionKey selectionKey;
    private boolean registered;
    /**
     * Set from any thread and read by the selector thread. The last of registerForWrite or
     * unregisterForWrite wins.
     */
    private volatile boolean writeWanted;
    private volatile int requestTimeout;
    private CompositeConnection connectionImpl;
    /**
     * Holds "false" until the init reply says otherwise, and is compared as the string "true".
     */
    private String supportPrepareOptimization = "false";
    private String serverProductName;
    private String serverProductVersion;

    /**
     * The order matters. The reader job runs before the channel is registered, so input has a
     * consumer. waitForConnect blocks until the selector thread sees the connect finish. The TLS
     * handshake starts only on a connected socket. Log-in comes last. Any failure in login()
     * queues the channel for closing before the exception leaves the constructor.
     */
    public ClientChannelConnection(DriverOptions options)
            throws IOException, SQLException, GeneralSecurityException {
        super(createSSLEngine(options), openChannel(options),
                new ClientLogger(options.getTraceLevel(), options.getTraceFile(), options.getTraceFolder()),
                options.getConnectTimeout());
        this.options = options;
        this.requestTimeout = options.getRequestTimeout();
        // Property values are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        if (options.getProperty("fetchRows") != null)
            setFetchRows(Integer.parseInt(options.getProperty("fetchRows")));
        if (options.getProperty("fetchBytes") != null)
            setFetchBytes(Integer.parseInt(options.getProperty("fetchBytes")));
        if (getLogger().isDebugEnabled())
            getLogger().debug("ClientChannelConnection(" + options.getHost() + ":" + options.getPort() + ")");

        dataReader = new DataReader(this);
        ThreadPool.getInstance().runJob(dataReader);
        ReplySelectThread.getInstance(0).registerPendingRequest(this);
        waitForConnect();
        // With encryption the handshake begins only after the socket connects. It is flushed at
        // once so it goes out before the log-in request.
        if (getSSLEngine() != null) {
            getSSLEngine().beginHandshake();
            getEncoder().flush();
        }
        try {
            login();
        } catch (IOException | SQLException | GeneralSecurityException ex) {
            registerForClose(null);
            throw ex;
        }
    }

    private static SSLEngine createSSLEngine(DriverOptions options) throws GeneralSecurityException {
        // Returns null, meaning a plain channel, unless the encrypt option is "true" in any case.
        if (!"true".equalsIgnoreCase(options.getEncrypt()))
            return null;
        SSLEngine engine = SSLContext.getDefault().createSSLEngine(options.getHost(), options.getPort());
        engine.setUseClientMode(true);
        // the server's certificate must name the host that was asked for
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(parameters);
        return engine;
    }

    private static SocketChannel openChannel(DriverOptions options) throws IOException {
        // resolves first, so that an unknown host raises UnknownHostException
        InetAddress address = InetAddress.getByName(options.getHost());
        SocketChannel channel = SocketChannel.open();
        // The channel is non-blocking, so connect usually returns before the connection is made.
        // Completion is reported through the selector thread.
        channel.configureBlocking(false);
        channel.connect(new InetSocketAddress(address, options.getPort()));
        return channel;
    }

    private void waitForConnect() throws IOException {
        long timeout = getConnectTimeout() * 1000L;
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (connectSignal) {
            while (!channelConnected) {
                long left = deadline - System.currentTimeMillis();
                if (timeout > 0 && left <= 0)
                    break;
                try {
                    connectSignal.wait(timeout > 0 ? left : 0);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait. The check below then fails unless the channel
                    // had already connected.
                    break;
                }
            }
        }
        // channelClosePending also calls channelConnect to release this wait, so channelConnected
        // alone does not prove success. The close flag and the socket state are checked as well.
        if (!channelConnected || isClosePending() || !getSocket().isConnected()) {
            // The message comes from the first source that has one: the connect error, then the
            // close cause, then the generic message built from host:port and the timeout in
            // seconds.
            String message = getConnectErrorMessage();
            if (message == null && getInternalCloseCause() != null)
                message = getInternalCloseCause().getMessage();
            if (message == null)
                message = msg("1900107", options.getHost() + ':' + options.getPort(),
                        Integer.toString(getConnectTimeout()));
            registerForClose(null);
            throw new IOException(message);
        }
    }

    private void login() throws IOException, SQLException, GeneralSecurityException {
        Object[] fields = {
                "user", options.getUser(),
                "password", options.getPassword(),
                "domain", options.getDomain(),
                "dataSource", options.getDataSource(),
                "sessionToken", options.getSessionToken(),
                "user_tokens", options.getUser_tokens(),
                "alternateSecurityCredentials", options.getAlternateSecurityCredentials(),
                "sessionTimeout", Integer.valueOf(options.getSessionTimeout()),
                "kerberosToken", kerberosToken(),
                "timezone", TimeZone.getDefault().getID(),
                "protocolVersion", options.getServerProtocolVersion() };
        // Fields are name/value pairs, and the codec flags are appended as further pairs. 11 pairs
        // make 22 entries, plus 10 flags times 2 gives 42, with flag i at index 22 + 2i.
        Object[] all = Arrays.copyOf(fields, fields.length + CODEC_FLAGS.length * 2);
        for (int i = 0; i < CODEC_FLAGS.length; i++) {
            all[fields.length + 2 * i] = CODEC_FLAGS[i];
            all[fields.length + 2 * i + 1] = Boolean.valueOf(flag(CODEC_FLAGS[i]));
        }

        Result result = request("init", null, getConnectTimeout(), null, all, false);
        Object[] reply = result.getFields();
        boolean sameTimezone = false;
        // The reply is read as name/value pairs. A null reply leaves every default in place. A
        // trailing odd entry and unknown names are ignored.
        for (int i = 0; reply != null && i + 1 < reply.length; i += 2) {
            if ("supportPrepareOptimization".equals(reply[i]))
                supportPrepareOptimization = (String) reply[i + 1];
            else if ("productName".equals(reply[i]))
                serverProductName = (String) reply[i + 1];
            else if ("productVersion".equals(reply[i]))
                serverProductVersion = (String) reply[i + 1];
            else if ("sameTimezone".equals(reply[i]))
                sameTimezone = Boolean.TRUE.equals(reply[i + 1]);
        }
        // from here on both sides code alike
        setUseBytesDecimal(flag("useBytesDecimal"));
        setTerminateUTF(flag("terminateUTF"));
        setEnableRow2(flag("enableRow2"));
        setEnableFlood(flag("enableFlood"));
        setStripDuplicates(flag("stripDuplicates"));
        setUseDecimalLong(flag("useDecimalLong"));
        stripTrailingZeros(flag("stripTrailingZeros"));
        setEnableNanosecond(flag("enableNanosecond"));
        setStringDateDecoding(flag("stringDateDecoding"));
        setProtocolVersion(options.getServerProtocolVersion());
        setSameTimezone(sameTimezone);
        // Prepare optimization is on only if the server's reply said exactly "true". The flags
        // above come from the local options, which the server received in the init request.
        setPrepareOptimization("true".equals(supportPrepareOptimization));
        // CIS timestamps stay on unless the option is "false" in any case, so an absent option
        // enables them.
        setEnableCISTimestamp(!"false".equalsIgnoreCase(options.getEnableCISTimestamp()));
    }

    // a Kerberos service ticket for the server, when the options ask for Kerberos
    private byte[] kerberosToken() throws GeneralSecurityException {
        Properties kerberosProps = options.getKerberosProperties();
        if (kerberosProps == null)
            return null;
        try {
            Subject subject = new Subject();
            KerberosHelper helper = new KerberosHelper(subject, new HashMap(), kerberosProps);
            helper.login();
            final GSSContext context = KerberosHelper.createClientContext(subject, helper.getSpn(), null,
                    new Oid("1.2.840.113554.1.2.2"));
            // The first token is made as the logged-in subject, from an empty input token.
            return Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>() {
                public byte[] run() throws GSSException {
                    return context.initSecContext(new byte[0], 0, 0);
                }
            });
        } catch (GeneralSecurityException ex) {
            // A GeneralSecurityException passes through unchanged. Anything else is wrapped, with
            // PrivilegedActionException unwrapped to its cause.
            throw ex;
        } catch (Exception ex) {
            Throwable cause = ex instanceof PrivilegedActionException ? ex.getCause() : ex;
            throw new GeneralSecurityException(cause.getMessage(), cause);
        }
    }

    private boolean flag(String name) {
        // An absent property counts as false.
        return "true".equalsIgnoreCase(options.getProperty(name));
    }

    /**
     * Sends one request and waits for its (first) reply.
     */
    private Result request(String name, String requestIdOfExec, int timeout, String[] args,
            Object[] fields, boolean flood) throws IOException, SQLException {
        Result result = new Result(name, requestIdOfExec, this);
        result.setFlood(flood);
        String id = result.getRequestId();
        if (getLogger().isDebugEnabled())
            getLogger().debug("ClientChannelConnection.request(" + name + ", " + id + ")");
        PerfTrace.start(name + " " + id);
        // The result is put in pending before the message is written, so a reply that arrives
        // before the wait starts still finds it.
        pending.put(id, result);
        try {
            // A request made while closing is not written. It is marked cancelled and ends in the
            // SQLException below.
            if (isClosePending())
                result.setCancelled("connection closed");
            else
                getEncoder().writeMessage(name, id, args, fields, null);
            // The timeout is in seconds and 0 means wait without limit. For example, 30 gives a
            // deadline 30000 ms after the write.
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            synchronized (result) {
                // The loop re-checks after every wake-up. It ends only on a response name or a
                // cancel, so spurious wake-ups just wait again.
                while (result.getResponseName() == null && !result.isCancelled()) {
                    long left = deadline - System.currentTimeMillis();
                    // On timeout the result is cancelled and then dropped from pending in the
                    // finally block. A late reply then finds no open request and is only logged.
                    if (timeout > 0 && left <= 0) {
                        String message = msg("1900107", getHost() + ':' + getPort(), Integer.toString(timeout));
                        result.setCancelled(message);
                        throw new IOException(message);
                    }
                    try {
                        result.wait(timeout > 0 ? left : 0);
                    } catch (InterruptedException ex) {
                        throw new IOException(ex.toString());
                    }
                }
            }
        } finally {
            // A flood result stays in pending after its first reply, so parts the server sends
            // unasked can still find it. It is removed at once when it is not a flood result or
            // has been cancelled.
            if (!result.isFlood() || result.isCancelled())
                pending.remove(id);
            PerfTrace.end(name + " " + id);
        }
        if (result.isCancelled()) {
            String message = result.getCancelMessage();
            // The close marker, set here and by close and channelClosePending, gets its own fixed
            // message and code. Any other cancel message yields its code through
            // JdbcUtil.getErrorCode.
            if ("connection closed".equals(message))
                throw new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
            throw new SQLException(message, "", JdbcUtil.getErrorCode(message));
        }
        return result;
    }

    private String[] args(int timeout, Object... values) {
        // The first argument is always the timeout. Other values pass through String.valueOf, so
        // null becomes "null". For example, args(30, true, 100) gives {"30", "true", "100"}.
        String[] args = new String[values.length + 1];
        args[0] = Integer.toString(timeout);
        for (int i = 0; i < values.length; i++)
            args[i + 1] = String.valueOf(values[i]);
        return args;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // requests

    Result exec(int timeout, boolean autoCommit, String sql, int fetchRows, int maxRows)
            throws IOException, SQLException {
        boolean fastExec = options.isFastExec();
        // The reply is a flood only when both the fastExec option and the encoder's flood setting
        // are on.
        return request("exec", null, timeout, args(timeout, autoCommit, fetchRows, maxRows, fastExec),
                new Object[] { sql }, fastExec && getEncoder().isEnableFlood());
    }

    Result getrows(int timeout, String requestId, int fetchRows, int fetchBytes)
            throws IOException, SQLException {
        return request("getrows", requestId, timeout, args(timeout, requestId, fetchRows, fetchBytes),
                null, getEncoder().isEnableFlood());
    }

    Result getmetadata(int timeout, String requestId) throws IOException, SQLException {
        return request("getmetadata", requestId, timeout, args(timeout, requestId), null, false);
    }

    Result prepare(int timeout, boolean autoCommit, String sql, Object[] inputTypes)
            throws IOException, SQLException {
        return request("prepare", null, timeout, args(timeout, autoCommit),
                new Object[] { sql, inputTypes }, false);
    }

    // sqlOrPreparedId is the SQL text when the server supports prepare optimization,
    // else the request id of the prepare
    Result execplan(int timeout, boolean autoCommit, String sqlOrPreparedId, Object[] inputValues,
            int maxRows) throws IOException, SQLException {
        // kind tells the server whether the first field is SQL text or the request id of a
        // prepare.
        String kind = "true".equals(getSupportPrepareOptimization()) ? "sql" : "id";
        return request("execplan", null, timeout, args(timeout, autoCommit, maxRows, getFetchRows(), false),
                new Object[] { sqlOrPreparedId, inputValues, kind }, false);
    }

    Result execplan2(int timeout, boolean autoCommit, String sql, Object[] inputValues, int fetchRows,
            int maxRows) throws IOException, SQLException {
        // Unlike execplan, this always sends SQL text and a final argument of true.
        return request("execplan2", null, timeout, args(timeout, autoCommit, maxRows, fetchRows, true),
                new Object[] { sql, inputValues, "sql" }, getEncoder().isEnableFlood());
    }

    Result getparametermetadata(int timeout, boolean autoCommit, String sql)
            throws IOException, SQLException {
        return request("getparametermetadata", null, timeout, args(timeout, autoCommit),
                new Object[] { sql }, false);
    }

    Result call(int timeout, boolean autoCommit, String sql, Object[] inputValues, Object[] outputTypes)
            throws IOException, SQLException {
        return request("call", null, timeout, args(timeout, autoCommit),
                new Object[] { sql, inputValues, outputTypes }, false);
    }

    void cancel(int timeout, String requestId) throws IOException, SQLException {
        request("cancel", requestId, timeout, args(timeout, requestId), null, false);
    }

    void cancelNoClose(int timeout, String requestId) throws IOException, SQLException {
        request("cancelNoClose", requestId, timeout, args(timeout, requestId), null, false);
    }

    void ping(int timeout) throws IOException, SQLException {
        request("ping", null, timeout, args(timeout), null, false);
    }

    void commit(int timeout) throws IOException, SQLException {
        request("commit", null, timeout, args(timeout), null, false);
    }

    void rollback(int timeout) throws IOException, SQLException {
        request("rollback", null, timeout, args(timeout), null, false);
    }

    void setcred(int timeout, String dataSource, String user, String password)
            throws IOException, SQLException {
        request("setcred", null, timeout, args(timeout), new Object[] { dataSource, user, password }, false);
    }

    void setcred(int timeout, String dataSource, String token) throws IOException, SQLException {
        request("setcred", null, timeout, args(timeout), new Object[] { dataSource, token }, false);
    }

    void clrcreds(int timeout) throws IOException, SQLException {
        request("clrcreds", null, timeout, args(timeout), null, false);
    }

    void close() throws IOException, SQLException {
        captureCloseStackTrace();
        try {
            // the reader must not stay blocked on a flood result that nobody reads any more
            for (Result result : pending.values())
                if (result.isFlood())
                    result.setCancelled("connection closed");
            // The close request is sent only while connected.
            if (isConnected())
                request("close", null, requestTimeout, args(requestTimeout), null, false);
        } finally {
            registerForClose(null);
        }
    }

    void unsupported(String methodSig) throws SQLException {
        CompositeConnection.unsupported(methodSig, options.getUnsupportedMode(), getLogger());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // properties

    DriverOptions getDriverOptions() {
        return options;
    }

    String getSupportPrepareOptimization() {
        return supportPrepareOptimization;
    }

    String getServerProductName() {
        return serverProductName;
    }

    String getServerProductVersion() {
        return serverProductVersion;
    }

    int getRequestTimeout() {
        return requestTimeout;
    }

    void setRequestTimeout(int seconds) {
        requestTimeout = seconds;
    }

    void setConnectionImpl(CompositeConnection connectionImpl) {
        this.connectionImpl = connectionImpl;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // selector thread

    // called by ReplySelectThread in its own thread
    void handlePendingRequest(Selector selector) throws IOException {
        // The channel registers with the selector only on the first call. Later calls only switch
        // write interest to match writeWanted.
        if (!registered) {
            registered = true;
            registerForConnect(selector);
            selectionKey = getSocket().keyFor(selector);
        }
        // After close the key is absent or cancelled, so there is nothing to change.
        if (selectionKey == null || !selectionKey.isValid())
            return;
        if (writeWanted)
            finishRegisterForWrite(selector);
        else
            finishUnregisterForWrite(selector);
    }

    // the input is read by the DataReader; reads are not selected again until it is done
    void readReady() {
        selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_READ);
        dataReader.readReady();
    }

    @Override
    public void processInput() throws IOException {
        try {
            super.processInput();
        } finally {
            // Read interest comes back even when processing throws. The selector is woken so it
            // selects again with the new interest set.
            if (selectionKey != null && selectionKey.isValid()) {
                selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_READ);
                ReplySelectThread.getInstance(0).wakeup();
            }
        }
    }

    @Override
    public void registerForWrite() throws IOException {
        // The flag is set before the channel is queued, so the selector thread reads the new
        // value.
        writeWanted = true;
        ReplySelectThread.getInstance(0).registerPendingRequest(this);
    }

    @Override
    public void unregisterForWrite() {
        writeWanted = false;
        ReplySelectThread.getInstance(0).registerPendingRequest(this);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // notifications of the codec and the channel

    @Override
    public void commandParsed(String name, String sql, String requestId, String[] args,
            Object[] fields, Object[][] rows, long updateCount) {
        Result result = pending.get(requestId);
        if (result == null) {
            if (getLogger().isDebugEnabled())
                getLogger().debug("ClientChannelConnection: reply " + name + " to no open request " + requestId);
            return;
        }
        // Flood replies are added part by part. Plain replies are removed first and then set
        // whole.
        if (result.isFlood()) {
            result.addResponse(name, args, fields, rows);
            // the server sends further parts unasked only after a part that says nextpart
            if (!Arrays.asList(args).contains("nextpart") || result.isCancelled())
                pending.remove(requestId);
        } else {
            pending.remove(requestId);
            result.setResponse(name, args, fields, rows);
        }
        // notifyAll needs the monitor that request() waits on.
        synchronized (result) {
            result.notifyAll();
        }
    }

    @Override
    public void commandError(String message) {
        // The decoder's current request id chooses which request fails. If no request is open
        // under that id, the error is only logged.
        Result result = pending.remove(decoder.getRequestId());
        if (result == null) {
            getLogger().error(message);
            return;
        }
        result.setCancelled(message);
        synchronized (result) {
            result.notifyAll();
        }
    }

    @Override
    public void channelConnect() {
        synchronized (connectSignal) {
            channelConnected = true;
            connectSignal.notifyAll();
        }
    }

    @Override
    public void channelClosePending(Throwable cause) {
        for (Result result : pending.values()) {
            result.setCancelled("connection closed");
            synchronized (result) {
                result.notifyAll();
            }
        }
        pending.clear();
        dataReader.shutdown();
        channelConnect();
        if (connectionImpl != null) {
            SQLException ex = new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
            if (cause != null)
                ex.initCause(cause);
            connectionImpl.connectionClosed(ex);
        }
        // the socket is closed once the codec has sent what closing needs
        ThreadPool.getInstance().runJob(new Runnable() {
            public void run() {
                finishClose();
            }
        });
    }

    @Override
    public void channelCloseFinish() {
        closeSocket();
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return rb;
    }
}
