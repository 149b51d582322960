/*
 * Writes tool messages to a PrintWriter, by default an autoflushing writer over System.out, in
 * either plain console form or HTML form. The constructor picks the newline, indent and
 * angle-bracket strings once from the format. log appends that newline, print writes text as
 * given, and both flush right away.
 */
package oracle.ucm.config;

import java.io.PrintWriter;

public class OfflineConfigLogger
{
    //plain text
    public static final String INDENT = "  ";
    public static final String NEWLINE = "\n";
    public static final String LT = "<";
    public static final String GT = ">";

    //html
    public static final String HTML_INDENT = "&nbsp;&nbsp;";
    public static final String HTML_NEWLINE = "<br/>";
    public static final String HTML_LT = "&lt;";
    public static final String HTML_GT = "&gt;";

    public static enum LogFormat
    {
        console, html;
    }

    private String m_indent;
    private String m_newLine;
    private String m_lessThan;
    private String m_greaterThan;
    private PrintWriter m_out;
    private LogFormat m_format;

    public OfflineConfigLogger()
    {
        // The true argument enables autoflush on the wrapped System.out.
        this(new PrintWriter(System.out, true));
    }

    public OfflineConfigLogger(PrintWriter out)
    {
        this(out, LogFormat.console);
    }

    public OfflineConfigLogger(PrintWriter out, LogFormat format)
    {
        m_out = out;
        m_format = format;

        // With html, the newline becomes "<br/>", so messages do not break lines in the raw
        // output.
        if (format.equals(LogFormat.console))
        {
            m_indent = INDENT;
            m_newLine = NEWLINE;
            m_lessThan = LT;
            m_greaterThan = GT;
        }
        else if(format.equals(LogFormat.html))
        {
            m_indent = HTML_INDENT;
            m_newLine = HTML_NEWLINE;
            m_lessThan = HTML_LT;
            m_greaterThan = HTML_GT;
        }
    }

    /**
     * The stack trace is followed by log(m_newLine), which writes two newline strings, leaving a
     * blank line in console mode.
     */
    public void logException(Exception e)
    {
         e.printStackTrace(m_out);
         log(m_newLine);
         e.getCause();
    }

    public void log()
    {
        // A null message prints just the newline string.
        log(null);
    }

    public void log(String str)
    {
        // Flushing after each message keeps file output current even if the writer is never
        // closed.
        m_out.print(str == null ? m_newLine : str + m_newLine);
        m_out.flush();
    }

    public void print(String str)
    {
        m_out.print(str);
        m_out.flush();
    }

    public String getDefaultIndent()
    {
        return m_indent;
    }

    public PrintWriter getPrintWriter()
    {
        return m_out;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 136781 $";
    }

}
