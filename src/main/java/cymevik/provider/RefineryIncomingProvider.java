/*
 * Extends the socket listener so that its startup report carries the waiting-for-connection
 * message, with port and process id, followed by the refinery version line. The version line is
 * also logged on its own through Report.info.
 */
package cymevik.provider;

import cymevik.data.RefineryVersionInfo;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.provider.SocketIncomingProvider;

public class RefineryIncomingProvider extends SocketIncomingProvider
{
	public RefineryIncomingProvider()
	{
		super();
	}

	/**
	 * return a startup message that indicates the listening port and the PID
	 * 
	 */
	public String getReportString(String key)
	{
		String msg = null;
		// Only the "startup" key produces text, and every other key returns null. A null key
		// throws here because equals is called on it.
		if (key.equals("startup"))
		{
			String versionLabel = RefineryVersionInfo.getRefineryVersionLabel();
			String level = RefineryVersionInfo.getRefineryVersionLevel();
			String featureMsg = LocaleUtils.encodeMessage(
					"csRefineryFeatureStarted", null, "Refinery", versionLabel,
					level);
			Report.info("startup", featureMsg, null);
			String pidString = getProcessIdString();
			msg = LocaleUtils.encodeMessage("csServerWaitingForConnectionMessage", 
											null, "" + m_serverPort, pidString);
			// The newline keeps the connection message and the version message on separate lines.
			msg = LocaleUtils.appendMessage(msg, "\n");
			msg = LocaleUtils.appendMessage(msg, featureMsg);
		}
		return msg;
	}

	 /**
	  * Returns a fixed release string and ignores the argument.
	  */
	 public static Object idcVersionInfo(Object idcVersion) {
		 return "releaseInfo=dev,releaseRevision=$Rev: 68739 $";
	 }

}
