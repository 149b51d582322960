/*
 * Writes an agent's log entries through the shared Report facility under the agent's name, with
 * initLog registering the log file and header in the agent's log directory. Informational entries
 * are dropped unless verbose mode is on, while errors are always written; AgentData switches the
 * mode. String messages are kept in encoded form: plain text gets a "!$" prefix, and job entries
 * get a job-id prefix line. A small line buffer collects a converter's templog.txt into one
 * encoded block for logResults.
 */
package cymevik.agent;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.server.DirectoryLocator;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class Logger
{
	protected boolean m_isVerbose = false;
	protected AgentData m_agentData;
	protected String m_logName;
	/**
	 * Lines for the block being built; null until resetLogBlock runs, which must come before
	 * buildLogBlock(String).
	 */
	protected Vector m_logLines;
	protected boolean m_isDocDataLogged = false;
	protected final String m_logStartFile = "IdcRefLog.htm";

	public Logger(AgentData agentData)
	{
		m_agentData = agentData;
		m_logName = m_agentData.getAgentName();
	}

	public String getLogDir()
	{
		return(FileUtils.directorySlashes(DirectoryLocator.getLogDirectory(m_logName)));
  }

  public void initLog() throws ServiceException
  {

    String logHeader = "Inbound Refinery for Agent '" + m_logName + "'";
    String logDir = this.getLogDir();
    FileUtils.checkOrCreateDirectory(logDir, 5);
    // Registers the log under the agent name, writing to IdcRefLog.htm in the agent's log
    // directory with the header above.
    Log.setLogInfo(m_logName, logDir, m_logStartFile,
                   "refinery", logHeader);
  }

	public void setLogMode(boolean isVerboseMode)
	{
		m_isVerbose = isVerboseMode;
	}

	public void logResults(String jobId, int errCode, String dataExchangeDir)
	{
		// A negative errCode means failure: errCode -1 is logged at level 2 even in quiet mode,
		// while errCode 0 is logged at level 0 only when verbose.
		if(!m_isVerbose&&errCode>=0) // If we are not in verbose mode and nothing went wrong don't bother logging
		{
			return;
		}

		// 0 = information, 2 = error
		int logLevel = (errCode < 0) ? 2 : 0;
		String logSnipit = getLogSnipit(dataExchangeDir);
		makeLogEntry(jobId, logLevel, logSnipit, null);
	}

	public void logDocDataIfVerbose(String jobId, String docData)
	{
		logInfoIfVerbose(jobId, docData);
		if (m_isVerbose)
		{
			m_isDocDataLogged = true;
		}
	}

	public void logMsg(String jobId, String msg)
	{
		makeLogEntry(jobId, 0, msg, null);
	}

	public void logInfoIfVerbose(String jobId, String msg)
	{
		if (m_isVerbose)
		{
			makeLogEntry(jobId, 0, msg, null);
		}
	}

	public void logMsg(String jobId, IdcMessage msg)
	{
		makeLogEntry(jobId, 0, msg, null);
	}

	public void logInfoIfVerbose(String jobId, IdcMessage msg)
	{
		if (m_isVerbose)
		{
			makeLogEntry(jobId, 0, msg, null);
		}
	}

	@Deprecated
	public void logError(String msg)
	{
		msg = LocaleResources.localizeMessage(msg, null);
		Log.errorEx(msg, m_logName);
	}

	public void logError(String jobId, String msg, Throwable t)
	{
		if (t == null)
		{
			// With no throwable given, a new one is created so the trace records the calling stack
			// and the entry below still carries one.
			t = new Throwable();
			Report.trace(null, "attempted to log error without a throwable", t);
		}

		if (msg == null)
		{
			msg = t.getLocalizedMessage();
			if (msg == null)
			{
				msg = t.toString();
			}
		}

		makeLogEntry(jobId, 2, msg, t);
	}

	public void logError(String msg, Throwable t)
	{
		if (msg == null)
		{
			// This overload fills a null message with the full stack trace text, while the jobId
			// form uses only the throwable's localized message.
			msg = getFullErrorMessage(t);
		}

		makeLogEntry(null, 2, msg, t);
	}
	public String getFullErrorMessage(Throwable t)
	{
		try
		{
			if (t == null)
			{
				// null exception passed in!
				return(LocaleResources.localizeMessage("!csBadError", null));
			}
			String msg = null;
			// The stack trace is printed into an in-memory buffer and appended after the localized
			// error prefix; any failure while building it returns the localized csBadError text
			// instead.
			CharArrayWriter chW = new CharArrayWriter();
			PrintWriter writer = new PrintWriter(chW);
			t.printStackTrace(writer);
			msg = LocaleResources.localizeMessage("!csErrorPrefix", null);
			msg += chW.toString();
			return(msg);
		} catch (Throwable errorProcessingError)
		{
			return(LocaleResources.localizeMessage("!csBadError", null));
		}
	}

	public void resetLogBlock()
	{
		m_logLines = new Vector();
	}

	public void buildLogBlock(String msg)
	{
		// Lines not already starting with '!' get "!$" so the block stays in encoded form; an
		// empty line becomes just "!$".
		if (msg.length() == 0 || msg.charAt(0) != '!')
		{
			msg = "!$" + msg;
		}
		m_logLines.addElement(msg);
	}

	public String buildLogBlock()
	{
		String block = "";
		int sz = m_logLines.size();
		for (int i = 0; i < sz; i++)
		{
			String msg = (String) m_logLines.elementAt(i);
			// Each line is followed by a csLinefeed key, so the lines "a" and "!b" give
			// "!$a!csLinefeed!b!csLinefeed".
			block = block + msg + "!csLinefeed";
		}
		return(block);
	}

	public String localizeIfRequested(String str)
	{
		if ((str != null) && (str.length() > 0))
		{
			char ch = str.charAt(0);
			// Only strings beginning with '!' are treated as encoded and localized; null, empty
			// and plain strings come back unchanged.
			if (ch == '!')
			{
				str = LocaleResources.localizeMessage(str, null);
			}
		}
		return(str);
	}

	protected void makeLogEntry(String jobId, int type, String msg, Throwable t)
	{
		String entry = msg;

		// msg must not be null. Plain text is wrapped as "!$" text with backslashes turned into
		// forward slashes, so "C:\tmp\x" becomes "!$C:/tmp/x"; already encoded messages are left
		// as they are.
		if (!msg.startsWith("!"))
		{
			entry = "!$" + msg.replace('\\', '/');
		}

		if(jobId!=null)
		{
			// The job id goes into an encoded csLogJobIdPrefix message, placed on its own line
			// above the entry.
			String prefix = LocaleUtils.encodeMessage("csLogJobIdPrefix", null, jobId);
			entry = prefix + "!csLinefeed" + entry;
		}

		// 0 = information, 2 = error
		switch (type)
		{
			case 0:
				Report.appInfo(m_logName, "log", entry, t);
				break;
			case 2:
				Report.appError(m_logName, "log", entry, t);
				break;
			// Types other than 0 and 2 write nothing.
			default:
				break;
		}
	}

	protected void makeLogEntry(String jobId, int type, IdcMessage msg, Throwable t)
	{
		IdcMessage entry;

		if(jobId!=null)
		{
			IdcMessage prefix = IdcMessageUtils.lc("csLogJobIdPrefix", new Object[] { jobId });
			// The job id and a line feed go before the first message of msg's chain, as the
			// String overload puts them above the entry.
			entry = msg;
			while (entry.m_prior != null)
			{
				entry = entry.m_prior;
			}
			entry.m_prior = IdcMessageUtils.lc(prefix, "csLinefeed", new Object[] { });
			entry = msg;
		}
		else
		{
			entry = msg;
		}

		// 0 = information, 2 = error
		switch (type)
		{
			case 0:
				Report.appInfo(m_logName, "log", t, entry);
				break;
			case 2:
				Report.appError(m_logName, "log", t, entry);
				break;
			default:
				break;
		}
	}


	/**
	 * @param dir The directory to search for a converter log snipit
	 */
	protected String getLogSnipit(String dir)
	{
		String subLogFileName = "templog.txt";
		String logFile = dir + subLogFileName;
		// dir is joined to the file name directly, so it must end with a separator.
		int isValid = FileUtils.checkFile(logFile, true, false);
		if (isValid != 0)
		{
			return(LocaleResources.localizeMessage("!csLogNativeSubLogMissing", null));
		}
		try
		{
			this.resetLogBlock();
			BufferedReader br = FileUtils.openDataReader(logFile);
			for (String in = br.readLine(); in != null; in = br.readLine())
			{
				this.buildLogBlock(in);
			}
			br.close();
			String nativeLog = this.buildLogBlock();
			return(nativeLog);
		} catch (Exception e)
		{
			// The log file path is appended as an argument of the encoded error message, so the
			// localized text can name the file.
			return(LocaleResources.localizeMessage("!csLogNativeLogProcessingError," + logFile, null));
		}
	}

	/**
	 * @return Version information about this class.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=dev,releaseRevision=$Rev: 96635 $");
	}
}
