package cs.jdbc.driver.protocol;

/**
 * JDBC Interval implementation Note that this is a VERY basic implementation of Interval's!
 * 
 */
public class IntervalImpl {
	private int type;
	private String val;

	public IntervalImpl(int type, String val) {
		this.type = type;
		this.val = val;
	}

	public int getSqlType() {
		return type;
	}

	public String toString() {
		return val;
	}
}
