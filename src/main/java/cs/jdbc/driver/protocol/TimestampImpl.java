/*
 * Holds a timestamp whose calendar fields are computed in a zone with the default zone's raw
 * offset and no daylight saving. Built from millis, init(long) fills the fields through a shared
 * static calendar, and each use of that calendar is inside synchronized. Built through valueOf,
 * the millis are computed from the given fields, and the cached fields are then overwritten with
 * the caller's values. The overridden getters and toString read these cached fields, and fromTime
 * tells toTimestamp and toTime which representation to rebuild from.
 */
package cs.jdbc.driver.protocol;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * java.sql.Timestamp.getTime returns time in UTC time zone.
 * This is a problem, when all other Date/Time objects handled by protocol implementation ignore time zone. 
 * This wrapper Timestamp implementation allows consistent protocol implementation.
 */
public class TimestampImpl extends Timestamp {
    private static final long serialVersionUID = -5439072859818031282L;
	/**
	 * Captured once at class load, so later changes to the default zone are not seen; a zone at
	 * +1h in winter and +2h in summer is treated as +1h all year.
	 */
	private static final TimeZone timeZoneWithoutDST = new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), TimeZone.getDefault().getID());
	private static final Calendar calendarWithoutDST = new GregorianCalendar(timeZoneWithoutDST);

    private long time;
    private int gregorianYear;
    /**
     * Date-style year, gregorianYear minus 1900; month is 0-based as in Calendar.MONTH.
     */
    private int year;
    private int month;
    private int date;
    private int hour;
    private int minute;
    private int second;
    private int milliSecond;
    /**
     * True when the fields were derived from millis, and false after valueOf replaced them with
     * caller-supplied values.
     */
    boolean fromTime;
    
    public TimestampImpl(long time) {
    	super(time);
    	init(time);
    }
    
    private void init(int gregorianYear, int month, int date, int hour, int minute, int second, int milliSecond) {
    	this.fromTime = false;
    	this.gregorianYear = gregorianYear;
    	this.year = gregorianYear - 1900;
    	this.month = month;
    	this.date = date;
    	this.hour = hour;
    	this.minute = minute;
    	this.second = second;
    	this.milliSecond = milliSecond;
    }
    
    private void init(long time) {
    	this.fromTime = true;
    	this.time = time;
    	synchronized (calendarWithoutDST) {
    		calendarWithoutDST.setTimeInMillis(time);
	    	this.gregorianYear = calendarWithoutDST.get(Calendar.YEAR);
	    	this.year = gregorianYear - 1900;
	    	this.month = calendarWithoutDST.get(Calendar.MONTH);
	    	this.date = calendarWithoutDST.get(Calendar.DATE);
	    	this.hour = calendarWithoutDST.get(Calendar.HOUR_OF_DAY);
	    	this.minute = calendarWithoutDST.get(Calendar.MINUTE);
	    	this.second = calendarWithoutDST.get(Calendar.SECOND);
	    	this.milliSecond = calendarWithoutDST.get(Calendar.MILLISECOND);
	    	this.time = calendarWithoutDST.getTimeInMillis();
		}
    }
    
    public Timestamp toTimestamp() {
    	Timestamp ts = null;
    	if (fromTime) {
    		ts = new Timestamp(time);
    	} else {
			// Fields from valueOf are read back through a default-zone GregorianCalendar, which
			// applies daylight saving, unlike the fixed-offset calendar that produced getTime.
			Calendar cal = new GregorianCalendar(gregorianYear, month, date, hour, minute, second);
	    	cal.set(Calendar.MILLISECOND, milliSecond);
	    	ts = new Timestamp(cal.getTimeInMillis());
    	}
    	ts.setNanos(getNanos());
    	return ts;
    }
    
    public Time toTime() {
    	// time % 86400000 keeps the millis since UTC midnight; e.g. 90061000 (one day plus 1h 1m
    	// 1s) becomes 3661000.
    	if (fromTime) {
	    	// 86400000 milliseconds per day
	    	return new Time(time % 86400000L);
    	} else {
    		return new Time(hour, minute, second);
    	}
    }
    
    @Override
    public int getYear() {
		return year;
	}
	@Override
	public int getMonth() {
		return month;
	}
	@Override
	public int getDate() {
		return date;
	}
	@Override
	public int getHours() {
		return hour;
	}
	@Override
	public int getMinutes() {
		return minute;
	}
	@Override
	public int getSeconds() {
		return second;
	}
	@Override
	public void setTime(long time) {
		super.setTime(time);
		// Recomputes the cached fields so the getters match the new millis, and marks the instance
		// as built from time.
		init(time);
	}
	@Override
	public long getTime() {
		return time;
	}
    
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		int fullYear = getYear()+1900;
		b.append(fullYear);
		if (fullYear < 1000) {
			// Pads years below 1000 to four digits; e.g. 5 becomes 0005.
			b.insert(0, "0000".substring(0, 4-b.length()));
		}
		b.append('-');
		b.append(getMonth()+1);
		if (1+getMonth() < 10) {
			// Inserts a 0 before the single digit just appended, giving two-digit fields; e.g.
			// month index 2 prints as 03.
			b.insert(b.length()-1, 0);
		}
		b.append('-');
		int day = getDate();
		b.append(day);
		if (day < 10) {
			b.insert(b.length()-1, 0);
		}
		b.append(' ');
		int hour = getHours();
		b.append(hour);
		if (hour < 10) {
			b.insert(b.length()-1, 0);
		}
		b.append(':');
		int minute = getMinutes();
		b.append(minute);
		if (minute < 10) {
			b.insert(b.length()-1, 0);
		}
		b.append(':');
		int second = getSeconds();
		b.append(second);
		if (second < 10) {
			b.insert(b.length()-1, 0);
		}
    	int nano = getNanos();
    	if (nano == 0) {
    		b.append(".0");
    	} else {
	    	String zeros = "000000000";
	    	String nanosString = Integer.toString(getNanos());
	    	// Left-pads nanos to nine digits, then strips trailing zeros; e.g. 5000000 gives .005
	    	// and 120000000 gives .12, while zero nanos print as .0.
	    	b.append('.').append(zeros.substring(0, 9 - nanosString.length()));
	    	b.append(nanosString);
	    	while (b.charAt(b.length() - 1) == '0') {
	    		b.setLength(b.length() - 1);
	    	}
    	}
		return b.toString();
	}
	
    /**
     * The factory method to create Timestamp from timezone non supporting values.
     */
    public static TimestampImpl valueOf(int gregorianYear, int month, int date, int hour, int minute, int second, int milliSecond) {
    	long time = 0;
    	synchronized (calendarWithoutDST) {
    		calendarWithoutDST.set(Calendar.YEAR, gregorianYear);
    		calendarWithoutDST.set(Calendar.MONTH, month);
    		calendarWithoutDST.set(Calendar.DATE, date);
    		calendarWithoutDST.set(Calendar.HOUR_OF_DAY, hour);
    		calendarWithoutDST.set(Calendar.MINUTE, minute);
    		calendarWithoutDST.set(Calendar.SECOND, second);
    		calendarWithoutDST.set(Calendar.MILLISECOND, milliSecond);
    		time = calendarWithoutDST.getTimeInMillis();
    	}
    	TimestampImpl ts = new TimestampImpl(time);
    	// The constructor already derived fields from time, and this overwrites them with the raw
    	// arguments. An out-of-range month such as 12 therefore keeps its given value in the
    	// getters, even though the lenient calendar rolled time into the next year.
    	ts.init(gregorianYear, month, date, hour, minute, second, milliSecond);
    	return ts;
    }
}
