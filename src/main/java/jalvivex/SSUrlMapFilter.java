/*
 * Prepares a request for URL-mapped site addressing. It loads the folder and domain maps, strips
 * ports from the domain entries, and sorts domain rows so longer keys come first. Both maps are
 * published to the binder as ssDomainMap and ssFolderMap. It then copies the web-filter ignore
 * list, sets the flag that enables post-map URL processing, and makes sure ssoriginalurl is among
 * the auth extra request parameters.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcComparator;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class SSUrlMapFilter implements FilterImplementor
{
	public static String IDC_AUTH_EXTRA_REQUEST_PARAMS = "IdcAuthExtraRequestParams";
	public static String SS_ORIGINAL_URL = "ssoriginalurl";

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// Slot 0 holds the folder map and slot 1 the domain map.
		final ResultSet[] urlMaps = SSUrlMap.getUrlMaps(ws);
		final DataResultSet folderMap = (DataResultSet)urlMaps[0];
		final DataResultSet domainMap = (DataResultSet)urlMaps[1];

		// remove any port number from the domain map so site urls work
		// for incoming requests with or without the optional port number.
		SSUrlMap.removePorts(domainMap);

		// sort the domain map so the longest keys match first
		if(domainMap != null && !domainMap.isEmpty() && domainMap.first())
		{
			FieldInfo fi = new FieldInfo();
			if(domainMap.getFieldInfo("ssKey", fi))
			{
				final int iUrlMapKeyIndex = fi.m_index;
				// longest keys end up first in resulting List after sort
				SSCommon.sortResultSet(domainMap, new IdcComparator() {
					public int compare(Object left, Object right)
					{
						java.util.Vector rowLeft = (java.util.Vector)left;
						java.util.Vector rowRight = (java.util.Vector)right;
						String l = (String)rowLeft.elementAt(iUrlMapKeyIndex);
						String r = (String)rowRight.elementAt(iUrlMapKeyIndex);
						// Sorts by descending key length: for "a.b.com" (7) against "b.com" (5)
						// the result is 5 - 7 = -2, so "a.b.com" is placed first.
						return r.length() - l.length();
					}
				});
			}
		}

		binder.addResultSet("ssDomainMap", domainMap);
		binder.addResultSet("ssFolderMap", folderMap);


		String ignoreList = SharedObjects.getEnvironmentValue("SSWebFilterIgnoreList");
		if(ignoreList == null)
			ignoreList = "";

		// copy config val into binder for response processor
		binder.putLocal("SSWebFilterIgnoreList",ignoreList);

		// enable response processor
		binder.putLocal("CHECK_PROCESS_URLS_POST_MAP","1");

		// always provide httprelativewebroot for outgoing url manipulations(s)
		binder.putLocal("HttpRelativeWebRoot", DocumentPathBuilder.getRelativeWebRoot());

		// For authentication enabled sites, preserve original request params
		Vector extraParamList = StringUtils.parseArray(
			binder.getLocal(IDC_AUTH_EXTRA_REQUEST_PARAMS), ',', '^');
		// The list is parsed with ',' as the separator and '^' as the escape character. The name
		// is added only if absent, so repeated calls never duplicate it.
		if(!extraParamList.contains(SS_ORIGINAL_URL))
		{
			extraParamList.addElement(SS_ORIGINAL_URL);
			String param = StringUtils.createString(extraParamList, ',', '^');
			binder.putLocal(IDC_AUTH_EXTRA_REQUEST_PARAMS, param);
		}

		return 0;
	}
}
