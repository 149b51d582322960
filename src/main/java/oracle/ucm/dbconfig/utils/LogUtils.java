/*
 * Writes text to one PrintWriter and flushes after every call. The line terminator is chosen once
 * by format: a newline for console output or a <br/> tag for HTML. All constructors funnel into
 * the three-argument one, which also records whether close() may close the writer. log and
 * logException append the terminator, print does not, and close always flushes before optionally
 * closing.
 */
package oracle.ucm.dbconfig.utils;

import java.io.PrintWriter;

/**
 * Provides messaging to either a PrintWriter or to stdout.
 *
 */
public class LogUtils {

  public static final String INDENT   = "  ";
  public static final String NEWLINE  = "\n";
  public static final String LT       = "<";
  public static final String GT       = ">";
  
  public static final String HTML_INDENT  = "&nbsp;&nbsp;";
  public static final String HTML_NEWLINE = "<br/>";
  public static final String HTML_LT      = "&lt;";
  public static final String HTML_GT      = "&gt;";

  public enum LogFormat {
    console,
    html,
  }

  // Class Properties
  private String m_indent;
  private String m_newLine;
  private String m_lessThan;
  private String m_greaterThan;
  private PrintWriter m_out;
  private LogFormat m_format;
  private boolean m_closeWriter = true;
  
  // Class Constructor
  /**
   * Public constructor
   */
  public LogUtils() {
    // Wraps System.out with auto-flush and passes false for closeWriter, so close() flushes but
    // leaves standard output open.
    this(new PrintWriter(System.out, true), false);
  }
  
  /**
   * Public alternate constructor 
   * @param out
   */
  public LogUtils(PrintWriter out) {
    // A writer handed in here is closed by close(), unlike the default stdout writer.
    this(out, LogFormat.console, true);
  }

  /**
   * @param out
   * @param closeWriter
   */
  public LogUtils(PrintWriter out, boolean closeWriter) {
    this(out, LogFormat.console, closeWriter);
  }
  /**
   * 
   * @param out
   * @param format
   * @param closeWriter
   */
  public LogUtils(PrintWriter out, LogFormat format, boolean closeWriter) {
  	this.m_out = out;
  	this.m_format = format;
    setCloseWriter(closeWriter);
  	
  	// A null format throws NullPointerException at equals; for either enum value, exactly one
  	// branch sets the indent, line break and bracket strings.
  	if(format.equals(LogFormat.console)) {
  		this.m_indent = INDENT;
  		this.m_newLine = NEWLINE;
  		this.m_lessThan = LT;
  		this.m_greaterThan = GT;
  	} else if(format.equals(LogFormat.html)) {
  		this.m_indent = HTML_INDENT;
  		this.m_newLine = HTML_NEWLINE;
  		this.m_lessThan = HTML_LT;
  		this.m_greaterThan = HTML_GT;
  	}
  }

  /**
   * 
   * @param e
   */
  public void logException(Exception e) {
    e.printStackTrace(this.m_out);
    // The trace ends with an extra blank line, because log appends the terminator to the message,
    // so two terminators follow the trace.
    log(this.m_newLine);
  }
  
  public void log() {
    log(null);
  }
  /**
   * 
   * @param message
   */
  public void log(String message) {
    // A null message prints just the terminator, which is how log() writes an empty line.
    this.m_out.print((message != null)? message + this.m_newLine : this.m_newLine);
    this.m_out.flush();
  }
  
  public void print(String message) {
    this.m_out.print(message);
    this.m_out.flush();
  }
  /**
   * @return the m_indent
   */
  public String getDefaultIndent() {
    return this.m_indent;
  }

  /**
   * @return the m_out
   */
  public PrintWriter getPrintWriter() {
    return this.m_out;
  }
  
  public void close() {
    PrintWriter writer = getPrintWriter();
    writer.flush();
    if(isCloseWriter()) { writer.close(); }
  }
  
  public void setCloseWriter(boolean closeWriter) {
    this.m_closeWriter = closeWriter;
  }
  
  public boolean isCloseWriter() {
    return this.m_closeWriter;
  }

  public static Object idcVersionInfo(Object object) { 
    return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";  
  }

}
