/*
 * Collects optional debugging output for Content Tracker in static, process-wide state. log()
 * configures the facility on first use through initIf() from the SctDebugLogEnabled and
 * SctDebugLogFilePath settings, then sends each message to the console, to an appended log file,
 * or to both. Named counters and timers build up in two Hashtables that init() creates and reset()
 * replaces. bump, addTo, startTimer and stopTimer only record once initialization has set
 * m_enabled, and dumpCounters prints what they gathered. Every public recording entry checks
 * m_enabled first, so with the facility disabled these calls return at once.
 */
package pelravia.server;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Debugging Utility for Content Tracker
 * <p>
 * This class implements a developers' tool to aid in debugging.  By default,
 * the debug logger is disabled.
 * <p>
 * It provides a means to collect information on object usage, timing, etc.
 * and allows it to be written to the console or to a log file.
 * <p>
 * To enable the debugging log facility, you must add two configuration
 * parameters, the SctDebugLogEnabled flag, and the SctDebugLogFilePath:
 * <pre>
 *
 *    SctDebugLogEnabled=true
 *    SctDebugLogFilePath=C:\temp\SCT_DEBUG_TRACE.log
 * </pre>
 * Note: The log file path specified is an example, you may use any path that
 * is accessible from within IDC.  The default path is built from the
 * SctReductionLogDir configuration value.
 */
public class SctDebug {

    // Determines if the debugging logging is enabled:
    static public boolean m_enabled = false;

    // Used internally to reset the debugging state:
    static public boolean m_initialized = false;

    // Public boolean flag instructs logging methods to write to the console
    static public boolean m_doConLog = false;

    // Public boolean flag instructs logging methods to write to the log file
    static public boolean m_doFileLog = false;

    // File writer for the debugging logging output:
    static public FileWriter m_fileLog = null;

    // Path to file containing debug output:
    static public String m_logFilePath;

    // Storage for simple counters defined by calling program:
    static public Hashtable<String, DEBUG_COUNTER> m_counters;

    // Storage for timer definitions:
    static public Hashtable<String, DEBUG_COUNTER> m_timers;

    // Debug counter/timer entity:
    static private class DEBUG_COUNTER {
        /**
         * For counters, m_total is the sum of the amounts added and m_refs is the number of
         * additions. For timers, m_total is elapsed milliseconds, m_refs counts completed
         * start/stop cycles and m_zeroCount counts cycles that measured 0 ms.
         */
        public String m_name = "";
        public long m_total = 0L;
        public long m_refs = 0L;
        /**
         * A value of -1 means the timer is idle; any other value is the currentTimeMillis of a
         * pending start.
         */
        public long m_startTime = -1L;
        public long m_zeroCount = 0L;

        public DEBUG_COUNTER(String name) {
            m_name = name;
        }
    };

    // Separator used between lines of a text file to avoid binary characters:
    static public final String EOL = "\r\n";

    // Time format  YYYY-MM-DD:HH24:MI:SS.mmm
    static public DateFormat m_timeFormat =
            new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS");

    /**
     * Initializes the debugging facility with sensible defaults.
     */
    public static void init() {
        // Passing null makes init build the path from SctReductionLogDir, and console logging is
        // switched on.
        init(null, true);
    }

    /**
     * Initializes the debugging facility.
     *
     * @param doConLog Boolean flag indicates if console logging should be used.
     */
    public static void init(boolean doConLog) {
        init(null, doConLog);
    }

    /**
     * Initializes the debugging facility.
     *
     * @param filePath String containing a file path for file logging.
     */
    public static void init(String filePath) {
        // Console logging is off here, so messages reach only the file. This is the form initIf
        // uses.
        init(filePath, false);
    }

    /**
     * Initializes the debugging facility.
     * <p>
     * This method prepares the debug functions for use by establishing the
     * counters used and the various logging flags.
     *
     * @param filePath String containing the file path for the SCT debug log.
     * @param doConLog Boolean flag indicates if console logging should be used.
     */
    public static void init(String filePath, boolean doConLog) {
        // Unforced traces build their text but print nothing; only the trace(true, ...) calls in
        // the catch blocks reach the console.
        trace(false, "init", "Function entry with filePath = " + filePath);
        new Properties();
        m_doConLog = doConLog;
        m_logFilePath = filePath;
        // No separator is inserted, so the file name is appended directly to the
        // SctReductionLogDir value; for example, a directory of /var/log/ yields
        // /var/log/SCT_DEBUG_TRACE.log.
        if (m_logFilePath == null) {
            m_logFilePath =
                SctConfigInfo.getConfigVal("SctReductionLogDir")
                    + "SCT_DEBUG_TRACE.log";
        }
        try {
            trace(false, "init", "Opening log  " + m_logFilePath);
            // Create the target directory if it does not exist:
            int lastSlash = m_logFilePath.lastIndexOf("/");
            // Only forward slashes are searched. A path written only with backslashes, like the
            // example in the class comment, skips directory creation and needs its directory to
            // exist already. The directory passed on keeps its trailing slash.
            if (lastSlash != -1) {
                String dir = m_logFilePath.substring(0, lastSlash + 1);
                trace(false, "init", "Creating directory path  " + dir);
                FileUtils.checkOrCreateDirectory(dir, 99);
            }

            // The file is opened in append mode, so earlier output is kept. File logging is
            // flagged on only after the writer exists.
            if (m_fileLog != null) {
                FileWriter oldLog = m_fileLog;
                m_fileLog = null;
                oldLog.close();
            }
            m_fileLog = new FileWriter(m_logFilePath, true);
            m_doFileLog = true;
            trace(false, "init", "Log Opened");
        } catch (IOException ioe_append) {
            trace(true, "init", "Unexpected IOException " + ioe_append +
                " Opening log file " + m_logFilePath);
        } catch (ServiceException se) {
            trace(true, "init", "Unexpected ServiceException " + se +
                    " Opening log file " + m_logFilePath);
        }
        // Fresh tables drop any counters and timers from an earlier run. m_initialized is set
        // last, whether or not the file opened.
        m_counters = new Hashtable<String,DEBUG_COUNTER>();
        m_timers = new Hashtable<String,DEBUG_COUNTER>();
        m_enabled = true;
        m_initialized = true;
    }

    /**
     * Initializes the logger from the configuration if it is not yet
     * initialized.
     */
    public static void initIf() {
        // Runs only once until reset() clears m_initialized; log() calls this for every message.
        if (m_initialized) {
            return;
        }
        // init() always sets m_initialized, so m_enabled becomes true even when the file could not
        // be opened. With console logging off, that case drops log() messages, while counters and
        // timers still record.
        if (SctConfigInfo.getConfigValBool("SctDebugLogEnabled")) {
            String filePath =
                SctConfigInfo.getConfigVal("SctDebugLogFilePath");
            trace(false, "initIf", "Found SctDebugLogFilePath = " + filePath);
            init(filePath);
            m_enabled = m_initialized;
        } else {
            // A disabled configuration still marks initialization as done, so this check is not
            // repeated on every log() call, and m_enabled stays false.
            m_initialized = true;
        }
        if (m_enabled) {
            trace(true, "initIf", "SCT Debug Log Enabled - Writing to " +
                m_logFilePath);
        }
    }

    /**
     * Resets the state of debugging information gathered during initialization.
     */
    public static void reset() {
        // Clearing m_initialized makes the next log() rerun initIf. m_enabled is left as it is, so
        // counters keep recording into the new empty tables.
        if (!m_enabled) {
            return;
        }
        m_initialized = false;
        if (m_fileLog != null) {
            try {
                m_fileLog.flush();
                m_fileLog.close();
                m_fileLog = null;
            } catch (IOException ioe) {
                conLog("SctDebug.reset( )", "Unexpected IOException " + ioe +
                    " closing log file " + m_logFilePath);
            }
        }
        // The tables are replaced even when closing the writer failed, so all gathered figures are
        // discarded on every reset.
        m_counters = new Hashtable<String,DEBUG_COUNTER>();
        m_timers = new Hashtable<String,DEBUG_COUNTER>();
        m_doFileLog = false;
        m_doConLog = false;
    }

    /**
     * Increments the named counter.
     * <p>
     * This function automatically generates the Counter for the given name if
     * it does not currently exist.  It then increments the total by one and
     * increments the reference count by one as well.
     *
     * @param counter Name of counter to bump.
     */
    public static void bump(String counter) {
        if (!m_enabled) {
            return;
        }
        // A bump is addTo with an amount of 1, so total and refs each rise by one.
        addTo(counter, 1L);
    }

    /**
     * Increments the named counter by a specified amount.
     * <p>
     * This function automatically generates the Counter for the given name if
     * it does not currently exist.
     *
     * @param name Name of counter to increment.
     * @param amt Amount to be added to the counter's total.
     */
    public static void addTo(String name, long amt) {
        if (!m_enabled) {
            return;
        }
        // Counters are created on first use. For example, addTo("bytes", 500) followed by
        // addTo("bytes", 200) leaves total 700 and refs 2.
        DEBUG_COUNTER ctr = m_counters.get(name);
        if (ctr == null) {
            ctr = new DEBUG_COUNTER(name);
            m_counters.put(name, ctr);
        }
        ctr.m_total += amt;
        ctr.m_refs += 1L;
    }

    /**
     * Starts the named timer.
     * <p>
     * This function automatically generates the Timer for the given name if it
     * does not currently exist.  Use of this function requires a matching call
     * to stopTimer( ) to demark the end of the timing.  The sum of all such
     * timing sets is aggregated in the respective Timer's total attribute.
     *
     * @param name - Instance name of a timed function
     */
    public static void startTimer(String name) {
        if (!m_enabled) {
            return;
        }
        DEBUG_COUNTER tmr = m_timers.get(name);
        if (tmr == null) {
            tmr = new DEBUG_COUNTER(name);
            m_timers.put(name, tmr);
        }
        // A second start before the matching stop is reported and ignored, keeping the first start
        // time. Two uses of the same timer name therefore cannot overlap.
        if (tmr.m_startTime != -1) {
            conLog("SctDebug.startTimer( )", "Internal Error - Timer " + name +
                   " already running");
            return;
        }
        tmr.m_startTime = System.currentTimeMillis();
    }

    /**
     * Stops the named timer.
     * <p>
     * This function continues the collection of timing information started by
     * the companion function startTimer( ).  It updates the timer's total
     * attribute by the amount of the timing interval specified.
     *
     * @param name - Instance name of a timed function
     */
    public static void stopTimer(String name) {
        if (!m_enabled) {
            return;
        }
        // The end time is read before the lookup, so the lookup itself is not counted in the
        // interval.
        long endTime = System.currentTimeMillis();
        DEBUG_COUNTER tmr = m_timers.get(name);
        if (tmr == null) {
            conLog("SctDebug.stopTimer( )", "Internal Error - Missing Timer " + name);
            return;
        }        
        // Stopping a timer that is not running is reported and leaves its totals unchanged.
        if (tmr.m_startTime == -1L) {
            conLog("SctDebug.stopTimer( )", "Internal Error - Uninitialized Timer " + name);
            return;
        }
        // For example, a start at 1000 and a stop at 1003 add 3 ms to the total and one cycle.
        // Intervals shorter than the clock's resolution measure 0 and are also tallied in
        // m_zeroCount.
        tmr.m_total += (endTime - tmr.m_startTime);
        if ((endTime - tmr.m_startTime) == 0) {
            tmr.m_zeroCount += 1L;
        }
        tmr.m_refs += 1L;
        // Setting the start time back to -1 marks the timer idle, so the next startTimer is
        // accepted and dumpCounters reports real figures.
        tmr.m_startTime = -1L;
    }    

    /**
     * Writes a message to the console and/or logging facility.
     * <p>
     * The caller parameter provided is considered to be a meaningful name for
     * the calling routine.  For example:
     * <pre>
     * SctDebug.log("myProcessor.processRequest( )", "Something went wrong");
     * </pre>
     *
     * The above call creates a console entry that looks like this:
     * <pre>
     * DEBUG:myProcessor.processRequest( ) - Something went wrong
     * </pre>
     *
     * @param caller Information about the calling routine
     * @param msg Message to be written to console and/or log
     */
    public static void log(String caller, String msg) {
        // The first call triggers initialization from the configuration, so callers need not call
        // init themselves.
        initIf();
        if (!m_enabled) {
            return;
        }
        // Console and file output are independent flags. After initIf, only file output is on,
        // unless init was called directly with console logging.
        if (m_doConLog) {
            conLog(caller, msg);
        }
        if (m_doFileLog) {
            fileLog(caller, msg);
        }
    }

    /**
     * Writes a message to the console output.
     *
     * @param caller Information about the calling routine
     * @param msg Message to be written to console
     */
    public static void conLog(String caller, String msg) {
        writeCon("DEBUG:" + caller + " - " + msg);
    }

    /**
     * Write a message to the console using the System.out.println method.
     * <p>
     * This function provides a way for a central point to alter the console
     * output stream in a single place.
     *
     * @param msg Message to be written to console
     */
    public static void writeCon(String msg) {
        System.out.println(msg);
    }

    /**
     * Writes a message to the log file.
     * <p>
     * Adds the current date and time to the message text before issuing the
     * request to write to the file.
     *
     * @param caller Information about the calling routine
     * @param msg Message to be written to the log
     */
    public static void fileLog(String caller, String msg) {
        // Each line is the timestamp in the yyyy-MM-dd:HH:mm:ss.SSS pattern, then " *** ", the
        // caller and the message.
        String timeStamp;
        synchronized (m_timeFormat) {
            timeStamp = m_timeFormat.format(new Date());
        }
        String r = timeStamp + " *** " + caller + " - " + msg;
        writeLog(r);
    }

    /**
     * Writes a line to the debug log file.
     * <p>
     * This method provides a common point to abstract the implementation of
     * writing lines to the log.
     *
     * @param msg Message to be written to log
     */
    public static void writeLog(String msg) {
        // Nothing is written when no file is open. Flushing after every line keeps the file
        // current if the process stops.
        if (m_fileLog != null) {
            try {
                m_fileLog.write(msg + EOL);
                m_fileLog.flush();
            } catch (IOException ioe) {
                // This trace is unforced, so write failures produce no output.
                trace(false, "SCT_DEBUG.writeLog( )", "Unexpected IOException " +
                    ioe + " writing log file " + m_logFilePath);
            }
        }
    }

    /**
     * Writes same output to the console and log file.
     * <p>
     * Calling this method is equivalent to calling writeCon and writeLog
     * directly, in that order.
     *
     * @param msg - Message to be written to console and log file
     */
    public static void writeConAndLog(String msg) {
        // writeLog checks m_fileLog rather than m_doFileLog, so the file copy is written whenever
        // a writer is open.
        writeCon(msg);
        writeLog(msg);
    }

    /**
     * Writes all counters and timers to the console and, if open, to the log.
     */
    public static void dumpCounters() {
        if (!m_enabled) {
            return;
        }
        dumpCounters(false, null);
    }

    /**
     * Writes all counters and timers to the console and, if open, to the log.
     *
     * @param reset Currently unused
     * @param resetMsg Currently unused
     */
    public static void dumpCounters(boolean reset, String resetMsg) {
        if (!m_enabled) {
            return;
        }
        // Hashtable enumeration order is unspecified, so counters and timers are listed in no
        // particular order.
        Enumeration<String> keys = m_counters.keys();
        if (keys.hasMoreElements()) {
            writeConAndLog("DEBUG - Counter Dump");
        } else {
            writeConAndLog("DEBUG - No Counters");
        }
        while (keys.hasMoreElements()) {
            String k = keys.nextElement( );
            DEBUG_COUNTER dc = m_counters.get(k);
            String c = "    " + dc.m_name + ": total = " + dc.m_total +
                "; refs = " + dc.m_refs;
            writeConAndLog(c);
        }
        writeConAndLog("");
        Enumeration<String> tkeys = m_timers.keys();
        if (tkeys.hasMoreElements()) {
            writeConAndLog("SCT_DEBUGDEBUG - Timer Dump");
        } else {
            writeConAndLog("SCT_DEBUGDEBUG - No Counters");
        }
        while (tkeys.hasMoreElements()) {
            String tk = tkeys.nextElement( );
            DEBUG_COUNTER dc = m_timers.get(tk);
            String t;
            // A timer that is still running is reported as INVALID rather than with a partial
            // total.
            if (dc.m_startTime == -1L) {
                t = "    " + dc.m_name + ": total = " + dc.m_total +
                    "; cycles = " + dc.m_refs + "; zeros = " + dc.m_zeroCount;
            } else {
                t = "    " + dc.m_name + " INVALID";
            }
            writeConAndLog(t);
        }
        writeConAndLog("");
    }

    /**
     * Returns the version information including the current build information.
     *
     * @param dUnused - Unused parameter
     * @return String describing the release and revision
     */
    public static Object idcVersionInfo(Object dUnused) {
        // Returns the same constant string whatever argument is given.
        return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
    }

    /**
     * Writes a debugging message to the console when forced.
     *
     * @param force Setting to force the message to be written
     * @param caller Meaningful name for the calling location
     * @param msg The text associated with the debug message
     */
    protected static void trace(boolean force, String caller, String msg) {
        // The message is always assembled but reaches standard output only when force is true;
        // traces never go to the log file.
        String origin = "SCT_DEBUG." + caller + "( )";
        String fullMsg = origin + " - " + msg;
        if (force) {
            System.out.println(fullMsg);
        }
    }

    /**
     * Traces a debugging message with the force setting cleared.
     *
     * @param caller Meaningful name for the calling location
     * @param msg The text associated with the debug message
     */
    protected static void trace(String caller, String msg) {
        // This form is unforced, so it never prints.
        trace(false, caller, msg);
    }
}
