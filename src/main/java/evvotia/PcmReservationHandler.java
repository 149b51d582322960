/*
 * Runs the reservation lifecycle for physical items: creating requests and request items, moving
 * items between statuses (pending, waiting list, checked out, returned, overdue), moving items
 * between users, storage locations and containers, deleting requests, checking in a folio content
 * item that describes each reservation, and checking or rewriting reservation search input.
 * Service actions read their input from m_binder and from m_currentAction parameters, then hand
 * off to protected or static helpers that run named workspace queries. Most helpers pass values to
 * one another through the binder's local data, so several clone that data and restore it around
 * nested executeService calls. updateRequestItem checks a status transition and then calls
 * processRequest, which writes the item row, locations, container counts, the waiting list and the
 * audit, before the change spreads to child rows. transferExtItem is the static path for
 * relocating one item.
 */
package evvotia;

import commonutils.cache.CacheHandler;

import lorladex.ErmHandler;

import folios.FolioDataHelper;
import folios.FolioHandler;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.PluginFilters;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoAudit;
import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;

/**
 * Parameterless instance methods act as service actions over the m_binder, m_workspace, m_service
 * and m_currentAction fields inherited from ServiceHandler; the static methods take the workspace,
 * binder and service as arguments instead.
 */
public class PcmReservationHandler extends ServiceHandler
{
	/**
	 * Query-name and key-field pair given to PcmProcessingUtils.getCachedQuery to read the items
	 * held in an item's permanent location; only the "permanent" branches of updateExtItemContent
	 * and recursiveUpdateExtItemContent use it.
	 */
	public static String[] m_extItemPermChildrenQuery = {"QextItemPermContained", "dID"};
	/**
	 * Same kind of pair for items held in an item's actual location; it drives child lookup for
	 * request child rows, for actual-location cascades and for the duplicate search in
	 * getDuplicateRequestItems.
	 */
	public static String[] m_extItemActualChildrenQuery = {"QextItemActualContained", "dID"};
	public static String[] m_extItemQuery = {"QextItemActualContained", "dID"};
	protected RmaCommonHandler m_rmaCommonHandler = null;
	protected FolioHandler m_folioHandler = null;
	
	/**
	 * Time in milliseconds, set by transferExtItem each time it raises RunStorageCleanup; because
	 * it is static, every handler instance shares it.
	 */
	static long m_lastRunStorageCleanupTime = 0;
	static long m_lastRunReservationCleanupTime = 0;

	public PcmReservationHandler()
	{
	}

	@Override
public void init(Service service) throws ServiceException, DataException
	{
		super.init(service);
		// Both collaborators are looked up by handler class name on the same service.
		// m_rmaCommonHandler runs the search in getReservationSearchResults and m_folioHandler
		// loads the folio in createReservationDataFolio, so neither method works before init.
		m_rmaCommonHandler = (RmaCommonHandler)m_service.getHandler("norrano.RmaCommonHandler");		
		m_folioHandler = (FolioHandler)m_service.getHandler("folios.FolioHandler");
	}

	/**
	 * Action parameter 0 names the custom right and parameter 1 turns on an owner exception. A
	 * user without the right still passes when the exception is on, AllowRequestItemDeleteUser is
	 * true or absent, and dUser equals the request's dRequestor ignoring case. Any other case
	 * throws csCustomMustHaveRight with the right's name.
	 */
	public void checkReservationSecurity() throws DataException, ServiceException
	{
		String customRight = m_currentAction.getParamAt(0);
		boolean checkCustomUserRight = StringUtils.convertToBool(m_currentAction.getParamAt(1), false);
		UserData userData = m_service.getUserData();
		boolean hasRight = CustomSecurityRightsData.hasCustomRights(userData, customRight);
		if(!hasRight && checkCustomUserRight){
			boolean hasCustomUserRight = StringUtils.convertToBool(m_binder.getActiveAllowMissing("AllowRequestItemDeleteUser"), true);
			String dUser = m_binder.getAllowMissing("dUser");
			String dRequestor = PcmCommonHandler.getRequestValue("dRequestor", m_workspace, m_binder);
			if(hasCustomUserRight && dUser.equalsIgnoreCase(dRequestor)){
				hasRight = true;
			}
		}
		if (!hasRight)
		{
			String errorMsg = LocaleUtils.encodeMessage("csCustomMustHaveRight", null, customRight);
			throw new ServiceException(errorMsg);
		}
	}
	
	/**
	 * Set IsIRMTRequest flag for request screen.
	 * @throws ServiceException, DataException
	 */
	public void checkIfIRMTRequest() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		// If action parameter 0 equals "create" in any case, the flag is computed from the
		// submitted dIDList; any other value copies the stored dIsIrmtRequest.
		String flag = m_currentAction.getParamAt(0);
		boolean isNew = flag.equalsIgnoreCase("create");
		String isIRMTRequest = "0";
		if(!isNew){
			isIRMTRequest = m_binder.get("dIsIrmtRequest");
		}else{
			String dID = null;
			String dIDList = m_binder.get("dIDList");		
			// The list is split on commas. getDuplicateRequestItems also walks the actual-location
			// children of each id, so an id that is listed twice, or listed inside another listed
			// item, counts as a duplicate.
			Vector extList = StringUtils.parseArray(dIDList,',','^');
		
			Vector duplicateIDs = getDuplicateRequestItems(extList);
			
			Vector dIDsList = new Vector();
			
			int recCount = 0;
		
			for (int i=0;i<extList.size();i++)
			{
				dID = (String)extList.elementAt(i);
				// An id found in duplicateIDs is skipped at every occurrence, not only at its
				// repeats: for "5,5,8" only 8 is collected. Ids that are not all digits are
				// dropped too, so only digit strings reach the SQL text built below.
				if(!duplicateIDs.contains(dID) && isNumericItemID(dID)){
					dIDsList.add(dID.trim());
					recCount = recCount + 1;
				}
				// A query runs once more than 49 ids have been counted since the last query, or at
				// the last list element. recCount goes back to zero after each query, while
				// dIDsList keeps every id collected so far. For "12,abc,34" a single query runs at
				// the end, with 12 and 34.
				if((recCount > 49 || i >=(extList.size()-1)) && !dIDsList.isEmpty())
				{
					String dIDInListString = RecordsProcessingUtils.createInListForStrings(dIDsList, "", false);
					// An item matches when the value 2 appears in either its permanent or its
					// actual location column; updateRequestItem uses the same value to set
					// dIsIrmt. The first non-empty result ends the loop.
					String selectSQL = "SELECT * FROM ExtItems WHERE dID IN (" + dIDInListString + ") AND (dPermLocation = 2 or dActualLocation = 2)";
					ResultSet rsetExtItem = ws.createResultSetSQL(selectSQL);
					if(!rsetExtItem.isEmpty()){
						isIRMTRequest = "1";
						break;
					}
					recCount = 0;		
				
				}
			}
		}
		// Both keys get the same value so that later steps reading either name agree; the result
		// is always exactly "1" or "0".
		if(isIRMTRequest.equals("1"))
		{
			m_binder.putLocal("isIRMTRequest","1");
			m_binder.putLocal("dIsIrmtRequest","1");
		}else
		{
			m_binder.putLocal("isIRMTRequest","0");
			m_binder.putLocal("dIsIrmtRequest","0");
		}		
	}

	/**
	 * Returns true for a non-blank id whose trimmed text is all digits: " 42 " is accepted, while
	 * "4-2" and "" are rejected. Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	private static boolean isNumericItemID(String id)
	{
		if(id == null || id.trim().length() == 0)
			return false;
		String value = id.trim();
		for(int i = 0; i < value.length(); i++)
		{
			if(!Character.isDigit(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Updates IRMT request item.
	 * @throws DataException, ServiceException, IOException
	 */
	public void updateRequestIRMT() throws DataException, ServiceException,IOException
	{
		Workspace ws = m_service.getWorkspace();
		String flag = m_currentAction.getParamAt(0);
		// If action parameter 0 equals "update", UrequestIRMT runs; any other value inserts the
		// row with IrequestIRMT.
		boolean isUpdate = flag.equalsIgnoreCase("update");		
				
		String isIRMTRequest = m_binder.getAllowMissing("dIsIrmtRequest");
		// Nothing is written unless the request is flagged as IRMT with exactly "1".
		if(isIRMTRequest != null && "1".equals(isIRMTRequest)){
			boolean useShipToCode = StringUtils.convertToBool(m_binder.getAllowMissing("dUseShipToCode"), false);
			// Ship-to code and ship-to address exclude each other. Choosing the code blanks all
			// six address fields, and otherwise the code is blanked, so the stored row never
			// carries both.
			if(useShipToCode){
				m_binder.putLocal("dShipToAddress1", "");
				m_binder.putLocal("dShipToAddress2", "");
				m_binder.putLocal("dShipToCity", "");
				m_binder.putLocal("dShipToState", "");
				m_binder.putLocal("dShipToZip", "");
				m_binder.putLocal("dShipToCountry", "");
			}else{
				m_binder.putLocal("dShipToCode", "");
			}
			if(isUpdate){
				ws.execute("UrequestIRMT", m_binder);
			}else{
				ws.execute("IrequestIRMT", m_binder);
			}
		}
	}
	

	/** Multiselect request
	 * @throws DataException, ServiceException, IOException
	 */	
	public void addRequestItems() throws DataException, ServiceException, IOException
	{
		String dID = null;
		String dRequestID = m_binder.get("dRequestID");
		// dIDList arrives header-encoded and is decoded before it is split on commas. Each id is
		// handled on its own, so one bad id does not stop the rest.
		String dIDList = StringUtils.decodeHttpHeaderStyle(m_binder.get("dIDList"));
		String response = m_binder.get("isDelete");
		String requestSuccessdDocNameList = "";
		int requestItemsCount = 0;
		
		boolean isDelete = StringUtils.convertToBool(response, false);
		// Gets one row per failed id (id, content name, localized message). The rows are written
		// to a log file and, when nothing succeeds, flattened into binder lists for the results
		// page.
		DataResultSet requestLog = new DataResultSet(new String[]{"dID", "dDocName", "dMessage"});
		
		Vector extList = StringUtils.parseArray(dIDList,',','^');
		String basketItemsList = "";
		Vector duplicateIDs = getDuplicateRequestItems(extList);
		
		for (int i=0;i<extList.size();i++)
		{
			dID = (String)extList.elementAt(i);
			// validateRequestItem and updateRequestItem read dID from the binder, so it is set
			// before each attempt.
			m_binder.putLocal("dID", dID);
			
			boolean isRequested = true;
			try
			{
				if(duplicateIDs.contains(dID)){
					// Blanking dDocName makes the catch block look up the name for this id instead
					// of reporting the previous item's name still left in the binder.
					m_binder.putLocal("dDocName", "");
					String msg = LocaleResources.localizeMessage("csPCMErrorItemAlreadyInRequest", m_service);
					throw new ServiceException(msg);
				}
				
				// Every item is created with status wwPending; processRequest may change that to
				// wwWaitingList when the item is already pending elsewhere.
				validateRequestItem(false);
				updateRequestItem(false, false, dRequestID, dID, "wwPending");
				
				String requestSuccessdDocName = m_binder.getAllowMissing("dDocName");
				// updateRequestItem normally sets dDocName; the PhysicalQexternalDocInfo lookup by
				// the current dID covers the case where it is still empty.
				if(requestSuccessdDocName == null || requestSuccessdDocName.length() <= 0){
					ResultSet rset = m_workspace.createResultSet("PhysicalQexternalDocInfo", m_binder);
					requestSuccessdDocName = ResultSetUtils.getValue(rset, "dDocName");
				}
				requestSuccessdDocNameList += requestSuccessdDocName + ",";
				requestItemsCount++;
			}
			catch(Exception e)
			{
				// Any exception, including the duplicate case above, becomes a log row instead of
				// being thrown on.
				String msg = LocaleResources.localizeMessage(e.getMessage(), null);
				String dDocName = m_binder.getAllowMissing("dDocName");
				if(dDocName == null || dDocName.length() <= 0){
					ResultSet rset = m_workspace.createResultSet("PhysicalQexternalDocInfo", m_binder);
					dDocName = ResultSetUtils.getValue(rset, "dDocName");
				}
				Vector v = requestLog.createEmptyRow();
				v.setElementAt(dID, 0);
				v.setElementAt(dDocName, 1);
				v.setElementAt(msg, 2);
				requestLog.addRow(v);
				
				isRequested = false;
			}
			//this value is being used when basket items are being deleted.
			if(isRequested){
				// Key format of the basket checkbox for this item: id 15 gives
				// "cb_15_1_Physical,". Failed ids are left out, so they stay in the basket.
				basketItemsList = basketItemsList + "cb_" + dID  + "_1_Physical" + ",";
			}
		}
		
		//delete requested items from basket.
		if(isDelete){
			// The key list goes on as topic 1 for the basket-removal step, including the trailing
			// comma from the loop.
			m_binder.putLocal("numTopics", "1");
			m_binder.putLocal("topicString1", basketItemsList);
		}
		
		//write request information to results and also to request log file.
		if(!requestLog.isEmpty()){
			// writeRequestLog saves the failures to a file and also adds them to the response as
			// PCM_RESULTS.
			writeRequestLog(requestLog);
		}
		
		//no items requested, due to errors
		if(requestItemsCount == 0){
			// Reached only when every id failed. Each log column becomes a comma-terminated list
			// in row order: failures for ids 7 and 9 give dIDList2 "7,9,", and the name and
			// message lists follow the same order.
			String dIDList2 = "";
			String dDocNameList = "";
			String dMessageList = "";
			
			requestLog.first();
			while (requestLog.isRowPresent())
			{
				dID = ResultSetUtils.getValue(requestLog, "dID");
				String dDocName = ResultSetUtils.getValue(requestLog, "dDocName");
				String dMessage = ResultSetUtils.getValue(requestLog, "dMessage");
				
				dIDList2 += dID + ",";
				dDocNameList += dDocName + ",";
				dMessageList += dMessage + ",";
				requestLog.next();
			}
			m_binder.putLocal("dIDList2", dIDList2);
			m_binder.putLocal("dDocNameList", dDocNameList);
			m_binder.putLocal("dMessageList", dMessageList);
			
			m_binder.putLocal("pcmResultsPageTitle", "wwRequestResults");
			m_binder.putLocal("pcmResultsBreadCrumb", "wwErrorCreatingRequestNoItems");
			
			m_binder.putLocal("auditDetails", "wwPhysicalContentItemsAre^" + dDocNameList);
			// The results template is set as the error page before the error is raised, so the
			// failure lists above are shown instead of the default page.
			m_service.setOverrideErrorPage("PCM_RESULTS_TEMPLATE");
			
			m_service.createServiceExceptionEx(null, "!csNoRequestItems", -64);
		}
		

		// The audit details list the names of the items that were added, in processing order, each
		// followed by a comma.
		m_binder.putLocal("auditDetails", "wwPhysicalContentItemsAre^" + requestSuccessdDocNameList);

	}


	/**
	 * Creates or updates an item in an existing request.
	 * @throws DataException, ServiceException, IOException
	 */
	public void updateRequestItem() throws DataException, ServiceException,IOException
	{
		// If action parameter 0 equals "update", an existing item row is edited; otherwise a new
		// one is created. The import flag is false, so the status rules for interactive edits
		// apply.
		String flag = m_currentAction.getParamAt(0);
		boolean isUpdate = flag.equalsIgnoreCase("update");
		String dRequestID = m_binder.get("dRequestID");
		String dID = m_binder.get("dID");
		String dStatus = m_binder.get("dRequestStatus");
		updateRequestItem(isUpdate, false, dRequestID, dID, dStatus);
	}
	
	
	/**
	 * Every item status change goes through here. Create path: terminal statuses are refused
	 * unless importing; the item row is loaded, from the database or on import from
	 * PHYSICAL_ITEM_IMPORT_INFO_OLD; the requestor's access is checked and the IRMT flags are set.
	 * Update path: the RESERVATION_ITEM_INFO_OLD snapshot is required and the allowed transitions
	 * are enforced. Both paths then call processRequest, may auto-return the item, and pass the
	 * change on to child rows.
	 */
	protected void updateRequestItem(boolean isUpdate, boolean isImport, String dRequestID, String dID, String dStatus) throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		String dStatusOld = null;
		
		ResultSet rsetExtItem = null;
		
		if(!isUpdate)
		{
			if(!isImport)
			{
				// A new item cannot start in a closed or overdue state; the message names the
				// localized status.
				if(dStatus.equalsIgnoreCase("wwCancelled") ||
					dStatus.equalsIgnoreCase("wwDenied") ||
					dStatus.equalsIgnoreCase("wwNotFound") ||
					dStatus.equalsIgnoreCase("wwReturned") ||
					dStatus.equalsIgnoreCase("wwOverDue") ||
					dStatus.equalsIgnoreCase("wwRequestUnavailable"))
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorRequestInvalidStatus", null, LocaleResources.getString(dStatus, m_service));
					throw new ServiceException(msg);
				}
			
				// PhysicalQexternalItem is keyed by the binder's dID, which callers set
				// beforehand. dDocName and dExtObjectType are copied out for the audit in
				// processRequest.
				rsetExtItem = ws.createResultSet("PhysicalQexternalItem", m_binder);
				if(rsetExtItem.isEmpty())
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, dID);
					throw new ServiceException(msg);
				}
				String dDocName = ResultSetUtils.getValue(rsetExtItem, "dDocName");
				m_binder.putLocal("dDocName", dDocName);
				
				String dExtObjectType = ResultSetUtils.getValue(rsetExtItem,"dExtObjectType");
				m_binder.putLocal("dExtObjectType",dExtObjectType);
				
			}else
			{
				// The import row was placed by saveReservationItemsData and is removed here so it
				// is not left in the binder for the next imported row.
				rsetExtItem = m_binder.getResultSet("PHYSICAL_ITEM_IMPORT_INFO_OLD");
				m_binder.removeResultSet("PHYSICAL_ITEM_IMPORT_INFO_OLD");
				
			}
			
			//set the requested object security and origin fields.
			DataResultSet drsetExtItem = new DataResultSet();
			drsetExtItem.copy(rsetExtItem);
			String requestor = m_binder.getAllowMissing("dRequestor");
			// Throws when the requestor lacks access, when a second request is not allowed, or
			// when the record is marked destroyed.
			checkRequestedObject(drsetExtItem, requestor, ws);
			// the check copied the item's row: back to it
			drsetExtItem.first();
			
			//set the dIsIrmt/dIrmtStatus flag based on actual location flag
			String actualLocation = ResultSetUtils.getValue(drsetExtItem, "dActualLocation");
			// The value 2 in dActualLocation is the same test checkIfIRMTRequest uses; dIrmtStatus
			// starts as "N" for every new item.
			if(actualLocation.equals("2")){
				m_binder.putLocal("dIsIrmt", "1");
			}else{
				m_binder.putLocal("dIsIrmt", "0");
			}
			
			m_binder.putLocal("dIrmtStatus", "N");
		}else
		{
			// The snapshot of the item row before the edit must have been loaded by an earlier
			// step. Its status is the old status for every transition check below.
			ResultSet rset = m_binder.getResultSet("RESERVATION_ITEM_INFO_OLD");
			if(rset == null || rset.isEmpty())
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorInfoReservationItem", null,dRequestID, dID);
				throw new ServiceException(msg);
			}
			
			dStatusOld = ResultSetUtils.getValue(rset, "dRequestStatus");
		
			if(!isImport)
			{
				// Returned, cancelled, not-found, denied and unavailable items are finished and
				// cannot be edited unless importing. Overdue is not in this list, so an overdue
				// item can still change.
				if(dStatusOld.equalsIgnoreCase("wwReturned") ||
					dStatusOld.equalsIgnoreCase("wwCancelled") ||
					dStatusOld.equalsIgnoreCase("wwNotFound") ||
					dStatusOld.equalsIgnoreCase("wwDenied") ||
					dStatusOld.equalsIgnoreCase("wwRequestUnavailable"))
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorRequestCompleted", null, LocaleResources.getString(dStatusOld, m_service));
					throw new ServiceException(msg);
				}
			}
			
			// Return is allowed only from wwCheckedOut or wwOverDue: an old wwPending with a new
			// wwReturned throws csPCMErrorRequestNonProcessed. This check applies to imports as
			// well.
			if(dStatus.equalsIgnoreCase("wwReturned") && !dStatusOld.equalsIgnoreCase("wwCheckedOut") && !dStatusOld.equalsIgnoreCase("wwOverDue"))
			{ 
				String msg = LocaleUtils.encodeMessage("csPCMErrorRequestNonProcessed", null, LocaleResources.getString(dStatusOld, m_service));
				throw new ServiceException(msg);
			}
			
			// Once an item is checked out or overdue, the only allowed next statuses are returned,
			// overdue or checked out; an old wwCheckedOut with a new wwCancelled throws.
			if((dStatusOld.equalsIgnoreCase("wwCheckedOut") || dStatusOld.equalsIgnoreCase("wwOverDue")) && !dStatus.equalsIgnoreCase("wwReturned") &&
					!dStatus.equalsIgnoreCase("wwOverDue") && !dStatus.equalsIgnoreCase("wwCheckedOut"))
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorRequestCheckedoutInvalidStatus", null, dRequestID);
				throw new ServiceException(msg);
			}
		}
		
		// On create dStatusOld is still null, which processRequest treats as a status change.
		processRequest(isUpdate, dRequestID, dID, dStatus, dStatusOld, ws);
		
		String transMethod = PcmCommonHandler.getRequestValue("dTransferMethod", ws, m_binder);
		// For the fax, copy and email transfer methods, a checkout is followed at once by a second
		// processRequest pass to wwReturned, with wwCheckedOut as the old status, so the item is
		// returned within the same call.
		if(dStatus.equalsIgnoreCase("wwCheckedOut") && (transMethod.equalsIgnoreCase("wwFax") ||
			transMethod.equalsIgnoreCase("wwCopy") || transMethod.equalsIgnoreCase("wwEmail")))
		{
			m_binder.putLocal("dRequestStatus", "wwReturned");
			processRequest(true, dRequestID, dID, "wwReturned", dStatus, ws);
		}
		
		//if the parent request item status has changed, update its child items.
		if(!dStatus.equalsIgnoreCase("wwWaitingList") && !dStatus.equals(dStatusOld))
		{
			// Child rows follow the parent only when the requested status differs from the old one
			// and is not wwWaitingList. dStatus is the requested value, not a wwWaitingList that
			// processRequest may have written to the binder.
			boolean isRemove = false;
			// Finishing statuses delete the child rows. Any other change updates them on edit or
			// inserts them on create. The same id is passed as both parent request and request,
			// because the children belong to this request.
			if(dStatus.equalsIgnoreCase("wwReturned") ||
				dStatus.equalsIgnoreCase("wwDenied") ||
				dStatus.equalsIgnoreCase("wwCancelled") ||
				dStatus.equalsIgnoreCase("wwNotFound") ||
				dStatus.equalsIgnoreCase("wwRequestUnavailable"))
				isRemove = true;
			processRequestChildItems(dRequestID, dRequestID, dID, isUpdate, isRemove, ws);
		}
	}



	/**
	 * Applies one item status change: permission checks, the side effects of each status on the
	 * item's location and containers, the insert or update of the request item row, waiting-list
	 * upkeep, an audit entry, and on edits a record processing-state service. Callers have already
	 * checked the transition.
	 */
	protected void processRequest(boolean isUpdate, String dRequestID, String dID, String dStatus, String statusOld, Workspace ws) throws DataException, ServiceException
	{
		UserData userData = m_service.getUserData();
		// Only returning and checking out need ecm.pcm.reservation.process.
		boolean hasProcessRight = CustomSecurityRightsData.hasCustomRights(userData, "ecm.pcm.reservation.process");
		
		// The same timestamp is stored with the item row, and updateWaitingList later passes it
		// into its pending query.
		m_binder.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date())); 
		boolean isUpdateProcessingState = false;
		ResultSet rsetTemp = null;
		
		// The old-row snapshot is held here and added back to the binder at the end, after the
		// nested EDIT_EXTERNAL_RECORD_PROCESS_STATE service and plugin filter have run.
		if(isUpdate)
			rsetTemp = m_binder.getResultSet("RESERVATION_ITEM_INFO_OLD");
		
		// The compare ignores case. On create statusOld is null and equalsIgnoreCase(null) is
		// false, so creation always enters this branch.
		if(!dStatus.equalsIgnoreCase(statusOld))
		{
			if(dStatus.equalsIgnoreCase("wwReturned"))
			{
				if(!hasProcessRight)
				{
					String msg = LocaleUtils.encodeMessage("csPCMNoProcessSecurity", null);
					throw new ServiceException(msg);
				}
				
				// On create, a wwReturned status only goes through the permission check; the
				// location steps run only on edit.
				if(isUpdate)
				{
					m_binder.putLocal("dReturnedDate", LocaleUtils.formatODBC(new Date())); 
					// The requestor is blanked and dIsCheckedOut set to 0 for the checked-out-user
					// update. The original name is put back after updateExtItemContent, so the
					// request row and the audit keep it.
					String requestorOld = m_binder.getAllowMissing("dRequestor");
					if(requestorOld == null)
						requestorOld = "";
					m_binder.putLocal("dRequestor", "");
					m_binder.putLocal("dIsCheckedOut", "0");
					extItemLocationUpdate(dID, "checkin", "user", ws, m_binder,	m_service);
					
					// SetCurrentLocToPermLocOnReturn defaults to true; when it is off, only the
					// checked-out user is cleared and the location stays as it is.
					boolean setCurrentLocToPermLoc = SharedObjects.getEnvValueAsBoolean("SetCurrentLocToPermLocOnReturn", true);
					if(setCurrentLocToPermLoc)
					{
						// "-1" is the container value this code uses when none is known, and it
						// stays if the object has no info row.
						String dPermContainer = "-1";
						String dActualContainer = "-1";

						// get the perm and actual containers for the object.
						DataResultSet drset = PcmLocationUtils.getObjectInfo(dID, ws);
						if(drset != null && !drset.isEmpty())
						{
							dPermContainer = ResultSetUtils.getValue(drset, "dPermContainer");
							dActualContainer = ResultSetUtils.getValue(drset, "dActualContainer");
						}

						// The item goes back to its permanent place (SetToPerm) only when that
						// container is available and the item is not at IRMT; otherwise location2
						// sets location "1" with no container.
						boolean isContainerAvailable = PcmLocationUtils.checkIfContainerIsAvailable(dPermContainer, ws, m_service);
						boolean isLocatedAtIrmt = PcmIrmtHandler.checkIfItemOrContainerLocatedAtIrmt(dID, ws);

						//update the location fields of the external item based on whether the permanent container is available or not. 
						if(isContainerAvailable && !isLocatedAtIrmt)
						{
							extItemLocationUpdate(dID, "checkin", "location", ws, m_binder, m_service);
						}
						else
						{
							extItemLocationUpdate(dID, "checkin", "location2", ws, m_binder, m_service);
							if(isLocatedAtIrmt){
								// AutoSetPendingReturn defaults to true and marks an item returned
								// from IRMT as PendingReturn.
								boolean autoSetPendingReturn = SharedObjects.getEnvValueAsBoolean("AutoSetPendingReturn", true);
								if(autoSetPendingReturn){
									PcmIrmtHandler.updateExtItemIrmtStatus(dID, "PendingReturn", "N", ws);
								}
							}
						}

						// The arguments follow the order transferExtItem uses: the new container
						// (the permanent one) first, then the old one (the actual one).
						ErmHandler.updateExtItemChildCounts("actual", dPermContainer, dActualContainer, m_service);
						
						//update the top level request parent child status if reservation contains item being checked in
						updateContainersPendingRequest(dRequestID, dPermContainer, dID, ws);
					}

					// Children of the returned item take its new actual location; isMarkDirty true
					// also flags each child for record processing.
					updateExtItemContent("actual", m_binder, m_service, true);
					m_binder.putLocal("dRequestor", requestorOld);
					isUpdateProcessingState = true;
				}
			}
			else if(dStatus.equalsIgnoreCase("wwCheckedOut"))
			{
				if(!hasProcessRight)
				{
					String msg = LocaleUtils.encodeMessage("csPCMNoProcessSecurity", null);
					throw new ServiceException(msg);
				}

				// make sure the item is not being processed
				DataBinder tempBinder = new DataBinder();
				tempBinder.putLocal("dID", dID);
				ResultSet rset = ws.createResultSet("QprocessedItem", tempBinder);
				if(rset != null && rset.isRowPresent()){
					String msg = LocaleUtils.encodeMessage("csPCMCannotCheckOutItemBeingProcessed", null, dID);
					throw new ServiceException(msg);
				}
				
				// The order matters. The checked-out check runs first. dCheckoutDate then defaults
				// to now when empty and must not come before dRequestDate, and pickup must not
				// come before checkout. Only then does setRequestDueDate run, because it needs
				// dCheckoutDate.
				checkCheckedOutStatus(dID, ws);
				checkRequestDates("dCheckoutDate", true);
				checkRequestDates("dPickupDate", false);
				setRequestDueDate();
				
				if(isUpdate){
					// On edit, the requestor is read again through
					// PcmCommonHandler.getRequestValue, so the checkout is recorded for the
					// request's requestor.
					String requestor = PcmCommonHandler.getRequestValue("dRequestor", ws, m_binder);
					m_binder.putLocal("dRequestor", requestor);
				}
				
				m_binder.putLocal("dIsCheckedOut", "1");

				//Set container ext item counts for old container
				String dPermContainer = "-1";
				String dActualContainer = "-1";
				DataResultSet drset = PcmLocationUtils.getObjectInfo(dID, ws);
				if(drset != null && !drset.isEmpty())
				{
					dPermContainer = ResultSetUtils.getValue(drset, "dPermContainer");
					dActualContainer = ResultSetUtils.getValue(drset, "dActualContainer");
				}

				// The user update comes first. setCheckOutLocation then fills dActualLocation and
				// dActualLocComment, which the checkout location update reads.
				extItemLocationUpdate(dID, "checkout", "user", ws, m_binder, m_service);
				setCheckOutLocation(dRequestID, ws);
				extItemLocationUpdate(dID, "checkout", "location", ws, m_binder, m_service);
				// SetPermLocToCurrentLocOnCheckOut defaults to false. When it is on, the permanent
				// location also moves to the new actual one and the permanent storage entry is
				// cleared.
				boolean setPermLocToCurrent = SharedObjects.getEnvValueAsBoolean("SetPermLocToCurrentLocOnCheckOut", false);
				if(setPermLocToCurrent)
				{
					extItemLocationUpdate(dID, "checkout", "locationPermToCurrent", ws, m_binder, m_service);
					ErmHandler.updateExtItemChildCounts("perm", "-1", dPermContainer, m_service);
				}

				// "-1" is the new container and the old actual container is the old one.
				ErmHandler.updateExtItemChildCounts("actual", "-1", dActualContainer, m_service);
				updateExtItemContent("actual", m_binder, m_service, true);
				ws.execute("UstorageClearActual", m_binder);
				if(setPermLocToCurrent)
				{
					ws.execute("UstorageClearPermanent", m_binder);
				}
				
				//Update waiting list of item that is checked out.
				ws.execute("UrequestWaitList2", m_binder);
				
				// allow users to be notified of the confirmation
				PluginFilters.filter("reservationCheckout", m_workspace, m_binder, m_service);
				
				isUpdateProcessingState = true;
			}
			else if(dStatus.equalsIgnoreCase("wwOverDue"))
			{
				// Overdue is accepted only when a due date exists and is not after now; a due date
				// of tomorrow throws csPCMErrorNotOverDue.
				String dueDate = m_binder.getAllowMissing("dRequestDueDate");
				
				if(dueDate == null || dueDate.length() <= 0)
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorNotOverDue", null, dRequestID);
					throw new ServiceException(msg);
				}

				Date dDate = LocaleResources.parseDate(dueDate, m_service);
				
				// Now is formatted and parsed again, so both dates go through the same parse
				// before they are compared.
				String strDateTemp = LocaleUtils.formatODBC(new Date()); 
				Date dateTemp = LocaleResources.parseDate(strDateTemp, m_service);
				
				if(dDate.after(dateTemp))
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorNotOverDue", null, dRequestID);
					throw new ServiceException(msg);
				}
				
				isUpdateProcessingState = true;
			}
			else if(dStatus.equalsIgnoreCase("wwPending"))
			{
				// On create (checkWaitList true) the QrequestItemPendingStatus query decides, and
				// on edit QrequestItemPendingStatus2 does. A hit on edit is an error, while a new
				// item is quietly placed on the waiting list.
				boolean isPending = checkPendingStatus(!isUpdate, ws, m_binder);

				if(isPending)
				{
					if(isUpdate)
					{
						String msg = LocaleUtils.encodeMessage("csPCMErrorItemAlreadyPending", null, dID);
						throw new ServiceException(msg);
					}else
					{
						m_binder.putLocal("dRequestStatus", "wwWaitingList");
					}
				}
			}
			else if(dStatus == null || dStatus.length() == 0 || dStatus.equalsIgnoreCase("wwWaitingList"))
			{
				//check pending status to see whether to set the status to Waiting, if items in waiting list are to be added to pending, set waiting as the status of all the child items.
				boolean isPending = checkPendingStatus(false, ws, m_binder);
				
				if(isPending)
					m_binder.putLocal("dRequestStatus", "wwWaitingList");
				else
					m_binder.putLocal("dRequestStatus", "wwPending");
			}

			// The row is written from binder values, including any dRequestStatus rewritten above.
			if(!isUpdate)
			{
				ws.execute("IrequestItem", m_binder);
			}
			else
			{
				ws.execute("UrequestItem", m_binder);

				// Update waiting list
				boolean autoUpdateWaitlist = 
					StringUtils.convertToBool(m_binder.getActiveAllowMissing("AutoUpdateWaitList"), true);
				// Other requests waiting on this item are looked at again when it is returned, or
				// when a previously pending item moves to anything except checked out.
				// AutoUpdateWaitList, default true, can switch this off.
				if((dStatus.equalsIgnoreCase("wwReturned") || (statusOld.equalsIgnoreCase("wwPending") && !dStatus.equalsIgnoreCase("wwCheckedOut")))
						&& autoUpdateWaitlist)
					updateWaitingList(ws, m_binder);
				
			}
		}
		else if(dStatus.equalsIgnoreCase("wwCheckedOut"))//allows update of Return Date and Return By Date for  checked out record
		{
			// Saving an item that stays checked out checks its dates again, recomputes the due
			// date and blanks dReturnedDate.
			checkRequestDates("dCheckoutDate", true);
			checkRequestDates("dPickupDate", false);
			setRequestDueDate();
			m_binder.putLocal("dReturnedDate","");
			ws.execute("UrequestItem", m_binder);
			isUpdateProcessingState = true;
		}
		else if(dStatus.equalsIgnoreCase("wwPending") || dStatus.equalsIgnoreCase("wwWaitingList"))
		{
			// An unchanged pending or waiting item only has its comments saved. Other unchanged
			// statuses write nothing, but they are still audited below.
			ws.execute("UrequestItemComments", m_binder);
		}
		
		String dDocName = m_binder.getLocal("dDocName");
		String dExtObjectType = m_binder.getLocal("dExtObjectType");
		String dRequestor = m_binder.getLocal("dRequestor");
		String comments = "";
		
		// The audit details combine request id, object type and requestor from the binder, each
		// filled into a localized template.
		String details = LocaleResources.getString("wwPcmRequestItemAuditRequestID", null, dRequestID) + "  " +
				LocaleResources.getString("wwPcmRequestItemAuditObjectType", null, dExtObjectType) + "  " +
				LocaleResources.getString("wwPcmRequestItemAuditrequestor", null, dRequestor);

		String requestStatus = m_binder.get("dRequestStatus");
		// Edits audit the resulting binder status, which may differ from dStatus after the
		// waiting-list step; creations always audit as wwRequested.
		if(isUpdate)
		{
			m_binder.putLocal("auditActionClass", "wwEdit");
			m_binder.putLocal("auditAction", requestStatus);
		}
		else
		{
			m_binder.putLocal("auditActionClass", "wwCreate");
			m_binder.putLocal("auditAction", "wwRequested");
		}

		m_binder.putLocal("auditObjectType", "wwPcmRequestItemContent");
		m_binder.putLocal("auditResultSet", "RESERVATION_ITEM_INFO_OLD");
		m_binder.putLocal("dSource","Physical");
		NorraNoAudit.traceEventSuccess(ws, m_service, m_binder,  dID, dDocName, details, comments);
		
		// Some edits mark the record O and run EDIT_EXTERNAL_RECORD_PROCESS_STATE: those that set
		// the processing state (returned, checked out, overdue, or a save that stays checked out)
		// and any edit with status wwNotFound.
		if(isUpdate && (isUpdateProcessingState || dStatus.equalsIgnoreCase("wwNotFound")))
		{
			m_binder.putLocal("dRmaProcessState", "O"); 
			m_binder.putLocal("dSource","Physical");
			m_service.executeService("EDIT_EXTERNAL_RECORD_PROCESS_STATE");
		}
		
		if(isUpdate && rsetTemp != null)
			m_binder.addResultSet("RESERVATION_ITEM_INFO_OLD", rsetTemp);
	}
	

	
	/**
	 * Passes a parent item's change on to its child rows. The parent row is read from
	 * QreservationItem2 into a new binder, so child rows take the parent's request fields;
	 * dParentID and dIsPrimary 0 mark them as children. Removal deletes them, an edit updates them
	 * in one statement, and a create inserts the actual-location children recursively.
	 */
	public static void processRequestChildItems(String parentRequestID, String dRequestID, String dID, boolean isUpdate, boolean isRemove, Workspace ws) throws DataException, ServiceException
	{
		DataBinder contentBinder = new DataBinder();
		contentBinder.putLocal("dRequestID", dRequestID);
		contentBinder.putLocal("dID", dID);
		
		ResultSet parentRequest = ws.createResultSet("QreservationItem2", contentBinder);
		PcmCommonHandler.setLocalValuesFromResultSet(parentRequest, contentBinder);
		contentBinder.putLocal("dParentID", dID);
		contentBinder.putLocal("dIsPrimary", "0");

		if(isRemove)
		{
			ws.execute("DrequestChildItems", contentBinder);
		}
		else if(isUpdate)
		{
			ws.execute("UrequestChildItems", contentBinder);
		}
		else
		{
			// The recursion uses parentRequestID, not dRequestID, for its pending check.
			DataResultSet children = PcmProcessingUtils.getCachedQuery(dID, m_extItemActualChildrenQuery, ws, contentBinder);

			recursiveInsertRequestChildItems(parentRequestID, children, ws, contentBinder);
		}
	}


	/**
	 * Depth-first insert. Each child that is not pending on parentRequestID gets a row, and then
	 * its own children are visited; a pending child is skipped together with everything under it.
	 * For box B in container A holding file C, B is inserted, then C, before A's next child.
	 */
	public static void recursiveInsertRequestChildItems(String parentRequestID, DataResultSet children, Workspace ws, DataBinder binder) throws ServiceException, DataException 
	{
		if(children == null || children.isEmpty())
			return;

		children.first();
		while (children.isRowPresent())
		{
			String dID = ResultSetUtils.getValue(children, "dID");
			String dDocName = ResultSetUtils.getValue(children, "dDocName");
			// The shared binder's dID and dDocName are overwritten for each row. Deeper calls
			// leave the last descendant's values behind, and the next loop pass replaces them.
			binder.putLocal("dID", dID);
			binder.putLocal("dDocName", dDocName);

			// The pending check uses its own parameter set holding the parent request id, so it
			// never sees the binder's request fields.
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dRequestID", parentRequestID);
			queryProps.put("dID", dID);

			// QrequestItemPendingStatus2 is the query used here, because checkWaitList is false.
			boolean isPending = checkPendingStatus(false, ws, args);

			if(!isPending)
			{
				ws.execute("IrequestItem", binder);

				DataResultSet grandChildren = null;
				grandChildren = PcmProcessingUtils.getCachedQuery(dID, m_extItemActualChildrenQuery, ws, binder);
				recursiveInsertRequestChildItems(parentRequestID, grandChildren, ws, binder);
			}

			children.next();
		}
	}

	
	/**
	 * Returns true when the chosen query returns at least one row: true selects
	 * QrequestItemPendingStatus and false selects QrequestItemPendingStatus2. The binder supplies
	 * the query parameters.
	 */
	protected static boolean checkPendingStatus(boolean checkWaitList, Workspace ws, Parameters binder) throws DataException, ServiceException
	{
		boolean isPending = false;
		
		String query = "QrequestItemPendingStatus";
		if(!checkWaitList)
			query = "QrequestItemPendingStatus2";
		
		ResultSet temp = ws.createResultSet(query, binder);
		if(temp != null && !temp.isEmpty())
			isPending = true;
	
		return isPending;
	}

	
	/**
	 * Throws csPCMErrorRecordAlreadyCheckedout when QrequestItemCheckedOut returns a row for the
	 * parameters in m_binder; the dID argument is only used in the message.
	 */
	protected void checkCheckedOutStatus(String dID, Workspace ws) throws DataException, ServiceException
	{
		//check if no one else has checked out this item
		String query = "QrequestItemCheckedOut";
		ResultSet temp = ws.createResultSet(query, m_binder);
		if(temp != null && !temp.isEmpty())
		{
			String msg = LocaleUtils.encodeMessage("csPCMErrorRecordAlreadyCheckedout", null, dID);
			throw new ServiceException(msg); 
		}
	}
	

	/**
	 * Checks one date field. An empty field is filled with the current time when populateDate is
	 * set. A non-empty dCheckoutDate must not come before dRequestDate, and a non-empty
	 * dPickupDate or dReturnedDate must not come before dCheckoutDate; a pickup one day before
	 * checkout throws with the transfer-date caption. Other field names are only parsed.
	 */
	protected void checkRequestDates(String dateName, boolean populateDate) throws DataException, ServiceException
	{
		String strDate = m_binder.getAllowMissing(dateName);
		Date dDate = null;
		
		if(strDate != null && strDate.length() > 0)
		{
			dDate = LocaleResources.parseDate(strDate, m_service);
		}

		String strDateTemp = null;
		
		if(dDate == null && populateDate)
		{
			m_binder.putLocal(dateName, LocaleUtils.formatODBC(new Date()));
		}
		else if(strDate != null && strDate.length() > 0)
		{
			if(dateName.equals("dCheckoutDate"))
			{
				strDateTemp = m_binder.get("dRequestDate");
				if(dDate.before(LocaleResources.parseDate(strDateTemp, m_service)) )
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidCheckOutDate", null, LocaleResources.getString("pcmCheckoutDate", m_service));
					throw new ServiceException(msg);
				}
			}
			else if(dateName.equals("dPickupDate") || dateName.equals("dReturnedDate"))
			{
				strDateTemp = m_binder.get("dCheckoutDate");
				if(dDate.before(LocaleResources.parseDate(strDateTemp, m_service)))
				{
					String dateCaption = LocaleResources.getString("pcmReturnedDate", m_service);
					if(dateName.equals("dPickupDate"))
						dateCaption = LocaleResources.getString("pcmTransferDate", m_service);
					
					String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidPickupReturnedDate", null, dateCaption);
					throw new ServiceException(msg);
				}
			}
		}
	}
	
	/**
	 * Keeps a submitted value only when it is valid, and otherwise writes a default back. The
	 * three list fields must appear in their option lists and fall back to PCM defaults; a blank
	 * dRequestor becomes dUser. A dRequestPriority of "zzz" is replaced by the default priority.
	 */
	protected void checkRequestValues(String fieldName) throws DataException, ServiceException
	{
		String value = m_binder.getAllowMissing(fieldName);
		boolean isValid = false;
		
		if(fieldName.equalsIgnoreCase("dTransferMethod"))
		{
			isValid = PcmCommonHandler.validateOptionValue("TransferMethodList", value);
		}
		else if(fieldName.equalsIgnoreCase("dRequestPriority"))
		{
			isValid = PcmCommonHandler.validateOptionValue("RequestPriorityList", value);
		}
		else if(fieldName.equalsIgnoreCase("dRequestStatus"))
		{
			isValid = PcmCommonHandler.validateOptionValue("RequestStatusList", value);
		}
		else if(fieldName.equalsIgnoreCase("dRequestor") && value != null && value.length() > 0)
		{
			isValid = true;
		}
		
		if(!isValid)
		{
			if(fieldName.equalsIgnoreCase("dTransferMethod"))
			{
				value = PcmCommonHandler.getPcmDefaultValue("dTransferMethod", m_binder);
			}
			else if(fieldName.equalsIgnoreCase("dRequestPriority"))
			{
				value = PcmCommonHandler.getPcmDefaultValue("dRequestPriority", m_binder);
			}
			else if(fieldName.equalsIgnoreCase("dRequestStatus"))
			{
				value = PcmCommonHandler.getPcmDefaultValue("dRequestStatus", m_binder);
			}
			else if(fieldName.equalsIgnoreCase("dRequestor"))
			{
				value = m_binder.get("dUser");
			}
			
			m_binder.putLocal(fieldName, value);
		}
		
	}
	
	 
	/**
	 * Decides whether an item may be requested. With CheckRequestItemSecurity (default true), the
	 * requestor must hold ecm.pcm.physical.read and have access to the item row. When
	 * AllowMultipleRequests is false, an existing request blocks a new one. An item with a destroy
	 * date is always refused.
	 */
	protected void checkRequestedObject(ResultSet rset, String user, Workspace ws) throws DataException, ServiceException
	{
		boolean checkSecurity = SharedObjects.getEnvValueAsBoolean("CheckRequestItemSecurity", true);

		if(checkSecurity)
		{
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);

			Boolean hasAccess = false;
		
			//If user being checked in is the same as as the user logged in, use their check rights, not
			// the check rights of the user they are checking in as.
			String dUser = m_binder.getLocal("dUser");

			// When the requestor differs from the logged-in user, the checks run as the requestor.
			// Binder locals are cloned, credentials and user data are loaded for the requestor,
			// and both are restored in finally. A request by the logged-in user uses the current
			// session directly.
			if(!dUser.equals(user))
			{
				Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
				try
				{
				m_binder.putLocal("userName", user);
				m_binder.putLocal("getUserInfo", "1");
				RecordsProcessingUtils.executeService(m_service, "CHECK_USER_CREDENTIALS", m_binder);
				m_service.fillUserData(user);

				//check if the user who is being checked in has the required right
				UserData userData = m_service.getUserData();
				hasAccess = CustomSecurityRightsData.hasCustomRights(userData, "ecm.pcm.physical.read");

				if(!hasAccess)
				{
					//reset the user data to orginal requestor
					m_binder.setLocalData(oldLocalData);
					// Both are restored before the error is raised, so the error is produced with
					// the original user; the finally block restores them once more.
					m_service.fillUserData(dUser);
					
					m_service.createServiceException(new IdcMessage("csPCMRequestorMustHaveRight", new Object[]{ "ecm.pcm.physical.read" }));
				}

				hasAccess = m_service.checkAccess(m_binder, drset, 1);
				
				}
				finally
				{
					//reset the user data to orginal requestor
					m_binder.setLocalData(oldLocalData);
					m_service.fillUserData(dUser);
				}
			}
			else
			{
				hasAccess = m_service.checkAccess(m_binder, drset, 1);
			}

			if(!hasAccess)
			{
				String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, user);
				// The error code depends on whether the service would prompt for login.
				int errCode = (m_service.getPromptForLogin())?-20:-18;
				m_service.createServiceExceptionEx(null, errMsg, errCode);
			}

		}
		
		boolean allowMultipleRequests = SharedObjects.getEnvValueAsBoolean("AllowMultipleRequests", true);
		if(!allowMultipleRequests)
		{
			// QrequestItemExisting runs with the m_binder parameters; the message includes the
			// existing request's localized status.
			String query = "QrequestItemExisting";
			ResultSet temp = ws.createResultSet(query, m_binder);
			if(temp != null && !temp.isEmpty())
			{
				String status = LocaleResources.getString(ResultSetUtils.getValue(temp, "dRequestStatus"), m_service);
				String msg = LocaleUtils.encodeMessage("csPCMErrorRequestAlreadyExistForUserRecord", null, status);
				throw new ServiceException(msg);
			}
		}
		
		//check if this object has been marked destroyed
		ResultSet rsetExtItemRM = ws.createResultSet("PhysicalQexternalItemRM", m_binder);
		String destroyDate = ResultSetUtils.getValue(rsetExtItemRM, "xRecordDestroyDate");
		if(destroyDate != null && destroyDate.length() > 0)
		{
			String msg = LocaleUtils.encodeMessage("csPCMErrorRequestedRecordDestroyed", null);
			throw new ServiceException(msg);
		}
	}
	
	
	/**
	 * Action form of the static check below, using this handler's binder and service.
	 */
	public void checkReservationComplete() throws DataException, ServiceException
	{
		checkReservationComplete(m_binder, m_service);
	}

	/**
	 * Checks whether the associated reservation request has been completed or not by checking the request items.
	 * If they are all completed then the request is marked complete.
	 * @throws DataException, ServiceException
	 */
	public static void checkReservationComplete(DataBinder binder, Service s) throws DataException, ServiceException
	{
		// Completion is detected when QrequestItemsNotComplete returns no rows for the binder's
		// request.
		Workspace ws = s.getWorkspace();
		ResultSet temp = ws.createResultSet("QrequestItemsNotComplete", binder);
		if(temp.isEmpty())
		{
			String requestID = binder.get("dRequestID");
			String currentDateString = LocaleUtils.formatODBC(new Date());
			binder.putLocal("dLastModifiedDate", currentDateString);
			ws.execute("UrequestComplete", binder);
			// A non-empty id means the request has a content item; its dID replaces the binder's
			// dID for the duration of COMPLETE_RESERVATION_CONTENT.
			String dID = PcmCommonHandler.getRequestContentID(requestID, ws);
			if(dID.length() > 0)
			{
				String dIDOld = binder.get("dID");
				String isPcmReservationContentCheckin = binder.getLocal("isPcmReservationContentCheckin");
				binder.putLocal("dID", dID);
				binder.putLocal("dodSkipCatFolderRequirement", "1");
				prepareReservationContentCheckin(binder, "COMPLETE_RESERVATION_CONTENT");
				try{
					s.executeService("COMPLETE_RESERVATION_CONTENT");
				}finally{
					// The marker goes back to its earlier value, or is removed if it was absent,
					// even when the service fails. dID and dodSkipCatFolderRequirement are reset
					// only on success.
					if(isPcmReservationContentCheckin == null){
						binder.removeLocal("isPcmReservationContentCheckin");
					}else{
						binder.putLocal("isPcmReservationContentCheckin", isPcmReservationContentCheckin);
					}
				}
				binder.putLocal("dID", dIDOld);
				binder.putLocal("dodSkipCatFolderRequirement", "");
			}
		}
	}

	// Approves the review step of the reservation workflow.
	protected void approveReservationWorkflow(DataBinder binder) throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		// LOAD_WORKFLOW_QUEUE runs first. The binder is then pointed at the request's content
		// item, named "res" plus the request id (request 42 gives res42, the name
		// checkinReservationFile and deleteRequestContentItem use), at step RequestReview of
		// ReservationProcess.
		m_service.executeService("LOAD_WORKFLOW_QUEUE");
		try
		{
			String requestID = binder.getLocal("dRequestID");
			String dID = PcmCommonHandler.getRequestContentID(requestID, ws);
			binder.putLocal("dID", dID);
			binder.putLocal("dDocName", "res" + requestID);
			binder.putLocal("inQueueRedirect", "1");
			binder.putLocal("dWfName", "ReservationProcess");
			binder.putLocal("curStepName", "RequestReview");
			m_service.executeService("RESERVATION_WORKFLOW_APPROVE");
		}catch(Exception e)
		{
			// ignored: the reservation may not be in a workflow.
		}
	}


	/**
	 * Sets the due date from DefaultCheckoutPeriod value.
	 * @throws DataException, ServiceException
	 */
	protected void setRequestDueDate() throws DataException, ServiceException
	{
		// dRequestDueDate must be present but may be empty; an empty value means no due date was
		// supplied.
		String strDate = m_binder.get("dRequestDueDate");
		String overrideDueDate = "0";
		Date dueDate = null;
		if(strDate.length() > 0)
		{
			dueDate = LocaleResources.parseDate(strDate, m_service);
		}
		
		strDate = m_binder.get("dCheckoutDate");
		Date checkoutDate = LocaleResources.parseDate(strDate, m_service);
	
		// A DefaultCheckoutPeriod that is missing or not positive falls back to 30 days.
		int checkoutDays = NumberUtils.parseInteger(m_binder.getAllowMissing("DefaultCheckoutPeriod"), 0);
		if(checkoutDays <= 0)
			checkoutDays = 30;
		
		// With checkout day D and a 30-day period: no due date, or one before D, becomes D+30 with
		// dOverrideDueDate 0; a supplied D+10 is kept and marked 1; a supplied D+30 is kept and
		// marked 0.
		if(dueDate == null || dueDate.before(checkoutDate)) 
		{ 
			dueDate = PcmProcessingUtils.addDaysAndMonthsToDate(checkoutDate, checkoutDays, 0);
		} 
		else 
		{
			//check if override occured
			Date tempDate = PcmProcessingUtils.addDaysAndMonthsToDate(checkoutDate, checkoutDays, 0);
			if(!dueDate.equals(tempDate))
				overrideDueDate = "1";
			
		}
		
		m_binder.putLocalDate("dRequestDueDate", dueDate);
		m_binder.putLocal("dOverrideDueDate", overrideDueDate);
	}

	
	/**
	 * Updates the waiting list. Items on the waiting list that are no longer blocked by a pending request are taken off
	 * the waiting list and their child items are added to the request.
	 * @param ws the workspace
	 * @param binder the data binder
	 */
	protected static void updateWaitingList(Workspace ws, DataBinder binder) throws DataException, ServiceException
	{
		// The parent request id from the binder is used for every pending check, while each row's
		// own request id is the one taken off the waiting list.
		String parentRequestID = binder.getLocal("dRequestID");

		ResultSet rset = ws.createResultSet("QrequestItemsOnWaitList2", binder);
		DataResultSet drset = new DataResultSet();
		// The waiting rows are copied into memory before the loop, which runs further queries and
		// updates for each row.
		drset.copy(rset);
		
		drset.first();
		while (drset.isRowPresent())
		{  	
			String dRequestID = ResultSetUtils.getValue(drset, "dRequestID");
			String dID = ResultSetUtils.getValue(drset, "dID");
			String lastModifiedDate = binder.getLocal("dLastModifiedDate");
			
			//check pending status
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dRequestID", parentRequestID);
			queryProps.put("dID", dID);
			queryProps.put("dLastModifiedDate", lastModifiedDate);
			
			ResultSet temp = ws.createResultSet("QrequestItemPendingStatus2", args);
			
			// No pending row for this item means it is free. The row's request leaves the waiting
			// list and the item's children are inserted as child rows.
			if(temp.isEmpty())
			{
				queryProps.put("dRequestID", dRequestID);
				ws.execute("UrequestWaitList", args);
				
				//get all the children of the top parent and change their status from wait list to pending
				processRequestChildItems(parentRequestID, dRequestID, dID, false, false, ws);
			}
			
			drset.next();
		}
	}

	
	/**
	 * Adds the item's children to a pending request on the parent container.
	 * @param requestID the request id, looked up from the pending request if empty
	 * @param dParentID the parent container id
	 * @param dID the item id
	 * @param ws Workspace
	 */
	protected static void updateContainersPendingRequest(String requestID, String dParentID, String dID, Workspace ws) throws ServiceException, DataException
	{
		// The dParentID argument is the container. A pending request on it (the first
		// QrequestItemsPending row) is required; without one nothing happens.
		DataBinder contentBinder = new DataBinder();

		contentBinder.putLocal("dID", dParentID);

		ResultSet parentRequest = ws.createResultSet("QrequestItemsPending", contentBinder);

		if(parentRequest != null && parentRequest.isRowPresent())
		{
			PcmCommonHandler.setLocalValuesFromResultSet(parentRequest, contentBinder);

			// getObjectInfo returns the moved item's own row, so the item itself is inserted first
			// and its actual-location descendants after it.
			DataResultSet children = PcmLocationUtils.getObjectInfo(dID, ws); 

			// transferExtItem passes an empty id; in that case the pending row's own dRequestID is
			// used.
			if(requestID == null || requestID.length() == 0){
				requestID = contentBinder.getLocal("dRequestID");
			}
			contentBinder.putLocal("dParentID", dParentID);
			recursiveInsertRequestChildItems(requestID, children, ws, contentBinder);
		}
	}



	/**
	 * Validates the request fields.
	 * @throws ServiceException, DataException
	 */
	public void validateRequest() throws ServiceException, DataException
	{
		// dRequestDate defaults to now. dRequiredByDate is only parsed, because checkRequestDates
		// compares only checkout, pickup and returned dates.
		checkRequestDates("dRequestDate", true);
		checkRequestDates("dRequiredByDate", false);
		checkRequestValues("dRequestor");
		checkRequestValues("dTransferMethod");
		checkRequestValues("dRequestPriority");
		
		// A scanned barcode in dDeliverToLocation_Barcode replaces dDeliverToLocation.
		validateReservationLocation("dDeliverToLocation");
		
		// A request without a security group is placed in Public.
		String securityGroup = m_binder.getLocal("dSecurityGroup");
		if(securityGroup == null){
			m_binder.putLocal("dSecurityGroup", "Public");
		}
		
		//get metadata fields
		PcmCommonHandler.loadMetaFieldDataTable("ReservationMetaDefinition");
		// Custom reservation metadata fields are checked against the ReservationMetaDefinition
		// table.
		PcmCommonHandler.validateMetaDataEx("ReservationMetaDefinition", false, m_binder, m_service);
	}

	
	/**
	 * Validates the import barcode location and sets the actual location.
	 * @param locationField
	 * @throws DataException, ServiceException
	 */
	public void validateReservationLocation(String locationField) throws DataException, ServiceException
	{
		// Adds _Barcode to the field name, so dDeliverToLocation reads dDeliverToLocation_Barcode.
		// A blank barcode leaves the location as it is, a known one writes its dObjectID into the
		// field, and an unknown one throws csPCMBarcodeForStorageNotExists.
		String barcodeField = locationField + "_Barcode";
		String barcode = m_binder.getLocal(barcodeField);

		if(barcode != null && !barcode.trim().equals(""))
		{
			DataBinder tempBinder = new DataBinder();
			tempBinder.putLocal("dBarcode", barcode);
			ResultSet rset = m_workspace.createResultSet("QstorageByBarcode", tempBinder);
			
			String location = null;
			if(rset.isRowPresent())
			{
				location = ResultSetUtils.getValue(rset, "dObjectID");
				m_binder.putLocal(locationField, location);
			}
			else
			{
				String errorMsg = "The barcode '" + barcode + "' is invalid.";
				throw new ServiceException(LocaleResources.getString("csPCMBarcodeForStorageNotExists", null, barcode));
			}
		}
	}
	

	/**
	 * Validates the request field.
	 * @throws ServiceException, DataException
	 */
	public void validateRequestItem() throws ServiceException, DataException
	{
		// If action parameter 0 equals "update", an edit is checked, and the existing primary and
		// parent fields are kept.
		String flag = m_currentAction.getParamAt(0);
		boolean isUpdate = flag.equalsIgnoreCase("update");

		validateRequestItem(isUpdate);
	}

	
	protected void validateRequestItem(boolean isUpdate) throws ServiceException, DataException
	{
		if(!isUpdate)
		{
			// New items submitted directly are primary and have no parent; child rows made by
			// processRequestChildItems carry dIsPrimary 0 and the parent's id instead.
			m_binder.putLocal("dIsPrimary", "1");
			m_binder.putLocal("dParentID", "");
		}

		// The status is replaced by the default when it is not in RequestStatusList; metadata
		// validation follows.
		checkRequestValues("dRequestStatus");

		//get metadata fields			
		PcmCommonHandler.loadMetaFieldDataTable("ReservationItemMapMetaDefinition");
		PcmCommonHandler.validateMetaDataEx("ReservationItemMapMetaDefinition", false, m_binder, m_service);
	}

	
	/**
	 * Makes sure all the external items are properly formed and are located properly.
	 */
	public void transferExtItems() throws DataException, ServiceException
	{
		// An earlier step must cache an array of Properties under this key; a missing entry does
		// nothing. Each entry whose transferItem is true runs one transferExtItem call with its
		// own flags.
		Object[] params = (Object[])m_service.getCachedObject("transferExtItems:params"); 
		
		if (params != null)
		{
			for (int i=0; i<params.length; i++)
			{
				Properties props = (Properties)params[i];
				boolean transferItem = StringUtils.convertToBool(props.getProperty("transferItem"), false);
				if (transferItem)
				{
					boolean isBarcode = StringUtils.convertToBool(props.getProperty("isBarcode"), false);
					String transferType = props.getProperty("transferType");
					String locationType = props.getProperty("locationType");
					String dLocation = props.getProperty("dLocation");

					// transferExtItem reads dLocation from the binder, so each entry's location is
					// put there first.
					m_binder.putLocal("dLocation", dLocation);
					transferExtItem(isBarcode, transferType, locationType, m_binder, m_service);
				}
			}
		}
	}

	/**
	 * Makes sure the external item is properly formed and its properly located.
	 * @param isBarcode specifies whether this is for barcoded item or a regular one.
	 * @param transferType actual or permanent location
	 * @param locationType user, storage location or container
	 * @param binder the data binder
	 * @param service the service object
	 * @throws DataException, ServiceException
	 */
	public static void transferExtItem(boolean isBarcode, String transferType, String locationType, DataBinder binder, Service service) throws DataException, ServiceException
	{
		// Steps: find the item (by barcode, or from EXTERNAL_ITEM_INFO_OLD or object info); note
		// its old location fields for the chosen transfer type; check and apply the move for the
		// location type. Then any old checkout is checked in, location rows are written unless
		// creating, container counts are adjusted and storage cleanup is requested. Every
		// exception inside the try is wrapped as csPCMErrorUpdatingLocation2.
		Workspace ws = service.getWorkspace();
		DataResultSet drsetExtItem = null;
		String oldCheckedOutUser = "";
		String oldStorageLocation = "";
		String oldContainer = "";
		String oldLocation = null;
		String oldLocationComment = "";
		String oldObjectType = "";
		
		String dID = binder.getAllowMissing("dID");
		String dBarcode = binder.getAllowMissing("dBarcode"); 
		String location = binder.getLocal("dLocation");
		String extItemObjType = binder.getAllowMissing("dExtObjectType");
		
		// Condition variables of the running service decide whether the item is being created or
		// edited.
		boolean isCreate = service.isConditionVarTrue("IsCreate");
		boolean isEdit = service.isConditionVarTrue("IsEdit");
		
		Report.trace("pcm.location", "Setting/Updating external item location values", null);
		Report.trace("pcm.performance", "Setting/Updating external item location values - Start", null);

		if(isBarcode)
		{
			// In barcode mode dBarcode names the item; its dID and object type then replace the
			// binder's values.
			drsetExtItem = PcmLocationUtils.getStorageObjectInfoFromBarcode(dBarcode, ws, binder);
			if(drsetExtItem == null || !drsetExtItem.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, dBarcode);
				throw new ServiceException(msg);
			}

			dID = ResultSetUtils.getValue(drsetExtItem, "dID");
			binder.putLocal("dID", dID);
			extItemObjType = ResultSetUtils.getValue(drsetExtItem, "dExtObjectType");
			if(isBarcode)
				binder.putLocal("dExtObjectType", extItemObjType);
		}
		else if(!isCreate || locationType.equalsIgnoreCase("wwUser"))
		{
			// Without a barcode, the current row is read when editing an existing item or when the
			// target is a user. A create into storage or a container leaves drsetExtItem null and
			// the old-location fields empty.
			if(isEdit)
				drsetExtItem = (DataResultSet)binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
			
			if(drsetExtItem == null || drsetExtItem.isEmpty())
			{
				drsetExtItem = PcmLocationUtils.getObjectInfo(dID, ws);
				if(drsetExtItem == null || !drsetExtItem.isRowPresent())
				{
					String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, dID);
					throw new ServiceException(msg);
				}
			}
		}
		
		if(drsetExtItem != null && drsetExtItem.isRowPresent())
		{
			if(transferType.equalsIgnoreCase("actual"))
			{
				oldStorageLocation = ResultSetUtils.getValue(drsetExtItem, "dActualLocation");
				oldContainer = ResultSetUtils.getValue(drsetExtItem, "dActualContainer");
				oldCheckedOutUser = ResultSetUtils.getValue(drsetExtItem, "dCheckedOutUser");
				oldLocationComment = ResultSetUtils.getValue(drsetExtItem, "dActualLocComment");
			}
			else
			{
				oldStorageLocation = ResultSetUtils.getValue(drsetExtItem, "dPermLocation");
				oldContainer = ResultSetUtils.getValue(drsetExtItem, "dPermContainer");
			}
			oldObjectType = ResultSetUtils.getValue(drsetExtItem, "dExtObjectType");
			
			// An item inside a container has no storage location of its own to compare with, so
			// oldStorageLocation is blanked whenever the container is not "-1".
			if(!oldContainer.equals("-1"))
				oldStorageLocation = "";
		}
		
		try
		{
			if(locationType.equalsIgnoreCase("wwUser"))
			{
				String requestor = "";
				
				if(isBarcode)
				{
					// In barcode mode dLocation holds the user's barcode.
					requestor = PcmLocationUtils.getUserFromBarcode(location, ws); 
					if(requestor == null || requestor.length() == 0){
						service.createServiceException(new IdcMessage("csPCMErrorBarcodeNotSpecifiedForUser", new Object[]{ location }));
					}
				}
				else
				{
					// Without barcode mode, a location that has a user barcode is taken as the
					// user name. Otherwise it is tried as a barcode, and no match raises
					// csPCMErrorBarcodeNotSpecifiedForUser.
					String requestorBarcode = PcmLocationUtils.getUserBarcode(location, ws);
					if (requestorBarcode != null && requestorBarcode.length() != 0) 
					{
						//we have been passed the user name, not barcode
						requestor = location;
					}
					else
					{
						//username has not been passed, try to get id from barcode passed by user.
						requestor = PcmLocationUtils.getUserFromBarcode(location, ws);
						if(requestor == null || requestor.length() == 0){
							service.createServiceException(new IdcMessage("csPCMErrorBarcodeNotSpecifiedForUser", new Object[]{ location }));
						}
					}
				}

				// CheckTransferItemSecurity defaults to true. The impersonation follows the same
				// pattern as checkRequestedObject, with service.checkSecurity run on a copy of the
				// item row.
				boolean checkSecurity = SharedObjects.getEnvValueAsBoolean("CheckTransferItemSecurity", true);

				if(checkSecurity)
				{
					DataResultSet drset = new DataResultSet();
					drset.copy(drsetExtItem);

					//If user being checked in is the same as as the user logged in, use their check rights, not
					// the check rights of the user they are checking in as.
					String dUser = binder.getLocal("dUser");

					if(!requestor.equals(dUser))
					{
						Properties oldLocalData = (Properties)binder.getLocalData().clone();
						try
						{
							binder.putLocal("userName", requestor);
							binder.putLocal("getUserInfo", "1");
							RecordsProcessingUtils.executeService(service, "CHECK_USER_CREDENTIALS", binder);
							service.fillUserData(requestor);

							//check if the user who is being checked in has the required right
							UserData userData = service.getUserData();
							boolean hasAccess = CustomSecurityRightsData.hasCustomRights(userData, "ecm.pcm.physical.read");

							if(!hasAccess)
							{
								String errMsg = LocaleResources.getString("csRMAMustHaveRight", service, "'ecm.pcm.physical.read'");
								service.createServiceException(null, errMsg);
							}

							service.checkSecurity(drset);
						}
						catch(Exception e)
						{
							throw e;
						}
						finally
						{
							//reset the user data to orginal requestor
							binder.setLocalData(oldLocalData);
							service.fillUserData(dUser);
						}
					}
					else
					{
						service.checkSecurity(drset);
					}
				}
				
				// For actual transfers, every request that has the item checked out is checked in
				// first. CHECKOUT_EXTERNAL_ITEM then runs with dRequestor set, and the binder
				// locals are restored afterwards so the nested service's changes do not carry
				// over.
				if(transferType.equalsIgnoreCase("actual"))
				{
					binder.putLocal("dRequestor", requestor);
					checkinExtItem(ws, binder, service);

					Properties oldLocalData = (Properties)binder.getLocalData().clone();
					service.executeService("CHECKOUT_EXTERNAL_ITEM");
					binder.setLocalData(oldLocalData);
				}
			}
			else
			{
				// For a storage target the location is looked up and checked. A barcode is swapped
				// for the storage dObjectID, and the barcode is kept in oldLocation so finally can
				// restore dLocation.
				if(locationType.equals("wwStorageLocation"))
				{
					DataResultSet drsetObject = new DataResultSet();
					
					if(isBarcode)
					{
						drsetObject = PcmLocationUtils.getStorageInfoFromBarcode(location, ws);
						if(drsetObject == null || !drsetObject.isRowPresent())
						{
							String msg = LocaleUtils.encodeMessage("csPCMErrorStorageNonExistent", null, location);
							throw new ServiceException(msg);
						}
						
						oldLocation = location;
						location = ResultSetUtils.getValue(drsetObject, "dObjectID");
						binder.putLocal("dLocation", location);
					}
					else
					{
						drsetObject = PcmLocationUtils.getStorageInfo(location, binder, ws);
						if(drsetObject == null || !drsetObject.isRowPresent())
						{
							String msg = LocaleUtils.encodeMessage("csPCMErrorStorageNonExistent", null, location);
							throw new ServiceException(msg);
						}
					}
					
					// The same storage counts as unchanged unless the target is "1" and the item
					// has a checked-out user. If the comment is also unchanged, or the transfer is
					// permanent, the method returns after an object-type check. A changed comment
					// is saved and the full move below still runs.
					if(location.equals(oldStorageLocation) && (!location.equals("1") || (location.equals("1") && (oldCheckedOutUser == null || oldCheckedOutUser.length() == 0))))
					{
						String locationComment = binder.getActiveAllowMissing("dActualLocComment");
						if(oldLocationComment.equals(locationComment) || !transferType.equalsIgnoreCase("actual"))
						{
							if(!oldObjectType.equals(extItemObjType))
							{
								String storageObjectType = ResultSetUtils.getValue(drsetObject, "dExtObjectType");
								// A storage type of "All", or an empty one, accepts any object
								// type; otherwise it must match the item's type ignoring case.
								if(!storageObjectType.equalsIgnoreCase("All") && storageObjectType.length() > 0 && !storageObjectType.equalsIgnoreCase(extItemObjType))
								{
									String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemInvalidObjectType", null, extItemObjType, storageObjectType);
									throw new ServiceException(msg);
								}
							}
							return;
						}
						extItemLocationUpdate(dID, "comments", "", ws, binder, service);
					}
					
					binder.putLocal("dLocationType", ResultSetUtils.getValue(drsetObject, "dStorageType"));
					String storageStatus = ResultSetUtils.getValue(drsetObject, "dStatus");
					String storageRequestor = ResultSetUtils.getValue(drsetObject, "dRequestor");
					boolean allowContent = StringUtils.convertToBool(ResultSetUtils.getValue(drsetObject, "dIsContentAllowed"),false);
					boolean isOtherStorage = StringUtils.convertToBool(ResultSetUtils.getValue(drsetObject, "dIsOther"),false);

					int spacesAvail = 0;
					int spacesUsed = 0;
					
					// Capacity is read only for storage that allows content. dContentAllowed must
					// be an integer, or parseInt throws and the outer catch wraps the error.
					if(allowContent)
					{
						spacesAvail = Integer.parseInt(ResultSetUtils.getValue(drsetObject, "dContentAllowed"));
						spacesUsed = PcmLocationUtils.getStorageItemsCount(location, dID, ws);
					}

					String dActualLocComment = binder.getAllowMissing("dActualLocComment");
					if(dActualLocComment == null)
						binder.putLocal("dActualLocComment", "");

					String storageObjectType = ResultSetUtils.getValue(drsetObject, "dExtObjectType");
					if(!storageObjectType.equalsIgnoreCase("All") && storageObjectType.length() > 0 && !storageObjectType.equalsIgnoreCase(extItemObjType))
					{
						String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemInvalidObjectType", null, extItemObjType, storageObjectType);
						throw new ServiceException(msg);
					}
					
					// Storage flagged dIsOther skips the content, capacity and reservation checks.
					if(!isOtherStorage)
					{
						String locationBarcode = ResultSetUtils.getValue(drsetObject, "dBarcode");
						if(!allowContent)
						{
							String msg =LocaleUtils.encodeMessage("csPCMErrorStorageDoesNotAllowContent", null, locationBarcode);
							throw new ServiceException(msg);
						}
						
						// A capacity of 10 with 10 items already stored fails with
						// csPCMErrorStorageFull.
						if(spacesUsed >= spacesAvail)
						{
							String msg =LocaleUtils.encodeMessage("csPCMErrorStorageFull", null, locationBarcode);
							throw new ServiceException(msg);
						}
						
						// Reserved storage takes items only from the user who reserved it, unless
						// the caller has ecm.pcm.admin.manager.
						if(storageStatus.equalsIgnoreCase("wwReserved"))
						{
							UserData userData = service.getUserData();
							boolean hasAdminRight = CustomSecurityRightsData.hasCustomRights(userData, "ecm.pcm.admin.manager");
							
							if(!hasAdminRight)
							{
								String dUser = binder.get("dUser");
								if(!storageRequestor.equals(dUser))
								{
									String msg =LocaleUtils.encodeMessage("csPCMErrorStorageReserved", null, storageRequestor);
									throw new ServiceException(msg);
								}
							}
						}
					}
					
					// The item's previous storage entry for this transfer type is cleared before
					// the new one is recorded; the stats are stored with one more used space.
					EvvoTiaHandler.clearStorageContent(dID, transferType, ws);
					EvvoTiaHandler.updateStorageContent(location, dID, transferType, ws);
					if(!isOtherStorage && allowContent)
						EvvoTiaHandler.updateStorageStats(location, isOtherStorage, storageStatus, storageRequestor, spacesAvail, (spacesUsed + 1), ws);
				}
				else //location is of type container
				{
					DataResultSet drsetObject = new DataResultSet();
					
					if(isBarcode)
					{
						drsetObject = PcmLocationUtils.getStorageObjectInfoFromBarcode(location, ws, binder);
						if(drsetObject == null || !drsetObject.isRowPresent())
						{
							String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, location);
							throw new ServiceException(msg);
						}
						
						oldLocation = location;
						location = ResultSetUtils.getValue(drsetObject, "dID");
						// A container found by barcode also replaces locationType with the
						// container's object type. That value is not wwStorageLocation, so the
						// later branches still treat the target as a container.
						locationType = ResultSetUtils.getValue(drsetObject, "dExtObjectType");
						binder.putLocal("dLocation", location);
						binder.putLocal("dLocationType", locationType);
					}
					else
					{
						drsetObject = PcmLocationUtils.getObjectInfo(location, ws);
						if(drsetObject == null || !drsetObject.isRowPresent())
						{
							String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, location);
							throw new ServiceException(msg);
						}
					}
					
					// Moving into the container the item is already in only checks type
					// compatibility again, and only when the item type changed; then the method
					// returns.
					if(location.equals(oldContainer))
					{
						if(!oldObjectType.equals(extItemObjType))
						{
							String contObjectType = ResultSetUtils.getValue(drsetObject, "dExtObjectType");
							validateContainerRelationships(extItemObjType, contObjectType, ws);
						}
						return;
					}
					
					// An item cannot be placed inside itself.
					if(location.equals(dID)){
						String msg = LocaleUtils.encodeMessage("csPCMErrorLocationExternalItemSame", null, location);
						throw new ServiceException(msg);
					}

					// CheckContainerItemSecurity defaults to true; a failed check is reported with
					// the container-specific csUserInsufficientAccessContainer message.
					boolean checkSecurity = SharedObjects.getEnvValueAsBoolean("CheckContainerItemSecurity", true);
					if(checkSecurity)
					{
						String dUser = binder.getLocal("dUser");
						try
						{
							service.checkSecurity(drsetObject);
						}
						catch(ServiceException e)
						{
							String msg = LocaleUtils.encodeMessage("csUserInsufficientAccessContainer", null, dUser);
							service.createServiceException(null, msg);
						}
					}
					
					// The container's own location (its permanent one, or its actual one plus
					// comment) goes into containerLocation and containerLocComment, which
					// extItemLocationUpdate reads.
					String containerLocation = ResultSetUtils.getValue(drsetObject, "dPermLocation");
					String containerLocComment = "";
					
					if(transferType.equalsIgnoreCase("actual"))
					{
						containerLocation = ResultSetUtils.getValue(drsetObject, "dActualLocation");
						containerLocComment = ResultSetUtils.getValue(drsetObject, "dActualLocComment");
					}

					binder.putLocal("containerLocation", containerLocation);
					binder.putLocal("containerLocComment", containerLocComment);

					// A container that is not available refuses the move.
					boolean isAvailable = PcmLocationUtils.checkIfContainerIsAvailable(location, ws, service);
					if(!isAvailable)
					{
						String msg = LocaleUtils.encodeMessage("csPCMErrorLocationIsUnavailable", null);
						throw new ServiceException(msg);
					}
					
					String contObjectType = ResultSetUtils.getValue(drsetObject, "dExtObjectType");
					validateContainerRelationships(extItemObjType, contObjectType, ws);
					
					boolean isValidateContainersRetentionInfo = service.isConditionVarTrue("validateContainersRetentionInfo");
					// Only permanent moves with the validateContainersRetentionInfo condition set
					// check the item's record, folder and category against the container; missing
					// values are passed as empty strings.
					if(isValidateContainersRetentionInfo && transferType.equalsIgnoreCase("permanent"))
					{
						DataResultSet drsetObjectRM = PcmLocationUtils.getObjectRMInfo(dID, ws);
						
						DataBinder tempBinder = new DataBinder();

						tempBinder.putLocal("dPermContainer", location);
						
						String tempValue = ResultSetUtils.getValue(drsetObjectRM, "xIsRecord");
						if(tempValue == null)
							tempValue = "";
						tempBinder.putLocal("xIsRecord", tempValue);
						
						tempValue = ResultSetUtils.getValue(drsetObjectRM, "xFolderID");
						if(tempValue == null)
							tempValue = "";
						tempBinder.putLocal("xFolderID", tempValue);
						
						tempValue = ResultSetUtils.getValue(drsetObjectRM, "xCategoryID");
						if(tempValue == null)
							tempValue = "";
						tempBinder.putLocal("xCategoryID", tempValue);

						EvvoTiaHandler.validateContainersRetentionInfo(tempBinder, service);
					}
					
					EvvoTiaHandler.clearStorageContent(dID, transferType, ws);
					
					//add the item to a pending request on the new container.
					if(transferType.equalsIgnoreCase("actual")){
						// An actual move into a container adds the item to a pending request on
						// that container, using that request's id.
						updateContainersPendingRequest("", location, dID, ws);
					}

				}

				// A move to storage or a container ends any checkout the item had.
				if(oldCheckedOutUser != null && oldCheckedOutUser.length() > 0){
					checkinExtItem(ws, binder, service);
				}
				
				// On create the location rows are not written here. On edit the location or
				// container update runs, and the items inside follow without being marked dirty.
				if(!isCreate)
				{
					binder.putLocal("dLocation", location);
					if(locationType.equals("wwStorageLocation"))
						extItemLocationUpdate(dID, transferType, "location", ws, binder, service);
					else
						extItemLocationUpdate(dID, transferType, "object", ws, binder, service);

					updateExtItemContent(transferType, binder, service, false);
				}
				// Container counts are adjusted for every non-storage target, create included,
				// with the new container first and the old one second.
				if(!locationType.equals("wwStorageLocation"))
					ErmHandler.updateExtItemChildCounts(transferType, location, oldContainer, service);
			}

			//Trigger the storage cleanup mechanism.
			SharedObjects.putEnvironmentValue("RunStorageCleanup", "1");
			// Storage cleanup is requested only when the move reaches the end of the try; the
			// early returns above skip it.
			m_lastRunStorageCleanupTime = new Date().getTime();
			SubjectManager.notifyChanged("storagecleanup");
		}
		catch(Exception e)
		{
			// ServiceExceptions raised above are wrapped as well, so callers see
			// csPCMErrorUpdatingLocation2 built around the caught exception.
			service.createServiceException(new IdcMessage(e, "csPCMErrorUpdatingLocation2", new Object[0]));
		}
		finally
		{
			// dLocation goes back to the scanned barcode whenever a barcode was resolved,
			// including after an error.
			if(oldLocation != null && oldLocation.length() > 0)
				binder.putLocal("dLocation", oldLocation);
			
			Report.trace("pcm.performance", "Setting/Updating external item location values - End", null);
		}
	}

	
	/**
	 * A null container type passes without checks, and an empty type cannot hold anything.
	 * Otherwise the item type must appear in the type's dExtObjectTypeHolds list, ignoring case:
	 * if it holds "Box,Folder", an item of type "folder" passes and "Tape" throws. An unknown
	 * container type throws csPCMErrorCanNotContainObject.
	 */
	public static void validateContainerRelationships(String extItemObjType, String contObjectType, Workspace ws) throws ServiceException, DataException
	{
		String objListStr = null;
		
		if (contObjectType != null)
		{
			if(contObjectType.length() == 0)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorBlankObjectTypeCanNotContainObject", null));
			}
			else
			{
					Properties props = new Properties();
					PropParameters args = new PropParameters(props);
					props.put("dObjectTypeID", contObjectType);

					ResultSet rset = ws.createResultSet("QobjectType", args);
					if (rset != null && rset.isRowPresent())
					{
						objListStr = ResultSetUtils.getValue(rset, "dExtObjectTypeHolds");
						Vector objList = StringUtils.parseArrayEx(objListStr, ',', '^', true);
						boolean canHoldObj = false;
						
						for(int i = 0; i < objList.size(); i ++)
						{
							String objStr = (String)objList.elementAt(i);
							if(objStr.equalsIgnoreCase(extItemObjType))
							{
								canHoldObj = true;
								break;
							}
						}
						
						if(!canHoldObj)
						{
							throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorCanNotContainObjectType", null, contObjectType, objListStr));
						}
					}
					else
					{
						throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorCanNotContainObject", null, contObjectType));
					}

			}
		}
	}
	

	/**
	 * Reads the item named by the binder's dID and copies its location into the container* keys
	 * for its children. Permanent transfers copy only the permanent location; other transfers copy
	 * the actual location, comment, checked-out user and flag. The keys are blanked again
	 * afterwards.
	 */
	public static void updateExtItemContent(String transferType, DataBinder binder, Service service, boolean isMarkDirty) throws ServiceException, DataException
	{
		Workspace ws = service.getWorkspace();
		String containerPermLoc = "";
		
		String containerActualLoc = "";
		String containerActualLocComment = "";
		String containerCheckedOutUser = "";
		String containerIsCheckedOut = "";
		
		// An unknown item leaves all container values as empty strings.
		ResultSet rset = ws.createResultSet("PhysicalQexternalItem", binder);
		if(!rset.isEmpty())
		{
         	containerPermLoc = ResultSetUtils.getValue(rset, "dPermLocation");
         	
         	containerActualLoc = ResultSetUtils.getValue(rset, "dActualLocation");
            containerActualLocComment = ResultSetUtils.getValue(rset, "dActualLocComment");
            containerCheckedOutUser = ResultSetUtils.getValue(rset, "dCheckedOutUser");
		    containerIsCheckedOut = ResultSetUtils.getValue(rset, "dIsCheckedOut");
		}
		
     	String dID = binder.get("dID");	 

     	DataResultSet children = null;
     	
     	if(transferType.equalsIgnoreCase("permanent"))
     	{
         	binder.putLocal("containerLocation", containerPermLoc);
     		children = PcmProcessingUtils.getCachedQuery(dID, m_extItemPermChildrenQuery, ws, binder);
     	}
     	else
     	{
         	binder.putLocal("containerLocation", containerActualLoc);
         	binder.putLocal("containerLocComment", containerActualLocComment);
         	binder.putLocal("containerCheckedOutUser", containerCheckedOutUser);
         	binder.putLocal("containerIsCheckedOut", containerIsCheckedOut);
         	
     		children = PcmProcessingUtils.getCachedQuery(dID, m_extItemActualChildrenQuery, ws, binder);
     	}
     	
     	recursiveUpdateExtItemContent(children, transferType, ws, binder, isMarkDirty);
     	
     	binder.putLocal("containerLocation", "");
     	binder.putLocal("containerLocComment", "");
     	binder.putLocal("containerCheckedOutUser", "");
     	binder.putLocal("containerIsCheckedOut", "");
	}
	
	/**
	 * Walks the items inside depth-first and runs the location update for each child before its
	 * own children, so every descendant gets the container values of the top item. With
	 * isMarkDirty each child is then set to process state O. Binder locals are cloned first and
	 * restored at the end, which returns dID to the caller's value.
	 */
	public static void recursiveUpdateExtItemContent(DataResultSet children, String transferType, Workspace ws, DataBinder binder, boolean isMarkDirty) throws ServiceException, DataException
	{
		if(children == null || children.isEmpty())
	    	return;
	    
	     Properties oldLocalData = (Properties)binder.getLocalData().clone();
	     children.first();
	     
	     while (children.isRowPresent())
	     {	     
		     String dID = ResultSetUtils.getValue(children, "dID");	     
		     binder.putLocal("dID", dID);
		     
		     DataResultSet grandChildren = null;
		     
		     if(transferType.equalsIgnoreCase("permanent"))
		     {
		   	 	ws.execute("UextItemContainedPermLocation", binder);
		   	 	grandChildren = PcmProcessingUtils.getCachedQuery(dID, m_extItemPermChildrenQuery, ws, binder);
		     }
		     else
		     {
		    	ws.execute("UextItemContainedActualLocation", binder);
			    grandChildren = PcmProcessingUtils.getCachedQuery(dID, m_extItemActualChildrenQuery, ws, binder);
		     }
		     recursiveUpdateExtItemContent(grandChildren, transferType, ws, binder, isMarkDirty);
			 
			 if(isMarkDirty)
			 {
				//Tells the recordProcessing thread to do something to this row. 
				binder.putLocal("dRmaProcessState", "O"); 
				ws.execute("PhysicalUrecordProcessState", binder);
			 }
			 
		     children.next();
	     }
	     
	     binder.setLocalData(oldLocalData);
	}



	
	/**
	 * Updates the location of the parameter external item based on transferType and update type parameters.
	 * @param key the external item id.
	 * @param transferType defines whether to update the perm values or the actual values of the the extItem.
	 * @param updateType indiactes whether its the complete container or just location info that needs update. 
	 * 
	 */
	protected static void extItemLocationUpdate(String key, String transferType, String updateType, Workspace ws, DataBinder binder, Service s) throws ServiceException, DataException
	{
		// Maps transferType and updateType to one update query and to the new location and
		// container reported to the audit: checkout with location runs UextItemCheckOutLocation
		// and audits dActualLocation with container "-1". The object row is read before the update
		// and handed to the audit.
		String newLocation = "";
		String newContainer = "";
		String newLocComment = "";
		boolean newLocCommentChanged = false;
		String updateQueryName = null;
		
		// For actual and permanent only location or object are valid updateTypes, and checkin and
		// checkout each have their own three kinds; any other updateType for these four throws
		// csPCMErrorInvalidUpdateType.
		if(transferType.equalsIgnoreCase("actual"))
		{
			newLocation = binder.getAllowMissing("dLocation");
			newContainer = binder.getAllowMissing("containerLocation");

			if(updateType.equalsIgnoreCase("location"))
				updateQueryName = "UextItemActualLocation";
			else if(updateType.equalsIgnoreCase("object"))
				updateQueryName = "UextItemActualContainer";
			else
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidUpdateType", null, key);
				throw new ServiceException(msg);	
			}
		}
		else if(transferType.equalsIgnoreCase("permanent"))
		{
			newLocation = binder.getAllowMissing("dLocation");
			newContainer = binder.getAllowMissing("containerLocation");

			if(updateType.equalsIgnoreCase("location"))
				updateQueryName = "UextItemPermLocation";
			else if(updateType.equalsIgnoreCase("object"))
				updateQueryName = "UextItemPermContainer";
			else
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidUpdateType", null, key);
				throw new ServiceException(msg);	
			}
		}
		else if(transferType.equalsIgnoreCase("checkin"))
		{
			if(updateType.equalsIgnoreCase("user"))
			{
				updateQueryName = "UextItemCheckedOutUser";
				newLocation = "";
				newContainer = "";
			}
			else if(updateType.equalsIgnoreCase("location"))
			{
				updateQueryName = "UextItemCheckInLocation";
				newLocation = "SetToPerm";
				newContainer = "SetToPerm";
			}
			else if(updateType.equalsIgnoreCase("location2"))
			{
				updateQueryName = "UextItemCheckInLocation2";
				newLocation = "1";
				newContainer = "-1";
			}
			else
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidUpdateType", null, key);
				throw new ServiceException(msg);	
			}
		}
		else if(transferType.equalsIgnoreCase("checkout"))
		{
			if(updateType.equalsIgnoreCase("user"))
			{
				updateQueryName = "UextItemCheckedOutUser";
				newLocation = "";
				newContainer = "";
			}
			else if(updateType.equalsIgnoreCase("location"))
			{
				updateQueryName = "UextItemCheckOutLocation";
				newLocation = binder.getAllowMissing("dActualLocation");
				newContainer = "-1";
			}
			else if(updateType.equalsIgnoreCase("locationPermToCurrent"))
			{
				updateQueryName = "UextItemSetPermLocToActualLoc";
				newLocation = "SetToActual";
				newContainer = "SetToActual";
			}
			else
			{
				String msg = LocaleUtils.encodeMessage("csPCMErrorInvalidUpdateType", null, key);
				throw new ServiceException(msg);	
			}
		}
		else if(transferType.equalsIgnoreCase("destoryed"))
		{
			// "destoryed" is matched exactly as spelled and clears the location.
			updateQueryName = "UextItemClearLocation";
			newLocation = "";
			newContainer = "-1";
		}
		else if(transferType.equalsIgnoreCase("comments"))
		{
			updateQueryName = "UextItemSetActualComments";
			newLocComment = binder.getAllowMissing("dActualLocComment");
			newLocCommentChanged = true;
		}
		
		DataResultSet drset = PcmLocationUtils.getObjectInfo(key, ws); 
		
		try
		{
			ws.execute(updateQueryName, binder);
		}
		catch(Exception e)
		{
			// Any failure of the update query is thrown again with the item id and the original
			// cause.
			String msg = LocaleUtils.encodeMessage("csPCMErrorUpdatingLocation", null, key);
			throw new ServiceException(msg, e);
		}
		
		// User updates set both values empty and are not audited. Location changes are audited as
		// perm for permanent transfers and for the permanent-to-current copy, and as actual
		// otherwise. Comment changes get their own audit.
		if(newLocation.length() > 0 || newContainer.length() > 0)
		{
			String locationType = "";
			//fix up the location values to be passed to the audit trail.
			if(updateType.equalsIgnoreCase("locationPermToCurrent") || transferType.equalsIgnoreCase("permanent"))
				locationType = "perm";
			else
				locationType = "actual";
			
			PcmCommonHandler.auditLocationChange(drset, locationType, key, newLocation, newContainer, s);
		}else if(newLocCommentChanged)
		{
			PcmCommonHandler.auditLocationCommentChange(drset, key, newLocComment, s);
		}
	}

	
	/**
	 * The checkout destination is the request's deliver-to location and location comment, when one
	 * is set.
	 */
	protected void setCheckOutLocation(String dRequestID, Workspace ws) throws DataException, ServiceException
	{
		String location = PcmCommonHandler.getRequestValue("dDeliverToLocation", ws, m_binder);
		if(location != null && location.length() > 0){
			String locComment = PcmCommonHandler.getRequestValue("dLocationComment", ws, m_binder);
			m_binder.putLocal("dActualLocation",location);
			m_binder.putLocal("dActualLocComment",locComment);
		}else{
			m_binder.putLocal("dActualLocation","1"); //default location - requestor
			m_binder.putLocal("dActualLocComment", m_binder.get("dRequestor"));
		}
	}
	

	/**
	 * Checks out the binder's item. If there is a RESERVATION_ITEM_INFO_OLD snapshot, the stored
	 * row's values are mapped into the binder and the existing item is edited. If not, a new
	 * request named from wwBarcodeRequestName is created with a random id and the item is added to
	 * it. Either way the item goes to wwCheckedOut, and the reservation content file is then
	 * checked in.
	 */
	public void checkOutExternalItem() throws ServiceException, DataException, IOException
	{
		boolean isUpdate = false;
		
		ResultSet rset = m_binder.getResultSet("RESERVATION_ITEM_INFO_OLD");
		//checkout item from a waiting reservation.
		if(rset != null && !rset.isEmpty())
		{
			isUpdate = true;
			String[] Fields = null;
			PcmCommonHandler.mapResultSetValuesEx(rset, Fields, m_binder);
		}else
		{
			//this is the situation when a user is trying to check out an item that is not part of any reservation.
			String dRequestID = PcmCommonHandler.getNewRandomIDEx(true);
			m_binder.putLocal("dRequestID", dRequestID);
			
			String dRequestName = LocaleResources.getString("wwBarcodeRequestName", m_service);
			m_binder.putLocal("dRequestName", dRequestName);
			
			String command = "CREATE_REQUEST";
			m_service.executeService(command);
			
			validateRequestItem(isUpdate);
		}
		//checkout the extitem by updating the request item and also updating the location settings.
		m_binder.putLocal("dRequestStatus", "wwCheckedOut");
		// dRequestID and dID are read from the binder's local data, which the mapping or creation
		// above has filled.
		updateRequestItem(isUpdate, false, m_binder.getLocal("dRequestID"), m_binder.getLocal("dID"), "wwCheckedOut");

		//checkin the reservation content which was changed during checked out.
		checkinReservationFile(isUpdate, m_binder, m_service);
	}

	/**
	 * Returns the checked-out item dID of the request dRequestID (its row: RESERVATION_ITEM_INFO_OLD),
	 * which is then left out of the binder.
	 */
	public void checkInExternalItem() throws ServiceException, DataException
	{
		m_binder.putLocal("dRequestStatus", "wwReturned");
		// The edit path requires RESERVATION_ITEM_INFO_OLD, which processRequest adds back at its
		// end.
		updateRequestItem(true, false, m_binder.get("dRequestID"), m_binder.get("dID"), "wwReturned");
		m_binder.removeResultSet("RESERVATION_ITEM_INFO_OLD");
	}
	

	
	/**
	 * Checks in an externalItem that is a part o a reservation.
	 * @param ws Workspace 
	 * @param binder DataBinder 
	 * @throws DataException, ServiceException
	 */
	protected static void checkinExtItem(Workspace ws, DataBinder binder, Service service) throws DataException, ServiceException
	{
		Report.trace("pcm.location", "Checking in Physical Item", null);
		
		// Locals are cloned because every nested CHECKIN_EXTERNAL_ITEM call gets this binder with
		// dRequestID changed; they are restored once, after the loop.
		Properties oldLocalData = (Properties)binder.getLocalData().clone();
		
		// Every request that has this dID checked out is closed, with one service call per request
		// id.
		ResultSet rset = ws.createResultSet("QrequestItemsCheckedOut", binder);
		rset.first();
		while(rset.isRowPresent())
		{
			String dRequestID = ResultSetUtils.getValue(rset, "dRequestID");
			binder.putLocal("dRequestID", dRequestID);
			
			RecordsProcessingUtils.executeService(service, "CHECKIN_EXTERNAL_ITEM", binder);
		
			rset.next();
		}
		binder.setLocalData(oldLocalData);
	}

	
	/**
	 * Exports open reservations. Each QreservationsNotCompleted row gets a dReservationItemsData
	 * column holding that reservation's active items as serialized binder text, the format
	 * saveReservationItemsData reads back. Nothing is added when there are no open reservations.
	 */
	public void getExportReservations() throws DataException, ServiceException
	{
		ResultSet rset = m_workspace.createResultSet("QreservationsNotCompleted", m_binder);
		
		if(rset.isEmpty())
			return;

		// The ODBC date format is set before the copy, so the copied date values use that format.
		rset.setDateFormat(LocaleResources.m_odbcFormat);
		
		MutableResultSet mrset = null;
		// DisableFileResultSet (default false) chooses an in-memory result set instead of a
		// file-backed one.
		boolean disableFileResultSet = SharedObjects.getEnvValueAsBoolean("DisableFileResultSet", false);

		if(disableFileResultSet)
		{
			mrset = new DataResultSet();
		}
		else
		{
			mrset = new FileResultSet();
		}

		mrset.copy(rset);

		FieldInfo fi = new FieldInfo();
		fi.m_name = "dReservationItemsData";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		mrset.appendFields(fieldList);
		
		int dataIndex = ResultSetUtils.getIndexMustExist(mrset, "dRequestID");
		int criteriaIndex = ResultSetUtils.getIndexMustExist(mrset, "dReservationItemsData");

		mrset.first();
		while (mrset.isRowPresent())
		{
			String requestID = mrset.getStringValue(dataIndex);
			m_binder.putLocal("dRequestID", requestID);
			
			getExportRequestItems();
			// getExportRequestItems leaves its binder as a cached object; IdcService is dropped so
			// the serialized text carries no service name.
			DataBinder reservationItemData = (DataBinder)m_service.getCachedObject("ReservationItemData");
			reservationItemData.removeLocal("IdcService");

			try
			{
				StringWriter writer = new StringWriter();
				reservationItemData.send(writer);
				String criteriaStr = writer.toString();
				mrset.setCurrentValue(criteriaIndex, criteriaStr);
			}
			catch (IOException e)
			{
				// A failure writing to the in-memory writer is thrown again as ServiceException.
				throw new ServiceException(e);
			}

			mrset.next();
		}

		m_binder.addResultSet("Reservations", mrset);
	}
	
	
	/**
	 * Builds a temporary binder holding dRequestID and, when QrequestItemsActive has rows, a
	 * ReservationItems result set; the binder is cached as ReservationItemData for
	 * getExportReservations. A name/value list of the temporary binder's non-empty locals, without
	 * IdcService, is also added to the response.
	 */
	public void getExportRequestItems() throws ServiceException, DataException
	{
		String requestID = m_binder.get("dRequestID");

		Workspace ws = m_service.getWorkspace();

		DataBinder tempBinder = new DataBinder();
		tempBinder.putLocal("dRequestID", requestID);

		ResultSet rsetTemp = ws.createResultSet("QrequestItemsActive", tempBinder);

		if (!rsetTemp.isRowPresent())
		{
			m_service.setCachedObject("ReservationItemData", tempBinder);
			return;
		}

		tempBinder.addResultSet("ReservationItems", rsetTemp);
		Properties props = tempBinder.getLocalData();
		m_service.setCachedObject("ReservationItemData", tempBinder);

		if (props != null)
		{
			DataResultSet drset = new DataResultSet(new String[]{"name", "value"});
			Enumeration en = props.keys();
			while (en.hasMoreElements())
			{
				String propKey = (String)en.nextElement();
				String value = (String)props.get(propKey);
				if (propKey.equalsIgnoreCase("IdcService") || value == null || value.length() <= 0) continue;

				Vector v = drset.createEmptyRow();
				v.setElementAt(propKey, 0);
				v.setElementAt(value, 1);
				drset.addRow(v);
			}
			m_binder.addResultSet("ReservationItemsList", drset);
		}
	}

	/** Deletes requested item.
	 * @throws DataException, ServiceException, IOException
	 */
	public void deleteRequestItem() throws DataException, ServiceException,IOException
	{
		String requestID = m_binder.get("dRequestID");
		String dID = m_binder.get("dID");
		String status = m_binder.get("dRequestStatus");

		deleteRequestItem(requestID, dID, status, true, m_binder, m_service);
	}
	
	
	/**
	 * Used by both deleteRequestItem and deleteRequest. A pending item first lets other requests
	 * leave the waiting list, and a checked-out item is checked in. With isDeleteItem the row and
	 * its child rows are removed. If the request then has no items, it and its content item are
	 * deleted and deletedReservation is set.
	 */
	protected void deleteRequestItem(String requestID, String dID, String status, boolean isDeleteItem, DataBinder binder, Service service) throws ServiceException, DataException, IOException
	{
		Workspace ws = service.getWorkspace();
		
		binder.putLocal("dRequestID", requestID);
		binder.putLocal("dID", dID);
		
		if(status.equalsIgnoreCase("wwPending"))
		{
			updateWaitingList(ws, binder);
		}
		else if(status.equalsIgnoreCase("wwCheckedOut"))
		{
			String command = "CHECKIN_EXTERNAL_ITEM";
			// CHECKIN_EXTERNAL_ITEM runs as a nested service of the calling service.
			service.executeService(command);
		}
		
		if(isDeleteItem)
		{
			ws.execute("DrequestItem", binder);
			
			DataBinder tempBinder = new DataBinder();
			tempBinder.putLocal("dRequestID", requestID);
			tempBinder.putLocal("dParentID", dID);
			
			ws.execute("DrequestChildItems", tempBinder);
			
			if(status.equalsIgnoreCase("wwNotFound") ||
					status.equalsIgnoreCase("wwOverDue"))
			{
				// Not-found and overdue deletions also refresh the root parent's child status.
				PcmCommonHandler.updateRootParentChildStatus(ws, dID, false, true);
			}
		}
		
		ResultSet rsetRequestItems = ws.createResultSet("QreservationItems", binder);
		// When items remain, checkinReservationFile is called with isUpdate true. That checks
		// nothing in, because check-in on update is off; it only clears the reservation query
		// cache when isReservationEdit is set.
		if(rsetRequestItems.isEmpty())
		{
			ws.execute("Drequest", binder);
			deleteRequestContentItem(requestID, ws);
			m_binder.putLocal("deletedReservation", "1");
		}else
		{
			//make the reservation content dirty and make an attempt to update the content file
			checkinReservationFile(true, binder, service);
		}
		
		String dDocName = binder.getActiveAllowMissing("dDocName");
		if(dDocName != null)
		{
			m_binder.putLocal("auditDetails","wwPcmRequestItemName^" + dDocName);
		}
	}

	/** Deletes the request passed to it.
	 * @throws DataException, ServiceException, IOException
	 */
	public void deleteRequest() throws DataException, ServiceException, IOException
	{
		Workspace ws = m_service.getWorkspace();
		String requestID = m_binder.get("dRequestID");
		
		ResultSet rsetDeletes = ws.createResultSet("QreservationItems", m_binder);
		
		rsetDeletes.first();
		while (rsetDeletes.isRowPresent())
		{
			// The task lock is renewed once per item row during the loop.
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			String status = ResultSetUtils.getValue(rsetDeletes, "dRequestStatus");
			// Only pending and checked-out items need side effects (waiting list, check-in). Their
			// rows are not deleted one by one; the bulk deletes below remove them.
			if(status.equalsIgnoreCase("wwCheckedOut") || status.equalsIgnoreCase("wwPending"))
			{
				String dID = ResultSetUtils.getValue(rsetDeletes, "dID");
				deleteRequestItem(requestID, dID, status, false, m_binder, m_service);
			}
			rsetDeletes.next();
		}
		// Item rows, IRMT data, the request row and its content item are removed in this order.
		ws.execute("DrequestItems", m_binder);
		ws.execute("DrequestIRMT", m_binder);
		ws.execute("Drequest", m_binder);
		deleteRequestContentItem(requestID, ws);
	}

	
	/** Deletes the requests completed more than ReservationDeletePeriod days ago.
	 * @throws ServiceException, DataException, IOException
	 */
	public void deleteCompletedReservations() throws ServiceException, DataException, IOException
	{
		// DeleteCompletedReservations defaults to false and ReservationDeletePeriod to 30. The
		// cutoff is now minus that many days, so 30 gives thirty days ago, and each request that
		// QrequestsCompletedByTime returns for it is deleted.
		boolean isDeleteCompleted = SharedObjects.getEnvValueAsBoolean("DeleteCompletedReservations", false);
		
		Workspace ws = m_service.getWorkspace();
		
		if(isDeleteCompleted)
		{
			int deleteAfterDays = NumberUtils.parseInteger(m_binder.getAllowMissing("ReservationDeletePeriod"), 30);
			Date currentDate = LocaleResources.parseDate(LocaleUtils.formatODBC(new Date()), m_service);
			Date newDate = PcmProcessingUtils.addDaysAndMonthsToDate(currentDate, deleteAfterDays * -1, 0);
			m_binder.putLocal("dLastModifiedDate", LocaleResources.localizeDate(newDate, null));

			ResultSet rset = ws.createResultSet("QrequestsCompletedByTime", m_binder);

			DataResultSet drsetCompleted = new DataResultSet();
			// The list is copied into memory before any request is deleted.
			drsetCompleted.copy(rset);
			
			drsetCompleted.first();
			while (drsetCompleted.isRowPresent())
			{
				String requestID = ResultSetUtils.getValue(drsetCompleted, "dRequestID");
				
				// deleteRequest reads dRequestID from the binder, so it is set for each row.
				m_binder.putLocal("dRequestID", requestID);
				deleteRequest();
				
				drsetCompleted.next();
			}
		}
	}


	/**
	 * Looks up the content item named "res" plus the request id and deletes it with
	 * DELETE_BYNAME_NOTRANS; a missing item is not an error. The binder's dID and dDocName are
	 * overwritten. Any failure is thrown as csPCMErrorDeletingRequestContent with the cause.
	 */
	protected void deleteRequestContentItem(String requestID, Workspace ws) throws ServiceException
	{
		try
		{
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dDocName", "res" + requestID);
			ResultSet rset = ws.createResultSet("QdocName", args);
			if(rset.isRowPresent())
			{
				String dID = ResultSetUtils.getValue(rset, "dID");
				m_binder.putLocal("dID", dID);
				m_binder.putLocal("dDocName", "res" + requestID);
				m_service.executeService("DELETE_BYNAME_NOTRANS");
			}
		}
		catch(Exception e)
		{
			String msg = LocaleUtils.encodeMessage("csPCMErrorDeletingRequestContent", null, requestID);
			throw new ServiceException(msg, e);
		}
	}


	/** Updates or creates the XML file that represents the request.
	 * @throws DataException, ServiceException, IOException
	 */
	public void checkinReservationFile() throws DataException, ServiceException, IOException
	{
		// If action parameter 0 equals "update", the reservation already exists.
		String flag = m_currentAction.getParamAt(0);
		boolean isUpdate = flag.equalsIgnoreCase("update");	
		checkinReservationFile(isUpdate, m_binder, m_service);
	}
	
	
	/**
	 * Writes the reservation and its items as a folio XML file and checks it in as content item
	 * "res" plus the request id. isCheckinOnUpdate is fixed at false, so only new reservations are
	 * checked in, and only while ReservationNotifyOnCreate (default true) holds. On failure the
	 * temp file is copied to the PCM log directory and the error names its path.
	 */
	public void checkinReservationFile(boolean isUpdate, DataBinder binder, Service service) throws ServiceException, DataException, IOException
	{
		Workspace ws = m_service.getWorkspace();
		
		// Reservation content is not checked in on update.
		boolean isCheckinOnUpdate = false;
		
		// If this is a new reservation, checkin unless they've turned it off.
		
		boolean isCheckinOnCreate = SharedObjects.getEnvValueAsBoolean("ReservationNotifyOnCreate", true);


		//clear the reservation query cache.
		boolean isEditReservationRequest = DataBinderUtils.getLocalBoolean(binder, "isReservationEdit", false);
		if(isEditReservationRequest && isUpdate)
		{
			CacheHandler.emptyCachedQueryResultSetsEx("Qreservation");
		}
		
		// m_binder's locals are cloned before the binder is filled with content fields, and
		// restored at the end.
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

		// Find the original DOC_INFO resultset, if any.
		ResultSet rsetTemp = null;
		rsetTemp = m_binder.getResultSet("DOC_INFO");
		
		if( (isUpdate && isCheckinOnUpdate) || (!isUpdate && isCheckinOnCreate) )
		{

			// The temp file path is the temporary directory, then the next file counter, then
			// ".xml".
			String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
			String requestID = m_binder.get("dRequestID");
			
			// need to get this everytime because it may change.
			String requestName = m_binder.getAllowMissing("dRequestName");
			// The request name is read each time; when it is empty, the stored request value is
			// used.
			if(requestName == null || requestName.length() == 0){
				requestName = PcmCommonHandler.getRequestValue("dRequestName", ws, m_binder);
			}
			

			try
			{
				// Remove any DOC_INFO result set left in the binder.
				binder.removeResultSet("DOC_INFO");
				
				String dDocName = "res" + requestID;
				binder.putLocal("dDocName", dDocName);
				
 				//check the reservation content status
 				ResultSet docInfo = null;
 				boolean isNew = true;
				// An existing content item with this name makes the check-in a new revision
				// instead of a new item.
				docInfo = ws.createResultSet("QdocNameMeta", binder);

				if (docInfo != null && !docInfo.isEmpty())
					isNew = false;
				
				if(!isNew)
				{
					String[] Fields = null;
					PcmCommonHandler.mapResultSetValuesEx(docInfo, Fields, binder);
				}
				
				// Check-in defaults for Reservation content are loaded after any existing metadata
				// has been mapped, and dDocName is set again afterwards.
				EvvoTiaHandler.pcmLoadCheckinDefaultsEx("Reservation", true, binder);
							
				//set the title for the checked in content
				binder.putLocal("dDocName", dDocName);
				String docTitle = binder.getLocal("dDocTitle");
				
				// With no default title the title is "Reservation " plus the request name; a
				// default title has the name added after a space.
				if(docTitle == null)
				{
					docTitle = "Reservation " + requestName;
				}
				else
				{
					docTitle += " " + requestName;
				}
				
				binder.putLocal("dDocTitle", docTitle);

				//the content item being checked in has to be by the reservation owner, not the user doing submit
				String user = binder.getAllowMissing("dRequestor"); 
				// The current user's name is used when the request has no requestor.
				if(user == null || user.length() == 0)
				{
					UserData userData = service.getUserData();
					user = userData.m_name;
				}
				binder.putLocal("dDocAuthor", user); 


				String docAccount = binder.getLocal("dDocAccount");
				if(docAccount == null)
				{
					binder.putLocal("dDocAccount", "");
				}
				
				String dID = null;
				String workflowState = null;
				DataResultSet drset = new DataResultSet();

				if (!isNew)
				{
					dID = ResultSetUtils.getValue(docInfo, "dID");
					if(dID != null && dID.length() > 0)
					{
						binder.putLocal("dID", dID);
						// QdocInfo reloads the full row for the id; if it finds nothing, the item
						// is treated as new.
						docInfo = ws.createResultSet("QdocInfo", binder);
						if (docInfo != null && !docInfo.isEmpty())
						{	
							drset.copy(docInfo);
							binder.addResultSet("DOC_INFO", drset);
						}
						else
						{
							isNew = true;
						}

						workflowState = ResultSetUtils.getValue(docInfo, "dWorkflowState");
					}	
				}

				// The folio must be built before it is written to the temp file.
				createReservationDataFolio(ws, binder);
				
				// write the reservation data XML file to be checked in
				PcmCommonHandler.writeFolioItem(tmpFileName, m_workspace, m_binder, m_service);

				try{
					String command = "CHECKIN_NEW_SUB";
					// New items use CHECKIN_NEW_SUB. Existing ones use CHECKIN_SEL_SUB, or
					// WORKFLOW_CHECKIN_SUB when dWorkflowState is not empty.
					if (!isNew)
					{
						command = "CHECKIN_SEL_SUB";
						if(workflowState.length() > 0)
							command = "WORKFLOW_CHECKIN_SUB";
					}
					if (!isNew)
					{
						binder.putLocal("CurRevID", dID);
						binder.putLocal("latestID", dID);
						String revLabel = ResultSetUtils.getValue(drset, "dRevLabel");
						// An existing item is first checked out with the next revision label after
						// dRevLabel; if none can be derived, the invalid label is used.
						String nextRev = RevisionSpec.getNext(revLabel);
						if (nextRev == null) {
							nextRev = RevisionSpec.getInvalidLabel();
						}
						binder.putLocal("dRevLabel", nextRev);
						service.executeService("CHECKOUT_SUB");
					}

					// The category/folder requirement is skipped and isFinished removed before the
					// prepared check-in runs.
					binder.putLocal("dodSkipCatFolderRequirement", "1");
					binder.removeLocal("isFinished");
					
					prepareReservationContentCheckin(binder, command);
					service.executeService(command);
				
				}catch(Exception e)
				{
						String errMsg = LocaleUtils.encodeMessage("csRmaCheckInValueRequired", null);
						binder.putLocal("StatusMessage", errMsg);
						service.createServiceException(e, errMsg);
				}

			}
			catch(Exception e)
			{
				String msg = "";
				// When checkFile reports 0 for the temp file, the file is kept by copying it to
				// the PCM log directory and the message names that copy; otherwise a message
				// without a path is used.
				if(FileUtils.checkFile(tmpFileName, true, false) == 0)
				{
					File fromFile = new File(tmpFileName);
					String logDir = PcmCommonHandler.getPcmLogDir();	
					File toFile = new File(logDir, FileUtils.getName(tmpFileName));
					
					FileUtils.copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());

					msg = LocaleUtils.encodeMessage("csPCMUnableCheckinReservationContentFile", null, FileUtils.fileSlashes(toFile.getAbsolutePath()));
				}
				else
				{
					msg = LocaleUtils.encodeMessage("csPCMUnableCheckinReservationContentFile2", null);
				}
				SystemUtils.err(e, msg);
				m_service.createServiceException(e, msg);
			}
		}
		
		// m_binder's locals are restored and the original DOC_INFO is added back, whether or not a
		// check-in ran.
		m_binder.setLocalData(oldLocalData);
		
		if (rsetTemp != null)
		{
			m_binder.addResultSet("DOC_INFO", rsetTemp);
		}
	}

	/**
	 * Marks the binder for an internal reservation content service and clears
	 * the Simple Profile rule state so that required-field validation does not
	 * block it.
	 */
	protected static void prepareReservationContentCheckin(DataBinder binder, String serviceName)
	{
		binder.putLocal("isPcmReservationContentCheckin", "1");
		clearProfileRuleStateForReservationCheckin(binder);
		Report.trace("pcm.location", "Preparing internal reservation content service without Simple Profile required validation: " + serviceName, null);
	}

	protected static void clearProfileRuleStateForReservationCheckin(DataBinder binder)
	{
		// PcmClearProfileRuleStateForReservationCheckin defaults to true; a null binder or null
		// local data is skipped.
		if(binder == null || !SharedObjects.getEnvValueAsBoolean("PcmClearProfileRuleStateForReservationCheckin", true))
			return;

		Properties localData = binder.getLocalData();
		if(localData == null)
			return;

		// Keys are collected first and removed afterwards, so the enumeration never runs over a
		// table that is being changed.
		Vector keysToRemove = new Vector();
		Enumeration keys = localData.propertyNames();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			if(isProfileRuleStateKey(key))
			{
				keysToRemove.addElement(key);
			}
		}

		for(int i = 0; i < keysToRemove.size(); ++i)
		{
			binder.removeLocal((String)keysToRemove.elementAt(i));
		}
	}

	/**
	 * True only for keys ending in one of the seven suffixes: "xComments:isRequired" matches,
	 * while "isRequired" without the colon does not.
	 */
	protected static boolean isProfileRuleStateKey(String key)
	{
		if(key == null)
			return false;
		return key.endsWith(":isRequired") ||
			key.endsWith(":requiredMsg") ||
			key.endsWith(":rule") ||
			key.endsWith(":isHidden") ||
			key.endsWith(":isExcluded") ||
			key.endsWith(":isReadOnly") ||
			key.endsWith(":isInfoOnly");
	}
	

	public void saveReservationItemsData() throws DataException, ServiceException
	{
		try
		{
			// If action parameter 0 equals "update", existing items are edited.
			String flag = m_currentAction.getParamAt(0);
			boolean isUpdate = flag.equalsIgnoreCase("update");

			// dReservationItemsData holds serialized binder text, as produced by
			// getExportReservations; its ReservationItems rows are applied one at a time.
			String reservationItemsDataStr = m_binder.getLocal("dReservationItemsData");
			BufferedReader reader = new BufferedReader( new StringReader(reservationItemsDataStr));

			DataBinder reportBinder = new DataBinder();
			reportBinder.receive(reader);
			
			DataResultSet drset = (DataResultSet)reportBinder.getResultSet("ReservationItems");

			String[] Fields = null;
			FieldInfo[] infoList = ResultSetUtils.createInfoList(drset, Fields, true);

			drset.first();
			while (drset.isRowPresent())
			{
				//map the all the fields coming from UI to the binder.
				for(int i = 0; i < infoList.length; i ++)
				{
					// Every column of the row is copied into the binder locals, overwriting the
					// previous row's values.
					String value = drset.getStringValue(infoList[i].m_index);
					m_binder.putLocal(infoList[i].m_name, value);
				}
				
				//when importing, only primary request items are imported; child items are skipped.
				boolean isImporting = m_service.isConditionVarTrue("isRmaImporting"); //This flag is used with export/import operations.
				boolean isPrimary = true;
				// Without importing, every row is processed. During import only rows whose
				// dIsPrimary is true or missing are processed; child rows come from the parent's
				// cascade in updateRequestItem.
				if(!isImporting || (isPrimary = StringUtils.convertToBool(m_binder.getAllowMissing("dIsPrimary"), true)))
				{			
					validateRequestItem(isUpdate);

					String dRequestID = m_binder.get("dRequestID");
					String dID = null;
					String dDocName = m_binder.get("dDocName");
					// The item is found by dDocName, and its dID in this system then replaces the
					// imported one.
					ResultSet rset = m_workspace.createResultSet("PhysicalQexternalItemByName", m_binder);
					
					if(rset == null || rset.isEmpty())
					{
						String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistentName", null, dDocName);
						throw new ServiceException(msg);
					}
					
					dID = ResultSetUtils.getValue(rset, "dID");
					m_binder.putLocal("dID", dID);
					
					// The create branch of updateRequestItem reads this set and removes it.
					m_binder.addResultSet("PHYSICAL_ITEM_IMPORT_INFO_OLD", rset);
					
					String status = "wwPending";
					// New items start pending. Edits take the imported status and need the
					// existing row as RESERVATION_ITEM_INFO_OLD.
					if(isUpdate)
					{
						status = m_binder.get("dRequestStatus");
						
						DataResultSet dsetTemp = new DataResultSet();
						rset = m_workspace.createResultSet("QreservationItem", m_binder);
						dsetTemp.copy(rset);
						
						m_binder.addResultSet("RESERVATION_ITEM_INFO_OLD", dsetTemp);
					}
					
					updateRequestItem(isUpdate, true, dRequestID, dID, status);
				}
				
				drset.next();
			}
		}
		catch(IOException e)
		{
			// A failure reading the text is thrown again as ServiceException.
			throw new ServiceException(e);
		}
	}

	/** Builds the folio that describes the reservation and its items.
	 * @throws IOException, ServiceException, DataException
	 */
	public void createReservationDataFolio(Workspace ws, DataBinder binder) throws IOException, ServiceException, DataException
	{
		// Copies the reservation row and its item rows and turns their date fields into
		// system-format text. It then loads or creates the folio through m_folioHandler and fills
		// it: root properties, one "node" child, and one "slot" under it per item, whose row
		// values become xcsd: properties. Any exception is logged and thrown again as
		// ServiceException.
		ResultSet rset = ws.createResultSet("Qreservation", binder);
		DataResultSet drsetRes = new DataResultSet();
		drsetRes.copy(rset);
		
		rset = ws.createResultSet("QreservationItems", binder);
		DataResultSet drsetResItem = new DataResultSet();
		drsetResItem.copy(rset);
		
		try 
		{
			//convert date fields into the system date format
			FieldInfo fi;
			Date dte;
			String dateStr;
			
			int numFields = drsetRes.getNumFields();
			for(int i = 0; i < numFields; i ++)
			{
				fi = new FieldInfo();
				drsetRes.getIndexFieldInfo(i, fi);
				// Fields of FieldInfo type 5 are read with getDateValue and, when not null,
				// replaced by text; in the reservation set only the current row is changed.
				if(fi.m_type == 5)
				{
					dte = drsetRes.getDateValue(i);
					if(dte != null)
					{
						dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
						drsetRes.setCurrentValue(i, dateStr);
					}
				}
			}
			
			numFields = drsetResItem.getNumFields();
			for(int i = 0; i < numFields; i ++)
			{
				fi = new FieldInfo();
				drsetResItem.getIndexFieldInfo(i, fi);
				// The type test sits in the loop condition, so for fields of other types the loop
				// stops right after first().
				for(drsetResItem.first(); fi.m_type == 5 && drsetResItem.isRowPresent(); drsetResItem.next())
				{
					dte = drsetResItem.getDateValue(i);
					if(dte != null)
					{
						dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
						drsetResItem.setCurrentValue(i, dateStr);
					}
				}
			}

			// load the specified folio to write to or create new
			m_folioHandler.loadOrCreateNewFolio();
			DataBinder folioBinder = PcmCommonHandler.getFolioObject(m_service);
			if (folioBinder == null) {
				throw new ServiceException("csCpdFolioMissing");
			}

			// populate the reservation items into the folio
			if (drsetResItem == null) {
				throw new ServiceException("KLM:csCpdRequestDataNotLoaded");
			}

			String rootNode = folioBinder.get("RootNode");
			String parentNode = rootNode;

			// populate the RootNode data
			FolioDataHelper.setRootProperty(folioBinder, "xcst:isArchive", "1");
			FolioDataHelper.setNodeDateProperty(folioBinder, rootNode, "xcst:lastmodifieddate", new Date());
			FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:isRemoveable", "no");
			FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:name", LocaleResources.getString("wwRequestFolioRootName", m_service));
			FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:allowNodeCreation", "false");

			String newID = FolioDataHelper.createGUID(20);
			FolioDataHelper.addNode(folioBinder, parentNode, "node", newID);
			FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:lastmodifieddate", new Date());
			FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isRemoveable", "no");
			FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", LocaleResources.getString("wwRequestFolioNodeName", m_service));
			FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:createdate", new Date());
			FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:maxNodes", "0");
			FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:allowNodeCreation", "false");
			parentNode = newID;

			drsetResItem.first();
			while (drsetResItem.isRowPresent())
			{
				newID = FolioDataHelper.createGUID(20);
				
				FolioDataHelper.addNode(folioBinder, parentNode, "slot", newID);
				Properties props = drsetResItem.getCurrentRowProps();
				
				// dSource Physical is added to each item's properties before they are copied with
				// the xcsd: prefix.
				props.setProperty("dSource","Physical");
				FolioDataHelper.setNodeProperties(folioBinder, newID, props, "xcsd:");
				FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", (String)props.get("dDocTitle"));
				FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isRequestItem", "1");
				FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isExternalContent", "1");
				
				drsetResItem.next();
			}

		} 
		catch (Exception e) 
		{
			SystemUtils.err(null, e.getMessage());
			throw new ServiceException(e);
		}
	}


	/** Fixes up the query fields named in the action parameters for reservation searches,
	 * and sets the default search fields for report searches.
	 * @throws DataException, ServiceException
	 */
	public void fixUpReservationQueryFields() throws DataException, ServiceException
	{
		// Each non-empty action parameter names a binder local that holds query text, and that
		// text is rewritten in place with table-qualified field names.
		Vector params = m_currentAction.getParams();
		for(int i = 0; i < params.size(); i ++)
		{
			String queryName = (String)params.elementAt(i);
			if(queryName != null && queryName.length() > 0)
				fixUpReservationQueryFields(m_binder, queryName);
		}
		
		// Report searches also get default columns. With includeRequestItems they get the
		// item-level list, plus both reservation metadata tables merged into one
		// ReservationMetaDefinition result set; otherwise they get the request-level list.
		if(m_service.isConditionVarTrue("isReportSearchService"))
		{
			String defaultFields = null;
			boolean includeRequestItems = (m_binder.getLocal("includeRequestItems") != null);
			
			if(includeRequestItems)
			{
				defaultFields ="dRequestDate,dRequestor,dDocName,dBarcode,dActualLocation_Barcode,dRequestStatus,dTransferMethod";
				
				//get metadata fields
				DataResultSet metaSet = new DataResultSet();
				DataResultSet reservationMetaSet = SharedObjects.getTable("ReservationMetaDefinition");
				metaSet.mergeFields(reservationMetaSet);
				
				metaSet.merge(null, reservationMetaSet, false);

				DataResultSet itemMapMetaSet = SharedObjects.getTable("ReservationItemMapMetaDefinition");
				metaSet.merge(null, itemMapMetaSet, false);
					
				m_binder.addResultSet("ReservationMetaDefinition", metaSet);
			}
			else
			{
				defaultFields ="dRequestName,dRequestDate,dRequestor,dIsComplete";
			}
			
			m_binder.putLocal("DefaultReservationSearchFields", defaultFields);
		}
	}

	public void validateReservationSearchParameters() throws ServiceException, DataException
	{
		// dID is trimmed and normalized to a positive whole number; a value that is blank after
		// trimming is written back as empty.
		String dID = m_binder.getAllowMissing("dID");
		if(dID != null && (dID.length() > 0))
		{
			dID = dID.trim();
			dID = validateReservationSearchID(dID);
			m_binder.putLocal("dID", dID);
		}

		// dDocName is trimmed, checked as a URL file segment, and also published as a quoted SQL
		// literal in reservationSearchDocNameSql.
		String dDocName = m_binder.getAllowMissing("dDocName");
		if(dDocName != null && (dDocName.length() > 0))
		{
			dDocName = dDocName.trim();
			m_binder.putLocal("dDocName", dDocName);
			if(dDocName.length() > 0)
			{
				validateReservationSearchDocName(dDocName);
				m_binder.putLocal("reservationSearchDocNameSql", getReservationSearchSqlString(dDocName));
			}
		}

		// SortField must pass the general Validation check and then the reservation allow-list.
		String sortField = m_binder.getAllowMissing("SortField");
		if(sortField != null && (sortField.length() > 0))
		{
			sortField = sortField.trim();
			Validation.validateSortField(sortField);
			validateReservationSearchSortField(sortField);
			m_binder.putLocal("SortField", sortField);
		}

		String sortOrder = m_binder.getAllowMissing("SortOrder");
		if(sortOrder != null && (sortOrder.length() > 0))
		{
			sortOrder = sortOrder.trim();
			Validation.validateSortOrder(sortOrder);
			m_binder.putLocal("SortOrder", sortOrder);
		}
	}

	/**
	 * "007" returns "7", while "0", "-3" and "abc" throw the invalid identifier error. BigInteger
	 * takes ids of any length without overflow.
	 */
	protected static String validateReservationSearchID(String dID) throws ServiceException
	{
		if(dID.length() == 0)
		{
			return dID;
		}

		try
		{
			BigInteger id = new BigInteger(dID);
			if(id.compareTo(BigInteger.ZERO) <= 0)
			{
				throw new ServiceException("!$Invalid reservation search identifier.");
			}
			return id.toString();
		}
		catch(NumberFormatException e)
		{
			throw new ServiceException("!$Invalid reservation search identifier.");
		}
	}

	/**
	 * Any non-zero result from Validation.checkUrlFileSegment rejects the name.
	 */
	protected static void validateReservationSearchDocName(String dDocName) throws ServiceException
	{
		int resultVal = Validation.checkUrlFileSegment(dDocName);
		if (resultVal != 0)
		{
			throw new ServiceException("!$Invalid reservation search content ID.");
		}
	}

	/**
	 * Wraps the value in single quotes and doubles each quote inside it: ab'c gives 'ab''c'.
	 */
	protected static String getReservationSearchSqlString(String value)
	{
		StringBuffer buffer = new StringBuffer(value.length() + 2);
		buffer.append('\'');
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			if(ch == '\'')
			{
				buffer.append("''");
			}
			else
			{
				buffer.append(ch);
			}
		}
		buffer.append('\'');
		return buffer.toString();
	}

	protected static void validateReservationSearchSortField(String sortField) throws ServiceException, DataException
	{
		// Each comma-separated part is trimmed. One empty part, or one not on the allow-list,
		// rejects the whole SortField: "dRequestDate,xFoo" fails when xFoo is in none of the
		// tables.
		Vector sortFieldList = StringUtils.parseArray(sortField, ',', ',');
		for(int i = 0; i < sortFieldList.size(); ++i)
		{
			String fieldName = ((String)sortFieldList.elementAt(i)).trim();
			if(fieldName.length() == 0 || !isReservationSearchSortFieldAllowed(fieldName))
			{
				throw new ServiceException("!$Invalid reservation search sort field.");
			}
		}
	}

	/**
	 * A qualified name may have one dot and is checked only against its own table's metadata:
	 * Reservations, ReservationItemMap or ExtItems. Any other table, or a second dot, fails.
	 * Built-in names pass only unqualified: "dRequestStatus" passes, but
	 * "Reservations.dRequestStatus" needs a ReservationMetaDefinition row.
	 */
	protected static boolean isReservationSearchSortFieldAllowed(String fieldName) throws DataException
	{
		String tableName = null;
		String baseFieldName = fieldName;
		int dotIndex = fieldName.indexOf('.');
		if(dotIndex >= 0)
		{
			tableName = fieldName.substring(0, dotIndex);
			baseFieldName = fieldName.substring(dotIndex + 1);
			if(tableName.length() == 0 || baseFieldName.length() == 0 || baseFieldName.indexOf('.') >= 0)
			{
				return false;
			}
		}

		if(tableName != null)
		{
			if(tableName.equalsIgnoreCase("Reservations"))
			{
				return isReservationSearchMetaField("ReservationMetaDefinition", baseFieldName);
			}
			if(tableName.equalsIgnoreCase("ReservationItemMap"))
			{
				return isReservationSearchMetaField("ReservationItemMapMetaDefinition", baseFieldName);
			}
			if(tableName.equalsIgnoreCase("ExtItems"))
			{
				return isReservationSearchMetaField("ExtItemsMetaDefinition", baseFieldName);
			}
			return false;
		}

		return isReservationSearchMetaField("ReservationMetaDefinition", baseFieldName)
				|| isReservationSearchMetaField("ReservationItemMapMetaDefinition", baseFieldName)
				|| isReservationSearchMetaField("ExtItemsMetaDefinition", baseFieldName)
				|| isReservationSearchBuiltInSortField(baseFieldName);
	}

	/**
	 * Looks for a row whose dName equals the field in the shared metadata table; a missing table
	 * or dName column gives false.
	 */
	protected static boolean isReservationSearchMetaField(String metaDefinitionName, String fieldName) throws DataException
	{
		DataResultSet metaDefinition = SharedObjects.getTable(metaDefinitionName);
		if(metaDefinition == null)
		{
			return false;
		}

		int nameIndex = metaDefinition.getFieldInfoIndex("dName");
		return nameIndex >= 0 && metaDefinition.findRow(nameIndex, fieldName) != null;
	}

	/**
	 * Fixed allow-list, compared ignoring case.
	 */
	protected static boolean isReservationSearchBuiltInSortField(String fieldName)
	{
		String[] fieldNames = new String[] {"dRequestID", "dRequestDate", "dRequestor",
				"dRequestName", "dIsComplete", "dID", "dDocName", "dBarcode",
				"dActualLocation", "dActualLocation_Barcode", "dRequestStatus",
				"dTransferMethod", "dRequestPriority", "dOverrideDueDate"};
		for(int i = 0; i < fieldNames.length; ++i)
		{
			if(fieldNames[i].equalsIgnoreCase(fieldName))
			{
				return true;
			}
		}
		return false;
	}

	/** 
	 * Fix up the various query fields.
	 * @param binder the data binder.
	 * @param queryName the query name.
	 * @return new query string.
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static String fixUpReservationQueryFields(DataBinder binder, String queryName)  throws ServiceException, DataException
	{
		// Returns the text unchanged when it is empty or already contains "Reservations.", even if
		// other keys in it are unqualified.
		String query = binder.getLocal(queryName);
		if(query == null || query.length() == 0)
			return query;

		if (query.indexOf("Reservations.") >= 0)
		{
			return query;
		}

		// dDocName and dID get the ReservationItemMap. prefix and the other keys get
		// Reservations.; a space is put after each key and the rest is trimmed.
		String keyFields = "dRequestID,dRequestDate,dSecurityGroup,dDocAccount,dLastModified,dDocName,dID";
		String key = null;

		while (keyFields.length() > 0)
		{
			int i = 0;
			i = keyFields.indexOf(",");
			if(i > 0)
			{
				key = keyFields.substring(0,i);
				keyFields = keyFields.substring(i+1).trim();
			}
			else
			{
				key = keyFields;
				keyFields = "";
			}

			// Trace for "dID=5": the match at 0 becomes "ReservationItemMap.dID =5". The search
			// resumes 13 past the old end of the key, finds dID again at 19, sees the prefix
			// already in front of it and keeps the text as it is, then finds no more matches.
			i = query.indexOf(key);
			while(i>=0)
			{
				int index = i;
				i += key.length();
				String pre = query.substring(0, index);
				String tmp = query.substring(i).trim();

				if (key.equals("dDocName") || key.equals("dID")) {
					String tableName = "ReservationItemMap.";
					if(pre.length() >= 19 && pre.substring(pre.length()-19).equals("ReservationItemMap."))
						tableName = "";
					query = pre + tableName + key + " " +tmp;
				} else {
					String tableName = "Reservations.";
					if(pre.length() >= 13 && pre.substring(pre.length()-13).equals("Reservations."))
						tableName = "";
					query = pre + tableName + key + " " +tmp;
				}
				i += 13;
				i = query.indexOf(key, i);
			}
		}
		
		binder.putLocal(queryName,query);
		return query;
	}
	

	/** Changes the status of overdue requests.
	 * @throws ServiceException, DataException
	 */
	public void updateRequestOverDueStatus() throws ServiceException, DataException
	{
		// dRequestStatusNew is set once for all rows. For each row of OVERDUE_REQUEST_ITEMS, which
		// an earlier step must have loaded, the task lock is renewed and
		// EDIT_RESERVATION_ITEM_STATUS_SUB runs with the row's request and item id.
		m_binder.putLocal("dRequestStatusNew", "wwOverDue");
		
		ResultSet rset = m_binder.getResultSet("OVERDUE_REQUEST_ITEMS");
		
		rset.first();
		while (rset.isRowPresent())
		{
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			String dRequestID = ResultSetUtils.getValue(rset, "dRequestID");
			String dID = ResultSetUtils.getValue(rset, "dID");
			
			m_binder.putLocal("dRequestID", dRequestID);
			m_binder.putLocal("dID", dID);
			
			m_service.executeService("EDIT_RESERVATION_ITEM_STATUS_SUB");
			rset.next();
		}
	}

	
	/**
	 * Gets the results of request creation and sets them on binder.
	 * @throws ServiceException, DataException
	 */
	public void getRequestResults() throws ServiceException, DataException
	{
		DataBinder requestResults = new DataBinder();
		// Any other path, or none, leaves the response with only the title and breadcrumb keys set
		// below.
		String resultsPath = m_binder.getAllowMissing("requestLog");

		// Only a request log that writeRequestLog made, in the log directory, is read.
		if(resultsPath != null && PcmCommonHandler.isPcmLogFile(resultsPath, "requestLog_"))
		{
			requestResults = ResourceUtils.readDataBinderFromPath(resultsPath);

			m_binder.merge(requestResults);
		}
		
		m_binder.putLocal("pcmResultsPageTitle", "wwRequestResults");
		m_binder.putLocal("pcmResultsBreadCrumb", "wwErrorCreatingRequestNoItems");
	}

	
	/**
	 * Writes request log to a file. 
	 * @param requestLog 
	 * @throws ServiceException, DataException
	 */
	protected void writeRequestLog(DataResultSet requestLog) throws ServiceException, DataException
	{
		// The failures go into a new binder saved as requestLog_ plus the current milliseconds
		// plus .hda in the PCM log directory, and also onto the response. The saved path is put in
		// requestLog for getRequestResults.
		DataBinder logBinder = new DataBinder();
		
		logBinder.addResultSet("PCM_RESULTS", requestLog);

		String logDir = PcmCommonHandler.getPcmLogDir();		
		FileUtils.checkOrCreateDirectory(logDir, 3);

		String logFileName = "requestLog_" + System.currentTimeMillis() + ".hda";
		ResourceUtils.serializeDataBinder(logDir, logFileName, logBinder, true, false);

		m_binder.putLocal("requestLog", logDir + logFileName);
		m_binder.addResultSet("PCM_RESULTS", requestLog);
	}


	/**
	 * Fix up the various query fields for reservation search.
	 * @throws DataException, ServiceException
	 */
	public void getReservationSearchResults() throws DataException, ServiceException
	{
		// The search text gets dIsPrimary=1 when includeRequestItems is present, so only primary
		// item rows match. The user's security clause is qualified like other reservation queries
		// and joined with AND: text T and clause C give "(T) AND (C)".
		String originalQueryText = m_binder.getLocal("QueryText");
		if(originalQueryText == null){
			originalQueryText = "";				
		}
		
		boolean includeRequestItems = (m_binder.getLocal("includeRequestItems") != null);
		if(includeRequestItems){
			if(originalQueryText.length() > 0){
				originalQueryText += " AND ";
			}
			originalQueryText += "dIsPrimary=1";
		}
		
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();
		UserData userData = m_service.getUserData();
		String securityClause = securityImpl.determineDocumentWhereClause(userData, m_service, m_binder, 1, false);

		if (securityClause != null && !securityClause.equals("")) {
			m_binder.putLocal("securityClause", securityClause);
			securityClause = fixUpReservationQueryFields(m_binder, "securityClause");
		}
		
		String fullQueryText = null;
		
		if ((securityClause != null) && !securityClause.equals("")) {
			if (originalQueryText.equals("")) {
				fullQueryText = securityClause;
			} else {
				fullQueryText = "(" + originalQueryText + ") AND (" + securityClause + ")";
			}
		} else {
			fullQueryText = originalQueryText;
		}
		
		m_binder.putLocal("QueryText", fullQueryText);
		
		// The common handler runs the search from the binder. Its result, named by resultName, is
		// replaced by a copy with unique field names.
		m_rmaCommonHandler.createResultSetFromDataSource();
		String resultName = m_binder.getLocal("resultName");
		ResultSet rset = m_binder.getResultSet(resultName);
		DataResultSet drset = RecordsProcessingUtils.copyWithUniqueFields(rset);
		m_binder.addResultSet(resultName, drset);
		// QueryText is set back without the security clause, but it still has any dIsPrimary term
		// added above.
		m_binder.putLocal("QueryText", originalQueryText);
	}
	
	
	/**
	 * Adds extra values to the result set, such as users' location barcode, requested by user, location path, and requested by user's location.
	 * This will be used when creating dynamic lists, for searching requested items.
	 * @throws DataException, ServiceException
	 */
	public void addExtraExteranlItemLocationValues() throws DataException, ServiceException
	{
		// Needs action parameter 0, the name of a result set in the binder. Without it, with an
		// empty set, or with no dActualLocation column, nothing changes.
		if(m_currentAction.getNumParams() < 1)
			return;
		
		Workspace ws = m_service.getWorkspace();
		String sourceResultSetName = m_currentAction.getParamAt(0); //get the top source result set name.
		
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(sourceResultSetName); 
		if(drset == null ||	drset.isEmpty())
			return;
		
		FieldInfo temp  = new FieldInfo();
		drset.getFieldInfo("dActualLocation", temp);
		int locationIndex = temp.m_index;
	
		//if location index is not -1, then we proceed further. this is the case when the form could not be loaded due to not enough search criteria being keyed in.
		if(locationIndex > -1)
		{
			//create and append new fields to the destination result set.
			Vector info = new Vector();
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dActualLocation_Path";
			temp.m_type = 6;
			info.addElement(temp);
			
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dActualLocation_Barcode";
			temp.m_type = 6;
			info.addElement(temp);
	
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dRequestor_Barcode";
			temp.m_type = 6;
			info.addElement(temp);
	
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dDeliverToLocation_Path";
			temp.m_type = 6;
			info.addElement(temp);
	
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dDeliverToLocation_Barcode";
			temp.m_type = 6;
			info.addElement(temp);
			
			// Five columns are appended and filled row by row: the actual location's path and
			// first barcode, the requestor's user barcode, and the deliver-to path and barcode,
			// which are empty strings when no deliver-to location is set.
			drset.appendFields(info);
			
			//get indices for all the newly created fields on the destination result set.
			drset.getFieldInfo("dActualLocation_Path", temp);
			int pathIndex = temp.m_index;
	
			drset.getFieldInfo("dActualLocation_Barcode", temp);
			int barcodeIndex = temp.m_index;
	
			drset.getFieldInfo("dRequestor_Barcode", temp);
			int userBarcodeIndex = temp.m_index;
			
			drset.getFieldInfo("dDeliverToLocation_Path", temp);
			int deliverPathIndex = temp.m_index;
	
			drset.getFieldInfo("dDeliverToLocation_Barcode", temp);
			int deliverBarcodeIndex = temp.m_index;
			 
			drset.first();
			while (drset.isRowPresent())
			{   
				String location = ResultSetUtils.getValue(drset,"dActualLocation");
				String container = ResultSetUtils.getValue(drset, "dActualContainer");
				String requestor = ResultSetUtils.getValue(drset, "dRequestor");
				String deliverToLocation = ResultSetUtils.getValue(drset, "dDeliverToLocation");
	
				String path = PcmLocationUtils.getPathFromLocation(location, container, false, ws, m_binder, m_service);		
				String[] barcode = PcmLocationUtils.getBarcodeFromLocation(location, container, false, ws, m_binder);
				String userBarcode = PcmLocationUtils.getUserBarcode(requestor, ws);
				
				drset.setCurrentValue(pathIndex, path);
				drset.setCurrentValue(barcodeIndex, barcode[0]);
				drset.setCurrentValue(userBarcodeIndex, userBarcode);
				
				if(deliverToLocation != null && deliverToLocation.length() > 0){
					String deliverPath = PcmLocationUtils.getPathFromLocation(deliverToLocation, null, false, ws, m_binder, m_service);		
					String[] deliverBarcode = PcmLocationUtils.getBarcodeFromLocation(deliverToLocation, null, false, ws, m_binder);
					drset.setCurrentValue(deliverPathIndex, deliverPath);
					drset.setCurrentValue(deliverBarcodeIndex, deliverBarcode[0]);
				}else{
					drset.setCurrentValue(deliverPathIndex, "");
					drset.setCurrentValue(deliverBarcodeIndex, "");
				}
	
				drset.next();
			}
			
			// The set is rewound and put back under the same name.
			drset.first();
			m_binder.addResultSet(sourceResultSetName, drset);
		}
	}

	/**
	 * Finds the duplicate request items.
	 * @param extList a vector of item ids.
	 * @return Vector of duplicate reequest items.
	 * @throws ServiceException, DataException
	 */
	protected Vector getDuplicateRequestItems(Vector extList) throws ServiceException, DataException
	{
		// First pass: an id seen again in the list is added as a duplicate. Second pass: walks
		// pendingIDs while it grows, adding each item's actual-location children, and a child
		// already seen is a duplicate. List [A, B] with B inside A returns [B]; an id seen three
		// times is listed twice.
		Vector pendingIDs = new Vector();
		Vector duplicategIDs = new Vector();
		Hashtable uniqueIDs = new Hashtable();
		DataResultSet tempResultSet = null;
		String tempID = null;
		String currentID = null;
		for(int i = 0; i < extList.size(); i ++)
		{
			tempID = (String)extList.elementAt(i);
			if(tempID != null && !uniqueIDs.containsKey(tempID))
			{
				pendingIDs.addElement(tempID);
				uniqueIDs.put(tempID, tempID);
			}
			else if(tempID != null)
			{
				duplicategIDs.addElement(tempID);
			}
		}
		
		for(int i = 0; i < pendingIDs.size(); i ++)
		{
			currentID = (String)pendingIDs.elementAt(i);
			if(currentID != null && currentID.length() > 0)
			{
				tempResultSet = PcmProcessingUtils.getCachedQuery(currentID, m_extItemActualChildrenQuery, m_workspace, m_binder);
				
				tempResultSet.first();
				while (tempResultSet.isRowPresent())
				{
					tempID = ResultSetUtils.getValue(tempResultSet, "dID");
					if(tempID != null && !uniqueIDs.containsKey(tempID))
					{
						pendingIDs.addElement(tempID);
						uniqueIDs.put(tempID, tempID);
					}
					else if(tempID != null)
					{
						duplicategIDs.addElement(tempID);
					}
					tempResultSet.next();
				}
			}
		}
		 
		return duplicategIDs;
	}
	

	/**
	 * Populates the transfer methods list; for an IRMT request the email method is replaced by the IRMT transfer methods.
	 */
	public void loadTransferMethodsList() throws DataException, ServiceException
	{
		// For an IRMT request, the wwEmail row (matched in column 1) is deleted from a copy of
		// TransferMethodListPcm and the TransferMethodListIRMT rows are merged in by dValue;
		// otherwise the copy is used as it is. The result is published with SharedObjects.putTable
		// instead of being put on this binder.
		String isIrmtRequest = m_binder.getAllowMissing("dIsIrmtRequest");
		
		if(isIrmtRequest == null)
			isIrmtRequest = "";
		
		
		DataResultSet transferMethods = new DataResultSet();
		transferMethods.copy(SharedObjects.getTable("TransferMethodListPcm"));
		
		if(isIrmtRequest.equals("1"))
		{
			//delete email option if request is for an irmt item.
			Vector emailRow = transferMethods.findRow(1 , "wwEmail");
			if(emailRow != null && !emailRow.isEmpty())
				transferMethods.deleteCurrentRow();
			
			DataResultSet transferMethodsIRMT = SharedObjects.getTable("TransferMethodListIRMT");
			transferMethods.merge("dValue", transferMethodsIRMT, false);
		}
		
		transferMethods.first();
		
		SharedObjects.putTable("TransferMethodList", transferMethods);
	}
	
	/**
	 * Adds the dActionState field to the named result set, set to D for items that are being processed. 
	 */
	public void addDispositionProcessingState() throws DataException
	{
		// Action parameter 0 names the result set to extend.
		String sourceResultSetName = m_currentAction.getParamAt(0); //get the top source result set name.
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(sourceResultSetName); 
		if(drset == null ||	drset.isEmpty())
			return;
		
		addDispositionProcessingState(drset, sourceResultSetName);
	}

	public void addDispositionProcessingState(DataResultSet drset, String sourceResultSetName) throws DataException
	{
		if(drset == null ||	drset.isEmpty())
			return;
		
		Workspace ws = m_service.getWorkspace();

		//create and append new fields to the destination result set.
		Vector info = new Vector();
		FieldInfo temp  = new FieldInfo();
		
		drset.getFieldInfo("dID", temp);
		int idIndex = temp.m_index;		
		//if idIndex is not -1, then we proceed further. this is the case when the form could not be loaded due to not enough search criteria being keyed in.
		if(idIndex > -1)
		{
			// Each row gets dActionState "D" when QprocessedItem returns a row for its dID, and ""
			// otherwise; processRequest uses the same query to block checkout. The set is rewound
			// and put back under its name.
			temp  = new FieldInfo();
			temp.m_index = 0;
			temp.m_name = "dActionState";
			temp.m_type = 6;
			info.addElement(temp);
			
			drset.appendFields(info);
			
			//get index for newly created field on the destination result set.
			drset.getFieldInfo("dActionState", temp);
			int actionIndex = temp.m_index;

			drset.first();
			while (drset.isRowPresent())
			{   
				String dID = ResultSetUtils.getValue(drset,"dID");
				
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dID", dID);

				ResultSet rset = ws.createResultSet("QprocessedItem", args);
				String actionState = "";
				
				if(rset != null && rset.isRowPresent())
					actionState = "D";
				
				drset.setCurrentValue(actionIndex, actionState);

				drset.next();
			}
			drset.first();
			m_binder.addResultSet(sourceResultSetName, drset);
		}
	}
	
	/**
	 * Returns a fixed descriptor string; the argument is not used.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
