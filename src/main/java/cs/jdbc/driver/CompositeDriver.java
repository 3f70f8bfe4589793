package cs.jdbc.driver;

import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * JDBC Driver for Composite
 *
 */
public class CompositeDriver implements Driver, JdbcMessageKeys
{

	/**
	 * Registering an instance when the class loads lets Class.forName alone make the driver
	 * visible to DriverManager. A registration failure is only printed, so class loading still
	 * succeeds.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new CompositeDriver());
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();

		}
	}

	/**
	 * When non-null, this token is applied after URL parsing to every connection this instance
	 * opens.
	 */
	private String sessionToken;

	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

	// JDBC URL schema
	// jdbc:compositesw:dbapi[/user/password]@host[:port]?domain[&dataSource][&key=value...]

	@Override
	public Connection connect(String url, Properties info)
			throws SQLException
	{
		DriverOptions options = new DriverOptions(info);

		// A false return means the prefix is not ours, and JDBC expects null so DriverManager
		// tries other drivers. A URL with our prefix but a bad format throws instead.
		if (!parseURL(url, options))
		{
			return null;
		}

		if (sessionToken != null)
			options.setSessionToken(sessionToken);

		//
		// Use the CompositeConnection to establish session with server
		//
		return new CompositeConnection(options);

	}

	/**
	 * Accept connection string: <br>
	 * <code>jdbc:compositesw:dbapi...@host[:port]?domain&dataSource</code> <br>
	 */
	@Override
	public boolean acceptsURL(String url) throws SQLException
	{
		// Accepts an '@', then a '?', followed later by either '&' or a second '?'. Example:
		// "jdbc:compositesw:dbapi@h:1234?dom&ds" and "...@h?dom?ds" both match.
		return Pattern.matches("jdbc\\:compositesw\\:dbapi.*\\@.+\\?.+\\&.+", url) || Pattern.matches("jdbc\\:compositesw\\:dbapi.*\\@.+\\?.+\\?.+", url);

	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		DriverOptions options = new DriverOptions(info);

		if (options.isDebugEnabled())
		{
			// url and info may carry the password, so they are not logged
			options.debug("Driver.getPropertyInfo()");
		}

		// The result is ignored: whatever parses fills the entries below. A malformed URL with our
		// prefix still throws.
		parseURL(url, options);

		// The array size must equal the number of entries filled below.
		DriverPropertyInfo[] dpi = new DriverPropertyInfo[6];
		int i = 0;
		dpi[i++] = driverProp("user", options.getUser(), true, msg("1902003"));
		dpi[i++] = driverProp("password", options.getPassword(), true, msg("1902004"));
		dpi[i++] = driverProp("host", options.getHost(), true, msg("1902005"));
		dpi[i++] = driverProp("port", Integer.toString(options.getPort()), true, msg("1902006"));
		dpi[i++] = driverProp("domain", options.getDomain(), true, msg("1902007"));
		dpi[i++] = driverProp("dataSource", options.getDataSource(), true, msg("1902008"));
		return dpi;
	}

	private DriverPropertyInfo driverProp(String name, String value, boolean required, String description)
	{
		DriverPropertyInfo dpi = new DriverPropertyInfo(name, value);
		dpi.required = required;
		dpi.description = description;
		return dpi;
	}

	@Override
	public int getMajorVersion()
	{
		return 6;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	/**
	 * Return {@code false} since this driver is not JDBC compliant.
	 */
	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	/**
	 * Parses the URL into options. Returns false when the prefix is foreign and true once a domain
	 * and a data source are known. Every other format error throws SQLException 1902001.
	 */
	static boolean parseURL(String url, DriverOptions options) throws SQLException
	{
		// Constants for URL parsing states
		final int READ_SLASH_OR_AT = 1;
		final int READ_CREDENTIALS = 2;
		final int READ_ADDR = 3;
		final int READ_COLON_OR_QUESTION = 4;
		final int READ_QUESTION = 5;
		final int READ_AMPERSAND = 6;
		final int READ_PROP_KEY = 7;
		final int READ_EQUALS = 8;
		final int READ_PROP_VALUE = 9;
		int urlPosition = 0;
		// Try to decode the url in case it is an encoded url
		try
		{
			// Decoding errors are ignored and the raw URL is parsed. Encoded '?', '&' or '/'
			// become delimiters from here on, and '+' becomes a space.
			url = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e){}
		String prefix = "jdbc:compositesw:dbapi";
		if (!url.startsWith(prefix))
			return false;

		//
		// Strip user_tokens and alternateSecurityCredentials out of the main url
		// and keep them encoded for later
		//
		String user_tokens = null;
		// The parenthesised group after user_tokens is kept URL-encoded so its characters never
		// reach the tokenizers. It is cut out together with the one character before the key,
		// normally the '&'. Example: "...?dom&ds&user_tokens=(a,b)" leaves "...?dom&ds".
		int tokenIndex = url.indexOf("user_tokens");
		if (tokenIndex >= 0)
		{
			int leftIndex = url.indexOf("(", tokenIndex);
			if (leftIndex > tokenIndex)
			{
				int rightIndex = url.indexOf(")", leftIndex);
				if (rightIndex > leftIndex)
				{
					user_tokens = url.substring(leftIndex, rightIndex + 1);
					try
					{
						user_tokens = URLEncoder.encode(user_tokens, "UTF-8");
					}
					catch (UnsupportedEncodingException ex)
					{
						throw new UnexpectedException(ex);
					}
					url = url.substring(0, tokenIndex - 1) + url.substring(rightIndex + 1, url.length());
				}
			}
		}

		String alternateSecurityCredentials = null;
		// This uses the same rule, applied to the URL already stripped of user_tokens.
		tokenIndex = url.indexOf("alternateSecurityCredentials");
		if (tokenIndex >= 0)
		{
			int leftIndex = url.indexOf("(", tokenIndex);
			if (leftIndex > tokenIndex)
			{
				int rightIndex = url.indexOf(")", leftIndex);
				if (rightIndex > leftIndex)
				{
					alternateSecurityCredentials = url.substring(leftIndex, rightIndex + 1);
					try
					{
						alternateSecurityCredentials = URLEncoder.encode(alternateSecurityCredentials, "UTF-8");
					}
					catch (UnsupportedEncodingException ex)
					{
						throw new UnexpectedException(ex);
					}
					url = url.substring(0, tokenIndex - 1) + url.substring(rightIndex + 1, url.length());
				}
			}
		}


		// Check URL format
		String subUrl = url.substring(prefix.length());
		// urlPosition counts characters consumed from the stripped URL. READ_AMPERSAND uses it to
		// locate trailing junk.
		urlPosition += prefix.length();
		int questionIndex = subUrl.indexOf('?');
		if (questionIndex == -1)
		{
			throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
		}

		// The address part keeps the first '?' so the state machine sees it. In the property part,
		// '?' separates like '&', so "?dom?ds" equals "?dom&ds". Delimiters come back as tokens.
		StringTokenizer addressTokens = new StringTokenizer(subUrl.substring(0,questionIndex+1), ":/@?", true);
		StringTokenizer propertyTokens = new StringTokenizer(subUrl.substring(questionIndex+1), "=&?", true);
		int state = READ_SLASH_OR_AT;
		String propKey = null;
		String user = null;
		String password = null;
		String host = null;
		int port = -1;
		String domain = null;
		String dataSource = null;
		while (true)
		{
			if (!(addressTokens.hasMoreTokens() || propertyTokens.hasMoreTokens()))
			{
				// When input ends on a bare key, it fills the domain first and then the data
				// source.
				if (state == READ_EQUALS)
				{
					// A trailing key without a value names the domain, then the data source
					if (domain == null)
					{
						domain = propKey;
						state = READ_AMPERSAND;
					}
					else if (dataSource == null)
					{
						dataSource = propKey;
						state = READ_AMPERSAND;
					}
				}
				// Only endings after a complete key or value succeed. Fields are copied only when
				// found, so values already taken from info are kept otherwise.
				if (state == READ_QUESTION || state == READ_AMPERSAND)
				{
					if (user != null)
					{
						options.setUser(user);
					}

					if (password != null)
					{
						options.setPassword(password);
					}

					if (url != null)
					{
						// This passes the decoded, stripped and possibly truncated URL.
						options.setURL(url);
					}

					if (host != null)
					{
						options.setHost(host);
					}

					if (port != -1)
					{
						options.setPort(port);
					}

					if (domain != null)
					{
						options.setDomain(domain);
					}

					if (dataSource != null)
					{
						options.setDataSource(dataSource);
					}

					if (user_tokens != null)
					{
						options.setUser_tokens(user_tokens);
					}

					if (alternateSecurityCredentials != null)
					{
						options.setAlternateSecurityCredentials(alternateSecurityCredentials);
					}

					// A domain and a data source are required to connect to the server.
					if (options.getDomain() != null
					        && options.getDataSource() != null)
						return true;
					else
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
				}
				// Any other ending is malformed, e.g. "@host?" with nothing after it.
				throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
			}
			// Address tokens are drained before any property token is read.
			String token = addressTokens.hasMoreTokens() ? addressTokens.nextToken() : propertyTokens.nextToken();
			urlPosition += token.length();

			switch (state)
			{
				case READ_SLASH_OR_AT:
					if (token.equals("/"))
					{
						state = READ_CREDENTIALS;
					}
					else if (token.equals("@"))
					{
						state = READ_ADDR;
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				case READ_CREDENTIALS:
					// The first token after '/' is the user and the second is the password:
					// "/u/p@host". A third one fails.
					if (user == null)
					{
						user = token;
						state = READ_SLASH_OR_AT;
					}
					else if (password == null)
					{
						password = token;
						state = READ_SLASH_OR_AT;
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				case READ_ADDR:
					// Example: "@h:1234?" gives host "h"; ':' returns here, "1234" becomes the
					// port, and then '?' must follow.
					if (host == null)
					{
						host = token;
						state = READ_COLON_OR_QUESTION;
					}
					else if (port == -1)
					{
						try
						{
							port = Integer.parseInt(token);
							state = READ_QUESTION;
						}
						catch (NumberFormatException ex)
						{
							throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
						}
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				case READ_COLON_OR_QUESTION:
					if (token.equals(":"))
					{
						state = READ_ADDR;
					}
					else if (token.equals("?"))
					{
						state = READ_PROP_KEY;
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				case READ_QUESTION:
					if (token.equals("?"))
					{
						state = READ_PROP_KEY;
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				// A stray token after a value cuts the rest off the URL given to setURL, and
				// parsing continues. Once url is shorter, urlPosition exceeds its length, so later
				// stray tokens are skipped silently until the next '&'.
				case READ_AMPERSAND:
					if (token.equals("&"))
					{
						state = READ_PROP_KEY;
					}
					else if (urlPosition <= url.length())
					{
						System.err.println("Invalid url format '"+url+"', truncating invalid characters '"+url.substring(urlPosition-1,url.length())+"' at end of url");
						// ignore any unknown tokens
						url = url.substring(0,urlPosition-1);
					}
					break;
				case READ_PROP_KEY:
					try
					{
						// Keys are fully decoded. Values, by contrast, keep '%' and '+' as
						// written.
						propKey = URLDecoder.decode(token, "UTF-8");
						state = READ_EQUALS;
					}
					catch (UnsupportedEncodingException ex)
					{
						throw new UnexpectedException(ex);
					}
					break;
				case READ_EQUALS:
					// A key followed by a separator rather than '=' is bare. The first bare key
					// names the domain and the second the data source; a third fails.
					if (token.equals("="))
					{
						state = READ_PROP_VALUE;
					}
					else if (token.equals("?") || token.equals("&"))
					{
						if (domain == null)
						{
							domain = propKey;
							state = READ_PROP_KEY;
						}
						else if (dataSource == null)
						{
							dataSource = propKey;
							state = READ_PROP_KEY;
						}
						else
						{
							throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
						}
					}
					else
					{
						throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
					}
					break;
				case READ_PROP_VALUE:
					String propValue;
					try
					{
						// Escape '%' and '+' so that decoding keeps them as they were written
						token = token.replaceAll("%", "%25");
						token = token.replaceAll("\\+", "%2b");
						// The URL was already decoded once, so this pass leaves the value as is.
						// Example: "a%41+b" stays "a%41+b".
						propValue = URLDecoder.decode(token, "UTF-8");
					}
					catch (UnsupportedEncodingException ex)
					{
						throw new UnexpectedException(ex);
					}
					if (propValue != null)
					{
						// A sessionToken given in the URL is dropped and never reaches options.
						if (propKey.equals("sessionToken"))
						{
							propKey = null;
							state = READ_AMPERSAND;
							continue;
						}
						try
						{
							// Numeric properties that do not parse are reported as a malformed
							// URL.
							options.setProperty(propKey, propValue);
						}
						catch (NumberFormatException ex)
						{
							throw new SQLException(msg("1902001",url), "", Integer.parseInt("1902001"));
						}
					}
					propKey = null;
					state = READ_AMPERSAND;
					break;
				default:
					throw new IllegalStateException();
			}
		}
	}

	private static final ResourceBundle rb = ResourceBundle
	        .getBundle("cs.jdbc.driver.resources.JdbcMessages");

	private static String msg(String key)
	{
		return rb.getString(key);
	}

	private static String msg(String key, String param1)
	{
		return MessageFormat.format(rb.getString(key),
		        new Object[] { param1 });
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
