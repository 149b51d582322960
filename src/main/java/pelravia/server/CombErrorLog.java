/*
 * Append-only log for the reduction process, with one file per date under the configured reduction
 * log directory. The static factory makes sure the directory exists, builds the path and opens the
 * writer. Callers then write through logError, logDebug or logErrorNoTs and finish with closeLog.
 * Line output goes through the overridden println methods, which use the m_isStartOfLine flag to
 * put a localized time stamp before the first text of a line and set the flag again once the line
 * ends.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Error log for the reduction process, written to a dated log file with
 * time-stamped lines.
 */
public class CombErrorLog extends PrintWriter
{
    /**
     * Read once in the constructor from SctDebug; it alone decides whether logDebug writes
     * anything.
     */
    private boolean m_debug = false;

    private String m_logFilePath;

    /**
     * True when the next text written would begin a new line; writeStamps clears it and each
     * println sets it again.
     */
    private boolean m_isStartOfLine = true;

    public CombErrorLog(String logFilePath) throws IOException
    {
        // The FileWriter is opened in append mode, so earlier entries for the same date are kept
        // rather than truncated.
        super(new FileWriter(logFilePath, true));
        m_debug = SctConfigInfo.getConfigValBool("SctDebug");
    }

    /**
     * Open a writable log file for the given date, appending to it if it exists.
     *
     * @return the log, or null if the log directory is not configured
     * @exception ScsLogException
     */
    public static CombErrorLog makeCombErrorLog(String date) throws ScsLogException
    {
        StringBuffer errorLogPathBuf = new StringBuffer();

        CombErrorLog combErrorLog = null;
        try
        {
            // assure error log directory exists, and get directory name
            errorLogPathBuf.append(validateErrorLogDir());

            // If the directory comes back empty, no file is opened and the factory returns null
            // instead of throwing.
            if (errorLogPathBuf.length() >= 1)
            {
                // The path becomes the directory plus reduction-, the date and .log; for example,
                // directory logs and date day1 give logs/reduction-day1.log.
                errorLogPathBuf.append("/reduction-");
                errorLogPathBuf.append(date);
                errorLogPathBuf.append(".log");

                combErrorLog = new CombErrorLog(errorLogPathBuf.toString());
            }
        }
        catch (Exception ex)
        {

            // Any failure, whether from directory creation or from opening the file, is rethrown
            // as one localized ScsLogException naming the attempted path. When the exception's
            // message is null or empty, its toString text is used instead.
            String msg = LocaleUtils.encodeMessage(
                            "csSctErrLogCreate", null, errorLogPathBuf.toString(),
                            (((ex.getMessage() == null) || ex.getMessage().equals(
                                            "")) ? ex.toString() : ex.getMessage()));

            throw new ScsLogException(LocaleResources.localizeMessage(msg, null));

        }

        return combErrorLog;
    }

    /**
     * Verify the capability or error logging and get the full path to the error
     * log directory
     *
     * @return the error log directory
     * @exception ServiceException
     */
    public static String validateErrorLogDir() throws ServiceException
    {
        String errorLogDir = FileUtils.fileSlashes(SctConfigInfo.getConfigVal(
                                        "SctReductionLogDir"));

        // Creates the directory when it is absent; a failure surfaces as ServiceException, which
        // the factory then wraps.
        FileUtils.checkOrCreateDirectory(errorLogDir, 255);

        return errorLogDir;

    }

    /**
     * Write an error message/line to the log.
     *
     * @param err
     */
    public void logError(String err)
    {
        println(err);
    }

    /**
     * Write an error message/line to the log, if the config parm SctDebug
     * is set
     *
     * @param msg
     */
    public void logDebug(String msg)
    {
        if (m_debug)
        {
            logError(msg);
        }
    }

    /**
     * Write an error message/line to the log, but without the time stamp
     * that's included in logError.
     *
     * @param err
     */
    public void logErrorNoTs(String err)
    {
        printWithoutStamps(err);
    }

    /**
     * Wrap up output to log, and close it.
     */
    public void closeLog()
    {
        close();
    }

    /**
     * Write time stamps at the beginning of all lines
     */
    protected void writeStamps()
    {
        String timestamp = LocaleResources.localizeDate(new Date(), null);

        // Written through super.write, so the prefix goes straight to the stream without passing
        // through the overridden println logic.
        super.write(timestamp + ": ");
        m_isStartOfLine = false;
    }

    /**
     * Write a String to the log, but do not create time stamps (prefix)
     *
     * @param s String to print
     */
    protected void printWithoutStamps(String s)
    {
        m_isStartOfLine = false;
        super.println("                       " + s);
    }

    /**
     * Terminate the current line, writing a time stamp first if the line
     * is still empty.
     */
    public void println()
    {
        // A bare line end on an empty line still gets a time stamp, so blank log lines are dated
        // too.
        if (m_isStartOfLine)
        {
            writeStamps();
        }
        super.println();
        m_isStartOfLine = true;
    }

    /**
     * Print a String prefixed by a time stamp and then terminate the line.
     *
     * @param s String to print
     */
    public void println(String s)
    {
        // The stamp is written first only at line start. Because super.println(String) ends the
        // line by calling the overridden println(), that call finds the flag already cleared and
        // does not stamp again.
        if (m_isStartOfLine)
        {
            writeStamps();
        }
        super.println(s);
        m_isStartOfLine = true;
    }

    /**
     * When destruction occurs, close the file if it's not closed.
     *
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        try
        {
            // Any exception from close is ignored, so finalization does not fail on a stream that
            // is already closed or broken.
            this.close();
        }
        catch (Exception e)
        {
            // ignore
        }
    }

  /**
   * IDC Version information.
   *
   * @return Version string of the form "releaseInfo=[name],releaseRevision=[number]".
   */
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  }

}
