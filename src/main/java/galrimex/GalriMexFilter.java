/*
 * Rewrites request URIs using prefix rules from the shared GalriMexRules table, where each row
 * holds a key prefix, a type and a pattern. doFilter dispatches on the cached "filterParameter".
 * initSubjects registers a users subject callback and loads the map, preProcessRequest rewrites
 * the servlet request URI, beforeFilterAndParseLinks rewrites the local "url", and any other value
 * reloads the map. preProcessRequest picks the longest matching lowercase prefix from a static
 * char-array cache built by createStringPrefixMap. computeNewUrl then fills a fresh binder with
 * query parameters, the suffix and its parts, and expands the pattern through mergeString's small
 * "<!--$...-->" template syntax. The prefix cache is shared by all requests and guarded by
 * class-level synchronization.
 */
package galrimex;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.CalvoNorRequestUtils;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.server.DirectoryLocator;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * GalriMexFilter.java
 * This filter may be used to provide "friendly" URL's to end-users.
 * We can define "mapping" between "friendly" URL to actual URL.
 * This will set the URL as per the mapping rule defined.
 */

public class GalriMexFilter implements FilterImplementor
{
	public static final String PLUGIN_VERSION = "Web URL Map Plugin 7.2.0.4";

	/**
	 * Column names read from each GalriMexRules row.
	 */
	public static final String URL_MAP_KEY = "wumrKey";
	public static final String URL_TYPE_KEY = "wumrType";
	public static final String URL_PATTERN_KEY = "wumrUrlPattern";
	/**
	 * Delimiters of the template syntax parsed by mergeString: value tags, "if" tags and "endif".
	 */
	public static final String OPEN_TAG = "<!--$";
	public static final String CLOSE_TAG = "-->";
	public static final String IF_START = "if ";
	public static final String ENDIF = "endif";
	public static final int MAX_NESTING_LEVEL = 20;

	public GalriMexFilter()
	{
		
	}

	public int doFilter(Workspace ws, DataBinder binder, 
					     ExecutionContext ctxt)
		throws DataException, ServiceException
	{
		// These fields are overwritten on every call; preProcessRequest reads its context from
		// m_cxt, so it depends on this assignment.
		m_workspace = ws;
		m_binder = binder;
		m_cxt = ctxt;

		int result = 0;
		String param = (String)ctxt.getCachedObject("filterParameter");

		if (param.equals("initSubjects"))
		{
			result = initSubjects();
		}
		else if (param.equals("preProcessRequest"))
		{
			result = preProcessRequest();
		}
		else if (param.equals("beforeFilterAndParseLinks"))
		{
			String rawURL = binder.getLocal("url");
			if (rawURL != null)
			{
				// mapURL hands back rawURL unchanged when no rule matches, so the local is then
				// rewritten with the same value.
				String mappedURL = mapURL(rawURL);
				if (mappedURL != null)
				{
					binder.putLocal("url", mappedURL);
				}
			}
		}
		else
		{
			// Any other filter parameter loads the URL map.
			GalriMexUtils.loadGalriMex(binder);
			binder.putLocal("CHECK_PROCESS_URLS_POST_MAP", "1");
			binder.putLocal("PROCESS_ALL_URLS", "1");
		}
		return result;
	}
 
	/**
	 * Splits on '&', then each pair at its first '='. Names are lowercased and values kept as-is.
	 * Pairs with no '=' or with an empty name are dropped, and a later duplicate overwrites an
	 * earlier one. Example: "Id=5&x&A=b=c" gives {id=5, a=b=c}.
	 */
	public static Properties breakApartCgiParameters(String in)
	{	
		if (in == null)
		{
			return null;
		}
		Properties props = new Properties();
		int len = in.length();
		int offset = 0;
		while (offset < len)
		{
			int index = in.indexOf('&', offset);
			int end = (index >= 0) ? index : len;

			//Extract the name value pair for properties parsing.
			String nameValue = in.substring(offset, end);	
			index = nameValue.indexOf('=');
			if (index > 0)
			{
				String name = nameValue.substring(0, index);
				String value = nameValue.substring(index + 1);
				name = name.toLowerCase();
				props.put(name, value);
			}
			offset = end + 1;
		}
		return props;
	}

	/**
	 * Expands "<!--$name-->" with the binder value of the lowercased name. "<!--$if
	 * name-->...<!--$endif-->" keeps its body only when the value converts to true. Example:
	 * "a<!--$if x-->b<!--$endif-->c" gives "abc" when x is 1 and "ac" when x is missing. An
	 * unclosed tag copies the rest of the source verbatim.
	 */
	public static String mergeString(String source, DataBinder binder)
		throws DataException
	{
		if (binder == null)
		{
			return null;
		}
		
		String result = "";
		int offset = 0;
		int sLen = source.length();

		int nestingIfLevel = 0;
		int skipOutputIfLevel = 0;
		String lookupKey = null;

		//Loop through breaking up the string as tags are found.
		while (offset < sLen)
		{
			int index = source.indexOf(OPEN_TAG, offset);
			// nestingIfLevel counts open ifs and skipOutputIfLevel counts the unbroken run of true
			// ones from the outside in; text is emitted only while every open if is true.
			boolean showingOutput = (nestingIfLevel <= skipOutputIfLevel);

			//No tags, finish up.
			if (index < 0)
			{
				if (showingOutput)
				{
					String temp = source.substring(offset);
					result += temp;	
				}
				offset = sLen;
				break;
			}
			
			//Add text before tag to result.
			String temp = source.substring(offset, index);
			if (showingOutput)
			{
				result += temp;
			}

			int start = index + OPEN_TAG.length();
			int end = source.indexOf(CLOSE_TAG, start);

			//If no matching end tag just output rest of string.
			if (end >= 0)
			{
				temp = source.substring(start, end);
				boolean isIf = false;
				boolean isEndif = false;
				if (temp.indexOf(IF_START) == 0)
				{
					isIf = true;
					lookupKey = temp.substring(IF_START.length());
					lookupKey = lookupKey.toLowerCase();
				}
				else if (temp.equals (ENDIF))
				{
					isEndif = true;
				}
				else
				{
					// Lower case the parameter to avoid having //
					// lower upper references in the URL pattern //
					temp = temp.toLowerCase();
					lookupKey = temp;        
				}
				if (isEndif == false)
				{
					// Save time by only getting the value if we 
					// are going to do something with it.
					String val = null;
					if (showingOutput)
					{
						val = binder.getAllowMissing(lookupKey);
					}
					if (isIf == false)
					{
						if (showingOutput && val != null)
						{
							result += val;
						}
					}
					else
					{
						nestingIfLevel++; 
						if (showingOutput)
						{
							// A missing value converts to false, so its body is skipped.
							boolean isIfTrue = StringUtils.convertToBool(val, false);
							if (isIfTrue)
							{
								// This is only reached when all enclosing ifs are true, so a true
								// if nested inside a false one cannot turn output back on.
								skipOutputIfLevel++;
							}
						}
					}
				}
				else 
				{ 
					nestingIfLevel--;
					if (nestingIfLevel < skipOutputIfLevel)
					{
						// Closing a true if lowers the skip level with the nesting level, so text
						// after the endif shows again.
						skipOutputIfLevel = nestingIfLevel;	
					}
				}
				offset = end + CLOSE_TAG.length();
			}
			else
			{
				if (showingOutput)
				{
					result += source.substring(index);
				}
				offset = sLen;
				break;
			}
		}
		return result;
	}

	/**
	 * Maps the request URL to its target using the rule with the
	 * longest matching prefix.
	 */
	public int preProcessRequest() throws DataException, ServiceException
	{
		// The cached prefixes are lowercase and are compared with the lowercased decoded URI after
		// its leading '/' is removed.
		char [][] prefixList = getStringPrefixMap();
		CalvoNorRequestContext reqContext = (CalvoNorRequestContext)
			m_cxt.getCachedObject("CalvoNorRequestContext");
		if (reqContext == null)
		{
			return 0;
		}
		ServletActiveLocalData activeData = reqContext.getActiveData();
		try
		{
			// Fills m_lowerCaseDecodedUri on the active data; an IOException is wrapped in a
			// ServiceException.
			CalvoNorRequestUtils.fixupLowerCaseUri(reqContext, activeData);
		} catch (IOException e)
		{
			throw new ServiceException(e);
		}
		String curDecodedLowerCaseUrl = activeData.m_lowerCaseDecodedUri;
		String curDecodedUrl = activeData.m_decodedUri;

		String suffix = null;
		String prefixFound = null;

		String type = null;
		String pattern = null;

		// Standardize the url and find a matching prefix. //
		if (curDecodedLowerCaseUrl.length() > 0)
		{
			if (curDecodedLowerCaseUrl.charAt(0) == '/')
			{
				curDecodedLowerCaseUrl =
					curDecodedLowerCaseUrl.substring(1);
				// The original-case URI is trimmed in step so that offsets match when the suffix
				// is cut from it.
				curDecodedUrl = curDecodedUrl.substring(1);
			}

			char[] testUrl = curDecodedLowerCaseUrl.toCharArray();
			int urlLength = testUrl.length;

			int listLen = prefixList.length;
			int prefixFoundLength = 0;
			// A prefix matches only when every char is equal and the URL is at least as long, with
			// no '/' required after it. The longest match wins, and ties keep the earlier row. For
			// "docs/a/b", the prefixes "doc" and "docs" both match, and "docs" wins with length 4.
			for (int i = 0; i < listLen; i++)
			{
				boolean isMismatch = false;
				int length = 0;
				char[] p = prefixList[i];
				int prefixLen = p.length;
				for (int j = 0; j < prefixLen; j++)
				{
					if (j >= urlLength)
					{
						isMismatch = true;
						break;
					}
					else if (p[j] != testUrl[j])
					{
						isMismatch = true;
						break;
					}
					++length;
				}
				if (isMismatch == false)
				{
					if (prefixFound == null || length > prefixFoundLength)
					{
						prefixFound = new String(prefixList[i]);
						prefixFoundLength = length;
					}
				}
			}

			// Process the suffix //
			if (prefixFound != null)
			{
				int suffixStartOffset = prefixFoundLength;
				// One '/' after the prefix is skipped, so "docs/a/b" gives the original-case
				// suffix "a/b".
				if (urlLength > prefixFoundLength &&
				    testUrl[suffixStartOffset] == '/')
				{
					suffixStartOffset++;
				}
				suffix = curDecodedUrl.substring(suffixStartOffset);
				if (SystemUtils.m_verbose)
				{
					SystemUtils.trace("galrimex", "Mapping " + new String(curDecodedUrl) + " using prefix " + prefixFound);
				}
			}
			else
			{
				if (SystemUtils.m_verbose)
				{
					String prefixListMsg = "";
					for (int i = 0; i < prefixList.length; i++)
					{
						if (prefixListMsg.length() > 0)
						{
							prefixListMsg += ',';
						}
						prefixListMsg += new String(prefixList[i]);
					}
					SystemUtils.trace("galrimex", "Failed to map url " + new String(curDecodedUrl) + " using any of the prefixes: " + prefixListMsg);
				}
			}
		}

		// Without a matching prefix, or without a rule row whose key equals it ignoring case, the
		// URI is left alone; the method always returns 0.
		if (prefixFound != null)
		{
			// Process the matching url map //
			DataResultSet dt =
				SharedObjects.getTable("GalriMexRules");

			if (dt != null)
			{
				synchronized (GalriMexFilter.class)
				{
				for (dt.first(); dt.isRowPresent(); dt.next())
				{
					String fieldValue = 
						dt.getStringValueByName(URL_MAP_KEY);
					if (fieldValue.equalsIgnoreCase(prefixFound))
					{
						type = dt.getStringValueByName(URL_TYPE_KEY);
						pattern = dt.getStringValueByName(URL_PATTERN_KEY);
						if (SystemUtils.m_verbose)
						{
							String msg = "Mapping url using suffix=";
							msg += suffix;
							msg += " and pattern=";
							msg += pattern;
							Report.trace("galrimex", msg, null);
						}
						// Only the first matching row is applied.
						computeNewUrl(reqContext, suffix, type, pattern);
						break;
					}
				}				
				}
			}
		}
		return 0;
	}

	public static void computeNewUrl(CalvoNorRequestContext reqContext,
		String suffix, String type, String pattern)
		throws DataException, ServiceException
	{
		// The pattern sees only what is put here: query parameters, "parameters", "suffix", the
		// suffixN parts and "cgipath".
		DataBinder binder = new DataBinder();
		ServletActiveLocalData data = reqContext.getActiveData();

		if (data.m_query != null)
		{
			String parameters = data.m_query;
			binder.putLocal("parameters", parameters);
			Properties props = breakApartCgiParameters(parameters);
			// Parameter names are lowercased, matching the lowercased lookup keys in mergeString.
			DataBinder.mergeHashTables(binder.getLocalData(), props);
		}
		binder.putLocal("suffix", suffix);

		// Determine any sub suffixes //
		determineSubSuffixes(binder);

		// Add any special variables //
		binder.putLocal("cgipath", DirectoryLocator.getCgiWebUrl(false));
		SystemUtils.trace("galrimex", "CGIPATH: " + DirectoryLocator.getCgiWebUrl(false));

		String newUrl = mergeString(pattern, binder);
		// A result that is null or shorter than 5 chars fails with csWumErrorComputingNewURL,
		// naming the suffix and pattern.
		if (newUrl != null && newUrl.length() >= 5)
		{
			String webRoot = DirectoryLocator.getWebRoot(false);
			int cgiIndex = newUrl.indexOf(webRoot);
			if (cgiIndex > 0)
			{
				newUrl = newUrl.substring(cgiIndex);
			}
			SystemUtils.trace("galrimex", "Setting uri=" + newUrl);
			reqContext.setRequestUri(newUrl);
		}
		else
		{
			throw new ServiceException(null, new IdcMessage(
				"csWumErrorComputingNewURL", new Object[] { suffix, pattern }));
		}
	}

	/**
	 * Splits the suffix on '/' into suffix0, suffix1, and so on; "a/b/c" gives suffix0=a,
	 * suffix1=b and suffix2=c.
	 */
	protected static void determineSubSuffixes(DataBinder binder)
		throws DataException
	{
		String suffix = binder.get("suffix");
		Vector<String> suffixes = StringUtils.parseArray(suffix, '/', '^');	
		for (int i = 0; i < suffixes.size(); i++)
		{
			binder.putLocal("suffix" + i, suffixes.get(i));
		}
	}

	public Workspace m_workspace = null;
	public DataBinder m_binder = null;
	public ExecutionContext m_cxt = null;

	/**
	 * Lowercased rule keys in table order. Null until the first getStringPrefixMap call, and empty
	 * when there are no rules.
	 */
	public static char[][] m_specialPrefixUrlList = null;

	public static Object m_syncObj = new Object();

	/**
	 * Built lazily. The shared array itself is returned, so callers must not modify it.
	 */
	public synchronized static char[][] getStringPrefixMap()
	{
		if (m_specialPrefixUrlList == null)
		{
			createStringPrefixMap();
		}
		//clone on get may be needed
		return m_specialPrefixUrlList;
	}

	/**
	 * Rebuilds the cache only when the table's keys differ from it, compared row by row: a
	 * different key, more rows than cached, or fewer rows all trigger a rebuild, so row order
	 * matters.
	 */
	public synchronized static void createStringPrefixMap()
	{
		boolean createList = false;
		int i = 0;
		int nrows = 0;

		DataResultSet dt = 
			SharedObjects.getTable("GalriMexRules");

		if (dt == null || dt.getNumRows() == 0)
		{
			// With no table or no rows, the empty list makes preProcessRequest match nothing.
			m_specialPrefixUrlList = new char[0][0];
		}
		else
		{
			String fieldValue = null;
			char[][] newList = null;
			i = 0;

			if (m_specialPrefixUrlList == null)
			{
				createList = true;
			}
			if (createList == false)
			{
				for (dt.first(); dt.isRowPresent(); dt.next())
				{
					fieldValue = 
						dt.getStringValueByName(URL_MAP_KEY);
					if (m_specialPrefixUrlList.length <= i || 
					    !fieldValue.equals(new String(m_specialPrefixUrlList[i])))
					{
						createList = true;
						break;
					}
					i++;
				}
				if (m_specialPrefixUrlList.length > i)
				{
					createList = true;
				}
			}

			if (createList)
			{
				nrows = dt.getNumRows();
				i = 0;
				newList = new char[nrows][];

				for (dt.first(); dt.isRowPresent(); dt.next())
				{
					fieldValue = 
						dt.getStringValueByName(URL_MAP_KEY);
					// Lowercased so that matching against the lowercased URI ignores case.
					fieldValue = fieldValue.toLowerCase();
					char[] p = fieldValue.toCharArray();
					int len = p.length;
					newList[i] = new char[len];
					System.arraycopy(p, 0, newList[i], 0, len);
					i++;
				}
				m_specialPrefixUrlList = newList;
			}
		}
		// nrows stays 0 when no rebuild happened.
		if (SystemUtils.m_verbose)
		{
			IdcStringBuilder msg = new IdcStringBuilder("Loading user cache info, createList=");
			msg.append(createList ? "true" : "false");
			msg.append(" nrows=");
			msg.append(nrows);
			SystemUtils.trace("galrimex", msg.toString());
		}
	}

	public static int initSubjects() throws DataException, ServiceException
	{
		Report.trace("galrimex", "Initializing subject callback", null);
		// The map is loaded only after the callback is registered, using an empty binder.
		SubjectManager.registerCallback("users", 
			new GalriMexUserSubjectCallback());
		GalriMexUtils.loadGalriMex(new DataBinder());
		return 0;
	}

	/*
	 * Used when the CalvoNorRequestContext isn't readily available,
	 * ie. when we get the OriginalUrl before the request context has been
	 * created.
	 */
	public static String mapURL(String rawURL) throws DataException
	{
		// Unlike preProcessRequest, this finds the prefix anywhere in rawURL, case-sensitively,
		// and the first row in table order wins rather than the longest. The suffix starts right
		// after the prefix, and no query parameters are added. Example: "/x/docs/a" with key
		// "docs" gives suffix "/a".
		if (rawURL == null)
		{
			return null;
		}
		DataBinder binder = new DataBinder();
		DataResultSet rules = SharedObjects.getTable("GalriMexRules");
		if (rules != null)
		{
			synchronized (GalriMexFilter.class)
			{
			for (rules.first(); rules.isRowPresent(); rules.next())
			{
				String prefix = rules.getStringValueByName(URL_MAP_KEY);
				int prefixPosition = rawURL.indexOf(prefix);
				if (prefixPosition >= 0)
				{
					int suffixPosition = prefixPosition + prefix.length();
					String suffix = rawURL.substring(suffixPosition);
					rules.getStringValueByName(URL_TYPE_KEY);
					String pattern = rules.getStringValueByName(URL_PATTERN_KEY); 
					if (SystemUtils.m_verbose)
					{
						StringBuffer message = new StringBuffer();
						message.append("In absence of an CalvoNorRequestContext, mapping url using suffix=");
						message.append(suffix);
						message.append(" and pattern=");
						message.append(pattern);
						Report.trace("galrimex", message.toString(), null);
					}
					binder.putLocal("suffix", suffix);
					determineSubSuffixes(binder);
					binder.putLocal("cgipath", DirectoryLocator.getCgiWebUrl(false));
					return mergeString(pattern, binder);
				}
			}
			}
		}
		// Returned unchanged when no rule key occurs in it or the table is missing.
		return rawURL;
	}

    /**
     * Returns a fixed info string and ignores arg.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 118990 $";
    }		
}
