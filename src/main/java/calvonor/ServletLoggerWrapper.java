/*
 * Routes IDC trace messages into the application server's own logging. trace reads the key,
 * message, throwable, app name and web root from a property map. It derives a four-digit message
 * id and a java.util.logging level from the numeric message level, then writes one record to
 * either the WebLogic server logger or a plain java.util.logging logger. The constructors, init
 * and configure keep no state, so no call order is needed. createLongWithPadding formats the
 * numeric part of the id.
 */
package calvonor;

import calvonor.common.FileUtils;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import weblogic.logging.LoggingHelper;
import weblogic.logging.WLLogRecord;

/**
 * Wrapper for trace logging within IDC servlets.  It allows for supported application servers to
 * use their tracing infrastructure rather than IDC's.
 */
public class ServletLoggerWrapper
{
    public ServletLoggerWrapper()
    {
    }

    public ServletLoggerWrapper(CalvoNorData servletData)
    {
    }

    public void init()
    {
    }

    public void configure(Map configs)
    {
    }

    public void trace(String section, int msgLevel, String domain, Map props)
    {
        // Level 1000 is dropped outright, so the SEVERE branch below only ever sees levels under
        // 1000.
        if (msgLevel == 1000)
        {
            return;
        }

        try
        {
            String appName = (String)props.get("appName");
            String relativeWebRoot = (String)props.get("HttpRelativeWebRoot");
            if (relativeWebRoot == null)
            {
                relativeWebRoot = "/startup/";
            }

            // If the key is missing, the hashCode call below throws. That lands in the outer
            // catch, and nothing is logged.
            String key = (String)props.get("messageKey");
            String locMessage = (String)props.get("localizedMessage");
            Throwable t = (Throwable)props.get("throwable");

            // Folds the key hash into 0 to 9999: a hash of -123456 becomes 123456, then 3456.
            // Negating is done on a long, so even the smallest int hash stays positive.
            long id = key.hashCode();

            if (id < 0)
            {
              id = -id;
            }

            id %= 10000L;

            if (appName == null)
            {
              appName = "system";
            }

            // Pads the id to four digits, so an id of 42 yields section-0042.
            String msgId = section + "-" + createLongWithPadding(id, 4, '0');

            Level lvl = Level.FINEST;
            // Lower numbers are more severe: 2500 maps to WARNING, 4500 to INFO, 5500 to FINE, and
            // anything above 6000 to FINER. The FINEST start value is always replaced.
            if (msgLevel <= 1000)
            {
                lvl = Level.SEVERE;
            }
            else if (msgLevel <= 3000)
            {
                lvl = Level.WARNING;
            }
            else if (msgLevel <= 4000)
            {
                lvl = Level.WARNING;
            }
            else if (msgLevel <= 5000)
            {
                lvl = Level.INFO;
            }
            else if (msgLevel <= 6000)
            {
                lvl = Level.FINE;
            }
            else
            {
                lvl = Level.FINER;
            }

            // Fold the stack trace into the message text instead of passing
            // the exception itself to the logger.
            if (t != null)
            {
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter(cw);
                w.write(locMessage);
                w.write("\n");
                t.printStackTrace(w);
                w.flush();

                locMessage = cw.toString();
                t = null;
            }

            Logger serverLogger = null;

            // Builds the logger name from the web root and app name. With both properties absent,
            // the input to directorySlashes is IDC/startup/system.
            String appContext = FileUtils.directorySlashes("IDC" + relativeWebRoot + appName);

            if (ServletUtils.checkAppServerPlatform("WebLogic"))
            {
                serverLogger = LoggingHelper.getServerLogger();
                WLLogRecord logRecord = new WLLogRecord(lvl, locMessage);
                if (t != null)
                {
                   logRecord.setThrown(t);
                }
                logRecord.setLoggerName(appContext);
                // Only the WebLogic record carries the derived message id; the plain LogRecord
                // branch sets just the level, text and logger name.
                logRecord.setId(msgId);

                serverLogger.log(logRecord);
            }
            else
            {
                serverLogger = Logger.getLogger("oracle.idc.logging");

                LogRecord logRecord = new LogRecord(lvl, locMessage);
                if (t != null)
                {
                   logRecord.setThrown(t);
                }
                logRecord.setLoggerName(appContext);

                serverLogger.log(logRecord);
            }
        }
        catch (Throwable tt)
        {
          // Any failure, including a missing or mistyped property, is printed to standard output
          // instead of reaching the caller.
          System.out.println("Unable to perform servlet logging");
          tt.printStackTrace();
        }
    }

    public String createLongWithPadding(long i, int length, char padding)
    {
        // Digits are written right to left into a 20-char buffer, which is enough for any long
        // plus its sign. index marks the first filled slot.
        int index = 20;
        char[] cvtBuffer = new char[index];
        boolean forceNeg = false;

        if (i < 0)
        {
            forceNeg = true;
        }

        do
        {
            int ch = (int)(i%10);
            // The remainder of a negative number is negative, so '0' - ch gives its digit without
            // negating i, which would overflow for Long.MIN_VALUE.
            ch = ch < 0 ? ('0' - ch) : ('0' + ch);

            cvtBuffer[--index] = (char)ch;
            i /= 10l;
        }
        while(0l != i);

        if (length <= 0 || length >= 20)
        {
            // The given length is not valid, so do not pad to that length.
            // NOTE: The length value may be >= 20 because 20 chars don't
            // fit into the conversion buffer. In such a case, length is
            // ignored.
        }
        else
        {
            if (forceNeg)
            {
                // If the value is negative, decrement length to account for the '-' sign.
                // That sign will be added in later.
                --length;
            }

            // 20 - index is the count of chars filled so far. For 42 with length 4, index stops at
            // 18, so two padding chars give 0042. For -7 with length 4, it pads to 007, then
            // becomes -007.
            while (length > (20 - index))
            {
                cvtBuffer[--index] = padding;
            }
        }

        if (forceNeg)
        {
            cvtBuffer[--index] = '-';
        }

        // Slots before index still hold the zero char, which trim strips, leaving only the
        // formatted text.
        return new String(cvtBuffer).trim();
    }

     public static Object idcVersionInfo(Object pObj)
     {
          return "releaseInfo=dev,releaseRevision=$Rev: 93060 $";
     }
}
