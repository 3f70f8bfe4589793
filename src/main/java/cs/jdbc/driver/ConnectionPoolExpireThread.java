/*
 * Runs a daemon thread that calls expireCheck on connection pool data sources once each pool's
 * scheduled time has passed. poolMap maps every registered pool to its next wakeup time in epoch
 * milliseconds. scheduleWakeup adds a pool or moves its time earlier and then notifies, run sleeps
 * until the earliest pending time, and shutdown sets a flag and notifies to end the loop. All map
 * access happens while holding this thread's own monitor, which wait releases so that other
 * callers can get in.
 */
package cs.jdbc.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ConnectionPoolExpireThread extends Thread
{
    private HashMap poolMap;
    private volatile boolean isShutdown;

    public ConnectionPoolExpireThread()
    {
        super("ConnectionPoolExpireThread");
        setDaemon(true);
        poolMap = new HashMap();
    }

    @Override
    public synchronized void run()
    {
        // Starting at -1 skips the wait on the first pass.
        long waitTime = -1;
        while (!isShutdown)
        {
            try
            {
                if (waitTime >= 0)
                {
                    // A waitTime of 0 waits with no timeout until scheduleWakeup or shutdown calls
                    // notify.
                    wait(waitTime);
                }
            }
            catch (InterruptedException e)
            {
            }
            long minWakeupTime = Long.MAX_VALUE;
            long curTime = System.currentTimeMillis();
            Iterator iter = poolMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                CompositeConnectionPoolDataSource pool = (CompositeConnectionPoolDataSource) entry
                        .getKey();
                long oldWakeupTime = ((Long) entry.getValue()).longValue();
                // Only pools whose time has passed are checked; the others only count toward the
                // next sleep.
                if (curTime > oldWakeupTime)
                {
                    long newWakeupTime = pool.expireCheck();
                    // A result of 0 unregisters the pool, and any other result becomes its next
                    // wakeup time.
                    if (newWakeupTime == 0)
                    {
                        iter.remove();
                    }
                    else
                    {
                        poolMap.put(pool, Long.valueOf(newWakeupTime));
                        minWakeupTime = Math.min(minWakeupTime, newWakeupTime);
                    }
                }
                else
                {
                    minWakeupTime = Math.min(minWakeupTime, oldWakeupTime);
                }
            }
            if (minWakeupTime == Long.MAX_VALUE)
            {
                waitTime = 0;
            }
            else
            {
                // The 100 ms margin makes the thread wake just after the due time; for example, a
                // next time of 5000 at a current time of 1200 gives a wait of 3900.
                waitTime = minWakeupTime - System.currentTimeMillis() + 100;
            }
        }
    }

    public void scheduleWakeup(CompositeConnectionPoolDataSource pool,
            long expireTime)
    {
        synchronized (this)
        {
            Long scheduledTime = (Long) poolMap.get(pool);
            // Keeps the earlier of the existing and the new time, so a later request never
            // postpones a pending check.
            if (scheduledTime == null || scheduledTime.longValue() > expireTime)
            {
                poolMap.put(pool, Long.valueOf(expireTime));
                notify();
            }
        }
    }

    public synchronized void shutdown()
    {
        isShutdown = true;
        notify();
    }
}
