/*
 * Validates, fills in, inserts and counts external items as a set of service actions that all read
 * and write the shared request binder and workspace of the running service. A typical check in
 * runs validateExternalItemEx first, then setExternalItemValues and createExternalItem, and then
 * updateExtItemChildCounts, with values such as dDocName, dAction and custom field values handed
 * from one action to the next through the binder. Plugin filters are called at fixed points, and a
 * filter returning -1 ends several actions early. When the service has cached an
 * itemBatchTaskTimer map, actions record their elapsed time and query durations in it, keyed by
 * action name or by "query-" plus the query name.
 */
package lorladex;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocServiceHandler;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import norrano.RmaCommonHandler;

public class ErmHandler extends ServiceHandler
{
	/**
	 * The three helper fields below are used in validateExternalItemEx without null checks, so
	 * they must be assigned before that action runs.
	 */
	protected RmaCommonHandler			m_rmaCommonHandler		= null;
	protected AdapterCommonHandler		m_adapterCommonHandler	= null;
	protected AdapterOrigHandler		m_adapterOrigHandler	= null;
	/**
	 * Created on first use by generateAutoNumberKey and reused by later calls on this handler.
	 */
	protected DocServiceHandler			m_docHandler			= null;

	/**
	 * Validates the check in data of a new or edited external item.
	 */
	public void validateExternalItemEx(String action) throws DataException, ServiceException
	{
		Report.trace("erm", "Validating external item check in data", null);
		Report.trace("erm.performance", "Validating external item check in data - Start", null);
		boolean isCreate = m_service.isConditionVarTrue("IsCreate");
		// dSource selects the per-source query and table names used throughout, e.g. Physical
		// gives PhysicalQexternalItemByName.
		String sourceName = m_binder.getLocal("dSource");
		boolean isDefault = m_service.isConditionVarTrue("IsExternalDefault");
		boolean isErmCheckinPage = StringUtils.convertToBool(m_binder.getLocal("ermCheckinPage"), false);
        boolean isExternalSearch = StringUtils.convertToBool(m_binder.getLocal("ermSearchPage"), false);

		boolean isIrmtEnabled = StringUtils.convertToBool(m_binder.getActiveAllowMissing("PcmEnableIRMT"), false);
		// Decides whether the item is keyed by a hash of dLongName rather than by dDocName
		// directly; this choice drives both the naming step and the duplicate query below.
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(sourceName);

		// The start message is logged before the DisableExternalContentValidation switch, so it
		// appears even when validation is skipped, while the end message does not.
		Report.message(null, "urmexternaldata", 6000, "Start validate external item: ", null, -1, -1, null, new Date(System.currentTimeMillis()));

		// Check the Env variable - in many cases we might not need the rest of the validation.
		if (SharedObjects.getEnvValueAsBoolean("DisableExternalContentValidation", false))
			return;

		// For physical items, validate the IRM data.
		if (isIrmtEnabled && sourceName.equals("Physical"))
			validateIrmtData();

        // Naming is settled before the duplicate check so that the query below sees the final
        // dDocName.
        if (isCreate) {
            // Check if the external item was hashed - if so, set the DocName
            if (useLongKeyName) {
                String longName = m_binder.getLocal("dLongName");
                // dDocName is overwritten here even when the caller supplied one.
                String hashedDocName = m_adapterCommonHandler.getHashedKeyValue(longName);
                m_binder.putLocal("dDocName", hashedDocName);
            } else {
                String docName = m_binder.getLocal("dDocName");
                // An empty or missing name is an error unless IsAutoNumber is on, in which case a
                // counter-based key is generated and stored.
                if (docName == null || docName.equals("")) {
                    boolean isAutoNumber = SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false);
                    if (!isAutoNumber) {
                        String errorMsg = LocaleResources.getString("csErmExternalItemNameMissing", m_service);
                        throw new ServiceException(errorMsg);
                    } else {
                        docName = generateAutoNumberKey();
                        m_binder.putLocal("dDocName", docName);
                    }
                }
            }

            // Add the needed counters in case this is a new item.
            m_binder.putLocal("dActualChildCount", "0");
            m_binder.putLocal("dPermChildCount", "0");
        }

		// Clean up passed data, and verify formats.
        m_adapterOrigHandler.cleanAndVerifyData(sourceName, useLongKeyName);

        // The query is run with the whole binder as parameters, so it sees the dDocName or
        // dLongName set above; any returned row means the key is taken, and the check in fails
        // naming that item.
        if (isCreate) {
    		String query = null;
            String itemName = null;
            // We do not want to allow a duplicate external item id.
            if (useLongKeyName) {
                query = sourceName + "QexternalItemByLongName";
                itemName = m_binder.getLocal("dLongName");
            } else {
                query = sourceName + "QexternalItemByName";
                itemName = m_binder.getLocal("dDocName");
            }
            IntervalData timerQueryInterval = new IntervalData();
            timerQueryInterval.reset();
            timerQueryInterval.start();
            // The timer map is optional; without it the duration is measured but discarded.
            HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
            ResultSet rset = m_workspace.createResultSet(query, m_binder);
            timerQueryInterval.stop();
            if (timerHash != null) {
                timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
            }
            if (!rset.isEmpty())
            {
                String errorMsg = LocaleResources.getString("csErmExternalItemAlreadyExists", null, itemName);
                throw new DataException(errorMsg);
            }
        }

		// These fields are required for default items, or when they are mapped (not hidden).
		String requiredFields[] = { "dDocTitle", "dDocAuthor", "dSecurityGroup" };
		int numFields = requiredFields.length;
		for (int i=0; i<numFields; i++) {
			String curField = requiredFields[i];
			// A field counts as mapped unless the binder has <field>:isHidden set true, so for a
			// non-default item with dDocAuthor:isHidden=1 an empty author passes.
			boolean isMapped = isExternalFieldMapped(curField);
			if (isDefault || isMapped) {
				String value = m_binder.getLocal(curField);
				if (value == null || value.equals(""))
			   	{
					String errorMsg = LocaleResources.getString("csErmExternalItemRequiredField", null, curField);
					throw new DataException(errorMsg);
				}
			}
		}

		// same with the additional required fields from the external item metadata definition table.
		DataResultSet metaSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
		if (metaSet != null) {
			// Column indexes are resolved once; fi[0], fi[1] and fi[2] follow the order dName,
			// dIsRequired, dDefaultValue of the name array.
			FieldInfo [] fi = ResultSetUtils.createInfoList(
				metaSet, new String [] { "dName", "dIsRequired", "dDefaultValue" }, true);
			// For each custom field without a value, the value is taken from the external name,
			// then the edit fallback, then the row's default, in that order.
			for(metaSet.first(); metaSet.isRowPresent(); metaSet.next())
			{
				String fieldName = metaSet.getStringValue(fi[0].m_index);
				String externalFieldName = fieldName;

				// Only fields that have no value yet are filled in.
				String originalFieldValue = m_binder.getLocal(fieldName);
				if (originalFieldValue != null && originalFieldValue.length() > 0)
					continue;

				// Outside the check-in and external search pages, a field such as xVendor is read
				// from the binder as Vendor; a name that is just x is kept as is.
				if (fieldName.startsWith("x") && fieldName.length() > 1 && !isErmCheckinPage && !isExternalSearch) {
					externalFieldName = fieldName.substring(1);
				}

				boolean isRequired = StringUtils.convertToBool(metaSet.getStringValue(fi[1].m_index), false);
				String defaultValue = metaSet.getStringValue(fi[2].m_index);
				String value = m_binder.getLocal(externalFieldName);
                if (value == null || value.length() == 0)
                {
                   String isEdit = m_binder.getLocal("isEdit");
                   if ((isEdit != null) && (isEdit.equals("1")))
                   {
                      value = m_binder.getLocal(fieldName);
                   }
                }

				if (value != null && value.length() != 0) {
					// A value was passed, so just continue.
				} else {
					// Only a required field with no default fails; a required row with default 0
					// and no passed value is stored as 0.
					if (defaultValue.equals("") && isRequired) {
						String errorMsg = LocaleResources.getString("csErmExternalItemCustomRequiredField", null, fieldName);
						throw new DataException(errorMsg);
					} else {
						value = defaultValue;
					}
				}

				// We need to put the value either way.
				// If the value came from the field without the x, it needs to be put with the x,
				// In case it was blank and default value was added, that still needs to go in.
				m_binder.putLocal(fieldName, value);
			}
		}

		// set the incoming action
		m_binder.putLocal("dAction", action);

		Report.trace("erm.filters", "Filter Hook: validateCheckinData", null);
		// This return value is overwritten below, so only the value from postValidateCheckinData
		// decides the early return.
		int ret = PluginFilters.filter("validateCheckinData", m_workspace, m_binder, m_service);

        // Numeric formatting runs after custom defaults are filled in, so defaults are normalized
        // too, and before the post filter, which sees the formatted values.
        validateAndFormatNumericFieldsExternal();

		Report.trace("erm.filters", "Filter Hook: postValidateCheckinData", null);
		ret = PluginFilters.filter("postValidateCheckinData", m_workspace, m_binder, m_service);

		Report.message(null, "urmexternaldata", 6000, "End validate external item: ", null, -1, -1, null, new Date(System.currentTimeMillis()));

		// A -1 from the post filter skips removing the RMA trigger dates and the end trace.
		if (ret == -1)
			return;

		// Remove the RMA trigger dates of deleted rows.
		m_rmaCommonHandler.removeRMATriggerDatesFromDeletedRowsTable(m_binder, m_workspace, sourceName);

		Report.trace("erm.performance", "Validating external item check in data - End", null);
	}

    /**
     * Additional validation method to ensure numbers are formatted correctly.
     */
    public void validateAndFormatNumericFieldsExternal() throws ServiceException, DataException {

        boolean disableFormatting = SharedObjects.getEnvValueAsBoolean("DisableNumericFieldFormat", false);
        if (disableFormatting)
            return;

        Report.trace("erm.filters", "Validating and Formating Numeric External Fields", null);

        Map numericFields = new HashMap();
        DataResultSet metaSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
        if (metaSet != null) {
            // Only int and decimal custom fields are formatted; without CustomMetaDefinition the
            // map stays empty and nothing changes.
            numericFields = getFieldsOfTypeFromResultSet(metaSet, "int,decimal");
        }
        for (Iterator numFieldsIterator = numericFields.keySet().iterator(); numFieldsIterator.hasNext();) {
            String numFieldName = (String) numFieldsIterator.next();
            String numFieldValue = m_binder.getLocal(numFieldName);
            if (numFieldValue != null && numFieldValue.length() > 0) {
                try {
                    // Each non-empty value is parsed in the user's locale and rewritten in US
                    // number format before being put back under the same name.
                    Locale userLocale = LocaleUtils.constructJavaLocaleFromContext(m_service);
                    String formattedNumValue = NumberUtils.formatNumber(numFieldValue, userLocale, Locale.US);
                    m_binder.putLocal(numFieldName, formattedNumValue);
                } catch (Exception e) {
                    // Any parse failure aborts the check in with a message naming the offending
                    // value.
                    String errorMsg = LocaleUtils.encodeMessage("csNumberInvalidCharacters", null, numFieldValue);
                    throw new ServiceException(e, errorMsg, new Object[0]);
                }
            }
        }
    }

    /**
     * Returns field name mapped to lower-cased type for each row whose dType is among inputTypes,
     * compared in lower case; with int,decimal a row of type Int is returned as int. The result
     * set's cursor ends past its last row.
     */
    public static Map getFieldsOfTypeFromResultSet(DataResultSet metaSet, String inputTypes) throws DataException {
        Map requestedFields = new HashMap();
        List inputTypesList = StringUtils.makeListFromSequenceSimple(inputTypes.toLowerCase());
        FieldInfo[] fi = ResultSetUtils.createInfoList(metaSet, new String[] { "dName", "dType" }, true);
        for (metaSet.first(); metaSet.isRowPresent(); metaSet.next()) {
            String fieldName = metaSet.getStringValue(fi[0].m_index);
            String fieldType = metaSet.getStringValue(fi[1].m_index).toLowerCase();
            if (inputTypesList.contains(fieldType)) {
                requestedFields.put(fieldName, fieldType);
            }
        }
        return requestedFields;
    }

    /**
     * Builds a name from the evaluated AutoNumberPrefix followed by the zero-padded docNameCounter
     * value.
     */
    public String generateAutoNumberKey() throws DataException, ServiceException {

        if (m_docHandler == null) {
            m_docHandler = (DocServiceHandler) ComponentClassFactory.createClassInstance(
                    "DocServiceHandler", "zendatra.server.DocServiceHandler", "!csWfCreateHandlerFailed");
            m_docHandler.init(m_service);
        }

        // After the increment call the new counter value is read back from the binder's local
        // docNameCounter.
        m_docHandler.addIncrementID(null, 0, "docNameCounter");
        String docNameCounter = m_binder.getLocal("docNameCounter");

        m_binder.removeLocal("isNew");

        String autoPrefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
        if (autoPrefix == null) {
            autoPrefix = "";
        }
        
        // Left-pad the counter with zeros up to the configured width.
        String num = docNameCounter;
        // Counter 42 with the default width 6 gives 000042; a counter as long as or longer than
        // the width is used unchanged, never truncated.
        int l = docNameCounter.length();
        int width = SharedObjects.getEnvironmentInt("AutoNumberWidth", 6);
        if (l < width) {

            int diff = width - l;
            char filler[] = new char[width];
            for (int i = 0; i < width; i++) {
                char ch;
                if (i < diff) {
                    ch = '0';
                } else {
                    ch = docNameCounter.charAt(i - diff);
                }
                filler[i] = ch;
            }

            num = new String(filler);

        }

        String prefix = null;
        try {
            // The prefix is evaluated as script against the current binder.
            PageMerger pageMerger = m_service.getPageMerger();
            // The prefix is evaluated as script, so it can depend on the current binder values.
            prefix = pageMerger.evaluateScript(autoPrefix);
        } catch (Throwable e) {
            m_service.createServiceException(e, "!csUnableToEvalAutoNumber");
        }
        // Remove whitespace from the evaluated prefix.
        return StringUtils.removeWhitespace(prefix) + num;

    }

	/**
	 * Method to set the dRootParentID and dDepth fields on a new external item.
	 */
	public void setRootParentAndDepth() throws DataException, ServiceException
	{
		Report.trace("erm", "Setting root parent and depth values", null);
		Report.trace("erm.performance", "Setting root parent and depth values - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		// The optional first action parameter is handed to the filter as
		// EXTERNAL_ITEM_INFO_OLD_RS_NAME; when absent nothing is stored.
		String resultSetName = m_currentAction.getParamAt(0);

		// New items start at the top level.
		m_binder.putLocal("dDepth", "1");
		// Filters called next may replace both defaults.
		m_binder.putLocal("dRootParentID", "-1");

		if (resultSetName != null && resultSetName.length() > 0)
			m_binder.putLocal("EXTERNAL_ITEM_INFO_OLD_RS_NAME", resultSetName);

		int ret = PluginFilters.filter("setRootParentAndDepth", m_workspace, m_binder, m_service);
		// A -1 from the filter returns before the timing is recorded.
		if (ret == -1)
			return;

		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("setRootParentAndDepth", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Setting root parent and depth values - End", null);
	}

	/**
	 * Method to increment/decrement child item counts for the actual and permanent containers.
	 */
	public void updateExtItemChildCounts() throws DataException
	{
		Report.trace("erm", "Updating external item child item counts", null);
		Report.trace("erm.performance", "Updating external item child item counts - Start", null);

        String actualContainer = m_binder.get("dActualContainer");
		String permContainer = m_binder.get("dPermContainer");
		String actualOldContainer = "";
        String permOldContainer = "";

		// Previous containers of the item, if its old info was loaded.
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
        // Without old info loaded, both old containers stay empty and only increments run; on a
        // move from container 5 to 7, 7 is incremented and 5 decremented.
        if (drset != null && drset.isRowPresent()) {
            actualOldContainer = ResultSetUtils.getValue(drset, "dActualContainer");
            permOldContainer = ResultSetUtils.getValue(drset, "dPermContainer");
        }

        updateExtItemChildCounts("actual", actualContainer, actualOldContainer, m_service);
        updateExtItemChildCounts("permanent", permContainer, permOldContainer, m_service);
        
		Report.trace("erm.performance", "Updating external item child item counts - End", null);
	}

    /**
     * Runs the Add query for the new location and the Minus query for the old one, skipping any
     * location that is null, empty or -1; when both are the same location, both queries run
     * against it.
     */
    public static void updateExtItemChildCounts(String transferType, String newContainer, String oldContainer, Service s) throws DataException {
        Report.trace("erm", "Updating external item child item counts for " + transferType + " location.", null);

        Workspace ws = s.getWorkspace();

        // We need to get the appropriate update queries for the binder type.
        String queryType = "Actual";
        // Any transferType other than permanent uses the Actual queries.
        if (transferType.equals("permanent"))
            queryType = "Perm";
        String queryAdd = "PhysicalUextItems" + queryType + "LocationChildCountAdd";
        String queryMinus = "PhysicalUextItems" + queryType + "LocationChildCountMinus";

        // Create an argument, and pass down the needed locations.
        Properties queryProps = new Properties();
        // args wraps queryProps, so replacing dLocation before the second execute changes the
        // parameter that query sees.
        PropParameters args = new PropParameters(queryProps);

        if (newContainer != null && !newContainer.equals("-1") && newContainer.length() > 0) {
            queryProps.put("dLocation", newContainer);
            ws.execute(queryAdd, args);
        }
        if (oldContainer != null && !oldContainer.equals("-1") && oldContainer.length() > 0) {
            queryProps.put("dLocation", oldContainer);
            ws.execute(queryMinus, args);
        }
    }

	/**
	 * Method to do the external item doc history update info.
	 */
	public void extDocHistoryInfo() throws DataException, ServiceException
	{
		Report.trace("erm", "Updating external item document history information.", null);
		Report.trace("erm.performance", "Updating external item document history information. - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		String dAction = m_binder.getLocal("dAction");
        // Default the action to the first action parameter, if any.
        if (dAction == null) {
            dAction = "NoAction";
            if (m_currentAction.getNumParams() > 0) {
                dAction = m_currentAction.getParamAt(0);
            }
            m_binder.putLocal("dAction", dAction);
        }

		Report.trace("erm.filters", "Filter Hook: postDocHistoryInfo", null);
		int ret = PluginFilters.filter("postDocHistoryInfo", m_workspace, m_binder, m_service);
		// A -1 from the filter returns before the timing is recorded.
		if (ret == -1)
			return;
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("extDocHistoryInfo", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Updating external item document history information. - End", null);
	}

	/**
	 * This method updates derived metadata stored on external items.
	 */
	public void updateDerivedMetadata() throws DataException, ServiceException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		// Run the service that updates the children of the containers.
		m_service.executeService("EDIT_EXTERNAL_RECORD_UPDATE_CONTAINER_CHILDREN");
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("updateDerivedMetadata", new Long(timerInterval.getInterval()));
		}
	}

	/**
	 * Utility method to verify whether a field is mapped, that is not flagged as hidden.
	 */
	public boolean isExternalFieldMapped(String fieldName) {
		// For dDocTitle the flag is read from dDocTitle:isHidden; a missing flag counts as not
		// hidden, so the field is mapped.
		String hiddenKey = fieldName + ":isHidden";
		boolean isHidden = StringUtils.convertToBool(m_binder.getLocal(hiddenKey), false);
		return !isHidden;
	}
    
    /**
     * Method to add an indicator to external records links added to internal items.
     */
    public void setInternalExternalLinkValues() {
        String dID = m_binder.getLocal("addLinkID");
        // An addLinkID of 123 becomes CS:123; a missing one becomes CS:null, and a second call
        // would add the prefix again.
        m_binder.putLocal("addLinkID", "CS:" + dID);

    }

	public void setExternalItemValues() {
		Report.trace("erm", "Setting defaults for missing field values and setting processing fields flag dirty", null);
		Report.trace("erm.performance", "Setting defaults for missing field values - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
        boolean isCreate = m_service.isConditionVarTrue("IsCreate");
		// The same date string serves as dCreateDate and dLastModifiedDate, so a new item without
		// a supplied create date gets identical values.
		String currentDateStr = LocaleUtils.formatODBC(new Date());
        String createDate = m_binder.getLocal("dCreateDate");

        // A supplied create date is kept, and on edits dCreateDate is never set here.
        if (isCreate && (createDate == null || createDate.length() == 0)) {
            m_binder.putLocal("dCreateDate", currentDateStr);
        }

		// Set the modification date and flag the processing fields dirty.
		m_binder.putLocal("dLastModifiedDate", currentDateStr);
		m_binder.putLocal("dRmaProcessState", "O");
		m_binder.putLocal("dVitalState", "O");

        // Put the missing values of the RM fields and the item metadata fields in the local data.
        setExternalItemMissingValues(true);
        setExternalItemMissingValues(false);
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("setExternalItemValues", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Setting defaults for missing field values - End", null);
	}

	public void setExternalItemMissingValues(boolean isRMFields) {
    	String rsetName = null;
        String colDef = "dName";
        // The RM table lists its fields in dColumnName, the metadata table in dName.
        if (isRMFields) {
            rsetName = "ExternalRetentionManager.ExtItemsRM";
            colDef = "dColumnName";
        } else {
            rsetName = "ExtItemsMetaDefinition";
        }

    	// We need access to the definitions and field names to make this work properly.
        DataResultSet drset = SharedObjects.getTable(rsetName);

        // Without the shared table no field is changed.
        if (drset == null)
            return;

        for (drset.first(); drset.isRowPresent(); drset.next()) {

        	// get the field name.
        	String fieldName = ResultSetUtils.getValue(drset, colDef);

        	// get the value it has.
        	String fieldValue = m_binder.getLocal(fieldName);

        	// Blank out missing values and unevaluated current date placeholders.
        	if (fieldValue == null || fieldValue.equalsIgnoreCase("<$currentDate$>"))
        		m_binder.putLocal(fieldName, "");
        }
    }

	/**
	 * Method to load the various date fields
	 */
	public void loadExternalDateFieldsNoParams() throws DataException, ServiceException
	{
		Report.trace("erm", "Loading external date fields", null);

		String sourceName = m_binder.getLocal("dSource");

        // The table name is dSource plus CustomMetaDefinition, e.g. PhysicalCustomMetaDefinition;
        // a source without such a table loads nothing.
        DataResultSet customSet = SharedObjects.getTable(sourceName+"CustomMetaDefinition");
        if(customSet != null)
    		RmaCommonHandler.loadDataFieldsEx(customSet, m_binder);
	}

	public void createExternalItem() throws DataException, ServiceException
	{
		Report.trace("erm", "Creating external item", null);
		Report.trace("erm.performance", "Creating external item - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");

		String sourceName = m_binder.getLocal("dSource");
		// For Physical the main insert is PhysicalIexternalItem and the RM insert
		// PhysicalIexternalItemRM.
		String query = sourceName + "IexternalItem";

		IntervalData timerQueryInterval = new IntervalData();
		timerQueryInterval.reset();
		timerQueryInterval.start();

		try {
			Report.trace("erm.filters", "Filter Hook: preCreateExternalItem", null);
			// The return value of this filter is ignored.
			PluginFilters.filter("preCreateExternalItem", m_workspace, m_binder, m_service);

			Report.trace("erm", "Creating external item - running query", null);
			m_workspace.execute(query, m_binder);
			timerQueryInterval.stop();
			if (timerHash != null) {
				timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
			}

			// xLifeCycleID is defaulted to empty only after the main insert and before the RM
			// insert.
			String lifeCycleID = m_binder.getLocal("xLifeCycleID");
			if (lifeCycleID == null)
				m_binder.putLocal("xLifeCycleID", "");

			// The RM data of the item is inserted by a query of its own.
			query += "RM";

			timerQueryInterval.reset();
			timerQueryInterval.start();
			Report.trace("erm", "Creating external item - running RM query", null);
			m_workspace.execute(query, m_binder);
			timerQueryInterval.stop();
			if (timerHash != null) {
				timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
			}

			Report.trace("erm", "Creating external item - finished running RM query", null);

		} catch (Exception e) {
			// Any failure in the filter or either insert is traced and replaced with a generic
			// localized ServiceException that does not carry the original exception.
			Report.trace("erm", "Creating external item - Error - " + e.getMessage(), null);
			throw new ServiceException(LocaleResources.getString("csErmErrorCreatingExternalItem", m_service));
		}

		boolean isExternalBatch = m_service.isConditionVarTrue("IsExternalBatch");
		// In batch runs the createExternalItem filter is skipped.
		if (!isExternalBatch) {
			Report.trace("erm.filters", "Filter Hook: createExternalItem", null);
			PluginFilters.filter("createExternalItem", m_workspace, m_binder, m_service);
		}
		timerInterval.stop();
		if (timerHash != null) {
			timerHash.put("createExternalItem", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Creating external item - End", null);

	}

	/**
	 * Method to populate additional external information through the loadAdditionalExternalInfo filter.
	 */
	public void loadAdditionalExternalItemInfo() throws DataException, ServiceException {

		// The filter's return value is ignored.
		PluginFilters.filter("loadAdditionalExternalInfo", m_workspace, m_binder, m_service);
	}

	/**
	 * Method to populate information about the given external item into the result set
	 * named by the first action parameter.
	 */
	public void getExternalItemInfo() throws DataException, ServiceException {
		String rsetName = m_currentAction.getParamAt(0);
		// The first action parameter is passed on unchanged as the result set name.
		getExternalItemInfoEx(rsetName);
	}

}
