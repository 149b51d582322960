/*
 * Reacts to server filter events named by the cached "filterParameter" value. After services load,
 * it walks every row of WizardDefinitions, and for each wizard it checks that its page table has
 * no repeated page names, sorts it by wpOrder and stores it back in SharedObjects. At the end of a
 * request, it copies wizardPageRedirectParams into RedirectParams. doFilter returns 0 on every
 * path.
 */
package commonutils.wizard;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.Properties;

public class CUWizardFilters implements FilterImplementor {
	
	/**
	 * Handles the wizard filter events.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {
		
		// A missing or non-string parameter is logged, and nothing else is done for this event.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj == null || !(paramObj instanceof String)) {
			IdcMessage msg = new IdcMessage("csFilterNoParam");
			Report.error("commonutilities.wizard", null, msg);
			return 0;
		}
		
		String param = (String)paramObj;
		if (param.equals("extraAfterServicesLoadInit")) {
			initWizards(cxt);
		} else if (param.equals("onEndServiceRequestActions")) {
			String redirectParams = binder.getLocal("wizardPageRedirectParams");
			// RedirectParams is replaced only when the wizard value exists; otherwise any existing
			// redirect stays as it is.
			if (redirectParams != null) {
				binder.putLocal("RedirectParams", redirectParams);
			}
		}
		
		return 0;
	}
	
	/**
	 * Initialize wizards.
	 */
	public void initWizards(ExecutionContext cxt) throws DataException, ServiceException {
		
		DataResultSet drset = SharedObjects.getTable("WizardDefinitions");
		// Wizards are processed in table order; an exception for one wizard's pages stops the
		// loop, so later wizards are left unsorted.
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			String wizardName = ResultSetUtils.getValue(drset, "wdName");
			String pageDefinition = ResultSetUtils.getValue(drset, "wdPageDefinition");
			initPages(wizardName, pageDefinition, cxt);
		}
	}

	/**
	 * Initialize wizard page informations.
	 * @param wizardName wizard name
	 * @param pageDefinition page definition
	 */
	public void initPages(String wizardName, String pageDefinition, ExecutionContext cxt)
			throws DataException, ServiceException {
		
		DataResultSet drset = SharedObjects.getTable(pageDefinition);
		if (drset == null) {
			String errorMsg = LocaleResources.getString("csWizardPagesNotExist",
					cxt, pageDefinition, wizardName);
			throw new ServiceException(errorMsg);
		}
		
		// Make sure there are no duplicate pages
		Properties pageMap = new Properties();
		// Properties serves as a set of names already seen; the second "Intro" row, for example,
		// throws before any sorting, so the stored table stays unchanged.
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			String pageName = ResultSetUtils.getValue(drset, "wpName");
			if (pageMap.getProperty(pageName) != null) {
				String errorMsg = LocaleResources.getString("csWizardDuplicatePages",
						cxt, pageName, wizardName);
				throw new DataException(errorMsg);
			}
			pageMap.put(pageName, "1");
		}
		
		// Sort the result set
		int orderIndex = ResultSetUtils.getIndexMustExist(drset, "wpOrder");
		// The order column must exist, or the lookup above throws. The sort type is set to 3 and
		// the order to ascending before sort() runs.
		ResultSetTreeSort treeSort = new ResultSetTreeSort(drset, orderIndex, true);
		treeSort.m_fieldSortType = 3;
		treeSort.m_isAscending = true;
		// The sorted table is stored again under the same name, so CUWizardUtils.getWizardInfo
		// later walks pages in wpOrder order.
		treeSort.sort();
		
		// Register the result set with SharedObjects
		SharedObjects.putTable(pageDefinition, drset);
	}
	
	public static Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
	
}
