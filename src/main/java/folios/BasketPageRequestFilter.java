/*
 * Runs when a BASKET_PAGE page is requested and brings the stored basket up to date. It loads the
 * basket rows, fetches current document info for each row's dID, and finds the rows whose fields
 * differ. For the changed rows it builds one "updateRows" topic edit and applies it through the
 * service. The caller's local data is swapped out for the duration and restored afterwards. The
 * basket result set is then dropped, and the user's cached content_basket topic is cleared so it
 * is reloaded.
 */
package folios;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Filter applied to BASKET_PAGE page requests
 *
 */
public class BasketPageRequestFilter implements FilterImplementor {
	/**
	 * These hold the arguments of the latest doFilter call so refreshBasket can use them, which
	 * means one instance serves one request at a time.
	 */
	Workspace m_ws;
	DataBinder m_binder;
	ExecutionContext m_cxt;

	/**
	 * doFilter method checks to see if request is for BASKET_PAGE then calls refreshBasket method
	 * @param ws
	 * @param binder
	 * @param cxt
	 * @throws DataException
	 * @throws ServiceException
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {
		m_ws = ws;
		m_binder = binder;
		m_cxt = cxt;
		int returnCode = 0;
		// Any other page passes through untouched with 0.
		String name = binder.get("Page");
		if (!"BASKET_PAGE".equals(name)) {
			return 0;
		}
		returnCode = refreshBasket();
		return returnCode;
	}
	
	/**
	 * refreshBasket updates the stored basket rows whose item information has changed
	 * @return always 0
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int refreshBasket() throws DataException, ServiceException {
		
		String basketId = m_binder.getLocal("cpdBasketID");
		if (basketId == null || basketId.trim().isEmpty()) {
			return 0;
		}
		// Fresh local data keeps the script and topic edits below from seeing or changing the
		// request's other locals. oldProps is restored in finally.
		Properties oldProps = m_binder.getLocalData();
		Properties p = new Properties();
		m_binder.setLocalData(p);
		m_binder.putLocal("cpdBasketID",basketId);
		Service service = (Service)m_cxt;
		try {
			try {
				// If the script fails with an IOException, the error is only logged, and the null
				// check on the result set below ends the refresh.
				PageMerger pm = service.getPageMerger();
				pm
						.evaluateScript("<$exec utLoadResultSet(\"content_basket\", cpdBasketID)$>");
			} catch (IOException ignore) {
				SystemUtils.dumpException(null, ignore);
			}
			// utLoadResultSet makes the basket available as a result set named by the basket ID
			// itself.
			DataResultSet basketItemsResultSet = (DataResultSet) m_binder
					.getResultSet(basketId);
			if (basketItemsResultSet == null) {
				return 0;
			}
			DataResultSet drset = null;
			Properties props = null;
			int count  = 0 ;
			// The finished topic string looks like
			// "updateRows:content_basket:B1:dID,targettype:2": the basket ID, the comma-joined
			// column names, then the number of changed rows.
			StringBuffer  updateTopicSB = new StringBuffer("updateRows:content_basket:"+basketId +":");
			String[] basketItemsFieldList = ResultSetUtils.getFieldListAsStringArray(basketItemsResultSet);
			basketItemsResultSet.first();
			while (basketItemsResultSet.isRowPresent()) {
				String itemdID = ResultSetUtils.getValue(basketItemsResultSet,
						"dID");
				String itemType = ResultSetUtils.getValue(basketItemsResultSet,
						"targettype");
				// The current item is published as cached objects so refreshBasketItemsList
				// filters can inspect it. A non-zero return from them skips the row.
				m_cxt.setCachedObject("itemdID", itemdID);
				m_cxt.setCachedObject("itemType", itemType);
				if (PluginFilters.filter("refreshBasketItemsList", m_ws,
						m_binder, m_cxt) != 0) {
					basketItemsResultSet.next();
					continue;
				}
				if (itemdID != null && !itemdID.trim().isEmpty()) {
					props = new Properties();
					props.put("dID", itemdID);
					Parameters param = new PropParameters(props);
					ResultSet itemInfo = m_ws.createResultSet("QdocInfo",
							param);
					if (itemInfo != null && !itemInfo.isEmpty()) {
						drset = new DataResultSet();
						drset.copy(itemInfo);
						HashMap mapChanged = new HashMap();
						
						String[] fieldsList = ResultSetUtils
								.getFieldListAsStringArray(basketItemsResultSet);
						int flag = 0;
						// A field counts as changed only when QdocInfo also has a column of that
						// name with a non-null, different value. Basket columns missing from
						// QdocInfo are left unchanged.
						for (String field : fieldsList) {
							String fieldValue = ResultSetUtils.getValue(
									basketItemsResultSet, field);
							if (drset.getStringValueByName(field) != null
									&& !drset.getStringValueByName(field)
											.equals(fieldValue)) {
								flag = 1;
								mapChanged.put(field, drset
										.getStringValueByName(field));
							}
						}
						boolean hasRow = drset.first();
						if (hasRow && flag == 1) {
							++count;
							// Changed rows are numbered from 1, and every column is written as a
							// numbered local, such as dID1, targettype1, dID2. Column names are
							// appended to the topic string only while the first row is handled.
							for (String basketItemsField : basketItemsFieldList) {
								if (count == 1)
									updateTopicSB.append(basketItemsField+",");
								if (mapChanged.containsKey(basketItemsField)) {
									m_binder.putLocal(basketItemsField+count,
											(String) mapChanged.get(basketItemsField));
								} else {
									m_binder.putLocal(basketItemsField+count,
											ResultSetUtils.getValue(
													basketItemsResultSet,
													basketItemsField));
								}
							}
						}
					}
				}
				basketItemsResultSet.next();
			}
			if (count  > 0 ){
				// The trailing comma left by the column loop is removed before the row count is
				// added.
				updateTopicSB.deleteCharAt(updateTopicSB.length()-1);
				updateTopicSB.append(":" +count);
				m_binder.putLocal("topicString2", updateTopicSB.toString());
				m_binder.putLocal("numTopics", "2");
				service.doCode("prepareTopicEdits");
				service.updateTopicInformation(m_binder);
			}
		} finally {
			// This runs even on the early return for a missing basket set, so the caller's locals
			// are always restored.
			m_binder.setLocalData(oldProps);
			m_binder.removeResultSet(basketId);
			UserData userData = service.getUserData();
			if (userData != null) {
				String topicCacheKey = "UserProfileTopic-" + userData.m_name	+ ":" + "content_basket";
				TopicInfo topicInfo = (TopicInfo) m_cxt.getCachedObject(topicCacheKey);

				if (topicInfo != null)
					m_cxt.setCachedObject(topicCacheKey, null);
			}

		}
		return 0;
	}	

	/**
	 * Returns a fixed version string and never reads obj.
	 */
	public static Object idcVersionInfo(Object obj)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 152432 $";
    }

}
