package linkmanager;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.math.BigDecimal;

/**
 * LinkStatusMonitor tracks the status of link refresh activity. It keeps the
 * processed, row and error totals, builds status messages, and aborts
 * processing based on an absolute error limit or an error percentage
 * threshold. Steps:
 * 
 * <pre>
 *    a. Invoke init(), which reads the thresholds
 *    b. Invoke reset() and set the expected row count
 *    c. Invoke setAction() with the current activity
 *    d. As operations occur, update the totals and call setStatusMessage()
 *    e. Invoke checkAbort() to see if too many errors have occurred.
 *    f. Invoke buildStatusMessage(true) for final reporting.
 * </pre>
 * 
 */
public class LinkStatusMonitor implements ReportProgress {
	/* Items for the computation or tracking of a status */
	public String m_type;
	public String m_action;
	public long m_numErrorsAllowed;
	public long m_processedThreshold;
	public int m_errorPercent;
	public long m_numberRows;
	public long m_totalProcessed;
	public long m_totalErrorCount;
	public String m_cycleId;

	/* Current status message and abort flag */
	protected String m_curStatus = null;
	protected boolean m_isAbort = false;

	/**
	 * Construct a link status monitor, and specify the link processing type.
	 * 
	 * @param type type of link processing
	 */
	public LinkStatusMonitor(String type) {
		m_type = type;
	}

	/**
	 * Initialize the status monitor, reading the error thresholds from the
	 * environment.
	 * 
	 * @param cycleId
	 */
	public void init(String cycleId) {
		m_cycleId = cycleId;

		m_numErrorsAllowed = SharedObjects.getEnvironmentInt("LkRefreshErrorsAllowed", -1);
		m_processedThreshold = SharedObjects.getEnvironmentInt("LkRefreshErrorThreshold", 100);
		m_errorPercent = SharedObjects.getEnvironmentInt("LkRefreshErrorPercent", 10);
	}

	/**
	 * Reset the totals, action, abort flag and status message.
	 * 
	 */
	public void reset() {
		m_numberRows = 0;
		m_totalProcessed = 0;
		m_totalErrorCount = 0;
		m_action = null;
		m_isAbort = false;
		m_curStatus = null;
	}

	/**
	 * Set the activity that this status monitor is reporting.
	 * 
	 * @param action action value
	 */
	public void setAction(String action) {
		m_action = action;
	}

	/**
	 * Set the status message. This is a variable message that is appropriate to
	 * display to a user as a progress message.
	 * 
	 * @param msg message to place in status
	 */
	public void setStatusMessage(String msg) {
		m_curStatus = msg;
	}

	/**
	 * Get the status message.
	 * 
	 * @return current status message
	 */
	public String getStatusMessage() {
		return m_curStatus;
	}

	/**
	 * Return the message to be appropriate for long-term display on a status line.
	 * 
	 * @param isTotal if true, final summary is displayed
	 * @return status to enter into a line
	 */
	public String buildStatusMessage(boolean isTotal) {
		String msg = null;
		if (m_curStatus == null && isTotal == false) {
			msg = "!csLkReady";
		} else {
			Object[] args = new String[4];
			args[0] = "!csLkActivity_" + m_action;
			args[1] = "" + m_totalProcessed;
			args[2] = "" + m_numberRows;
			args[3] = "" + m_totalErrorCount;
			msg = LocaleUtils.encodeMessage("csLkRefreshProgress", m_curStatus, args);
		}
		return msg;
	}

	/**
	 * Set whether refresh operations should be aborted. The flag is checked by
	 * checkAbort().
	 * 
	 * @param isAbort if true, operations abort
	 */
	public void setAbort(boolean isAbort) {
		m_isAbort = isAbort;
	}

	/**
	 * Set the status message from a ReportProgress callback, and trace the
	 * progress when verbose tracing is enabled.
	 * 
	 * @param type type associated with progress
	 * @param msg message to pass through different mechanisms
	 * @param amtDone amount done so far
	 * @param max max amount to do
	 */
	public void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max) {
		m_curStatus = LocaleUtils.encodeMessage(msg, null, "" + amtDone.longValue(), "" + max.longValue());

		if (SystemUtils.m_verbose) {
			Report.trace("linkmanager", "LinkStatusMonitor.reportProgress:" + msg + " amtDone=" + amtDone + " max=" + max, null);
			Report.trace("linkmanager", "LinkStatusMonitor.reportProgress:processed=" + m_totalProcessed + " errors=" + m_totalErrorCount, null);
		}
	}

	/**
	 * Check whether the monitor has been aborted by another operation or when errors
	 * relative to processing occur.
	 * 
	 * @throws ServiceException service exception thrown back to report errors
	 */
	public void checkAbort() throws ServiceException {
		/* Check against fixed error and percent thresholds */
		String msgStub = null;
		if (m_isAbort) {
			msgStub = "csLkAbort";
		}

		if (msgStub == null) {
			if (m_numErrorsAllowed > -1 && m_totalErrorCount > m_numErrorsAllowed) {
				msgStub = "csLkTooManyErrors";
			} else if (m_totalProcessed > m_processedThreshold) {
				long numAllowed = ((m_totalProcessed * m_errorPercent) / 100);
				if (m_totalErrorCount > numAllowed) {
					msgStub = "csLkTooManyErrors2";
				}
			}
		}

		/* Abort the service with an appropriate message */
		if (msgStub != null) {
			String msg = LocaleUtils.encodeMessage(msgStub, null, "!csLkActivity_" + m_action);
			throw new ServiceException(-64, msg);
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
	}
}
