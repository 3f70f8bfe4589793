/*
 * Assigns a one-byte tag to each kind of value carried in protocol messages and maps a tag back to
 * a lowercase name with toString. Tags are grouped in numeric ranges: 1–9 for primitives, chars
 * and strings, 10–14 for decimal variants, 20–29 for date and time variants, 30–64 for nulls,
 * containers, rows, large objects, markers and zigzag forms, and 101–115 for intervals and two
 * later tags. The class holds only constants and one static lookup, with no state.
 */
package cs.jdbc.driver.protocol;

/**
 * Contains encoding / typing information for message values.
 */
public class TypeCodes {
	
	/**
	 * Every tag is declared as a byte, so any new tag must fit in -128..127; the largest used here
	 * is 115, and the values must stay distinct for the switch in toString to compile.
	 */
	public static final byte BYTE = 1;
	public static final byte SHORT = 2;
	public static final byte INT = 3;

	public static final byte LONG = 4;

	public static final byte FLOAT = 5;

	public static final byte DOUBLE = 6;
	
	public static final byte BOOLEAN = 7;
	public static final byte CHAR = 8;
	
	public static final byte STRING = 9;

	/**
	 * Codes 11 to 14 are separate decimal variants with their own tags, but toString has no case
	 * for them, so each yields "unknown".
	 */
	public static final byte BIG_DECIMAL = 10;
    public static final byte BIG_DECIMAL_LONG = 11;
    public static final byte BIG_DECIMAL_ORACLE = 12;
    public static final byte BIG_DECIMAL_SQL_SERVER_MONEY4 = 13;
    public static final byte BIG_DECIMAL_SQL_SERVER_MONEY8 = 14;
	// shares the code of BIG_DECIMAL
	public static final byte DECFLOAT = BIG_DECIMAL;

	
    /**
     * Only DATE, TIME and TIMESTAMP have names in toString; the variants from 23 to 29 fall
     * through to "unknown".
     */
    public static final byte DATE = 20;
    public static final byte TIME = 21;
    public static final byte TIMESTAMP = 22;
    public static final byte TIMESTAMP_ORACLE = 23;
    public static final byte TIMESTAMP_SQL_SERVER = 24;
    public static final byte TIME_SQL_SERVER = 25;
    public static final byte DATE_SQL_SERVER = 26;
    public static final byte TIMESTAMP_UTF16LE_SQL_SERVER = 27;
    public static final byte TIME_UTF16LE_SQL_SERVER = 28;
    public static final byte DATE_UTF16LE_SQL_SERVER = 29;
    
	public static final byte NULL = 30;
	
	public static final byte ARRAY = 31;
	
	public static final byte BINARY = 32;

	public static final byte CURSOR_ID = 33;

	public static final byte ROW = 40;
	
	public static final byte BLOB = 41;
	
	public static final byte CLOB = 42;
	
	public static final byte END = 50;
	
	/**
	 * UNKNOWN gets no case of its own; toString returns "unknown" for it through the default
	 * branch, the same as for any unassigned byte.
	 */
	public static final byte UNKNOWN = 60;
	
    public static final byte ZIGZAG_STRING = 61;
    public static final byte ZIGZAG_INT = 62;
    public static final byte ZIGZAG_SHORT = 63;
    public static final byte ZIGZAG_LONG = 64;
    
    public static final byte INTERVAL_YEAR = 101;
    public static final byte INTERVAL_MONTH = 102;
    public static final byte INTERVAL_DAY = 103;
    public static final byte INTERVAL_HOUR = 104;
    public static final byte INTERVAL_MINUTE = 105;
    public static final byte INTERVAL_SECOND = 106;
    
    public static final byte INTERVAL_YEAR_TO_MONTH = 107;
    public static final byte INTERVAL_DAY_TO_HOUR = 108;
    public static final byte INTERVAL_DAY_TO_MINUTE = 109;
    public static final byte INTERVAL_DAY_TO_SECOND = 110;
    public static final byte INTERVAL_HOUR_TO_MINUTE = 111;
    public static final byte INTERVAL_HOUR_TO_SECOND = 112;
    public static final byte INTERVAL_MINUTE_TO_SECOND = 113;
    
    public static final byte ROW2 = 114;
    
    public static final byte ZIGZAG_STRING_NULLABLE = 115;
    
    /**
     * Returns a readable name for a tag by a plain switch; no input throws, and unlisted codes
     * return "unknown".
     */
    public static String toString(byte tc) {
    	String val;
		switch (tc) {
		case BYTE: val = "byte"; break;
		case SHORT: val = "short"; break;
		case INT: val = "int"; break;
		case LONG: val = "long"; break;
		case FLOAT: val = "float"; break;
		case DOUBLE: val = "double"; break;
		case BOOLEAN: val = "boolean"; break;
		case CHAR: val = "char"; break;
		case STRING: val = "string"; break;
		// DECFLOAT has the value 10 too, so it cannot be a second case label here, and
		// toString(DECFLOAT) returns "bigdecimal".
		case BIG_DECIMAL: val = "bigdecimal"; break;
		case DATE: val = "date"; break;
		case TIME: val = "time"; break;
		case TIMESTAMP: val = "timestamp"; break;
		case NULL: val = "null"; break;
		case ARRAY: val = "array"; break;
		case BINARY: val = "binary"; break;
		case CURSOR_ID: val = "cursorid"; break;
		case ROW: val = "row"; break;
		case BLOB: val = "blob"; break;
		case CLOB: val = "clob"; break;
		case END: val = "end"; break;
		case INTERVAL_YEAR: val = "interval_year"; break;
		case INTERVAL_MONTH: val = "interval_month"; break;
		case INTERVAL_DAY: val = "interval_day"; break;
		case INTERVAL_HOUR: val = "interval_hour"; break;
		case INTERVAL_MINUTE: val = "interval_minute"; break;
		case INTERVAL_SECOND: val = "interval_second"; break;
		case INTERVAL_YEAR_TO_MONTH: val = "interval_year_to_month"; break;
		case INTERVAL_DAY_TO_HOUR: val = "interval_day_to_hour"; break;
		case INTERVAL_DAY_TO_MINUTE: val = "interval_day_to_minute"; break;
		case INTERVAL_DAY_TO_SECOND: val = "interval_day_to_second"; break;
		case INTERVAL_HOUR_TO_MINUTE: val = "interval_hour_to_minute"; break;
		case INTERVAL_HOUR_TO_SECOND: val = "interval_hour_to_second"; break;
		case INTERVAL_MINUTE_TO_SECOND: val = "interval_minute_to_second"; break;
		case ROW2: val = "row2"; break;
		// Reached by every code without a case, for example toString((byte) 61) for ZIGZAG_STRING
		// or 115 for ZIGZAG_STRING_NULLABLE.
		default: val = "unknown"; break;
		}
		return val;
    }
}
