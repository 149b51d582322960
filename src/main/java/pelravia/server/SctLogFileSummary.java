/*
 * Holds running figures for a batch of log files: their names, the total bytes to read, and the
 * bytes read so far. Code in the same package updates these fields directly.
 */
package pelravia.server;

import java.util.Vector;

/**
 * Encapsulates summary information about log files.
 */
public class SctLogFileSummary {
    
    // List of files:
    Vector<String> m_filesList = new Vector<String>();
    // Total bytes to read:
    long m_totalBytesToRead = 0L;
    // Count of bytes read so far:
    long m_totalReadSoFar = 0L;

    /**
     * Returns the live list, not a copy, so changes made through it affect this summary.
     */
    protected Vector getList( ) {
        return m_filesList;
    }

    /**
     * Returns the version information including the current build information.
     *
     * @param dUnused - Unused parameter
     * @return String describing the release and revision
     */
    public static Object idcVersionInfo(Object dUnused) {
        return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
    }
}
