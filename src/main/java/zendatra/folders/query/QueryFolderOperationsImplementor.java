/*
 * Handles folder operations for query folders, which store a query text, format, sort settings and
 * filter on a folder row. Create and update first validate the request's fQueryText in the binder,
 * evaluate its script and convert its dates. They then let the base implementation write the
 * folder, and write the query-folder row with IqflFolder or UQflFolder while override values are
 * pushed onto the item. Insert, move and copy-into pass a localized error to the service.
 * Recursive delete and copy-from only set QFSkipChildrenRetrieval in the binder that this class
 * shares with the base class.
 */
package zendatra.folders.query;

import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderOperationsImplementor;
import zendatra.folders.FoldersUtils;
import zendatra.shared.PluginFilters;

import java.io.IOException;

public class QueryFolderOperationsImplementor extends FolderOperationsImplementor
{

	@Override
	public FolderItem createItem(FolderItem parent, int flags)
		throws DataException, ServiceException
	{
		// These locals are set before validation and the base create so both see a query folder as
		// not prompting for metadata and not a contribution.
		m_binder.putLocal("fPromptForMetadata", "0");
		m_binder.putLocal("fIsContribution", "0");
		
		// A caller-supplied fInhibitPropagation is kept; only a missing one gets the default.
		if (m_binder.getLocal("fInhibitPropagation") == null)
		{
			m_binder.putLocal("fInhibitPropagation", "17");
		}
		
		// Runs before the base create so invalid query text aborts before any folder exists, and
		// so the evaluated text it puts back into fQueryText is what gets stored below.
		validateQueryTextForCreateUpdate();

		FolderItem item = super.createItem(parent, flags);

		Report.trace("frameworkfolders", "Create - Creating Query Folder "
			+ item.getQualifiedName(), null);
		
		// Fields not taken from the request are stored as empty strings. The format stays
		// UNIVERSAL unless a non-blank fQueryFormat arrives, so a format of "  " still gives
		// UNIVERSAL.
		item.setFieldValue("fQueryText", m_binder.get("fQueryText"));
		item.setFieldValue("fQueryFormat", "UNIVERSAL");
		item.setFieldValue("fSortField", m_binder.get("fSortField"));
		item.setFieldValue("fSortOrder", m_binder.get("fSortOrder"));
		item.setFieldValue("fQueryFullText", "");
		item.setFieldValue("fQueryFieldValues", "");
		item.setFieldValue("fSearchProviders", "");
		item.setFieldValue("fSearchForm", "");
		String fApplication = (m_binder.getLocal("fApplication") == null) ?
			"query" : m_binder.getLocal("fApplication");
		item.setFieldValue("fApplication", fApplication);
		
		String qryFormat = m_binder.get("fQueryFormat");
		if (qryFormat != null && !qryFormat.trim().isEmpty())
		{
			item.setFieldValue("fQueryFormat", (m_binder.get("fQueryFormat")));
		}

		// The filter is extended with favorites and follows values for a new item (first argument
		// true). It is set on the item and also pushed as an override, so the insert query reads
		// the combined value.
		String queryFilter = m_binder.getLocal("fQueryFilter");
		queryFilter = FoldersUtils.appendFavoritesFollowsFilterValues(true,
			m_binder, queryFilter, item);

		item.setFieldValue("fQueryFilter", queryFilter);

		DataBinder pushBinder = m_binder.createLocaleEquivalentDataBinder();
		pushBinder.putLocal("fQueryFilter", queryFilter);

		item.pushOverrideFieldValues(pushBinder);

		// The pop in finally restores the item's normal field values even when the insert fails.
		try
		{

			m_workspace.execute("IqflFolder", item);

		}
		finally
		{
			item.popOverrideFieldValues();
		}

		// Parent, item and flags are cached on the service so handlers of qflPostCreateItem can
		// read them.
		m_service.setCachedObject("parent", parent);
		m_service.setCachedObject("folderItem", item);
		m_service.setCachedObject("flags", Integer.valueOf(flags));
		PluginFilters.filter("qflPostCreateItem", m_workspace, m_binder, m_service);

		return item;
	}


	@Override
	public void insertItemIntoParent(FolderItem parent, FolderItem item, int flags)
		throws DataException, ServiceException
	{
		// No item is attached; a localized message is built and handed to the service's exception
		// helper.
		String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateFolderUnderQueryFolder",
			null);

		m_service.createServiceException(null, errorMsg);
	}


	@Override
	public void updateItem(FolderItem item, int flags)
		throws DataException, ServiceException
	{
		Report.trace("frameworkfolders", "Update Query Folder - Updating item "
			+ item.getQualifiedName(), null);

		// The override binder copies all of the request's local data, so every local value sent
		// becomes an override of the item's fields.
		DataBinder pushBinder = m_binder.createLocaleEquivalentDataBinder();
		pushBinder.setLocalData(m_binder.getLocalData());

		// Only non-leaf items get the filter recomputed, with the update flag false.
		if (!item.m_isLeaf)
		{
			String queryFilter = m_binder.getLocal("fQueryFilter");

			queryFilter = FoldersUtils.appendFavoritesFollowsFilterValues(
				false, m_binder, queryFilter, item);

			pushBinder.putLocal("fQueryFilter", queryFilter);
		}

		item.pushOverrideFieldValues(pushBinder);
		
		if (!item.m_isLeaf)
		{
			// Validation runs after the overrides are pushed, and its rewritten fQueryText lives
			// in m_binder, not in pushBinder's earlier copy.
			validateQueryTextForCreateUpdate();

			super.updateItem(item, flags);

			// The stored query-folder row is read back, and its values are copied onto the item
			// only where the item has none. This way UQflFolder rewrites untouched columns with
			// their current values.
			ResultSet rset = m_workspace.createResultSet("QQflFolder", item);

			DataResultSet qfDataRset = new DataResultSet();
			qfDataRset.copy(rset);
			// Values are read from the first row only.
			qfDataRset.first();
			int numFields = qfDataRset.getNumFields();

			for (int fieldNo = 0; fieldNo < numFields; fieldNo++)
			{
				String fieldName = qfDataRset.getFieldName(fieldNo);
				String fieldValue = qfDataRset.getStringValue(fieldNo);

				if (item.get(fieldName) == null)
				{
					item.setFieldValue(fieldName, fieldValue);
				}
			}

			m_workspace.execute("UQflFolder", item);
		}
	}

	
	@Override
	public void deleteRecursiveRequest(FolderItem item, int flags)
	{
		Report.trace("frameworkfolders", 
		                	 "Setting QFSkipChildrenRetrieval to skip running delete operation on children.", null);
		// No children are deleted here; the flag tells the framework to skip retrieving them.
		m_binder.putLocal("QFSkipChildrenRetrieval", "1");
		return;
	}

	/*
	 * @see FolderOperationsImplementor#deleteItem(zendatra.folders.FolderItem, int)
	 * @param item            <code>FolderItem</code> object.
	 * @param flags           Flags passed on to the base implementation.
	 */
	@Override
	public void deleteItem(FolderItem item, int flags)
		throws DataException, ServiceException
	{
		// The base delete runs first, then DQflFolder removes the query-folder row for the same
		// item.
		super.deleteItem(item, flags);
		m_workspace.execute("DQflFolder", item);
	}


	@Override
	public void moveItemInto(FolderItem source, FolderItem target, int sourceFlags,
		int targetFlags)
	throws DataException, ServiceException
	{
		String errorMsg = LocaleUtils.encodeMessage("csFldUnableToMoveItemsIntoQueryFolder",
			null);
		// Moving into a query folder is refused through the service with a localized message.
		m_service.createServiceException(null, errorMsg);
	}


	@Override
	public void copyItemFrom(FolderItem source, FolderItem target, int sourceFlags,
		int targetFlags)
	{
		Report.trace("frameworkfolders", 
		                	 "Setting QFSkipChildrenRetrieval to skip running copy operation on children.", null);		
		// Children are not copied; only the skip flag is set.
		m_binder.putLocal("QFSkipChildrenRetrieval", "1");
		return;
	}

	protected DynamicHtmlMerger getDynamicHtmlMerger(ExecutionContext cxt)
			throws DataException
		{
			// The merger must already be cached on the context as "PageMerger".
			// createDataException always throws, so null is never returned.
			DynamicHtmlMerger pm = (DynamicHtmlMerger) cxt.getCachedObject("PageMerger");
			if (pm == null)
			{
				createDataException(null, "csSearchPageMergerNotAvailable");
			}
			return pm;
		}	

		protected void createDataException(Exception e, String msg)
			throws DataException
		{
			// The cause's message, if any, becomes the argument of the localized message.
			String priorMsg = null;
			if (e != null)
			{
				priorMsg = e.getMessage();
			}
			throw new DataException(LocaleUtils.encodeMessage(msg, priorMsg));
		}	
	
	
	@Override
	public FolderItem copyItemInto(FolderItem source, FolderItem target, int sourceFlags,
		int targetFlags)
	throws DataException, ServiceException
	{
		String errorMsg = LocaleUtils.encodeMessage("csFldUnableToCopyItemsIntoQueryFolder",
			null);
		// Copying into a query folder is refused through the service.
		m_service.createServiceException(null, errorMsg);
		return target;
	}
	
	/**
	 * Validates the query text for invalid date caused by @@ IDOC Script directive. Error
	 * message is thrown for invalid date format.
	 * 
	 * @throws DataException
	 */
	public void validateQueryTextForCreateUpdate() throws ServiceException, DataException
	{
		// Null or blank text skips the format check but still goes through script evaluation and
		// date conversion.
		String queryText = m_binder.getLocal("fQueryText");
		if (queryText == null)
		{
			queryText = "";
		}
		queryText = queryText.trim();
		if(!queryText.isEmpty())
		{
			if (!QueryFoldersUtils.validateQueryTextFormat(queryText))
			{
				String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText",
					null, queryText);
				throw new ServiceException(msg);
			}
		}
		
		// marks that a query folder is being created or updated
		m_binder.putLocal("isCreateUpdateQryFld", "1");
		// Receives the converted text; if it stays blank, fQueryText is left as sent.
		IdcStringBuilder newQueryText = new IdcStringBuilder();
        // Script in the text is evaluated before date conversion; evaluation failures become a
        // DataException carrying csSearchUnableToPrepareQueryText.
        DynamicHtmlMerger dhtml = getDynamicHtmlMerger(m_service);
		try
		{
			queryText = dhtml.evaluateScript(queryText);
		}
		catch (IllegalArgumentException e)
		{
			createDataException(e, "csSearchUnableToPrepareQueryText");
		}
		catch (IOException e)
		{
			createDataException(e, "csSearchUnableToPrepareQueryText");
		}
		
		QueryFoldersUtils.validateAndConvertQueryTextDate(newQueryText, queryText, m_binder, m_service);
		
		//if original queryText value was updated with dhtml merge value, then binder local
		// value for fQueryText is set with the latest value
		if(!newQueryText.toString().trim().isEmpty())
		{
			m_binder.putLocal("fQueryText", newQueryText.toString());
		}		
	    // The marker is set only for evaluation and conversion above.
	    m_binder.removeLocal("isCreateUpdateQryFld");
	}	

    /**
     * Tells where this component came from.
     * 
     * @return this component's version info.
     */
    public static Object idcVersionInfo(Object m)
    {
    	return "releaseInfo=dev" + ",releaseRevision=$Rev: 152620 $";
    }
}
