/*
 * Service-handler steps behind AppAdapter services. They fill the request binder with generated or
 * derived values (a GUID, the search URL, defaulted parameters, future timestamps), attach
 * documents to a business object in AFObjects, and check a user's group privilege. They also add,
 * delete and read rows in configuration tables held in SharedObjects. Adds and deletes match rows
 * through hasRowInTable, compare binder values against every column except value, and append
 * through addRowToTable. Each change ends in persistPreferences, which rewrites preferences.hda
 * from the shared tables. Relationship attributes also get a schema field and a rule entry through
 * nested service calls.
 */
package appadapter;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

public class ListDocumentsHandler extends ServiceHandler 
{
	/**
	 * Query whose first column is read as the dID stored with a revision-specific attachment.
	 */
	private static final String QUERY_READ_DID = "QafFetchDID";
	private static final String FEATURE_APPADAPTER = "AppAdapter";
	private static final String AF_REVISION_SPECIFIC_ENTITIES= "AFRevisionSpecificEntities";
	private static final String AF_ENVIRONMENT_CONFIGURATION= "AFEnvironmentConfiguration";
	private static final String AF_RELATIONSHIP_ATTRIBUTES= "AFRelationshipAttributes";
	private static final String AF_ROLE_SPECIFIC_CONFIGURATION = "AFRoleSpecificConfig";
	private static final String AF_BUSINESS_CONTEXT_SPECIFIC_CONFIGURATION = "AFBusinessContextSpecificConfig";
	private static final String AF_RESPONSIBILITY_CONFIGURATION = "AFResponsibilityConfig";
	/**
	 * The binder name value that routes an entry to the revision-specific table. It is also the
	 * fixed first column of those rows in readAFConfigParameters.
	 */
	private static final String REV_SPEC = "AppAdapterRevisionSpecific";
	
	/**
	 * The high 64 bits of the UUID are the current epoch milliseconds and the low 64 bits are
	 * random. The version and variant bits hold whatever those values contain. The string form
	 * goes to the binder as afGuid.
	 */
	public void generateGUID() {
		// get a Random Number generator reference
		Random randomGenerator = new Random();

		// generate a random Java UUID
		UUID uuid = new UUID(System.currentTimeMillis(), randomGenerator.nextLong());

		m_binder.putLocal("afGuid", String.valueOf(uuid));
	}

	/**
	 * Copies the MA_SEARCH_URL environment setting to the binder as searchUrl. An absent setting
	 * stops the service with wwSearchUrlMissing.
	 */
	public void addSearchUrl() throws ServiceException {
		// Add url as local binder value
		String searchUrl = SharedObjects.getEnvironmentValue("MA_SEARCH_URL");
		if(searchUrl == null)
			throw new ServiceException("!wwSearchUrlMissing");
		else
			m_binder.putLocal("searchUrl", searchUrl);
	}

	/**
	 * Each action parameter has the form name=key=fallback. If the binder already resolves name,
	 * nothing changes. Otherwise the binder value of key is copied to name, and if key is missing
	 * too, the literal fallback is used. Example: with neither field present,
	 * 'dTitle=xTitle=Untitled' puts dTitle=Untitled, while 'a=b' sets nothing because it has no
	 * fallback.
	 */
	public void setOptionalValues() {
		List params = m_currentAction.getParams();

		// parse the parameters
		for(Object param : params) {
			String[] paramArr = ((String)param).split("=");
			String name = paramArr.length > 0 ? paramArr[0] : null;
			String key = paramArr.length > 1 ? paramArr[1] : null;
			String value = paramArr.length > 2 ? paramArr[2] : null;			

			// m_binder.get throws DataException for a missing name, so the catch branch is the
			// path that fills it in.
			try {
				// try if key exists anyway
				m_binder.get(name);
			} catch (DataException e) {
				try {					
					value = m_binder.get(key);
					m_binder.putLocal(name, value);
				} catch (DataException e1) {
					// key does not exists, add the 'fixed' value to the binder.
					// This allows also for empty strings
					if (value != null) {
						m_binder.putLocal(name, value);
					}
				}
			}

		}
	}

	/**
	 * Each action parameter names a binder local that holds a number of hours. That value is
	 * replaced by the ODBC-formatted timestamp that many hours from now, while empty or absent
	 * values are left as they are. AfSecurityFilter.setAFCurrentTimestamp is called afterwards in
	 * every case.
	 */
	public void convertHoursToDays() {
		List<String> params= m_currentAction.getParams();

		for(String param : params) {
			String hours = m_binder.getLocal(param);
			if(hours != null && !hours.equals("")) {
				m_binder.putLocal(param, getDays(hours));
			}
		}

		AfSecurityFilter.setAFCurrentTimestamp(m_binder, m_service);
	}

	/**
	 * Adds the given hours, which may be fractional or negative, to the current time. For example,
	 * 1.5 becomes 1.5 * 3600000 = 5400000 ms. A non-numeric string makes parseFloat throw
	 * NumberFormatException.
	 */
	public static String getDays(String hours) {
		Calendar cal = Calendar.getInstance();
		long millisNow = cal.getTimeInMillis();
		long millisThen = millisNow + (new Float(Float.parseFloat(hours) * 60 * 60 * 1000)).longValue();
		cal.setTimeInMillis(millisThen);
		return LocaleUtils.formatODBC(cal.getTime());
	}

	// attach all documents passed in dDocNames to the business object
	public void attachAFDocuments() throws ServiceException {

		String dDocNames = null;

		try{
			dDocNames = m_binder.get("dDocNames");
		} catch(DataException e1){
			SystemUtils.trace(null, e1.getMessage());
		}
		// A missing dDocNames is only traced, and with no names there is nothing to attach.
		if (dDocNames == null)
			return;

		// Names are split on commas without trimming, so 'A, B' yields 'A' and ' B'.
		String[] dDocNameArr = dDocNames.split(",");
		boolean inTran = false;

		try {
			// check if those documents were already attached

			// build query
			StringBuilder sql = new StringBuilder();
			// Matches any AFObjects row for the same application, object type and object whose
			// dDocName is among the requested names. Values are inlined after escapeSqlValue
			// doubles their quotes.
			sql.append("SELECT 'x' FROM AFObjects where dAFApplication='");
			sql.append(escapeSqlValue(m_binder.get("dAFApplication")));
			sql.append("' AND dAFBusinessObjectType='");
			sql.append(escapeSqlValue(m_binder.get("dAFBusinessObjectType")));
			sql.append("' AND dAFBusinessObject='");
			sql.append(escapeSqlValue(m_binder.get("dAFBusinessObject")));
			sql.append("' AND dDocName IN (");
			for(String dDocName : dDocNameArr){
				sql.append("'");
				sql.append(escapeSqlValue(dDocName));
				sql.append("', ");
			}
			// Removes the trailing ', ' left after the last name, so two names give IN ('A', 'B').
			// split always returns at least one element, so the list is never empty.
			sql.delete(sql.length()-2, sql.length());
			sql.append(")");

			// execute query
			ResultSet rows = m_workspace.createResultSetSQL(sql.toString());
			// provide output
			if(!rows.isEmpty()){
				// If even one name is already attached, none are attached, and the binder carries
				// an ERROR status instead.
				m_binder.putLocal("StatusType", "ERROR");
				m_binder.putLocal("StatusMessage", LocaleUtils.encodeMessage("wwAFDocumentAreadyAttached", null));
				return;
			}
			else{
				// All inserts run in one transaction, so an error part way through does not commit
				// the earlier rows.
				m_workspace.beginTran();
				inTran = true;
				for(String dDocName : dDocNameArr){
					// The attach queries read dDocName from the binder, so it is overwritten on
					// each pass. After the loop it holds the last name.
					m_binder.putLocal("dDocName", dDocName);

					// For a revision-specific configuration the current dID is looked up and
					// stored with the attachment. Otherwise only the document name is stored.
					if(AfFeatureConfig.isRevisionSpecific(m_binder)){
						ResultSet temp = m_workspace.createResultSet(QUERY_READ_DID, m_binder);

						String dID = temp.getStringValue(0);
						m_binder.putLocal("dID", dID);
						// Each row gets a fresh dAFID before the insert reads it from the binder.
						identifyNextAFID();
						m_workspace.execute("IafAttachDocumentRevision", m_binder);
					}else{
						identifyNextAFID();
						m_workspace.execute("IafAttachDocument", m_binder);
					}
				}
				m_workspace.commitTran();
			}
			// Reached only on the success path; the early return above keeps the ERROR status
			// instead.
			m_binder.putLocal("StatusMessage", LocaleUtils.encodeMessage("wwAFDocumentsSuccessfullyAttached", null));
		}catch(DataException e){
			// A DataException from the lookup or any insert rolls back an open transaction and is
			// rethrown as a ServiceException, so no success message is set.
			if (inTran) {
				m_workspace.rollbackTran();
			}
			throw new ServiceException(e.getMessage());
		}		
	}

	// Verify that the user has at least the privilege given as second action parameter
	// on the security group in AppAdapterPrivateSecGroup. The privilege is either a number
	// (1 = read, 2 = write, 4 = delete, 8 = admin) or starts with R, W, D or A.
	public void userHasGroupPrivilege() throws ServiceException, DataException
	{
		List<String> params = m_currentAction.getParams();

		if (params == null || params.isEmpty())
		{
			throw new ServiceException(""); // Msg not handled
		}
		// Security group to check
		String group = m_binder.getLocal("AppAdapterPrivateSecGroup");

		String privStr = params.get(1);
		int privilege = 0;
		try
		{
			// A numeric parameter is used as given. Other strings map by their first letter, and
			// any other letter leaves privilege at 0.
			privilege = Integer.parseInt(privStr);
		}
		catch(NumberFormatException e)
		{
			switch(privStr.charAt(0))
			{
			case 'R': privilege = 1; break;
			case 'W': privilege = 2; break;
			case 'D': privilege = 4; break;
			case 'A': privilege = 8; break;
			}
		}
		// Get current user
		UserData userData = (UserData)m_service.getCachedObject("TargetUserData");

		// A missing TargetUserData fails the check, and the exception carries an empty message.
		if (userData != null)
		{
			int usrRight = SecurityUtils.determineGroupPrivilege(userData, group);
			// The comparison is numeric, not a bit test, so a user holding write (2) passes a read
			// (1) requirement.
			if (usrRight >= privilege)
			{
				// Success!
				return;
			}
		}
		throw new ServiceException("");// Msg not handled
	}

	// Get the next AFID from the MA_DAFID counter
	private void identifyNextAFID() throws DataException {
		// Advancing the MA_DAFID counter gives each attachment row its own id, which is passed on
		// as a decimal string.
		BigInteger big_dAFID = IdcCounterUtils.nextBigIntValue(m_workspace, "MA_DAFID");
		String nextAFID = String.valueOf(big_dAFID);
		m_binder.putLocal("dAFID", nextAFID);
	}

	/**
	 * The binder's name picks the table: AppAdapterRevisionSpecific goes to the revision-specific
	 * entities, and anything else, including a missing name, goes to the environment
	 * configuration. An exact duplicate is not added; AfDuplicateRowError=1 is set for the caller
	 * instead.
	 */
	public void addEntitySpecificConfig() throws ServiceException, DataException {
		String config = m_binder.getLocal("name");
		if (REV_SPEC.equals(getNonNullValue(config))) {
			if (hasRowInTable(AF_REVISION_SPECIFIC_ENTITIES, false)) {
				m_binder.putLocal("AfDuplicateRowError", "1");
			} else {
				addRowToTable(AF_REVISION_SPECIFIC_ENTITIES);
			}
		} else {
			// Add it to env config only if this is not a "Revision Specific" config
			if (hasRowInTable(AF_ENVIRONMENT_CONFIGURATION, false)) {
				m_binder.putLocal("AfDuplicateRowError", "1");
			} else {
				addRowToTable(AF_ENVIRONMENT_CONFIGURATION);
			}
		}
	}
	
	public void addRoleSpecificConfig() throws ServiceException, DataException {
		if(hasRowInTable(AF_ROLE_SPECIFIC_CONFIGURATION,false)) {
			m_binder.putLocal("AfDuplicateRowError", "1");
		} else {
			addRowToTable(AF_ROLE_SPECIFIC_CONFIGURATION);
		}
	}
	
	/**
	 * Same duplicate check and add as the other add methods, applied to the business-context
	 * table.
	 */
	public void addBusinessContextSpecificConfig() throws ServiceException, DataException {
		// fails if businessObjectContext is missing
		m_binder.getLocal("businessObjectContext").trim();
		if(hasRowInTable(AF_BUSINESS_CONTEXT_SPECIFIC_CONFIGURATION,false)) {
			m_binder.putLocal("AfDuplicateRowError", "1");
		} else {
			addRowToTable(AF_BUSINESS_CONTEXT_SPECIFIC_CONFIGURATION);
		}
	}
	
	public void addResponsibilityConfig() throws ServiceException, DataException {
		// fails if responsibilityId is missing
		m_binder.getLocal("responsibilityId").trim();
		if(hasRowInTable(AF_RESPONSIBILITY_CONFIGURATION,false)) {
			m_binder.putLocal("AfDuplicateRowError", "1");
		} else {
			addRowToTable(AF_RESPONSIBILITY_CONFIGURATION);
		}
	}
	
	/**
	 * Deletes matching rows from both tables, because the add path may have put the entry in
	 * either. Each call rewrites the preferences file.
	 */
	public void deleteEntitySpecificConfig() throws ServiceException, DataException {
		hasRowInTable(AF_ENVIRONMENT_CONFIGURATION,true);
		hasRowInTable(AF_REVISION_SPECIFIC_ENTITIES,true);
	}	
	
	/**
	 * With delete=true, hasRowInTable removes the matching rows and persists the table. Its
	 * boolean result is not needed here.
	 */
	public void deleteBusinessContextSpecificConfig() throws ServiceException, DataException {
		hasRowInTable(AF_BUSINESS_CONTEXT_SPECIFIC_CONFIGURATION,true);
	}	
	
	public void deleteResponsibilityConfig() throws ServiceException, DataException {
		hasRowInTable(AF_RESPONSIBILITY_CONFIGURATION,true);
	}	
	
	public void deleteRoleSpecificConfig() throws ServiceException, DataException {
		hasRowInTable(AF_ROLE_SPECIFIC_CONFIGURATION,true);
	}
	
	public void deleteRelationshipAttribute() throws ServiceException, DataException {
		hasRowInTable(AF_RELATIONSHIP_ATTRIBUTES,true);
	}
	
	/**
	 * Adds one relationship-attribute row unless an identical one exists. The schema field and
	 * rule entry are handled by separate steps.
	 */
	public void addRelationshipAttribute() throws ServiceException, DataException {
		if(hasRowInTable(AF_RELATIONSHIP_ATTRIBUTES,false)) {
			m_binder.putLocal("AfDuplicateRowError", "1");
		} else {
			addRowToTable(AF_RELATIONSHIP_ATTRIBUTES);
		}
	}

	/**
	 * Builds a row in the table's column order from the same-named binder values, trimmed; columns
	 * the binder lacks stay null. The row is appended, the table is stored back under the same
	 * name, and the preferences file is rewritten. Callers check hasRowInTable first to avoid
	 * duplicates.
	 */
	public void addRowToTable(String tableName) throws ServiceException, DataException {
		DataResultSet drset = SharedObjects.getTable(tableName);
		int numFields = drset.getNumFields();
		Vector newRow = drset.createEmptyRow();

              for (int i = 0; i < numFields; ++i) {
			String key = drset.getFieldName(i);
			String value = m_binder.getAllowMissing(key);
			if(value != null)
				value = value.trim();
			newRow.setElementAt(value, i);
		}
		drset.addRow(newRow);
		SharedObjects.putTable(tableName, drset);

		persistPreferences(false);
	}

	/**
	 * A row matches when every column except 'value' (name compared case-insensitively) equals the
	 * same-named binder value, with null and missing treated as empty. Example: the row name=X,
	 * value=5 matches a binder holding name=X with any value. The table is stored back and
	 * persisted only when delete is true.
	 */
	public boolean hasRowInTable(String tableName, boolean delete) throws ServiceException, DataException {
		DataResultSet drset = SharedObjects.getTable(tableName);
		int numFields = drset.getNumFields();
		boolean ret = false;

              for(drset.first();drset.isRowPresent();) {
			boolean found = true;

                    for (int i = 0; i < numFields; ++i) {
				String key = drset.getFieldName(i);
				if(!"value".equalsIgnoreCase(key)){
					String bndrvalue = getNonNullValue(m_binder.getAllowMissing(key));
					String prefValue = getNonNullValue(drset.getStringValue(i));
					if(!bndrvalue.equals(prefValue)){
						found = false;
					}
				}
			}

			if(found){
				ret = true;
				if(delete){
					drset.deleteCurrentRow();
					continue;
				}
			}
			drset.next();
		}

		if(delete){
			SharedObjects.putTable(tableName, drset);

			persistPreferences(false);
		}
		return ret;
	}

	/**
	 * Exposes the shared revision-specific table to the response as RevisionSpecificEntities.
	 */
	public void readRevisionSpecificEntities() throws ServiceException, DataException {
		DataResultSet drset = SharedObjects.getTable(AF_REVISION_SPECIFIC_ENTITIES);
		m_binder.addResultSet("RevisionSpecificEntities", drset);
	}

	/**
	 * Exposes the shared role table as RoleSpecificConfig.
	 */
	public void readRoleSpecificConfiguration() throws ServiceException, DataException {
		DataResultSet roleConfig = SharedObjects.getTable(AF_ROLE_SPECIFIC_CONFIGURATION);
		m_binder.addResultSet("RoleSpecificConfig", roleConfig);
	}
	
	/**
	 * Exposes the shared business-context table as BusinessContextConfig.
	 */
	public void readBusinessContextSpecificConfiguration() throws ServiceException, DataException {
		DataResultSet businessContextConfig = SharedObjects.getTable(AF_BUSINESS_CONTEXT_SPECIFIC_CONFIGURATION);
		m_binder.addResultSet("BusinessContextConfig", businessContextConfig);
	}
	
	/**
	 * Exposes the shared responsibility table as ResponsibilityConfig.
	 */
	public void readResponsibilityConfiguration() throws ServiceException, DataException {
		DataResultSet responsibilityConfig = SharedObjects.getTable(AF_RESPONSIBILITY_CONFIGURATION);
		m_binder.addResultSet("ResponsibilityConfig", responsibilityConfig);
	}
	
	/**
	 * After publishing the table, looks up each row's trimmed attribute with GET_SCHEMA_FIELD_INFO
	 * in its own binder. The resulting local data is collected in keyArray order.
	 */
	public void readRelationshipAttributes() throws ServiceException, DataException {
		DataResultSet relAttributes = SharedObjects.getTable(AF_RELATIONSHIP_ATTRIBUTES);
		m_binder.addResultSet("RelationshipAttributes", relAttributes);
		if(relAttributes == null || relAttributes.isEmpty()){
			return;
		}
		
		relAttributes.first();
		
		// Column names merged into the shared table and read back from the field-info service's
		// local data.
		String[] keyArray = {
				"schIsPlaceholderField",
	             "dOptionListType",
	             "schFieldName",
	             "UseViewList",
	             "OptionListKey",
	             "schOrder",
	             "schFieldType",
	             "schFieldTarget",
	             "schFieldCaption",
	             "UseOptionList",
	             "IsDependentList",
	             "OptionViewKey",
	             "dIsOptionList",
	             "dOptionListKey",
	             "schIsViewOnly",
	             "attribute"
		};
		
		DataResultSet relAttribFieldInfo = new DataResultSet(keyArray);
		// mergeFields adds to the shared table any of these columns it lacks, so each row can hold
		// schema data.
		relAttributes.mergeFields(relAttribFieldInfo);
		do {
			String fieldName = relAttributes.getStringValueByName("attribute").trim();
			DataBinder binder = new DataBinder();
			binder.putLocal("schFieldName", fieldName);
			binder.putLocal("attribute", fieldName);
		CompInstallUtils.executeService(m_workspace, "GET_SCHEMA_FIELD_INFO", binder);

			Properties tempProps = binder.getLocalData();

			// And the corresponding data
			Vector row = relAttribFieldInfo.createEmptyRow();
			int i = 0;

			for (String key : keyArray) {
				String value = (String) tempProps.get(key);
				if (value == null)
					value = "";
				row.set(i++, value);
			}

			// Writes the schFieldType value (position 6 in keyArray) into column 9 of the current
			// row.
			relAttributes.setCurrentValue(9, row.get(6).toString());
		} while(relAttributes.next());

		// Runs once, after every row has been visited.
		AfInstallFilterBase.updateEnvironmentConfiguration();
	 }

	/**
	 * Publishes the environment table as ConfigurationParameters and a combined copy as
	 * AllConfigurationParameters. The copy holds every environment row, then one row per
	 * revision-specific entity, with that entity's values shifted right by two. Example: the
	 * entity row [a, b] becomes [AppAdapterRevisionSpecific, true, a, b].
	 */
	public void readAFConfigParameters() throws ServiceException, DataException {
		DataResultSet configParameters = SharedObjects.getTable(AF_ENVIRONMENT_CONFIGURATION);
		m_binder.addResultSet("ConfigurationParameters", configParameters);

		DataResultSet revSpecEntities = SharedObjects.getTable(AF_REVISION_SPECIFIC_ENTITIES);

		DataResultSet allConfigParameters = new DataResultSet();
		allConfigParameters.mergeFields(configParameters);
		allConfigParameters.copy(configParameters);

		revSpecEntities.first();
		do {
			List row = revSpecEntities.getCurrentRowAsList();

			// A null row means the cursor is on no row, and then nothing is added.
			if(row != null){
				// Add a dummy value for "revisionSpecific" column; 
				// Parameters added to "AFRevisionSpecificEntities" are always "revisionSpecific"
				Vector newRow = allConfigParameters.createEmptyRow();
				newRow.setElementAt(REV_SPEC, 0);
				newRow.setElementAt("true", 1);

				for(int i=0; i<row.size(); i++){
					newRow.setElementAt(row.get(i), i+2);
				}
				allConfigParameters.addRow(newRow);
			}	
		} while(revSpecEntities.next());

		m_binder.addResultSet("AllConfigurationParameters", allConfigParameters);
	}

	/**
	 * Publishes the schema fields whose target is Application as AppFields, one row per field
	 * with its name, caption and type.
	 */
	public void listAppFields() throws ServiceException {
		DataBinder binder = new DataBinder();
		CompInstallUtils.executeService(m_workspace, "GET_SCHEMA_FIELDS", binder);
		ResultSet schemaFields = binder.getResultSet("SchemaConfigData");

		String[] keyArray = {"schFieldName", "schFieldCaption", "schFieldType"};
		DataResultSet appFields = new DataResultSet(keyArray);
		for (boolean more = schemaFields != null && schemaFields.first(); more; more = schemaFields.next()) {
			if ("Application".equals(schemaFields.getStringValueByName("schFieldTarget"))) {
				Vector row = appFields.createEmptyRow();
				for (int i = 0; i < keyArray.length; i++) {
					row.set(i, getNonNullValue(schemaFields.getStringValueByName(keyArray[i])));
				}
				appFields.addRow(row);
			}
		}
		m_binder.addResultSet("AppFields", appFields);
	}

	/**
	 * Publishes the server's metadata fields as MetadataFields, from the shared
	 * DocMetaDefinition table, and the application fields as AppFields.
	 */
	public void loadAllMetadataAndApplicationFields() throws ServiceException {
		DataResultSet metaFields = new DataResultSet();
		metaFields.copy(SharedObjects.getTable("DocMetaDefinition"));
		m_binder.addResultSet("MetadataFields", metaFields);
		listAppFields();
	}

	/**
	 * For each environment row whose name is present as a binder local, collects a name/value
	 * pair. merge, keyed on name, applies those values to the shared table, and names absent from
	 * the binder keep their stored value. The preferences file is then rewritten.
	 */
	public void updateAFConfigParameters() throws ServiceException, DataException {
		DataResultSet soConf = SharedObjects.getTable(AF_ENVIRONMENT_CONFIGURATION);
		soConf.first();
		String[] keyArray = {"name","value"};
		DataResultSet binderData = new DataResultSet(keyArray);
		do {
			String name = soConf.getStringValueByName("name");
			String value = m_binder.getLocal(name);
			if (value != null) {
				Vector row = binderData.createEmptyRow();
				row.set(0,name);
				row.set(1,value);
				binderData.addRowWithList(row);
			}
		} while(soConf.next());

		soConf.mergeFields(binderData);
		soConf.merge("name", binderData, false);
		persistPreferences(false);
	}

	/**
	 * Does nothing unless appdata/appadapter/preferences.hda already exists. The tables written
	 * are the result-set names in that file, or in the component's data/preferences_template.hda
	 * when called from the install filter. Each name still present in SharedObjects is written
	 * with its current contents, and absent names are dropped. Other data already in the file is
	 * kept, because envBinder is reused.
	 */
	public static void persistPreferences(boolean calledFromInstallFilter) throws ServiceException, DataException{
		String fileLocation = DirectoryLocator.getAppDataDirectory() + "appadapter/preferences.hda";

		File tempFile = new File(fileLocation);
		if(!tempFile.exists())
			return;

		DataBinder envBinder = ResourceUtils.readDataBinderFromPath(fileLocation);

		/***********************************************************************************
		 * Keep only the tables listed in preferences_template.hda (or in preferences.hda)  *
		 * and write their current values.                                                  *
		 ***********************************************************************************/

		ArrayList<String> keys = new ArrayList<String>();
		Map<Map.Entry, Object> envResultSets;


		if(calledFromInstallFilter){
			String templateFile = FileUtils.getDirectory(ComponentLocationUtils.computeAbsoluteComponentDirectory(
					AfInstallFilterBase.getComponentName())) + "/data/preferences_template.hda";
			DataBinder templateEnvBinder = ResourceUtils.readDataBinderFromPath(templateFile);
			envResultSets = templateEnvBinder.getResultSets();	
		}
		else{
			envResultSets = envBinder.getResultSets();
		}

		for(Map.Entry entry : envResultSets.entrySet()){
			SharedObjects.getTable((String) entry.getKey());
			keys.add((String) entry.getKey());
		}

		Map newResultSets = new HashMap();
		for(String entry : keys){
			if(SharedObjects.getTable(entry)!=null){
				newResultSets.put(entry, SharedObjects.getTable(entry));
			}
		}

		envBinder.setResultSets(newResultSets);

		BufferedOutputStream bos = null;
		try {
			// A file that cannot be opened, like other write errors, becomes a
			// ServiceException with csResourceUtilsFileWriteError.
			bos = new BufferedOutputStream(new FileOutputStream(new File(fileLocation)));
			ResourceUtils.writeDataBinderToStream(bos, envBinder, 0);
		} catch(FileNotFoundException e) {
			throw new ServiceException(-18,
					LocaleUtils.encodeMessage("csResourceUtilsFileWriteError", null, fileLocation));
		} catch (IOException e) {
			throw new ServiceException(-18,
					LocaleUtils.encodeMessage("csResourceUtilsFileWriteError", null, fileLocation));
		} finally {
			// Closing in finally releases the file handle even when writing fails; close errors
			// are ignored.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Reads data/config.hda relative to the component's directory. If the location is unknown, an
	 * empty binder is returned.
	 */
	private DataBinder readConfig(String componentName) throws ServiceException, DataException {
		// init the binder
		DataBinder sBinder = new DataBinder();
		String path = CompInstallUtils.computeAbsoluteComponentLocation(componentName);
		if (path != null && path.length() > 0) {
			// read config file, if it exists
			sBinder = ResourceUtils.readDataBinder(FileUtils.getDirectory(path),"/data/config.hda");

		}
		return sBinder;
	}

	  /**
	   * Creates an application schema field named after the trimmed attribute, unless
	   * GET_SCHEMA_FIELDS already lists an object with that name. Type TrueFalse becomes a Text
	   * option list backed by TrueFalseView, and any other type is passed through as schFieldType.
	   * The binder that received the field list is reused for ADD_SCHEMA_FIELD.
	   */
	  public void createRelationshipAttributeField() throws ServiceException, DataException{
	  	String fieldName = m_binder.getLocal("attribute").trim(); 
	  	
	  	DataBinder binder = new DataBinder();
	  	   
	  	CompInstallUtils.executeService(m_workspace, "GET_SCHEMA_FIELDS", binder);

	  	ResultSet schemaFields = binder.getResultSet("SchemaConfigData");
	  	
	  	do{
	  		String objectName = schemaFields.getStringValueByName("schObjectName");
	  		if(objectName != null && objectName.trim().equals(fieldName)){
	  			return;
	  		}
	  	} while (schemaFields.next());
	  	
	    String fieldType = m_binder.getLocal("fieldType");
	    binder.putLocal("schFieldCaption", fieldName);
	    binder.putLocal("schFieldName", fieldName);
	    binder.putLocal("schOrder", "10");
	    binder.putLocal("schIsViewOnly", "0");
	    binder.putLocal("schIsPlaceholderField", "0");
	    binder.putLocal("schVersion", "1");
	    binder.putLocal("refreshSubjects", "");
	    binder.putLocal("changedSubjects", "");
	    binder.putLocal("schFieldTarget", "Application");
	    
	    // if field type is true/false
	    if ("TrueFalse".equals(fieldType)) {
	    		binder.putLocal("dIsOptionList", "1");
	    		binder.putLocal("schFieldType", "Text");
	    	    binder.putLocal("TreeDefinition", "");
	    	    binder.putLocal("IsDependentList", "0");
	    	    binder.putLocal("UseTreeControl", "0");
	    	    binder.putLocal("UseOptionList", "0");

					binder.putLocal("OptionViewKey", "TrueFalseView");
					binder.putLocal("UseViewList", "1");
	    	    binder.putLocal("dOptionListType", "choice");
	    	    binder.putLocal("dOptionListKey", "view://" + "TrueFalseView");
	    	}
			else {
	    		binder.putLocal("dIsOptionList", "0");
	    		binder.putLocal("schFieldType", fieldType);
	    } 
	    
	    CompInstallUtils.executeService(m_workspace, "ADD_SCHEMA_FIELD", binder);
	  }
	  
  /**
   * Adds the attribute to the AFRelationshipAttributes rule unless the rule's RuleFields already
   * names it. A rule with no RuleFields is left alone. The edited list goes back through
   * EDIT_DOCRULE on the binder that GET_DOCRULE filled.
   */
  public void addRelationshipAttributeFieldToRule() throws ServiceException, DataException {
	  	String fieldName = m_binder.getLocal("attribute").trim(); 
	  	
	  	DataBinder binder = new DataBinder();
	  	binder.putLocal("dpRuleName", AF_RELATIONSHIP_ATTRIBUTES);
	  	CompInstallUtils.executeService(m_workspace, "GET_DOCRULE", binder);
	  	DataResultSet rules = (DataResultSet)binder.getResultSet("RuleFields");
	  	if(rules == null){
	  		return;
	  	}

	  	if(!rules.isEmpty()){
	  		do{
	  			String objectName = rules.getStringValueByName("dpRuleFieldName");
	  			if(objectName != null && objectName.trim().equals(fieldName)){
	  				return;
	  			}
	  		} while (rules.next());
	  	}
	  	// The row values are ordered as field name, then 'edit', then 'top'.
	  	List newField = new ArrayList();
	  	newField.add(fieldName);
	  	newField.add("edit");
	  	newField.add("top");
	  	rules.addRowWithList(newField);
	  	binder.addResultSet("RuleFields", rules);
	  	CompInstallUtils.executeService(m_workspace, "EDIT_DOCRULE", binder);
	}

	/**
	 * Null becomes empty, so comparisons treat missing and empty values alike.
	 */
	private static String getNonNullValue(String str)
	{
		if(str == null) return "";
		return str;
	}

	// Doubles single quotes so the value can be used inside a quoted SQL literal
	private static String escapeSqlValue(String str)
	{
		// Null is returned unchanged, and StringBuilder.append then writes it as the text null.
		if(str == null) return null;
		return str.replace("'", "''");
	}

	/**
	 * Returns a fixed release description, whatever the argument.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172251 $";
	}	
}
