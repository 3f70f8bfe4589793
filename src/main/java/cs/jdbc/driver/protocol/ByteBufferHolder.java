package cs.jdbc.driver.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

public class ByteBufferHolder {

    public static final int DBUF_SIZE = 16000;
    
    /**
     * defines buffers containing data to be sent over socket
     */
    public SafeByteBuffer dbuf;
    /**
     * this buffer is used for SSL communication only 
     */
    public SafeByteBuffer sslbuf;
    private SocketChannel socket;
    private Logger logger;
    private boolean commandTerminated;
    private boolean lastPart;
    public ByteBufferHolder(SocketChannel socket, int bufSize, SSLEngine sslEngine, Logger logger) {
        if (sslEngine != null) {
            SSLSession sslSession = sslEngine.getSession();
            int maxPacketSize = Math.max(sslSession.getApplicationBufferSize(), sslSession.getPacketBufferSize());
            this.dbuf = allocateDirect(socket, Math.max(bufSize, maxPacketSize), logger);
            this.sslbuf = allocateDirect(socket, maxPacketSize, logger);
            this.sslbuf.clear(socket);
        } else {
            this.dbuf = allocateDirect(socket, bufSize, logger);
        }
        this.dbuf.clear(socket);
        this.socket = socket;
        this.logger = logger;
    }
    
    public Logger getLogger() {
        return logger;
    }

    public boolean isCommandTerminated() {
        return this.commandTerminated;
    }

    public void setCommandTerminated(boolean b) {
        this.commandTerminated = b;
    }

    public boolean isLastPart() {
        return this.lastPart;
    }

    public void setLastPart(boolean b) {
        this.lastPart = b;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ByteBufferHolder ").append(hashCode());
        if (this.dbuf == null) {
            sb.append(" null");
        } else {
            sb.append(" [capacity = ").append(this.dbuf.capacity(socket)).append("]");
            sb.append(" [limit = ").append(limit()).append("]");
            sb.append(" [position = ").append(position()).append("]");
        }
        return sb.toString();
    }

    public void clear() {
        this.commandTerminated = false;
        if (this.dbuf != null)
            this.dbuf.clear(socket);
    }

    public void clearFull() {
        this.commandTerminated = false;
        if (this.dbuf != null)
            this.dbuf.clearFull();
    }

    public int position() {
        return this.dbuf.position(socket);
    }

    public void position(int newPosition) {
        this.dbuf.position(socket, newPosition);
    }

    public int limit() {
        return this.dbuf.limit(socket);
    }

    public void limit(int newLimit) {
        this.dbuf.limit(socket, newLimit);
    }

    public void mark() {
        this.dbuf.mark(socket);
    }

    public void reset() {
        this.dbuf.reset(socket);
    }

    /**
     * Ensure that the byte buffer has at least the specified capacity, and clear
     * buffer's position and limit.
     * @param bufSize the minimum capacity
     */
    public void ensureCapacity(int bufSize) {
        if (this.dbuf == null) {
            return;
        }
        if (this.dbuf.capacity(socket) < bufSize) {
            SafeByteBuffer tmp = allocateDirect(socket, bufSize, logger);
            freeDirect(socket, this.dbuf);
            this.dbuf = tmp;
        }
        clear();
    }

    /**
     * Ensure that the byte buffer has at least the specified number of bytes
     * remaining between position and limit and then you can safely put to this buffer that number of 
     * consecutive bytes without reaching its limit. 
     * This method doesn't clear buffer's positions, position value is copied from the old instance.
     * When remaining bytes are not enough the buffer grows by the requested amount plus half
     * of its current capacity.
     * @param minRemaining the minimum number of remaining bytes
     */
    public void ensureRemaining(int minRemaining) {
        if (this.dbuf == null) {
            return;
        }
        if (this.dbuf.remaining(socket) < minRemaining) {
            int capacity = this.dbuf.capacity(socket);
            SafeByteBuffer tmp = allocateDirect(socket, capacity + minRemaining + (capacity / 2), logger);
            tmp.clear(socket);
            this.dbuf.flip(socket);
            tmp.put(socket, this.dbuf);
            freeDirect(socket, this.dbuf);
            this.dbuf = tmp;
        }
    }

    /**
     * Repeated deletion will have no effect
     */
    public void delete() {
        SafeByteBuffer tmp;
        synchronized (this) {
            tmp = this.dbuf;
            this.dbuf = null;
        }
        if (tmp != null) {
            freeDirect(socket, tmp);
        }
    }

    private static boolean gotFailure = false;
    // Mapping buffer size to the buffer queue
    private static final ConcurrentMap pool = new ConcurrentHashMap();

    public static SafeByteBuffer allocateDirect(SocketChannel socket, int bufSize, Logger logger) {
        ByteBuffer dbuf = null;
        Integer bufferSize = Integer.valueOf(bufSize);

        Queue queue = (Queue) pool.get(bufferSize);
        if (queue != null) {
            SafeByteBuffer sbb = (SafeByteBuffer) queue.poll();
            if (sbb != null) {
                sbb.clearFull();
                sbb.checkOut(socket);
                return sbb;
            }
        }

        try {
            dbuf = ByteBuffer.allocate(bufSize);
            gotFailure = false;
        } catch (OutOfMemoryError ex) {
            if (!gotFailure) { // log only the first failure in a row
                logger.warn("Encountered out of memory error when allocating " + bufSize + " bytes for direct buffer");
                gotFailure = true;
            }

            // Remove all the old buffers
            pool.clear();

            // Poll the free memory a few times until the reading stabilises
            int i = 0;
            for (long mem = 0; i < 15 && Runtime.getRuntime().freeMemory() != mem; i++) {
                mem = Runtime.getRuntime().freeMemory();
            }
            dbuf = ByteBuffer.allocate(bufSize);
        }

        return new SafeByteBuffer(socket, dbuf);
    }

    public static void freeDirect(SocketChannel socket, SafeByteBuffer dbuf) {
        dbuf.clearFull();
        Integer bufferSize = Integer.valueOf(dbuf.capacity(socket));
        dbuf.checkIn();
        Queue queue = (Queue) pool.get(bufferSize);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue();
            Queue prior = (Queue) pool.putIfAbsent(bufferSize, queue);
            if (prior != null)
                queue = prior;
        }
        queue.add(dbuf);
    }
}
