/*
 * Runs input processing for one connection on a worker thread, calling processInput once for each
 * readReady signal. A fair lock and its condition guard the pending-read count; shutdown ends the
 * loop.
 */
package cs.jdbc.driver.protocol;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DataReader implements Runnable {
    
    /**
     * Counts signals not yet served; it is changed only while the lock is held.
     */
    volatile int pendingReads = 0;
    
    volatile boolean shutdown = false;
    
    final ChannelConnection channel;
    
    Logger logger;
    
    final ReentrantLock lock = new ReentrantLock( true );
    
    final Condition condition = lock.newCondition();
    
    public DataReader(ChannelConnection channel) {
        this.channel = channel;
        
        this.logger = channel.getLogger();
    }
    
    @Override
    public void run() {
        
        while ( !shutdown ) {
            
            lock.lock();
            try {
                
                // Interrupts are swallowed and the wait resumes.
                while ( !shutdown && pendingReads <= 0 ) {
                    try {
                        // wait until a read is ready or shutdown is requested
                        condition.await();
                    } catch ( Exception e ) {
                    }
                }
                
                // Each signal gives one processInput call: three readReady calls made before the
                // worker wakes give three passes with no wait between them.
                pendingReads--;
                
            } finally {
                
                lock.unlock();
            }
            
            // Reads still pending at shutdown are dropped.
            if ( shutdown )
                return;
            
            try {
                // Runs outside the lock so that readReady callers are not blocked while input is
                // processed; any Throwable closes the connection, and the loop then continues.
                channel.processInput();
            } catch ( Throwable ex ) {
                System.out.println("Error:" +ex.getMessage());
                channel.registerForClose(ex);
                logger.error(ex.getMessage(), ex);
            }
        }
    }
    
    public void readReady() {
        
        lock.lock();
        try {
            pendingReads++;
            condition.signal();
            
        } finally {
            
            lock.unlock();
        }
    }
    
    public void shutdown() {
        
        lock.lock();
        try {
            
            shutdown = true;
            condition.signal();

        } finally {
            
            lock.unlock();
        }
    }
}
