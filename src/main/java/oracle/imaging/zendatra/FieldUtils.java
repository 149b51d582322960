/*
 * Keeps a content-server metadata field set, and the DocMeta indexes and advanced search options
 * behind it, in step with an imaging application's field definitions. A new application goes
 * through createNewMetadataFields. An edited application goes through
 * prepareExistingMetadataFields and then, later in the same service, modifyExistingMetadataFields;
 * the two hand state across through a condition variable and two cached objects. Both paths fill
 * the binder's IpmAppFields result set with one row per field and call ADD_METADEF, EDIT_METADEF
 * or DEL_METADEF for each field. They then run UPDATE_META_TABLE, match single-column indexes to
 * each row's indexed flag, and rewrite the isCaseInsensitive search option. Field names are the
 * application prefix plus a number, and field orders are derived from a configured offset.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.jdbc.JdbcManager;
import zendatra.server.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.FieldType;

/**
 * Holds no state of its own: every member is static, and data moves between calls through the
 * service's binder, condition variables and cached objects.
 */
public class FieldUtils
{
	// UCM meta data table columns
	public static final String NAME = "dName";
	public static final String TYPE = "dType";
	public static final String CAPTION = "dCaption";
	public static final String SCALE = "dDecimalScale";
	public static final String REQUIRED = "dIsRequired";
	public static final String ENABLED = "dIsEnabled";
	public static final String SEARCHABLE = "dIsSearchable";
	public static final String OPTION_LIST = "dIsOptionList";
	public static final String DEFAULT_VALUE = "dDefaultValue";
	public static final String OPTION_LIST_KEY = "dOptionListKey";
	public static final String OPTION_LIST_TYPE = "dOptionListType";
	public static final String ORDER = "dOrder";
	public static final String COMPONENT_NAME = "dComponentName";
	/**
	 * Values written to IpmFieldStatus in IpmAppFields: a field added in this request, one edited
	 * through a metadata service in this request, or one carried over unchanged.
	 */
	private static final String STATUS_MODIFIED = "m";
	private static final String STATUS_ADDED = "a";
	private static final String STATUS_EXISTING = "e";
	/**
	 * Generic "1"/"0" flag strings; IS_SEARCHABLE also supplies the "1" for the required, indexed
	 * and enabled columns.
	 */
	private static final String IS_SEARCHABLE = "1";
	private static final String IS_NOT_SEARCHABLE = "0";
	
	/**
	 * Registers every definition as a new metadata field named prefix plus its zero-based
	 * position, so prefix xIPM_APP_7_ yields xIPM_APP_7_0, xIPM_APP_7_1 and so on.
	 */
	public static void createNewMetadataFields(String fieldPrefix,
												List<FieldDefinition> fieldDefs,
												Service service,
												String appSearchable) throws DataException, ServiceException
	{
		// determine if the document info table is indexed with Oracle Text
		boolean checkIndexed = IpmRepositoryUtils.isOracleTextSearch(service);
		// get the starting UCM field offset for new application fields
		int offset = Config.applicationFieldsOffset();
		// One counter drives both the numeric name suffix and the order step, so a field's name
		// and order always come from the same position in fieldDefs.
		int fieldCounter = 0;
		// create new default application fields data result set
		DataResultSet appFields = getAppFieldsDataResultSet(service.getBinder());
		// Clears rows left from earlier work, so IpmAppFields lists exactly the definitions passed
		// in, each with status a.
		appFields.removeAll();
		
		for (FieldDefinition field : fieldDefs)
		{
			// each field offset is 10*field counter plus the starting offset
			int fieldOffset = Integer.valueOf((fieldCounter * 10) + offset);
			// the UCM field name is the prefix followed by the field counter
			Integer fieldNum = fieldCounter;
			String ucmFieldName = fieldPrefix + fieldNum;
			
			// The vector goes into IpmAppFields and keeps the required, default and indexed
			// settings; the map below feeds the metadata service, which receives different values
			// for those settings.
			Vector<String> row = createNewFieldMetadataVector(field, ucmFieldName, fieldOffset, appSearchable, checkIndexed);
			appFields.addRow(row);
			
			Map<String,String> fieldMetadata = createFieldMetadataMap(field, ucmFieldName, fieldOffset, appSearchable, checkIndexed);
			// Sends one ADD_METADEF per field; an exception propagates, so later fields, the table
			// update and the index work are not run.
			addOrUpdateMetaDataWithService(service.getWorkspace(), fieldMetadata, true);
			fieldCounter++;
		}
		// A single UPDATE_META_TABLE runs after all definitions are added, not one per field.
		updateMetaTable(service.getWorkspace());
		
		// Runs after the table update because addIndex names DocMeta columns directly; it also
		// writes index names into appFields, which updateCaseInsensitiveSearch then reads.
		updateMetaTableIndexes(service.getWorkspace(), appFields);
		updateCaseInsensitiveSearch(service.getWorkspace(), appFields);
	}

	/**
	 * This method returns the appFields result set. If the result set does not
	 * exist yet, it will be created.
	 * @param binder
	 * @return
	 */
	public static DataResultSet getAppFieldsDataResultSet(DataBinder binder)
	{
		// Reuses the result set when the binder already has one, so rows added by earlier calls in
		// the same request stay in it.
		DataResultSet appFields = (DataResultSet) binder.getResultSet("IpmAppFields");
		if (appFields == null)
		{
			// Rows are positional vectors, so this column order must match the add order in
			// createAppFieldsRow exactly.
			appFields = new DataResultSet(new String[] {"IpmAppFieldName", "IpmAppMetaFieldName", "IpmFieldRequired", "IpmFieldDefaultValue", "IpmFieldOrder", "IpmFieldIndexed", "IpmFieldIndexName", "IpmFieldStatus", "IpmFieldSearchable", "IpmAppMetaFieldType" });
			binder.addResultSet("IpmAppFields", appFields);
		}
		return appFields;
	}
	
	private static Vector<String> createNewFieldMetadataVector(FieldDefinition theField,
																String dName,
																int dOrder,
																String appSearchable,
																boolean checkIndexed)
	{
		// Always builds its row with status a; the int order becomes a decimal string such as
		// "530".
		return createFieldMetadataVector(theField, dName, dOrder + "", STATUS_ADDED, appSearchable, checkIndexed);
	}
	
	private static Vector<String> createFieldMetadataVector(FieldDefinition theField,
															String dName,
															String dOrder,
															String status,
															String appSearchable,
															boolean checkIndexed)
	{
		String ipmName = theField.getName();
		String ipmType = theField.getType().name();
		// Gives "1" when the field is required, else "0"; the indexed flag two lines down uses the
		// same scheme.
		String required = theField.isRequired()? IS_SEARCHABLE : "0";
		String defaultValue = getDefaultValue(theField);
		String indexed = theField.isIndexed()? IS_SEARCHABLE : "0";
		String fieldSearchable = determineFieldSearchableFlag(theField, appSearchable, checkIndexed);

		Vector<String> row = createAppFieldsRow(ipmName,
				ipmType,
				dName,
				required,
				defaultValue,
				dOrder,
				indexed,
				status,
				fieldSearchable); 
		return row;
	}
	
	private static String getDefaultValue(FieldDefinition field)
	{
		String defaultValue = "";
		if (field.getDefaultValue() != null)
		{
			// DATE and DATETIME defaults go through the server's system date format instead of
			// toString; every other type uses toString, and a null default yields "".
			if (field.getType().equals(FieldType.DATE) || (field.getType().equals(FieldType.DATETIME)))
			{
				IpmRepositoryUtils.traceVerbose("Date field default before conversion = " + field.getDefaultValue());
				// special handling for date fields: format with the system date format
 				IdcDateFormat dateFormat = LocaleResources.getSystemDateFormat();
 				defaultValue = dateFormat.format((Date) field.getDefaultValue().getValue());
				IpmRepositoryUtils.traceVerbose("Date field default after conversion = " + defaultValue);
			}
			else
			{
				defaultValue = field.getDefaultValue().toString();
			}
		}
		return defaultValue;
	}

	private static Vector<String> createAppFieldsRow(
			String ipmFieldName,
			String ipmFieldType,
			String ucmColName,
			String required,
			String defaultValue,
			String order,
			String indexed,
			String status,
			String searchable)
	{
		// The capacity of 10 matches the ten columns declared in getAppFieldsDataResultSet.
		Vector<String> row = new Vector<String>(10);

		row.add(ipmFieldName);
		row.add(ucmColName);
		row.add(required);
		row.add(defaultValue);
		row.add(order);
		row.add(indexed);
		// Left empty here; updateIndexInformation fills in the real index name once the index
		// exists.
		row.add(""); // reserve a spot for the index name
		row.add(status);
		row.add(searchable);
		row.add(ipmFieldType);
		return row;
	}
	
	private static Map<String, String> createFieldMetadataMap(FieldDefinition theField,
															  String dName,
															  int dOrder,
															  String appSearchable,
															  boolean checkIndexed)
	{
		return createFieldMetadataMap(theField, dName, String.valueOf(dOrder), appSearchable, checkIndexed);
	}

	private static Map<String, String> createFieldMetadataMap(FieldDefinition theField,
															  String dName,
															  String dOrder,
															  String appSearchable,
															  boolean checkIndexed)
	{
		// The map is keyed by metadata column names and is read by addOrUpdateMetaDataWithService
		// and fieldNeedsUpdate.
		Map<String,String> fieldMetadata = new HashMap<String,String>();

		fieldMetadata.put(NAME, dName);
		// The caption carries the application's own field name, while dName is the generated
		// prefixed name.
		fieldMetadata.put(CAPTION, theField.getName());
		fieldMetadata.put(TYPE, getFieldType(theField));
		fieldMetadata.put(SCALE, getScale(theField));
		// At metadata level every field is optional, enabled, not an option list and has no
		// default; the application's required flag and default value survive only in the
		// IpmAppFields row.
		fieldMetadata.put(REQUIRED, "0");
		fieldMetadata.put(ENABLED, IS_SEARCHABLE);
		fieldMetadata.put(SEARCHABLE, determineFieldSearchableFlag(theField, appSearchable, checkIndexed));
		fieldMetadata.put(OPTION_LIST, "0");
		fieldMetadata.put(OPTION_LIST_KEY, "");
		fieldMetadata.put(OPTION_LIST_TYPE, "");
		fieldMetadata.put(DEFAULT_VALUE, "");
		fieldMetadata.put(ORDER, dOrder);
		fieldMetadata.put(COMPONENT_NAME, "");
		
		// if verbose and active ipmrepos trace, log the field attributes in a
		// compact format
		if ((SystemUtils.m_verbose) && (SystemUtils.isActiveTrace("ipmrepos")))
		{
			// Builds the trace string only when verbose tracing of ipmrepos is active; the output
			// looks like "[Field Map, dName: xIPM_APP_7_0, dType: Int, ...]", with entries in
			// HashMap order.
			StringBuilder sb = new StringBuilder("[Field Map");
			for (String key : fieldMetadata.keySet())
			{
				sb.append(", " + key + ": " + fieldMetadata.get(key));
			}
			sb.append("]");
			IpmRepositoryUtils.traceVerbose(sb.toString());
		}
		return fieldMetadata;
	}

	private static String getFieldType(FieldDefinition fieldDef)
	{
		// Maps TEXT to BigText, NUMBER to Int, DECIMAL to Decimal, and both DATE and DATETIME to
		// Date; any other type falls back to BigText.
		if (fieldDef.getType() == FieldType.TEXT)
		{
			return "BigText";
		}
		else if (fieldDef.getType() == FieldType.NUMBER)
		{
			return "Int";
		}
		else if (fieldDef.getType() == FieldType.DECIMAL)
		{
			return "Decimal";
		}
		else if (fieldDef.getType() == FieldType.DATE)
		{
			return "Date";
		}
		else if (fieldDef.getType() == FieldType.DATETIME)
		{
			return "Date";
		}
		else
		{
			// default back to text
			return "BigText";
		}
	}
	
	private static String getScale(FieldDefinition field)
	{
		// Only DECIMAL fields carry a scale, so a scale of 2 gives "2" and every other type gives
		// "", the value fieldNeedsUpdate then compares.
		if (field.getType().equals(FieldType.DECIMAL))
		{
			return field.getScale() + "";
		}
		else
		{
			return "";
		}
	}

	@SuppressWarnings("boxing")
	public static void prepareExistingMetadataFields(String appFieldPrefix, Service service, String searchable) throws DataException, ServiceException
	{
		final DataBinder binder = service.getBinder();
		DataResultSet existingFields = (DataResultSet) binder.getResultSet("ExistingFields");
		if (existingFields != null && !existingFields.isEmpty())
		{
			// This condition variable is the only gate modifyExistingMetadataFields checks;
			// returning before it is set makes that later call do nothing.
			service.setConditionVar("AppFieldsModified", true);
		}
		else
		{
			IpmRepositoryUtils.traceVerbose(" no existing fields, returning"); 
			return;
		}
		
		DataResultSet appFields = getAppFieldsDataResultSet(binder);

		// initialize field id and order to zero to update max field id and initial order if needs be
		Integer[] fieldParams = new Integer[] {0, Config.applicationFieldsOffset() };
		prepareExistingFieldsData(existingFields, appFields, appFieldPrefix, fieldParams, searchable);

		// Stored as Integer objects, because modifyExistingMetadataFields casts them back from the
		// cache.
		service.setCachedObject("IpmFieldIdMax", fieldParams[0]);
		service.setCachedObject("IpmFieldOffset", fieldParams[1]);
	}

	@SuppressWarnings("boxing")
	public static void modifyExistingMetadataFields(String appFieldPrefix, List<FieldDefinition> fieldDefs, Service service,
			String searchable) throws DataException, ServiceException
	{
		// only process the fields if existing application fields were prepared
		if (service.isConditionVarTrue("AppFieldsModified"))
		{
			final DataBinder binder = service.getBinder();
			DataResultSet appFields = getAppFieldsDataResultSet(binder);
			Integer ucmFieldIdMax = (Integer) service.getCachedObject("IpmFieldIdMax");
			Integer offset = (Integer) service.getCachedObject("IpmFieldOffset");

	        // Deletions come first, so the modify and add steps work on a pruned IpmAppFields; new
	        // numbers still start above the prepared maximum, so after deleting _12 from _0.._12
	        // the next field becomes _13.
	        String fieldsToDelete = deleteFields(service, binder, appFields);
	        boolean modifiedFields = modifyFields(service, binder, appFields, fieldDefs, searchable);
	        boolean addedFields = addFields(service, binder, appFields, fieldDefs, searchable, appFieldPrefix, ucmFieldIdMax, offset);

			// Always runs; with fieldsToDelete null, updateMetaTable sends a plain table update
			// without MetaFieldsToDelete.
			updateMetaTable(service.getWorkspace(), fieldsToDelete);

			// A second update runs only when definitions were added or edited after the first one.
			if (modifiedFields || addedFields)
			{
				updateMetaTable(service.getWorkspace());
			}
			
			// Indexes and case options are matched against the final IpmAppFields, after all three
			// steps have changed it.
			updateMetaTableIndexes(service.getWorkspace(), appFields);
			updateCaseInsensitiveSearch(service.getWorkspace(), appFields);
		}
	}

	@SuppressWarnings("boxing")
	private static void prepareExistingFieldsData(DataResultSet existingFields, DataResultSet appFields, 
			String fieldPrefix, Integer[] fieldParams, String searchable) throws DataException
	{
		int rowValue;
		int maxOrderValue = 0;
		// Starts from the caller's seed, which is 0, so an empty set would report 0.
		int fieldIdMax = fieldParams[0];

		existingFields.first();
		// while loop to update maximum field id and order
		while(existingFields.isRowPresent())
		{
			// Each existing row takes the searchable value of this request rather than its saved
			// one; determineIfSearchChanged compares against the saved data separately.
			Vector<String> row = createExistingFieldMetadataVector(existingFields, searchable);
			appFields.addRow(row);
			
			int fieldId = getExistingFieldId(fieldPrefix, existingFields);
			rowValue = getExistingFieldOrder(existingFields);
			// For existing columns _0, _3 and _7 with orders 500, 510 and 520, the loop ends with
			// fieldIdMax 7 and maxOrderValue 520.
			fieldIdMax = Math.max(fieldIdMax, fieldId);
			maxOrderValue = Math.max(maxOrderValue, rowValue);
			existingFields.next();
		}
		fieldParams[0] = fieldIdMax;
		// only need to update the order start if there is an existing order
		if(maxOrderValue != 0)
		{
			fieldParams[1] = maxOrderValue;
		}
	}
	
	private static Vector<String> createExistingFieldMetadataVector(DataResultSet existingFields, String searchable) throws DataException
	{
		String ipmFieldName = ResultSetUtils.getValue(existingFields, "IpmAppFieldName");
		String ucmColName = ResultSetUtils.getValue(existingFields, "IpmAppMetaFieldName");
		// get string value for order to be used later
		String ucmColOrder = ResultSetUtils.getValue(existingFields, "IpmFieldOrder");
		String required = ResultSetUtils.getValue(existingFields, "IpmFieldRequired");
		String defaultValue = ResultSetUtils.getValue(existingFields, "IpmFieldDefaultValue");
		String indexed = ResultSetUtils.getValue(existingFields, "IpmFieldIndexed");
		String ucmFieldType = ResultSetUtils.getValue(existingFields, "IpmAppMetaFieldType");
		// A blank stored type is looked up in the metadata definitions, and that lookup throws
		// DataException when the column no longer exists there.
		if (ucmFieldType == null || ucmFieldType.trim().equals(""))
		{
			ucmFieldType = getFieldType(ucmColName);
		}
		
		Vector<String> row = createAppFieldsRow(ipmFieldName, 
												ucmFieldType,
												ucmColName,
												required,
												defaultValue,
												ucmColOrder,
												indexed,
												STATUS_EXISTING,
												searchable);
		
		return row;
	}

	private static int getExistingFieldId(String appFieldPrefix, DataResultSet existingFields)
	{
		String ucmColName = ResultSetUtils.getValue(existingFields, "IpmAppMetaFieldName");
		// Takes the text after the prefix as the number: prefix xIPM_APP_7_ and column
		// xIPM_APP_7_12 give "12", which is 12; a non-numeric remainder throws
		// NumberFormatException.
		int index = ucmColName.indexOf(appFieldPrefix);
		String fieldNumPart = ucmColName.substring(index + appFieldPrefix.length());
		return Integer.valueOf(fieldNumPart).intValue();
	}

	private static int getExistingFieldOrder(DataResultSet existingFields)
	{
		String ucmColOrder = ResultSetUtils.getValue(existingFields, "IpmFieldOrder");
		// IpmFieldOrder must hold an integer string; an empty or non-numeric value throws
		// NumberFormatException.
		int rowValue = Integer.valueOf(ucmColOrder);
		return rowValue;
	}

	/**
	 * Returns a comma-separated list of the deleted column names, or null when DeleteFields is
	 * absent or empty.
	 */
	private static String deleteFields(Service service, final DataBinder binder, DataResultSet appFields) throws DataException, ServiceException
	{
		String fieldsToDelete = null;
		DataResultSet deletedFields = (DataResultSet) binder.getResultSet("DeleteFields");
		if ((deletedFields != null) && (deletedFields.getNumRows() > 0))
		{
			IpmRepositoryUtils.traceVerbose("deleting fields");
			List<String> fieldsToRemove = new ArrayList<String>();
			deletedFields.first();

			while (deletedFields.isRowPresent())
			{
				String fieldName = ResultSetUtils.getValue(deletedFields, "IpmAppMetaFieldName");

				fieldsToRemove.add(fieldName);
				// remove deleted fields from appFields data set
				appFields.first();
				while (appFields.isRowPresent())
				{
					String ucmFieldName = ResultSetUtils.getValue(appFields, "IpmAppMetaFieldName");
					if (ucmFieldName.equalsIgnoreCase(fieldName))
					{
						appFields.deleteCurrentRow();
						break;
					}
					appFields.next();
				}
				deletedFields.next();
			}
			// Drops indexes and runs DEL_METADEF here; the caller's updateMetaTable receives the
			// names as MetaFieldsToDelete.
			fieldsToDelete = removeSelectApplicationFields(fieldsToRemove, service.getWorkspace()); 
		}
		return fieldsToDelete;
	}
	
	/**
	 * For each name, drops the field's DocMeta index first, then runs DEL_METADEF, and builds the
	 * comma-separated string that updateMetaTable expects.
	 */
	public static String removeSelectApplicationFields(List<String> fieldsToRemove, Workspace ws) throws DataException, ServiceException
	{
		// get all the indexes on DocMeta table
		Map<String, String> indexes = getDocMetaIndexNames(ws);
		
		// create field names string
		String fieldsToDelete = "";
		for (String fieldName : fieldsToRemove)
		{
			// check to see if field has an index and delete index
			String upperName = fieldName.toUpperCase(Locale.US);
			
			for (String key : indexes.keySet())
			{
				// Stops at the first matching index, so at most one index per field is dropped.
				if (isIpmIndex(upperName, key))
				{
					deleteIndex(ws, indexes.get(key), fieldName);
					break;
				}
			}
			// Puts a comma before every name except the first: ["a","b"] becomes "a,b".
			if (fieldsToDelete.length() > 0)
			{
				fieldsToDelete += ",";
			}
			// Uses a fresh binder for each service call, so parameters from one deletion cannot
			// carry into the next.
			DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
			binder.putLocal("IdcService", "DEL_METADEF");
			binder.putLocal(NAME, fieldName);
			fieldsToDelete += fieldName;
			IpmRepositoryUtils.traceVerbose(" deleting field " + fieldName);
			IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
		}
		return fieldsToDelete;
	}

	/**
	 * Returns true if key is for the given field name considering oracle's case
	 * insensitive indexes start with UPPER("field name") and end with the field
	 * name.
	 * 
	 * @param upperName
	 * @param key
	 */
	private static boolean isIpmIndex(String upperName, String key)
	{
		// Keys are indexed column texts; a function index appears as UPPER("XIPM_APP_7_3"), and
		// the text between the first and last quote, XIPM_APP_7_3, is what gets compared.
		if (key.startsWith("UPPER"))
		{
			int startIndex = key.indexOf("\"");
			int endIndex = key.lastIndexOf("\"");
			key = key.substring(startIndex + 1, endIndex);
		}
		// Compares ignoring case with endsWith, so a key that carries a qualifier before the
		// column name still matches.
		return key.toUpperCase(Locale.US).endsWith(upperName);
	}
	
	@SuppressWarnings("boxing")
	private static boolean modifyFields(Service service, final DataBinder binder, DataResultSet appFields,
			List<FieldDefinition> fieldDefs, String appSearchable) throws DataException, ServiceException
	{
		// determine if the document info table is indexed with Oracle Text
		boolean checkIndexed = IpmRepositoryUtils.isOracleTextSearch(service);
		boolean updatedFields = false;

		// Each ModifyFields row supplies the column name, the application field id and the order
		// to keep.
		DataResultSet modifiedFields = (DataResultSet) binder.getResultSet("ModifyFields");
		if ((modifiedFields != null) && (modifiedFields.getNumRows() > 0))
		{
			IpmRepositoryUtils.traceVerbose("modifying fields");
			// Loads the metadata definitions once and uses them for every comparison in the loop.
			final DataResultSet metadefs = MetaDataUtils.getDocumentMetadataDefinitions();
			modifiedFields.first();
			// modify fields: update the existing field and replace its row in appFields
			while (modifiedFields.isRowPresent())
			{
				String fieldName = ResultSetUtils.getValue(modifiedFields, "IpmAppMetaFieldName");
				long fieldId = Long.valueOf(ResultSetUtils.getValue(modifiedFields, "IpmAppFieldId"));
				String ucmColOrder = ResultSetUtils.getValue(modifiedFields, "IpmFieldOrder");

				FieldDefinition theField = findFieldDefinition(fieldDefs, fieldId);
				// Keeps the order from the request row rather than deriving a new one, so edited
				// fields keep their position.
				Map<String, String> fieldMetadata = createFieldMetadataMap(theField, fieldName, ucmColOrder,
						appSearchable, checkIndexed);
				// Passes checkAllData true, so caption and order changes also count; only a
				// changed definition triggers EDIT_METADEF.
				boolean fieldNeedsUpdate = fieldNeedsUpdate(fieldMetadata, metadefs, true);
				if (fieldNeedsUpdate)
				{
					addOrUpdateMetaDataWithService(service.getWorkspace(), fieldMetadata, false);
					updatedFields = true;
				}
				
				// remove old field from appFields data set
				appFields.first();
				while (appFields.isRowPresent())
				{
					String ucmFieldName = ResultSetUtils.getValue(appFields, "IpmAppMetaFieldName");
					if (ucmFieldName.equalsIgnoreCase(fieldName))
					{
						appFields.deleteCurrentRow();
						break;
					}
					appFields.next();
				}

				// add modified field to appFields data set
				String status = fieldNeedsUpdate ? STATUS_MODIFIED : STATUS_EXISTING;
				Vector<String> row = createFieldMetadataVector(theField, fieldName, ucmColOrder, status, appSearchable,
						checkIndexed);
				appFields.addRow(row);
	
				modifiedFields.next();
			}
		}

		// update searchable of all fields only if the flag has been changed 
		boolean isSearchableChanged = determineIfSearchChanged(binder, appFields, appSearchable);
		if (isSearchableChanged && !appFields.isEmpty() ) {
			DataResultSet existingFields = (DataResultSet) binder.getResultSet("ExistingFields");
			// Uses |= so a true from the modify loop is not lost when no searchable rewrite
			// happens.
			updatedFields |= updateSearchableValue(service, appFields, existingFields, fieldDefs, appSearchable, checkIndexed);
		}
		return updatedFields;
	}

	private static boolean updateSearchableValue(Service service, final DataResultSet appFields,
			final DataResultSet existingFields, List<FieldDefinition> fieldDefs, String appSearchable, boolean checkIndexed)
			throws DataException, ServiceException {
		IpmRepositoryUtils.traceVerbose("updating searchable value to "+ appSearchable);
		boolean updatedFields = false;
		// Throws DataException if either result set lacks one of these columns.
		int statusIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldStatus");
		int searchableIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldSearchable");
		int nameIndex = ResultSetUtils.getIndexMustExist(existingFields, "IpmAppMetaFieldName");
		int idIndex = ResultSetUtils.getIndexMustExist(existingFields, "IpmAppFieldId");
		appFields.first();
		while (appFields.isRowPresent())
		{
			Vector<String> row = appFields.getCurrentRowValues();
			String status = row.get(statusIndex);
			// Touches only rows with status e; rows with status a or m were built in this request
			// with the current flag.
			if (STATUS_EXISTING.equals(status)) {
				String fieldName = ResultSetUtils.getValue(appFields, "IpmAppMetaFieldName");
				String ucmColOrder = ResultSetUtils.getValue(appFields, "IpmFieldOrder");
				
				// Takes the application field id from ExistingFields, because IpmAppFields has no
				// id column.
				Vector existingRow = existingFields.findRow(nameIndex, fieldName);
				long fieldId = Long.valueOf((String) existingRow.get(idIndex));
				FieldDefinition theField = findFieldDefinition(fieldDefs,
						fieldId);
				Map<String, String> fieldMetadata = createFieldMetadataMap(
						theField, fieldName, ucmColOrder, appSearchable,
						checkIndexed);
				addOrUpdateMetaDataWithService(service.getWorkspace(),
						fieldMetadata, false);
				updatedFields = true;
				// Marks the row as modified with the application flag, so later steps see the new
				// searchable state.
				row.set(searchableIndex, appSearchable);
				row.set(statusIndex, STATUS_MODIFIED);
			}
			appFields.next();
		}
		return updatedFields;
	}

	/**
	 * Determines if the searchable flag was changed in the application setting.
	 * Returns true if searchable is "1" and the previously saved setting of a
	 * field was "0" or vice versa.
	 * 
	 * @param binder
	 * 			input from IPM Server request
	 * @param appFields
	 * 			current application fields
	 * @param searchable
	 * 			"1" if application is searchable. otherwise "0"
	 * @return true if current settings of IpmFieldSearchable differs from previous.
	 * @throws DataException
	 * @throws ServiceException
	 */
	static boolean determineIfSearchChanged(final DataBinder binder,
			final DataResultSet appFields, String searchable) throws DataException, ServiceException {
		
		// An empty field set always counts as unchanged.
		if (!appFields.isEmpty()) {
			// get the previous settings of the application fields
			String internalAppId = binder.get(Config.systemFieldAppId());
			ApplicationData appData = ImagingData.getApplicationData(internalAppId);
			DataResultSet existingAppFields = appData.getFields();
			if (existingAppFields == null) {
				return false;
			}
			int nameIndex = ResultSetUtils.getIndexMustExist(existingAppFields, "IpmAppMetaFieldName");
			int searchableIndex = ResultSetUtils.getIndexMustExist(existingAppFields, "IpmFieldSearchable");
			
			// Compares as booleans, so a request "1" against a saved "0" counts as a change; null
			// or unparseable text counts as false.
			boolean bSearchable = StringUtils.convertToBool(searchable, false);
			appFields.first();
			while (appFields.isRowPresent())
			{
				String ucmName = appFields.getCurrentRowMap().get("IpmAppMetaFieldName");
				// Fields missing from the saved data, such as those added in this request, are
				// skipped.
				Vector row = existingAppFields.findRow(nameIndex, ucmName);

				String isSearchable = row != null ? (String) row.get(searchableIndex) : null;
				if (row != null && bSearchable!=StringUtils.convertToBool(isSearchable, false))
				{
					IpmRepositoryUtils.traceVerbose("Searchable has changed value.");
					// Returns at the first difference; one field with a different saved value is
					// enough to report a change.
					return true;
				}
				appFields.next();
			}
		}
		IpmRepositoryUtils.traceVerbose("Searchable has not changed value.");
		return false;
	}

	private static FieldDefinition findFieldDefinition(List<FieldDefinition> fieldDefs, long fieldId)
	{
		// Scans the list linearly and returns null when no definition has the id.
		FieldDefinition theField = null;
		// find field definition based on application field id
		for (FieldDefinition field : fieldDefs)
		{
			if (field.getId() == fieldId)
			{
				theField = field;
				break;
			}
		}
		return theField;
	}

	@SuppressWarnings("boxing")
	private static boolean addFields(Service service, final DataBinder binder, DataResultSet appFields,
			List<FieldDefinition> fieldDefs, String appSearchable, String appFieldPrefix, Integer ucmFieldIdMax, Integer offset)
			throws DataException, ServiceException
	{
		// Creates a metadata field for each AddFields row and returns true whenever that result
		// set has at least one row.
		DataResultSet addedFields = (DataResultSet) binder.getResultSet("AddFields");
		if ((addedFields != null) && (addedFields.getNumRows() > 0))
		{
			IpmRepositoryUtils.traceVerbose("adding fields");
			// determine if the document info table is indexed with Oracle Text
			boolean checkIndexed = IpmRepositoryUtils.isOracleTextSearch(service);
            // Starts at 1 so that the first new number and order lie one past the prepared
            // maximums.
            int fieldCounter = 1;
			addedFields.first();
			// process all added fields
			while (addedFields.isRowPresent())
			{
				String ipmFieldName = ResultSetUtils.getValue(addedFields, "IpmAppFieldName");
				FieldDefinition theField = null;
				// find field definition that matches field name
				for (FieldDefinition field : fieldDefs)
				{
					// Matches the definition by name, ignoring case, and the first match wins.
					if (field.getName().equalsIgnoreCase(ipmFieldName))
					{
						theField = field;
						break;
					}
				}
				// With an order start of 530 and a maximum number of 12, the first added field
				// becomes prefix13 with order 531 and the second becomes prefix14 with order 532.
				int fieldOffset = fieldCounter + offset.intValue();
				int fieldNum = ucmFieldIdMax.intValue() + fieldCounter;
				String ucmFieldName = appFieldPrefix + fieldNum;

				Map<String, String> fieldMetadata = createFieldMetadataMap(theField, ucmFieldName, fieldOffset, appSearchable, checkIndexed);
				// Sends ADD_METADEF at once for each field; the rows enter IpmAppFields with
				// status a.
				addOrUpdateMetaDataWithService(service.getWorkspace(), fieldMetadata, true);
				Vector<String> row = createNewFieldMetadataVector(theField, ucmFieldName, fieldOffset,
						appSearchable, checkIndexed);
				appFields.addRow(row);

				fieldCounter++;
				addedFields.next();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This method may be used to add a new meta data field
	 * The calling method should check for errors and may need to updateMetaTable
	 * @param ws
	 * @param row
	 * @param isNew true means add meta data, false means update meta data
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void addOrUpdateMetaDataWithService(Workspace ws, Map<String, String> row, boolean isNew) throws ServiceException, DataException
	{
		// Chooses ADD_METADEF or EDIT_METADEF from isNew and copies the twelve map entries into
		// request parameters; a missing component name is sent as "".
		DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
		binder.putLocal("IdcService", isNew? "ADD_METADEF" : "EDIT_METADEF");
		binder.putLocal(NAME, row.get(NAME));
		binder.putLocal(CAPTION, row.get(CAPTION));
		binder.putLocal(TYPE, row.get(TYPE));
		binder.putLocal(REQUIRED, row.get(REQUIRED));
		binder.putLocal(ENABLED, row.get(ENABLED));
		binder.putLocal(SEARCHABLE, row.get(SEARCHABLE));
		binder.putLocal(OPTION_LIST, row.get(OPTION_LIST));
		binder.putLocal(DEFAULT_VALUE, row.get(DEFAULT_VALUE));
		binder.putLocal(OPTION_LIST_KEY, row.get(OPTION_LIST_KEY));
		binder.putLocal(OPTION_LIST_TYPE, row.get(OPTION_LIST_TYPE));
		binder.putLocal(SCALE, row.get(SCALE));
		binder.putLocal(ORDER, row.get(ORDER));
		if (row.containsKey(COMPONENT_NAME))
		{
			binder.putLocal(COMPONENT_NAME, row.get(COMPONENT_NAME));
		}
		else
		{
			binder.putLocal(COMPONENT_NAME, "");
		}
		// Runs under the configured admin role user, not the caller's identity.
		IpmRepositoryUtils.executeService(binder,
											ws,
											Config.adminRoleUser(),
											false);
	}
	
	/**
	 * This method may be used to update the meta table
	 * @param ws
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void updateMetaTable(Workspace ws) throws DataException, ServiceException
	{
		updateMetaTable(ws, null);
	}
	
	/**
	 * This method may be used to update the meta table
	 * @param ws
	 * @param fieldsToDelete String list served as input for UPDATE_META_TABLE
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void updateMetaTable(Workspace ws, String fieldsToDelete) throws DataException, ServiceException
	{
		// once all fields are processed, update meta table
		DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
		binder.putLocal("IdcService", "UPDATE_META_TABLE");
		binder.putLocal("isBounceOnChange", "0");
		// Sends MetaFieldsToDelete only for a non-empty list, so null and "" give the same
		// request.
		if (fieldsToDelete != null && fieldsToDelete.length() > 0)
		{
			binder.putLocal("MetaFieldsToDelete", fieldsToDelete);
		}
		IpmRepositoryUtils.executeService(binder,
											ws,
											Config.adminRoleUser(),
											false);
	}
	
	/**
	 * This method will update the indexes for the fields in DocMeta table.
	 * 
	 * IpmFieldIndexed determines the index of a field.
	 * If this flag is not enabled, an existing field with an index should have
	 * index removed.
	 * If the flag is enabled, a field that does not have an index should have
	 * an index created.
	 * 
	 * @throws DataException 
	 */
	static void updateMetaTableIndexes(Workspace workspace, DataResultSet appFields) throws DataException
	{
		final String tableName = "DocMeta";
		// This map is read before any index changes; updateIndexInformation reads it again
		// afterwards.
		Map<String, String> indexes = getDocMetaIndexNames(workspace);
		// loop through the fields in application
		int nameIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmAppMetaFieldName");
		int isIndexedIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldIndexed");
		int fieldTypeIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmAppMetaFieldType");
		appFields.first();
		while (appFields.isRowPresent())
		{
			String dName = appFields.getStringValue(nameIndex);
			String upperName = dName.toUpperCase(Locale.US);
			// Reads IpmFieldIndexed as a boolean, treating null or unparseable text as false.
			boolean isIndexed = StringUtils.convertToBool(appFields.getStringValue(isIndexedIndex), false);
			String indexName = null;
			for (String key : indexes.keySet())
			{
				if (isIpmIndex(upperName, key))
				{
					indexName = indexes.get(key);
					break;
				}
			}
			IpmRepositoryUtils.trace("isIndexed=" +  isIndexed + " indexName=" + indexName);
			
			// Of the four combinations, only an indexed field with no index gets one and only an
			// unindexed field with an index loses it; the other two are left as they are.
			if (isIndexed && indexName == null)
			{
				// add index for the field if the indexed flag is true and the index does not exist
				IpmRepositoryUtils.trace("adding index for " + dName);
				String fieldType = appFields.getStringValue(fieldTypeIndex);
				addIndex(workspace, tableName, dName, fieldType);
			}
			else if (!isIndexed && indexName != null)
			{
				// remove index if the indexed flag is false and the index is present
				deleteIndex(workspace, indexName, dName);
			}
			appFields.next();
		}
		
		// Stores the resulting index names only after all adds and drops have finished.
		updateIndexInformation(workspace, appFields);
	}

	private static void addIndex(Workspace workspace, final String tableName, String dName, String fieldType)
			throws DataException
	{
		// Builds an UPPER function index only for text types and only when the config asks for
		// case-insensitive indexes; every other field gets a plain single-column index.
		if (Config.createCaseInsensitiveIndex() && isTextField(fieldType))
		{
			createCaseInsensitiveIndex(workspace, dName, tableName);
		}
		else
		{
			workspace.addIndex(tableName, new String[] { dName });
		}
	}

	private static void updateIndexInformation(Workspace workspace, DataResultSet appFields)
			throws DataException
	{
		int nameIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmAppMetaFieldName");
		int isIndexedIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldIndexed");
		// Marks the result against the database's index list as it stands after the changes.
		int indexNameIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldIndexName");
		// loop through the fields in application
		Map<String, String> indexes = getDocMetaIndexNames(workspace);
		appFields.first();
		while (appFields.isRowPresent())
		{
			String dName = appFields.getStringValue(nameIndex);
			String upperName = dName.toUpperCase(Locale.US);
			// store the matching index name in Ipm app fields
			for (String key : indexes.keySet())
			{
				if (isIpmIndex(upperName, key))
				{
					String indexName = indexes.get(key);
					// Any field that now has an index is flagged "1" with that index's name,
					// whatever its flag was; fields without an index keep their flag and an empty
					// name.
					appFields.setCurrentValue(isIndexedIndex, IS_SEARCHABLE);
					appFields.setCurrentValue(indexNameIndex, indexName);
					break;
				}
			}
			appFields.next(); 
		}
	}

	/**
	 * Returns a map of indexed column names to index names for single column
	 * indexes on the DocMeta table.
	 * 
	 * @param workspace
	 * @throws DataException
	 */
	private static Map<String, String> getDocMetaIndexNames(Workspace workspace) throws DataException
	{
		IpmRepositoryUtils.trace("Getting indexes on DocMeta table.");
		final Date start = new Date();

		// Times the index listing and writes the duration to the trace.
		DatabaseIndexInfo[] indexes = workspace.getIndexList("DocMeta");
		
		final Date end = new Date();
		final long elapsedTime = end.getTime() - start.getTime();
		IpmRepositoryUtils.trace("Done getting indexes on DocMeta table. Elapsed time: " + elapsedTime + " ms");
		
		// create a map keyed by indexed column name, with values being index name
		Map<String,String> currentIndexes = new HashMap<String,String>();
		for (DatabaseIndexInfo index : indexes)
		{
			// get the indexed field name
			ArrayList columns = index.m_columns;
			// Keeps only single-column indexes; when two indexes cover the same column, the later
			// one in the list replaces the earlier in the map.
			if(columns.size() == 1)
			{
				currentIndexes.put((String) columns.get(0), index.m_name);
			}
		}
		return currentIndexes;
	}
	
	/**
	 * Returns a map of indexes on the given table.
	 * 
	 * @param workspace
	 * @param tableName
	 * @throws DataException
	 */
	public static Map<String, List<String>> getIndexes(Workspace workspace, String tableName) throws DataException
	{
		// get all the indexes on the given table
		DatabaseIndexInfo[] indexes = workspace.getIndexList(tableName);
		
		// map index name to list of columns
		Map<String,List<String>> currentIndexes = new HashMap<String,List<String>>();
		// Unlike getDocMetaIndexNames, keeps every index, multi-column ones included, keyed by
		// index name.
		for (DatabaseIndexInfo index : indexes)
		{
			List<String> columns = new ArrayList<String>();
			for (Object column : index.m_columns)
			{
				columns.add((String) column);
			}
			currentIndexes.put(index.m_name, columns);
		}
		return currentIndexes;
	}
	
	private static void createCaseInsensitiveIndex(Workspace workspace, String dName, String tableName)
	{
		// The DocMeta_CI_ prefix is what hasCaseInsensitiveIndex later recognises.
		String indexName = "DocMeta_CI_" + dName;
		// shorten the index name if the database requires short index names
		if (workspace.getManagerObject() instanceof JdbcManager)
		{
			JdbcManager manager = (JdbcManager) workspace.getManagerObject();
			if (manager.useShortIndexName())
			{
				// Shortens the name to ShortIndexNameLen, 30 when unset, only when the JDBC
				// manager asks for short index names.
				int length = manager.getConfig().getValueAsInt("ShortIndexNameLen", 30);
				indexName = WorkspaceUtils.getShortIndexName(indexName, length);
			}
		}

		StringBuilder sb = new StringBuilder();
		// Produces, for example, CREATE INDEX DocMeta_CI_xIPM_APP_7_3 ON DocMeta
		// (UPPER(xIPM_APP_7_3)).
		sb.append("CREATE INDEX ")
		.append(indexName)
		.append(" ON ")
		.append(tableName)
		.append(" (UPPER(")
		.append(dName)
		.append("))");

		try
		{
			workspace.executeSQL(sb.toString());
		}
		catch (DataException e)
		{
			// A failure is only traced; updateIndexInformation then finds no index and records
			// none for the field.
			Report.trace("ipmrepos", "Error creating case-insensitive index.", e);
		}
	}
	
	private static void deleteIndex(Workspace workspace, String indexName, String dName)
	{
		IpmRepositoryUtils.trace(" dropping index " + indexName + " for field " + dName);
		StringBuilder sb = new StringBuilder("DROP INDEX ");
		sb.append(indexName);
		// SQL Server's DROP INDEX needs the table name, so " ON DocMeta" is added only for that
		// database.
		if (workspace.getManagerObject() instanceof JdbcManager)
		{
			JdbcManager manager = (JdbcManager) workspace.getManagerObject();
			if (manager.isSqlServer())
			{
				sb.append(" ON DocMeta");
			}
		}
		try
		{
			workspace.executeSQL(sb.toString());
		}
		catch (DataException e)
		{
			// A failed drop is only traced, so the index can remain and updateIndexInformation
			// will still record it.
			Report.trace("systemdatabase", "Unable to drop index " + indexName, e);
		}
	}

	/**
	 * Counts the definitions whose type is not TEXT; a null list gives 0.
	 */
	static long getNonTextFieldCount(List<FieldDefinition> appFields)
	{
		long nonTextCount = 0;
		if (appFields != null)
		{
			for (FieldDefinition fieldDef : appFields)
			{
				if (isIndexedNonTextField(fieldDef))
				{
					nonTextCount++;
				}
			}
		}
		return nonTextCount;
	}
	
	/**
	 * Returns true if the field definition is NOT of type text. Otherwise the
	 * field is considered to be indexed with Oracle Text
	 * 
	 * @param fieldDef
	 * @return true if the field be indexed traditionally
	 */
	static boolean isIndexedNonTextField(FieldDefinition fieldDef)
	{
		return !fieldDef.getType().equals(FieldType.TEXT);
	}
	
	static String determineAppSearchableFlag(Application app, ExecutionContext context)
	{
		// Starts as "1", and only an active full-text search check combined with full-text search
		// turned off in the application turns it to "0".
		String searchable = "1";
		// Database.Metadata index will always be searchable.
		// if using Oracle Text, flag based on the application's full text search option
		boolean checkIndexed = IpmRepositoryUtils.isOracleTextSearch(context);
		if (checkIndexed)
		{
			if (!app.getProperties().isFullTextSearch())
			{
				searchable = "0";
			}
		}
		return searchable;
	}

	/**
	 * This method is used to determine if the given field is searchable. Text
	 * fields are always searchable; other fields use the application setting.
	 * 
	 * @param theField
	 * @param appSearchable
	 * @param checkIndexedFlag
	 */
	private static String determineFieldSearchableFlag(FieldDefinition theField, String appSearchable, boolean checkIndexedFlag)
	{
		String fieldSearchable = appSearchable;
		// With an application flag of "0", TEXT fields still get "1" and other types get "0"; any
		// other application value is passed through unchanged.
		if (IS_NOT_SEARCHABLE.equals(appSearchable))
		{
			if (FieldType.TEXT.equals(theField.getType()))
			{
				fieldSearchable = IS_SEARCHABLE;
			}
		}
		return fieldSearchable;
	}

	static String getApplicationFieldPrefix(String applicationId)
	{
		// Application id "7" gives the prefix "xIPM_APP_7_".
		return "xIPM_APP_" + applicationId + "_";
	}

	/**
	 * Returns the names of the meta data fields that belong to the application
	 * 
	 * @param appId
	 *            internal application id
	 * @return
	 * @throws DataException 
	 */
	static List<String> getApplicationFieldNames(String appId) throws DataException
	{
		List<String> fieldNames = new ArrayList<String>();
		// A null or empty id returns an empty list without loading any definitions.
		if (appId != null && appId.length() > 0)
		{
			DataResultSet docMetaDefs = MetaDataUtils.getDocumentMetadataDefinitions();
			int fieldNameIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, NAME);
			String fieldPrefix = getApplicationFieldPrefix(appId);
			docMetaDefs.first();
			while (docMetaDefs.isRowPresent())
			{
				String fieldName = docMetaDefs.getStringValue(fieldNameIndex);
				// Matches the prefix case-sensitively.
				if (fieldName.startsWith(fieldPrefix))
				{
					fieldNames.add(fieldName);
				}
				docMetaDefs.next();
			}
		}
		return fieldNames;
	}

	/**
	 * Compares field information given in the map with existing field to determine if the field
	 * needs to be updated using an UCM Service.
	 * 
	 * @param row
	 *            constructed using createFieldMetadataMap()
	 * @param metadefs
	 *            existing data result set return from
	 *            MetaDataUtils.getDocumentMetadataDefinitions()
	 * @param checkAllData
	 *            true if row contains all data, else false.
	 * @return True if the new properties are different, else false
	 * @throws DataException 
	 */
	static boolean fieldNeedsUpdate(Map<String, String> row, final DataResultSet metadefs,
								boolean checkAllData) throws DataException
	{
		// These columns are always compared as exact strings against the existing definition.
		List<String> columnsToCheck = new ArrayList<String>();
		
		// add all columns to check
		columnsToCheck.add(TYPE);
		columnsToCheck.add(REQUIRED);
		columnsToCheck.add(ENABLED);
		columnsToCheck.add(SEARCHABLE);
		columnsToCheck.add(OPTION_LIST);
		columnsToCheck.add(DEFAULT_VALUE);
		columnsToCheck.add(OPTION_LIST_KEY);
		columnsToCheck.add(OPTION_LIST_TYPE);

		List<String> columnsToPreserve = new ArrayList<String>();
		// With checkAllData false, caption and order are not compared but copied from the existing
		// definition whenever an update is needed.
		if (checkAllData)
		{
			columnsToCheck.add(CAPTION);
			columnsToCheck.add(ORDER);
		}
		else
		{
			columnsToPreserve.add(CAPTION);
			columnsToPreserve.add(ORDER);
		}
		
		try {
			// Uses the lookup's exception as a presence test: the scale is compared only if the
			// definitions have a dDecimalScale column.
			ResultSetUtils.getIndexMustExist(metadefs, "dDecimalScale");
			columnsToCheck.add(SCALE);
		} catch (DataException e) {
			// column is not present, so it is not checked
		}
		

		boolean fieldNeedsUpdate = false;
		// search for existing field
		int nameIndex = ResultSetUtils.getIndexMustExist(metadefs, "dName");
		// A field not yet defined returns false, so no edit is requested for it.
		Vector metafield = metadefs.findRow(nameIndex, row.get(NAME));
		if (metafield != null)
		{
			// field exists, check for updates
			for (String column : columnsToCheck)
			{
				int index = ResultSetUtils.getIndexMustExist(metadefs, column);
				if (!row.get(column).equals(metafield.get(index)))
				{
					fieldNeedsUpdate = true;
					break;
				}
			}

			// values that haven't changed need to be kept the same
			if (fieldNeedsUpdate)
			{
				// Writes into the caller's map, so a following EDIT_METADEF keeps the stored
				// caption and order.
				for (String column : columnsToPreserve)
				{
					int index = ResultSetUtils.getIndexMustExist(metadefs, column);
					row.put(column, (String) metafield.get(index));
				}
			}
			IpmRepositoryUtils.traceVerbose(fieldNeedsUpdate ? " field needs to be updated."
					: " field is current.");
	        				return fieldNeedsUpdate;
		}
		IpmRepositoryUtils.traceVerbose(" field not found.");
		return fieldNeedsUpdate;
	}

	private static void updateCaseInsensitiveSearch(Workspace ws, DataResultSet appFields)
			throws DataException
	{
		IpmRepositoryUtils.trace("Updating case-insensitive options.");
		// One binder first fetches the advanced search options and is then reused to send them
		// back, so the edited SearchFieldOptions set goes out with the update.
		final DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
		if(Config.createCaseInsensitiveIndex())
		{
			// The search engine name is set only when case-insensitive indexes are configured;
			// otherwise the service's own default applies.
			binder.putLocal("SearchEngineName", "DATABASE.METADATA");
		}
		binder.putLocal("IdcService", "GET_ADVANCED_SEARCH_OPTIONS");
		try
		{
			IpmRepositoryUtils.executeService(binder, ws,
				Config.adminRoleUser(), false);
		}
		catch (Exception e)
		{
			Report.trace("ipmrepos", "Error getting advanced search options.", e);
			// If the options cannot be fetched, nothing is edited or sent.
			return;
		}
		
		// Holds options for every field; only rows whose name is in appFields are changed, and all
		// the others are sent back as they came.
		DataResultSet sfo = (DataResultSet) binder.getResultSet("SearchFieldOptions");
		int fieldNameIndex = ResultSetUtils.getIndexMustExist(sfo, "fieldName");
		int advOptionsIndex = ResultSetUtils.getIndexMustExist(sfo, "advOptions");
		int nameIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmAppMetaFieldName");
		int isIndexedIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldIndexed");
		int fieldTypeIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmAppMetaFieldType");
		int indexNameIndex = ResultSetUtils.getIndexMustExist(appFields, "IpmFieldIndexName");
		sfo.first();
		while (sfo.isRowPresent())
		{
			String fieldName = sfo.getStringValue(fieldNameIndex);
			Vector appFieldData = appFields.findRow(nameIndex, fieldName);
			if (appFieldData != null)
			{
				boolean isIndexed = StringUtils.convertToBool((String) appFieldData.get(isIndexedIndex), false);
				String fieldType = (String) appFieldData.get(fieldTypeIndex);
				String indexName = (String) appFieldData.get(indexNameIndex);
				
				// options are stored as name/value pairs in an array of strings for easy update
				String options = sfo.getStringValue(advOptionsIndex);
				// The options are a flat name/value array, such as [isCaseInsensitive, 0, other,
				// x], which is why the loop below steps by two.
				String[] optionsArray = StringUtils.makeStringArrayFromSequence(options);
				
				boolean optionUpdated = false;

				// Gives "1" only when the config is on, the field is indexed, its type is text and
				// its index name starts with DOCMETA_CI_; otherwise "0".
				String caseInsensitiveSetting =
					((Config.createCaseInsensitiveIndex() && isIndexed && isTextField(fieldType)) &&
					 hasCaseInsensitiveIndex(indexName)) ? "1" : "0";
				for (int i=0; i<optionsArray.length; i+=2)
				{
					if (optionsArray[i].equals("isCaseInsensitive"))
					{
						IpmRepositoryUtils.traceVerbose("case-insensitive settings: "
								+ fieldName + ":updating existing to " + caseInsensitiveSetting);
						// Overwrites the value that follows the name, so an existing option keeps
						// its place in the sequence.
						optionsArray[i+1] = caseInsensitiveSetting;
						optionUpdated = true;
						break;
					}
				}

				if (!optionUpdated)
				{
					// add new option into the advanced search option field
					IpmRepositoryUtils.traceVerbose("case-insensitive settings: "
							+ fieldName + ":adding new " + caseInsensitiveSetting);
					List<String> newOption = new ArrayList<String>(2);
					newOption.add("isCaseInsensitive");
					newOption.add(caseInsensitiveSetting);
					// Appends the pair when the option was missing, so every matched field ends
					// with an explicit setting.
					optionsArray = StringUtils.convertAndAppendListToArray(optionsArray, newOption);
				}
				
				options = StringUtils.createStringFromArray(optionsArray);
				IpmRepositoryUtils.traceVerbose("case-insensitive settings: "
						+ fieldName + ":" + options);
				sfo.setCurrentValue(advOptionsIndex, options);
			}
			sfo.next();
		}
		
		// update case-insensitive search options
		try
		{
			// Sets the engine name again under the same condition as for the fetch, so both calls
			// address the same engine.
			if (Config.createCaseInsensitiveIndex())
			{
				binder.putLocal("SearchEngineName", "DATABASE.METADATA");
			}
			binder.putLocal("IdcService", "UPDATE_ADVANCED_SEARCH_OPTIONS");
			IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
			IpmRepositoryUtils.trace("Case-insensitive options have been updated.");
		}
		catch (Exception e)
		{
			Report.trace("ipmrepos", "Error updating advanced search options.", e);
		}
	}

	static boolean isTextField(String fieldType)
	{
		// Treats Text, BigText and Memo as text types, ignoring case.
		if ("Text".equalsIgnoreCase(fieldType) || "BigText".equalsIgnoreCase(fieldType) || "Memo".equalsIgnoreCase(fieldType))
		{
			return true;
		}
		return false;
	}

	private static boolean hasCaseInsensitiveIndex(String indexName)
	{
		// Recognises index names created by createCaseInsensitiveIndex, ignoring case.
		if (indexName.toUpperCase(Locale.US).startsWith("DOCMETA_CI_"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the field type of the field in the document meta data definitions
	 * @param ucmColName
	 * @return
	 * @throws DataException 
	 */
	private static String getFieldType(String ucmColName) throws DataException
	{
		// Loads the definitions on every call, so updateFieldType reads them once per field.
		DataResultSet docMetaDefs = MetaDataUtils.getDocumentMetadataDefinitions();
		int fieldNameIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, NAME);
		int fieldTypeIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, TYPE);
		Vector row = docMetaDefs.findRow(fieldNameIndex, ucmColName);
		if (row == null)
		{
			// A column missing from the definitions stops the caller with DataException rather
			// than returning a null type.
			throw new DataException("Unable to find meta data field " + ucmColName +
					" in UCM. This implies that IPM and UCM databases are out of sync. Please confirm if anyone has manually deleted IPM fields from UCM.");
		}
		return (String) row.get(fieldTypeIndex);
	}
	
	/**
	 * Update the IpmAppFields with the field type
	 * @param fields
	 * @throws DataException
	 */
	static void updateFieldType(DataResultSet fields) throws DataException
	{
		final String ucmFieldName = "IpmAppMetaFieldName";
		final String fieldTypeName = "IpmAppMetaFieldType";

		// A temporary two-column set maps each column name to its type, ready to merge into
		// fields.
		DataResultSet fieldTypes = new DataResultSet(new String[] {ucmFieldName, fieldTypeName});
		
		fields.first();
		while (fields.isRowPresent())
		{
			String ucmColName = ResultSetUtils.getValue(fields, ucmFieldName);
			String ucmFieldType = getFieldType(ucmColName);

			// add fieldType to temporary data result set for merger
			Vector row = new Vector<String>(2);
			row.add(ucmColName);
			row.add(ucmFieldType);
			fieldTypes.addRow(row);
			fields.next();
		}
		
		// update fields with field types
		int flags = 22;
		// Merges on IpmAppMetaFieldName so that each row of fields receives the looked-up type;
		// the flags value is passed through unchanged.
		fields.mergeWithFlags(ucmFieldName, fieldTypes, flags, 0);
	}

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 175594 $";
	}
}
