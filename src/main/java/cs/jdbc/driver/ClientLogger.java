package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Client Logger
 * basically wraps its own stdout
 * Maintains it's own trace level instead of polling some central config 
 * so less synchronization necessary
 */
class ClientLogger implements Logger {

  /**
   * The whole raw string is kept because print() compares all of it, not the level, with "stdout".
   * Only a string that is exactly "stdout" (any case) skips the file; "stdout,debug" still writes
   * to it.
   */
  private String traceString;
  private String traceLevel;
  private HashSet traceSettings;
  private String traceFile;
  private String traceFolder;

  /**
   * C'tor
   * @param traceString trace string
   */
  ClientLogger(String traceString, String traceFile, String traceFolder) {
    this.traceFile = traceFile;
    this.traceFolder = traceFolder;
    setTraceLevel(traceString);
  }

  /**
   * set trace level
   * @param traceString trace string
   */
  public void setTraceLevel(String traceString) {
    // The set is filled completely before it is assigned, so the field never holds a partly built
    // set.
    HashSet settings = new HashSet();
    for (StringTokenizer st = new StringTokenizer(traceString, ","); st.hasMoreTokens();)
      settings.add(st.nextToken());
    this.traceString = traceString;
    traceSettings = settings;
    traceLevel = getTraceLevel(traceString);
  }

  /**
   * get trace level
   */
  public String getTraceLevel() {
    return traceLevel;
  }

  /**
   * Returns true if a particular setting is enabled
   * @return true if a particular setting is enabled
   */
  public boolean isEnabled(String setting) {
    return traceSettings.contains(setting);
  }

  /**
   * Returns the first token that names a level, so "debug,off" gives "debug". Unknown tokens are
   * skipped, and a string with no known level gives "off".
   */
  private static String getTraceLevel(String traceString) {
    for (StringTokenizer st = new StringTokenizer(traceString, ","); st.hasMoreTokens();) {
      String token = st.nextToken();
      // If the token is one of the below, this is what the trace setting boils down to.
      if (token.equals("off") || 
          token.equals("fatal") || 
          token.equals("error") || 
          token.equals("warn") ||
          token.equals("conn") || 
          token.equals("info") || 
          token.equals("debug") || 
          token.equals("all")||
          token.equals("stdout"))
        return token;
    }

    // If none found, trace level is "off"
    return "off";
  }

  /**
   * Levels rank off < fatal < error < warn < conn < info < debug < all/stdout. Each check enables
   * its own level and every level above it; "stdout" enables as much as "all".
   */
  private boolean isFatalEnabled() {
	  return !traceLevel.equals("off");
  }

  private boolean isErrorEnabled() {
	  return !traceLevel.equals("off") && !traceLevel.equals("fatal");
  }

  private boolean isWarnEnabled() {
	  return !traceLevel.equals("off") && !traceLevel.equals("fatal") && !traceLevel.equals("error");
  }

  /**
   * Returns true if conn tracing is enabled
   * @returns true if conn tracing is enabled
   */
  public boolean isConnEnabled() { 
    return traceLevel.equals("conn") || 
      traceLevel.equals("info") || 
      traceLevel.equals("debug") || 
      traceLevel.equals("all") ||
      traceLevel.equals("stdout");
  }


  /**
   * Returns true if in info level enabled
   * @returns true if info level enabled
   */
  public boolean isInfoEnabled() {
    return traceLevel.equals("info") || 
      traceLevel.equals("debug") || 
      traceLevel.equals("all") ||
      traceLevel.equals("stdout");
  }

  /**
   * Returns true if in debug level enabled
   * @returns true if debug level enabled
   */
  public boolean isDebugEnabled() {
    return traceLevel.equals("debug") || traceLevel.equals("all") || traceLevel.equals("stdout");
  }

  /**
   * print object to trace log
   * @param level error level
   * @param message message to write, stack trace written if Throwable
   */
  private void print(String level, Object message) {
    print(level, message, traceString, traceFile, traceFolder);
  }

  /**
   * print object to trace log
   * @param level error level
   * @param message message to write, stack trace written if Throwable
   */
  static void print(String level, Object message, String traceString, String traceFile, String traceFolder) {
    // A null message writes nothing. A line reads "WARN <timestamp> <text>", with the level
    // upper-cased.
    if (message != null) {
      // A new formatter per call, since SimpleDateFormat must not be shared between threads. "S"
      // is unpadded milliseconds, so 5 ms prints as ".5" and 250 ms as ".250".
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
      StringBuffer buf = new StringBuffer();
      buf.append(level.toUpperCase());
      buf.append(" ");
      sdf.format(new Date(), buf, new FieldPosition(0));
      buf.append(" ");
      if (message instanceof Throwable) {
        StringWriter w = new StringWriter();
        ((Throwable)message).printStackTrace(new PrintWriter(w));
        buf.append(w.toString());
      }
      else {
        buf.append(message.toString());
      }

      // Stack traces usually end in a newline already, so one is added only when missing; every
      // entry ends with exactly one line break.
      if (!buf.toString().endsWith("\n")) 
        buf.append("\n");

      // write information to stdout
      System.out.print(buf.toString());

      // write information to logfile
      if (!traceString.equalsIgnoreCase("stdout")) {
        // Output always goes to stdout. File choice, in order: traceFile, then CsJdbcDebug.txt in
        // traceFolder, then CsJdbcDebug.txt at the root when the separator is '\', otherwise under
        // the COMPOSITE_HOME property or the working directory. The file is opened in append mode
        // for each message.
        try {
          FileWriter w;
          if (traceFile != null)
            w = new FileWriter(traceFile, true);
          else if (traceFolder != null)
            w = new FileWriter(traceFolder + "/CsJdbcDebug.txt", true);
          else if (File.separatorChar == '\\')
            w = new FileWriter("/CsJdbcDebug.txt", true);
          else
            w = new FileWriter(System.getProperty("COMPOSITE_HOME", ".") + "/CsJdbcDebug.txt", true);

          // close() sits in finally so the handle is released even when the write fails. Open and
          // write failures are dropped, so logging never throws IOException.
          try {
            w.write(buf.toString(), 0, buf.length());
          }
          finally {
            w.close();
          }
        }
        catch (IOException e) {
          // Bah.  Who watches the watchmen?
        }
      }
    }
  }

  /**
   * Posts log messages for debugging purposes.
   * @param message The message to log.
   */
  public void log(String message) {
    // No level check here: log() prints under the "error" label even when the level is "off".
    print("error", message);
  }

  /**
   * Posts debug message.
   * @param message The message to log.
   */
  public void debug(Object message) {
    if (isDebugEnabled())
      print("debug", message);
  }

  /**
   * Posts debug message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void debug(Object message, Throwable t) {
    // The message and the throwable are printed as two separate entries, each with its own
    // timestamp.
    if (isDebugEnabled()) {
      print("debug", message);
      print("debug", t);
    }
  }

  /**
   * Posts info message.
   * @param message The message to log.
   */
  public void info(Object message) {
    if (isInfoEnabled() || "conn".equals(this.traceLevel)) 
      print("info", message);
  }

  /**
   * Posts info message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void info(Object message, Throwable t) {
    if (isInfoEnabled() || "conn".equals(this.traceLevel)) {
      print("info", message);
      print("info", t);
    }
  }

  /**
   * Posts warning message.
   * @param message The message to log.
   */
  public void warn(Object message) {
    if (isWarnEnabled()) 
      print("warn", message);
  }

  /**
   * Posts warning message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void warn(Object message, Throwable t) {
    if (isWarnEnabled()) {
      print("warn", message);
      print("warn", t);
    }
  }

  /**
   * Posts error message.
   * @param message The message to log.
   */
  public void error(Object message) {
    if (isErrorEnabled()) 
      print("error", message);
  }

  /**
   * Posts error message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void error(Object message, Throwable t) {
    if (isErrorEnabled()) {
      print("error", message);
      print("error", t);
    }
  }

  /**
   * Posts fatal error message.
   * @param message The message to log.
   */
  public void fatal(Object message) {
    if (isFatalEnabled())
      print("fatal", message);
  }

  /**
   * Posts fatal error message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void fatal(Object message, Throwable t) {
    if (isFatalEnabled()) {
      print("fatal", message);
      print("fatal", t);
    }
  }

  /**
   * Posts client error message.
   * @param message The message to log.
   */
  public void clientError(Object message) {
    // Same gate and label as error().
    if (isErrorEnabled())
      print("error", message);
  }

  /**
   * Posts client error message.
   * @param message The message to log.
   * @param t Throwable to log.
   */
  public void clientError(Object message, Throwable t) {
    if (isErrorEnabled()) {
      print("error", message);
      print("error", t);
    }
  }
}
