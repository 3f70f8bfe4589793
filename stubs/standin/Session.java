// Stand-in for the Composite data virtualization server: one client session (see StandInServer).
// It decodes requests and encodes replies with the driver's own codec (ChannelConnection,
// WireEncoder, WireDecoder) and runs every request on the session's own HSQLDB connection.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.SocketChannel;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.ClobImpl;
import cs.jdbc.driver.protocol.CursorId;
import cs.jdbc.driver.protocol.IntervalImpl;
import cs.jdbc.driver.protocol.TimestampImpl;
import cs.jdbc.driver.protocol.TypeCodes;

/**
 * One client connection of the stand-in server, on a blocking SocketChannel.
 * <p>
 * A reader thread loops {@link #processInput()}. {@code init} is served inline on it (so that the next
 * request is decoded with the flags it sets); {@code cancelNoClose} at once on the server's pool (so it
 * stops a request that runs); every other request in arrival order, one at a time, on the server's pool.
 */
class Session extends ChannelConnection {

    private static final String[] NO_ARGS = new String[0];
    private static final Object[][] NO_ROWS = new Object[0][];
    /** -Dstandin.trace=true prints every request to stderr (init without its password). */
    private static final boolean TRACE = Boolean.getBoolean("standin.trace");

    private final StandInServer server;

    private volatile boolean loggedIn;
    private String dataSource;
    private volatile Connection db;
    private String dbUser = "SA";
    /** setcred credentials by data source: {user, password} or {token}. */
    private final Map<String, String[]> credentials = new HashMap<String, String[]>();

    /** Open cursors by request id (exec, execplan, execplan2) or by generated id (call). */
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<String, Cursor>();
    /** Kept prepared statements by prepare request id. */
    private final Map<String, Prepared> prepared = new ConcurrentHashMap<String, Prepared>();
    /** Statements running now, by request id. */
    private final Map<String, Statement> running = new ConcurrentHashMap<String, Statement>();

    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private boolean draining;

    Session(StandInServer server, SSLEngine engine, SocketChannel channel) {
        super(engine, channel, StandInServer.LOG, 0);
        this.server = server;
        // a blocking channel with no selector: nothing to finish
        connectionInitialized();
    }

    void start() {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!isClosePending())
                        processInput();
                } catch (Throwable t) {
                    registerForClose(t instanceof IOException ? null : t);
                } finally {
                    finishClose();
                }
            }
        }, "standin-session-" + getConnectionId());
        reader.setDaemon(true);
        reader.start();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ChannelConnection

    // Blocking channel: WireEncoder.writeMessage writes the whole message before it returns, so output
    // never waits for the socket to become writable and there is no selector to register with.
    @Override
    public void registerForWrite() throws IOException {
    }

    @Override
    public void unregisterForWrite() {
    }

    @Override
    public void commandParsed(final String name, String sql, final String requestId, final String[] args,
            final Object[] fields, Object[][] rows, long updateCount) {
        if (TRACE)
            trace(name, requestId, args, fields);
        if ("init".equals(name)) {
            init(requestId, fields);
            return;
        }
        if (!loggedIn) {
            error(requestId, "Not logged in: the first request must be init.");
            return;
        }
        Runnable task = new Runnable() {
            public void run() {
                serve(name, requestId, args, fields);
            }
        };
        if ("cancelNoClose".equals(name))
            server.pool.execute(task);
        else
            submit(task);
    }

    private void trace(String name, String id, String[] args, Object[] fields) {
        Object[] shown = fields == null ? null : fields.clone();
        for (int i = 0; "init".equals(name) && shown != null && i + 1 < shown.length; i += 2) {
            if ("password".equals(shown[i]))
                shown[i + 1] = "****";
        }
        System.err.println("[stand-in] session " + getConnectionId() + " <- " + name + " " + id + " "
                + (args == null ? "-" : Arrays.toString(args)) + " "
                + (shown == null ? "-" : Arrays.deepToString(shown)));
    }

    @Override
    public void commandError(String message) {
        getLogger().error("client sent an error reply: " + message);
    }

    @Override
    public void channelConnect() {
    }

    @Override
    public void channelClosePending(Throwable cause) {
        for (Cursor c : cursors.values())
            c.close();
        cursors.clear();
        for (Prepared p : prepared.values())
            closeQuietly(p.statement);
        prepared.clear();
        Connection c = db;
        db = null;
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // closing anyway
            }
        }
        if (getSSLEngine() != null) {
            // close_notify while the socket is still open
            try {
                getSSLEngine().closeOutbound();
                getEncoder().flush();
            } catch (Exception ignored) {
                // the peer may be gone already
            }
        }
        closeSocket();
    }

    @Override
    public void channelCloseFinish() {
        server.sessions.remove(this);
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
    }

    ////////////////////////////////////////////////////////////////////////////////
    // request queue: in arrival order, one at a time, on the server's pool

    private void submit(Runnable task) {
        synchronized (queue) {
            queue.add(task);
            if (draining)
                return;
            draining = true;
        }
        server.pool.execute(new Runnable() {
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (queue) {
                task = queue.poll();
                if (task == null) {
                    draining = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                getLogger().error("request failed", t);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // replies

    private void reply(String name, String requestId, String[] args, Object[] fields, Object[][] rows) {
        try {
            getEncoder().writeMessage(name, requestId, args, fields, rows);
        } catch (IOException ex) {
            registerForClose(ex);
        }
    }

    private void error(String requestId, String message) {
        try {
            getEncoder().writeError(requestId, message);
        } catch (IOException ex) {
            registerForClose(ex);
        }
    }

    private void serve(String name, String id, String[] args, Object[] fields) {
        if (isClosePending())
            return;
        try {
            if ("exec".equals(name))
                exec(id, args, fields);
            else if ("getrows".equals(name))
                getrows(id, args);
            else if ("getmetadata".equals(name))
                reply(name, id, null, null, cursor(arg(args, 1)).metadata);
            else if ("prepare".equals(name))
                prepare(id, args, fields);
            else if ("execplan".equals(name) || "execplan2".equals(name))
                execplan(name, id, args, fields);
            else if ("getparametermetadata".equals(name))
                parameterMetadata(id, args, fields);
            else if ("call".equals(name))
                call(id, args, fields);
            else if ("cancel".equals(name))
                cancel(id, args);
            else if ("cancelNoClose".equals(name))
                cancelNoClose(id, args);
            else if ("ping".equals(name)) {
                if (!db().isValid(intArg(args, 0)))
                    throw new SQLException("The connection to data source " + dataSource + " is not valid.");
                reply(name, id, null, null, null);
            } else if ("commit".equals(name)) {
                db().commit();
                reply(name, id, null, null, null);
            } else if ("rollback".equals(name)) {
                db().rollback();
                reply(name, id, null, null, null);
            } else if ("setcred".equals(name))
                setcred(id, fields);
            else if ("clrcreds".equals(name))
                clrcreds(id);
            else if ("close".equals(name)) {
                reply(name, id, null, null, null);
                registerForClose(null);
            } else
                error(id, "Unknown request: " + name);
        } catch (SQLException ex) {
            error(id, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } catch (Exception ex) {
            if (!isClosePending())
                getLogger().error("request " + name + " " + id + " failed", ex);
            error(id, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // init (log-in)

    private void init(String id, Object[] fields) {
        Map<String, Object> f = new HashMap<String, Object>();
        for (int i = 0; fields != null && i + 1 < fields.length; i += 2)
            f.put(String.valueOf(fields[i]), fields[i + 1]);
        boolean sameTimezone = TimeZone.getDefault().getID().equals(f.get("timezone"));
        try {
            if (loggedIn)
                throw new SQLException("Already logged in.");
            if (f.get("kerberosToken") instanceof byte[])
                server.authenticateKerberos(str(f.get("domain")), (byte[]) f.get("kerberosToken"));
            else
                server.authenticate(str(f.get("domain")), str(f.get("user")), str(f.get("password")),
                        str(f.get("sessionToken")));
            String ds = str(f.get("dataSource"));
            dataSource = ds == null || ds.isEmpty() ? "default" : ds;
            db = server.open(dataSource, "SA", "");
            dbUser = "SA";
            String version = db.getMetaData().getDatabaseProductVersion();
            getEncoder().writeMessage("init", id, null, new Object[] {
                    "supportPrepareOptimization", flag(f, "prepareOptimization") ? "true" : "false",
                    "productName", "Composite Stand-in Server (HSQLDB)",
                    "productVersion", version,
                    "sameTimezone", Boolean.valueOf(sameTimezone) }, null);
        } catch (Exception ex) {
            String message = ex instanceof SQLException ? ex.getMessage() : "Login failed: " + ex;
            error(id, message);
            registerForClose(null);
            return;
        }
        // the reply went with the default flags; from here on both sides code alike
        setUseBytesDecimal(flag(f, "useBytesDecimal"));
        setTerminateUTF(flag(f, "terminateUTF"));
        setEnableRow2(flag(f, "enableRow2"));
        setEnableFlood(flag(f, "enableFlood"));
        setStripDuplicates(flag(f, "stripDuplicates"));
        setUseDecimalLong(flag(f, "useDecimalLong"));
        stripTrailingZeros(flag(f, "stripTrailingZeros"));
        setEnableNanosecond(flag(f, "enableNanosecond"));
        setStringDateDecoding(flag(f, "stringDateDecoding"));
        setProtocolVersion(str(f.get("protocolVersion")));
        setSameTimezone(sameTimezone);
        setPrepareOptimization(flag(f, "prepareOptimization"));
        loggedIn = true;
    }

    private static boolean flag(Map<String, Object> f, String key) {
        Object v = f.get(key);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(str(v));
    }

    ////////////////////////////////////////////////////////////////////////////////
    // credentials

    private Connection db() throws SQLException {
        Connection c = db;
        if (c == null)
            throw new SQLException("The session is closed.");
        return c;
    }

    private void setcred(String id, Object[] fields) throws SQLException {
        if (fields == null || fields.length < 2)
            throw new SQLException("setcred needs a data source and a user and password, or a token.");
        String ds = str(fields[0]);
        if (fields.length >= 3) {
            String user = str(fields[1]);
            String password = str(fields[2]);
            if (dataSource.equalsIgnoreCase(ds))
                reopen(user, password);
            credentials.put(ds, new String[] { user, password });
        } else {
            // a token means nothing to HSQLDB: kept only
            credentials.put(ds, new String[] { str(fields[1]) });
        }
        reply("setcred", id, null, null, null);
    }

    private void clrcreds(String id) throws SQLException {
        credentials.clear();
        if (!"SA".equals(dbUser))
            reopen("SA", "");
        reply("clrcreds", id, null, null, null);
    }

    /** Replaces the session's HSQLDB connection by one of the given user (HSQLDB checks it). */
    private void reopen(String user, String password) throws SQLException {
        Connection fresh = server.open(dataSource, user, password);
        Connection old = db;
        db = fresh;
        dbUser = user;
        if (old != null)
            old.close();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // exec, execplan, execplan2, prepare

    private void exec(String id, String[] args, Object[] fields) throws SQLException {
        int timeout = intArg(args, 0);
        boolean autoCommit = boolArg(args, 1);
        int fetchRows = intArg(args, 2);
        int maxRows = intArg(args, 3);
        boolean fastExec = boolArg(args, 4);
        Connection c = db();
        c.setAutoCommit(autoCommit);
        Statement st = c.createStatement();
        try {
            st.setQueryTimeout(timeout);
            st.setMaxRows(Math.max(maxRows, 0));
            running.put(id, st);
            try {
                st.execute(str(fields[0]));
            } finally {
                running.remove(id);
            }
        } catch (SQLException ex) {
            closeQuietly(st);
            throw ex;
        }
        sendExecResult("exec", id, st, new StatementRef(st, 1), fetchRows, maxRows, fastExec);
    }

    private void prepare(String id, String[] args, Object[] fields) throws SQLException {
        Connection c = db();
        c.setAutoCommit(boolArg(args, 1));
        PreparedStatement ps = c.prepareStatement(str(fields[0]));
        Prepared p = new Prepared(ps, pairs(fields.length > 1 ? fields[1] : null));
        Object[][] rows = null;
        try {
            ResultSetMetaData md = ps.getMetaData();
            if (md != null && md.getColumnCount() > 0)
                rows = metadataRows(md);
        } catch (SQLException ex) {
            closeQuietly(ps);
            throw ex;
        }
        prepared.put(id, p);
        reply("prepare", id, null, null, rows);
    }

    private void execplan(String name, String id, String[] args, Object[] fields) throws SQLException {
        int timeout = intArg(args, 0);
        boolean autoCommit = boolArg(args, 1);
        int maxRows = intArg(args, 2);
        int fetchRows = intArg(args, 3);
        boolean fastExec = boolArg(args, 4);
        String sqlOrId = str(fields[0]);
        Map<Object, Object> values = pairs(fields.length > 1 ? fields[1] : null);
        String kind = fields.length > 2 ? str(fields[2]) : "sql";
        Connection c = db();
        c.setAutoCommit(autoCommit);
        PreparedStatement ps;
        Map<Object, Object> types = null;
        StatementRef ref = null;
        if ("id".equals(kind)) {
            Prepared p = prepared.get(sqlOrId);
            if (p == null)
                throw new SQLException("No prepared statement with request id " + sqlOrId + ".");
            ps = p.statement;
            types = p.inputTypes;
            ps.clearParameters();
        } else {
            ps = c.prepareStatement(sqlOrId);
            ref = new StatementRef(ps, 1);
        }
        try {
            ps.setQueryTimeout(timeout);
            ps.setMaxRows(Math.max(maxRows, 0));
            setInputs(ps, values, types);
            running.put(id, ps);
            try {
                ps.execute();
            } finally {
                running.remove(id);
            }
        } catch (SQLException ex) {
            if (ref != null)
                closeQuietly(ps);
            throw ex;
        }
        sendExecResult(name, id, ps, ref, fetchRows, maxRows, fastExec);
    }

    /**
     * Replies to an executed exec/execplan/execplan2: the update count, or the query's metadata (and with
     * fastExec its first rows, the rest flooding in flood mode); a query is kept as a cursor under id.
     */
    private void sendExecResult(String name, String id, Statement st, StatementRef ref, int fetchRows,
            int maxRows, boolean fastExec) throws SQLException {
        List<String> args = new ArrayList<String>();
        List<Object[]> warnings = warnings(st.getWarnings());
        st.clearWarnings();
        ResultSet rs = st.getResultSet();
        if (rs == null) {
            int count = st.getUpdateCount();
            if (ref != null)
                ref.release();
            args.add(Integer.toString(Math.max(count, 0)));
            addWarnings(args, warnings);
            reply(name, id, args.toArray(NO_ARGS), null, warnings.isEmpty() ? null : warnings.toArray(NO_ROWS));
            return;
        }
        Cursor cursor = new Cursor(rs, ref, maxRows);
        cursors.put(id, cursor);
        args.add("query");
        List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(cursor.metadata));
        boolean flood = false;
        if (fastExec) {
            args.add("metadata=" + cursor.metadata.length);
            Part part = cursor.read(fetchRows(fetchRows), getFetchBytes());
            rows.addAll(part.rows);
            warnings.addAll(part.warnings);
            flood = !part.last && getEncoder().isEnableFlood();
            if (part.last)
                args.add("lastpart");
            else if (flood)
                args.add("nextpart");
        }
        addWarnings(args, warnings);
        rows.addAll(warnings);
        reply(name, id, args.toArray(NO_ARGS), null, rows.toArray(NO_ROWS));
        if (flood)
            floodNext(name, id, id, cursor, fetchRows(fetchRows), getFetchBytes());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // cursors: getrows, getmetadata, flood

    private Cursor cursor(String cursorId) throws SQLException {
        Cursor c = cursors.get(cursorId);
        if (c == null)
            throw new SQLException("No open cursor with id " + cursorId + ".");
        return c;
    }

    private void getrows(String id, String[] args) throws SQLException {
        String cursorId = arg(args, 1);
        Cursor cursor = cursor(cursorId);
        int fetchRows = fetchRows(intArg(args, 2));
        int fetchBytes = intArg(args, 3) > 0 ? intArg(args, 3) : getFetchBytes();
        sendPart("getrows", id, cursorId, cursor, fetchRows, fetchBytes);
    }

    /** Sends the next part of a cursor; in flood mode queues the one after it. */
    private void sendPart(String name, String id, String cursorId, Cursor cursor, int fetchRows, int fetchBytes)
            throws SQLException {
        Part part = cursor.read(fetchRows, fetchBytes);
        boolean flood = !part.last && getEncoder().isEnableFlood();
        List<String> args = new ArrayList<String>();
        if (part.last)
            args.add("lastpart");
        else if (flood)
            args.add("nextpart");
        addWarnings(args, part.warnings);
        List<Object[]> rows = new ArrayList<Object[]>(part.rows);
        rows.addAll(part.warnings);
        cursor.floodName = flood ? name : null;
        cursor.floodId = flood ? id : null;
        reply(name, id, args.toArray(NO_ARGS), null, rows.toArray(NO_ROWS));
        if (flood)
            floodNext(name, id, cursorId, cursor, fetchRows, fetchBytes);
    }

    /**
     * Queues the next unasked part; it goes behind the requests that came meanwhile (a cancel of the
     * cursor among them stops the flood).
     */
    private void floodNext(final String name, final String id, final String cursorId, final Cursor cursor,
            final int fetchRows, final int fetchBytes) {
        cursor.floodName = name;
        cursor.floodId = id;
        submit(new Runnable() {
            public void run() {
                if (isClosePending() || cursors.get(cursorId) != cursor)
                    return;
                try {
                    sendPart(name, id, cursorId, cursor, fetchRows, fetchBytes);
                } catch (Exception ex) {
                    cursor.floodId = null;
                    error(id, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }
            }
        });
    }

    private int fetchRows(int n) {
        return n > 0 ? n : getFetchRows();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // getparametermetadata, call

    private void parameterMetadata(String id, String[] args, Object[] fields) throws SQLException {
        Connection c = db();
        c.setAutoCommit(boolArg(args, 1));
        String sql = str(fields[0]);
        PreparedStatement ps = isCall(sql) ? c.prepareCall(sql) : c.prepareStatement(sql);
        try {
            ParameterMetaData pm = ps.getParameterMetaData();
            Object[][] rows = new Object[pm.getParameterCount()][];
            for (int i = 1; i <= rows.length; i++) {
                rows[i - 1] = new Object[] { pm.getParameterMode(i), pm.getParameterType(i), pm.getPrecision(i),
                        pm.getScale(i), pm.isNullable(i), pm.isSigned(i) };
            }
            reply("getparametermetadata", id, null, null, rows);
        } finally {
            closeQuietly(ps);
        }
    }

    private static boolean isCall(String sql) {
        String s = sql.trim().toLowerCase();
        return s.startsWith("{") || s.startsWith("call");
    }

    private void call(String id, String[] args, Object[] fields) throws SQLException {
        int timeout = intArg(args, 0);
        Connection c = db();
        c.setAutoCommit(boolArg(args, 1));
        Map<Object, Object> inputs = pairs(fields.length > 1 ? fields[1] : null);
        Map<Object, Object> outputs = pairs(fields.length > 2 ? fields[2] : null);
        CallableStatement cs = c.prepareCall(str(fields[0]));
        StatementRef ref = new StatementRef(cs, 0);
        List<Cursor> opened = new ArrayList<Cursor>();
        try {
            cs.setQueryTimeout(timeout);
            setInputs(cs, inputs, outputs);
            for (Map.Entry<Object, Object> e : outputs.entrySet()) {
                int type = ((Number) e.getValue()).intValue();
                if (e.getKey() instanceof String)
                    cs.registerOutParameter((String) e.getKey(), type);
                else
                    cs.registerOutParameter(index(e.getKey()), type);
            }
            running.put(id, cs);
            try {
                cs.execute();
            } finally {
                running.remove(id);
            }
            List<Object> pairs = new ArrayList<Object>();
            pairs.add(Integer.valueOf(0));
            pairs.add(Integer.valueOf(Math.max(cs.getUpdateCount(), 0)));
            for (Map.Entry<Object, Object> e : outputs.entrySet()) {
                int type = ((Number) e.getValue()).intValue();
                Object v = e.getKey() instanceof String ? cs.getObject((String) e.getKey())
                        : cs.getObject(index(e.getKey()));
                pairs.add(e.getKey());
                pairs.add(toWire(v, type, null));
            }
            List<String> warnings = new ArrayList<String>();
            for (Object[] w : warnings(cs.getWarnings()))
                warnings.add((String) w[0]);
            // every result set of the call becomes a cursor of its own
            ResultSet rs = cs.getResultSet();
            int n = 0;
            while (true) {
                if (rs != null) {
                    n++;
                    String cursorId = "call-" + id + "-" + n;
                    ref.refs++;
                    Cursor cursor = new Cursor(rs, ref, 0);
                    opened.add(cursor);
                    cursors.put(cursorId, cursor);
                    pairs.add("cursor" + n);
                    pairs.add(new CursorId(cursorId));
                }
                if (cs.getMoreResults(Statement.KEEP_CURRENT_RESULT))
                    rs = cs.getResultSet();
                else if (cs.getUpdateCount() == -1)
                    break;
                else
                    rs = null;
            }
            if (n == 0)
                ref.close();
            Object[][] rows = warnings.isEmpty() ? new Object[][] { pairs.toArray() }
                    : new Object[][] { pairs.toArray(), warnings.toArray() };
            reply("call", id, null, null, rows);
        } catch (SQLException ex) {
            for (Cursor cursor : opened)
                cursors.values().remove(cursor);
            closeQuietly(cs);
            throw ex;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // cancel, cancelNoClose

    private void cancel(String id, String[] args) throws SQLException {
        String target = arg(args, 1);
        Cursor cursor = cursors.remove(target);
        if (cursor != null) {
            String floodId = cursor.floodId;
            cursor.close();
            if (floodId != null) {
                // the flood of this cursor stops here: end it for the client too
                reply(cursor.floodName, floodId, new String[] { "lastpart" }, null, NO_ROWS);
            }
        }
        Prepared p = prepared.remove(target);
        if (p != null)
            closeQuietly(p.statement);
        reply("cancel", id, null, null, null);
    }

    private void cancelNoClose(String id, String[] args) throws SQLException {
        String target = arg(args, 1);
        Statement st = running.get(target);
        if (st != null)
            st.cancel();
        Prepared p = prepared.get(target);
        if (p != null)
            p.statement.cancel();
        Cursor cursor = cursors.get(target);
        if (cursor != null && cursor.ref != null)
            cursor.ref.statement.cancel();
        reply("cancelNoClose", id, null, null, null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // values

    /** Sets input values (Integer index or String name -> value) as HSQLDB takes them. */
    private static void setInputs(PreparedStatement ps, Map<Object, Object> values, Map<Object, Object> types)
            throws SQLException {
        for (Map.Entry<Object, Object> e : values.entrySet()) {
            Object key = e.getKey();
            Object v = fromWire(e.getValue());
            Object t = types == null ? null : types.get(key);
            int type = t instanceof Number ? ((Number) t).intValue() : Types.NULL;
            if (key instanceof String) {
                if (!(ps instanceof CallableStatement))
                    throw new SQLException("Parameter names are for procedure calls only: " + key);
                CallableStatement cs = (CallableStatement) ps;
                if (v == null)
                    cs.setNull((String) key, type);
                else
                    cs.setObject((String) key, v);
            } else if (v == null) {
                if (type == Types.NULL)
                    ps.setObject(index(key), null);
                else
                    ps.setNull(index(key), type);
            } else {
                ps.setObject(index(key), v);
            }
        }
    }

    private static Object fromWire(Object v) throws SQLException {
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.length() == 0 ? new byte[0] : b.getBytes(1, (int) b.length());
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.length() == 0 ? "" : c.getSubString(1, (int) c.length());
        }
        if (v instanceof TimestampImpl)
            return ((TimestampImpl) v).toTimestamp();
        if (v instanceof IntervalImpl || v instanceof CursorId)
            return v.toString();
        return v;
    }

    /** A value as the codec sends it; type is the column's (or OUT parameter's) java.sql.Types code. */
    static Object toWire(Object v, int type, String typeName) throws SQLException {
        if (v == null)
            return null;
        if (typeName != null && typeName.startsWith("INTERVAL"))
            return new IntervalImpl(intervalCode(typeName), v.toString());
        if (v instanceof Number) {
            if (type == Types.TINYINT)
                return Byte.valueOf(((Number) v).byteValue());
            if (type == Types.SMALLINT)
                return Short.valueOf(((Number) v).shortValue());
            if (type == Types.REAL)
                return Float.valueOf(((Number) v).floatValue());
            if (v instanceof BigInteger)
                return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return new BlobImpl(b.length() == 0 ? new byte[0] : b.getBytes(1, (int) b.length()));
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return new ClobImpl(c.length() == 0 ? "" : c.getSubString(1, (int) c.length()));
        }
        if (v instanceof Array)
            v = ((Array) v).getArray();
        if (v instanceof Object[]) {
            Object[] in = (Object[]) v;
            Object[] out = new Object[in.length];
            for (int i = 0; i < in.length; i++)
                out[i] = toWire(in[i], Types.OTHER, null);
            return out;
        }
        if (v instanceof String || v instanceof Boolean || v instanceof Byte || v instanceof Short
                || v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double
                || v instanceof BigDecimal || v instanceof java.sql.Date || v instanceof Time
                || v instanceof Timestamp || v instanceof byte[])
            return v;
        if (v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        if (v.getClass().isArray()) {
            // primitive arrays
            Object[] out = new Object[java.lang.reflect.Array.getLength(v)];
            for (int i = 0; i < out.length; i++)
                out[i] = toWire(java.lang.reflect.Array.get(v, i), Types.OTHER, null);
            return out;
        }
        // java.time values, UUID, ... : their text
        return v.toString();
    }

    private static final List<String> INTERVALS = Arrays.asList("YEAR", "MONTH", "DAY", "HOUR", "MINUTE",
            "SECOND", "YEAR TO MONTH", "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND", "HOUR TO MINUTE",
            "HOUR TO SECOND", "MINUTE TO SECOND");

    /** TypeCodes.INTERVAL_* of an HSQLDB type name such as "INTERVAL DAY(2) TO SECOND(3)". */
    private static int intervalCode(String typeName) {
        String unit = typeName.replaceAll("\\([^)]*\\)", "").substring("INTERVAL".length()).trim()
                .replaceAll("\\s+", " ");
        int i = INTERVALS.indexOf(unit);
        return i < 0 ? TypeCodes.INTERVAL_SECOND : TypeCodes.INTERVAL_YEAR + i;
    }

    static Object[][] metadataRows(ResultSetMetaData md) throws SQLException {
        Object[][] rows = new Object[md.getColumnCount()][];
        for (int i = 1; i <= rows.length; i++) {
            rows[i - 1] = new Object[] { md.getColumnLabel(i), md.getColumnType(i), md.getColumnLabel(i),
                    md.getColumnDisplaySize(i), md.getCatalogName(i), md.getSchemaName(i), md.getTableName(i),
                    md.getPrecision(i), md.getScale(i), md.isNullable(i), md.isAutoIncrement(i),
                    md.isCaseSensitive(i), md.isCurrency(i), md.isDefinitelyWritable(i), md.isReadOnly(i),
                    md.isSearchable(i), md.isSigned(i), md.isWritable(i), md.getColumnTypeName(i) };
        }
        return rows;
    }

    private static List<Object[]> warnings(SQLWarning w) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (; w != null; w = w.getNextWarning())
            rows.add(new Object[] { w.getMessage() != null ? w.getMessage() : w.toString() });
        return rows;
    }

    private static void addWarnings(List<String> args, List<Object[]> warnings) {
        if (!warnings.isEmpty())
            args.add("warnings=" + warnings.size());
    }

    /** A flat (key, value, key, value ...) array as an ordered map. */
    private static Map<Object, Object> pairs(Object o) {
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            for (int i = 0; i + 1 < a.length; i += 2) {
                Object key = a[i] instanceof Number ? Integer.valueOf(((Number) a[i]).intValue()) : a[i];
                map.put(key, a[i + 1]);
            }
        }
        return map;
    }

    private static int index(Object key) throws SQLException {
        if (key instanceof Number)
            return ((Number) key).intValue();
        try {
            return Integer.parseInt(String.valueOf(key));
        } catch (NumberFormatException ex) {
            throw new SQLException("Not a parameter index: " + key);
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String arg(String[] args, int i) {
        return args != null && i < args.length ? args[i] : null;
    }

    private static int intArg(String[] args, int i) {
        String s = arg(args, i);
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean boolArg(String[] args, int i) {
        return "true".equalsIgnoreCase(arg(args, i));
    }

    private static void closeQuietly(Statement st) {
        try {
            st.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
    }

    /** Approximate wire size of a value, for fetchBytes. */
    private static long size(Object v) {
        if (v instanceof String)
            return 5 + ((String) v).length();
        if (v instanceof byte[])
            return 5 + ((byte[]) v).length;
        if (v instanceof BlobImpl || v instanceof ClobImpl) {
            try {
                return 5 + (v instanceof BlobImpl ? ((BlobImpl) v).length() : ((ClobImpl) v).length());
            } catch (SQLException ex) {
                return 5;
            }
        }
        if (v instanceof Object[]) {
            long n = 5;
            for (Object o : (Object[]) v)
                n += size(o);
            return n;
        }
        return 9;
    }

    ////////////////////////////////////////////////////////////////////////////////

    /** A statement that one or more cursors (or nobody) read from; closed when the last lets go. */
    private static final class StatementRef {
        final Statement statement;
        int refs;

        StatementRef(Statement statement, int refs) {
            this.statement = statement;
            this.refs = refs;
        }

        synchronized void release() {
            if (--refs <= 0)
                close();
        }

        void close() {
            closeQuietly(statement);
        }
    }

    private static final class Prepared {
        final PreparedStatement statement;
        final Map<Object, Object> inputTypes;

        Prepared(PreparedStatement statement, Map<Object, Object> inputTypes) {
            this.statement = statement;
            this.inputTypes = inputTypes;
        }
    }

    private static final class Part {
        final List<Object[]> rows = new ArrayList<Object[]>();
        final List<Object[]> warnings = new ArrayList<Object[]>();
        boolean last;
    }

    /** An open result set: its metadata, the rows sent so far, maxRows. */
    private static final class Cursor {
        final ResultSet rs;
        /** The statement to let go of when done; null for a kept prepared statement. */
        final StatementRef ref;
        final int maxRows;
        final Object[][] metadata;
        final int[] types;
        final String[] typeNames;
        int sent;
        boolean pending; // rs is on a row not sent yet
        boolean done;
        volatile String floodName;
        volatile String floodId;

        Cursor(ResultSet rs, StatementRef ref, int maxRows) throws SQLException {
            this.rs = rs;
            this.ref = ref;
            this.maxRows = maxRows;
            ResultSetMetaData md = rs.getMetaData();
            metadata = metadataRows(md);
            types = new int[metadata.length];
            typeNames = new String[metadata.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = md.getColumnType(i + 1);
                typeNames[i] = md.getColumnTypeName(i + 1);
            }
        }

        /** Up to fetchRows rows, fewer once fetchBytes are passed (at least one); last when none remain. */
        synchronized Part read(int fetchRows, int fetchBytes) throws SQLException {
            Part part = new Part();
            long bytes = 0;
            while (!done) {
                if (maxRows > 0 && sent >= maxRows) {
                    finish();
                    break;
                }
                if (!pending) {
                    if (!rs.next()) {
                        part.warnings.addAll(warnings(rs.getWarnings()));
                        finish();
                        break;
                    }
                    pending = true;
                }
                if (part.rows.size() >= fetchRows || (!part.rows.isEmpty() && bytes >= fetchBytes))
                    break;
                Object[] row = new Object[types.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = toWire(rs.getObject(i + 1), types[i], typeNames[i]);
                    bytes += size(row[i]);
                }
                part.rows.add(row);
                pending = false;
                sent++;
            }
            if (!done) {
                part.warnings.addAll(warnings(rs.getWarnings()));
                rs.clearWarnings();
            }
            part.last = done;
            return part;
        }

        private void finish() {
            done = true;
            close();
        }

        private boolean closed;

        synchronized void close() {
            done = true;
            if (closed)
                return;
            closed = true;
            try {
                rs.close();
            } catch (SQLException ignored) {
                // closing anyway
            }
            if (ref != null)
                ref.release();
        }
    }
}
