package cs.jdbc.driver.resources;

/**
 * Marks the classes that look their messages up in the JdbcMessages bundle.
 */
public interface JdbcMessageKeys {
}
