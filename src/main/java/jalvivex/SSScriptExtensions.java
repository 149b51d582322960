/*
 * Extends the iDoc script engine with functions and variables for sites, navigation nodes, links,
 * data-file XML and document info. The script engine calls evaluateFunction or evaluateValue with
 * a table entry. The numeric code in that entry selects the case to run. Most cases build a small
 * Properties argument set and pass it to callServiceHandler. That method swaps it in as the
 * binder's LocalData, invokes a named SSServiceHandler action by reflection, reads one result key
 * and then restores the original LocalData. XML includes go through processIncludeXml and
 * evaluateXmlForIdoc. Those methods render embedded script with the service's PageMerger and then
 * put back selected LocalData keys.
 */
package jalvivex;

import zendatra.common.ClassHelper;
import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Vector;

public class SSScriptExtensions extends ScriptExtensionsAdaptor
{
	/**
	 * Each code is also the row index of its function in m_functionTable and
	 * m_functionDefinitionTable, so the value must equal the position. Adding a function needs a
	 * new code, a name and a definition row, all at the same index.
	 */
	static public final int F_SS_RANDOM = 0;
	static public final int F_SS_CHECK_ACCESS_PREPARE_MENU = 1;
	static public final int F_SS_INCLUDE_XML = 2;
	static public final int F_SS_GET_XML_NODE_COUNT = 3;
	static public final int F_SS_IS_NATIVE_DOC = 4;
	static public final int F_SS_GET_WEBSITE_NODE_TYPE = 5;
	static public final int F_SS_GET_CORE_MAJOR_VERSION = 6;
	static public final int F_SS_INC_DYNAMIC_CONVERSION = 7;
	static public final int F_SS_INC_INLINE_DYNAMIC_CONVERSION = 8;
	static public final int F_SS_INC_DYNAMIC_CONVERSION_BY_RULE = 9;
	static public final int F_SS_INC_DYNAMIC_CONVERSION_BY_RULESENGINE = 10;
	static public final int F_SS_SPLIT_STRING = 11;
	static public final int F_SS_GET_WEBSITE_NAME = 12;
	static public final int F_SS_GET_NODE_PROPERTY = 13;
	static public final int F_SS_GET_SITE_PROPERTY = 14;
	static public final int F_SS_GET_FIRST_NODE_ID = 15;
	static public final int F_SS_GET_RELATIVE_NODE_ID = 16;
	static public final int F_SS_LOAD_SITE_NAV_RESULT_SET = 17;
	static public final int F_SS_LOCALIZE_MESSAGE = 18;
	static public final int F_SS_GET_SERVER_RELATIVE_URL = 19;
	static public final int F_SS_GET_SERVER_RELATIVE_PATH = 20;
	static public final int F_SS_GET_URL_PAGE_NAME = 21;
	static public final int F_SS_GET_NODE_LABEL = 22;
	static public final int F_SS_GET_NODE_LABEL_PATH = 23;
	static public final int F_SS_GET_ALL_SITES = 24;
	static public final int F_SS_LINK = 25;
	static public final int F_SS_NODE_LINK = 26;
	static public final int F_SS_WEBLAYOUT_URL = 27;
	static public final int F_SS_RENDITION_URL = 28;
	static public final int F_SS_GET_META_PROPERTY = 29;
	static public final int F_SS_GET_DOCINFO = 30;
	static public final int F_SS_JSON = 31;
	static public final int F_SS_SET_404_RESPONSE = 32;

	/**
	 * Both flags are recomputed from the "jalvivex" trace section at the start of every
	 * evaluateFunction call, so they reflect the trace settings of the current call only.
	 */
	boolean m_trace = false;
	boolean m_verbose = false;

	/**
	 * Shared by every instance and created lazily by the first ssRandom call; later calls reuse
	 * the same generator.
	 */
	static SecureRandom SS_RANDOM_MISER = null;

	public SSScriptExtensions()
	{
		// Variable names pair by position with the rows of m_variableDefinitionTable; for example
		// "SS_SERVER_NAME" is at index 4 and uses row 4.
		m_variableTable = new String[] {
			"HttpWebsitesRoot",
			"HttpRelativeWebsitesRoot",
			"HttpFragmentsRoot",
			"HttpRelativeFragmentsRoot",
			"SS_SERVER_NAME",
			"HttpASPPath",
			"ssServerRelativeSiteRoot"
		};
		// The first column is a case selector for evaluateValue and reuses the function constants
		// only as the numbers 0 to 6. The second column is 0 when the variable yields a string
		// value; any other value makes it a flag that is always false.
		m_variableDefinitionTable = new int[][] {
			{ F_SS_RANDOM, 0 },							// HttpWebsitesRoot
			{ F_SS_CHECK_ACCESS_PREPARE_MENU, 0 },		// HttpRelativeWebsitesRoot
			{ F_SS_INCLUDE_XML, 0 },					// HttpFragmentsRoot
			{ F_SS_GET_XML_NODE_COUNT, 0 },				// HttpRelativeFragmentsRoot
			{ F_SS_IS_NATIVE_DOC, 0 },					// SS_SERVER_NAME
			{ F_SS_GET_WEBSITE_NODE_TYPE, 0 },			// HttpASPPath
			{ F_SS_GET_CORE_MAJOR_VERSION, 0 },			// ssServerRelativeSiteRoot
		};

		m_functionTable = new String[] {
			"ssRandom",
			"ssCheckAccessPrepareMenu",
			"ssIncludeXml",
			"ssGetXmlNodeCount",
			"ssIsNativeDoc",
			"ssGetWebsiteNodeType",
			"ssGetCoreMajorVersion",
			"ssIncDynamicConversion",
			"ssIncInlineDynamicConversion",
			"ssIncDynamicConversionByRule",
			"ssIncDynamicConversionByRulesEngine",
			"ssSplitString",
			"ssGetWebsiteName",
			"ssGetNodeProperty",
			"ssGetSiteProperty",
			"ssGetFirstNodeId",
			"ssGetRelativeNodeId",
			"ssLoadSiteNavResultSet",
			"ssLocalizeMessage",
			"ssGetServerRelativeUrl",
			"ssGetServerRelativePath",
			"ssGetUrlPageName",
			"ssGetNodeLabel",
			"ssGetNodeLabelPath",
			"ssGetAllSites",
			"ssLink",
			"ssNodeLink",
			"ssWeblayoutUrl",
			"ssRenditionUrl",
			"ssGetMetaProperty",
			"ssGetDocInfo",
			"ssJson",
			"ssSet404Response",
		};

		// Columns are: function code, exact argument count (-1 means the count is checked inside
		// the case), type of argument 1, type of argument 2 (0 string, 1 long, -1 not converted),
		// and the return kind given to computeReturnObject. Long results such as ssRandom use 2.
		// ssIsNativeDoc and ssGetDocInfo, which set retval, use 1.
		m_functionDefinitionTable = new int[][] {
			{ F_SS_RANDOM, 0, -1, -1, 2 },
			{ F_SS_CHECK_ACCESS_PREPARE_MENU, 2, 0, 0, 0 },
			{ F_SS_INCLUDE_XML, 2, 0, 0, 0 },
			{ F_SS_GET_XML_NODE_COUNT, 2, 0, 0, 2 },
			{ F_SS_IS_NATIVE_DOC, 1, 0, -1, 1 },
			{ F_SS_GET_WEBSITE_NODE_TYPE, -1, 0, 0, 2 },
			{ F_SS_GET_CORE_MAJOR_VERSION, 0, -1, -1, 2 },
			{ F_SS_INC_DYNAMIC_CONVERSION, -1, 0, 0, 0 },
			{ F_SS_INC_INLINE_DYNAMIC_CONVERSION, -1, 0, -1, 0 },
			{ F_SS_INC_DYNAMIC_CONVERSION_BY_RULE, -1, 0, 0, 0 },
			{ F_SS_INC_DYNAMIC_CONVERSION_BY_RULESENGINE, -1, 0, -1, 0 },
			{ F_SS_SPLIT_STRING, 3, 0, 0, 2 },
			{ F_SS_GET_WEBSITE_NAME, 1, 0, -1, 0 },
			{ F_SS_GET_NODE_PROPERTY, -1, 0, 0, 0 },
			{ F_SS_GET_SITE_PROPERTY, 2, 0, 0, 0 },
			{ F_SS_GET_FIRST_NODE_ID, 1, 0, -1, 0 },
			{ F_SS_GET_RELATIVE_NODE_ID, -1, 0, 0, 0 },
			{ F_SS_LOAD_SITE_NAV_RESULT_SET, 1, 0, -1, 0 },
			{ F_SS_LOCALIZE_MESSAGE, 1, 0, -1, 0 },
			{ F_SS_GET_SERVER_RELATIVE_URL, 2, 0, 0, 0 },
			{ F_SS_GET_SERVER_RELATIVE_PATH, 2, 0, 0, 0 },
			{ F_SS_GET_URL_PAGE_NAME, 2, 0, 0, 0 },
			{ F_SS_GET_NODE_LABEL, 2, 0, 0, 0 },
			{ F_SS_GET_NODE_LABEL_PATH, 2, 0, 0, 0 },
			{ F_SS_GET_ALL_SITES, -1, 0, -1, 0 },
			{ F_SS_LINK, -1, 0, -1, 0 },
			{ F_SS_NODE_LINK, -1, 0, -1, 0 },
			{ F_SS_WEBLAYOUT_URL, -1, 0, -1, 0 },
			{ F_SS_RENDITION_URL, -1, 0, -1, 0 },
			{ F_SS_GET_META_PROPERTY, -1, 0, -1, 0 },
			{ F_SS_GET_DOCINFO, 1, 0, -1, 1 },
			{ F_SS_JSON, 1, 0, -1, 0 },
			{ F_SS_SET_404_RESPONSE, 1, 0, -1, 0 },
		};
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] params, ExecutionContext cxt)
		throws ServiceException
	{
      	// m_entry is the definition row from m_functionDefinitionTable that the engine matched for
      	// this function name.
      	int[] funDef = (int[])info.m_entry;
		String funName = info.m_key;
		// The engine passes one more slot than there are arguments, and the last slot receives the
		// result. For example, ssSplitString(s, d, rs) arrives as a four-element array, so
		// numParams is 3.
		int numParams = params.length - 1;
		int expectedParams = funDef[1];
		// Only fixed-count functions are checked here, and too many arguments get the same "not
		// enough" message. Functions marked -1 check their own counts in their cases.
		if (expectedParams >= 0 && expectedParams != numParams)
		{
			String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, funName, "" + expectedParams);
			throw new IllegalArgumentException(errMsg);
		}
		Service service = ScriptExtensionUtils.getService(cxt);
		if (service == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, funName, "Service");
			throw new ServiceException(errMsg);
		}
		DataBinder binder = service.getBinder();
		// Every function fails without a cached UserData object, including functions that never
		// read it.
		UserData userData = (UserData) cxt.getCachedObject("UserData");
		if (userData == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, funName);
			throw new ServiceException(errMsg);
		}

		String param1 = null;
		String param2 = null;
		long param1Val = 0;
		long param2Val = 0;
		// Only the first two arguments are converted, and only according to columns 2 and 3. Later
		// arguments are cast straight from params, so they must already be String objects.
		if (numParams > 0)
		{
			if (funDef[2] == 0) // is the param string?
			{
				param1 = ScriptUtils.getDisplayString(params[0], cxt);
			}
			else if (funDef[2] == 1) // is the param long?
			{
				param1Val = ScriptUtils.getLongVal(params[0], cxt);
			}
		}
		if (numParams > 1)
		{
			if (funDef[3] == 0) // is the param string?
			{
				param2 = ScriptUtils.getDisplayString(params[1], cxt);
			}
			else if (funDef[3] == 1) // is the param long?
			{
				param2Val = ScriptUtils.getLongVal(params[1], cxt);
			}
		}

		boolean retval = false;
		int retvall = 0;	// return value of type long
		double retvald = 0.0;	// return value of type double
		String retvals = null;	// return value of type String

		// Recomputed on every call so a trace setting changed at runtime takes effect on the next
		// function call.
		m_trace = SystemUtils.isActiveTrace("jalvivex");
		m_verbose = m_trace && SystemUtils.m_verbose;

		switch (funDef[0])
		{
		case F_SS_RANDOM:
			if (SS_RANDOM_MISER == null)
				SS_RANDOM_MISER = new SecureRandom();
			// nextInt(Integer.MAX_VALUE) yields a value from 0 to Integer.MAX_VALUE - 1, which
			// always fits the int retvall.
			retvall = SS_RANDOM_MISER.nextInt(Integer.MAX_VALUE);
			break;
		case F_SS_CHECK_ACCESS_PREPARE_MENU:
			retvals = SSCommon.checkAccessPrepareMenu(userData, service, binder, param1, param2);
			break;
		case F_SS_INCLUDE_XML:
			retvals = processIncludeXml(service, binder, param1, param2);
			break;
		case F_SS_GET_XML_NODE_COUNT:
			retvall = processGetXmlNodeCount(service, param1, param2);
			break;
		case F_SS_IS_NATIVE_DOC:
		{
			retval = false;
			String docName = param1;
			if (docName != null && docName.length() > 0)
			{
				boolean useLatest = SSCommon.computeUseLatestDocInfo(binder);
				String type = SSCommon.getDocInfoValue(service, docName, SSCommon.getWebsiteObjectTypeName(), useLatest);
				// A document counts as native when its website object type can be read and is
				// anything other than "Data File". An empty name or a missing value gives false.
				if (type != null && !type.equals("Data File"))
				{
					retval = true;
				}
			}
			break;
		}
		case F_SS_GET_WEBSITE_NODE_TYPE:
			{
				String siteId = null;
				String nodeId = null;
				retvall = 0;

				// With one argument the site comes from LocalData "siteId"; with two, both are
				// given. The result is 0 when the node is not found, 2 when it is, and 102 when
				// the site's siteType is "asp" in any letter case.
				if (numParams == 1 || numParams == 2)
				{
					if (numParams == 1)
					{
						/* We have only the node id. */
						nodeId = param1;
						/* Get the site id from the LocalData instead. */
						siteId = binder.getLocal("siteId");
					}
					else if (numParams == 2)
					{
						/* We have both the site and the nodeId */
						siteId = param1;
						nodeId = param2;
					}

					if (siteId != null && siteId.length() > 0)
					{
						if (nodeId != null && nodeId.length() > 0)
						{
							String siteType = getSiteProperty(service, siteId, "siteType");
							String id = getNodeProperty(service, siteId, nodeId, "nodeId");
							if (id != null && id.length() > 0)
							{
								/* The node exists; ASP sites add 100 to the type. */
								retvall = 2;
								// Example: siteType "ASP" with an existing node gives 2 + 100 =
								// 102. A null siteType leaves the result at 2.
								if (siteType != null && 0 == siteType.compareToIgnoreCase("asp"))
									retvall += 100;	// ASP
							}
						}
						else
						{
							String errMsg = LocaleUtils.encodeMessage("csSSMissingNodeIdParameter", null, funName);
							throw new IllegalArgumentException(errMsg);
						}
					}
					else
					{
						String errMsg = LocaleUtils.encodeMessage("csSSMissingSiteIdParameter", null, funName);
						throw new IllegalArgumentException(errMsg);
					}
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, funName, "2");
					throw new IllegalArgumentException(errMsg);
				}
			}
			break;
		case F_SS_GET_CORE_MAJOR_VERSION:
			retvall = SSCommon.getCoreMajorVersion();
			break;
		case F_SS_INC_DYNAMIC_CONVERSION:	// 7
		case F_SS_INC_INLINE_DYNAMIC_CONVERSION:	// 8
		case F_SS_INC_DYNAMIC_CONVERSION_BY_RULE:	// 9
		case F_SS_INC_DYNAMIC_CONVERSION_BY_RULESENGINE:
			{
				String title = param1;
				String type = "";
				String appName = "";
				String srcDocName = "";
				String contextDocId = null;
				int errorCheck = -1;
				// errorCheck tells getConversion which variant is calling: 0 plain, 1 inline, 2 by
				// rule, 3 by rules engine. Only the plain form supplies a source document and
				// application name, and only the rule form supplies a type.
				if (funDef[0] == F_SS_INC_DYNAMIC_CONVERSION)
				{
					if (numParams != 3 && numParams != 4)
					{
						String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssIncDynamicConversion", "3 or 4");
						throw new IllegalArgumentException(errMsg);
					}
					errorCheck = 0;
					srcDocName = param2;
					// The third and fourth arguments are cast directly, so they must be strings.
					// The optional last argument becomes contextDocId in every variant.
					appName = (String)params[2];
					if (numParams == 4)
						contextDocId = (String)params[3];
				}
				else if (funDef[0] == F_SS_INC_INLINE_DYNAMIC_CONVERSION)
				{
					if (numParams != 1 && numParams != 2)
					{
						String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssIncInlineDynamicConversion", "1 or 2");
						throw new IllegalArgumentException(errMsg);
					}
					errorCheck = 1;
					if (numParams == 2)
						contextDocId = param2;
				}
				else if (funDef[0] == F_SS_INC_DYNAMIC_CONVERSION_BY_RULE)
				{
					if (numParams != 2 && numParams != 3)
					{
						String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssIncDynamicConversionByRule", "2 or 3");
						throw new IllegalArgumentException(errMsg);
					}
					errorCheck = 2;
					type = param2;
					if (numParams == 3)
						contextDocId = (String)params[2];
				}
				else if (funDef[0] == F_SS_INC_DYNAMIC_CONVERSION_BY_RULESENGINE)
				{
					if (numParams != 1 && numParams != 2)
					{
						String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssIncDynamicConversionByRulesEngine", "1 or 2");
						throw new IllegalArgumentException(errMsg);
					}
					errorCheck = 3;
					if (numParams == 2)
						contextDocId = param2;
				}

				// All four variants share this single call. Arguments a variant does not use keep
				// their empty-string defaults, and contextDocId stays null.
				retvals = SSCommon.getConversion(service, binder, title, srcDocName, appName, type, errorCheck, contextDocId);
			}
			break;
		case F_SS_SPLIT_STRING:
			retvall = 0;
			try
			{
				// The definition row already demands exactly three arguments, so this branch is
				// not reached. Any exception in this case is traced and otherwise ignored, leaving
				// the count built so far as the result.
				if (numParams != 3)
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssSplitString", "3");
					throw new IllegalArgumentException(errMsg);
				}
				String s = param1;
				String delims = param2;
				String rsName = (String)params[2];
				// An empty input string or empty delimiter spec returns 0 and adds no result set.
				if (s != null && s.length() > 0 && delims != null && delims.length() > 0)
				{
					char theDelim = delims.charAt(0);
					char theQuote = '^';
					boolean retQuote = true;
					// The delimiter spec packs up to three settings: character 1 is the separator,
					// character 2 the quote character (default '^'), and the remainder a boolean
					// for keeping quotes (default true). Example: ",\"false" splits on ',' with
					// '"' quotes and drops the quotes.
					if (delims.length() > 1)
					{
						theQuote = delims.charAt(1);
					}
					if (delims.length() > 2)
					{
						String doReturnQuotes = delims.substring(2);
						retQuote = StringUtils.convertToBool(doReturnQuotes, retQuote);
					}
					Vector array = StringUtils.parseArrayEx(s, theDelim, theQuote, retQuote);
					if (array != null)
					{
						DataResultSet vectors = new DataResultSet(new String[] { "String" });
						// Each string piece becomes one row in a one-column "String" result set.
						// The return value counts the rows added, so a non-String element neither
						// adds a row nor raises the count.
						for (int i = 0; i < array.size(); ++i)
						{
							Object el = array.elementAt(i);
							if (el instanceof String)
							{
								String str = (String)el;
								Vector row = vectors.createEmptyRow();
								if (row != null)
								{
									row.setElementAt(str, 0);
									vectors.addRow(row);
									++retvall;
								}
							}
						}
						// The result set is published only when a name is given. Otherwise the
						// split serves only to return the count.
						if (rsName != null && rsName.length() > 0)
						{
							binder.addResultSet(rsName, vectors);
						}
					}
				}
			}
			catch (Exception e)
			{
				SystemUtils.dumpException("jalvivex", e);
			}
			break;
		case F_SS_GET_WEBSITE_NAME:
			retvals = getSiteProperty(service, param1, "siteLabel");
			break;
		case F_SS_GET_NODE_PROPERTY:
			{
				String siteId = null;
				String nodeId = null;
				String property = null;
				// The argument count selects the shape: one argument is (property) with site and
				// node from LocalData; two are (node, property) with the site from LocalData;
				// three are (site, node, property).
				if (numParams == 1)
				{
					/* We have only the property. */
					property = param1;
					/* Get both the siteId and nodeId from the LocalData. */
					siteId = binder.getLocal("siteId");
					nodeId = binder.getLocal("nodeId");
				}
				else if (numParams == 2)
				{
					/* We have both the node id and property. */
					siteId = binder.getLocal("siteId");
					nodeId = param1;
					property = param2;
				}
				else if (numParams == 3)
				{
					/* We have both the site and the node id, plus the property. */
					siteId = param1;
					nodeId = param2;
					property = (String)params[2];
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssGetNodeProperty", "3");
					throw new IllegalArgumentException(errMsg);
				}
				retvals = getNodeProperty(service, siteId, nodeId, property);
			}
                        break;
		case F_SS_GET_SITE_PROPERTY:
			{
				String siteId = param1;
				String property = param2;
				retvals = getSiteProperty(service, siteId, property);
			}
			break;
		case F_SS_GET_FIRST_NODE_ID:
			{
				String siteId = param1;
				Properties args = new Properties();
				args.put("siteId", siteId);
				retvals = callServiceHandler(service, "getFirstNodeId", args, "firstId");
			}
			break;
		case F_SS_GET_RELATIVE_NODE_ID:
			{
				Properties args = new Properties();
				// Three arguments are (site, node, relation). A fourth, optional argument is
				// passed through as ssRespectContribOnlyFlags.
				if (numParams == 4)
				{
					args.put("ssRespectContribOnlyFlags", (String)params[3]);
				}
				else if (numParams != 3)
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssGetRelativeNodeId", "3");
					throw new IllegalArgumentException(errMsg);
				}
				String siteId = param1;
				String nodeId = param2;
				String relative = (String)params[2];
				args.put("siteId", siteId);
				args.put("nodeId", nodeId);
				args.put("relative", relative);
				// The contributor flag is copied into the argument set because callServiceHandler
				// replaces LocalData while the handler runs, which hides the caller's value.
				String contributor = binder.getLocal("SSContributor");
				if (contributor != null && contributor.length() > 0)
				{
					args.put("SSContributor", contributor);
				}
				retvals = callServiceHandler(service, "getRelativeNodeIdExternal", args, "relativeId");
			}
			break;
		case F_SS_LOAD_SITE_NAV_RESULT_SET:
			{
				// The handler is called only when JalviVexNavNodes is not already on the binder,
				// so repeat calls in one request reuse the loaded set. The result is true only
				// when the set exists afterwards.
				ResultSet navNodes = binder.getResultSet("JalviVexNavNodes");
				if (navNodes == null)
				{
					String siteId = param1;
					Properties params2 = new Properties();
					params2.put("siteId", siteId);
					String prefix = binder.getLocal("ssUrlPrefix");
					if (prefix != null && prefix.length() > 0)
					{
						params2.put("ssUrlPrefix", prefix);
					}
					String contributor = binder.getLocal("SSContributor");
					if (contributor != null && contributor.length() > 0)
					{
						params2.put("SSContributor", contributor);
					}
					// The result key is empty because this action's output is the result set it
					// leaves on the binder. Result sets survive the LocalData restore in
					// callServiceHandler.
					callServiceHandler(service, "loadSiteNavResultSet", params2, "");
					navNodes = binder.getResultSet("JalviVexNavNodes");
				}
				retval = (navNodes != null);
			}
			break;
		case F_SS_LOCALIZE_MESSAGE:
			retvals = LocaleResources.localizeMessage(param1, service);
			break;
		case F_SS_GET_SERVER_RELATIVE_URL:
		case F_SS_GET_SERVER_RELATIVE_PATH:
			{
				String targetSiteId = param1;
				String targetNodeId = param2;
				// The current site from LocalData is sent alongside the target site and node. It
				// is omitted, not sent empty, when absent.
				String siteId = binder.getLocal("siteId");
				Properties args = new Properties();
				if (siteId != null)
					args.put("siteId", siteId);
				args.put("targetSiteId", targetSiteId);
				args.put("targetNodeId", targetNodeId);
				String urlPrefix = binder.getLocal("ssUrlPrefix");
				if (urlPrefix != null && urlPrefix.length() > 0)
				{
					args.put("ssUrlPrefix", urlPrefix);
				}
				// ssGetServerRelativeUrl maps to the publish-URL action, while
				// ssGetServerRelativePath maps to the getServerRelativeUrl action.
				if (funDef[0] == F_SS_GET_SERVER_RELATIVE_URL)
				{
					retvals = callServiceHandler(service, "getServerRelativePublishUrl", args, "serverRelativePublishUrl");
				}
				else	// F_SS_GET_SERVER_RELATIVE_PATH:
				{
					retvals = callServiceHandler(service, "getServerRelativeUrl", args, "serverRelativeUrl");
				}
			}
			break;
		case F_SS_GET_URL_PAGE_NAME:
			{
				String siteId = param1;
				String nodeId = param2;
				Properties args = new Properties();
				args.put("siteId", siteId);
				args.put("nodeId", nodeId);
				retvals = callServiceHandler(service, "getUrlPageName", args, "urlPageName");
			}
			break;
		case F_SS_GET_NODE_LABEL:
			{
				String siteId = param1;
				String nodeId = param2;
				String label = getNodeProperty(service, siteId, nodeId, "navLabel");
				// The navigation label is preferred. The plain label is fetched only when the
				// navigation label is null or empty.
				if (label == null || label.equals(""))
					label = getNodeProperty(service, siteId, nodeId, "label");
				retvals = label;
			}
			break;
		case F_SS_GET_NODE_LABEL_PATH:
			{
				String siteId = param1;
				String nodeId = param2;
				Properties args = new Properties();
				args.put("siteId", siteId);
				args.put("nodeId", nodeId);
				retvals = callServiceHandler(service, "getNodeLabelPath", args, "nodeLabelPath");
			}
			break;
		case F_SS_GET_ALL_SITES:
			{
				Properties args = new Properties();
				// The optional argument names the result set that receives the sites.
				// Concatenating with "" turns a null into the text "null".
				if (numParams > 0)
				{
					/* Name of the result set to receive the sites. */
					args.setProperty("ssSitesResultSet", "" + param1);
				}
				// The numSites value read back is discarded, so this function returns a null
				// string. Its output is the result set the handler adds.
				callServiceHandler(service, "getAllUserSites", args, "numSites");
			}
			break;
		case F_SS_LINK:
			{
				/* The parent node and sibling node stay null if they are not passed in */
				String providerId = null;
				String parentNodeId = null;
				String siblingNodeId = null;

				/* 1st arg is siteId */
				if (numParams >= 1)
				{
					providerId = param1;
				}

				/* 2nd arg is parent node Id */
				if (numParams >= 2)
				{
					parentNodeId = (String)params[1];
				}

				/* 3rd arg is sibling node Id */
				if (numParams == 3)
				{
					siblingNodeId = (String)params[2];
				}

				if (numParams >= 1 && numParams <= 3)
				{
					/* First, check if there is a filter registered to process this function. */
					retvals = SSCommon.filterEvaluateLink(service, "link", siblingNodeId, parentNodeId, providerId, null, null);
					if (retvals == null)
					{
						// While computeLinkUrl runs, LocalData holds only siteId, nodeId and
						// ssUrlPrefix, copied from the current values. The finally block puts back
						// the caller's full LocalData even if link computation throws.
						Properties origData2 = binder.getLocalData();
						/* Replace the LocalData with only the site, node and URL prefix values. */
						try
						{
							Properties localData2 = new Properties();
							String siteId2 = binder.getLocal("siteId");
							String nodeId2 = binder.getLocal("nodeId");
							String prefix2 = binder.getLocal("ssUrlPrefix");
							if (siteId2 != null)
							{
								localData2.put("siteId", siteId2);
							}
							if (nodeId2 != null)
							{
								localData2.put("nodeId", nodeId2);
							}
							if (prefix2 != null)
							{
								localData2.put("ssUrlPrefix", prefix2);
							}
							binder.setLocalData(localData2);
							retvals = SSLinkFunctions.computeLinkUrl(service, providerId, parentNodeId, siblingNodeId);
						}
						finally
						{
							/* Restore the original LocalData. */
							binder.setLocalData(origData2);
						}
					}
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssLink", "1 to 3");
					throw new IllegalArgumentException(errMsg);
				}
			}
			break;
		case F_SS_NODE_LINK:
			{
				String scriptNode = null;
				String providerId = null;
				// ssNodeLink takes (node) or (node, provider). The filter is tried first with the
				// provider before the node, and computeNodeLinkUrl runs only if the filter returns
				// null.
				if (numParams == 1)
				{
					scriptNode = param1;
				}
				else if (numParams == 2)
				{
					scriptNode = param1;
					providerId = (String)params[1];
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssNodeLink", "1 or 2");
					throw new IllegalArgumentException(errMsg);
				}

				/* First, check if there is a filter registered to process this function. */
				retvals = SSCommon.filterEvaluateLink(service, "nodelink", providerId, scriptNode, null, null, null);
				if (retvals == null)
				{
					retvals = SSLinkFunctions.computeNodeLinkUrl(service, scriptNode, providerId);
				}
			}
			break;
		case F_SS_WEBLAYOUT_URL:
			if (numParams != 1)
			{
				String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssWeblayoutUrl", "1");
				throw new IllegalArgumentException(errMsg);
			}
			else
			{
				// The path is cast straight from params, and an empty path is a hard error. A
				// failure inside link computation is only traced, which leaves the result null.
				String path = (String)params[0];
				if (path.length() == 0)
				{
					throw new ServiceException("Missing required path parameter for ssWeblayoutUrl.");
				}
				else
				{
					try
					{
						retvals = SSDataFileUtils.computeWeblayoutLink(service, path);
					}
					catch (Exception e)
					{
						SystemUtils.trace("jalvivex-links", "Failed to evaluate ssWeblayoutUrl: " + path);
					}
				}
			}
			break;
		case F_SS_RENDITION_URL:
			if (numParams != 2)
			{
				String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssRenditionUrl", "2");
				throw new IllegalArgumentException(errMsg);
			}
			else
			{
				// Both ids are cast straight from params and must be non-empty. A failure
				// computing the link is traced with both ids and leaves the result null.
				String docId = (String)params[0];
				if (docId.length() == 0)
				{
					throw new ServiceException("Missing required document id parameter for ssRenditionUrl.");
				}
				String renditionId = (String)params[1];
				if (renditionId.length() == 0)
				{
					throw new ServiceException("Missing required rendition id parameter for ssRenditionUrl.");
				}
				else
				{
					try
					{
						retvals = SSDataFileUtils.computeRenditionLink(service, docId, renditionId);
					}
					catch (Exception e)
					{
						SystemUtils.trace("jalvivex-links", "Failed to evaluate ssRenditionUrl: " + docId + ", " + renditionId);
					}
				}
			}
			break;
		case F_SS_GET_META_PROPERTY:
			{
				retvals = "";
				// Only three names are recognised: the two lock counters, read as Integer cached
				// objects on the service, and "#corerev" for the product version. Any other name,
				// or an unset counter, returns an empty string.
				if (param1.equals("SSSiteInfoLockCount") || param1.equals("SSSiteInfoUnlockCount"))
				{
					/* The lock counters are kept as cached objects on the service. */
					Integer count = (Integer)service.getCachedObject(param1);
					if (count != null)
						retvals = count.toString();
				}
				else if (param1.equals("#corerev"))
				{
					retvals = SystemUtils.getProductVersionInfo();
				}
			}
			break;
		case F_SS_GET_DOCINFO:
			retval = getScriptDocInfo(service, binder, param1);
			break;
		case F_SS_JSON:
			retvals = SSCommon.formatJsonString(param1);
			break;
		case SSScriptExtensions.F_SS_SET_404_RESPONSE:
			// The condition variable is true only when the argument converts to true; anything
			// unparsable sets it to false.
			service.setConditionVar("SiteStudioReturn404Response", StringUtils.convertToBool(param1, false));
			break;
		default:
			return false;
		}
		// The result goes into the extra trailing slot of params. Column 4 of the definition row
		// decides which of the four result variables the script sees.
		params[numParams] = ScriptExtensionUtils.computeReturnObject(funDef[4], retval, retvall, retvald, retvals);
		return true;
	}

	public boolean evaluateValue(ScriptInfo info, boolean[] isExistP, String[] valueP, ExecutionContext cxt, boolean isExistOnly)
		throws ServiceException
	{
		int[] varDef = (int[])info.m_entry;
		String varName = info.m_key;
		Service service = null;
		// Variables need a Service as the context. Outside one, a row with a non-zero second
		// column reports "does not exist", and every other row throws. All rows in the table use
		// 0.
		if (cxt instanceof Service == true)
		{
			service = (Service)cxt;
		}
		else if (varDef[1] == 1)	// if is_exist_only then return false if used outside of a service object.
		{
			isExistP[0] = false;
			valueP[0] = "";
			return true;
		}
		else
		{
			throw new ServiceException("Script variable " + varName + " must be evaluated in the context of a Service object.");
		}
		DataBinder binder = service.getBinder();
		boolean retval;
		String value = null;
		// The cases use the function constants only as the numbers 0 to 6, matching variable
		// positions; for example F_SS_RANDOM (0) produces HttpWebsitesRoot.
		switch (varDef[0])
		{
		case F_SS_RANDOM:
			value = SSCommon.getHttpWebsitesRoot();
			break;
		case F_SS_CHECK_ACCESS_PREPARE_MENU:
			value = SSCommon.getHttpRelativeWebsitesRoot();
			break;
		case F_SS_INCLUDE_XML:
			value = SSCommon.getHttpFragmentsRoot();
			break;
		case F_SS_GET_XML_NODE_COUNT:
			{
				String previewId = binder.getLocal("previewId");
				value = SSCommon.getHttpRelativeFragmentsRoot(previewId);
			}
			break;
		case F_SS_IS_NATIVE_DOC:
			value = SSCommon.getFullServerName(binder);
			break;
		case F_SS_GET_WEBSITE_NODE_TYPE:
			value = SSCommon.getHttpAspPath();
			break;
		case F_SS_GET_CORE_MAJOR_VERSION:
			// ssServerRelativeSiteRoot first asks any registered link filter. Failing that it asks
			// the handler, and only when LocalData has a siteId; otherwise the value stays null.
			value = SSCommon.filterEvaluateLink(service, "serverrelativesiteroot", null, null, null, null, null);
			if (value == null)
			{
				String siteId = binder.getLocal("siteId");
				if (siteId != null)
				{
					Properties args = new Properties();
					args.put("siteId", siteId);
					String urlPrefix = binder.getLocal("ssUrlPrefix");
					if (urlPrefix != null && urlPrefix.length() > 0)
					{
						args.put("ssUrlPrefix", urlPrefix);
					}
					value = callServiceHandler(service, "getServerRelativeSiteRoot", args, "serverRelativeSiteRoot");
				}
			}
			break;
		default:
			return false;
		}
		// A string variable exists only when its value is non-empty. When only the value is
		// requested, valueP receives it as is, even if null.
		if (varDef[1] == 0)
		{
			if (isExistOnly)
			{
				retval = (value != null && value.length() > 0);
				isExistP[0] = retval;
			}
			else
			{
				valueP[0] = value;
			}
		}
		else
		{
			// For flag-style rows retval is always false, so they report "does not exist" or the
			// value "0".
			retval = false;
			if (isExistOnly)
			{
				isExistP[0] = retval;
			}
			else
			{
				valueP[0] = (retval) ? "1" : "0";
			}
		}

		return true;
	}

	/**
	 * Get a property of a node.
	 * @param siteId the site id of the node
	 * @param nodeId the node id
	 * @param property the property name to look for
	 * @return the value of the property
	 */
	String getNodeProperty(Service service, String siteId, String nodeId, String property)
	{
		// The node lookup is delegated to the handler action getNodeProperty, and the answer is
		// read from the "value" key it leaves in the temporary LocalData.
		Properties args = new Properties();
                args.put("siteId", siteId);
                args.put("nodeId", nodeId);
                args.put("property", property);
		return callServiceHandler(service, "getNodeProperty", args, "value");
	}

	/**
	 * Get a property of a site.
	 * @param siteId the site id of the site
	 * @param property the property name to look for
	 * @return the value of the property
	 */
	String getSiteProperty(Service service, String siteId, String property)
	{
		// The site lookup uses the same pattern with the getSiteProperty action, and the result is
		// read from "value".
		Properties args = new Properties();
                args.put("siteId", siteId);
                args.put("property", property);
		return callServiceHandler(service, "getSiteProperty", args, "value");
	}

	/**
	 * Returns the value of defaultKey as the handler action left it, or null when there is no
	 * binder, no handler or any exception. Only LocalData is swapped, so result sets and other
	 * binder state changed by the action remain afterwards.
	 */
	String callServiceHandler(Service service, String action, Properties params, String defaultKey)
	{
		String defaultValue = null;
		try
		{
			DataBinder binder = service.getBinder();
			if (binder != null)
			{
				/* Save the original LocalData. */
				Properties origData = binder.getLocalData();
				try
				{
					// The argument Properties object itself becomes LocalData, so the action reads
					// its inputs from it and writes its outputs into it.
					binder.setLocalData(params);
					SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
					if (handler != null)
					{
						ClassHelper theHelper = new ClassHelper();
						theHelper.m_class = handler.getClass();
						theHelper.m_obj = handler;
						// The action name is resolved by reflection on the handler's class, so it
						// must exactly match a method on SSServiceHandler.
						theHelper.invoke(action);
						// This read has to happen before the finally block restores the original
						// LocalData, or the action's output would be lost.
						defaultValue = binder.getLocal(defaultKey);
					}
				}
				catch (Exception e)
				{
					SystemUtils.trace("jalvivex", e.getMessage());
				}
				finally
				{
					/* Restore the original LocalData. */
					binder.setLocalData(origData);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		return defaultValue;
	}

	/**
	 * Process the <code>ssIncludeXml</code> script function.
	 *
	 * @param docName - the data file name
	 * @param xPath - the XPATH to use
	 */
	protected String processIncludeXml(Service service, DataBinder binder, String docName, String xPath)
	{
		// Returns an empty string when there is nothing to show. A missing document name stays
		// silent unless ShowJalviVexMissingDataFileErrors is set, whereas a missing XPath always
		// renders the missing_xpath_param resource.
		String out = "";
		if (docName == null || docName.length() == 0)
		{
			// Only show this error if ShowJalviVexMissingDataFileErrors is enabled.
			if (SharedObjects.getEnvValueAsBoolean("ShowJalviVexMissingDataFileErrors", false) == true)
			{
				out = SSCommon.getResourceInclude("missing_xml_docname_param", service);
			}
		}
		else if (xPath == null || xPath.length() == 0)
		{
			out = SSCommon.getResourceInclude("missing_xpath_param", service);
		}
		else
		{
			try
			{
				// Get the HTML selected by the XPath from the data file
				String html = SSCommon.doIncludeXml(service, docName, xPath);

				// Evaluate the HTML for !tags
				String evaluatedHtml = evaluateXmlForIdoc(service, html);

				// A null evaluation result leaves the output empty instead of returning null to
				// the page.
				if (evaluatedHtml != null)
				{
					out = evaluatedHtml;
				}
			}
			catch (ServiceException e)
			{
				// A lookup or evaluation error is shown, localized and in bold, only to
				// contributors. Other users get an empty string.
				boolean isContributor = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);
				if (isContributor == true)
				{
					// Show error message on the page.
					out = "<span style=\"font-weight: bold\">" + LocaleResources.localizeMessage(e.getMessage(),
							service);
					out += "</span>";
				}
			}
		}
		return out;
	}

	/**
	 * Process the <code>ssGetXmlNodeCount</code> script function.
	 *
	 * @param docName - the data file name
	 * @param xPath - the XPATH to use
	 */
	protected int processGetXmlNodeCount(Service service, String docName, String xPath)
	{
		// Returns -1 both for a missing name or XPath and for a lookup failure, so callers cannot
		// tell those cases apart from the value alone.
		int count = -1;
		if (docName != null && docName.length() != 0)
		{
			if (xPath != null && xPath.length() != 0)
			{
				try
				{
					count = SSCommon.doXmlNodeCount(service, docName, xPath);
				}
				catch (ServiceException e)
				{
					SystemUtils.dumpException("jalvivex-includexml", e);
				}
			}
		}
		return count;
	}

	/**
		* Scans the HTML looking for !tags and evaluates
		* the !tags as iDoc scripts.  Then returns the resulting HTML strings.
		*/
	public String evaluateXmlForIdoc(Service service, String html)
		throws ServiceException
	{
		if (html != null && html.length() != 0)
		{
			// Data-file tokens are always replaced first. Script evaluation runs only when the
			// result still contains the "!--$" marker, which skips the parse for plain HTML.
			html = SSDataFileUtils.evaluateDataFileTokens(service, html);
			if (html.indexOf("!--$") != -1)
			{
				html = evaluateIncludeXml(service, html);
			}
		}
		return html;
	}

	/**
	 * Evaluate the html for the specified	service...
	 * @param  htmlText HTML text to evaluate
	 * @exception  ServiceException Problem evaluating the html data
	 * @return  String containing the HTML with the iDoc tags scripted.
	 */
	protected String evaluateIncludeXml(Service service, String htmlText)
	throws ServiceException
   {
      return evaluateIncludeXmlEx(service, htmlText, true);
   }

   /*
     Same as evaluateIncludeXml except the caller chooses the allTags flag
     used to parse the fragment.
	 */
	public static String evaluateIncludeXmlEx(Service service, String htmlText, boolean allTags)
		throws ServiceException
	{
		DataBinder binder = service.getBinder();
		// Save LocalData before modifying from iDoc, etc.
		Properties savedProperties = (Properties)binder.getLocalData().clone();
		try
		{
			PageMerger pageMerger = service.getPageMerger();
			SSClassHelper helper = new SSClassHelper();
			helper.setObject(pageMerger);
			helper.initWithoutInstatiate(pageMerger.getClass().getName());

			// Check for the method evaluateScriptEx(String inStr, boolean outputToFile)
			Class[] parameterTypes = {Class.forName("java.lang.String"), Boolean.TYPE};
			Object[] parameters = {null, new Boolean((allTags == true) ? true : false)};
			if (helper.hasMethod("evaluateScriptEx", parameterTypes, parameters) == true)
			{
				Object obj;

				// Prepare the parse output on the PageMerger.
				helper.invoke("getOrCreateParseOutput", parameterTypes, parameters);

				// Finally, evaluate the script
				parameters[0] = htmlText;
				// A non-String result leaves the input HTML unchanged.
				obj = helper.invoke("evaluateScriptEx", parameterTypes, parameters);
				if (obj instanceof String)
				{
					htmlText = (String)obj;
				}
			}
			else
			{
				// Fall back to evaluating through DynamicHtml
				DynamicHtml dynHtml = new DynamicHtml();
				dynHtml.loadHtml(new StringReader(htmlText), null, allTags);
				StringWriter writer = new StringWriter();
				dynHtml.outputHtml(writer, service.getPageMerger());
				htmlText = writer.toString();
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			// On these failures the exception message replaces the HTML, so the error text becomes
			// the output.
			htmlText = e.getMessage();
		}
		catch (ParseSyntaxException e)
		{
			e.printStackTrace();
			htmlText = e.getMessage();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			htmlText = e.getMessage();
		}
		catch (IOException e)
		{
			htmlText = e.getMessage();
		}
		finally
		{
			// Restore settings from LocalData that were cleared, or modified by recursive
			// rendering, for example, with fragment data files.
			String localKeys[] = {
				"targetPage",
				"targetdID",
				"targetSiteId",
				"targetNodeId",
				"targetIsSecondary",
				"targetWebsiteObjectType",
				"SSContributor",
				"targetContentId",
				"siteRelativeUrl",
			};
			for (int i = 0; i < localKeys.length; i++)
			{
				String prop = savedProperties.getProperty(localKeys[i]);
				if (prop != null)
				{
					service.getBinder().putLocal(localKeys[i], prop);
				}
			}
		}
		return htmlText;
	}

	public static boolean getScriptDocInfo(Service service, DataBinder binder, String docId)
	{
		boolean hasAccess = false;
		try
		{
			boolean useLatest = SSCommon.computeUseLatestDocInfo(binder);
			DataBinder docBinder = new DataBinder();
			// Document info is loaded into a separate binder, so the caller's binder gains
			// DOC_INFO only after the access check passes.
			if (SSCommon.getDocInfoEx(docId, service, docBinder, false, null, useLatest, true))
			{
				ResultSet rset = docBinder.getResultSet("DOC_INFO");
				// The check needs a non-empty set positioned on its first row, because checkAccess
				// reads the current row.
				if (rset != null && !rset.isEmpty() && rset.first())
				{
					hasAccess = service.checkAccess(docBinder, rset, 1);
					if (hasAccess)
					{
						DataResultSet copy = new DataResultSet();
						copy.copy(rset);
						binder.addResultSet("DOC_INFO", copy);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is dumped to the jalvivex-docinfo trace and returns false, the same
			// result as a denied access.
			SystemUtils.dumpException("jalvivex-docinfo", e);
		}
		return hasAccess;
	}
}
