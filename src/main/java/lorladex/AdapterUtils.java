/*
 * Resolves per-source adapter settings and field-name mappings from tables held by SharedObjects,
 * and uses them to rename result set columns between record-management names and external source
 * names. The ExternalSource table is searched by source name through findRowFromDataResultSet, and
 * the accessors then read other columns from that table's current row, so each lookup must come
 * before its reads. Name mappings come from tables named after the source, "<source>Map" and
 * "<source>CustomMetaDefinition", and the custom-field helpers add or strip a leading "x" so names
 * line up. File helpers read resource templates, put the adapter name in place of a token and load
 * the result as query tables into a workspace.
 */
package lorladex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceLoader;
import zendatra.server.DataLoader;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import norrano.RecordsProcessingUtils;

/**
    * Utility methods that help deal with Adapter Framework function.
    */
public class AdapterUtils
{
  /**
   * Looks for row in an instance of DataResultSet with a column matching name and value.
   *
   * @param drset DataResultSet instance to search
   * @param lookupKey name of the column to search
   * @param lookupValue value to match in the column
   * @return the row, null if not found
   */
  public static Vector findRowFromDataResultSet(DataResultSet drset, String lookupKey, String lookupValue)
  {
    // A null result set and a missing column both yield null, so callers cannot tell an absent
    // table from an absent match.
    if (drset != null)
    {
      FieldInfo info = new FieldInfo();
      if (drset.getFieldInfo(lookupKey, info))
      {
        // The callers below read the matched row's other columns through the result set's current
        // row after this returns, so they rely on the search leaving the cursor on the match.
        return drset.findRow(info.m_index, lookupValue);
      }
    }
    return null;
  }

  /**
   * Set current value for specific column
   *  
   * @param drset the DataResultSet instance
   * @param fieldName the field identifer for column
   * @param value the new value
   * @return true if successful, false otherwise
   * @throws DataException
   */
  public static boolean setCurrentValueForDataResultSet(DataResultSet drset, String fieldName, String value) throws DataException
  {
    FieldInfo info = new FieldInfo();
    // Only the current row is changed, so callers must position the cursor first; a missing column
    // returns false and leaves the set untouched.
    if (drset.getFieldInfo(fieldName, info))
    {
      drset.setCurrentValue(info.m_index, value);
      return true;
    }
    return false;
  }

  /**
   * Retrieves a ResultSet of all rows based on a set of parameters stored in a
   * DataResultSet.
   *
   * @param ws            A workspace from which to return rows
   * @param originalRS    The DataResultSet to iterate through
   * @param lookupFields  Array of columns fields
   * @param queryName     Name of a database query
   * @return a DataResultSet of all rows matching the original resultset
   * @throws DataException
   */
  public static DataResultSet createResultSetFromResultSet(Workspace ws, 
      DataResultSet originalRS, String[] lookupFields, String queryName)
      throws DataException
  {
    // One binder is reused for every source row; each row overwrites the same lookup keys, so each
    // query sees only the current row's values.
    DataBinder dBinder = new DataBinder();
    DataResultSet dataRS = new DataResultSet();
    boolean firstQuery = true;
    int numLookupFields = lookupFields.length;

    originalRS.first();
    // Each source row drives one query run, so n rows cost n database calls.
    while (originalRS.isRowPresent()) {
      for (int index = 0; index < numLookupFields; index++)
      {
        String lookupFieldName = lookupFields[index];
        String lookupFieldValue = ResultSetUtils.getValue(originalRS,
                                          lookupFieldName);
        // A null value aborts the whole call with the field name in the message, rather than
        // skipping the row.
        if (lookupFieldValue == null)
        {
          throw new DataException(LocaleResources.getString(
              "csErmUnNamedResultSetMissingField", null, lookupFieldName));
        }
        dBinder.putLocal(lookupFieldName, lookupFieldValue);
      }
  
      // The query is run by name with the binder's local values as its parameters.
      ResultSet rset = ws.createResultSet(queryName, dBinder);
      if (rset.isRowPresent()) {
        // The first non-empty result sets the columns of dataRS by copy, and later non-empty
        // results are merged into it. Empty results add nothing, so if no query returns rows the
        // result is an empty DataResultSet with no columns. Example: of three source rows, if only
        // the second and third match, the set is copied from the second and merged with the third.
        if (firstQuery) {
          dataRS.copy(rset);
          firstQuery = false;
        } else {
          dataRS.merge(null, rset, false);
        } 
      }
      originalRS.next();
    } 

    return dataRS;
  }

  /**
   * Rejects a missing or empty source name, a name with no row in ExternalSource, and a name whose
   * stored spelling differs from the given one. It returns normally only when the given name
   * equals the stored name exactly, so callers may then use it as the table's own spelling.
   */
  public static void validateExternalSourceName(String source) throws ServiceException
  {
    if ((source == null) || (source.length() == 0)) {
      throw new ServiceException(LocaleResources.getString(
              "csErmExternalParameterMissing", null, "dSource"));
    }

    // The lookup uses the first column listed in m_externalSourceColumnInfo as the source name
    // column.
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], source);
    if (sourceRow == null)
    {
      throw new ServiceException(LocaleResources.getString(
              "csErmExternalSourceNotExist", null, source));
    }
    else 
    {    // source was found, now check for an exact case match
      // Reads the stored name from the row the lookup left current. If the lookup matched a
      // spelling that differs only in case, the equals check rejects it and the message reports
      // both spellings, e.g. "hr" given against a stored "HR".
      String actualSourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
      if (!source.equals(actualSourceName)) {
        throw new ServiceException(LocaleResources.getString(
                "csErmExternalSourceWrongCase", null, source, actualSourceName));
      }
    }
  }

  /**
   * Looks in the ExternalSource table for a selected Dataserver Adapter
   * and returns whether the use of a long key name is configured 
   *
   * @param dSource name of datasource to lookup in the ExternalSource table
   * @return boolean to indicate if the use of a long key name
   */
  public static boolean isUseLongKeyName(String dSource)
  {
    // A source with no row, or a missing ExternalSource table, gives false.
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);
    boolean useLongKeyName = false;

    if (sourceRow != null) {
      // Any non-empty value in this column turns long key names on; its content is not checked, so
      // "0" also counts as enabled.
      String keySize = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[7]);
      if (keySize != null && keySize.length() > 0) {
        useLongKeyName = true;
      }
    }
    return useLongKeyName;
  }

  /**
   * Looks in the ExternalSource table for a selected Dataserver Adapter
   * and returns whether the use of HasExtraMetaData option is enabled 
   *
   * @param dSource name of datasource to lookup in the ExternalSource table
   * @return boolean to indicate if the HasExtraMetaData option is enabled
   */
  public static boolean hasExtraMetaDataField(String dSource)
  {
    // A source with no row gives false.
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);
    boolean hasExtraMetaDataField = false;

    if (sourceRow != null) {
      String hasExtraMetaDataFieldString = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[10]);
      // Only the exact string "1" enables the option; "true", " 1" or an empty value leave it off.
      if (hasExtraMetaDataFieldString != null && hasExtraMetaDataFieldString.equals("1")) {
        hasExtraMetaDataField = true;
      }
    }
    return hasExtraMetaDataField;
  }

  /**
   * Looks in the Configured source map a field that is mapped to the Record Management
   * key name field for the selected dSource.  One, and only one, field should have
   * this mapping.  Null is returned if not found.
   *
   * @param dSource name of datasource to lookup in the map
   * @param useLongKeyName boolean to indicate the use of a long key name
   * @return String of the mapped field name based on the RM metadata field
   */
  public static String getMappedKeyNameField(String dSource, boolean useLongKeyName)
      throws DataException
  {
    // Map tables are named by appending "Map" to the source name, e.g. source "Payroll" uses
    // "PayrollMap"; a missing table gives null.
    String mapSetName = dSource + "Map";
    DataResultSet mapSet = SharedObjects.getTable(mapSetName);
    String rmKeyName = "dDocName";

    // The record-management key field becomes dLongName instead of dDocName when long key names
    // are in use, as reported by isUseLongKeyName.
    if (useLongKeyName) {
      rmKeyName = "dLongName";
    }

    if (mapSet != null) {
      FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, 
                           AdapterConstants.m_mapColumnKeys, true);
    
      mapSet.first();
      while (mapSet.isRowPresent()) {
        // fi[0] is the record-management column and fi[1] the external column, in the order of
        // m_mapColumnKeys.
        String fieldName = mapSet.getStringValue(fi[0].m_index);
        String extFieldName = mapSet.getStringValue(fi[1].m_index);
        // The first row that maps the key field to a non-empty external name wins; rows with an
        // empty external name are skipped and later duplicates are never seen.
        if (fieldName.equals(rmKeyName) && !extFieldName.equals("")) {
          return extFieldName;
        }
        mapSet.next();
      }
    }
    return null;
  }

  /**
   * Looks in the Configured source map a column for the selected dSource.
   * If the column name matches a value in the <I>rmColumnName</I> field
   * then the value in the corresponding field <I>externalColumnName</I>
   * is returned.  If not found, a Null String is returned.
   *
   * @param dSource name of datasource to lookup in the map
   * @param externalColumnName the column name to search for, the corresponding
   *        Record Manager column is returned.
   * @return String of the corrisponding Record Manager column
   */
  public static String getMappedFieldName(String dSource, String externalColumnName)
      throws DataException
  {
    String mapSetName = dSource + "Map";
    // A missing map table gives null.
    DataResultSet mapSet = SharedObjects.getTable(mapSetName);

    if (mapSet != null) {
      FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet,
                          AdapterConstants.m_mapColumnKeys, true); 
      mapSet.first();
      while (mapSet.isRowPresent()) {
        String fieldName = mapSet.getStringValue(fi[0].m_index);
        String extFieldName = mapSet.getStringValue(fi[1].m_index);
        // The reverse of getMappedKeyNameField's scan: the match is on the external column, exact
        // and case-sensitive, and the first row with a non-empty record-management name is
        // returned.
        if (extFieldName.equals(externalColumnName) && !fieldName.equals("")) {
          return fieldName;
        }
        mapSet.next();
      }
    }
    return null;
  }

  /**
   * Looks in the Configured map for the corresponding external column name 
   * given a Record Manager column name
   *
   * Unlike getMappedFieldName(String dSource, String externalColumnName), this
   * method searches a map using the Record Manager column name to get the
   * corresponding external column name 
   * 
   * @param dSource name of datasource to lookup in the map
   * @param rmColumnName the column name to search for, the corresponding
   *         external column is returned.
   * @return String of the corrisponding External Source column
   */
  public static String getMappedExternalFieldName(String dSource, String rmColumnName)
  {
    String mapSetName = dSource + "Map";
    DataResultSet mapSet = SharedObjects.getTable(mapSetName);
 
    if (mapSet != null) {
      // Unlike the scans above, this uses findRowFromDataResultSet on the record-management column
      // and then reads the external column from the table's current row.
      Vector sourceRow = findRowFromDataResultSet(mapSet, AdapterConstants.m_mapColumnKeys[0], rmColumnName);
      if (sourceRow != null)
      {
        String externalColumnName = ResultSetUtils.getValue(mapSet, AdapterConstants.m_mapColumnKeys[1]);
        // An empty mapped external name counts as no mapping and yields null.
        if (externalColumnName != null && externalColumnName.length() > 0)
        {
          return externalColumnName;
        }
      }
    }
    return null;
  }

  /**
   * Looks in the Configured custom map for the corresponding external custom field name 
   * given a Record Manager custom field name
   *
   * @param dSource name of datasource to lookup in the map
   * @param rmCustomName the custom column name to search for, the corresponding
   *         external custom field is returned.
   * @return String of the corrisponding External Source column
   */
  public static String getExternalCustomColumnName(String dSource, String rmCustomName)
    throws DataException
  {
    // Custom definitions live in a table named by appending "CustomMetaDefinition" to the source
    // name.
    String customSetName = dSource + "CustomMetaDefinition";
    DataResultSet customSet = SharedObjects.getTable(customSetName);

    if (customSet != null) {
      // The table only decides whether a name is listed; the returned name is derived from the
      // input by dropping the leading "x", e.g. "xColor" gives "Color". A listed name without the
      // prefix, or just "x", gives null.
      Vector sourceRow = findRowFromDataResultSet(customSet, "dName", rmCustomName);
      if (sourceRow != null)
      {
        if (rmCustomName.startsWith("x") && rmCustomName.length() > 1) {
          return rmCustomName.substring(1);
        }
      }
    }
    return null;
  }

  /**
   * Looks in the ExternalSource table for a selected Dataserver Adapter
   * and returns the namespace if set 
   *
   * @param dSource name of datasource to lookup in the ExternalSource table
   * @return string with the namespace, null if not set
   */
  public static String getNamespace(String dSource)
  {
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);
    String namespace = null;

    if (sourceRow != null) {
      namespace = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[12]);
      // An empty column value is returned as null, so callers need only test for null;
      // getAgentType below does the same.
      if (namespace != null && (namespace.length() == 0)) {
        namespace = null;
      }
    }
    return namespace;
  }

  /**
   * Looks in the ExternalSource table for a selected Dataserver Adapter
   * and returns the nameAgentType 
   *
   * @param dSource name of datasource to lookup in the ExternalSource table
   * @return string with the nameAgentType, null if not set
   */
  public static String getAgentType(String dSource)
  {
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);
    String agentType = null;

    if (sourceRow != null) {
      agentType = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[18]);
      if (agentType != null && (agentType.length() == 0)) {
        agentType = null;
      }
    }
    return agentType;
  }

  /**
   * Changes the names of the columns (fields) in the data result set
   * to match Record Management syntax.  The column dSource syntax
   * is read and translated to Record Management syntax based on the parameter in 
   * the Configured source map.
   *
   * @param dSource name of datasource to translate column names
   * @param externalItemInfoRS a datasource data result set to translate to RM fields
   * @return data result set with only mapped fields
   */
  public static DataResultSet renameFromExternalMappedColumns(String dSource, 
      DataResultSet externalItemInfoRS) throws DataException
  {
    // Every mapped external column is renamed to its record-management name in place, and the same
    // instance is returned, so the argument itself is changed.
    String mapSetName = dSource + "Map";
   DataResultSet mapSet = SharedObjects.getTable(mapSetName);

    if (mapSet != null) {
      FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet,
                          AdapterConstants.m_mapColumnKeys, true);

      mapSet.first();                 
      while (mapSet.isRowPresent()) {
        String fieldName = mapSet.getStringValue(fi[0].m_index);
        String extFieldName = mapSet.getStringValue(fi[1].m_index);
        String isTruncate = "0";
        if (!StringUtils.convertToBool(isTruncate, false))
        {
          externalItemInfoRS.renameField(extFieldName, fieldName);
        }
        mapSet.next();
      }
    }
    return externalItemInfoRS;
  }

  /**
   * Changes the names of the columns (fields) in the data result set
   * to match dSource syntax.  The column Record Management syntax is read
   * and translated to dSource syntax based on the parameter in 
   * the Configured source map.
   *
   * @param dSource name of datasource to translate column names
   * @param externalItemInfoRS a RecordManagement data result set to translate to dSource fields
   * @return data result set with only mapped fields
   */
  public static DataResultSet renameToExternalMappedColumns(String dSource, 
      DataResultSet externalItemInfoRS) throws DataException
  {
    String mapSetName = dSource + "Map";
    // The argument is changed in place and also returned.
    DataResultSet mapSet = SharedObjects.getTable(mapSetName);

    if (mapSet != null) {
      FieldInfo finfo = new FieldInfo();
      FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, 
                           AdapterConstants.m_mapColumnKeys, true);
  
      mapSet.first();
      while (mapSet.isRowPresent()) {
        String fieldName = mapSet.getStringValue(fi[0].m_index);
        String extFieldName = mapSet.getStringValue(fi[1].m_index);
        // If the set already has a column under the external name, the record-management column is
        // dropped instead of renamed, so two columns never share one name. Example: with mapping
        // dDocTitle to TITLE, a set holding both dDocTitle and TITLE loses dDocTitle, while a set
        // holding only dDocTitle gets it renamed to TITLE.
        if (externalItemInfoRS.getFieldInfo(extFieldName, finfo))
        {
          externalItemInfoRS.removeFields(new String[] { fieldName });
        }
        else
        {
          externalItemInfoRS.renameField(fieldName, extFieldName);
        }
        mapSet.next();
      }
    }
    return externalItemInfoRS;
  }

  /**
   * Changes the names of custom columns (fields) in the data result set
   * to match dSource syntax.  The column Record Manager syntax is read
   * and translated to dSource syntax based on the parameter in 
   * the Configured source custom field table.
   *
   * @param dSource name of datasource to translate custom column names
   * @param externalItemInfoRS a RecordManagement data result set to translate to dSource fields
   * @return data result set with only mapped fields
   */
  public static DataResultSet renameToExternalCustomColumns(String dSource, 
      DataResultSet externalItemInfoRS) throws DataException
  {
    
    String customSetName = dSource + "CustomMetaDefinition";
    // A missing custom table leaves the set unchanged.
    DataResultSet customSet = SharedObjects.getTable(customSetName);

    if (customSet != null) {
      customSet.first();
      while (customSet.isRowPresent())
      {
        String fieldName = ResultSetUtils.getValue(customSet, "dName");
        // Every prefixed custom name is renamed to the unprefixed name, e.g. "xColor" becomes
        // "Color"; names without the prefix and a bare "x" are left alone. The whole table is
        // walked, not only names present in the result set.
        if (fieldName.startsWith("x") && fieldName.length() > 1)
        {
          String extFieldName = fieldName.substring(1);
          externalItemInfoRS.renameField(fieldName, extFieldName);
        }
        customSet.next();
      }
    }
    return externalItemInfoRS;
  }

  /**
   * Replaces the parameter field with an upper case version
   * of itself in the binder.
   *
   * @param field name of the the field in the binder
   * @param binder DataBinder to update the value
   */
  public static void upperCaseFieldValueInBinder(String field, DataBinder binder) 
                     throws DataException
  {
    // The upper-cased copy is stored as a local value, so later local lookups of the field see the
    // new value.
    binder.putLocal(field, binder.get(field).toUpperCase());
  }

  /**
   * Replaces the parameter column field in a DataResultSet with an upper case
   * version of itself.
   *
   * @param field name of the the column field in the DataResultSet
   * @param dataResultSet DataResultSet to update the value
   */
  public static void upperCaseFieldValueInResultSet(String field, 
                     DataResultSet dataResultSet) throws DataException
  {
    // A missing column is a silent no-op rather than an error.
    int fieldIndex = dataResultSet.getFieldInfoIndex(field);
    if (fieldIndex < 0)
    {
      return;
    }
    // Every row is rewritten, and afterwards the cursor is past the last row, so callers must
    // reposition before reading.
    dataResultSet.first();
    while (dataResultSet.isRowPresent())
    {
      dataResultSet.setCurrentValue(fieldIndex, 
          dataResultSet.getStringValue(fieldIndex).toUpperCase());
      dataResultSet.next();
    } 
  }
  
  /**
   * Creates the AdapterManager_Dynamic_Queries_Table and 
   * AdapterManager_Dynamic_DataSources_Table for the input list
   * of adapter names.
   *
   * @param ws Workspace
   * @param adapterIdList list of adapter names to create the table for
   */
  public static void createDynamicAdapterQueriesAndDataSources(Workspace ws, 
                      List adapterIdList) 
                      throws ServiceException, DataException 
  {
    // Each template holds this token where the adapter name belongs, e.g. for adapter "Payroll"
    // every "<#AdapterID#>" becomes "Payroll".
    String l_adapterIdTag = "<#AdapterID#>";
    // definde the name and relative file path for the dynamic AdapterManager
    // queries and DataSources table.
    String compFile = CompInstallUtils.computeAbsoluteComponentLocation("AdapterManager");    
    // The templates sit under the directory of the AdapterManager component; both are read once
    // before the loop, so a missing file fails the call before any adapter is processed.
    String compDir = FileUtils.getDirectory(compFile);
    String relativeDynamicQueryFilePath = "/resources/adaptermanager_dynamic_query.htm"; 
    String relativeDynamicDataSourceFilePath = "/resources/adaptermanager_dynamic_datasource.htm"; 
    
    String dynamicQueryFilePath = FileUtils.directorySlashes(compDir + relativeDynamicQueryFilePath);
    String dynamicDataSourceFilePath = FileUtils.directorySlashes(compDir + relativeDynamicDataSourceFilePath);
    // read the contents of the files.
    String dynamicExternalQueries = readFile(dynamicQueryFilePath);
    String dynamicExternalDataSources = readFile(dynamicDataSourceFilePath);
    
    //currently the following flags shouuld be set to true/false respectively:
    boolean createDynamicQueries = true; 
    boolean createDynamicDataSources = false;
    
    // Each adapter gets its own expanded copy, since replaceAll returns a new string and leaves
    // the template text unchanged.
    Iterator adapterIterator = adapterIdList.iterator();
    while (adapterIterator.hasNext())
    {
      String adapterId = (String)adapterIterator.next();
      // ================================
      // Create dynamic querires.
      // ================================
      if (createDynamicQueries)
      {
        // we need to create the following string resource for each 
        // AdapterID.  Therefore replace the token <#AdapterID#> with
        // the actual adapter name
        String modifiedQuery = dynamicExternalQueries.replaceAll(l_adapterIdTag, adapterId);    
        // The expanded text is parsed from memory but reported under the template's path, so parse
        // errors name the template file; loadResourceContainer closes this reader.
        StringReader queryReader = new StringReader(modifiedQuery);
        // convert the string resource to binary string resource.
        ResourceContainer resourceContainer = loadResourceContainer(queryReader, dynamicQueryFilePath);
        // The query table is registered in the workspace under this fixed name, owned by the
        // AdapterManager component.
        String dynamicQueryTableName = "AdapterManager_Dynamic_Queries";
        // add the query table from the container to the workspace, replacing
        // any existing query table of the same name
        QueryUtils.addQueryTable(ws, resourceContainer, dynamicQueryTableName, true, "AdapterManager");
      }
      // ================================
      // Create datasources.
      // ================================
      if (createDynamicDataSources)
      {
        String modifiedDataSource = dynamicExternalDataSources.replaceAll(l_adapterIdTag, adapterId);    
        StringReader dataSourceReader = new StringReader(modifiedDataSource);
        ResourceContainer resourceContainer = loadResourceContainer(dataSourceReader, dynamicDataSourceFilePath); 
        // after the resource is converted to a ResourceContainer object, we
        // must add the tables in the ResourceContainer object to the shared object data base otherwise the
        // changes will not be reflected until the system is restarted.    
        RecordsProcessingUtils.shareResourceContainerTables(resourceContainer);  
        String dynamicDataSourceTableName = adapterId + "_DataSources";
        DataLoader.mergeTables(dynamicDataSourceTableName, "DataSources", "name");
      }
      
    }
  }

  /**
   * Takes a reader and filePaht attempts to create string or binary resource
   * from the input stream.
   *
   * @param reader resource reader
   * @param filePath file path of the input source
   * @return instance of a ResourceContainer
   */
  public static ResourceContainer loadResourceContainer(Reader reader, String filePath)
                                  throws ServiceException 
  {
    try
    {
      // The container is filled from the reader in one pass, and the reader is closed in every
      // case, success included, so callers must not reuse it.
      ResourceContainer resourceContainer = new ResourceContainer();
      // now add the resource to the container.
      resourceContainer.parseAndAddResources(reader, filePath);
      return resourceContainer;
    }
    catch (IOException ioe)
    {
      // I/O failures become a ServiceException naming the file path, with the cause kept.
      String msg = LocaleUtils.encodeMessage("csResourceLoaderFileAccessError",
                                             null, filePath);
      throw new ServiceException(msg, ioe);
    }
    catch (ParseSyntaxException pse)
    {
      // Parse failures are turned into a message by ResourceLoader and wrapped with the parse
      // exception as cause.
      throw new ServiceException(-26,
                                 ResourceLoader.createParseErrorMessage(pse),
                                 pse);
    }
    finally
    {
      FileUtils.closeReader(reader);
    }
  }
  
  /**
   * Registers a column map on a JDBC workspace that pairs each column's upper-case form with its
   * given spelling, e.g. "dDocName" gives the row ("DDOCNAME", "dDocName"). The workspace must be
   * a JdbcWorkspace, since the cast fails for any other type, and a null entry in the collection
   * fails at toUpperCase.
   */
  protected static void columnTranslationMap(Workspace ws, Collection columnNames)
          throws ServiceException, DataException
  {
    // take a collection of columns and get a database workspace
    // to add column mappings
    DataResultSet translationRS = new DataResultSet(new String[] { "column", "alias" });
    Iterator columnIter = columnNames.iterator();
    while (columnIter.hasNext())
    {
      String columnName = (String)columnIter.next();
      Vector row = new Vector<>();
      row.add(columnName.toUpperCase());
      row.add(columnName);
      translationRS.addRow(row);
    }
    JdbcWorkspace jdbcws = (JdbcWorkspace)ws;
    jdbcws.loadColumnMap(translationRS);
  }
  
  /**
   * Read the contents of a file and return it in a string.
   */
  public static String readFile(String filePath) throws ServiceException
  {
    StringBuffer stringBuffer = new StringBuffer();
    FileReader fileReader = null;
    
    try
    {
      // FileReader uses the platform's default character encoding; the file is read in
      // 256-character chunks until read reports end of stream.
      File file = new File(filePath);
      fileReader = new FileReader(file);
      char[] charBuffer = new char[256];
      int amount = 0;
      while ((amount = fileReader.read(charBuffer)) > 0)
      {
        stringBuffer.append(charBuffer, 0, amount);
      }
    }
    catch (Exception e)
    {
      // Any failure, a missing file included, is wrapped with the path and the original message;
      // the reader is closed in finally whether or not reading succeeded.
      throw new ServiceException(LocaleResources.getString(
              "csErmReadFileError", null, filePath + ". " + e.getMessage()));
    }
    finally
    {
      FileUtils.closeObject(fileReader);
    }
    return stringBuffer.toString();
  }
  
  /**
   * Write data to a file.
   */
  public static void writeFile(String filePath, String fileData) throws ServiceException
  {
    FileWriter fileWriter = null;
    
    try
    {
      File file = new File(filePath);
      // FileWriter replaces any existing content rather than appending, and the whole string is
      // written in one call.
      fileWriter = new FileWriter(file);
      fileWriter.write(fileData);
    }
    catch (Exception e)
    {
      // Failures are wrapped with the path and original message; the writer is closed in finally
      // either way.
      throw new ServiceException(LocaleResources.getString(
              "csErmWriteFileError", null, filePath + ". " + e.getMessage()));
    }
    finally
    {
      FileUtils.closeObject(fileWriter);
    }
  }
  
  // helper method to check if a dSource is SES only
  public static boolean isSesOnly(String dSource)
  {
    // A source without a row in ExternalSource counts as not SES only; otherwise the sesOnly
    // column of the matched row is converted, defaulting to false for values that are not
    // recognised.
    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    Vector sourceRow = findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);
    boolean sesOnly = false;

    if (sourceRow != null) {
      String sesOnlyStr = externalSourceRS.getStringValueByName("sesOnly");
      sesOnly = StringUtils.convertToBool(sesOnlyStr, false);
    }
    return sesOnly;
  }
  
  // method to add a prefix to all the custom mappings for UCM querying
  public static void addCustomFieldPrefix(DataResultSet drset) throws DataException
  {
    // Prefixes "x" to every dName, e.g. "Color" becomes "xColor"; an existing prefix is not
    // checked, so two calls give "xxColor". The cursor ends past the last row.
    drset.first();
    while (drset.isRowPresent()) {
      String name = ResultSetUtils.getValue(drset, "dName");
      setCurrentValueForDataResultSet(drset, "dName", "x" + name);
      drset.next();
    }
  }

  // after executing UCM query with custom field mapping,
  // method that will remove the prefix that is added to work with UCM
  public static void removeCustomFieldPrefix(DataResultSet drset) throws DataException
  {
    drset.first();
    while (drset.isRowPresent()) {
      String name = ResultSetUtils.getValue(drset, "dName");
      // Strips one level of prefix, undoing addCustomFieldPrefix: "xColor" becomes "Color", while
      // a bare "x" or a name without the prefix is kept.
      if (name.startsWith("x") && name.length() > 1) {
        setCurrentValueForDataResultSet(drset, "dName", name.substring(1));
      }
      drset.next();
    }
  }

  /**
   * Returns a fixed release-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
