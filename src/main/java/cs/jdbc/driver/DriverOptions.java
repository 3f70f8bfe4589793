package cs.jdbc.driver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The options of one connection: those of the URL and of the Properties
 * given to Driver.connect, or those set on a CompositeConnectionPoolDataSource.
 * <p>
 * Every option is kept as a String in an internal Properties under its
 * case-sensitive name; the password is kept encoded (see
 * {@link #encodePassword(String)}) apart from them.
 */
public class DriverOptions {

    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 9401;
    public static final int DEFAULT_CONNECT_TIMEOUT = 60;

    /** The options read by KerberosHelper and the JDK Krb5LoginModule. */
    private static final String[] KERBEROS_KEYS = {
        "principal", "keyTab", "useKeyTab", "storeKey", "doNotPrompt", "useTicketCache",
        "ticketCache", "isInitiator", "refreshKrb5Config", "debug", "spn", "krb5.conf"
    };

    /** The options whose values must be numbers. */
    private static final String[] NUMERIC_KEYS = {
        "port", "requestTimeout", "connectTimeout", "sessionTimeout", "fetchRows", "fetchBytes"
    };

    /**
     * Every option lives here as a String under its exact name; the password never does, so
     * neither copy() through the Properties constructor nor toString() picks it up from here.
     */
    private final Properties props = new Properties();

    /**
     * Base64 of the UTF-8 password as encodePassword makes it, or whatever setEncryptedPassword
     * was given.
     */
    private String encryptedPassword;

    /**
     * Built on first use from the trace options; put drops it when one of them changes so the next
     * use reads the new settings.
     */
    private ClientLogger logger;

    /**
     * Options with every default.
     */
    public DriverOptions() {
    }

    /**
     * Options from the Properties given to Driver.connect.
     *
     * @param info the properties, may be null
     * @throws NumberFormatException if a numeric option is not a number
     */
    public DriverOptions(Properties info) {
        if (info == null)
            return;
        // Values may be any object put into the Hashtable, such as a byte[] or char[] password;
        // setProperty turns each into a String.
        for (Map.Entry<Object, Object> e : info.entrySet()) {
            if (e.getKey() != null)
                setProperty(e.getKey().toString(), e.getValue());
        }
        // the defaults of info, which entrySet() leaves out
        for (String key : info.stringPropertyNames()) {
            // Own entries were already taken above; only keys that exist just through the defaults
            // are added here, so an own value is never overwritten by its default.
            if (!info.containsKey(key))
                setProperty(key, info.getProperty(key));
        }
    }

    /** A copy of these options, password included. */
    DriverOptions copy() {
        // The values in props already passed the numeric check or were written from an int, so
        // this constructor does not throw here.
        DriverOptions copy = new DriverOptions(props);
        // Taken over apart because props never holds the password.
        copy.encryptedPassword = encryptedPassword;
        return copy;
    }

    /**
     * Sets an option by its case-sensitive name (as in the URL or the
     * Properties); the known ones go to their typed setters.
     *
     * @param key the option name
     * @param value the value, null to unset the option
     * @throws NumberFormatException if a numeric option is not a number
     */
    public void setProperty(String key, Object value) {
        if (key == null)
            return;
        // The password goes to its own field and never into props; a byte[] is read as UTF-8.
        if ("password".equals(key)) {
            if (value instanceof byte[])
                setPassword((byte[]) value);
            else if (value instanceof char[])
                setPassword(new String((char[]) value));
            else
                setPassword(value == null ? null : value.toString());
            return;
        }
        String s = value == null ? null : value.toString();
        // Parsed only to reject a non-number before it is stored; the text is kept as given, so "
        // 9401 " is stored and getPort still returns 9401 through the trim.
        if (s != null && Arrays.asList(NUMERIC_KEYS).contains(key))
            parseInt(s);
        // A null value removes the option, so its getter falls back to its default.
        put(key, s);
    }

    /**
     * Returns the value of an option as it was set, or null.
     * The password is returned in clear text.
     */
    public String getProperty(String key) {
        // Decoded on each call; null if the stored form is not valid Base64.
        if ("password".equals(key))
            return getPassword();
        return props.getProperty(key);
    }

    private static int parseInt(String s) {
        // The trim lets values such as " 30" from a URL or Properties file pass.
        return Integer.parseInt(s.trim());
    }

    private void put(String key, String value) {
        if (value == null)
            props.remove(key);
        else
            props.setProperty(key, value);
        // A change to any trace option must rebuild the logger.
        if ("traceLevel".equals(key) || "traceFile".equals(key) || "traceFolder".equals(key))
            logger = null;
    }

    /**
     * props has no defaults of its own, so the default applies only when the option was never set
     * or was unset.
     */
    private String get(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        String s = get(key, null);
        return s == null ? defaultValue : parseInt(s);
    }

    // ---------------------------------------------------------------- password

    /**
     * Encodes a clear-text password into the form that
     * {@link #setEncryptedPassword(String)} takes (Base64 of its UTF-8 bytes).
     *
     * @return the encoded password, or null for null
     */
    public static String encodePassword(String password) {
        if (password == null)
            return null;
        // For example "abc" becomes "YWJj".
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodePassword(String encoded) {
        if (encoded == null)
            return null;
        try {
            // Invalid Base64, as setEncryptedPassword may store, yields null rather than an
            // exception.
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public void setPassword(String password) {
        this.encryptedPassword = encodePassword(password);
    }

    public void setPassword(byte[] clearTextPassword) {
        // Read as UTF-8 and encoded, giving the same form as setPassword(String) with the same
        // text.
        this.encryptedPassword = clearTextPassword == null ? null
                : encodePassword(new String(clearTextPassword, StandardCharsets.UTF_8));
    }

    public void setEncryptedPassword(String encryptedPassword) {
        // Stored unchecked; a value that is not Base64 shows up only as a null password.
        this.encryptedPassword = encryptedPassword;
    }

    /** Returns the password in clear text, or null. */
    public String getPassword() {
        return decodePassword(encryptedPassword);
    }

    /** Returns true if the encoded password equals the given encoded one. */
    public boolean getEncryptedPasswordEquals(String encryptedPassword) {
        // Compares the encoded forms without decoding them; two nulls are equal.
        return this.encryptedPassword == null ? encryptedPassword == null
                : this.encryptedPassword.equals(encryptedPassword);
    }

    // ------------------------------------------------------- connection target

    public String getUser() {
        return get("user", null);
    }

    public void setUser(String user) {
        put("user", user);
    }

    public String getHost() {
        return get("host", DEFAULT_HOST);
    }

    public void setHost(String host) {
        put("host", host);
    }

    public int getPort() {
        return getInt("port", DEFAULT_PORT);
    }

    public void setPort(int port) {
        put("port", Integer.toString(port));
    }

    public String getDomain() {
        return get("domain", null);
    }

    public void setDomain(String domain) {
        put("domain", domain);
    }

    public String getDataSource() {
        return get("dataSource", null);
    }

    public void setDataSource(String dataSource) {
        put("dataSource", dataSource);
    }

    public String getURL() {
        return get("URL", null);
    }

    public void setURL(String url) {
        put("URL", url);
    }

    public String getCatalog() {
        return get("catalog", null);
    }

    public void setCatalog(String catalog) {
        put("catalog", catalog);
    }

    // ------------------------------------------------------------ credentials

    public String getSessionToken() {
        return get("sessionToken", null);
    }

    public void setSessionToken(String sessionToken) {
        put("sessionToken", sessionToken);
    }

    public String getUser_tokens() {
        return get("user_tokens", null);
    }

    public void setUser_tokens(String user_tokens) {
        put("user_tokens", user_tokens);
    }

    public String getAlternateSecurityCredentials() {
        return get("alternateSecurityCredentials", null);
    }

    public void setAlternateSecurityCredentials(String alternateSecurityCredentials) {
        put("alternateSecurityCredentials", alternateSecurityCredentials);
    }

    /** "true" to connect over SSL; default "false". */
    public String getEncrypt() {
        return get("encrypt", "false");
    }

    public void setEncrypt(String encrypt) {
        put("encrypt", encrypt);
    }

    /**
     * Returns the options for the Kerberos login (KerberosHelper), or null
     * unless the option spn is set.
     */
    public Properties getKerberosProperties() {
        // A fresh Properties with only the Kerberos options that are set; changing it leaves these
        // options untouched.
        if (get("spn", null) == null)
            return null;
        Properties kerberos = new Properties();
        for (String key : KERBEROS_KEYS) {
            String value = get(key, null);
            if (value != null)
                kerberos.setProperty(key, value);
        }
        return kerberos;
    }

    // ------------------------------------------------------------------ trace

    /** Default "off". */
    public String getTraceLevel() {
        return get("traceLevel", "off");
    }

    public void setTraceLevel(String traceLevel) {
        put("traceLevel", traceLevel);
    }

    public String getTraceFile() {
        return get("traceFile", null);
    }

    public void setTraceFile(String traceFile) {
        put("traceFile", traceFile);
    }

    public String getTraceFolder() {
        return get("traceFolder", null);
    }

    public void setTraceFolder(String traceFolder) {
        put("traceFolder", traceFolder);
    }

    public String getTracePerf() {
        return get("tracePerf", null);
    }

    public void setTracePerf(String tracePerf) {
        put("tracePerf", tracePerf);
    }

    public String getTestMode() {
        return get("testMode", null);
    }

    public void setTestMode(String testMode) {
        put("testMode", testMode);
    }

    /**
     * Synchronized so that threads logging at the same time build a single logger.
     */
    private synchronized ClientLogger getLogger() {
        if (logger == null)
            logger = new ClientLogger(getTraceLevel(), getTraceFile(), getTraceFolder());
        return logger;
    }

    public boolean isDebugEnabled() {
        return getLogger().isDebugEnabled();
    }

    public void debug(Object message) {
        getLogger().debug(message);
    }

    public boolean isInfoEnabled() {
        return getLogger().isInfoEnabled();
    }

    public void info(Object message) {
        getLogger().info(message);
    }

    // --------------------------------------------------------------- timeouts

    /** Seconds; 0 (the default) means none. */
    public int getRequestTimeout() {
        return getInt("requestTimeout", 0);
    }

    public void setRequestTimeout(int requestTimeout) {
        put("requestTimeout", Integer.toString(requestTimeout));
    }

    /** Seconds; 0 means none; default 60. */
    public int getConnectTimeout() {
        return getInt("connectTimeout", DEFAULT_CONNECT_TIMEOUT);
    }

    public void setConnectTimeout(int connectTimeout) {
        put("connectTimeout", Integer.toString(connectTimeout));
    }

    /** Seconds; 0 (the default) means none. */
    public int getSessionTimeout() {
        return getInt("sessionTimeout", 0);
    }

    public void setSessionTimeout(int sessionTimeout) {
        put("sessionTimeout", Integer.toString(sessionTimeout));
    }

    // -------------------------------------------------------------- behaviour

    public String getEnableReconnectOnError() {
        return get("enableReconnectOnError", null);
    }

    public void setEnableReconnectOnError(String enableReconnectOnError) {
        put("enableReconnectOnError", enableReconnectOnError);
    }

    public String getServerProtocolVersion() {
        return get("serverProtocolVersion", null);
    }

    /** "fail", "warn" or "silent"; null (the default) means "fail". */
    public String getUnsupportedMode() {
        return get("unsupportedMode", null);
    }

    public String getRegisterOutputCursors() {
        return get("registerOutputCursors", null);
    }

    /** Default "false". */
    public String getConvertToLocalTimezone() {
        return get("convertToLocalTimezone", "false");
    }

    /** Default "false". */
    public String getEnableCISTimestamp() {
        return get("enableCISTimestamp", "false");
    }

    /** Option fastExec; default false. */
    public boolean isFastExec() {
        // Only "true" in any case turns it on; any other value, such as "yes", leaves it off.
        return "true".equalsIgnoreCase(get("fastExec", null));
    }

    /** Option noMetadata; default false. */
    public boolean isNoMetadata() {
        return "true".equalsIgnoreCase(get("noMetadata", null));
    }

    /**
     * Lists the options; the password is left out, and the other credentials
     * (session token, user tokens, alternate credentials, password in the URL)
     * are masked.
     */
    @Override
    public String toString() {
        // A TreeMap lists the options sorted by name.
        Map<String, String> shown = new TreeMap<String, String>();
        for (String key : props.stringPropertyNames())
            shown.put(key, props.getProperty(key));
        // Host, port and connect timeout are always listed, with their defaults when unset.
        shown.put("host", getHost());
        shown.put("port", Integer.toString(getPort()));
        shown.put("connectTimeout", Integer.toString(getConnectTimeout()));
        // Masked only when set, so an unset credential stays absent from the list.
        for (String secret : new String[] { "sessionToken", "user_tokens", "alternateSecurityCredentials" }) {
            if (shown.containsKey(secret))
                shown.put(secret, "****");
        }
        if (shown.containsKey("URL"))
            shown.put("URL", maskURL(shown.get("URL")));
        // The password is absent because it never enters props.
        return "DriverOptions" + shown;
    }

    /** Hides the password that a URL may carry. */
    private static String maskURL(String url) {
        // jdbc:compositesw:dbapi/user/password@host...
        String masked = url.replaceFirst("^(jdbc:compositesw:dbapi/[^/@]*/)[^@]*@", "$1****@");
        // ...&password=secret&...
        return masked.replaceAll("([?&]password=)[^&]*", "$1****");
    }
}
