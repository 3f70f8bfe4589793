/*
 * Wraps one ByteBuffer so that reads and writes reach it only when the caller passes the
 * SocketChannel the buffer is currently checked out to. checkOut binds a channel, and checkIn
 * unbinds it and clears the buffer. Each gated method compares its first argument by reference
 * with that stored channel. On a null or non-matching token, most queries return a fixed neutral
 * value (0, false, true or null), and most mutators do nothing and return this, so call chains
 * keep running. getInternalBuffer instead hands back a shared 256-byte scratch buffer that absorbs
 * writes.
 */
package cs.jdbc.driver.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A ByteBuffer that will only allow access to the underlying buffer if the
 * given token is the checked out socket channel. To prevent allocating a
 * buffer just for NOOP calls the returned buffer, getInternalBuffer, can be
 * overwritten.
 * 
 * This class duplicates the API available in java.nio.ByteBuffer but is not
 * inherited from it. Only calls to the underlying buffer that use the token
 * will be forwarded to the underlying buffer.
 * 
 * @see java.nio.ByteBuffer for API documentation.
 * 
 */
public class SafeByteBuffer {

	// A blank buffer that will receive the NOOPs
	private static ByteBuffer noopBuffer = ByteBuffer.allocate(256);

	// The underlying buffer that we are access control to
	private ByteBuffer dbuf;

	// Additional ssl buffer
	private ByteBuffer sslbuf;

	// The latest checked out socket channel
	private SocketChannel socket;

	/**
	 * The channel is stored before the null check, but a null channel still aborts construction
	 * with IllegalArgumentException, so any built instance starts checked out to a non-null
	 * channel.
	 */
	SafeByteBuffer(SocketChannel s, ByteBuffer dbuf) {
		this.dbuf = dbuf;
		this.socket = s;
		if (s == null) {
			throw new IllegalArgumentException("null socket");
		}
	}

	/**
	 * This will make this buffer valid for the given socket channel
	 */
	public void checkOut(SocketChannel s) {
		// Replaces any earlier holder without clearing dbuf, so the new channel sees whatever
		// position, limit and bytes the previous holder left.
		this.socket = s;
	}

	/**
	 * This will ensure that this buffer is not valid until it is checked out
	 * again
	 */
	public void checkIn() {
		// Unbinding first makes every token comparison fail until the next checkOut; the clear
		// then resets position to 0 and limit to capacity, though the bytes themselves stay.
		this.socket = null;
		getByteBuffer().clear();
	}

	/**
	 * Access the underlying ByteBuffer that will be wrappered
	 */
	private Buffer getByteBuffer() {
		return dbuf;
	}

	/**
	 * Access check hook; currently performs no check
	 */
	private void checkAccess(SocketChannel s) {
	}

	/**
	 * This will be used by access of the underlying buffer from legal sources.
	 * If this buffer is accessed by non legal sources then the noopBuffer will
	 * be returned
	 */
	public ByteBuffer getInternalBuffer(SocketChannel s) {
		checkAccess(s);
		// noopBuffer is static, so every instance and every rejected caller share it. Clearing it
		// first gives each rejected caller its full 256 bytes of room, e.g. putInt on it just
		// moves its position to 4, but bytes written by earlier rejected callers are not zeroed.
		if (s == null || s != this.socket) {
			noopBuffer.clear();
			return noopBuffer;
		} else {
			return dbuf;
		}
	}

	public ByteBuffer getInternalSSLBuffer(SocketChannel s) {
		return sslbuf;
	}

	/*
	 * Begin duplicate API from java.nio.ByteBuffer
	 */
	public final int capacity(SocketChannel s) {
		checkAccess(s);
		// A rejected token sees capacity 0, the same neutral value that position, limit, remaining
		// and arrayOffset report.
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.capacity();
	}

	public final int position(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.position();
	}

	public final SafeByteBuffer position(SocketChannel s, int newPosition) {
		checkAccess(s);
		// Buffer.position runs only for the checked-out channel, so an out-of-range newPosition
		// raises IllegalArgumentException only then; a rejected token leaves the position as it
		// was.
		if (s != null && s == this.socket) {
			getByteBuffer().position(newPosition);
		}
		return this;
	}

	public final int limit(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.limit();
	}

	public final SafeByteBuffer limit(SocketChannel s, int newLimit) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			getByteBuffer().limit(newLimit);
		}
		return this;
	}

	public final SafeByteBuffer mark(SocketChannel s) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			getByteBuffer().mark();
		}
		return this;
	}

	public final SafeByteBuffer reset(SocketChannel s) {
		checkAccess(s);
		// Buffer.reset throws InvalidMarkException when no mark survives, and clear, flip and
		// rewind, including the clear in checkIn, discard the mark.
		if (s != null && s == this.socket) {
			getByteBuffer().reset();
		}
		return this;
	}

	public final SafeByteBuffer clear(SocketChannel s) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			getByteBuffer().clear();
		}
		return this;
	}

	/**
	 * Takes no token, so it clears dbuf even while the buffer is checked in or held by another
	 * channel.
	 */
	public final SafeByteBuffer clearFull() {
		getByteBuffer().clear();
		return this;
	}

	public final SafeByteBuffer flip(SocketChannel s) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			getByteBuffer().flip();
		}
		return this;
	}

	public final SafeByteBuffer rewind(SocketChannel s) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			getByteBuffer().rewind();
		}
		return this;
	}

	public final int remaining(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.remaining();
	}

	public final boolean hasRemaining(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return false;
		}
		return dbuf.hasRemaining();
	}

	public boolean isReadOnly(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return true;
		}
		return dbuf.isReadOnly();
	}

	public byte get(SocketChannel s) {
		checkAccess(s);
		// Relative reads advance dbuf's position and throw BufferUnderflowException when nothing
		// remains; a rejected token gets 0 and the position does not move.
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.get();
	}

	public SafeByteBuffer put(SocketChannel s, byte b) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.put(b);
		}
		return this;
	}

	public byte get(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.get(index);
	}

	public SafeByteBuffer put(SocketChannel s, int index, byte b) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.put(index, b);
		}
		return this;
	}

	public SafeByteBuffer get(SocketChannel s, byte[] dst, int offset,
			int length) {
		checkAccess(s);
		// Copies length bytes into dst starting at offset; a rejected token leaves both dst and
		// dbuf's position untouched.
		if (s != null && s == this.socket) {
			dbuf.get(dst, offset, length);
		}
		return this;
	}

	public SafeByteBuffer get(SocketChannel s, byte[] dst) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.get(dst);
		}
		return this;
	}

	public SafeByteBuffer put(SocketChannel s, SafeByteBuffer src) {
		checkAccess(s);
		// src is unwrapped with the same token, so src must also be checked out to s; otherwise
		// src yields the cleared 256-byte scratch buffer, and all 256 of its bytes are copied into
		// dbuf, which needs that much room remaining.
		if (s != null && s == this.socket) {
			dbuf.put(src.getInternalBuffer(s));
		}
		return this;
	}

	public SafeByteBuffer put(SocketChannel s, byte[] src, int offset,
			int length) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.put(src, offset, length);
		}
		return this;
	}

	public final boolean hasArray(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return false;
		}
		return dbuf.hasArray();
	}

	public final byte[] array(SocketChannel s) {
		checkAccess(s);
		// ByteBuffer.array returns the backing array itself, so changes to it show in dbuf; it
		// throws for a direct or read-only dbuf.
		if (s == null || s != this.socket) {
			return null;
		}
		return dbuf.array();
	}

	public final int arrayOffset(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.arrayOffset();
	}

	public SafeByteBuffer compact(SocketChannel s) {
		checkAccess(s);
		// compact moves the bytes between position and limit to index 0 and sets limit to
		// capacity; e.g. position 3 and limit 10 leave 7 bytes at the start with position 7.
		if (s != null && s == this.socket) {
			dbuf.compact();
		}
		return this;
	}

	public boolean isDirect(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return true;
		}
		return dbuf.isDirect();
	}

	public String toString(SocketChannel s) {
		checkAccess(s);
		// Rejected tokens fall back to Object's identity-based toString and hashCode of this
		// wrapper, not dbuf's content-based ones.
		if (s == null || s != this.socket) {
			return super.toString();
		}
		return dbuf.toString();
	}

	public int hashCode(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return super.hashCode();
		}
		return dbuf.hashCode();
	}

	public boolean equals(SocketChannel s, Object ob) {
		checkAccess(s);
		// ByteBuffer.equals compares remaining content and matches only another ByteBuffer, so a
		// SafeByteBuffer passed as ob never matches.
		if (s == null || s != this.socket) {
			return false;
		}
		return dbuf.equals(ob);
	}

	public int compareTo(SocketChannel s, Object ob) {
		checkAccess(s);
		// A rejected token returns -1 without looking at ob; otherwise ob is cast to ByteBuffer,
		// and any other type, including SafeByteBuffer, throws ClassCastException.
		if (s == null || s != this.socket) {
			return -1;
		}
		return dbuf.compareTo((ByteBuffer) ob);
	}

	public char getChar(SocketChannel s) {
		checkAccess(s);
		// Multi-byte accessors use dbuf's byte order and advance position by the type's size: 2
		// for char and short, 4 for int and float, 8 for long and double.
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getChar();
	}

	public SafeByteBuffer putChar(SocketChannel s, char value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putChar(value);
		}
		return this;
	}

	/**
	 * Absolute-index variants leave position alone and throw IndexOutOfBoundsException when index
	 * plus the type size exceeds the limit; e.g. getChar at index 9 with limit 10 fails.
	 */
	public char getChar(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getChar(index);
	}

	public SafeByteBuffer putChar(SocketChannel s, int index, char value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putChar(index, value);
		}
		return this;
	}

	public short getShort(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getShort();
	}

	public SafeByteBuffer putShort(SocketChannel s, short value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putShort(value);
		}
		return this;
	}

	public short getShort(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getShort(index);
	}

	public SafeByteBuffer putShort(SocketChannel s, int index, short value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putShort(index, value);
		}
		return this;
	}

	public int getInt(SocketChannel s) {
		return dbuf.getInt();
	}

	public SafeByteBuffer putInt(SocketChannel s, int value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putInt(value);
		}
		return this;
	}

	public int getInt(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getInt(index);
	}

	public SafeByteBuffer putInt(SocketChannel s, int index, int value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putInt(index, value);
		}
		return this;
	}

	public long getLong(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getLong();
	}

	public SafeByteBuffer putLong(SocketChannel s, long value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putLong(value);
		}
		return this;
	}

	public long getLong(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getLong(index);
	}

	public SafeByteBuffer putLong(SocketChannel s, int index, long value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putLong(index, value);
		}
		return this;
	}

	public float getFloat(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getFloat();
	}

	public SafeByteBuffer putFloat(SocketChannel s, float value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putFloat(value);
		}
		return this;
	}

	public float getFloat(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getFloat(index);
	}

	public SafeByteBuffer putFloat(SocketChannel s, int index, float value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putFloat(index, value);
		}
		return this;
	}

	public double getDouble(SocketChannel s) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getDouble();
	}

	public SafeByteBuffer putDouble(SocketChannel s, double value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putDouble(value);
		}
		return this;
	}

	public double getDouble(SocketChannel s, int index) {
		checkAccess(s);
		if (s == null || s != this.socket) {
			return 0;
		}
		return dbuf.getDouble(index);
	}

	public SafeByteBuffer putDouble(SocketChannel s, int index, double value) {
		checkAccess(s);
		if (s != null && s == this.socket) {
			dbuf.putDouble(index, value);
		}
		return this;
	}

}
