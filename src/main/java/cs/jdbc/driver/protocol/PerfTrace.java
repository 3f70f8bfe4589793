/*
 * Times named sections in wall-clock milliseconds: start stores a timestamp keyed by message, and
 * end removes it and prints the elapsed time minus any overhead. A start and an end pair up by
 * equal message text.
 */
package cs.jdbc.driver.protocol;

import java.util.HashMap;

public class PerfTrace {

    private static boolean enabled;
    
    private static HashMap timeMap;

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean enabled) {
        PerfTrace.enabled = enabled;
        // The map is created on first enabling and kept when tracing is disabled.
        if (enabled && timeMap == null)
            timeMap = new HashMap();
    }
    
    public static synchronized void start(String msg) {

        if (!enabled)
            return;
        
        Long oldValue = (Long) timeMap.put(msg, System.currentTimeMillis());
        if (oldValue != null)
            System.out.println("PERF -> prev start value: " + msg);
    }
    
    public static synchronized void end(String msg) {
        end(msg, 0);
    }
    
    public static synchronized void end(String msg, long overhead) {
        
        if (!enabled)
            return;
        
        // An end with no matching start only logs a warning.
        Long startValue = (Long) timeMap.remove(msg);
        if (startValue == null) {
            System.out.println("PERF -> missing start value: " + msg);
            return;
        }
        long time = System.currentTimeMillis();
        // Example: start at 1000, end at 1250, overhead 50 prints "PERF -> 200ms (ovrhd 50ms)" and
        // then the message.
        System.out.println("PERF -> " + (time-startValue - overhead) + "ms " + (overhead != 0 ? "(ovrhd " + overhead + "ms) " : "") + msg);
    }
}
