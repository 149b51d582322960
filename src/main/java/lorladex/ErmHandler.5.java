/*
 * Loads, edits and deletes records from external sources and prepares external and federated
 * searches, as service actions on the shared request binder. Per-source query names are built by
 * prefixing the binder's dSource onto a fixed suffix, so dSource must be set before those methods
 * run. getExternalItemInfoEx stores the item row under a caller-given name and also as DOC_INFO;
 * the edit and delete steps later read it back as EXTERNAL_ITEM_INFO_OLD or EXTERNAL_ITEM_INFO.
 * Condition variables set here, such as ForceEdit, shape the later steps of the same request.
 * Plugin filters run around each change so other components can add to it or stop it.
 */
package lorladex;
import commonutils.cache.CacheHandler;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;

public class ErmHandler extends ServiceHandler
{
	/**
	 * Read by deleteExternalItem for the frozen-state check; this class never assigns it, so it
	 * must be set before that method runs.
	 */
	protected NorraNoHandler m_rmaHandler = null;

	/**
	 * Gets external item info.
	 * 
	 */
	public void getExternalItemInfoEx(String rsetName) throws DataException, 
		ServiceException
	{
		// Loads the item with a source-specific query and stores a copy under rsetName and
		// DOC_INFO; throws when nothing is found.
		String sourceName = m_binder.getLocal("dSource");
		ResultSet rset = null;

		// Chooses the lookup key: by name, the QexternalDocInfoByName query and dDocName in the
		// error; otherwise QexternalDocInfo and dID.
		boolean isByName = DataUtils.getBoolean(m_binder, "isByName", false);

		if(isByName)
		{
			String query = sourceName+"QexternalDocInfoByName";
			rset = (ResultSet)m_workspace.createResultSet(query, m_binder);

			if(rset.isEmpty())
			{
				String externalID = (String)m_binder.getLocal("dDocName");
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalItemDoesNotExist", null, externalID));
			}
		}
		else		
		{
			String query = sourceName+"QexternalDocInfo";
			rset = (ResultSet)m_workspace.createResultSet(query, m_binder);
	
			if(rset.isEmpty())
			{
				// During an RMA update or import, an empty result is reported with the caller's
				// errorCreate text when given, otherwise with a generic creation error.
				boolean isImport = m_service.isConditionVarTrue("isRmaUpdating");
				
				if(isImport)
				{
					String errorUpdate = (String)m_binder.getLocal("errorCreate");
					
					if(errorUpdate == null)
					{
					errorUpdate = LocaleResources.getString("csErmErrorCreatingExternalItem", m_service);
					}

					throw new ServiceException(errorUpdate);
				}
				else
				{
					String externalID = (String)m_binder.getLocal("dID");
					throw new ServiceException(LocaleResources.getString(
						"csErmExternalItemDoesNotExist", null, externalID));
				}
			}		
		}

		// Copies the row's values into the binder's local data before the row is detached into a
		// DataResultSet.
		m_binder.attemptRawSynchronizeLocale(rset);

		// The copy means both names point at one detached DataResultSet, so later changes to one
		// show in the other.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		m_binder.addResultSet(rsetName, drset);	
		
		//put into "DOC_INFO" as well
		m_binder.addResultSet("DOC_INFO", drset);	

		//if this isn't physical, then look at the access level to see if frozen items may be edited
		if(!sourceName.equals("Physical"))
		{
			// For non-physical items, when the bit with value 2 is set in the user's access level,
			// ForceEdit is turned on, and editExternalItem then skips its frozen check.
			int privilege = m_service.getServiceData().m_accessLevel;

			if((privilege & 2) > 0)
			{
				m_service.setConditionVar("RmaAllowEditFrozenItem", true);
				m_service.setConditionVar("ForceEdit", true);
			}
		}

		// Runs last, so filters see the loaded result sets and the condition variables set above.
		PluginFilters.filter("getExternalItemInfo", m_workspace, m_binder, m_service);

	}

	/**
	 * Maps the external item values to the binder.
	 * 
	 * @throws DataException
	 */
	public void mapExternalItemValuesToLocal() throws DataException
	{
		// The first action parameter names the result set to read; when it is absent the binder is
		// left unchanged.
		String rsetName = m_currentAction.getParamAt(0);

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);

		if(drset == null)
			return;

		int numFields = drset.getNumFields();
		
		for(int i=0; i<numFields; i++)
		{
			String fieldName = drset.getFieldName(i);
			String fieldValue = drset.getStringValue(i);

			// Fills only keys not already set, so request values win over stored ones; values come
			// from the result set's current row.
			if(m_binder.getLocal(fieldName) == null)
			{
				m_binder.putLocal(fieldName,fieldValue);
			}
		}
	}

	/**
	 * Edits an external item.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void editExternalItem() throws DataException, ServiceException
	{
		// Refuses to edit a frozen non-physical item unless ForceEdit is set, then runs the
		// source's update queries.
		String sourceName = m_binder.getLocal("dSource");

		//check for freeze state if we aren't forcing the edit anyway
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
		
		// The frozen check runs only when the earlier load stored EXTERNAL_ITEM_INFO_OLD; without
		// it the edit goes ahead unchecked.
		if(drset != null)
		{
			boolean forceEdit = m_service.isConditionVarTrue("ForceEdit");

			if(!forceEdit)
			{
				String isFrozen = ResultSetUtils.getValue(drset, "xDerivedIsFrozen");
			
				// Only the exact value "1" counts as frozen; null, empty or "0" all allow the
				// edit.
				if(isFrozen != null && isFrozen.equals("1"))
				{
					if(!sourceName.equals("Physical"))
						throw new ServiceException(LocaleResources.getString("csErmCannotEditFrozenItem", m_service));
				}
			}
		}

		// Filters run before any update, so one that throws stops the edit with no rows changed.
		PluginFilters.filter("ermEditExternalItem", m_workspace, m_binder, m_service);

		

		// For dSource "Physical" this runs PhysicalUexternalItem, then PhysicalUexternalItemRM.
		String query = sourceName+"UexternalItem";

		m_workspace.execute(query, m_binder);

		//fill out obligatory null	
		String lifeCycleID = m_binder.getLocal("xLifeCycleID");

		// xLifeCycleID is set to empty when absent, so the second update query always finds a
		// value for it.
		if(lifeCycleID == null)
			m_binder.putLocal("xLifeCycleID", "");

		query = query+"RM";
		
		m_workspace.execute(query, m_binder);

		m_service.isConditionVarTrue("IsExternalBatch");
	}

	/**
	 * Blocks deleting an item in a no-delete category unless the user holds the record.delete
	 * right, and always blocks deleting an item in a permanent category. Expects
	 * EXTERNAL_ITEM_INFO to have been loaded already.
	 */
	public void computeExternalDeleteSecurity() throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO");

		// The name put into dDocName for the error comes from dLongName or dDocName, depending on
		// what AdapterUtils reports for the source.
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(m_binder.getLocal("dSource"));
		String dDocName = "";
	
		if(useLongKeyName)
			dDocName = ResultSetUtils.getValue(drset, "dLongName");
		else
			dDocName = ResultSetUtils.getValue(drset, "dDocName");

		boolean isInNoDeleteCategory = false;

		String categoryID = ResultSetUtils.getValue(drset, "xCategoryID");

		// An item with no category skips the cached category lookup and counts as deletable here.
		if(categoryID != null && categoryID.length() > 0)
		{
			DataResultSet catMetaRset = (DataResultSet)CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
			if (catMetaRset != null && !catMetaRset.isEmpty())
			{
				isInNoDeleteCategory = StringUtils.convertToBool(ResultSetUtils.getValue(catMetaRset, "dIsNoDeleteCategory"), false);
			}
		}

		// The item's name is written to dDocName before the error is raised.
		if(isInNoDeleteCategory && !RmaAccessSecurityHandler.hasRmaRightsEx(
				m_service.getUserData(), "record.delete"))
		{
			m_binder.putLocal("dDocName", dDocName);
			throw new ServiceException(LocaleResources.getString("csRmaCannotDeleteItemInNoDeleteCategory", m_service));
		}

		// This check uses the folder and category ids and has no rights override, unlike the
		// no-delete check above.
		if (NorraNoHandler.isItemInPermanentCategory(
				ResultSetUtils.getValue(drset, "xFolderID"),
				ResultSetUtils.getValue(drset, "xCategoryID"),
				m_service.getWorkspace(), m_binder) == true)
		{
			m_binder.putLocal("dDocName", dDocName);
			throw new ServiceException(LocaleResources.getString("csRmaCannotDeleteItemInPermanentCategory", m_service));
		}

		// A ServiceException from the filter is rethrown as a DataException that keeps only its
		// message.
		try
		{
			PluginFilters.filter("postComputeExternalDeleteSecurity", m_workspace, m_binder, m_service);
		}
		catch (ServiceException e)
		{
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Deletes an external item
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void deleteExternalItem() throws DataException, ServiceException
	{
		// Deletes the item and its related rows through source-specific queries, with checks first
		// for physical items.
		String sourceName = m_binder.getLocal("dSource");

		//take the item name from the item info if present
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO");
		// When the loaded item info is present, its dDocName replaces the request's so the deletes
		// target the stored item.
		if (drset != null)
		{
			String docName = ResultSetUtils.getValue(drset, "dDocName");
			// The frozen check asks the records handler, so it relies on m_rmaHandler being set.
			if (m_rmaHandler.isContentItemFrozen())
			{
				IdcMessage idcMsg = new IdcMessage("csErmCannotDeleteFrozenItemOrItemIsInFrozenFolders", new Object[0]);
				m_service.createServiceException(idcMsg);
			}
			if (docName != null)
			{
				m_binder.putLocal("dDocName", docName);
			}
		}

		//If this is a physical type, make sure that it isn't associated with anything any more
		if(sourceName.equals("Physical"))
		{
			// A physical item is refused when QextItemContained returns a row, and then when
			// QrequestItemCheckedOut2 does; both checks run before anything is deleted.
			ResultSet rset = (ResultSet)m_workspace.createResultSet("QextItemContained", m_binder);

			if(rset.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToDeleteExternalItem", null);
				throw new ServiceException(msg);
			}

			rset = (ResultSet)m_workspace.createResultSet("QrequestItemCheckedOut2", m_binder);

			if(rset.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToDeleteExternalItemCheckedOut", null, LocaleResources.getString("wwCheckedOut", m_service));
				throw new ServiceException(msg);
			}
		}

		// Runs before the deletes, so a filter that throws leaves every row in place.
		PluginFilters.filter("deleteExternalItem", m_workspace, m_binder, m_service);

		// Removes the main row first, then five related row sets keyed on the same binder values;
		// for "Physical" the first query is PhysicalDexternalItem.
		String query = sourceName+"DexternalItem";

		m_workspace.execute(query, m_binder);
		m_workspace.execute(query+"RM", m_binder);
		m_workspace.execute(query+"PH", m_binder);
		m_workspace.execute(query+"PV", m_binder);
		m_workspace.execute(query+"RH", m_binder);
		m_workspace.execute(query+"RS", m_binder);

		// Only when ClearRetenStepsDocTitleOnDelete is on is a fixed title written through the
		// source's UretentionStepsTitle query.
		boolean clearTitle = SharedObjects.getEnvValueAsBoolean("ClearRetenStepsDocTitleOnDelete", false);
		if (clearTitle)
		{
			m_binder.putLocal("retentionStepsTitle", "-----------.");
			m_workspace.execute(sourceName+"UretentionStepsTitle",m_binder);
		}

		//remove the folder mappings and the freeze state of the item
		m_workspace.execute("DfoldersRecordsMapByDocId", m_binder);
		// Folder mappings use one shared query; the freeze state uses a source-specific one.
		m_workspace.execute(sourceName+"DexternalFreezeState", m_binder);

		m_binder.putLocal("StatusMessage", LocaleResources.getString(
			"csErmItemSuccessfullyDeleted", null));

		// Content-basket cleanup and the post-delete filter run after the status message is set,
		// so an error in either stops the service after the rows are gone.
		deleteExternalQuavaZaItems(sourceName);

		PluginFilters.filter("postDeleteExternalItem", m_workspace, m_binder, m_service);
	
		m_service.isConditionVarTrue("IsExternalBatch");
	}
	
	/**
	 * Prepares search fields
	 *
	 */
	public void prepareExternalSearchFields() throws DataException, ServiceException
	{
		// Only the parameter DefaultFreezeExternalItemSearchFields sets a value, and it sets a
		// fixed field list in the shared environment; other names do nothing.
		String objectName = m_currentAction.getParamAt(0);
		if (objectName.equals("DefaultFreezeExternalItemSearchFields"))
		{
			SharedObjects.putEnvironmentValue(objectName, "dDocName,dDocTitle,dCreateDate,dDocAuthor");			
		}
		
	}


	/**
	 * Sets up query flags
	 * @throws DataException 
	 */
	public void setExternalItemSearchQueryFlags() throws DataException
	{
		// Sets a flag only when every search field is a column of one external table (ExtItems or
		// ExtItemsRM) and the query text names none of that case's excluded columns.
		String resultsetName = m_binder.getActiveAllowMissing("ExtItemSrchQueryFlagsResultSet");

		if (resultsetName == null || resultsetName.length() <= 0)
			return;

		DataResultSet externalSearchTextRS = (DataResultSet)m_binder.getResultSet(resultsetName);
		DataResultSet externalItemsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
		DataResultSet externalItemsRMRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");

		
		// If the field result set or either table is missing, no flag is set and the query keeps
		// its joins.
		if (externalSearchTextRS == null || externalItemsRS == null || externalItemsRMRS == null)
			return;

		
		//find the fields in externalSearchtTextRS and ExternalItems and ExternalItemsRM tables and set the flag accordingly
		//if cannot find in both, then set flag to not avoid joins!
		String currentRSSourceName = "";
		// The first search row picks the candidate table, ExtItems before ExtItemsRM. If it fits
		// neither, or its field is empty, no flag is set.
		DataResultSet currentRS = new DataResultSet();
			
		//any value in external search text to start off with
		if (!externalSearchTextRS.isEmpty())
		{
			externalSearchTextRS.first();
			String field = ResultSetUtils.getValue(externalSearchTextRS, "field");
			//try to find in externalItemsRS
			if (field != null && field.length() > 0)
			{
				// Example: first field in ExtItems, second one not, gives ExtItems as candidate;
				// the loop below then clears it at the second row and no flag is set.
				if (RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRS, "dColumnName", field) != null)
				{
					//value found
					currentRS.copy(externalItemsRS);
					currentRSSourceName = "ExternalRetentionManager.ExtItems";
				}
				else if (RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRMRS, "dColumnName", field) != null)
				{
					//value found
					currentRS.copy(externalItemsRMRS);
					currentRSSourceName = "ExternalRetentionManager.ExtItemsRM";
				}
			}

		}

		//loop through
		if (currentRSSourceName != null && currentRSSourceName.length() > 0)
		{
			// Every row with a non-empty field must be found in the candidate table; one miss
			// clears it for good.
			if (externalSearchTextRS != null)
			{
				externalSearchTextRS.first();
				while (externalSearchTextRS.isRowPresent())
				{
					//get the value, search in current RS, if successful, then continue
					String field = ResultSetUtils.getValue(externalSearchTextRS, "field");
					//try to find in externalItemsRS
					if (field != null && field.length() > 0)
					{
						// A miss clears the name; later rows cannot restore it because the copy in
						// currentRS is never compared against again for a cleared name.
						if (RecordsProcessingUtils.findRowFromDataResultSet(currentRS, "dColumnName", field)  == null)
						{
							//not success, do not avoid joins
							currentRSSourceName = "";
						}
					}
					externalSearchTextRS.next();
				}
			}

			if (currentRSSourceName != null && currentRSSourceName.length() > 0)
			{
				//everything above is fine, 
				//now ExtTables We have to cross check if any of these two tables was referenced in the query text, if so then 
				//we still have to use joins

				String queryText = m_binder.getAllowMissing("QueryText");
				// The scan lowercases the text, so "DSECURITYGROUP" in any case also blocks the
				// ExtItemsRM flag.
				if (queryText != null && queryText.length() > 0)
				{
					if (currentRSSourceName.equals("ExternalRetentionManager.ExtItemsRM"))
					{
						//search for dSecurityGroup and dDocAccount
						if (queryText.toLowerCase().indexOf("dsecuritygroup") >= 0 ||
							queryText.toLowerCase().indexOf("ddocaccount") >= 0)
						{
							//cannot avoid joins
							currentRSSourceName= "";
						}
					}
					else if (currentRSSourceName.equals("ExternalRetentionManager.ExtItems"))
					{	
						//search for xCLBRA fields
						if (queryText.toLowerCase().indexOf("xclbrauserlist") >= 0 ||
							queryText.toLowerCase().indexOf("xclbraaliaslist") >= 0 ||
							queryText.toLowerCase().indexOf("xclbrarolelist") >= 0)
						{
							//cannot avoid joins
							currentRSSourceName= "";
						}
					}
				}
			}

			//everything is fine, set the flag as needed

			if (currentRSSourceName != null &&
				currentRSSourceName.equals("ExternalRetentionManager.ExtItems"))
			{
				// At most one of the two flags is set, and only to "true"; neither is ever cleared
				// here.
				m_binder.putLocal("isQueryTextOnlyExtItemsTableFields", "true");
			}
			else if (currentRSSourceName != null &&
				currentRSSourceName.equals("ExternalRetentionManager.ExtItemsRM"))
			{
				m_binder.putLocal("isQueryTextOnlyExtItemsRMTableFields", "true");
			}

		}
	}
	
	/**
	 * Gets the sources for external search page and makes the result set.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadExternalItemSearchInfo() throws DataException, ServiceException
	{

		// Builds SourceSearchList: an optional CS row for internal search, then each active
		// external source that passes the physical, filter and source-list checks.
		boolean isQuery = m_service.isConditionVarTrue("IsQuery");
		boolean isScreening = m_service.isConditionVarTrue("IsScreening");
		boolean isSingleSource = m_service.isConditionVarTrue("IsSingleSource");
		boolean includeInternalSearch = m_service.isConditionVarTrue("IncludeInternalSearch");
		boolean excludePhysicalSearch = m_service.isConditionVarTrue("ExcludePhysicalSearch");
		boolean isInternalSourceInList = false;
		Properties sourceMap = new Properties();

		// When dSource is absent, dSourceList is used and also written back into dSource.
		String sourceListStr = m_binder.getLocal("dSource");
		if (sourceListStr == null)
		{
			sourceListStr = m_binder.getLocal("dSourceList");
			if (sourceListStr != null)
			{
				m_binder.putLocal("dSource", sourceListStr);
			}
		}

		// The comma list becomes a lookup map; an empty list (numSources 0) means every source is
		// accepted.
		Vector sourceList = StringUtils.parseArrayEx(sourceListStr, ',', '^', true);
		int numSources = sourceList.size();

		for( int i = 0; i < numSources; ++i )
		{
			String sourceName = (String)sourceList.elementAt(i);
			sourceMap.put(sourceName, "1");

			// Record whether 'CS' is in the provided list of sources.
			if( sourceName.equals("CS") )
			{
				isInternalSourceInList = true;
			}
		}

		int numIncludedSources = 0;

		//determine whether or not we should search for internal results
		//we would go ahead and include the internal source only if we are either doing a screening or if it is specified in the includeInternalSearch parameter
		//if it is a query then need to be extra careful
		//so we are doing another check -- if the sourceList is empty (meaning an overall search) or if the sourceList specifically asks for this
		//then we will search it
		boolean isInternalSource = false;
		
		// Internal search needs screening or IncludeInternalSearch, and then a query, an empty
		// list or CS in the list. Example: IsScreening with dSource "CS,Physical" turns it on.
		if((isScreening || includeInternalSearch) && (isQuery || numSources == 0 || isInternalSourceInList))
		{
			isInternalSource = true;

		}
		
		// Added to the binder before rows are filled, so the rows added below are part of the set
		// the binder holds.
		DataResultSet sourceSearchSet = new DataResultSet(new String [] {"sourceName","tableName","sourceDisplayName"});
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);

		//create list of sources
		DataResultSet drset = SharedObjects.getTable("ExternalSource");

		//now combine the two ResultSets
		DataResultSet internalExternaldrset = SharedObjects.getTable("InternalSource");

		ArrayList filteredList = null;
		// With an action parameter P, the comma list in P:sourcesList limits which non-physical
		// sources are kept; physical passes this filter.
		if (m_currentAction.getNumParams() > 0)
		{
			String filterBy = m_currentAction.getParamAt(0);
			String filteredSources = m_binder.getLocal(filterBy + ":sourcesList");

			filteredList = (ArrayList)StringUtils.makeListFromSequenceSimple(filteredSources);
		}

		// The internal case adds a CS row with empty table and display name first, then merges the
		// external table into InternalSource by sourceName.
		if (isInternalSource)
		{
			Vector row = new Vector();
			row.addElement("CS");
			row.addElement("");
			row.addElement("");

			sourceSearchSet.addRow(row);
			sourceListStr = "CS";
			int index = ResultSetUtils.getIndexMustExist(internalExternaldrset, "sourceDisplayName");
			internalExternaldrset.setCurrentValue(index, SharedObjects.getEnvironmentValue("InstanceMenuLabel") );
			internalExternaldrset.merge("sourceName", drset, false);
		}
		else if (!isInternalSource)
		{
			//we are not including any internal results so search internally in the external source table
			internalExternaldrset.copy(drset);
			
			// Without internal search, InternalSource is overwritten with the external table's
			// contents.
			drset.first();
		}
			
		drset.first();

		//do the for loop here			
		while(drset.isRowPresent()) 
		{
			// Rows whose isActive is missing or false are skipped.
			boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "isActive"), false);
			if (!isActive)
			{
				//skip it as it is not active
				drset.next();
				continue;
			}

			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			String tableName = ResultSetUtils.getValue(drset, "tableName");
			String sourceDisplayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			
			//skip physical search fields if exclusively excluded
			if( sourceName.equalsIgnoreCase("physical") && 
				excludePhysicalSearch )
			{
				drset.next();
				continue;
			}

			// Physical is exempt from the action filter but not from ExcludePhysicalSearch, which
			// is checked just above.
			if (filteredList != null && !filteredList.contains(sourceName))
			{
				//do not skip physical search.skip if the filter has been passed
				if( !sourceName.equalsIgnoreCase("physical") )
				{
					drset.next();
					continue;
				}
			}

			// Each accepted source is written to dSource, so after the loop dSource holds the last
			// one added.
			if(numSources == 0 || sourceMap.getProperty(sourceName) != null)
			{
				Vector row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);

				sourceSearchSet.addRow(row);
				m_binder.putLocal("dSource", sourceName);
				++numIncludedSources;

				// With IsSingleSource only the first accepted source is added.
				if(isSingleSource)
				{
					break;
				}
			}

			drset.next();
		}

		// Only without internal search: no accepted sources is an error, one caches that source's
		// values and sets IsSingleSource, more than one clears dSource.
		if (!isInternalSource)
		{
			if(numIncludedSources == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmNoSourcesSpecified", m_service));
			}
			else if(numIncludedSources == 1)
			{
				// Here dSource holds the single accepted source; Physical skips the map-value
				// caching.
				String sourceName = m_binder.getLocal("dSource");
				cacheExternalSourceCustomMetaValues(sourceName, "CustomMetaDefinition");

				if(!sourceName.equals("Physical"))
				{
					cacheExternalSourceMapValues(sourceName);
				}
				
				m_binder.putLocal("IsSingleSource", "1");
			}
			else if(numIncludedSources > 1)
			{
				m_binder.putLocal("dSource", "");
			}
		}
	}
	
	/**
	 * Processing federated search task id.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getFederatedSearchInfo() throws DataException, ServiceException
	{
		// Loads a federated search task by dSearchTaskID: its isIncludeContent flag, its source
		// list and its criteria.
		String searchTaskID = m_binder.getLocal("dSearchTaskID");

		//now get the search type information
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
	
		// The task, its sources and its criteria must all return rows; any empty result raises
		// csCouldNotFindTask.
		ResultSet rset = (ResultSet)m_workspace.createResultSet("QfederatedSearch", db);
		
		if(rset != null && !rset.isEmpty())
		{
			DataResultSet search = new DataResultSet();
			search.copy(rset);

			String isIncludeContent = search.getStringValueByName("isIncludeContent");
			
			m_binder.putLocal("isIncludeContent", isIncludeContent);

			// Sources are joined with ", ", so rows A and B become "A, B" in sourceList.
			StringBuffer sourceList = new StringBuffer();

			boolean first = true;
			
			rset = (ResultSet)m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);
	
			if(rset != null && !rset.isEmpty())
			{
				DataResultSet sources = new DataResultSet();
				sources.copy(rset);

				sources.first();
				while(sources.isRowPresent())
				{
					if(!first)
						sourceList.append(", ");
	
					String dSource = sources.getStringValueByName("dSource");
					sourceList.append(dSource);
	
					first = false;
	
					sources.next();
				}
	
				m_binder.putLocal("sourceList", sourceList.toString());
	
				//get search text fields
				rset = (ResultSet)m_workspace.createResultSet("QfederatedSearchCriteria", db);
	
				if(rset != null && !rset.isEmpty())
				{
					DataResultSet criteria = new DataResultSet();
					criteria.copy(rset);
	
					// The criteria rows go through renameFederatedSearchCriteriaFields before they
					// are added as searchTextRS.
					renameFederatedSearchCriteriaFields(criteria);
	
					m_binder.addResultSet("searchTextRS", criteria);
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
					throw new ServiceException(errMsg);
				}		
			}
			else
			{
				String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
				throw new ServiceException(errMsg);
			}	
		}
		else
		{
			String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
			throw new ServiceException(errMsg);
		}
	}
}
