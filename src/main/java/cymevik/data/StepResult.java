/*
 * Carries the outcome of one conversion step: a result code, a localizable message, the output
 * extension, format and file path, an optional cause, extra data for later steps, and accumulated
 * log entries. A new result starts at code -99 with a no-results message. It is then filled by
 * setResults, by reading an external step's result file, or by copying from another StepResult.
 * The force and timeout methods set negative codes (-3 failure, -2 hand over to the next step, -1
 * timeout), store a cause and append the message to the log. setResults and the external-file
 * reader also keep the main values in m_results under the same keys.
 */
package cymevik.data;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;

/**
 * This class stores the results from a ConversionStep.
 */
public class StepResult
{
	/**
	 * Name of the corresponding step.
	 */
	protected String		m_stepName;

	/**
	 * An encoded (localizable) message.
	 */
	protected String		m_resultMsg = null;

	/**
	 * The extension after the step.
	 */
	protected String		m_resultExtension = null;

	/**
	 * The Format after the step.
	 */
	protected String		m_resultFormat = null;

	/**
	 * Full path to the result document.
	 */
	protected String		m_resultFile = null;

	/**
	 * The result code of the step (e.g. -3 for a forced failure)
	 */
	protected int             m_resultCode;

	/**
	 * The exception that we may be throwing
	 */
	protected Throwable     m_resultThrowable;

	@Deprecated
	public  boolean         m_makePDFFinal = false;

	/**
	 * A localizable log entry to add to the job log (if any).
	 * The code cannot use the resultMsg, because that is
	 *  set differently for success vs. failure.
	 */
	protected String		m_resultLogEntries = null;

	/**
	 * Additional data that can be shared with other steps.
	 */
	protected String		m_additionalData = null;

	/**
	 * The binder that will hold all of the result data
	 */
	protected DataBinder	m_results = null;

	/**
	 * Is this a "subset" of the main conversion step or is this the main conversion step.
	 */
	protected boolean	m_isSecondaryNativeStep = false;


	/**
	 * The result defaults to a "no results" error until a step sets its results.
	 */
	public StepResult(String sname)
	{
		// name of the step
		m_stepName = sname;
		// -99 stays in place if no later call sets a code, for example when the external result
		// file lacks ErrorStatusCode.
		m_resultCode = -99;
		m_resultThrowable = null;
		// Assume the worst, then handle exceptions appropriately
		m_resultMsg = LocaleUtils.encodeMessage("csStepClassNoResultsError2", null, sname);

		// create the Result Binder
		m_results = new DataBinder();
	}

	/**
	 * Given the name of the result file (and the path to it) pull out the 
	 * information that we care about.
	 */
	public void setResultsFromExternalStep(String dir, String file)
			throws Exception
	{
		BufferedReader br = FileUtils.openDataReader(dir+file);
		try
		{
			// The whole file is loaded into m_results before any field is read, so the binder keeps
			// every key the file held, not only the ones copied below.
			m_results.receive(br);
		}
		finally
		{
			br.close();
		}

		try
		{
			// A missing key makes get throw DataException, which ends the block at that point.
			// Fields already assigned keep their new values, the rest keep their old ones, and the
			// error is only traced.
			String errCodeStr = m_results.get("ErrorStatusCode").trim();
			m_resultCode = Integer.parseInt(errCodeStr);
			m_resultMsg = m_results.get("LastErrorDescription").trim();

			m_resultExtension = m_results.get("OutExtension").trim();
			m_resultFormat = m_results.get("OutFormat").trim();
			m_resultFile = m_results.get("ResultFilePath").trim();
			m_additionalData = m_results.getAllowMissing("AdditionalData");
			// An empty AdditionalData is turned into null, so callers only need a null check.
			if(m_additionalData != null)
			{
				if(m_additionalData.length() == 0)
				{
					m_additionalData = null;
				}
				else
				{
					m_additionalData = m_additionalData.trim();
				}
			}
		}
		catch(DataException resultReadErr)
		{
			Report.trace(null, null, resultReadErr);
		}
	}

	/**
	 * Set the result data if we have it.
	 */
	public void setResults(String resultMsg, String resultExtension, String resultFormat, String resultFile, 
					int					   resultCode, String addtionalData)
	{
		// A null or empty message becomes the success key, so a step set through here always has a
		// message.
		if(resultMsg == null || resultMsg.length() == 0)
		{
			resultMsg = "!csStepSuccess";
		}
		m_resultMsg = resultMsg;
		m_resultExtension = resultExtension;
		m_resultFormat = resultFormat;
		m_resultFile = resultFile;
		m_resultCode = resultCode;
		m_additionalData	  = addtionalData;

		// Mirrors the values into m_results under the same keys setResultsFromExternalStep reads.
		// Additional data is not written to the binder.
		m_results.putLocal("ErrorStatusCode", Integer.toString(m_resultCode));
		m_results.putLocal("LastErrorDescription", m_resultMsg);
		m_results.putLocal("OutExtension", m_resultExtension);
		m_results.putLocal("OutFormat", m_resultFormat);
		m_results.putLocal("ResultFilePath", m_resultFile);
	}

	/**
	 * Allows subsequent steps to override the error code.
	 * @param errCode	The new error code
	 */
	public void setErrorCode(int errCode)
	{
		// Only the field changes; the ErrorStatusCode value in m_results keeps what was stored
		// there before.
		m_resultCode = errCode;
	}

	/**
	 * Allows subsequent steps to override the result path.
	 * @param newPath	The new path
	 */
	public void setResultPath(String newPath)
	{
		// The ResultFilePath entry in m_results is not updated.
		m_resultFile = newPath;
	}

	/**
	 * @param sr A step object to pull the results from
	 * @param msg The message
	 */
	public void setResultsFromStep(StepResult sr, String msg)
	{
		// copy the results stored in the other step result object
		m_resultCode = sr.getResultCode();
		// Copies only the code, path, extension and format. The throwable, additional data and log
		// entries of this object stay as they were.
		m_resultFile = sr.getResultPath();
		m_resultExtension = sr.getExtension();
		m_resultFormat = sr.getFormat();
		m_resultMsg = msg;
	}

	/**
	 * Is this a sub step of the main convert step....
	 * @param isSecondaryNativeStep
	 */
	public void setIsSecondaryNativeStep(boolean isSecondaryNativeStep)
	{
		m_isSecondaryNativeStep = isSecondaryNativeStep;
	}

	/**
	 * Shallow copy the data.
	 */
	public void copyResults(StepResult newCopy)
	{
		// Copies from this object into newCopy. The step name, binder, log entries and
		// secondary-step flag are not copied.
		newCopy.m_resultMsg = this.m_resultMsg;
		newCopy.m_resultExtension = this.m_resultExtension;
		newCopy.m_resultFormat = this.m_resultFormat;
		newCopy.m_resultFile = this.m_resultFile;
		newCopy.m_resultCode = this.m_resultCode;
		newCopy.m_resultThrowable = this.m_resultThrowable;
		newCopy.m_additionalData = this.m_additionalData;
	}

	/**
	 * Force a conversion failure with the passed error string.
	 */
	@Deprecated
	public void forceFailure(String strCode)
	{
		Throwable t = new Throwable();
		forceFailure(strCode, t);
	}
	/**
	 * Force a conversion failure with the passed error string and throwable
	 */
	public void forceFailure(String encodedStr, Throwable cause)
	{
		// A null cause is replaced, so a Throwable is always stored from this point on.
		if(cause == null)
		{
			cause = new Throwable();
		}
		m_resultMsg = encodedStr;
		// use an error not in the normal IDC error list.
		m_resultCode = -3;
		m_resultThrowable = cause;
		
		// Not encoded, this appends the msg to the log AS IS.
		appendLog(m_resultMsg);
	}
	/**
	 * Force a conversion failure with the passed error msg and throwable
	 */
	public void forceFailure(IdcMessage errMsg, Throwable cause)
	{
		if(cause == null)
		{
			cause = new Throwable();
		}
		
		// Unlike the String overload, the message is encoded here from the IdcMessage before it is
		// stored and logged.
		m_resultMsg = LocaleUtils.encodeMessage(errMsg);
		
		// use an error not in the normal IDC error list.
		m_resultCode = -3;
		m_resultThrowable = cause;
		
		// Not encoded, this appends the msg to the log AS IS.
		appendLog(m_resultMsg);
	}

	/**
	 * A step has timed out and should be terminated
	 */
	public void timedOut()
	{
		m_resultMsg = "!csStepTimedOutError";
		// use an error not in the normal IDC error list.
		m_resultCode = -1;
		m_resultThrowable = new Throwable();
		
		// Encoded, this appends the msg to the log AS IS.
		appendLog(m_resultMsg);
	}
	/**
	 * Allow a conversion step to define that the result code will be forced to
	 * "our" next step in the processing chain for a given problem that this
	 * conversion step cannot process.
	 */
	@Deprecated
	public void forcePassthru(String strCode)
	{
		Throwable t = new Throwable();
		forcePassthru(strCode, t);
	}
	/**
	 * Allow a conversion step to define that the result code will be forced to
	 * "our" next step in the processing chain for a given problem that this
	 * conversion step cannot process and provide a Throwable
	 */
	public void forcePassthru(String encodedStr, Throwable cause)
	{
		if(cause == null)
		{
			cause = new Throwable();
		}
		m_resultMsg = encodedStr;
		// We do not handle this file
		m_resultCode = -2;
		m_resultThrowable = cause;
		
		// Not encoded, this appends the msg to the log AS IS.
		appendLog(m_resultMsg);
	}
	/**
	 * Allow a conversion step to define that the result code will be forced to
	 * "our" next step in the processing chain for a given problem that this
	 * conversion step cannot process.
	 */
	public void forcePassthru(IdcMessage errMsg, Throwable cause)
	{
		if(cause == null)
		{
			cause = new Throwable();
		}
		m_resultMsg = LocaleUtils.encodeMessage(errMsg);
		
		// We do not handle this file
		m_resultCode = -2;
		m_resultThrowable = cause;
		
		// Not encoded, this appends the msg to the log AS IS.
		appendLog(m_resultMsg);
	}

	// GETTERS
	/**
	 * get the resultCode
	 */
	public int getResultCode()
	{
		return(m_resultCode);
	}
	/**
	 * get the resultFile
	 */
	public String getResultPath()
	{
		return(m_resultFile);
	}
	/**
	 * Get all of the results in the main standard binder
	 */
	public DataBinder getResultsBinder()
	{
		return(m_results);
	}
	/**
	 * get the step name
	 */
	public String getName()
	{
		return(m_stepName);
	}
	/**
	 * get the resultMsg
	 */
	public String getMsg()
	{
		if(m_resultMsg == null)
		{
			// The fallback is stored, so later calls and copies see the same key.
			m_resultMsg = "!csCouldNotConvert";
		}
		return(m_resultMsg);
	}
	/**
	 * get the resultFormat
	 */
	public String getFormat()
	{
		return(m_resultFormat);
	}
	/**
	 * get the resultExtension
	 */
	public String getExtension()
	{
		return(m_resultExtension);
	}
	/**
	 * get the log entries
	 */
	public String getLogEntry()
	{
		return(m_resultLogEntries);
	}
	/**
	 * get isSecondaryNativeStep
	 */
	public boolean getIsSecondaryNativeStep()
	{
		return(m_isSecondaryNativeStep);
	}
	/**
	 * get additionalData
	 */
	public String getAdditionalData()
	{
		return(m_additionalData);
	}
	/**
	 *  When we want to use throw the exception, be sure we do now return null.
	 */
	public Throwable getErrorException()
	{
		if(m_resultThrowable == null)
		{
			// The substitute Throwable is not stored, so each call made without a cause returns a
			// new instance.
			return(new Throwable());
		}
		return(m_resultThrowable);
	}

	/**
	 * append an encoded entry to the log
	 */
	public void appendLog(String encoded)
	{
		if(m_resultLogEntries == null)
		{
			// Each entry ends with the !csLinefeed key. Appending !a then !b gives
			// !a!csLinefeed!b!csLinefeed.
			m_resultLogEntries = encoded +"!csLinefeed";
		}
		else
		{
			m_resultLogEntries = m_resultLogEntries +encoded +"!csLinefeed";
		}
	}
	/**
	 * append a message to the log
	 */
	public void appendLog(IdcMessage msg)
	{
		String encodedEntry = LocaleUtils.encodeMessage(msg);
		appendLog(encodedEntry);
	}

	/**
	 * toString overridden to debug easily
	 */
	@Override
	public String toString()
	{
		return(getName()+": "+getResultCode()+": "+getResultPath());
	}

	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 86450 $";
	}
}
