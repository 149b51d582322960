/*
 * Writes audit lines for content-server requests to comma-separated text files, acting as a filter
 * that the server calls once per request phase. The first call reads environment settings into
 * static fields shared by every instance, and later calls return at once when logging is off. The
 * prepare-handle-request phase takes a number from a JVM-wide counter, writes a standard line and
 * stores the number as a header pair on the request's active data. The after-approve-URL and
 * immediate-response phases read that pair back, so their network and security lines carry the
 * same number. Each line is appended to a file named from the log type, the local date and a
 * shortened host name.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.CalvoNorRequestUtils;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class PelraViaRequestFilter implements FilterImplementor
{
	/**
	 * Key of the {key, value} pair added to m_additionalHeaders; getReqSeqNum finds the request
	 * number by matching this key.
	 */
	protected static final String PROP_REQ_SEQ_NUM = "sct_reqnum";
	/**
	 * Returned by getReqSeqNum when no pair carries the key; onImmediateResponsePage then
	 * allocates a fresh number.
	 */
	protected static final String REQ_SEQ_NUM_INVALID = "-1";
	// following JVM global (persistent) variables
	protected static long   m_reqSeqNum     = 0L;
	/**
	 * Guards m_reqSeqNum. Both fields are static, so numbers are unique across all filter
	 * instances in one JVM and start again at 0 when the JVM restarts.
	 */
	protected static Object m_reqSeqNumLock = new Object();
	
	/**
	 * Field names for the standard log, ending with an empty name. Only surveyRequestHeader reads
	 * these arrays; the written columns are fixed in writeStandardLogEntry, which puts date, time
	 * and request number first.
	 */
	protected String[] m_standardLogFields =
	{
		// field name
		"ip",
		"auth-user",
		"internetuser",
		"iswebserverauth",
		"method",
		"url",
		"host",
		"remotehost",
		"user-agent",
		"cookie",
		"referer",
		""
	};
	
	/**
	 * Field names for the security log, in the same order as the columns writeSecurityLogEntry
	 * writes after the request number.
	 */
	protected String[] m_securityLogFields =
	{
		// field name
		"ispromptlogin",
		"isaccessdenied",
		"internetuser",
		"auth-user",
		"internetpassword",
		""
	};
	
	/**
	 * Field names for the network user log; writeNetworkLogEntry also writes a fixed source tag
	 * after the number.
	 */
	protected String[] m_networkLogFields =
	{
		// field name
		"auth-user",
		"roles",
		"accounts",
		""
	};
	
	// following JVM global (persistent) variables
	protected static String m_filterPluginLogDir       = null;
	/**
	 * Set only as the last step of initialisation, so a failed start (for example, a missing log
	 * directory) leaves it false and the next request tries again.
	 */
	protected static boolean m_filterInitComplete      = false;
	/**
	 * Once initialisation is complete and this is false, doFilter returns at once for every
	 * request.
	 */
	protected static boolean m_logEnabled              = false;
	/**
	 * Stays null when SctIgnoreFileTypes is blank; entries are compared with the lowercased
	 * extension, so only lowercase entries can match.
	 */
	protected static Vector  m_ignoreFiletypes         = null;
	/**
	 * Stays null when SctIgnoreDirectories is empty; entries are matched as prefixes of the
	 * lowercased decoded URI.
	 */
	protected static Vector  m_ignoreDirs              = null;
	protected static boolean m_logSecurity             = false;
	protected static boolean m_useGMT                  = false;
	/**
	 * Both formats come from newSharedFormat, because every concurrent request formats with the
	 * same static instances.
	 */
	protected static SimpleDateFormat m_sdfDate        = null;
	protected static SimpleDateFormat m_sdfTime        = null;
	
	public PelraViaRequestFilter( ) { } 	
	
	/**
	 * Dispatches the filter phases onPrepareHandleRequest, onAfterApproveUrl and
	 * onImmediateResponsePage; all other phases are ignored.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		trace(false, "doFilter", "Function Entry ..." );
		// Fast path after initialisation when logging is disabled.
		if (m_filterInitComplete && !m_logEnabled)
		{
			return 0;
		}
		if (!m_filterInitComplete)
		{
			m_logEnabled = SharedObjects.getEnvValueAsBoolean("SctLogEnabled", false);
			trace(false, "doFilter", "Found SctLogEnabled = " + m_logEnabled);
			if (!m_logEnabled)
			{
				return 0;
			}
			String ignFT = SharedObjects.getEnvironmentValue("SctIgnoreFileTypes");
			if (ignFT != null)
			{
				ignFT = ignFT.trim();
			}
			if (ignFT != null && ignFT.length() > 0)
			{
				// Comma-separated list, e.g. "gif, css" gives the entries "gif" and "css".
				m_ignoreFiletypes = StringUtils.parseArrayEx(ignFT, ',', ' ', true);
			}
			String ignDirs = SharedObjects.getEnvironmentValue("SctIgnoreDirectories");
			if (ignDirs != null && ignDirs.length() > 0)
			{
				// Directories are separated by ';' rather than ','.
				m_ignoreDirs = StringUtils.parseArrayEx(ignDirs, ';', ' ', true);
			}
			
			m_filterPluginLogDir = SharedObjects.getEnvironmentValue("SctFilterPluginLogDir");
			// An unset directory throws before m_filterInitComplete is set, so every request fails
			// this way until the setting exists.
			if (m_filterPluginLogDir == null)
			{
				trace(false, "doFilter", "Unable event log directory " + m_filterPluginLogDir);
				String errMsg = LocaleUtils.encodeMessage("csSctErrEventLogDirNotFound",
						null, m_filterPluginLogDir);
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
			// Ensures a trailing separator so writeLogEntry can add the file name directly; e.g.
			// "logs" becomes "logs/".
			if (!m_filterPluginLogDir.endsWith("/") && !m_filterPluginLogDir.endsWith(File.separator))
			{
				m_filterPluginLogDir = m_filterPluginLogDir + "/";
			}
			File f = new File(m_filterPluginLogDir);
			if (!f.exists() || !f.isDirectory())
			{
				trace(false, "doFilter", "Unable event log directory " + m_filterPluginLogDir);
				String errMsg = LocaleUtils.encodeMessage("csSctErrEventLogDirNotFound",
						null, m_filterPluginLogDir);
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
			// SctLogSecurity defaults to true when unset.
			m_logSecurity = SharedObjects.getEnvValueAsBoolean("SctLogSecurity", true);
			m_sdfDate        = newSharedFormat("yyyyMMdd");
			m_sdfTime        = newSharedFormat("HH:mm:ss");
			m_filterInitComplete = true;
		}

		String param = null;
		// The phase name arrives as the cached "filterParameter"; when it is missing or not a
		// String nothing is logged.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if ((paramObj != null) && paramObj instanceof String)
		{
			param = (String) paramObj;
			trace(false, "doFilter", "Got param = " + param);
		}
		else
		{
			return (0);
		}
		if (cxt != null)
		{
			// switch (phase)
			if (param.equals("preProcessRequest"))
			{
				// nothing to do in this phase
			}
			else if (param.equals("prepareHandleRequest"))
			{
				// First logging phase: numbers the request and writes the standard line.
				onPrepareHandleRequest(cxt);
			}
			else if (param.equals("handleRequest"))
			{
				// nothing to do in this phase
			}
			else if (param.equals("afterApproveUrl"))
			{
				// Adds a network line only to requests that were numbered earlier.
				onAfterApproveUrl(cxt);
			}
			else if (param.equals("computeCredentials") || param.equals("computeMappedUserCredentials"))
			{
				// nothing to do in this phase
			}
			else if (param.equals("contentServerResponse"))
			{
				// nothing to do in this phase
			}
			else if (param.equals("immediateResponsePage"))
			{
				// Writes the security line, numbering the request here if no earlier phase did.
				onImmediateResponsePage(cxt);
			}
			else
			{
				trace(false, "doFilter", "Internal Error - Unexpected filter parameter " + param);
			}
		}

		// The return value is 0 on every path that does not throw.
		return (0);
	}
	
	protected void onPrepareHandleRequest(ExecutionContext cxt) throws ServiceException
	{
		trace(false, "onPrepareHandleRequest", "Function entry ..." );
		// Without the request context there is nothing to log, so the phase is skipped.
		CalvoNorRequestContext rctx = (CalvoNorRequestContext) cxt.getCachedObject("CalvoNorRequestContext");
		if (rctx == null)
		{
			trace(false, "onPrepareHandleRequest", "Got NULL CalvoNorRequestContext");
			return;
		}
		trace(false, "onPrepareHandleRequest", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();
		if (sald != null)
		{
			String lcUrl = sald.m_lowerCaseDecodedUri;
			trace(false, "onPrepareHandleRequest", "Got lowerCaseUri = " + lcUrl);
			// Only URLs under the relative web root that also contain "/groups/" are logged.
			if (!(lcUrl.startsWith(DocumentPathBuilder.getRelativeWebRoot())))
			{
				trace(false, "onPrepareHandleRequest", "Url not in weblayout - disregard");
				return;
			}
			else if (lcUrl.indexOf("/groups/") == -1)
			{
				trace(false, "onPrepareHandleRequest", "Url not managed content - disregard");
				return;
			}
			if (m_ignoreDirs != null)
			{
				for (int dirIdx = 0; dirIdx < m_ignoreDirs.size(); dirIdx++)
				{
					String dir = (String) m_ignoreDirs.elementAt(dirIdx);
					if (lcUrl.startsWith(dir))
					{
						trace(false, "onPrepareHandleRequest", "Skipping ignorable directory " + dir);
						return;
					}
				}
			}
			// The extension is taken after the last dot in the whole URL, e.g. ".../report.pdf"
			// gives "pdf".
			int dotLoc = lcUrl.lastIndexOf(".");
			if (dotLoc != -1)
			{
				String ext = lcUrl.substring(dotLoc + 1);
				if (m_ignoreFiletypes != null && m_ignoreFiletypes.contains(ext))
				{
					trace(false, "onPrepareHandleRequest", "Skipping ignorable filetype " + ext);
					return;
				}
			}
			// The number is taken only after every skip check, so skipped requests use no numbers.
			String reqNum = getNextRequestNumber();
			writeStandardLogEntry("onPrepareHandleRequest", reqNum, rctx);
			trace(false, "onPrepareHandleRequest", "Log event written - now brand the request");
			List ah = sald.m_additionalHeaders;
			// The header list may not exist yet; it is created so the pair can be added.
			if (ah == null)
			{
				trace(false, "onPrepareHandleRequest", "ServletActiveLocalData.m_additionalHeaders is NULL - Init to ArrayList");
				sald.m_additionalHeaders = new ArrayList<String[]>();
			}
			// brand the request so that later phases can find its sequence number
			trace(false, "onPrepareHandleRequest", "Add Sequence Number to header");
			// This pair is what getReqSeqNum looks for in later phases of the same request.
			sald.m_additionalHeaders.add(new String[] {PROP_REQ_SEQ_NUM, reqNum});
			trace(false, "onPreProcessRequest", "Request Branded with seqNum = " + reqNum);
		}
		else
		{
			trace(false, "onPrepareHandleRequest", "NULL ServletActiveLocalData");
		}
		trace(false, "onPrepareHandleRequest", "Normal Exit");
	}
	
	protected void onAfterApproveUrl(ExecutionContext cxt) throws ServiceException
	{
		trace(false, "onAfterApproveUrl", "Function entry ..." );
		CalvoNorRequestContext rctx = (CalvoNorRequestContext) cxt.getCachedObject("CalvoNorRequestContext");
		if (rctx == null)
		{
			trace(false, "onAfterApproveUrl", "Got NULL CalvoNorRequestContext");
			return;
		}
		trace(false, "onAfterApproveUrl", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();
		// The network line is written only when the iswebserverauth header is present and not "1".
		String isWebServerAuth = rctx.getRequestHeader("iswebserverauth");
		if ( isWebServerAuth == null || isWebServerAuth.equals("1") )
		{
			return;
		}
		if (sald != null)
		{
			trace(false, "onAfterApproveUrl", "Try for the request number, Yo? ...");
			// Reads the number stored during onPrepareHandleRequest; unnumbered requests get
			// REQ_SEQ_NUM_INVALID.
			String reqNum = getReqSeqNum("onAfterApproveUrl", sald);
			trace(false, "onAfterApproveUrl", "Got request number " + reqNum);
			if (reqNum != REQ_SEQ_NUM_INVALID)
			{
				writeNetworkLogEntry("onAfterApproveUrl", reqNum, rctx);
			}
			else
			{
				trace(false, "onAfterApproveUrl", "Request sequence number missing or invalid");
			}
		}
		else
		{
			trace(false, "onAfterApproveUrl", "NULL ServletActiveLocalData");
		}
		trace(false, "onAfterApproveUrl", "Normal Exit");
	}
	
	protected void onImmediateResponsePage(ExecutionContext cxt) throws ServiceException
	{
		trace(false, "onImmediateResponsePage", "Function entry ..." );
		CalvoNorRequestContext rctx = (CalvoNorRequestContext) cxt.getCachedObject("CalvoNorRequestContext");
		if (rctx == null)
		{
			trace(false, "onImmediateResponsePage", "Got NULL CalvoNorRequestContext");
			return;
		}
		trace(false, "onImmediateResponsePage", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();
		if (sald != null)
		{
			String reqNum = getReqSeqNum("onImmediateResponsePage", sald);
			// A request that was filtered out or never reached the prepare phase has no number; it
			// gets a new one and a standard line, so the security line still has a matching
			// standard line.
			if (reqNum.equals(REQ_SEQ_NUM_INVALID))
			{
				trace(false, "onImmediateResponsePage", "Create NEW request number for combined log entry");
				reqNum = getNextRequestNumber();
				writeStandardLogEntry("onImmediateResponsePage", reqNum, rctx);
			}
			
			// with the sequence number, we also write the security / authorization events ...
			writeSecurityLogEntry("onImmediateResponsePage", reqNum, rctx);
		}
		else
		{
			trace(false, "onImmediateResponsePage", "NULL ServletActiveLocalData");
		}
		trace(false, "onImmediateResponsePage", "Normal Exit");
	}
	
	protected void writeStandardLogEntry(String caller, String reqNum, CalvoNorRequestContext rctx)
	{
		trace(false, "writeStandardLogEntry", "Extract log info ...");
		
		Vector<String> args = new Vector<String>();
		
		trace(false, "writeStandardLogEntry", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();
		
		GregorianCalendar gCal     = new GregorianCalendar();
		// Taken before any GMT shift, so the file is always named by local date even when the line
		// shows GMT.
		String            localDate = m_sdfDate.format(gCal.getTime());
		if (SctConfigInfo.getConfigValBool("SctUseGMT"))
		{
			trace(false, "writeStandardLogEntry", "Compute GMT timestamp for event log");
			Date d = gCal.getTime();
			TimeZone tz = gCal.getTimeZone();
			int gmtOffset = tz.getRawOffset();
			// Adds a flat hour while daylight time is in effect. Example: at a raw offset of +2h
			// in summer, 3h is subtracted, so a local 01:30 is logged as 22:30 on the previous
			// date, while the file keeps today's local date.
			if (tz.inDaylightTime(gCal.getTime()) && tz.useDaylightTime())
			{	// daylight offset is typically 60 * 60 * 1000 = 3600000L
				gmtOffset += (60 * 60 * 1000);
			}
			d.setTime(d.getTime() - gmtOffset);
			gCal.setTime(d);
		}
		String eventDate = m_sdfDate.format(gCal.getTime());
		String eventTime = m_sdfTime.format(gCal.getTime());
		// The remote IP is a request attribute; the other network values come from request
		// headers.
		String remoteip  = (String) rctx.getRequestAttribute("remoteip");
		
		String auth_user  = sald.m_authUser;
		String method     = sald.m_method;
		String url        = sald.m_uri;
		
		String host       = rctx.getRequestHeader("host");
		// the remote host is taken from the remote IP
		String remotehost = remoteip;
		String user_agent = rctx.getRequestHeader("user-agent");
		String cookie     = rctx.getRequestHeader("cookie");
		String referer    = rctx.getRequestHeader("referer");
		
		// Twelve columns: date, time, number, remote IP, user, method, URL, host, remote host,
		// user agent, cookie, referer. A null value is written as "null" by the string
		// concatenation in writeLogEntry.
		args.addElement(eventDate);
		args.addElement(eventTime);
		args.addElement(reqNum);
		args.addElement(remoteip);
		args.addElement(auth_user);
		args.addElement(method);
		args.addElement(url);
		args.addElement(host);
		args.addElement(remotehost);
		args.addElement(user_agent);
		args.addElement(cookie);
		args.addElement(referer);

		writeLogEntry("sctLog-", localDate, host, args);
	}
	
	protected void writeSecurityLogEntry(String caller, String reqNum, CalvoNorRequestContext rctx)
	{
		trace(false, "writeSecurityLogEntry", "Extract log info ...");
		
		Vector<String> args = new Vector<String>();
		
		trace(false, "writeSecurityLogEntry", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();
		
		GregorianCalendar gCal     = new GregorianCalendar();
		// Used only for the file name; security lines carry no timestamp column.
		String            localDate = m_sdfDate.format(gCal.getTime());
		
		// Written as "1" or "0" so it matches the format of isaccessdenied.
		String ispromptlogin  = sald.m_isPromptLogin ? "1" : "0";
		String isaccessdenied = getRequestHeaderTF(rctx, "isaccessdenied");
		
		String internetuser   = rctx.getRequestHeader("internetuser");
		String auth_user      = sald.m_authUser;
		String internetpassword = rctx.getRequestHeader("internetpassword");
		// the password itself is never written to the log
		if (internetpassword != null)
		{
			internetpassword = "********";
		}
		
		// requestNum,  ispromptlogin,  isaccessdenied,  internetuser,  auth-user,  internetpassword
		//          0               1                 2             3            4                 5
		
		args.addElement(reqNum);
		args.addElement(ispromptlogin);
		args.addElement(isaccessdenied);
		args.addElement(internetuser);
		args.addElement(auth_user);
		args.addElement(internetpassword);
		
		// The host header chooses the file, so each host gets its own security log per day.
		String host = rctx.getRequestHeader("host");
		writeLogEntry("sctSecurityLog-", localDate, host, args);
	}
	
	protected void writeNetworkLogEntry(String caller, String reqNum, CalvoNorRequestContext rctx)
	{
		trace(false, "writeNetworkLogEntry", "Extract log info ...");

		Vector<String> args = new Vector<String>();
		
		trace(false, "writeNetworkLogEntry", "Get ServletActiveLocalData ...");
		ServletActiveLocalData sald = rctx.getActiveData();

		GregorianCalendar gCal     = new GregorianCalendar();
		String            localDate = m_sdfDate.format(gCal.getTime());
		
		// Fixed tag naming the phase that produced this line.
		String source    = "afterapproveurl";
		String auth_user = sald.m_authUser;
		// roles and accounts are not yet implemented
		String roles     = "[NYI]";
		String accounts  = "[NYI]";
		
		// requestNum,     source,  auth_user, roles,  accounts
		//          0          1            2      3           4
		
		args.addElement(reqNum);
		args.addElement(source);
		args.addElement(auth_user);
		args.addElement(roles);
		args.addElement(accounts);

		String host = rctx.getRequestHeader("host");
		writeLogEntry("networkUserLog-", localDate, host, args);
	}

	protected void writeLogEntry(String logType, String localDate, String host, Vector<String> args)
	{
		trace(false, "writeLogEntry", "Function entry - called by " + logType);
		// Example: directory "logs/", type "sctLog-" and host "alpha.beta:8080" give
		// "logs/sctLog-" + localDate + "-alpha8080.txt".
		String logPath = m_filterPluginLogDir + logType + localDate + "-" + (conditionHostName(host)) + ".txt";
		String outBuf  = "";
		// Joins the values with commas and no quoting.
		for (int idx = 0; idx < args.size(); idx++)
		{
			String delim = "";
			if (outBuf.length() > 0)
			{
				delim =",";
			}
			outBuf = outBuf + delim + args.elementAt(idx);
		}
		BufferedWriter w = null;
		try
		{
			trace(false, "writeLogEntry", "Writing log entry to filepath " + logPath);
			// Opened in append mode, so each call adds one line and creates the file if it does
			// not exist.
			w = new BufferedWriter( new FileWriter(logPath, true) );
			w.write(outBuf);
			w.newLine();
			w.flush();
			w.close();
		}
		catch (IOException ioe)
		{
			// Write failures are only traced; the request goes on without its log line.
			trace(false, "writeLogEntry", "Unexpected IOException " + ioe);
		}
		catch (Exception ex)
		{
			trace(false, "writeLogEntry", "Unexpected Exception " + ex);
		}
		finally
		{
			// Also closes the writer when write or flush throws before the close in the try block.
			FileUtils.closeObject(w);
		}
	}
	
	/**
	 * Returns the value of the first pair whose key is PROP_REQ_SEQ_NUM, or REQ_SEQ_NUM_INVALID
	 * when the list is null, empty or has no such pair.
	 */
	protected String getReqSeqNum(ServletActiveLocalData rld)
	{
		trace(false, "getReqSeqNum", "Function entry ..." );
		String seqNum = REQ_SEQ_NUM_INVALID;
		List<String[]> addnlHeaders = rld.m_additionalHeaders;
		if (addnlHeaders != null)
		{
			trace(false, "getReqSeqNum", "Found addnlHeaders ..." );
			if (addnlHeaders.size() > 0)
			{
				for (int idx = 0; idx < addnlHeaders.size(); idx++)
				{
					trace(false, "getReqSeqNum", "Get header " + idx );
					String[] vals = addnlHeaders.get(idx);
					trace(false, "getReqSeqNum", "Found header " + idx + "; key = " + vals[0]);
					if (vals[0].equals(PROP_REQ_SEQ_NUM))
					{
						seqNum = vals[1];
						trace(false, "getReqSeqNum", "Found seqNum = " + seqNum);
						break;
					}
				}
			}
			else
			{
				trace(false, "getReqSeqNum", "Additional Headers is EMPTY");
			}
		}
		else
		{
			trace(false, "getReqSeqNum", "Additional Headers is NULL");
		}
		return seqNum;
	}
	
	/**
	 * Same lookup as the one-argument form, but it names the calling phase in its trace messages.
	 */
	protected String getReqSeqNum(String caller, ServletActiveLocalData rld)
	{
		trace(false, "getReqSeqNum[alt]", "Function entry ..." );
		String seqNum = REQ_SEQ_NUM_INVALID;
		List<String[]> addnlHeaders = rld.m_additionalHeaders;
		if (addnlHeaders != null)
		{
			if (addnlHeaders.size() > 0)
			{
				for (int idx = 0; idx < addnlHeaders.size(); idx++)
				{
					String[] vals = addnlHeaders.get(idx);
					if (vals[0].equals(PROP_REQ_SEQ_NUM))
					{
						seqNum = vals[1];
						trace(false, "getReqSeqNum", "Tell caller " + caller + " that we found seqNum = " + seqNum);
						break;
					}
				}
			}
			else
			{
				trace(false, "getReqSeqNum", "Tell caller " + caller + " that Additional Headers is EMPTY");
			}
		}
		else
		{
			trace(false, "getReqSeqNum", "Tell caller " + caller + " that Additional Headers is NULL");
		}
		return seqNum;
	}
	
	protected String getNextRequestNumber()
	{
		String reqNum = REQ_SEQ_NUM_INVALID;
		synchronized (m_reqSeqNumLock)
		{
			// Post-increment under the lock, so the first call returns "0" and no two calls return
			// the same value.
			reqNum = "" + (m_reqSeqNum++);
		}
		return reqNum;
	}
	
	protected String conditionHostName(String rawHost)
	{
		// A null host becomes "", so the file name ends in "-.txt".
		if (rawHost == null)
		{
			rawHost = "";
		}
		String name = rawHost;
		String port = "";
		// Splits at the first colon; the port digits are kept and joined to the name without a
		// separator.
		int colon   = rawHost.indexOf(":");
		if (colon != -1)
		{
			port = rawHost.substring(colon + 1);
			name = rawHost.substring(0, colon);
		}
		// Keeps only the first DNS label. Because name is a prefix of rawHost, the dot index is
		// the same in both strings.
		int firstDot = name.indexOf(".");
		if (firstDot != -1)
		{
			name = rawHost.substring(0, firstDot);
		}
		// Example: "alpha.beta:8080" gives name "alpha" and port "8080", which produces
		// "alpha8080".
		return toFileNameToken(name + port);
	}
	
	/**
	 * Keeps letters, digits, '-' and '_' so the value can only form part of a single file name.
	 */
	private static String toFileNameToken(String value)
	{
		// Output has the same length as the input; e.g. "a/../b" becomes "a____b", so no separator
		// or dot reaches the path.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_')
			{
				sb.append(c);
			}
			else
			{
				sb.append('_');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Creates a date format whose formatting is serialized so it can be shared between threads.
	 */
	private static SimpleDateFormat newSharedFormat(String pattern)
	{
		// Only format(Date, StringBuffer, FieldPosition) is synchronized, which covers the
		// format(Date) calls used here; the shared instances are never used for parsing.
		return new SimpleDateFormat(pattern)
		{
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
			{
				return super.format(date, toAppendTo, pos);
			}
		};
	}
	
	/**
	 * Converts a request header value to "1" if it is a prefix of "true", otherwise "0".
	 */
	protected String getRequestHeaderTF(CalvoNorRequestContext rctx, String key)
	{
		// Examples: "T" or "tr" give "1"; "yes", "1" or "truee" give "0", because the value must
		// be a prefix of "true".
		String val = rctx.getRequestHeader(key);
		if (val == null || val.length() == 0)
		{
			return "0";
		}
		val = val.trim().toLowerCase();
		String t = "true";
		if (t.startsWith(val))
		{
			return "1";
		}
		return "0";
	}
	
	/**
	 * Returns a fixed release descriptor string for the hosting server to read.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 95410 $";
	}
	
	/**
	 * Traces, for each field name including the trailing empty one, the value found by each
	 * lookup; nothing is logged to the audit files.
	 */
	protected void surveyRequestHeader(String caller, String logName,
			CalvoNorRequestContext rctx, String[] logFields)
	{
		trace(false, "surveyRequestHeader", "Function entry - called by " + caller + " for logName " + logName);
		for (int idx = 0; idx < logFields.length; idx++)
		{
			String key = logFields[idx];
			searchForValue(caller, rctx, key);
		}
	}
	
	protected void searchForValue(String caller, CalvoNorRequestContext rctx, String logField)
	{
		trace(false, "searchForValue", "Function entry - called by " + caller + " for field " + logField);
		rctx.getActiveData();
		
		String val_rh = rctx.getRequestHeader(logField);
		trace(false, "searchForValue", "For field " + logField + " CalvoNorRequestContext.getRequestHeader( ) returned " + val_rh);
		
		String val_ra = (String)rctx.getRequestAttribute(logField);
		trace(false, "searchForValue", "For field " + logField + " CalvoNorRequestContext.getRequestAttribute( ) returned " + val_ra);
		
		String val_lp = (String)rctx.getLocalParameter(logField);
		trace(false, "searchForValue", "For field " + logField + " CalvoNorRequestContext.getLocalParameter( ) returned " + val_lp);
		
		// Compares the library's combined lookup with the three direct lookups traced above.
		String val = CalvoNorRequestUtils.searchForValue(rctx, logField);
		trace(false, "searchForValue", "For field " + logField + " CalvoNorRequestUtils.searchForValue( ) returned " + val);
	}

	/**
	 * Every message goes to the "pelravia" trace section; force also prints it to standard output,
	 * though every call in this class passes false.
	 */
	protected void trace(boolean force, String caller, String msg)
	{
		String origin  = this.getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("pelravia", fullMsg, null);
		if (force == true)
		{
			System.out.println(fullMsg);
		}
	}

	/**
	 * Shorthand for a trace that is not forced.
	 */
	protected void trace(String caller, String msg)
	{
		trace(false, caller, msg);
	}
	
}
