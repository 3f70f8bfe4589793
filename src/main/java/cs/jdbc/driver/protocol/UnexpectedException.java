package cs.jdbc.driver.protocol;

/**
 * Unchecked wrapper for a checked exception that should not happen.
 */
public class UnexpectedException extends RuntimeException {

    public UnexpectedException(Throwable cause) {
        super(cause);
    }
}
