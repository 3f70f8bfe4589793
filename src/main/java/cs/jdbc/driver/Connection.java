package cs.jdbc.driver;

import java.sql.SQLException;

/**
 * <p>
 * Composite driver - driver specific connections.
 * </p>
 *
 */
public interface Connection extends java.sql.Connection
{
	String OFF = "off";
	String FATAL = "fatal";
	String ERROR = "error";
	String WARN = "warn";
	String CONN = "conn";
	String INFO = "info";
	String DEBUG = "debug";
	String ALL = "all";
	/**
	 * Sets the connection trace level.
	 *
	 * @param level can be all, conn, debug, error, fatal, info, off or warn
	 *
	 * @exception SQLException  if the trace level cannot be set
	 */
	public void setTraceLevel(String level) throws SQLException;

	/**
	 * Gets the connection tracing level.
	 *
	 * @return the trace level as a string value: all, conn, debug, error, fatal,
	 * info, off or warn
	 *
	 * @exception SQLException  if the trace level cannot be read
	 */
	public String getTraceLevel() throws SQLException;
}
