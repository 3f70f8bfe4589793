package cs.jdbc.driver.protocol;

/**
 * The logging interface that every class of the driver logs through;
 * implemented by the driver's ClientLogger.
 */
public interface Logger {

    boolean isConnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void fatal(Object message);

    void fatal(Object message, Throwable t);

    void clientError(Object message);

    void clientError(Object message, Throwable t);
}
