package linkmanager;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;

import java.io.StringReader;
import java.io.StringWriter;

/**
 * LinkScriptExtensions defines several link script tags. These tags include
 * <code>loadDocLinks</code>, which creates two result sets that represent the
 * links for a particular document. One result set represents the what a
 * particular document links to, and the other represents what links to the
 * particular document.
 * 
 * Another link tag that this class defines is <code>isReferenced</code>. This
 * tag determines if a particular document has links to it.
 * 
 * The tag <code>createLink</code> evaluates a link fragment, and
 * <code>ellipsisLink</code> truncates a link with an ellipsis.
 * 
 */
public class LinkScriptExtensions extends ScriptExtensionsAdaptor {
	/**
	 * Initializes the link script tag definitions.
	 * 
	 */
	public LinkScriptExtensions() {
		/* This tag does not define any link tag variables */
		m_variableTable = new String[0];

		/* Define the link tags that this class implements */
		m_functionTable = new String[] { "loadDocLinks", "isReferenced", "createLink", "ellipsisLink" };

		/* Define the link tag transformation rules for the function */
		m_functionDefinitionTable = new int[][] {

				/* This tag takes three arguments: 
				 * document name, result set variable name, search result set variable name. */
				{ 0, 3, 0, 0, 1 },

				/* This tag takes 1 argument: document name */
				{ 1, 1, 0, -1, 1 },

				/* This tag takes 2 arguments: link, site id */
				{ 2, 2, 0, 0, -1 },

				/* This tag takes 2 arguments: link, max length */
				{ 3, 2, 0, 1, 0 } };
	}

	/**
	 * Implements the link tag calls defined by the link script extensions.
	 * 
	 * @param info information about the tag call
	 * @param args arguments to the tag call
	 * @param context context of the tag invocation
	 * @return true if the call succeeds and false otherwise
	 */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) {
		int[] config = (int[]) info.m_entry;
		String function = info.m_key;
		DataBinder binder = ScriptExtensionUtils.getBinder(context);
		PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);
		DynamicHtml dynHtml = null;

		if (config == null || binder == null || pageMerger == null) {
			return false;
		}

		Service service = null;
		if (context instanceof Service) {
			service = (Service) context;
		}

		/* determine number of parameters passed */
		int nargs = args.length - 1;

		/* check for fixed number of arguments */
		int allowedParams = config[1];
		if (allowedParams >= 0 && allowedParams != nargs) {
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, (allowedParams + ""));
			throw new IllegalArgumentException(msg);
		}

		/* normalize the arguments */
		String sArg1 = null;
		String sArg2 = null;
		long lArg2 = 0;

		if (nargs > 0) {
			if (config[2] == 0) {
				sArg1 = ScriptUtils.getDisplayString(args[0], context);
			} else if (config[2] == 1) {
			}
		}
		if (nargs > 1) {
			if (config[3] == 0) {
				sArg2 = ScriptUtils.getDisplayString(args[1], context);
			} else if (config[3] == 1) {
				lArg2 = ScriptUtils.getLongVal(args[1], context);
			}
		}

		/* prepare for the evaluation */
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0;
		Object oResult = null;

		switch (config[0]) {
		/*
		 * Creates two result sets that represent the links for a particular document.
		 * One result set represents the what a particular document links to. The other
		 * represents what links to the particular document. (document name, result set
		 * variable name, search result set variable name)
		 */
		case 0:
			String docName = sArg1;
			String linksSetName = sArg2;
			String refSetName = ScriptUtils.getDisplayString(args[2], context);

			if (service != null) {
				Workspace ws = service.getWorkspace();

				try {
					binder.putLocal("dDocName", docName);
					ResultSet rset = ws.createResultSet("QlinksForDoc", binder);
					DataResultSet drset = new DataResultSet();
					drset.copy(rset);

					binder.addResultSet(linksSetName, drset);
					binder.putLocal("dataSource", "LinkReferencesTo");
					binder.putLocal("resultName", refSetName);

					// search for only secure stuff if it is not admin
					LinkUtils.checkAndSetSecureLinkSearch(service, binder);

					service.createResultSetSQL();
					bResult = true;
				} catch (Exception e) {
					Report.trace("linkmanager", "LinkScriptExtension.loadDocLinks:Unable to compute links.", e);
				}
			} else {
				Report.trace("linkmanager", "LinkScriptExtension.loadDocLinks:The context is not a service.", null);
			}

			break;

			/*
			 * Checks if a particular document has links to it. (document name)
			 */
		case 1:
			Workspace ws = null;
			if (service == null) {
				ws = (Workspace) context.getCachedObject("Workspace");
			} else {
				ws = service.getWorkspace();
			}

			binder.putLocal("dDocName", sArg1);

			try {
				ResultSet rset = ws.createResultSet("QdocLinks", binder);
				bResult = rset.isRowPresent();
			} catch (DataException e) {
				Report.trace("linkmanager", "LinkScriptExtension.isReferenced:Unable to compute references.", e);
			}

			break;

			/*
			 * Creates a static version of a dynamic HTML fragment that contains link
			 * placeholders. Double quotes in the result are replaced by single quotes.
			 */
		case 2:
			String link = sArg1;
			binder.putLocal("siteId", sArg2);

			boolean isHcsp = false;
			if (link.indexOf("!--$") >= 0) {
				isHcsp = true;
			}

			try {
				dynHtml = new DynamicHtml();
				dynHtml.loadHtml(new StringReader(sArg1), null, isHcsp);

				StringWriter writer = new StringWriter();
				dynHtml.outputHtml(writer, pageMerger);
				link = writer.toString();
				link = link.replaceAll("\"", "'");
			} catch (Exception e) {
				Report.trace("linkmanager", "Unable to create link.", e);
				link = e.getMessage();
			}

			oResult = link;
			break;

		case 3:
			oResult = ellipsisLink(sArg1, (int) lArg2, context);
			break;

		default:
			return false;
		}

		/* compute the result value */
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);

		/* return success */
		return true;
	}

	/**
	 * Truncate a link with an ellipsis placed after the start of the path,
	 * keeping the end of the link where it fits.
	 * 
	 * @param str link to truncate
	 * @param maxLen maximum length
	 * @param cxt context used for localization
	 * @return truncated link string
	 */
	protected String ellipsisLink(String str, int maxLen, ExecutionContext cxt) {
		int sLen = str.length();
		if (sLen <= maxLen) {
			return str;
		}

		/* Find beginning of path */
		int stIndex = -1;
		int endIndex = -1;
		char[] startChars = { '/', '>', '&', '=', '\\' };
		for (int i = 0; i < startChars.length; i++) {
			int ix = str.indexOf(startChars[i]);
			if (ix >= 0 && (stIndex < 0 || ix < stIndex)) {
				stIndex = ix;
			}
		}

		/* truncate index */
		String ellipsis = LocaleResources.getString("apOverlengthSuffix", cxt);
		int fudge = maxLen % 5; // save room to make sure last is included

		/* Look for an end segment when the start of the path fits */
		if (stIndex < maxLen - fudge) {
			/* Find end of truncation. See if fixed length will fit. */
			char[] endChars = { '/', '<', '&', '=', '\\' };
			for (int i = 0; i < endChars.length; i++) {
				int ix = str.lastIndexOf(endChars[i]);
				if (ix >= 0 && (endIndex <= 0 || stIndex != endIndex) && stIndex + ellipsis.length() - ix <= 0
						&& stIndex + 1 + ellipsis.length() + sLen - ix <= maxLen) {
					if (endIndex < 0 || ix < endIndex) {
						endIndex = ix;
					}
				}
			}
		}

		/* Compose the result */
		String result = null;
		if (stIndex < 0 && endIndex < 0) {
			result = str.substring(0, maxLen - fudge) + ellipsis;
		} else {
			result = str.substring(0, stIndex + 1) + ellipsis;
			if (endIndex > 0) {
				result = str.substring(0, stIndex + 1) + ellipsis + str.substring(endIndex);
			}
		}

		return result;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 76648 $";
	}
}
