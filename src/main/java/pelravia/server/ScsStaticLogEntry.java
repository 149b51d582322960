/*
 * Turns one line of a content-tracking log into a map of named fields and then fills in derived
 * fields. The constructor splits the line into fields and works out the database user and whether
 * that user is local. It then splits the url into stem and query, parses the timestamp, replaces
 * spaces in two header fields and parses the query parameters. resolveData runs a second, ordered
 * pass that looks up the document ID, handles web beacons, marks content access, picks a user name
 * and flags valid references. Each step reads fields that earlier steps wrote.
 */
package pelravia.server;

import pelravia.common.ScsLogException;
import pelravia.common.ScsServiceExecutor;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.server.DocumentPathUtils;
import zendatra.shared.SharedObjects;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class ScsStaticLogEntry extends ScsLogEntry
{
	public static final String FIELD_ORIG_URI_STEM	="orig_uri_stem";
	public static final String FIELD_URL 			= "url";
	public static final String FIELD_REMOTEHOST 	= "remotehost";
	/**
	 * Passed in this order to parseFieldsAndGetRemainder as the names of the leading columns; url
	 * and remotehost reuse the FIELD_ constants, so lookups by those constants find the same keys.
	 */
	public static final String[] m_firstFields 		= {"date",
													   "time",
													   "sequence",
													   "c_ip",
													   "cs_username",
													   "cs_method",
													   FIELD_URL,
													   "cs_host",
													   FIELD_REMOTEHOST,
													   "cs_userAgent",
													   "cs_cookie",
													   "cs_referer" };

	// first column is the beacon query parameter, second is the log field it fills.
	private static final String[][] m_beaconSwaps = { {"sct_uriStem", "cs_uriStem"},
													  {"sct_dID", "sc_scs_dID"},
													  {"sct_dDocName", "sc_scs_dDocName"},
													  {"sct_Ext_1", "extField_1"},
													  {"sct_Ext_2", "extField_2"},
													  {"sct_Ext_3", "extField_3"},
													  {"sct_Ext_4", "extField_4"},
													  {"sct_Ext_5", "extField_5"},
													  {"sct_Ext_6", "extField_6"},
													  {"sct_Ext_7", "extField_7"},
													  {"sct_Ext_8", "extField_8"},
													  {"sct_Ext_9", "extField_9"},
													} ;

	public static final String FIELD_REF_TYPE 				= "sc-SCS(Reference)";

	public static final String FIELD_DB_USER 				= "db-user";
	public static final String METHOD_GET 					= "GET";
	public static final String METHOD_POST 					= "POST";


	/**
	 * The date and time fields are joined with no separator before parsing, so the pattern is a
	 * yyyyMMdd date immediately followed by an HH:mm:ss time.
	 */
	private static   SimpleDateFormat m_timeFormatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
	private Date m_timestamp;
	private CombErrorLog m_combErrorLog;
	/**
	 * Stays true when the line has no user, or the user is treated as local; only the two user
	 * checks in the constructor clear it.
	 */
	private boolean m_userIsLocal = true;

	/**
	 * The steps must run in this order: setUriStemAndQuery needs the url field from the split, and
	 * parseQuery reads cs_uriQuery, which setUriStemAndQuery writes. A line whose url starts with
	 * '?' makes the constructor throw ScsLogException.
	 */
	public ScsStaticLogEntry(String inputLine, CombErrorLog combErrorLog) throws ScsLogException
	{
		super(inputLine);
		trace(false, "<constructor>", "Entry with line " + inputLine );
		m_combErrorLog = combErrorLog;

		trace(false, "<constructor>", "Calling parseFields");
		parseFieldsAndGetRemainder(inputLine, m_firstFields);

		trace(false, "<constructor>", "Calling getUser");
		String user = getUser();
		trace(false, "<constructor>", "Got user " + user);
		if (user != null)
		{
			// Set up db-user from the user name.
			putField(FIELD_DB_USER, user);
			// In proxy mode a user is local only if the name carries the proxy prefix; for
			// example, with prefix "px_" the user "px_abc" stays local and db-user becomes "abc",
			// while "abc" is marked external.
			if (SctConfigInfo.getIsProxy())
			{
				String pup = SctConfigInfo.getProxyUserPrefix();
				if ((pup == null) || !user.startsWith(pup))
				{
					// External user who did not come
					// through the Proxy
					m_userIsLocal = false;
				}
				else  // Local user who went through proxy
				{
					// Strip off proxy user prefix
					putField(FIELD_DB_USER, user.substring(pup.length()));
				}
			}
				else if (user.indexOf("/") != -1)
				{
					// Outside proxy mode, any user name containing '/' is treated as not local,
					// and db-user keeps the full name.
					m_userIsLocal = false;
				}
		}

		// Process url; this generates our URI.
		String url = m_fields.getProperty(FIELD_URL);
		trace(false, "<constructor>", "Calling setUriStemAndQuery for url " + url);
		setUriStemAndQuery(url);
		trace(false, "<constructor>", "Called setUriStemAndQuery for url " + url);

		String ts = m_fields.getProperty("time");
		String date = m_fields.getProperty("date");

		// DateFormat.parse with a ParsePosition returns null instead of throwing when the text
		// does not match, so m_timestamp can be null even when both fields are present.
		if ((date != null) && (ts != null))
			m_timestamp = m_timeFormatter.parse(date + ts, new ParsePosition(0));

		// Convert spaces in User-Agent and Cookie strings to '+'.
		convertSpaces("cs_userAgent");
		convertSpaces("cs_cookie");

		trace(false, "<constructor>", "Calling parseQuery");
		// Must come last, because the query parameters it fills (m_queryParms) are read later by
		// checkForBeacon.
		parseQuery();
		trace(false, "<constructor>", "Normal exit");
	}

	public Date getTimestamp()
	{
		return m_timestamp;
	}

	/**
	 * Replaces the sequence value read from the line with the given number, stored as its decimal
	 * string.
	 */
	protected void setDbSequence(int seq)
	{
		m_fields.put("sequence", "" + seq);
	}

	public String getDbUser()
	{
		return getFieldValue(FIELD_DB_USER);
	}

	public boolean isUserLocal()
	{
		return m_userIsLocal;
	}

	public String getSequence()
	{
		return getFieldValue("sequence");
	}

	/**
	 * Trims the value and returns null for a missing field; the two-argument overload below
	 * returns the raw value, untrimmed.
	 */
	public String getFieldValue(String name)
	{
		return (trimIf( m_fields.getProperty(name)) );
	}

	public String getFieldValue(String name, String defaultVal)
	{
		return (m_fields.getProperty(name, defaultVal));
	}

	public void removeField(String name)
	{
		m_fields.remove(name);
	}


	// Easy access to most commonly used log fields.
	public String getUser()
	{
		return getFieldValue("cs_username");
	}

	public String getDate()
	{
		return getFieldValue("date");
	}

	public String getTime()
	{
		return getFieldValue("time");
	}

	public String getMethod()
	{
		return getFieldValue("cs_method");
	}

	public String getClientIP()
	{
		return getFieldValue("c_ip");
	}

	public String getUriStem()
	{
		return getFieldValue("cs_uriStem");
	}

	public String getUriQuery()
	{
		return getFieldValue("cs_uriQuery");
	}

	// Trim leading and trailing whitespace if the value is not null.
	private String trimIf(String val)
	{
		if (val != null)
			return( val.trim() );
		else
			return( val);
	}

	// Stub; will always return true for StaticLog object
	public boolean isUseable()
	{
		return true;
	}

	public String toString()
	{
		return (m_inputLine);
	}

	/**
	 * Parses cs_uriQuery, which is absent when the url has no query or ends in '?'; the parsed
	 * parameters are held in m_queryParms by the superclass.
	 */
	protected void parseQuery()
	{
		trace(false, "parseQuery", "Called to parse " + getUriQuery());
		super.parseQuery( getUriQuery() );
		trace(false, "parseQuery", "Got post parse m_queryParms.size( ) = " + m_queryParms.size());
	}

	/**
	 * The order is required: checkForBeacon reads the sc_scs_dDocName set by findDocId,
	 * findReference reads the sc_scs_dID that either of them may set, and findValidRef needs both
	 * dID and dDocName to be final. findUser reads only user fields.
	 */
	protected void resolveData()
	{
		trace(false, "resolveData", "Entry for sequence " + getSequence());
		// Look up the document for a managed URI.
		findDocId();
		// Determine if this is a web beacon
		checkForBeacon();
		// Decide whether the URL is a reference to one of our documents
		findReference();
		// Resolve the user parameter
		findUser();
		// Check to see if this is a valid reference.
		findValidRef();
	}

	/**
	 * uriString is dereferenced at once, so the url field must be present. Example: "/a/b.htm?x=1"
	 * gives stem "/a/b.htm" and query "x=1"; "/a/b.htm?" gives the stem only, with no cs_uriQuery;
	 * "?x=1" throws.
	 */
	private void setUriStemAndQuery(String uriString) throws ScsLogException
	{
		trace(false, "setUriStemAndQuery", "Called with uriString " + uriString);
		int idx = uriString.indexOf("?");
		if (idx < 0)
		{
			trace(false, "setUriStemAndQuery", "No Query Portion in " + uriString);
			// If the web home is Miredex and the path is "/", or the path is the
			// relative web root, append the default web doc name.
			if (((SctConfigInfo.getWebHomeIsMiredex() && uriString.equals("/")) ||
				(  uriString.equals(SctConfigInfo.getHttpRelWebRoot()))))
			{
				uriString += SctConfigInfo.getDefaultWebDocName();
			}
			putField("cs_uriStem", uriString);
		}
		else if (idx == 0)
		{	// Query delimiter starts the uri; that is invalid so do not parse it as such.
			// throw an exception so that the caller will know about it
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrBadInputLine", null, m_inputLine);
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
		else
		{
			trace(false, "setUriStemAndQuery", "Found Query Portion in " + uriString);
			putField("cs_uriStem", uriString.substring(0, idx));
			trace(false, "setUriStemAndQuery", "FIELD_ORIG_URI_STEM is: " + m_fields.get(FIELD_ORIG_URI_STEM));
			// if we have a query that is not empty, then set it on the URI
			if (idx < uriString.length() - 1)
			{
				putField("cs_uriQuery", uriString.substring(idx + 1));
				trace(false, "setUriStemAndQuery", "FIELD_URI_QUERY is: " + m_fields.get("cs_uriQuery"));
			}
		}
	}

	/**
	 * Leaves sc_scs_dID unset, and returns quietly, for a missing stem, an unmanaged stem, a
	 * directory stem ending in '/', or a path that does not parse. A failed service request is
	 * written to the combined error log, and the entry still goes on with the dDocName it already
	 * stored.
	 */
	private void findDocId()
	{
		trace(false, "findDocId", "Entry for sequence " + getSequence());
		String docId = null;
		String uriStem = getUriStem();
		trace(false, "findDocId", "Found uriStem " + uriStem);
		if ((uriStem == null) || !SctConfigInfo.isManagedScsURI(uriStem) ||
		   uriStem.endsWith("/"))
		{
			// Not a managed URI, or a directory path.
			trace(false, "findDocId", "Entry FAILS Managed URI test");
			return;
		}
		trace(false, "findDocId", "Entry passes Managed URI test");

		// Get the dDocName and dRevLabel from the path for the doc ID retrieval
		// using a DOC_INFO_BY_NAME/REV.
		Properties docProps = new Properties();
		trace(false, "findDocId", "Calling DocumentPathUtils.parseDocInfoFromInternalPath( ) with " +
			"uriStem = " + uriStem);
		// Fills docProps with dDocName and, when the path carries a revision, dRevLabel; the same
		// Properties object is then sent as the service request.
		if (!DocumentPathUtils.parseDocInfoFromInternalPath(uriStem, docProps))
		{
			// Not recognizable as a valid managed path format.
			trace(false, "findDocId", "parseDocInfoFromInternalPath returns FALSE - giving up");
			return;
		}

		String dDocName = docProps.getProperty("dDocName");
		if (dDocName == null)
		{
			trace(false, "findDocId", "docProps.getProperty( ) returned NULL " + 
				"dDocName - giving up");
			return;
		}
		trace(false, "findDocId", "DocumentPathUtils returned dDocName = " +
			"" + dDocName);
		putField("sc_scs_dDocName", dDocName);

		// Now use this info to ask for the more detailed info
		if (docProps.getProperty("dRevLabel") == null)
		{
			docProps.put("IdcService", "DOC_INFO_BY_NAME");
		}
		else
		{
			docProps.put("IdcService", "DOC_INFO_SIMPLE_BYREV");
		}

		DataBinder binder = null;
		try
		{
			trace(false, "findDocId", "Trying for " + "DOC_INFO_BY_NAME with dDocName = " +
				"" + docProps.getProperty("dDocName"));
			binder = ScsServiceExecutor.sendRequestCheckStatus(docProps);
		}
		catch (ScsLogException ex)
		{
			trace(false, "findDocId", "Got a ScsLogException trying for " +
				"DOC_INFO_BY_NAME with dDocName = " + 
				"" + docProps.getProperty("dDocName"));
			// No content found - log it and move on
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrNoDocID", null, uriStem, ex.getMessage());

			LocaleResources.localizeMessage(errMsg, null);
			m_combErrorLog.logError(LocaleResources.localizeMessage(errMsg, null));
		}

		if (binder != null)
		{
			docId = binder.getLocalData().getProperty("dID");
			trace(false, "findDocId", "Found dID " + docId + " for uriStem = " + 
				uriStem);
		}

		if (docId != null)
		{
			trace(false, "findDocId", "Found dID " + docId + " for uriStem = " + uriStem);
			putField("sc_scs_dID", docId);
		}
	}

	/**
	 * Acts only when the line has query parameters and its dDocName matches an entry in the
	 * comma-separated SctWebBeaconIDList. Entries are trimmed and compared without regard to case,
	 * so a list "x1, X2" matches dDocName "x2".
	 */
	private void checkForBeacon()
	{
		trace(false, "checkForBeacon", "Entry for sequence " + getSequence());
		if (m_queryParms.size() == 0)
		{
			trace(false, "checkForBeacon", "No m_queryParms found");
			return;
		}

		String bcn_dDocName = getFieldValue("sc_scs_dDocName");
		trace(false, "checkForBeacon", "Got bcn_dDocName " + bcn_dDocName);
		// Not set for URLs that are not managed documents.
		String beaconIDs = SharedObjects.getEnvironmentValue("SctWebBeaconIDList");
		trace(false, "checkForBeacon", "Got beaconIDs " + beaconIDs);
		if ((beaconIDs != null) && (beaconIDs.length() > 0))
		{
			String[] bIds = beaconIDs.split(",");
			for (int idIdx = 0; idIdx < bIds.length; idIdx++)
			{
				if ((bcn_dDocName != null) && bcn_dDocName.equalsIgnoreCase(bIds[idIdx].trim()))
				{
					trace(false, "checkForBeacon", "Found known beacon " + bcn_dDocName);
					// The beacon's own document is not the content being tracked: its stem and IDs
					// are cleared, its name is kept in extField_10, and the sct_* query parameters
					// supply the real stem, IDs and extension fields.
					removeField("cs_uriStem");
					removeField("sc_scs_dID");
					removeField("sc_scs_dDocName");
					putField("extField_10", bcn_dDocName);

					for (int keyIdx = 0; keyIdx < m_beaconSwaps.length; keyIdx++)
					{
						String val = m_queryParms.getProperty(m_beaconSwaps[keyIdx][0]);
						if ((val != null) && (val.length() > 0))
						{
							putField(m_beaconSwaps[keyIdx][1], val);
							trace(false, "checkForBeacon", "Saved value " + val + 
								" for field " + m_beaconSwaps[keyIdx][1]);
						}
					}
					// Now can we find the dID/dDocName?
					String dID = getFieldValue("sc_scs_dID");
					String dDocName = getFieldValue("sc_scs_dDocName");
					// If the query did not supply both IDs, findDocId runs again on the swapped-in
					// cs_uriStem; if no sct_uriStem was passed, the stem is null and the lookup
					// returns at once.
					if ((dID == null) || (dDocName == null))
						findDocId();
				}
			}
		}
	}

	private void findReference()
	{
		String dID = getFieldValue("sc_scs_dID");
		// Only entries that got a non-empty dID, from the path or from beacon parameters, are
		// marked as web content access.
		if ((dID != null) && (dID.length() > 0))
		{
			putField("sc_scs_reference", "web");
			putField("sc_scs_eventType", "Content Access");
		}
	}

	// Resolve comp_username from the first non-empty of four user sources:
	// comp_username
	// cs_username
	// sc_scs_inetUser
	// sc_scs_authUser
	private void findUser()
	{
		// An existing comp_username always wins and is left unchanged; later sources are tried
		// only while every earlier one is missing or empty after trimming.
		String user = getFieldValue("comp_username");
		if ((user != null) && (user.length() > 0))
		{
			trace(false, "findUser", "Found user name " + user + " in " + "comp_username");
			return;
		}
		user = getFieldValue("cs_username");
		if ((user != null) && (user.length() > 0))
		{
			trace(false, "findUser", "Found user name " + user + " in " + "cs_username");
			putField("comp_username", user);
			return;
		}
		user = getFieldValue("sc_scs_inetUser");
		if ((user != null) && (user.length() > 0))
		{
			trace(false, "findUser", "Found user name " + user + " in " + "sc_scs_inetUser");
			putField("comp_username", user);
			return;
		}
		user = getFieldValue("sc_scs_authUser");
		if ((user != null) && (user.length() > 0))
		{
			trace(false, "findUser", "Found user name " + user + " in " + "sc_scs_authUser");
			putField("comp_username", user);
			return;
		}
	}

	//Determine if this reference is valid - if so set comp_validRef
	//to a value of 1
	private void findValidRef()
	{

		trace(false, "findValidRef", "Checking valid reference for Sequence " + getSequence());

		// A non-empty prompt-login or access-denied marker rules the entry out, even if it has a
		// dID and dDocName.
		String ipl = getFieldValue("sc_scs_isPrompt");
		trace(false, "findValidRef", "Found ipl = " + ipl);
		if ((ipl != null) && (ipl.length() > 0))
		{
			trace(false, "findValidRef", "Found ispromptlogin set - not a valid reference");
			return;
		}

		String ad = getFieldValue("sc_scs_isAccessDenied");
		trace(false, "findValidRef", "Found ad = " + ad);
		if ((ad != null) && (ad.length() > 0))
		{
			trace(false, "findValidRef", "Found isaccessdenied set - not a valid reference");
			return;
		}

		// Now check for dID and dDocName
		String dID = getFieldValue("sc_scs_dID");
		String dDocName = getFieldValue("sc_scs_dDocName");
		trace(false, "findValidRef", "Found dDocName = " + dDocName + "; dID = " + dID);
		if ((dID == null) || (dID.length() == 0) ||
				 (dDocName == null) || (dDocName.length() == 0))
		{
			trace(false, "findValidRef", "No dID/dDocName for this URL");
			return;
		}

		// Made it here, so must be a valid reference
		trace(false, "findValidRef", "URL passed all validity tests - Setting comp_validRef = 1");
		// comp_validRef is set only here; an entry that is not valid gets no comp_validRef field
		// at all, rather than a zero.
		putField("comp_validRef", "1");
	}





	// Append the extension of the original URL, without any anchor
	// or query, to the replacement.
	private String convertToVaultFile(String original, String replacement)
	{
		String ext = "";
		int idx = original.lastIndexOf(".");
		if (idx >= 0)
		{
			ext = original.substring(idx);
		}
		String[] seps = { "#", "?" };
		for (int i = 0, length = seps.length; i < length; i++)
		{
			int j = ext.indexOf(seps[i]);
			if (j >= 0)
				ext = ext.substring(0, j);
		}
		return ((replacement) + ext);
	}

	/**
	 * Replaces every space with '+' in place; a missing or empty field is left alone, for example
	 * "a b c" becomes "a+b+c".
	 */
	private void convertSpaces(String key)
	{
		String val = m_fields.getProperty(key);
		if (val != null)
		{
			if (val.length() != 0)
			{
				StringBuffer newVal = new StringBuffer(val);
				for (int idx = 0; idx < newVal.length(); idx++)
				{
					if (newVal.charAt(idx) == ' ')
						newVal.setCharAt(idx, '+');

				}
				putField(key, newVal.toString());
			}
		}
	}


	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}

	protected void trace(boolean force, String caller, String msg)
	{
		// getClass() is used, so a subclass shows its own class name in the trace output.
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("pelravia", fullMsg, null);
		// Every message goes to the pelravia trace section; force also echoes it to standard
		// output.
		if (force == true)
			System.out.println(fullMsg);
	}

	protected void trace(String caller, String msg)
	{
		trace(false, caller, msg);
	}

	/**
	 * Writes every field and its value to the trace, in Properties enumeration order, which is not
	 * stable.
	 */
	protected void dumpProps()
	{
		trace(false, "dumpProps", "Function entry");
		for (Enumeration keys = m_fields.keys(); keys.hasMoreElements();)
		{
			String k = (String) keys.nextElement();
			String v = m_fields.getProperty(k);
			trace(false, "dumpProps", "For key " + k + " have value " + v);
		}
		trace(false, "dumpProps", "Normal exit");
	}
}
