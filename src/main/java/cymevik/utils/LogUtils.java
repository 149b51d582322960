/*
 * Deprecated logging facade for the refinery that keeps all its settings in static fields. Every
 * caller in the process therefore shares one verbose flag, one connection-name prefix, one current
 * document and one line buffer. setDefaultLogInfo, addLocalLogInfo and addServerLogInfo register
 * log destinations with Log. The logging methods then prefix each entry through getEntryPrefix and
 * write it with Log.info or Log.error. Every public method reports deprecated usage on each call,
 * including when one calls another.
 */
package cymevik.utils;

import cymevik.data.CommonData;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Log;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.server.DirectoryLocator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * Logging utilities
 */
public class LogUtils
{
    /**
     * Initialize the logging utility.  The ReportProgress reference
     * is set to null.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void init()
    {
    	SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        m_rp = null;
    }

    /**
     * Initialize the logging utility with the given ReportProgress reference.
     * @param rp Report progress reference that is bound to the operation/
     *           request of the current thread.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void init(ReportProgress rp)
    {
    	SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        m_rp = rp;
    }

    /**
     * Once this method is called, all subsequent entries to the error
     * log will contain the connection name and the corresponding component.
     * @param connectionName Name of the connection
     * @param componentName Name of the component that references this
     *                      connection information.  If the connection is
     *                      not referenced by a component, set this parameter
     *                      to NULL.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void initConnName(String connectionName, String componentName)
    {
    	SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // From here on, getEntryPrefix adds the connection and component names to every entry.
        // Nothing in this class sets m_showConnName back to false.
        m_showConnName = true;
        m_connName = connectionName;
        m_compName = componentName;
    }

    /**
     * Sets the params for the Log.  Uses Log:setDefaultLogInfo().
     * The log directory is created if it does not exist.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void setDefaultLogInfo()
        throws ServiceException
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");


        String logDir = (DirectoryLocator.getLogDirectory("cymevik"));

        // Any non-zero checkFile result leads to creating the directory. This ensures the
        // directory exists before Log is pointed at it with index.htm as the start file.
        int dirOK = FileUtils.checkFile(logDir, false, true);
        if(dirOK != 0)
        {
            FileUtils.checkOrCreateDirectory(logDir, 0);
        }
        Log.setDefaultLogInfo(logDir, m_logStartFile, "cymevik", m_logHeader);
    }

    /**
     * Adds the refinery connectivity log.  Uses Log:setLogInfo().
     * The log directory is created if it does not exist.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void addLocalLogInfo()
        throws ServiceException
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // The path is joined by plain concatenation, so CommonData.m_sharedDir has to end with a
        // separator.
        String logDir = CommonData.m_sharedDir + "connectLog";
        int dirOK = FileUtils.checkFile(logDir, false, true);
        if(dirOK != 0)
        {
            FileUtils.checkOrCreateDirectory(logDir, 0);
        }
        Log.setLogInfo("refineryLocal", logDir, m_logStartFile,
                       "connectivity", "IdcRefinery Connectivity Log");
    }

    /**
     * Adds an additional log for use by Idc on the server.  Uses Log:setLogInfo().
     *   <i>CALL THIS METHOD ONLY IF THE DIR FOR THE LOG EXISTS.</i> 
     * @param idcName the name of the Idc instance that will be making connections.
     * @param logDirectory the name of the directory that holds Idc log data
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void addServerLogInfo(String idcName, String logDirectory)
        throws ServiceException
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Unlike the two methods above, this neither checks nor creates logDirectory, which is why
        // it must already exist.
        Log.setLogInfo(idcName, logDirectory, "IdcLnLog.htm", "IdcLog", "Content Server Log File");
    }

    /**
     * Sets the log mode to verbose or non-verbose.  In non-verbose
     * mode, only errors are written to the log.
     * @param isVerbose Set to TRUE to log all information.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void setLogMode(boolean isVerbose)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        m_isVerbose = isVerbose;
    }

    /**
     * Sets the current set of data associated with a doc's processing.
     * The doc data is logged along with the next error entry.
     * @param docData Data structure holding information about the file
     *                currently being processed.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void setDocData(Properties docData)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        m_curDocProps = docData;
        // Clearing the flag lets the next logError print this document's header once.
        m_isDocDataLogged = false;
    }

    /**
     * Logs the results of the conversion to the log
     * @param errorCode Error returned by the conversion
     * @param exchangeDir Exchange directory for the file.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void logResults(int errorCode, String exchangeDir)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Example: with verbose off, code 1 returns at once while -1 is logged. With verbose on,
        // both are logged, 1 through Log.info and -1 through Log.error. The entry is the prefix
        // followed by the contents of templog.txt from exchangeDir.
        if (!m_isVerbose && errorCode >= 0) // in non-verbose mode only errors are logged
        {
            return;
        }
        // This only adds another deprecated-usage report, since reportProgress does nothing else.
        reportProgress("!csProgressWriteLog");
        String prefix = getEntryPrefix();
        String nativeLogData = getLogSnipit(exchangeDir);
        if (errorCode >= 0)
        {
          Log.info(prefix + nativeLogData);
        }
        else
        {
          Log.error(prefix + nativeLogData);
        }
    }

    /**
     * Writes the passed docData to the log file if verbose mode is on.
     * @param docData Variable string containing some sort of information
     *                about a docData
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void logDocDataIfVerbose(String docData)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Only in verbose mode is the entry written and the document marked as logged. Otherwise
        // the next logError still adds the document header.
        if (m_isVerbose)
        {
            String prefix = getEntryPrefix();
            Log.info(prefix + docData);
            m_isDocDataLogged = true;
        }
    }

    /**
     * Writes returned info message to the error log file if verbose is set
     * to be true.
     * @param msg Info message to write to the log file
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void logInfoIfVerbose(String msg)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        if (m_isVerbose)
        {
            String prefix = getEntryPrefix();
            Log.info(prefix + msg);
        }
    }

    /**
     * Write the passed error message to the error log.  If the
     * doc data has not been logged, the method will add that
     * information.
     * @param msg Error message associated to the current operation
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void logError(String msg)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        String prefix = getEntryPrefix();
        String temp = null;

        // The document header is written once per setDocData. The first error after it carries
        // InFilePath, WebFilePath, dConversion, dDocName and dDocTitle ahead of the message; later
        // errors carry only the message. String concatenation turns any missing property into the
        // text null. With no document set, only the localized message is written.
        if (m_curDocProps != null && !m_isDocDataLogged)
        { //its not been printed and can be, print it
            temp = "!csConversionStartMsg,!csLogConversionHeader,"
                   + m_curDocProps.get("InFilePath") + ","
                   + m_curDocProps.get("WebFilePath") + ","
                   + m_curDocProps.getProperty("dConversion") + ","
                   + m_curDocProps.get("dDocName") + ","
                   + m_curDocProps.get("dDocTitle");
            temp = LocaleResources.localizeMessage(temp, null);
            msg = LocaleResources.localizeMessage(msg, null);
            Log.error(prefix + temp + "\n" + msg);
            m_isDocDataLogged = true;
        }
        else
        {
            msg = LocaleResources.localizeMessage(msg, null);
            Log.error(prefix + msg);
        }
    }

    /**
     * Write the full message of the passed throwable to the error log.
     * @param t exception thrown.  See getFullErrorMessage() for details about message format
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void logError(Throwable t)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Writes the whole stack trace as one entry and never adds or marks document data.
        String prefix = getEntryPrefix();
        String msg = getFullErrorMessage(t);
        Log.error(prefix + msg);
    }

    /**
     * Print out log message for throwable object
     * @param t throwable object
     * @return String representation of throwable
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static String getFullErrorMessage(Throwable t)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        try
        {
            // A null throwable yields the generic bad-error text instead of a
            // NullPointerException.
            if (t == null)
            {
                return LocaleResources.localizeMessage("!csBadError", null);
            }

            String msg = null;
            // The stack trace is captured in memory through a PrintWriter and appended to the
            // localized error prefix. It begins with the throwable's own description. Any failure
            // while building it falls back to the generic bad-error text.
            CharArrayWriter chW = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(chW);
            t.printStackTrace(writer);
            msg = LocaleResources.localizeMessage("!csErrorPrefix", null);
            msg += chW.toString();

            return msg;
        }
        catch (Throwable errorProcessingError)
        {
            return LocaleResources.localizeMessage("!csBadError", null);
        }
    }

    /**
     * Report progress.  Only the deprecated usage is reported.
     * @param msg Message key to display for the progress notification
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void reportProgress(String msg)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
    }

    /**
     * Report the idle status.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void clearStatus()
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Only deprecated-usage reports happen here; no idle status is shown anywhere.
        reportProgress("!csProgressIdle");
    }

    /**
     * Clear all information currently set for use in the output of
     * buildLogBlock().  Method should be called before buildLogBlock
     * is used.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void resetLogBlock()
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // m_logLines starts as null, so both buildLogBlock methods throw NullPointerException
        // until this has been called once. Each call discards any buffered lines.
        m_logLines = new Vector();
    }

    /**
     * Simple method to append the passed msg into an internal buffer.
     * Messages not starting with '!' are marked as literal text.
     * @param msg Message to buffer.  Messages are not to be localized
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static void buildLogBlock(String msg)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        // Text without a leading ! gets the !$ prefix, which marks it as literal rather than a
        // message key. Example: abc is buffered as !$abc, an empty line as !$, and !csFoo is kept
        // unchanged.
        if (msg.length() == 0 || msg.charAt(0) != '!')
        {
            msg = "!$" + msg;
        }
        m_logLines.addElement(msg);
    }

    /**
     * Return the message block set by prior calls to buildLogBlock().
     * This method returns a single String with line feeds after each
     * each message.
     * @return String containing all messages buffered via the 
     *         buildLogBlock(msg) method.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static String buildLogBlock()
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        String block = "";
        String msg = null;
        int sz = m_logLines.size();
        for (int i = 0; i < sz; i++)
        {
            msg = (String) m_logLines.elementAt(i);
            // Each line ends with the !csLinefeed key rather than a real newline. Example:
            // buffered !$abc and !csFoo give !$abc!csLinefeed!csFoo!csLinefeed. An empty buffer
            // gives the empty string.
            block += msg + "!csLinefeed";
        }
        return block;
    }

    /**
     * Parses the incoming string to see if it needs to be localized.
     * If it begins with the ! character, then it is automatically localized
     * otherwise, it is left as is.  If NULL is passed in, it will be
     * returned immediately.
     * @param msgNoFlag msg that may need to be localized
     * @return Msg that has been localized or unchanged, depending on
     *        whether it needed to be.
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    public static String localizeIfRequested(String msgNoFlag)
    {
        SystemUtils.reportDeprecatedUsage("The cymevik.utils.LogUtils has been deprecated, use the Logger object in the AgentData");
        String msg = msgNoFlag;
        // Null, empty and unflagged strings come back unchanged; only a leading ! triggers
        // localization.
        if (msg != null && msg.length() > 0 && msg.charAt(0) == '!')
            msg = LocaleResources.localizeMessage(msg, null);
        return msg;
    }

    /**
     * Returns the prefix to add at the beginning of every writeup
     * to the error log.
     * @return Prefix string, by default it is emtpy
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    protected static String getEntryPrefix()
    {
        // Example: after initConnName with conn1 and null, the prefix is
        // !csLogConnectionNamePrefix,conn1,null, followed by the entry text. Before initConnName
        // the prefix is empty.
        if (m_showConnName)
            return new String("!csLogConnectionNamePrefix,"
                              + m_connName + "," + m_compName + ",");
        else
            return new String("");
    }

    /**
     * Read the subordinate log (templog.txt) from the given directory
     * and append all its lines to a single string.
     * @param exchangeDir Directory containing the subordinate log file
     * @return Single string with line feeds where appropriate
     * @deprecated use the Logger object in the AgentData
     */
    @Deprecated
    protected static String getLogSnipit(String exchangeDir)
    {
        // exchangeDir is joined by plain concatenation, so it must end with a separator. Any
        // non-zero checkFile result is treated as a missing sub-log, and a localized message says
        // so.
        String subLog = exchangeDir + m_subLogFileName;

        //if file is present, assume it is written with native log info, else return unable
        int isValid = FileUtils.checkFile(subLog, true, false);
        if (isValid != 0)
            return LocaleResources.localizeMessage("!csLogNativeSubLogMissing", null);

        //process
        BufferedReader br = null;
        try
        {
            // Reuses the shared line buffer after resetting it. This discards anything a caller
            // had buffered with buildLogBlock, and the lines of templog.txt are left there
            // afterwards.
            resetLogBlock();
            //open file
            br = FileUtils.openDataReader(subLog);

            String in = br.readLine();
            while (in != null)
            {
                buildLogBlock(in);
                in = br.readLine();
            }

            br.close();

            //return log contents
            String nativeLog = buildLogBlock();
            return nativeLog;
        }
        catch (Exception ex)
        {
            // Any read failure returns a localized processing-error message naming the file
            // instead of throwing.
            return LocaleResources.localizeMessage("!csLogNativeLogProcessingError," + subLog, null);
        }
        finally
        {
            FileUtils.closeObject(br);
        }
    }

    public static Object idcVersionInfo(Object o)
    {
        return idcVersion;
    }

    /**
     * Whether the current document's header has already gone to the log; setDocData resets it.
     */
    protected static boolean m_isDocDataLogged = false;
    protected static ReportProgress m_rp = null;
    /**
     * When false, only negative results and errors are written.
     */
    protected static boolean m_isVerbose = false;
    /**
     * Document properties set by setDocData and read by logError.
     */
    protected static Properties m_curDocProps = null;
    protected static boolean m_showConnName = false;
    protected static String m_connName = null;
    protected static String m_compName = null;
    /**
     * Null until resetLogBlock runs; holds the lines for buildLogBlock.
     */
    protected static Vector m_logLines;
    /**
     * Name of the per-conversion sub-log that getLogSnipit reads from the exchange directory.
     */
    public static final String m_subLogFileName = "templog.txt";
    protected static final String m_logHeader = "Inbound Refinery";
    protected static final String m_logStartFile = "index.htm";
    private static final String idcVersion = "releaseInfo=dev,releaseRevision=$Rev: 59949 $";

}
