package lorladex;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.server.DataUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.NorraNoTables;
import norrano.RecordsProcessingUtils;
import norrano.RmaExternalHandler;

public class ErmHandler extends ServiceHandler
{
	protected AdapterCommonHandler m_adapterCommonHandler = null;

	public void saveExternalItemSearchResults() throws DataException
	{
		String sourceName = m_binder.getLocal("dSource");

		// move the source specific result set to the name given by the action
		String oldRsetName = m_currentAction.getParamAt(0);
		oldRsetName = oldRsetName + "_" + sourceName;
		String rsetName = m_currentAction.getParamAt(1);
		DataResultSet drset = (DataResultSet)m_binder.removeResultSet(oldRsetName);
		m_binder.addResultSet(rsetName, drset);

		String searchFields = null;
		if (sourceName.equals("Physical")) {
			searchFields = "dDocName,dDocTitle,dBarcode";
		} else {
			searchFields = "dDocName,dDocTitle";
		}
		SharedObjects.putEnvironmentValue("DefaultExternalItemsSearchFields", searchFields);

		String queryText = m_binder.getLocal("QueryText");
		queryText = StringUtils.encodeHttpHeaderStyle(queryText, true);
		m_binder.putLocal("QueryText", queryText);
	}

	public void getExternalItemSearchResultsFromDataSource() throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		DataResultSet sourceSet = new DataResultSet(new String[] {"sourceName", "tableName", "isInternal", "isChecked" });
		m_binder.addResultSet("SourceSearchList", sourceSet);
		Vector row = new Vector();
		row.addElement(sourceName);
		row.addElement("");
		row.addElement("");
		row.addElement("");
		sourceSet.addRow(row);

		m_service.doCode("createResultSetFromDataSource");

	}

	public void prepareRetentionChildrenQuery() throws DataException, ServiceException 
	{
		String searchFieldName = m_binder.getLocal("searchFieldName");
		String listingPathID = m_binder.getLocal("listingPathID");
		if ((searchFieldName == null) || (searchFieldName.equals("")) || (
			(listingPathID == null) || (listingPathID.equals("")))) {
			return;
		}
		String categoryID = null;
		String folderID = null;
		if (searchFieldName.equals("xCategoryID")) {
			categoryID = listingPathID;
		} else if (searchFieldName.equals("xFolderID")) { 
			folderID = listingPathID;
		} else { 
			return;
		}
		
		String queryText = null;
		if (categoryID != null) {
			queryText = "(xCategoryID LIKE '" + quoteLiteralText(categoryID) + "')";
		} else if (folderID != null) {
			queryText = "(xFolderID LIKE '%, " + quoteLiteralText(folderID) + ",%')";
		}
		boolean isIncludeChildFolders = StringUtils.convertToBool(m_binder.getLocal("includeChildFolders"), false);
		if (isIncludeChildFolders) {
			String parentID = null;
			String parentType = null;
			if (categoryID != null) {
				parentID = categoryID;
				parentType = "category";
			} else {
				parentID = folderID;
				parentType = "folder";
			}
			NorraNoHandler rmHandler = (NorraNoHandler)(Object)m_service.getHandler("norrano.NorraNoHandler");

			DataResultSet folderIDSet = (DataResultSet)rmHandler.rmaGetRecursiveFolderChildren(parentID, parentType, null);
			if (folderIDSet != null) {
				for (folderIDSet.first(); folderIDSet.isRowPresent(); folderIDSet.next()) {
					String curFolderID = ResultSetUtils.getValue(folderIDSet, "dFolderID");
					if (! curFolderID.equals(folderID)) {
						queryText += " OR (xFolderID LIKE '%, " + quoteLiteralText(curFolderID) + ",%')";
					}
				}
			}
		}
		queryText = "(" + queryText + ")";
		m_binder.putLocal("QueryText", queryText);
	}

	// quotes are doubled so the value stays a single literal in the query
	private static String quoteLiteralText(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	public void setSourceDisplayName ()  throws DataException, ServiceException
	{
		//1. Get Source Display Name
		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String dSource = m_binder.getLocal("dSource");

		String[] keys = {AdapterConstants.m_externalSourceColumnInfo[0], "sourceDisplayName"};
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
		Vector row = drset.findRow(fi[0].m_index, dSource);
		String displayName = "";
		if (row != null) {
			displayName = (String) row.elementAt(fi[1].m_index);
		}
		m_binder.putLocal("sourceDisplayName", displayName);
	}

	public void setExternalItemPhysicalDisplay() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("setExternalItemPhysicalDisplay", this);
	}

	public void checkContainerDepth() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("checkContainerDepth", this);
	}

	public void validateExternalItemPhysicalValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("validateExternalItemPhysicalValues", this);
	}

	public void transferExtItems() throws DataException, ServiceException
	{
		if (! m_service.isConditionVarTrue("IsExternalDefault") ) {
			return;
		}
		m_service.doCodeEx("transferExtItems", this);
	}

	public void prepareStorageChildrenQuery() throws DataException, ServiceException {
		if (! SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false)) {
			return;
		}

		m_service.doCodeEx("prepareStorageChildrenQuery", this);

	}

	public void setLocationDisplayResultSetValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault") ) {
			return;
		}
		m_service.doCodeEx("setLocationDisplayResultSetValues", this);
	}

	public void fixUpQueryPhysicalLocationValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsEvvoTiaInstalled") ) {
			return;
		}
		m_service.doCodeEx("fixUpQueryPhysicalLocationValues", this);
	}

	public void getDispositionActionsList ()
	{
		boolean isExcludeCustom = DataUtils.getBoolean(m_binder, "isExcludeCustom", false);
		DataResultSet rset = ErmFilters.getDispositionActionsList(isExcludeCustom);
		m_binder.addResultSet("DispositionActionsListForExternal", rset);
	}

	public void getMarkCompleteActionsInDispositionActionsList()throws DataException {

		String externalAppName = m_binder.get("dSource");

		String dispositionActionsListResultSetName = externalAppName + "MarkCompleteDispositionActionsList";
		DataResultSet drset = (DataResultSet)SharedObjects.getTable(dispositionActionsListResultSetName);
		if (drset == null) {
			drset = new DataResultSet(new String[] {"dispositionActions", "dIsInfoOnly"});
		}

		m_binder.addResultSet(dispositionActionsListResultSetName, drset);

	}

	public void updateMarkCompleteActionsInDipositionActionsList() throws DataException, ServiceException
	{
		String externalAppName = m_binder.get("dSource");

		String dispositionActionsListResultSetName = externalAppName + "MarkCompleteDispositionActionsList";

		DataResultSet markCompletedispositionActionsForSource = (DataResultSet)m_binder.getResultSet(dispositionActionsListResultSetName);


		RmaExternalHandler.updateDispositionActionsList(markCompletedispositionActionsForSource, externalAppName);
		
		if (markCompletedispositionActionsForSource != null) {
			markCompletedispositionActionsForSource.first();
			//write the new disposition actions to the external data binder
			DataBinder exteranlBinder = loadExternalDataBinder();
			exteranlBinder.addResultSet(dispositionActionsListResultSetName, markCompletedispositionActionsForSource);
			saveExternalDataBinder(exteranlBinder);
		}			
	}

	public void checkAndUpdateMarkCompleteActionsList() throws DataException, ServiceException 
	{
		boolean isMarkCompleteAction = StringUtils.convertToBool(m_binder.get("dUserMarkComplete"), false);
		boolean isInfoOnly = StringUtils.convertToBool(m_binder.getAllowMissing("dIsInfoOnly"), false);
		if (isMarkCompleteAction) {
			String sourceName = m_binder.get("dSource");
			String dispAction = m_binder.get("dActionName");
			DataResultSet markCompleteDispositionActionsList = (DataResultSet)SharedObjects.getTable(sourceName + "MarkCompleteDispositionActionsList");
			if (markCompleteDispositionActionsList == null) {
				markCompleteDispositionActionsList = new DataResultSet(new String[] {"dispositionActions", "dIsInfoOnly"});
			}
			Vector newRow = new Vector();
			newRow.add(dispAction);
			if (isInfoOnly) {
				newRow.add("1");
			} else {
				newRow.add("0");
			}
			markCompleteDispositionActionsList.addRow(newRow);
			m_binder.addResultSet(sourceName + "MarkCompleteDispositionActionsList", markCompleteDispositionActionsList);

			updateMarkCompleteActionsInDipositionActionsList();

			NorraNoTables.loadDispositionActionsList(m_workspace);
		}
	}

	public void getDispositionActionsMetaDefinitionResultSet() throws DataException, ServiceException {

		DataResultSet  DispositionActionsMetaDefinition = 
									(DataResultSet)SharedObjects.getTable("DispositionActionsMetaDefinition");

		m_binder.addResultSet("ResultSetNeededToCreateCustomDispositionAction", DispositionActionsMetaDefinition);
	}

	public void exportExternalItems() throws DataException, ServiceException {

		Date lastModifiedDate;
		String lastModifiedDateStr = m_binder.getLocal("dLastModifiedDate");
		if (lastModifiedDateStr == null) {
			lastModifiedDateStr = LocaleUtils.formatODBC(new Date());
		} else {
			try {
				lastModifiedDate = m_binder.m_blDateFormat.parseDate(lastModifiedDateStr, null, null);
				lastModifiedDateStr = LocaleUtils.formatODBC(lastModifiedDate);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		Date exportEndDate;
		String exportEndDateStr = m_binder.getLocal("dLastModifiedEndDate");
		if (exportEndDateStr == null) {
			exportEndDateStr = LocaleUtils.formatODBC(new Date());
		} else {
			try {
				exportEndDate = m_binder.m_blDateFormat.parseDate(exportEndDateStr, null, null);
				exportEndDateStr = LocaleUtils.formatODBC(exportEndDate);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		String sourceName = m_binder.getLocal("dSource");
		m_binder.putLocal("dSource", sourceName);
		getExternalSourceInfo();
		String tableName = m_binder.getLocal("externalSource:tableName");
		String rmTableName = tableName + "RM";
		// quotes in the source name are doubled so it stays a single SQL literal
		String sqlSourceName = (sourceName == null) ? null : sourceName.replace("'", "''");
		String sql = "SELECT " + tableName + ".*," + rmTableName + ".*,  '" + sqlSourceName + "' AS dSource"
			+ " FROM " + tableName + "," + rmTableName
			+ " WHERE " + tableName + ".dID=" + rmTableName + ".dID "
			+ "AND dLastModifiedDate > " + lastModifiedDateStr
			+ "AND dLastModifiedDate < " + exportEndDateStr;

		ResultSet rset = m_workspace.createResultSetSQL(sql);
		if (rset.isEmpty()) {
			return;
		}

		rset.setDateFormat(LocaleResources.m_odbcFormat);

		ResultSet mrset = null;
		if (SharedObjects.getEnvValueAsBoolean("DisableFileResultSet", false) ) {
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			if (sourceName.equals("Physical")) {
				mrset = exportPhysicalItems(drset);
			} else {
				mrset = drset;
			}
		} else {
			FileResultSet frset = new FileResultSet();
			frset.copy(rset);
			if (sourceName.equals("Physical")) {
				mrset = exportPhysicalItems(frset);
			} else {
				mrset = frset;
			}
		}

		String sourceRsetName = "ExternalItems" + tableName;
		m_service.setCachedObject("exportQueryResults", mrset);
		PluginFilters.filter("postExternalItemsExport", m_workspace, m_binder, m_service);
		m_binder.addResultSet(sourceRsetName, mrset);
	}

	public ResultSet exportPhysicalItems(MutableResultSet mrset) throws DataException
	{
		Hashtable docInfoRowProps = new Hashtable();
		Hashtable docInfoRowValues = new Hashtable();
		Properties addedProps = new Properties();
		FileResultSet orderedSet = new FileResultSet();
		orderedSet.copyFieldInfo(mrset);
		for (mrset.first(); mrset.isRowPresent(); mrset.next()) {
			String docID = ResultSetUtils.getValue(mrset, "dID");
			Properties rowProps = mrset.getCurrentRowProps();
			Vector rowValues = mrset.getCurrentRowValues();
			docInfoRowProps.put(docID, rowProps);
			docInfoRowValues.put(docID, rowValues);
		}
		for (mrset.first(); mrset.isRowPresent(); mrset.next()) {
			String docID = ResultSetUtils.getValue(mrset, "dID");
			int counter = 0;
			exportPhysicalItem(docID, orderedSet, docInfoRowProps, docInfoRowValues, addedProps, counter);
		}
		return orderedSet;
	}

	public void exportPhysicalItem(String docID, MutableResultSet mrset, Hashtable docInfoRowProps, Hashtable docInfoRowValues, Properties addedProps, int counter)
		throws DataException
	{
		if ((docID.equals("")) || (docID.equals("-1")) || (addedProps.getProperty(docID) != null)) {
			return;
		}
		counter++;
		if (counter > 25) {
			throw new DataException("Unable to export physical items.  Recursive has occurred in the container paths.");
		}
		Properties docInfoProps = (Properties)docInfoRowProps.get(docID);
		Vector docInfoValues = null;
		if (docInfoProps == null) {
			String sql = "SELECT ExtItems.*, ExtItemsRM.*, 'Physical' AS dSource FROM ExtItems, ExtItemsRM WHERE ExtItems.dID = ExtItemsRM.dID AND ExtItems.dID = " + docID;
			ResultSet rset = m_workspace.createResultSetSQL(sql);
			if (rset.isEmpty()) {
				throw new DataException("The physical external item '" + docID + "' does not exist.");
			}

			rset.setDateFormat(LocaleResources.m_odbcFormat);

			DataResultSet infoSet = new DataResultSet();
			infoSet.copy(rset);
			docInfoProps = infoSet.getCurrentRowProps();
			docInfoValues = infoSet.getCurrentRowValues();
		} else {
			docInfoValues = (Vector)docInfoRowValues.get(docID);
		}
		String actualContainer = docInfoProps.getProperty("dActualContainer");
		exportPhysicalItem(actualContainer, mrset, docInfoRowProps, docInfoRowValues, addedProps, counter);
		String permContainer = docInfoProps.getProperty("dPermContainer");
		exportPhysicalItem(permContainer, mrset, docInfoRowProps, docInfoRowValues, addedProps, counter);
		mrset.addRow(docInfoValues);
		addedProps.put(docID, "1");
	}

	public void loadExternalSourceNameToOptionList() throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalSource");
		String[] columns = {"dValue", "dKey", "dOption"};
		DataResultSet externalSourceOptionList = new DataResultSet(columns);
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "isActive"), false);
			if (isActive) {
				String sourceName = ResultSetUtils.getValue(drset, "sourceName");
				String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
				Vector v = new Vector(3);
				v.add(sourceName);
				v.add("ExternalSourceList");
				v.add(displayName);
				externalSourceOptionList.addRow(v);
			}
		}
		m_binder.addResultSet("ExternalSourceList", externalSourceOptionList);
	}
	
	private void handleDeleteApprovalForExternalItem(String dSource, String dID) throws DataException, ServiceException {

		if (dSource.equals("Physical")) {

			m_binder.putLocal("tempDID", dID);
			if (PluginFilters.filter("handleDeleteApprovalForPhyiscalItem", m_service.getWorkspace(), m_binder, m_service) != 0) 
				return;
		}
	}

	public void rmaHandleApprovedDeletedExternalItems() throws DataException, ServiceException {
		int nRev = NumberUtils.parseInteger(m_binder.getLocal("NumberOfRevisions"),0);
		if (nRev == 0) {
			int numParams = m_currentAction.getNumParams();
			for (int paramIndex = 0; paramIndex < 2; paramIndex++) {
				MutableResultSet recordSet = 
					RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, paramIndex, numParams);
				if (recordSet == null || recordSet.isEmpty()) {
					continue;
				}
				int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
				int sourceIndex = ResultSetUtils.getIndexMustExist(recordSet, "dSource");
				for (recordSet.first(); recordSet.isRowPresent(); recordSet.next()) {
					String dID = recordSet.getStringValue(idIndex);
					String dSource = recordSet.getStringValue(sourceIndex);
					handleDeleteApprovalForExternalItem(dSource, dID);
				}
			}
		}
	}

	public void rmaHandleDeletedExternalItems() throws DataException, ServiceException {
		int numParams = m_currentAction.getNumParams();
		for (int paramIndex = 0; paramIndex < 2; paramIndex++) {
			MutableResultSet recordSet = 
				RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, paramIndex, numParams);
			if (recordSet == null || recordSet.isEmpty()) {
				continue;
			}
			int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
			int sourceIndex = ResultSetUtils.getIndexMustExist(recordSet, "dSource");
			for (recordSet.first(); recordSet.isRowPresent(); recordSet.next()) {
				String dID = recordSet.getStringValue(idIndex);
				String dSource = recordSet.getStringValue(sourceIndex);
				handleDeleteApprovalForExternalItem(dSource, dID);
			}
		}
	}

	public void rmaHandleDeletedExternalItem() throws DataException, ServiceException {
		String dID = m_binder.getLocal("dID");
		String dSource = m_binder.getLocal("dSource");
		handleDeleteApprovalForExternalItem(dSource, dID);
	}

	public void loadExteranlDefaultValues() throws ServiceException, DataException {
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		DataBinder db = loadExternalSourceDataBinder(extSourceName);
		String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");
		if (defaultSecurityGroupName != null) {
			m_binder.putLocal("dSecurityGroup", defaultSecurityGroupName);
		}

		PluginFilters.filter("loadExteranlDefaultValues", m_workspace, m_binder, m_service);
	}

	public void markExternalFreezeUpdatedManually() throws DataException {
		boolean isFreeze = StringUtils.convertToBool(m_binder.get("IsFreeze"), true);
		String queryName = "UexternalFreezeStateManual";
		if (!isFreeze) {
			queryName = "UexternalUnFreezeStateManual";
		}
		m_workspace.execute(queryName, m_binder);
	}

	public void saveExternalFreezeFailedListResults()throws DataException {
	
		String sourceName = m_binder.getLocal("dSource");

		String oldRsetName = m_currentAction.getParamAt(0);
		oldRsetName = oldRsetName + "_" + sourceName;
		String rsetName = m_currentAction.getParamAt(1);
		DataResultSet drset = (DataResultSet)m_binder.removeResultSet(oldRsetName);
		m_binder.addResultSet(rsetName, drset);
		 
		String defaultFields = "dDocName,dLastRetrievedDate,dSourceFreezeError";
		SharedObjects.putEnvironmentValue("DefaultErmFreezeFailedSearchFields", defaultFields);
	}

	public void setAgentCapabilitiesSearch() throws DataException
	{
		ResultSet SourceSearchList = m_binder.getResultSet("SourceSearchList");
		if (SourceSearchList == null || SourceSearchList.isEmpty()) {
			return;
		}
		DataResultSet extSourceDef = (DataResultSet)SharedObjects.getTable("ExternalSource");
		if (extSourceDef == null || extSourceDef.isEmpty()) {
			return;
		}
		FieldInfo [] fi = ResultSetUtils.createInfoList(extSourceDef, new String[] {"sourceName", "agentCapabilities"}, true);
		while (SourceSearchList.isRowPresent()) {
			String sourceName = SourceSearchList.getStringValueByName("sourceName");
			Vector row = extSourceDef.findRow(fi[0].m_index, sourceName);
			if (row == null) {
				SourceSearchList.next();
				continue;
			}
			String agentCapabilities = (String)row.get(fi[1].m_index);
			if (agentCapabilities != null && agentCapabilities.length() > 0) {
				// capability bit flags of the agent
				int value = Integer.parseInt(agentCapabilities);
				if ((value & 1) != 0) {
					m_binder.putLocal((sourceName + ":agentPreserveRecords"), "1");
				}
				if ((value & 2) != 0) {
					m_binder.putLocal((sourceName + ":agentPreserveHolds"), "1");
				}
				if ((value & 4) != 0) {
					m_binder.putLocal((sourceName + ":agentDoRMActions"), "1");
				}
				if ((value & 8) != 0)  {
					m_binder.putLocal((sourceName + ":agentDoFederatedSearches"), "1");
				}
				if ((value & 0x10) != 0)  {
					m_binder.putLocal((sourceName + ":agentDoFulltextSearches"), "1");
				}
			}
			SourceSearchList.next();
		}
	}
}
