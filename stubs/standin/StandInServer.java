// Stand-in for the Composite data virtualization server, which cannot be had here: it speaks the
// driver's protocol (with the driver's own cs.jdbc.driver.protocol codec) and runs every request on
// an in-memory HSQLDB database, one per data source. For tests and examples only.
package standin;

import cs.jdbc.driver.KerberosHelper;
import cs.jdbc.driver.protocol.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * The stand-in server. Usage: {@code StandInServer <port> <seedScript> [usersFile] [keyStore storePassword]}.
 * <p>
 * Listens on 127.0.0.1 (port 0 = a free port). Each data source named at log-in is the in-memory
 * HSQLDB database {@code jdbc:hsqldb:mem:<dataSource>}, made and seeded with the seed script on its
 * first use in this JVM. The users file holds lines {@code domain:user:password:token1,token2}.
 * With a key store the sessions run over TLS.
 */
public class StandInServer {

    public static final String DEFAULT_USERS_FILE = "stubs/standin/users.txt";

    private final int requestedPort;
    private final String seedScript;
    private final String usersFile;
    private final String keyStore;
    private final String storePassword;

    private ServerSocketChannel serverChannel;
    private SSLContext sslContext;
    private List<String> seedStatements;
    private List<String[]> users;
    private volatile boolean closed;
    private Properties kerberosProps;
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "standin-worker-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });
    static final Logger LOG = new ErrLogger();

    public StandInServer(int port, String seedScript, String usersFile, String keyStore,
            String storePassword) {
        this.requestedPort = port;
        this.seedScript = seedScript;
        this.usersFile = usersFile == null ? DEFAULT_USERS_FILE : usersFile;
        this.keyStore = keyStore;
        this.storePassword = storePassword;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <seedScript> [usersFile] [keyStore storePassword]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null,
                args.length > 4 ? args[4] : null);
        server.start();
        System.out.println("Composite stand-in server listening on 127.0.0.1:" + server.getPort()
                + (server.sslContext != null ? " (TLS)" : "") + ", seed script " + args[1]);
        // the accept thread is a daemon: keep the JVM up
        synchronized (server) {
            while (!server.closed)
                server.wait();
        }
    }

    /** Reads the users file and the seed script, binds 127.0.0.1 and accepts on a daemon thread. */
    public void start() throws IOException {
        users = readUsers(usersFile);
        seedStatements = readScript(seedScript);
        if (keyStore != null)
            sslContext = makeSSLContext(keyStore, storePassword);
        serverChannel = ServerSocketChannel.open();
        serverChannel.bind(new InetSocketAddress("127.0.0.1", requestedPort));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverChannel.socket().getLocalPort();
    }

    /** Stops accepting and closes every session. */
    public void close() {
        closed = true;
        try {
            if (serverChannel != null)
                serverChannel.close();
        } catch (IOException ex) {
            LOG.error("closing the server socket", ex);
        }
        for (Session s : new ArrayList<Session>(sessions))
            s.registerForClose(null);
        pool.shutdownNow();
        synchronized (this) {
            notifyAll();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            SocketChannel channel;
            try {
                channel = serverChannel.accept();
            } catch (IOException ex) {
                if (!closed)
                    LOG.error("accept failed", ex);
                return;
            }
            try {
                channel.configureBlocking(true);
                channel.socket().setTcpNoDelay(true);
                SSLEngine engine = null;
                if (sslContext != null) {
                    engine = sslContext.createSSLEngine();
                    engine.setUseClientMode(false);
                    engine.beginHandshake();
                }
                Session session = new Session(this, engine, channel);
                sessions.add(session);
                session.start();
            } catch (Exception ex) {
                LOG.error("cannot start a session", ex);
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    private static SSLContext makeSSLContext(String file, String password) throws IOException {
        char[] pw = password == null ? new char[0] : password.toCharArray();
        try {
            KeyStore ks;
            try {
                ks = load(KeyStore.getDefaultType(), file, pw);
            } catch (Exception ex) {
                ks = load("JKS", file, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception ex) {
            throw new IOException("Cannot use the key store " + file + ": " + ex, ex);
        }
    }

    private static KeyStore load(String type, String file, char[] pw) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, pw);
        } finally {
            in.close();
        }
        return ks;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // users

    private static List<String[]> readUsers(String file) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : readLines(file)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split(":", 4);
            if (parts.length < 3)
                throw new IOException("bad line in " + file + ": " + line);
            list.add(new String[] { parts[0].trim(), parts[1].trim(), parts[2],
                    parts.length > 3 ? parts[3].trim() : "" });
        }
        return list;
    }

    /**
     * Takes Kerberos log-ins: a service ticket is accepted with the key of this principal
     * from this keytab, the KDC named by the krb5.conf (java.security.krb5.conf).
     */
    public void setKerberos(String servicePrincipal, String keyTab, String krb5Conf) {
        kerberosProps = new Properties();
        kerberosProps.setProperty("principal", servicePrincipal);
        kerberosProps.setProperty("keyTab", keyTab);
        kerberosProps.setProperty("useKeyTab", "true");
        kerberosProps.setProperty("storeKey", "true");
        kerberosProps.setProperty("doNotPrompt", "true");
        kerberosProps.setProperty("isInitiator", "false");
        kerberosProps.setProperty("refreshKrb5Config", "true");
        kerberosProps.setProperty("krb5.conf", krb5Conf);
    }

    /**
     * Accepts a Kerberos service ticket and returns the user name of its client principal
     * (the principal without its realm), which must be a user of the domain.
     */
    String authenticateKerberos(String domain, final byte[] token) throws SQLException {
        if (kerberosProps == null)
            throw new SQLException("Login failed: Kerberos log-in is not set up on this server.");
        String user;
        try {
            Subject subject = new Subject();
            new KerberosHelper(subject, new HashMap(), kerberosProps).login();
            user = Subject.doAs(subject, new PrivilegedExceptionAction<String>() {
                public String run() throws GSSException {
                    GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                    context.acceptSecContext(token, 0, token.length);
                    return context.getSrcName().toString();
                }
            });
        } catch (Exception ex) {
            Throwable cause = ex instanceof PrivilegedActionException ? ex.getCause() : ex;
            throw new SQLException("Login failed: Kerberos ticket refused: " + cause.getMessage());
        }
        user = user.replaceAll("@.*$", "");
        if (domain == null || domain.isEmpty())
            domain = "composite";
        for (String[] u : users) {
            if (u[0].equalsIgnoreCase(domain) && u[1].equalsIgnoreCase(user))
                return u[1];
        }
        throw new SQLException("Login failed: unknown user \"" + user + "\" in domain \"" + domain + "\".");
    }

    /**
     * Checks a log-in. Returns the user name logged in, or throws with the reason.
     */
    String authenticate(String domain, String user, String password, String token) throws SQLException {
        if (domain == null || domain.isEmpty())
            domain = "composite";
        if (token != null && !token.isEmpty()) {
            for (String[] u : users) {
                if (u[0].equalsIgnoreCase(domain)
                        && Arrays.asList(u[3].split("\\s*,\\s*")).contains(token))
                    return u[1];
            }
            throw new SQLException("Login failed: unknown session token for domain \"" + domain + "\".");
        }
        for (String[] u : users) {
            if (u[0].equalsIgnoreCase(domain) && u[1].equalsIgnoreCase(user)) {
                if (u[2].equals(password))
                    return u[1];
                throw new SQLException("Login failed: wrong password for user \"" + user + "\" in domain \""
                        + domain + "\".");
            }
        }
        throw new SQLException("Login failed: unknown user \"" + user + "\" in domain \"" + domain + "\".");
    }

    ////////////////////////////////////////////////////////////////////////////////
    // data sources: in-memory HSQLDB databases

    private static final Set<String> SEEDED = new HashSet<String>();
    private static Driver hsqldb;

    /** The HSQLDB URL of a data source; characters HSQLDB would misread become '_'. */
    static String url(String dataSource) {
        return "jdbc:hsqldb:mem:" + dataSource.replaceAll("[^A-Za-z0-9_.\\-]", "_");
    }

    /** Opens a connection to the data source's database, making and seeding it on first use. */
    Connection open(String dataSource, String user, String password) throws SQLException {
        String url = url(dataSource);
        synchronized (SEEDED) {
            if (SEEDED.add(url)) {
                Connection c = connect(url, "SA", "");
                try {
                    Statement st = c.createStatement();
                    // readers do not wait for writers of other sessions
                    st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
                    for (String sql : seedStatements) {
                        try {
                            st.execute(sql);
                        } catch (SQLException ex) {
                            throw new SQLException("Seed script " + seedScript + " failed: " + ex.getMessage()
                                    + " in: " + sql, ex.getSQLState(), ex.getErrorCode(), ex);
                        }
                    }
                    st.close();
                } finally {
                    c.close();
                }
            }
        }
        return connect(url, user, password);
    }

    private static Connection connect(String url, String user, String password) throws SQLException {
        synchronized (SEEDED) {
            if (hsqldb == null) {
                try {
                    // no compile-time reference: hsqldb 2.7 is built for Java 11, the stubs for Java 8
                    hsqldb = (Driver) Class.forName("org.hsqldb.jdbc.JDBCDriver").getDeclaredConstructor()
                            .newInstance();
                } catch (Exception ex) {
                    throw new SQLException("HSQLDB is not on the class path: " + ex, ex);
                }
            }
        }
        Properties props = new Properties();
        props.setProperty("user", user == null ? "" : user);
        props.setProperty("password", password == null ? "" : password);
        return hsqldb.connect(url, props);
    }

    /** Statements of a seed script: each ends at a line that is exactly "/"; "--" lines are comments. */
    static List<String> readScript(String file) throws IOException {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        List<String> lines = new ArrayList<String>(readLines(file));
        lines.add("/");
        for (String line : lines) {
            if (line.trim().equals("/")) {
                String sql = sb.toString().trim();
                if (!sql.isEmpty())
                    list.add(sql);
                sb.setLength(0);
            } else if (!line.trim().startsWith("--")) {
                sb.append(line).append('\n');
            }
        }
        return list;
    }

    /**
     * The lines of a file; one that is not there is looked for on the class path too (stubs/ files are
     * test resources: "stubs/standin/users.txt" is the resource "standin/users.txt").
     */
    static List<String> readLines(String file) throws IOException {
        if (Files.isRegularFile(Paths.get(file)))
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        String name = file.replace('\\', '/');
        if (name.startsWith("stubs/"))
            name = name.substring("stubs/".length());
        while (name.startsWith("/"))
            name = name.substring(1);
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new IOException("No such file (nor class path resource): " + file);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<String>();
            for (String line; (line = reader.readLine()) != null;)
                lines.add(line);
            return lines;
        } finally {
            in.close();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    /** Logs warnings and errors to stderr; nothing else. */
    static final class ErrLogger implements Logger {
        public boolean isConnEnabled() {
            return false;
        }

        public boolean isInfoEnabled() {
            return false;
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public void debug(Object message) {
        }

        public void debug(Object message, Throwable t) {
        }

        public void info(Object message) {
        }

        public void info(Object message, Throwable t) {
        }

        public void warn(Object message) {
            print("WARN", message, null);
        }

        public void warn(Object message, Throwable t) {
            print("WARN", message, t);
        }

        public void error(Object message) {
            print("ERROR", message, null);
        }

        public void error(Object message, Throwable t) {
            print("ERROR", message, t);
        }

        public void fatal(Object message) {
            print("FATAL", message, null);
        }

        public void fatal(Object message, Throwable t) {
            print("FATAL", message, t);
        }

        public void clientError(Object message) {
            print("ERROR", message, null);
        }

        public void clientError(Object message, Throwable t) {
            print("ERROR", message, t);
        }

        private static void print(String level, Object message, Throwable t) {
            if (t instanceof java.nio.channels.ClosedChannelException)
                return; // a session closing while something still writes: nothing to report
            System.err.println("[stand-in] " + level + " " + message + (t == null ? "" : ": " + t));
        }
    }
}
