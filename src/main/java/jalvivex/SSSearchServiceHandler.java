/*
 * Rewrites a search request before it runs and adds a URL to each hit afterwards.
 * preProcessSearchResults builds the final QueryText by joining the caller's text with optional
 * clauses in a fixed order: site scope, user search text, list-hiding scope, then object type.
 * Each clause is joined with `<and>`, and the text built so far is wrapped in parentheses. For
 * client-controlled requests it can also switch the search to the DATABASE engine.
 * postProcessSearchResults appends an ssUrl column to SearchResults and fills it row by row. The
 * URL comes either from an explicit target node or from an SSPageLocator lookup, and site
 * addresses come from the SSServiceHandler registered on the same service.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.server.SearchService;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class SSSearchServiceHandler extends SSReportServiceHandler
{
	public void preProcessSearchResults() throws ServiceException
	{
		// A missing QueryText becomes empty, so later length checks work; while the text is empty,
		// the next clause becomes the whole query instead of being joined with `<and>`.
		String queryText = m_binder.getLocal("QueryText");
		if(queryText == null)
			queryText = "";

		// trace for help with debugging
		SystemUtils.trace("jalvivex-urls","preProcessSearchResults: QueryText(in)='" +
						queryText + "'");

		// Defaults to false; the flag only sets the query format and does not change how clauses
		// are built below.
		boolean useUniversalQueryFormat =
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue(
							"SSUseUniversalQueryFormat"), false);

		if(useUniversalQueryFormat)
		{
			m_binder.putLocal("SearchQueryFormat", "universal");
		}

		// SSUseSubstring takes precedence over SSUseContains, so with the defaults (contains true,
		// substring false) site tests use `<contains>`.
		boolean useContains = 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue(
							"SSUseContains"), true);
		boolean useSubstring =
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue(
							"SSUseSubstring"), false);

		// Backticks are stripped because siteId is placed inside backtick-quoted literals below,
		// where a stray backtick would end the literal early.
		String siteId = removeQueryQuotes(m_binder.getLocal("siteId"));
		String limitScope = m_binder.getLocal("ssLimitScope");


		// A scope clause is built only when ssLimitScope is present; its value then chooses
		// include, exclude or no filter.
		if(limitScope != null)
		{
			// default scope to only available to Sites in the siteId scope
			String scopeQuery = "(";
			// xWebsites holds a comma-separated site list; for siteId "s1" the four-way fallback
			// matches "s1,x", "x,s1", "s1" and "x,s1,y" but not "s10".
			if(useSubstring)
			{
				// Implement the indexing so we can just use ",siteId," to get
				// in-scope documents (using the Oracle Text <substring> operator).
				scopeQuery += "xWebsites <substring> `," + siteId + ",`";
			}
			else if(useContains)
			{
				scopeQuery += "xWebsites <contains> `" + siteId + "`";
			}
			else
			{
				// siteId first in the list:
				scopeQuery += "xWebsites <starts> `" + siteId + ",` <or> ";
				// siteId last in the list:
				scopeQuery += "xWebsites <ends> `," + siteId + "` <or> ";
				// siteId is the only site:
				scopeQuery += "xWebsites <matches> `" + siteId + "` <or> ";
				// siteId inside the list:
				scopeQuery += "xWebsites <substring> `," + siteId + ",`";
			}
			scopeQuery += ")";

			// Either limit in-scope or out-of-scope results depending
			// on user value of limitScope; any other value doesn't filter.
			limitScope = limitScope.trim();
			String scopeFilter = null;
			// Only the first character is tested, upper-cased; an empty value gives 0, which
			// matches nothing. For example "yes" or "True" include, exactly "-1" excludes, and "0"
			// or "no" add no filter.
			char ch = ((limitScope.length() > 0) ?
				Character.toUpperCase(limitScope.charAt(0)) : 0);
			if(ch == '1' || ch == 'T' || ch == 'Y')
			{
				scopeFilter = scopeQuery;
			}
			else if(limitScope.equals("-1"))
			{
				scopeFilter = "<not> " + scopeQuery;
			}

			// With QueryText "news" and an included scope, the result is "(news) <and> (xWebsites
			// ...)".
			if(scopeFilter != null)
			{
				// combine with any text supplied by user.
				if(queryText.length() == 0)
					queryText = scopeFilter;
				else
					queryText = "(" + queryText + ") <and> " + scopeFilter;
			}
		}
	
		// True when the running product version is older than the literal. It picks raw search
		// text (older) or `<ftx>`-wrapped text (newer), and the DATABASE shortcut runs only when
		// it is false.
		boolean useNativeQueryStyle = SystemUtils.isOlderVersion(
			SystemUtils.getProductVersionInfo(),
			"7.1.2.161");

		// handle own native query style w/DATABASE.FULLTEXT search engine:
		String userSearchText = m_binder.getLocal("ssUserSearchText");
		// On the newer style, QueryText "a" with ssUserSearchText "b" becomes "(a) <and>
		// (<ftx>b</ftx>)".
		if(userSearchText != null && userSearchText.length() > 0)
		{
			if(useNativeQueryStyle)
			{
				if(queryText.length() == 0)
					queryText = userSearchText;
				else
					queryText = "(" + queryText + ") <and> (" +
						userSearchText + ")";
			}
			else	// universal query style:
			{
				if(queryText.length() == 0)
					queryText = "<ftx>" + userSearchText + "</ftx>";
				else
					queryText = "(" + queryText + ") <and> (<ftx>" +
						userSearchText + "</ftx>)";
			}
		}
		else if( (StringUtils.convertToBool(
						SharedObjects.getEnvironmentValue("SSEnableDBSearchShortcut"), false )) &&
				(!useNativeQueryStyle) )
		{
			// Search shortcut for client-controlled requests: run the query
			//  on the DATABASE search engine.
			String clientControlled = m_binder.getLocal("ClientControlled");
			String isJava = m_binder.getLocal("IsJava");
			// Either parameter being present, with any value, triggers the shortcut; it is reached
			// only when no ssUserSearchText was given.
			if(clientControlled != null || isJava != null)
			{
				// Engine name, format and cache flag are written before the reload, so
				// loadCommonSearchConfig reads the new settings.
				m_binder.putLocal("SearchEngineName","DATABASE");
				// Use the universal query format.
				m_binder.putLocal("SearchQueryFormat","universal");
				// Disable the SearchCache.
				m_binder.putLocal("UseSearchCache", "false");

				try
				{
					// Update field mappings etc for the new search configuration
					SearchService service = (SearchService)m_service;
					// If the reload fails, the error is only dumped; the search continues with the
					// binder values already changed.
					service.loadCommonSearchConfig(m_binder);
				}
				catch(DataException e)
				{
					SystemUtils.dumpException(null,e);
				}
			}
		}

		// Any non-empty ssDontShowInLists adds a clause on xDontShowInListsForWebsites, using the
		// same site-list matching as the scope filter.
		String dontShowInLists = m_binder.getLocal("ssDontShowInLists");
		if(dontShowInLists != null && dontShowInLists.length() > 0)
		{
			// create a scope query
			String scopeQuery = "(";
			if(useSubstring)
			{
				// Implement the indexing so we can just use ",siteId," to get
				// in-scope documents (using the Oracle Text <substring> operator).
				scopeQuery += "xDontShowInListsForWebsites <substring> `," + siteId + ",`";
			}
			else if(useContains)
			{
				scopeQuery += "xDontShowInListsForWebsites <contains> `" + siteId + "`";
			}
			else
			{
				// siteId first in the list:
				scopeQuery += "xDontShowInListsForWebsites <starts> `" + siteId + ",` <or> ";
				// siteId last in the list:
				scopeQuery += "xDontShowInListsForWebsites <ends> `," + siteId + "` <or> ";
				// siteId is the only site:
				scopeQuery += "xDontShowInListsForWebsites <matches> `" + siteId + "` <or> ";
				// siteId inside the list:
				scopeQuery += "xDontShowInListsForWebsites <substring> `," + siteId + ",`";
			}
			scopeQuery += ")";

			// negate the scope query when hidden documents are to be excluded
			boolean excludeFromListsScope = StringUtils.convertToBool(dontShowInLists, false);
			String prefix = "";
			// A true value excludes documents hidden for this site. Any other non-empty value,
			// such as "0", keeps the clause un-negated, so only hidden documents match.
			if(excludeFromListsScope)
			{
				// exclude searched documents in the scope query
				prefix = "<not> ";
			}

			scopeQuery = prefix + scopeQuery;

			// combine with any text supplied by user.
			if(queryText.length() == 0)
			{
				queryText = scopeQuery;
			}
			else
			{
				queryText = "(" + queryText + ") <and> " + scopeQuery;
			}
		}


		// restrict to the requested object type; layout files and page
		// templates are treated as the same type
		String objectType  = removeQueryQuotes(m_binder.getLocal("ssWebsiteObjectType"));
		// Layout File and Page Template each also match the other. For "layout file" the clause is
		// "xWebsiteObjectType <matches> `layout file` <or> xWebsiteObjectType <matches> `Page
		// Template`".
		if(objectType != null && objectType.length() > 0)
		{
			String thisQuery = "xWebsiteObjectType <matches> `" + objectType + "`";
			if(objectType.equalsIgnoreCase("Layout File"))
			{
				thisQuery += " <or> xWebsiteObjectType <matches> `Page Template`";
			}
			else if(objectType.equalsIgnoreCase("Page Template"))
			{
				thisQuery += " <or> xWebsiteObjectType <matches> `Layout File`";
			}

			if(queryText.length() == 0)
				queryText = thisQuery;
			else
				queryText = "(" + queryText + ") <and> (" + thisQuery + ")";
		}

		// Clauses nest in the order they were added, e.g. "(((user) <and> scope) <and> hidden)
		// <and> (type)".
		m_binder.putLocal("QueryText", queryText);

		// trace for help with debugging
		SystemUtils.trace("jalvivex-urls","preProcessSearchResults: QueryText(out)='" + queryText + "'");
	}

	/**
	 * Returns the same reference when the value is null or has no backtick; otherwise it copies
	 * every other character, so "a`b`" becomes "ab".
	 */
	private static String removeQueryQuotes(String value)
	{
		if(value == null || value.indexOf('`') < 0)
			return value;
		StringBuffer buf = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c != '`')
				buf.append(c);
		}
		return buf.toString();
	}

	public void postProcessSearchResults() throws ServiceException
	{
		// avoid futile work if user doesn't care about result's url
		boolean bComputeFriendlyUrl = StringUtils.convertToBool(m_binder.getLocal("computeFriendlyUrls"), true);
		// Defaults to true, so only an explicit false value skips the URL work.
		if(!bComputeFriendlyUrl)
		{
			if(SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-urls","postProcessSearchResults: computeFriendlyUrls set to FALSE - returning immediately.");
			}
			return;
		}

		// return if there is no results set to process
		DataResultSet DRSet = (DataResultSet)m_binder.getResultSet("SearchResults");
		// first() returning false means there are no rows; it also moves the cursor, which is
		// saved again and restored further down.
		if(DRSet == null || !DRSet.first())
		{
			if(SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-urls","postProcessSearchResults: SearchResults empty - returning immediately.");
			}
			return;
		}

		// Get handle on SSServiceHandler code instance
		SSServiceHandler ssHandler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
		// URL building needs site addresses from this handler, so a missing handler aborts the
		// request.
		if(ssHandler == null)
		{
			throw new ServiceException(-1,"Failed to get SSServiceHandler(postProcessSearchResults)");
		}

		SystemUtils.trace("jalvivex-urls","postProcessSearchResults: ---------- start ----------");

		// Add a new column into the resultset to hold the ssUrl value
		FieldInfo ssUrlFI = new FieldInfo();
		// The new column is appended to every row; the second getFieldInfo call reads back the
		// index that appendFields assigned.
		ssUrlFI.m_name = "ssUrl";
		ssUrlFI.m_type = 6;
		Vector newColumns = new Vector(1);
		newColumns.addElement(ssUrlFI);
		DRSet.appendFields(newColumns);
		DRSet.getFieldInfo("ssUrl", ssUrlFI);

		// Get the index of dDocName
		FieldInfo dDocNameFI = new FieldInfo();
		// Provides the dDocName column index used to read each row's content ID.
		DRSet.getFieldInfo("dDocName", dDocNameFI);

		// Determine if an explicit target Node Id was supplied for all results
		String ssTargetNodeId = m_binder.getLocal("ssTargetNodeId");
		String ssTargetSiteId = m_binder.getLocal("ssTargetSiteId");
		String ssSourceNodeId = m_binder.getLocal("ssSourceNodeId");
		String siteId = m_binder.getLocal("siteId");
		String siteRootDir  = "";

		// If an explicit target Node Id was supplied, we can compute the url here
		if(ssTargetNodeId != null && ssTargetNodeId.length() > 0)
		{
			// A missing target site is resolved from the node, with the current siteId passed as a
			// hint.
			if(ssTargetSiteId == null || ssTargetSiteId.length() == 0)
			{
				// do our best to get ssTargetSiteId
				ssTargetSiteId = ssHandler.getUniqueNodeSiteId(ssTargetNodeId, siteId);
			}

			// For a different site, the base is that site's default HTTP address plus the node's
			// site-relative path; otherwise it is a server-relative path. The base is computed
			// once and reused for every row.
			if(!ssTargetSiteId.equalsIgnoreCase(siteId))
			{
				// target is in different site
				String siteServerRoot = ssHandler.getDefaultHttpSiteAddress(ssTargetSiteId);
				siteRootDir  = siteServerRoot +
							getSiteRelativeUrl(ssTargetSiteId, ssTargetNodeId, false);
			}
			else
				siteRootDir  = getServerRelativeUrl(siteId, ssTargetNodeId, false);

			if(SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-urls","postProcessSearchResults: explicit target Node Id specified (" +
						ssTargetNodeId + ") URL base='" + siteRootDir + "'");
			}
		}

		SSPageLocator pageLocator = null;
		String normalizedUrl;
		String targetSiteId;
		String friendlyName;
		String docName;

		// save current row so we can reset it when done processing
		int iOriginalRowIndex = DRSet.getCurrentRow();
		DRSet.first();


		while(DRSet.isRowPresent())
		{
			normalizedUrl = "";
			targetSiteId = null;

			// friendly file name of the result's document
			docName = DRSet.getStringValue(dDocNameFI.m_index);
			friendlyName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, docName);

			// Each URL is the shared base plus the friendly name. targetSiteId is set so the
			// external-site check below still applies.
			if(ssTargetNodeId != null && ssTargetNodeId.length() > 0)
			{
				// use previously computed siteRootDir  (nominal case)
				normalizedUrl = siteRootDir  + friendlyName;
				targetSiteId = ssTargetSiteId;
			}
			else
			{
				try
				{
					// Created lazily, only when a row needs a lookup, and then reused for the
					// remaining rows.
					if(pageLocator == null)
						pageLocator = new SSPageLocator(m_binder, m_service);

					// look up the page that displays this document
					if(pageLocator.getPageByDocName(docName, false) == true)
					{
						// When the lookup succeeds, the URL is read from the binder's targetPage;
						// otherwise it is built from the binder's targetSiteId and targetNodeId.
						normalizedUrl = m_binder.getLocal("targetPage");
					}
					else
					{
						targetSiteId = m_binder.getLocal("targetSiteId");
						// use friendly file name and target root dir for url
						String siteRelativeUrl = getSiteRelativeUrl(targetSiteId,
									m_binder.getLocal("targetNodeId"), false);
						normalizedUrl = siteRelativeUrl + friendlyName;

						// For a cross-site target, the source site and node are appended before
						// the other site's address is prefixed. With siteId "A", node "5" and
						// relative "sec/doc.htm", this gives "<siteB
						// address>sec/doc.htm?ssSourceSiteId=A&ssSourceNodeId=5".
						if(!targetSiteId.equalsIgnoreCase(siteId))
						{
							// target is in different site
							String siteServerRoot = ssHandler.getDefaultHttpSiteAddress(targetSiteId);
							if((siteId != null) && (siteId.length() > 0))
								normalizedUrl += "?ssSourceSiteId=" + siteId;
							if((ssSourceNodeId != null) && (ssSourceNodeId.length() > 0))
								normalizedUrl += "&ssSourceNodeId=" + ssSourceNodeId;
							normalizedUrl = siteServerRoot + normalizedUrl;
						}
						else
							normalizedUrl = ssHandler.getServerRelativeSiteRoot(targetSiteId) + normalizedUrl;
					}
				}
				catch(ServiceException e)
				{
					SystemUtils.trace("jalvivex-urls","postProcessSearchResults: Failed to locate target node to dislpay document with ContentID '" + docName + "'");
					// When the page cannot be found, the bare content ID becomes the URL.
					normalizedUrl = docName;
				}
			}

			// discard searched-only external content
			if(normalizedUrl != null && normalizedUrl.length() != 0 && targetSiteId != null)
			{
				// Rows whose known target site exists and is external get a null URL, so their
				// ssUrl stays unset. This test is skipped when targetSiteId is null, as on the
				// targetPage and failure paths.
				if(ssHandler.siteExists(targetSiteId) && ssHandler.isSiteExternal(targetSiteId))
					normalizedUrl = null;
			}

			// override ssUrl value with new normalized value
			if(normalizedUrl != null && normalizedUrl.length() > 0)
			{
				try
				{
					// A write failure is only printed, and the loop moves on to the next row.
					DRSet.setCurrentValue(ssUrlFI.m_index, normalizedUrl);

					if(SystemUtils.m_verbose)
					{
						String trace = "postProcessSearchResults: ";
						trace += "ssTargetNodeId='" + ssTargetNodeId + "' ";
						trace += "ssSourceNodeId='" + ssSourceNodeId + "' ";
						trace += "ssTargetSiteId='" + ssTargetSiteId + "' ";
						trace += "siteId='" + siteId + "' ";
						trace += "dDocName='" + docName + "' ";
						trace += "ssSiteRootRelativeUrl='" + normalizedUrl + "' ";
						SystemUtils.trace("jalvivex-urls", trace);
					}
				}
				catch(DataException e)
				{
					e.printStackTrace();
				}
			}

			// The loop ends when isRowPresent() becomes false after the last row.
			DRSet.next();
		}

		// reset rowset to original value
		DRSet.setCurrentRow(iOriginalRowIndex);

		SystemUtils.trace("jalvivex-urls","postProcessSearchResults: ---------- end ----------");
	}
}
