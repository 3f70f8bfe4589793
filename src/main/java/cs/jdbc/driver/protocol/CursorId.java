/*
 * Wraps a string identifier that is set at construction and only read afterwards.
 */
package cs.jdbc.driver.protocol;

public class CursorId {

	private String id;

	public CursorId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
