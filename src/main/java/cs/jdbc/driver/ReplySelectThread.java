package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

/**
 * Thread that waits for DB to reply. A single thread serves the channels of
 * all requests.
 */
class ReplySelectThread extends Thread implements JdbcMessageKeys {

    /** @see #isWindowsChannelBug4881228(int) */
    private static final int ZERO_SELECT_COUNT_THRESHOLD = 100;
    /** @see #isWindowsChannelBug4881228(int) */
    private static final long ZERO_SELECT_TIME_THRESHOLD = 1000; // 1 second

    /** Singleton instance. */
    private static volatile ReplySelectThread instance;

    /** Channels with requests that have not yet been registered. */
    private LinkedList pending;
    /** Mutex when accessing {@link #pending}. */
    private Object pendingMutex;

    /** Selector to call {@link Selector#select()} on. */
    private Selector selector;
    /** Setting to true signals this thread to terminate. */
    private volatile boolean isShutdown;

    /** @see {@link #isWindowsChannelBug4881228(int)} */
    private int consecutiveZeroSelectCount;
    /** @see {@link #isWindowsChannelBug4881228(int)} */
    private long lastZeroSelectTime;

    /** The blocking time in milliseconds. A value of 0 means wait infinitely. */
    private int selectTimeout;

    /** Creates a new <code>ReplySelectThread</code> instance. */
    ReplySelectThread(int selectTimeout) {
        super("DbChannel-ReplySelectThread");
        this.selectTimeout = selectTimeout;
        // Daemon, so an idle reply thread never keeps the JVM from exiting.
        setDaemon(true);
        pending = new LinkedList();
        pendingMutex = new Object();
        // reset interrupted status to false
        // to avoid spinning in run() loop with multiple exceptions
        Thread.interrupted();
        try {
            selector = Selector.open();
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Return (and if needed create and start) the singleton instance of this
     * class.
     * 
     * @param selectTimeout
     *            The blocking time of select() in milliseconds
     * @return the instance
     */
    public static synchronized ReplySelectThread getInstance(
            int selectTimeout) {
        // A negative timeout is clamped to 0, which select(long) treats as blocking without limit;
        // select would reject a negative value with IllegalArgumentException.
        if (selectTimeout < 0) {
            selectTimeout = 0;
        }

        if (instance == null) {
            instance = new ReplySelectThread(selectTimeout);
            instance.start();
        }

        // Every caller overwrites the timeout, so the most recent caller's value applies to later
        // select calls of the shared thread.
        instance.selectTimeout = selectTimeout;

        return instance;
    }

    /**
     * Return (but do not create or start) the singleton instance of this class.
     * 
     * @return the instance
     */
    public static ReplySelectThread getInstanceNoCreate() {
        return instance;
    }

    /**
     * Registers a pending request with this thread to have it's
     * {@link ClientChannelConnection#handlePendingRequest(Selector)} method
     * called.
     * 
     * @param conn
     *            the connection with the new request
     * @see ClientChannelConnection
     */
    public void registerPendingRequest(ClientChannelConnection conn) {
        synchronized (pendingMutex) {
            pending.add(conn);
            // Wakes a thread blocked in select so it reaches processPendingRequests and registers
            // the new request.
            wakeup();
        }
    }

    /**
     * Shortcut to call selector.wakeup() when not in this thread.
     */
    public void wakeup() {
        // On the selector thread itself no select is blocked; a wakeup there would only make the
        // next select return at once.
        if (Thread.currentThread() != this) {
            selector.wakeup();
        }
    }

    /**
     * Detects closed connections on Windows (channel bug 4881228) using the
     * zero return count from {@link Selector#select()}. A zero return is only
     * counted when it came within {@link #ZERO_SELECT_TIME_THRESHOLD} of the
     * previous zero return; more than {@link #ZERO_SELECT_COUNT_THRESHOLD}
     * such consecutive returns are taken as an occurrence of the bug.
     */
    private boolean isWindowsChannelBug4881228(int readyCount) {
        // return immediately for non-windows environments
        if (File.separatorChar != '\\') {
            // A backslash file separator is taken as the sign of Windows.
            return false;
        }
        // check if the currently returned value is not zero
        if (readyCount != 0) {
            // reset consecutiveZeroSelectCount and return false
            this.consecutiveZeroSelectCount = 0;
            return false;
        }
        // have received a zero return from select() check if elapsed time from
        // last select() call is below appropriate threshold
        long curTime = System.currentTimeMillis();
        // Measured between successive zero returns. The first zero return compares against 0, so
        // the gap is large and the count restarts. Example: 101 zero returns, each within 1 second
        // of the previous, give true on the 101st.
        long elapsedTime = curTime - lastZeroSelectTime;
        lastZeroSelectTime = curTime;
        if (elapsedTime > ZERO_SELECT_TIME_THRESHOLD) {
            // reset consecutiveZeroSelectCount and return false
            consecutiveZeroSelectCount = 0;
            return false;
        }
        // consecutiveZeroSelectCount for detecting windows bug unless it
        // is above the acceptable threshold
        if (++consecutiveZeroSelectCount > ZERO_SELECT_COUNT_THRESHOLD) {
            // reset consecutiveZeroSelectCount with lastZeroSelectTime
            consecutiveZeroSelectCount = 0;
            // Clearing the time makes the next zero return start a fresh run.
            lastZeroSelectTime = 0;
            // return true to detect windows bug and try to get around it
            return true;
        }
        return false;
    }

    /**
     * Thread method run continuously till shutdown. It dispatches ready
     * channels and registers broken connections for close.
     */
    @Override
    public void run() {
        while (!isShutdown) {
            try {
                // Sampled before select: an empty key set means no channel was registered while
                // waiting.
                boolean noKeysBeforeSelect = selector.keys().isEmpty();

                // The start time lets the idle check tell a full timeout from an early wakeup,
                // with 100 ms of slack. Example: with a 5000 ms timeout, a zero return more than
                // 4900 ms after the start and no keys ends the thread.
                long timeBeforeSelect = System.currentTimeMillis();

                int readyCount = selector.select(this.selectTimeout);

                // check whether the selectTimeout exceeded on a
                // channel with no pending keys
                if (readyCount == 0
                        && selectTimeout > 0
                        && System.currentTimeMillis() > (timeBeforeSelect
                                + selectTimeout - 100) && noKeysBeforeSelect) {
                    // drop the singleton instance
                    ReplySelectThread.instance = null;
                    // stop the thread; the selector is closed below
                    isShutdown = true;
                    // The singleton is cleared first so the next getInstance creates and starts a
                    // new thread; the selector is closed after the loop.
                    break;
                }

                // reset the interrupt state
                Thread.interrupted();

                // check for close due to windows channel bug 4881228
                if (isWindowsChannelBug4881228(readyCount)) {
                    // Every registered key must carry a ChannelConnection attachment, or the cast
                    // fails.
                    Iterator keyIter = selector.keys().iterator();
                    while (keyIter.hasNext()) {
                        SelectionKey key = (SelectionKey)keyIter.next();
                        int interestOps = key.interestOps();
                        // only channels waiting for a connect or a read
                        // are affected
                        if ((interestOps & SelectionKey.OP_CONNECT) != 0
                                || (interestOps & SelectionKey.OP_READ) != 0) {
                            ChannelConnection conn = (ChannelConnection)key
                                    .attachment();
                            conn.getLogger().debug(
                                    "windows channel bug 4881228");
                            // register for close to get out of the poll
                            // yielding the above exception to throw to client
                            conn.registerForClose(new IllegalStateException(
                                    msg("1906501")));
                            // check for cluster connect if required
                            if (!conn.isConnectionInitialized()) {
                                conn.channelConnect();
                                conn.connectionInitialized();
                            }
                        }
                    }
                    // discard the selector and windows bug will go away
                    selector.close();
                    // Closing cancels every key of the old selector; later selects and
                    // registrations use the new one.
                    selector = Selector.open();
                }
                else if (readyCount > 0) {
                    Iterator keyIter = selector.selectedKeys().iterator();
                    while (keyIter.hasNext()) {
                        SelectionKey key = (SelectionKey)keyIter.next();
                        // The selector never removes keys from the selected set itself; a key left
                        // there would be reported again on the next pass.
                        keyIter.remove();

                        try {
                            if (key.isValid() && key.isConnectable()) {
                                ((ChannelConnection)key.attachment())
                                        .finishConnect();
                                // A key that is finishing its connect is not checked for read or
                                // write in the same pass.
                                continue;
                            }

                            // Readable keys must carry a ClientChannelConnection.
                            if (key.isValid() && key.isReadable()) {
                                ((ClientChannelConnection)key.attachment())
                                        .readReady();
                            }
                            if (key.isValid() && key.isWritable()) {
                                ((ChannelConnection)key.attachment())
                                        .processOutput();
                            }
                        } catch (Throwable t) {
                            // print a stack trace since there is no
                            // forwarding to parents and so no way
                            // to know that an exception occurred
                            t.printStackTrace();
                            // register for close with this exception
                            ((ChannelConnection)key.attachment())
                                    .registerForClose(t);
                        }
                    }
                }
                // Runs on every pass, including timeouts and wakeups, so registration always
                // happens on this thread.
                processPendingRequests();
            } catch (ClosedSelectorException e) {
                // The loop condition decides whether to go on after the selector was closed.
                continue;
            } catch (Throwable t) {
                // print a stack trace since there is no
                // forwarding to parents and so no way
                // to know that an exception occurred
                t.printStackTrace();
                try {
                    // The pause keeps a recurring failure from spinning the loop.
                    sleep(1000);
                } catch (InterruptedException ie) {
                    // ignore this
                }
            }
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ioe) {
                // ignore this
            }
        }
    }

    private void processPendingRequests() {
        LinkedList list;
        synchronized (pendingMutex) {
            list = pending;
            // The list is swapped under the lock so handlePendingRequest runs without holding the
            // mutex and callers adding requests do not wait.
            pending = new LinkedList();
        }
        while (list.size() > 0) {
            ClientChannelConnection conn = (ClientChannelConnection)list.removeFirst();
            try {
                conn.handlePendingRequest(selector);
            } catch (IOException ex) {
                // A failing request is only logged; the remaining requests are still handled.
                IOException iex = new IOException(
                        msg("1906502"));
                iex.initCause(ex);
                conn.getLogger().error(iex);
            }
        }
    }

    /**
     * Checks whether the thread is shutdown or not.
     * 
     * @return true if the thread is shutdown
     */
    public boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Signals the thread to shut down. After this method is called, the
     * isShutdown() method will return true.
     */
    public void shutdown() {
        this.isShutdown = true;
        // Wakes a blocked select so the loop sees the flag and exits.
        this.wakeup();
    }

    /** The JdbcMessages resources bundle. */
    private static final ResourceBundle rb = ResourceBundle
            .getBundle("cs.jdbc.driver.resources.JdbcMessages");

    /** Looks up the message for the given key. */
    private static String msg(String key) {
        return rb.getString(key);
    }

} // class ReplySelectThread
