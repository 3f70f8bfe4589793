/*
 * Signals a protocol-level failure as an IOException, with or without a message.
 */
package cs.jdbc.driver.protocol;

import java.io.IOException;

public class ProtocolException extends IOException {
	public ProtocolException() {
	}
	
	public ProtocolException(String msg) {
		super(msg);
	}
}
