package cs.jdbc.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

// Holds the response of one request; responses arriving in several parts
// are queued until the part marked "lastpart".
class Result {
    // counter for generating the query/exec ids
    private static AtomicLong requestCounter = new AtomicLong(1);

    private String requestName;
    private String requestId;
    private String requestIdOfExec;

    private boolean complete;
    private boolean cancelled;
    private String cancelMessage;
    private String responseName;
    private boolean isFlood;
    private BlockingQueue<Object[]> responses;
    private String[] args;
    private Object[] fields;
    private Object[][] rows;

    private int requestTimeout;
    private String host;
    private int port;

    Result(String requestName, String requestIdOfExec,
            ClientChannelConnection connection) {
        this.requestName = requestName;
        this.requestIdOfExec = requestIdOfExec;
        this.requestTimeout = connection.getRequestTimeout();
        this.port = connection.getPort();
        this.host = connection.getHost();
        this.requestId = nextRequestId();
    }

    // returns nextRequestId (up to 10-million)
    static String nextRequestId() {
        // Ids wrap at ten million: the counter starts at 1, so the first id is "1", and the
        // counter value 10000000 gives "0".
        return Long.toString(requestCounter.getAndIncrement() % 10000000);
    }

    void setResponse(String responseName, String[] args, Object[] fields,
            Object[][] rows) {
        // A single-part response completes without a queue, so nextResponse returns false at once.
        complete = true;
        this.responseName = responseName;
        this.args = args;
        this.fields = fields;
        this.rows = rows;
    }

    boolean isFlood() {
        return isFlood;
    }

    void setFlood(boolean flood) {
        isFlood = flood;
    }

    // Both setResponse and addResponse should be executed only
    // in one thread
    void addResponse(String responseName, String[] args, Object[] fields,
            Object[][] rows) {
        // Once cancelled, later parts are dropped.
        if (cancelled)
            return;
        // scan for lastpart
        boolean lastpart = false;
        for (String s : args) {
            if ("lastpart".equals(s)) {
                lastpart = true;
                complete = true;
                break;
            }
        }
        // skip queue building if this is the only response
        if (this.responses == null) {
            // The first part is stored in the fields directly; a queue of 30 is created only if
            // more parts follow, and later parts wait while 30 are unread.
            this.responseName = responseName;
            this.args = args;
            this.fields = fields;
            this.rows = rows;
            if (!lastpart)
                responses = new ArrayBlockingQueue(30);
            return;
        }
        // push them on the queue with 100ms checks on cancelled (to handle
        // cancellation)
        Object[] triple = new Object[] { args, fields, rows };
        // Each offer waits at most 100 ms so a cancel is noticed; an interrupt only retries. The
        // loop ends when the part is queued or the result is cancelled.
        do {
            try {
                if (!this.responses.offer(triple, 100, TimeUnit.MILLISECONDS)) {
                    continue;
                }
            } catch (InterruptedException e) {
                continue;
            }
            this.responseName = responseName;
            return;
        } while (!cancelled);
    }

    // Only one thread should be executing this method
    boolean nextResponse() throws InterruptedException, IOException,
            SQLException {
        // Local copy, since setCancelled may set the field to null meanwhile.
        BlockingQueue<Object[]> temp = responses;
        if (temp == null) {
            if ("connection closed".equals(cancelMessage)) {
                throw new SQLException(ResultSetImpl.msg("1900100"));
            }
            return false;
        }
        Object[] triple = null;

        // set a timeout on taking from the queue and throw exception when timed
        // out
        if (requestTimeout > 0) {
            // requestTimeout is in seconds; 0 or less waits without limit.
            triple = temp.poll(requestTimeout, TimeUnit.SECONDS);
            if (triple == null) {
                throw new IOException(ResultSetImpl.msg("1900107", host +
                        ':' + port, Long.toString(requestTimeout)));
            }
        }
        else
            triple = temp.take();

        // a empty triple signifies end of response
        if (triple.length == 0) {
            // The empty array is the marker queued by setCancelled. A "connection closed" cancel
            // surfaces as SQLException; any other cancel ends the response quietly.
            if ("connection closed".equals(cancelMessage)) {
                throw new SQLException(ResultSetImpl.msg("1900100"));
            }
            return false;
        }
        args = (String[])triple[0];
        fields = (Object[])triple[1];
        rows = (Object[][])triple[2];
        // check if this is lastpart
        for (String s : args) {
            if ("lastpart".equals(s)) {
                // After the last part the queue is dropped, so the next call returns false.
                this.responses = null;
                break;
            }
        }
        return true;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getRequestId() {
        return requestId;
    }

    void setRequestId() {
        requestId = nextRequestId();
    }
    
    public String getRequestIdOfExec() {
        return requestIdOfExec;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelled(String cancelMessage) {
        this.cancelled = true;
        this.cancelMessage = cancelMessage;

        // On cancel force the blocking queue to be cleared and poison pill (an empty array) 
        // so that the execution pipeline can bail 
        if (responses != null) {
            BlockingQueue temp = responses;
            // The queue is cleared before the marker is added, so the add has room in the 30 slots
            // and a take blocked in nextResponse returns the marker.
            responses = null;
            temp.clear();
            temp.add(new Object[0]);
        }
    }

    public void setCancelled() {
        setCancelled(null);
    }

    public String getResponseName() {
        return responseName;
    }

    public String[] getArgs() {
        return args;
    }

    public boolean hasArgs() {
        return args != null && args.length > 0;
    }

    public Object[] getFields() {
        return fields;
    }

    public boolean hasFields() {
        return fields != null && fields.length > 0;
    }

    public Object[][] getRows() {
        return rows;
    }

    public boolean hasRows() {
        return rows != null && rows.length > 0;
    }

} // class Result
