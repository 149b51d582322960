/*
 * Loads, stores and reshapes folder metadata defaults, held as rows of fFieldName, fFieldType and
 * fFieldValue keyed by a folder GUID. getFolderMetadata reads rows through QfldFolderMeta and
 * turns stored date values into a display format. editFolderMetadata goes the other way: it puts
 * dates into one fixed storage pattern, range-checks integers and batches update or insert
 * queries. Field definitions come from getMetadataFieldInfo, which records each field's source
 * table as a "dDocMetaSet" option that later fills fTableName. The static
 * BaseFolders.m_foldersMetaDefaultsFieldInfosMap must be filled before editFolderMetadata runs,
 * and constructFolderMetaQueryBinderUsingSource fills it on first use.
 */
package zendatra.folders;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.FieldInfoUtils;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Only static helpers; the shared state they read or write lives in BaseFolders and
 * LocaleResources.
 */
public class FoldersMetadataUtils
{

/**
 * Given the Guid of a folder, retrieve all the metadata values of this folder from the database.
 * @param folderGUID GUID of the folder whose metadata we want to retrieve
 * @param workspace workspace to use for querying the database
 * @param service service object to use
 * @return DataResultSet with metadata values of the specified folder
 * @throws DataException if a problem occurs while retrieving folder metadata
 */
public static DataResultSet getFolderMetadata(String folderGUID, Workspace workspace, Service service) throws DataException
{
	// Arguments are bound by name, so QfldFolderMeta receives the folder GUID as fFolderGUID.
	Map queryArguments = new HashMap();
	queryArguments.put("fFolderGUID", folderGUID);

	ResultSet metaResultset = workspace.createResultSet("QfldFolderMeta", new MapParameters(queryArguments));

	DataResultSet metadataResultset = new DataResultSet();
	// The rows are held in a DataResultSet so that date values can be rewritten below through
	// getCurrentRowValues and the cursor can be rewound for the caller.
	metadataResultset.copy(metaResultset);

	// Fix the 2-digit-year to 4-digit problem
	if(!metadataResultset.isEmpty())
	{
		// Each row describes one field, and only rows whose fFieldType is "date" are changed.
		metadataResultset.first();
		while(metadataResultset.isRowPresent())
		{
			String fieldType = metadataResultset.getStringValueByName("fFieldType");

			if(fieldType.equalsIgnoreCase("date"))
			{
				String fieldValue = metadataResultset.getStringValueByName("fFieldValue");

				if(fieldValue != null && fieldValue.trim().length() > 0)
				{
					// If parsing or formatting throws, the row keeps its stored value, because the
					// write-back is inside this try.
					try
					{
						// Stored dates use this fixed pattern, which editFolderMetadata also
						// writes. With yyyy, SimpleDateFormat takes the year digits literally, so
						// a value such as "05-Mar-24 ..." parses as year 24.
						DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH.mm.ss.SS a");
						Date date = dateFormat.parse(fieldValue);		// read year with 4 digits
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						int year = calendar.get(Calendar.YEAR);

						// A year below 100 means the stored value had two digits. The value is
						// re-parsed with yy, which places the year within the usual
						// SimpleDateFormat window around the current date, so 24 becomes a 20xx
						// year.
						if(year < 100)		//year has only 2 digits
						{
							DateFormat shortDateFormat = new SimpleDateFormat("dd-MMM-yy HH.mm.ss.SS a");
							date = shortDateFormat.parse(fieldValue);		//read year with only 2 digits
						}

						// The condition picks the output form. Normally the value is formatted for
						// display; when the condition is set, the raw storage pattern is kept so
						// the value can be parsed again unchanged.
						boolean skipInheritDefaults = service.isConditionVarTrue("SkipInheritMetaDefaultsFromParent");

						if (!skipInheritDefaults)
						{
							// use the user's date format if one is cached, otherwise the system date format
							IdcDateFormat idcDateFormat = LocaleResources.m_systemDateFormat;

							// A cached user format replaces the system format only when it really
							// is an IdcDateFormat. Any other cached object is ignored.
							Object userDateFormat = service.getCachedObject("UserDateFormat");
							if (userDateFormat != null && userDateFormat instanceof IdcDateFormat)
							{
								idcDateFormat = (IdcDateFormat)userDateFormat;
							}

							fieldValue = idcDateFormat.format(date);
						} else
						{
							// in inheritance of defaults we use the dateFormat without wrappers
							fieldValue = dateFormat.format(date);
						}

						// The converted value goes into the current row's vector at the index of
						// the fFieldValue column.
						Vector v = metadataResultset.getCurrentRowValues();
						v.setElementAt(fieldValue, metadataResultset.getFieldInfoIndex("fFieldValue"));
					} catch(Exception e)
					{
					}
				}
			}
			metadataResultset.next();
		}
		// Rewinds so callers can read from the first row without calling first() themselves. An
		// empty result is returned unchanged.
		metadataResultset.first();
	}
	return metadataResultset;
}

/**
 * Converts a DataResultSet of folder metadata to a Map
 * @param folderMetadataDefaults DataResultSet whose current row includes one metadata value (fFieldName, fFieldValue, fFieldType ...)
 * @return Map with field name as key and field value as value
 */
public static Map convertFolderMetadataToMap(DataResultSet folderMetadataDefaults)
{
	// A repeated field name keeps the value of its last row, and a null name becomes a null key,
	// which HashMap allows.
	Map<String,String> defaultsMap = new HashMap<String,String>();

	// Rewinds before reading and leaves the cursor past the last row, so callers must call first()
	// again to reuse the set.
	folderMetadataDefaults.first();
	while(folderMetadataDefaults.isRowPresent())
	{
		String fieldName = folderMetadataDefaults.getStringValueByName("fFieldName");
		String fieldValue = folderMetadataDefaults.getStringValueByName("fFieldValue");

		defaultsMap.put(fieldName, fieldValue);
		folderMetadataDefaults.next();
	}
	return defaultsMap;
}

/**
 * Edit a given folder metadata defaults by updating or adding the metadata info related to 
 * the given folder item.
 * @param framework BaseFolders object
 * @param item Folder item whose metadata defaults we want to edit
 * @param service service object
 * @throws DataException if a problem occurs during querying the database
 * @throws ServiceException 
 */
public static void editFolderMetadata(BaseFolders framework, FolderItem item, Service service) throws DataException, ServiceException
{
	// Leaf items carry no folder metadata defaults, so nothing is written for them or for a null
	// item.
	if(item == null || item.m_isLeaf)
	{
		return;
	}
	Workspace workspace = framework.m_ws;

	// The item's existing defaults decide below whether each field is updated or inserted.
	Map<String,String> itemMetadataDefaults = item.getMetadataDefaults();

	// Call the update or insert query as appropriate
	if(BaseFolders.m_foldersMetaDefaultsFieldInfosMap != null
				&& BaseFolders.m_foldersMetaDefaultsFieldInfosMap.size() > 0)
	{
		// Walks every known default field, not only those on the item, so
		// m_foldersMetaDefaultsFieldInfosMap must already be filled; if it is null or empty,
		// nothing is written.
		Iterator metadataIterator = BaseFolders.m_foldersMetaDefaultsFieldInfosMap.keySet().iterator();
		while(metadataIterator.hasNext())
		{
			String fFieldName = (String)metadataIterator.next();
			String fFieldValue = item.get(fFieldName);
			// A null value means the item does not supply that field and it is skipped. An empty
			// string is still written, so a field can be cleared.
			if(fFieldValue == null)
			{
				continue;
			}

			FieldInfo fieldInfo = BaseFolders.m_foldersMetaDefaultsFieldInfosMap.get(fFieldName);
			String fFieldType = fieldInfo.getTypeName();

			// The date is parsed with the service's locale rules and then stored in the fixed
			// pattern that getFolderMetadata reads back. Storage therefore does not depend on the
			// user's date format.
			if(fFieldType.equalsIgnoreCase("date") && fFieldValue.trim().length() > 0)
			{
				try
				{
					Date dateVal = LocaleResources.parseDate(fFieldValue, service);
					DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH.mm.ss.SS a");
					fFieldValue = dateFormat.format(dateVal);
				} catch(Exception e)
				{
					// A parse failure is reported through the service as apValueNotDate, naming
					// the field.
					String msg = LocaleUtils.encodeMessage("apValueNotDate", null, fFieldName);
					service.createServiceException(e, msg);
				}
			}
			// Empty integer values skip validation and are stored as empty.
			if(fFieldType.equalsIgnoreCase("int") && fFieldValue.trim().length() > 0)
			{
				long max = Long.MAX_VALUE;	// 9223372036854775807
				long min = Long.MIN_VALUE;	// -9223372036854775808

				try
				{
					// The environment settings MaxIntegerAllowed and MinIntegerAllowed narrow the
					// long range. A setting that does not parse is traced, and the default bound
					// is kept.
					String tmp = SharedObjects.getEnvironmentValue("MaxIntegerAllowed");
					if(tmp != null)
					{
						max = Long.parseLong(tmp);
					}
				} catch(NumberFormatException e)
				{
					Report.trace(null, "NumberFormatException while parsing MaxIntegerAllowed.", e);
				}
				try
				{
					String tmp = SharedObjects.getEnvironmentValue("MinIntegerAllowed");
					if(tmp != null)
					{
						min = Long.parseLong(tmp);
					}
				} catch(NumberFormatException e)
				{
					Report.trace(null, "NumberFormatException while parsing MinIntegerAllowed.", e);
				}

				// Starts at 0, so the range checks below compare 0 if the parse fails.
				long l = 0;
				try
				{
					// For example, "12abc" is reported as apValueNotIntegerForField. With
					// MaxIntegerAllowed set to 2147483647, the value "9999999999" reaches the
					// check below and is reported as apValueTooBig.
					l = Long.parseLong(fFieldValue);
				} catch(NumberFormatException e)
				{
					String msg = LocaleUtils.encodeMessage("apValueNotIntegerForField", null, fFieldValue, fFieldName);
					service.createServiceException(null, msg);
				}

				if(l > max)
				{
					String msg = LocaleUtils.encodeMessage("apValueTooBig", null, fFieldValue, fFieldName);
					service.createServiceException(null, msg);
				} else if(l < min)
				{
					String msg = LocaleUtils.encodeMessage("apValueTooSmall", null, fFieldValue, fFieldName);
					service.createServiceException(null, msg);
				}
			}

			// fTableName comes from the field's dDocMetaSet option, or is empty when that option
			// is missing.
			String fTableName = getDocMetaSetForField(fieldInfo);
			DataBinder fieldBinder = new DataBinder();
			fieldBinder.putLocal("fFieldName", fFieldName);
			fieldBinder.putLocal("fFieldValue", fFieldValue);
			fieldBinder.putLocal("fFieldType", fFieldType);
			fieldBinder.putLocal("fTableName", fTableName);
			fieldBinder.putLocal("fFolderGUID", item.m_id);				//used in update and insert

			// The presence of the key, not its value, decides the query: a field the item already
			// has uses UfldFolderMeta, and a new one uses IfldFolderMeta.
			if(itemMetadataDefaults.containsKey(fFieldName))
			{
				workspace.addBatch("UfldFolderMeta", fieldBinder);
			} else
			{
				workspace.addBatch("IfldFolderMeta", fieldBinder);
			}
		}
		// All queued statements run together after the loop. If no field had a value, the batch is
		// empty.
		workspace.executeBatch();
	}
}

/**
 * Utility function which collects metadata field information from DocMetaDefinition table (shared objects)
 * and FldFolderMetaFields table (dynamic table resource) with FieldInfo for each field
 * @param framework BaseFolders object
 * @return Map whose key is metadata field name and value is FieldInfo for the respective field
 * @throws DataException 
 */
public static Map<String,FieldInfo> getMetadataFieldInfo(BaseFolders framework) throws DataException
{
	// DocMetaDefinition fields are added first.
	Map<String,FieldInfo> metadataFieldInfo = new HashMap<String,FieldInfo>();

	//process fields of DocMetaDefinition table
	MetaFieldData docMetaDef = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
	docMetaDef.first();
	while(docMetaDef.isRowPresent())
	{
		String fieldName = docMetaDef.getStringValueByName("dName");
		String fieldType = docMetaDef.getStringValueByName("dType");
		String dDocMetaSet = docMetaDef.getStringValueByName("dDocMetaSet");

		// The FieldInfo type comes from dType, and the source table is kept as the dDocMetaSet
		// option for setSourceTableNameForFields and getDocMetaSetForField.
		FieldInfo fieldInfo = MetaFieldUtils.createFieldInfo(fieldName, fieldType);
		//we need to save the source table(dDocMetaSet) in the FieldInfo object. Store it as a custom option
		FieldInfoUtils.setFieldOption(fieldInfo, "dDocMetaSet", dDocMetaSet);

		metadataFieldInfo.put(fieldName, fieldInfo);
		docMetaDef.next();
	}

	//process fields of FldFolderMetaFields table
	Table folderMetaFields = ResourceContainerUtils.getDynamicTableResource("FldFolderMetaFields");
	// The column index of fFieldName is looked up once and reused for every row.
	int[] indices = TableUtils.getIndexList(folderMetaFields, new String[] {
			"fFieldName"});

	//use this to get an existing FieldInfo object for this field name
	Map<String,FieldInfo> revisionFieldInfos = framework.getFieldInfosMap("Revisions,RevClasses");

	for(int rowNo = 0; rowNo < folderMetaFields.getNumRows(); rowNo++)
	{
		String fieldName = folderMetaFields.getString(rowNo, indices[0]);
		FieldInfo fieldInfo = revisionFieldInfos.get(fieldName);
		metadataFieldInfo.put(fieldName, fieldInfo);
	}
	return metadataFieldInfo;
}

/**
 * Returns the FieldInfo of the folder's metadata defaults fields
 * @param framework BaseFolders object
 * @return Map whose key is metadata default's field name and value is the FieldInfo for the respective field 
 *         (except for xLibraryGUID field)
 * @throws DataException
 */
public static Map<String,FieldInfo> getFldMetadataDefaultFieldInfo(BaseFolders framework) throws DataException
{
	// A new map is built on every call, so removing a key here does not affect any other caller's
	// map.
	Map<String,FieldInfo> fldMetadataDefaultFieldInfo = FoldersMetadataUtils.getMetadataFieldInfo(framework);

	//remove xLibraryGUID field from the fld folder's metadata defaults fields
	if(fldMetadataDefaultFieldInfo.get("xLibraryGUID") != null)
	{
		// xLibraryGUID is kept out of the folder defaults, so editFolderMetadata never writes it.
		fldMetadataDefaultFieldInfo.remove("xLibraryGUID");
	}
	return fldMetadataDefaultFieldInfo;
}

/**
 * Optimizes the metadata result set of metadata defaults, so that there is only one row per primary key value
 * with one column per metadata field
 * @param inputResultSet inputResultSet as we get it from the DB
 * @return flattened result set of DataResultSet type
 * @throws DataException 
 */
public static DataResultSet flattenResultset(DataResultSet inputResultSet, String primaryKey) throws DataException
{
	// sample result set
	/*
		PrimaryKey	|	fFieldName		|	fFieldType	|	fFieldValue
		-------------------------------------------------------------------
		folder GUID |	data_id		|	int			|	590
		folder GUID |	data_dob	|	date		|	12-Jan-1990
	 */

	DataResultSet flattenedResultset = new DataResultSet();

	// Empty input gives a result set with no columns and no rows.
	if(inputResultSet.isEmpty())
	{
		return flattenedResultset;
	}

	List<FieldInfo> relationalFieldInfos = new ArrayList<FieldInfo>();
	// The primary key becomes the first column, matching the first value added to each row below.
	FieldInfo primaryKeyInfo = new FieldInfo();
	primaryKeyInfo.m_name = primaryKey;
	relationalFieldInfos.add(primaryKeyInfo);
	flattenedResultset.mergeFieldsWithFlags(relationalFieldInfos, 2);

	String previousPrimaryValue = "";
	// Stays null until the first key is read; it collects one key's values until the key changes.
	IdcVector flattenedRow = null;
	//sort the inputResultset by primary key
	ResultSetUtils.sortResultSet(inputResultSet, new String[] {
			primaryKey, "fFieldName"
	});
	//iterate through each attribute row of an entity (based on entity's primary key)
	inputResultSet.first();
	while(inputResultSet.isRowPresent())
	{
		// Keys are compared without regard to case, so keys that differ only in case end up in one
		// row.
		String primaryValue = inputResultSet.getStringValueByName(primaryKey);
		//if not equal, move on to process the next data item
		if(!primaryValue.equalsIgnoreCase(previousPrimaryValue))
		{
			//add the previous data items's values
			if(flattenedRow != null)
			{
				// A finished row is added when the key changes. The last row is added after the
				// loop, because no key change follows it.
				flattenedResultset.addRow(flattenedRow);
			}
			//create a new row to store data values for this data item
			flattenedRow = new IdcVector();
			// Each new row starts with its key value, filling the first column.
			flattenedRow.add(primaryValue);
		}
		String fieldName = inputResultSet.getStringValueByName("fFieldName");
		String fieldType = inputResultSet.getStringValueByName("fFieldType");
		String fieldValue = inputResultSet.getStringValueByName("fFieldValue");

		FieldInfo fieldInfo = null;
		//check whether fieldInfo is already saved for this field name in the final optimized DataResultset
		if(!flattenedResultset.getFieldInfo(fieldName, fieldInfo))
		{
			List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
			// A column is added the first time a field name appears, so column order follows the
			// sorted field names. For example, rows (G1,data_id,int,590) and
			// (G1,data_dob,date,12-Jan-1990) give the columns key, data_dob, data_id and the row
			// G1, 12-Jan-1990, 590.
			fieldInfo = MetaFieldUtils.createFieldInfo(fieldName, fieldType);
			fieldInfoList.add(fieldInfo);
			flattenedResultset.mergeFieldsWithFlags(fieldInfoList, 2);
		}

		// Values are added by position, so they line up with the columns when every key has the
		// same set of field names.
		flattenedRow.add(fieldValue);
		previousPrimaryValue = primaryValue;
		inputResultSet.next();
	}
	//add the last data item's attributes
	flattenedResultset.addRow(flattenedRow);

	return flattenedResultset;
}

/**
 * UNDO the Flattened data resultset done in the method, so that there is one row per metadata field.
 * Created a DataResultset which has rows of the form [attribute,value]
 * for each metadata field i.e. the N fields whose values are null are not stored for space optimization
 * @param inputResultSet flattened result set
 * @return unflattened result set of DataResultSet type
 * @throws DataException 
 */
public static DataResultSet unFlattenResultset(DataResultSet inputResultSet, String primaryKey) throws DataException
{
	// sample result set

	/*
		PrimaryKey	|	fFieldName		|	fFieldType	|	fFieldValue
		-------------------------------------------------------------------
		folder GUID |	data_id		|	int			|	590
		folder GUID |	data_dob	|	date		|	12-Jan-1990
	 */

	DataResultSet unFlattenedResultset = new DataResultSet();
	// The output always has four columns in a fixed order: the primary key, fFieldName, fFieldType
	// and fFieldValue.
	List<FieldInfo> attributeValueFieldInfos = new ArrayList<FieldInfo>();

	FieldInfo primaryKeyInfo = new FieldInfo();
	primaryKeyInfo.m_name = primaryKey;
	FieldInfo fFieldNameInfo = new FieldInfo();
	fFieldNameInfo.m_name = "fFieldName";
	FieldInfo fFieldTypeInfo = new FieldInfo();
	fFieldTypeInfo.m_name = "fFieldType";
	FieldInfo fFieldValueInfo = new FieldInfo();
	fFieldValueInfo.m_name = "fFieldValue";

	attributeValueFieldInfos.add(primaryKeyInfo);
	attributeValueFieldInfos.add(fFieldNameInfo);
	attributeValueFieldInfos.add(fFieldTypeInfo);
	attributeValueFieldInfos.add(fFieldValueInfo);
	unFlattenedResultset.mergeFieldsWithFlags(attributeValueFieldInfos, 2);

	//iterate through each attribute row of an entity (based on entity's primary key)
	inputResultSet.first();
	while(inputResultSet.isRowPresent())
	{
		// Each input row is one entity and turns into one output row per non-key field.
		String primaryKeyValue = inputResultSet.getStringValueByName(primaryKey);

		//iterate through each field for an entity
		for(int fieldNo = 0; fieldNo < inputResultSet.getNumFields(); fieldNo++)
		{
			String fieldName = inputResultSet.getFieldName(fieldNo);
			String fieldValue = inputResultSet.getStringValue(fieldNo);

			// The key column and null values are skipped, so unset fields produce no rows. The row
			// G1, 12-Jan-1990, 590 gives back two rows.
			if(fieldName.equalsIgnoreCase(primaryKey) || fieldValue == null)
			{
				continue;
			}
			FieldInfo fieldInfo = new FieldInfo();
			// The field type is read from the column's FieldInfo, because the flattened form keeps
			// no per-value type.
			inputResultSet.getFieldInfo(fieldName, fieldInfo);

			IdcVector attributeValueVector = new IdcVector();
			attributeValueVector.add(primaryKeyValue);
			attributeValueVector.add(fieldName);
			attributeValueVector.add(fieldInfo.getTypeName());				// field's type of this field
			attributeValueVector.add(fieldValue);
			unFlattenedResultset.addRow(attributeValueVector);
		}
		inputResultSet.next();
	}

	return unFlattenedResultset;
}

public static DataResultSet setSourceTableNameForFields(Workspace workspace, DataResultSet inputResultSet) throws DataException, ServiceException
{
	// Passing null makes the overload build the field definitions itself.
	return setSourceTableNameForFields(workspace, inputResultSet, null);
}

/**
 * Sets the fTableName attribute for each field of the result set
 * @param workspace workspace object
 * @param inputResultSet inputResultSet as we get it from the DB or fileSync
 * @param metadataFieldInfo map of field name to FieldInfo; built from the metadata definitions if null
 * @return modified result set with the fTable attribute updated for appropriate fields
 * @throws DataException 
 * @throws ServiceException 
 */
public static DataResultSet setSourceTableNameForFields(Workspace workspace, DataResultSet inputResultSet, Map<String,FieldInfo> metadataFieldInfo) throws DataException, ServiceException
{
	if(metadataFieldInfo == null)
	{
		// With no map supplied, a service is created only to reach the BaseFolders framework that
		// getMetadataFieldInfo needs.
		Service service = FoldersServiceUtils.createDummyService(null, workspace);
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
		metadataFieldInfo = getMetadataFieldInfo(framework);
	}

	List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
	// Adds an fTableName text column to the caller's result set, which is changed in place and
	// returned.
	FieldInfo fTableNameFieldInfo = MetaFieldUtils.createFieldInfo("fTableName", "Text");
	fieldInfoList.add(fTableNameFieldInfo);
	inputResultSet.mergeFieldsWithFlags(fieldInfoList, 2);

	inputResultSet.first();
	while(inputResultSet.isRowPresent())
	{
		String fieldName = inputResultSet.getStringValueByName("fFieldName");
		//get the FieldInfo for this current field
		FieldInfo fieldInfo = metadataFieldInfo.get(fieldName);

		String fSourceTable = "";
		// Fields with no known definition keep the empty source table.
		if(fieldInfo != null)
		{
			fSourceTable = FieldInfoUtils.getFieldOption(fieldInfo, "dDocMetaSet");
		}
		// The value is written into the fTableName column of the current row.
		inputResultSet.setCurrentValue(fTableNameFieldInfo.m_index, fSourceTable);
		inputResultSet.next();
	}
	return inputResultSet;
}

/**
 * Inserts into a new row for a fields into fFolderMeta table, whose source field information is known
 * 										i.e. source table and source field
 * @param ws workspace object
 * @param fieldInfo FieldInfo object of the field for which an insert statement to fFolderMeta table needs to be executed
 * @param sourceTable the source table from which we would like to get the value for the field
 * @param sourceField the source field name from which we would like to get the value for the given field
 * @throws DataException
 * @throws ServiceException 
 */
public static void insertIntoFolderMetaUsingSource(Workspace ws, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	// The two insert wrappers differ only in the query name passed on.
	insertIntoFolderMetaUsingSource(ws, "IfldFolderMetaUsingSourceTable", fieldInfo, sourceTable, sourceField);
}

public static void insertIntoFolderMetaUsingLegacyMapping(Workspace ws, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	insertIntoFolderMetaUsingSource(ws, "IfldFolderMetaUsingSourceLegacyMapping", fieldInfo, sourceTable, sourceField);
}

/**
 * Inserts into a new row for a fields into fFolderMeta table, whose source field information is known
 * 										i.e. source table and source field
 * @param workspace workspace object
 * @param query the query to be used to for insert into fFolderMeta 
 * @param fieldInfo FieldInfo object of the field for with an insert statement to fFolderMeta table needs to be executed
 * @param sourceTable the source table from which we would like to get the value for the field
 * @param sourceField the source field name from which we would like to get the value for the given field
 * @throws DataException
 * @throws ServiceException 
 */
public static void insertIntoFolderMetaUsingSource(Workspace workspace, String query, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	DataBinder fieldBinder = constructFolderMetaQueryBinderUsingSource(workspace, fieldInfo, sourceTable, sourceField);
	// Runs at once, unlike addBatchFolderMetaUsingSource, which only queues the statement.
	workspace.execute(query, fieldBinder);
}

public static void addBatchFolderMetaUsingSource(Workspace ws, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	addBatchFolderMetaUsingSource(ws, "IfldFolderMetaUsingSourceTable", fieldInfo, sourceTable, sourceField);
}

public static void addBatchFolderMetaUsingLegacyMapping(Workspace ws, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	addBatchFolderMetaUsingSource(ws, "IfldFolderMetaUsingSourceLegacyMapping", fieldInfo, sourceTable, sourceField);
}

public static void addBatchFolderMetaUsingSource(Workspace workspace, String query, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	DataBinder fieldBinder = constructFolderMetaQueryBinderUsingSource(workspace, fieldInfo, sourceTable, sourceField);
	// Queued only; the caller must run the workspace batch for it to take effect.
	workspace.addBatch(query, fieldBinder);
}

public static DataBinder constructFolderMetaQueryBinderUsingSource(Workspace workspace, FieldInfo fieldInfo, String sourceTable, String sourceField) throws DataException, ServiceException
{
	DataBinder fieldBinder = new DataBinder();
	// Name and type come from the FieldInfo passed in, while the table name comes from the shared
	// definitions below.
	fieldBinder.putLocal("fFieldName", fieldInfo.m_name);
	fieldBinder.putLocal("fFieldType", fieldInfo.getTypeName());

	String fTableName = "";
	//get the FieldInfo for this current field. check whether metadataFieldInfoMap is initialized
	Service service = FoldersServiceUtils.createDummyService(null, workspace);
	BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

	// Fills the shared static map on first use, so later calls and editFolderMetadata reuse it.
	if(BaseFolders.m_foldersMetaDefaultsFieldInfosMap == null)
	{
		BaseFolders.m_foldersMetaDefaultsFieldInfosMap = getFldMetadataDefaultFieldInfo(framework);
	}
	// A field missing from the defaults map, including xLibraryGUID, leaves fTableName empty.
	FieldInfo fieldInfoFromDocMetaDef = BaseFolders.m_foldersMetaDefaultsFieldInfosMap.get(fieldInfo.m_name);

	if(fieldInfoFromDocMetaDef != null)
	{
		//get table name from which the value of this field needs to be taken
		fTableName = FieldInfoUtils.getFieldOption(fieldInfoFromDocMetaDef, "dDocMetaSet");
	}
	// A missing dDocMetaSet option becomes an empty string, so the query always receives a value.
	fieldBinder.putLocal("fTableName", (fTableName == null) ? "" : fTableName);
	// The source field and table tell the query where to copy the value from.
	fieldBinder.putLocal("sourceFieldName", sourceField);
	fieldBinder.putLocal("sourceTableName", sourceTable);

	return fieldBinder;
}

/**
 * Returns the original table name of a given metadata field
 * @param fieldInfo FieldInfo of the specified metadata field
 * @return the dDocMetaSet option of the field, or an empty string if it is not set
 */
public static String getDocMetaSetForField(FieldInfo fieldInfo)
{
	// Never returns null; a missing option becomes an empty string.
	String dDocMetaSet = FieldInfoUtils.getFieldOption(fieldInfo, "dDocMetaSet");
	if(dDocMetaSet == null)
	{
		dDocMetaSet = "";
	}
	return dDocMetaSet;
}

public static boolean canPropagateEmptyValue(Workspace ws, String field, boolean fldAllowPropagatingEmptyValue) throws DataException
{
	// if the option is off, none of the fields should propagate
	if(!fldAllowPropagatingEmptyValue)
	{
		return false;
	}

	// These names are stored in upper case so comparisons ignore case.
	List<String> excludedFields = new ArrayList<String>();			// fields that will not propagate
	excludedFields.add("DID");
	excludedFields.add("XCOLLECTIONID");
	excludedFields.add("XIDCPROFILE");
	excludedFields.add("XLIBRARYGUID");
	excludedFields.add("XCHECKSUM");
	excludedFields.add("XESIGHASELECTRONICSIGNATURES");
	excludedFields.add("XCOMMENTS");

	List<String> allowedFields = new ArrayList<String>();
	// Every DocMeta column not on the excluded list may propagate; names are upper-cased before
	// comparison.
	FieldInfo[] colFields = ws.getColumnList("DocMeta");
	for(FieldInfo fieldInfo : colFields)
	{
		if(!excludedFields.contains(fieldInfo.m_name.toUpperCase()))
		{
			allowedFields.add(fieldInfo.m_name.toUpperCase());
		}
	}
	// these fields should propagate
	allowedFields.add("FCLBRAUSERLIST");
	// These three names are allowed whether or not they are DocMeta columns.
	allowedFields.add("FCLBRAALIASLIST");
	allowedFields.add("FCLBRAROLELIST");

	// For example, "xComments" becomes "XCOMMENTS", which is excluded, so the result is false;
	// "fClbraUserList" matches "FCLBRAUSERLIST" and returns true.
	if(allowedFields.contains(field.toUpperCase()))
	{
		return true;
	}

	return false;
}

	/**
	 * Obtains version information about this code.
	 * @return description of version
	 */
	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed string and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 157796 $";
	}

}
