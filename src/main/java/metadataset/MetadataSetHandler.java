/*
 * Manages Metadata Sets, each a named group of metadata fields stored in its own database table,
 * through service actions that read their inputs from the request binder. Create and edit actions
 * parse a JSON field list into a result set and validate it. Create builds the table and schema
 * entry and then records the set and its fields in one transaction. Edit records field changes and
 * alters the table in one transaction. Delete drops the table and schema entry and removes the set
 * from archive export lists. After each change the shared list of auxiliary sets is reloaded from
 * the database and an audit filter is run.
 */
package metadataset;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.json.JsonUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.CollectionData;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Service actions read request values from m_binder and the current action's parameters, use
 * m_workspace for database work, and publish results back into m_binder or the SharedObjects
 * tables.
 */
public class MetadataSetHandler extends ServiceHandler
{
  /**
   * Creates a new Metadata Set and adds its new metadata fields to the fields set
   * tables. Creates a table in the database and a schema entry in the schema
   * information.
   */
  public void auxiliaryMetadataObjectCreate()
    throws DataException, ServiceException
  {
    // Passing isNew=true makes the handler check that the name, table and prefix are unique before
    // it builds a new table.
    auxiliaryMetadataObjectAddOrEdit(true, true);
  }

  /**
   * Updates the fields associated with a Metadata Set. It adds new fields, modifies
   * existing fields, and deletes removed fields from the Metadata Set.
   */
  public void auxiliaryMetadataObjectUpdate()
    throws DataException, ServiceException
  {
    // isNew=false takes the table and prefix from the METASET_INFO result set in the binder rather
    // than from request locals.
    auxiliaryMetadataObjectAddOrEdit(false, true);
  }

  /**
   * With isAuxMetadataSet=false, the table, prefix and definition name come from the shared
   * MetadataSets table and the primary keys from the database. Field rows go to the Ifield, Ufield
   * and Dfield queries.
   */
  public void metadataObjectUpdate()
    throws DataException, ServiceException
  {
    auxiliaryMetadataObjectAddOrEdit(false, false);
  }

    /**
     * Deletes an existing Metadata Set. Deletes the table and schema entry, deletes the
     * Metadata Set and its field definitions, refreshes the shared list of auxiliary
     * Metadata Sets and removes the set from the archives' export tables.
     */
  public void auxiliaryMetadataObjectDelete()
    throws DataException, ServiceException
  {
    // Set true once the transaction has begun, so that the finally block knows it must roll back.
    boolean inTran = false;
    String metadataSet;
    try
    {
      m_workspace.beginTranEx(4);
      inTran = true;

      metadataSet = m_binder.getLocal("dMetadataSet");

      Properties props = new Properties();
      props.put("dMetadataSet", metadataSet);
      PropParameters arg = new PropParameters(props);
      // The set's row supplies its table name; when no row is found, nothing is deleted.
      ResultSet rset = m_workspace.createResultSet("MetadataSet.QAuxiliaryMetadataSet", arg);
      if (rset != null && rset.isRowPresent())
      {
        String tableName = ResultSetUtils.getValue(rset, "dTable");
        if (tableName != null)
        {
          // The table is dropped first, then its schema entry is removed through the schTableName
          // value the schema manager reads from the binder.
          m_workspace.deleteTable(tableName);

          ServerSchemaManager schemaManager = SchemaManager.getManager(m_workspace);
          m_binder.putLocal("schTableName", tableName);
          schemaManager.deleteSchemaTable(m_workspace, m_binder);
        }
        // Removes the set record and then all of its field definition rows, both keyed by
        // dMetadataSet.
        m_workspace.execute("MetadataSet.DAuxiliaryMetadataSet", arg);
        m_workspace.execute("MetadataSet.DAuxiliaryMetadataSetFields", arg);

        m_workspace.executeBatch();
        // Commit happens only when the set's row was found. Otherwise inTran stays true and the
        // finally block rolls the empty transaction back.
        m_workspace.commitTran();
        inTran = false;
      }
    }
    finally
    {
      if (inTran)
      {
        m_workspace.rollbackTran();
      }
      // Any queued batch statements are discarded whether the transaction committed or failed.
      m_workspace.clearBatch();
    }

    // Runs even when no set was found, so the shared list always matches the database after a
    // delete call.
    updateAuxiliaryMetadataSetList();

    removeMetadataFromArchives(metadataSet);

    // Audit values tell the doRmaAudit filter what was deleted. SkipAuditMetadata is set to 1
    // here, as in the create and edit path.
    m_binder.putLocal("auditObjectType", "wwMetadataSet");
    m_binder.putLocal("auditAction", "wwDelete");
    m_binder.putLocal("auditActionClass", "wwDelete");
    m_binder.putLocal("SkipAuditMetadata", "1");
    m_binder.putLocal("objectID", metadataSet);
    m_binder.putLocal("objectName", metadataSet);

    PluginFilters.filter("doRmaAudit", m_workspace, m_binder, m_service);
  }

  /**
   * This method is called by auxiliaryMetadataObjectCreate, auxiliaryMetadataObjectUpdate
   * and metadataObjectUpdate to add, delete, or modify Metadata Sets. If a new
   * auxiliary Metadata Set is created, the Metadata Set and its fields need to be
   * added to the database, schema entries need to be created and the SharedObject
   * needs to be updated.
   *
   * If the Metadata Set is an existing one, any new fields need to be added to
   * database, plus edited fields need to be modified and deleted fields need to be
   * removed. Dynamic list caches need to be updated.
   *
   */
  protected void auxiliaryMetadataObjectAddOrEdit(boolean isNew, boolean isAuxMetadataSet)
    throws DataException, ServiceException
  {
    // Collects an upper-cased name and original name pair for every field added to the table.
    DataResultSet translationRS = new DataResultSet(new String[] {"column", "alias"});
    String metadataSet = m_binder.getLocal("dMetadataSet");

    String tableName = null;
    String rsetDefStr = null;
    String newFieldsStr = "";
    String editFieldsStr = "";
    String deleteFieldsStr = "";
    String prefix = "";

    int prefixCount = 0;

    if (isAuxMetadataSet)
    {
      if (isNew)
      {
        // Counter held in the shared environment. It is incremented and written back only after a
        // new set commits.
        prefixCount = SharedObjects.getEnvironmentInt("AuxiliaryMetdataSetPrefixCount", 0);
        tableName = m_binder.getLocal("dTable");
        prefix = m_binder.getLocal("dPrefix");

        // check for already existing metadata set with specified tablename and prefix
        if (checkForExistingMetadataSet(metadataSet))
        {
          throw new ServiceException(
              LocaleUtils.encodeMessage("csMetadataSetNameNotUnique", null, metadataSet));
        }
        else if (checkForExistingTableName(tableName))
        {
          throw new ServiceException(
              LocaleUtils.encodeMessage("csMetadataSetTableNameNotUnique", null, tableName));
        }
        else if (checkForExistingPrefix(prefix))
        {
          throw new ServiceException(
              LocaleUtils.encodeMessage("csMetadataSetPrefixNotUnique", null, prefix));
        }

        m_binder.putLocal("dPrefix", prefix);
      }
      else
      {
        // When editing, the table and prefix are read from the current row of the METASET_INFO
        // result set the caller posted.
        ResultSet metaInfo = m_binder.getResultSet("METASET_INFO");
        if (metaInfo != null)
        {
          if (metaInfo.isEmpty())
          {
          }
        }
        tableName = ResultSetUtils.getValue(metaInfo, "dTable");
        prefix = ResultSetUtils.getValue(metaInfo, "dPrefix");
      }
    }

    // validate
    String fieldList = m_binder.getLocal("fieldListText");
    // An empty field list is rejected because a set needs at least one column definition.
    if ((fieldList == null) || (fieldList.length() == 0))
    {
      throw new ServiceException(
            LocaleUtils.encodeMessage("csMetadataSetSpecifyColumns", null, metadataSet));
    }

    DataResultSet rset = null;
    try
    {
      // The JSON text is turned into a temporary binder whose METADATASET result set holds one row
      // per field, with dName, dType, fieldStatus and related columns.
      DataBinder tmpBinder = new DataBinder();
      MetadataSetUtils.convertJsonFormatStringToDataBinder(tmpBinder, fieldList);
      rset = (DataResultSet)tmpBinder.getResultSet("METADATASET");
      // Validation may rewrite dIsOptionList in these rows, and the same rows are then written to
      // the database below.
      if (rset != null && rset.isRowPresent())
      {
        validateMetadataSetEx(isAuxMetadataSet, metadataSet, tableName, rset);
      }
    }
    catch (IOException ie)
    {
      // A JSON parsing failure is reported as a service error naming the set.
      throw new ServiceException(
          LocaleUtils.encodeMessage("csMetadataSetParsingError", null, metadataSet), ie);
    }

    // Auxiliary tables always get dID and dSource as their primary key.
    String[] pkColumns = {"dID", "dSource"};
    //Based on whether the METADATASET is an Auxilliary MetadataSet or not
    //We will retrieve table and metadata defination
    if (isAuxMetadataSet)
    {
      // The definition table name is derived from the set name, so a set named Foo uses
      // FooDefinition.
      rsetDefStr = metadataSet + "Definition";
      if (isNew)
      {
        m_binder.putLocal("dTable", tableName);
      }
    }
    else
    {
      // findRow on column 0 returns the matching set's row, and the values are read from that
      // row.
      DataResultSet drs = SharedObjects.getTable("MetadataSets");
      FieldInfo[] setFi = ResultSetUtils.createInfoList(drs,
        new String[] {"dTable", "dPrefix", "dMetaDefName"}, true);
      Vector<String> setRow = drs.findRow(0, metadataSet);
      if (setRow != null)
      {
        tableName = setRow.elementAt(setFi[0].m_index);
        prefix = setRow.elementAt(setFi[1].m_index);
        rsetDefStr = setRow.elementAt(setFi[2].m_index);
      }

      // Standard sets keep whatever primary key the existing table has.
      pkColumns = m_workspace.getPrimaryKeys(tableName);
    }

    // Both paths must end with a table name, since every later step targets that table.
    if ((tableName == null) || (tableName.length() == 0))
    {
      throw new ServiceException(
            LocaleUtils.encodeMessage("csMetadataSetTableNameNotDefinedFor", null, metadataSet));
    }

    boolean inTran = false;
    Properties props = null;
    PropParameters args = null;

    if (isNew)
    {
      boolean isTableCreated = false;
      boolean isSchemaAdded = false;
      try
      {
        int numFields = rset.getNumRows();
        // Two extra slots hold the key columns. With 3 fields the array has 5 entries: dID and
        // dSource at 0 and 1, and the fields at 2 to 4.
        FieldInfo[] fieldInfos = new FieldInfo[numFields + 2];
        int i;
        for (i = 0; i < pkColumns.length; ++i)
        {
          String col = pkColumns[i];
          String type = "Text";
          // dID is an Int column and every other key column is Text.
          if (col.equals("dID"))
          {
            type = "Int";
          }
          FieldInfo fi = MetaFieldUtils.createFieldInfo(col, type);
          fieldInfos[i] = fi;
        }

        FieldInfo[] nameIndex = ResultSetUtils.createInfoList(rset, new String[]{"dName"}, true);
        // i carries on from pkColumns.length, so the field columns follow the key columns in the
        // array.
        for (rset.first(); rset.isRowPresent(); rset.next(), ++i)
        {
          String col = rset.getStringValue(nameIndex[0].m_index);
          String type = ResultSetUtils.getValue(rset, "dType");
          FieldInfo fi = MetaFieldUtils.createFieldInfo(col, type);
          fieldInfos[i] = fi;
          Vector row = new Vector();
          row.add(col.toUpperCase());
          row.add(col);
          translationRS.addRow(row);
        }

        // The table and schema entry are created before the transaction begins. If a later step
        // fails, the finally block removes the schema entry and drops the table.
        m_workspace.createTable(tableName, fieldInfos, pkColumns);
        isTableCreated = true;

        ServerSchemaManager schemaManager = SchemaManager.getManager(m_workspace);
        // Signals to addSchemaExistingTable that the table named by schTableName already exists in
        // the database.
        m_binder.putLocal("IsAddExistingTable", "true");
        m_binder.putLocal("schTableName", tableName);
        schemaManager.addSchemaExistingTable(m_workspace, m_binder);
        isSchemaAdded = true;

        m_workspace.beginTranEx(4);
        inTran = true;

        // The set record is inserted from binder locals such as dMetadataSet, dTable and dPrefix.
        m_workspace.addBatch("MetadataSet.IAuxiliaryMetadataSet", m_binder);

        for (rset.first(); rset.isRowPresent(); rset.next())
        {
          // Each field row's values, plus the owning set name, become the parameters of one
          // definition insert.
          props = rset.getCurrentRowProps();
          props.put("dMetadataSet", metadataSet);
          args = new PropParameters(props);
          // Builds a comma-separated list for the audit details; fields a then b give "a,b".
          newFieldsStr += ((newFieldsStr.length() == 0) ? "" : ",") + props.getProperty("dName");
          m_workspace.addBatch("MetadataSet.IAuxiliaryMetadataSetDefField", args);
        }
        m_workspace.executeBatch();

        m_workspace.commitTran();
        inTran = false;
        isTableCreated = false;
        isSchemaAdded = false;

        // Reached only after a successful commit, so a failed creation leaves the counter
        // unchanged.
        synchronized (MetadataSetHandler.class)
        {
          prefixCount = SharedObjects.getEnvironmentInt("AuxiliaryMetdataSetPrefixCount", 0);
          SharedObjects.putEnvironmentValue("AuxiliaryMetdataSetPrefixCount", (""+(++prefixCount)));
        }
      }
      finally
      {
        if (inTran)
        {
          m_workspace.rollbackTran();
        }
        if (isSchemaAdded)
        {
          ServerSchemaManager cleanupManager = SchemaManager.getManager(m_workspace);
          m_binder.putLocal("schTableName", tableName);
          cleanupManager.deleteSchemaTable(m_workspace, m_binder);
        }
        if (isTableCreated)
        {
          // Undoes the createTable above, so a failed creation leaves no orphan table behind.
          m_workspace.deleteTable(tableName);
        }
        m_workspace.clearBatch();
      }
    }
    else
    {
      // Collect the column changes so that a single alterTable call can apply them after every row
      // has been batched.
      Vector addFields = new Vector();
      Vector udpateFields = new Vector();
      Vector delFields = new Vector();

      try
      {
          m_workspace.beginTranEx(4);
          inTran = true;

          // update the Metadata Set record only for auxiliary Metadata Sets
          if (isAuxMetadataSet)
          {
            // Only auxiliary sets have their own set record to update; standard sets change field
            // rows only.
            m_workspace.addBatch("MetadataSet.UAuxiliaryMetadataSet", m_binder);
          }

          String col;
          String type;
          for (rset.first(); rset.isRowPresent(); rset.next())
          {
            props = rset.getCurrentRowProps();
            props.put("dMetadataSet", metadataSet);

            col = props.getProperty("dName");
            type = props.getProperty("dType");
            String fieldStatus = props.getProperty("fieldStatus");
            // Missing or unparsable values count as false, so an updated field's column is left
            // alone unless it is flagged.
            boolean isUpdateTable = StringUtils.convertToBool(props.getProperty("isUpdateTable"), false);

            FieldInfo fi = MetaFieldUtils.createFieldInfo(col, type);
            args = new PropParameters(props);
            String query = null;

            // check if each field is being added, updated, or deleted
            if (fieldStatus.equalsIgnoreCase("new"))
            {
              if (isAuxMetadataSet)
              {
                query = "MetadataSet.IAuxiliaryMetadataSetDefField";
              }
              else
              {
                query = "MetadataSet.Ifield";
              }
              m_workspace.addBatch(query, args);
              addFields.add(fi);

              // map the upper-cased column name to the actual field name
              Vector row = new Vector();
              row.add(col.toUpperCase());
              row.add(col);
              translationRS.addRow(row);
              newFieldsStr += ((newFieldsStr.length() == 0) ? "" : ",") + props.getProperty("dName");
            }
            else if (fieldStatus.equalsIgnoreCase("update"))
            {
              if (isAuxMetadataSet)
              {
                query = "MetadataSet.UAuxiliaryMetadataSetDefField";
              }
              else
              {
                query = "MetadataSet.Ufield";
              }
              m_workspace.addBatch(query, args);
              if (isUpdateTable)
              {
                // A flagged update is applied as dropping and re-adding the column, using the new
                // type.
                udpateFields.add(fi);
              }
              editFieldsStr += ((editFieldsStr.length() == 0) ? "" : ",") + props.getProperty("dName");
            }
            else if (fieldStatus.equalsIgnoreCase("delete"))
            {
              if (isAuxMetadataSet)
              {
                query = "MetadataSet.DAuxiliaryMetadataSetField";
              }
              else
              {
                query = "MetadataSet.Dfield";
              }
              m_workspace.addBatch(query, args);
              delFields.add(fi);
              deleteFieldsStr += ((deleteFieldsStr.length() == 0) ? "" : ",") + props.getProperty("dName");
            }
          }
          int i;
          int nadd = addFields.size();
          int nupdate = udpateFields.size();
          int ndel = delFields.size();
          // Added columns come first in addInfo, and deleted columns first in delStrs, with
          // updated fields after them in each array. For 2 new, 1 update and 1 delete: addInfo =
          // [n1, n2, u1] and delStrs = [d1, u1].
          FieldInfo[] addInfo = new FieldInfo[nadd + nupdate];
          String[] delStrs = new String[nupdate + ndel];
          for (i = 0; i < nadd; ++i)
          {
            addInfo[i] = (FieldInfo)addFields.elementAt(i);
          }
          for (i = 0; i < ndel; ++i)
          {
            FieldInfo fi = (FieldInfo)delFields.elementAt(i);
            delStrs[i] = fi.m_name;
          }
          for (i = 0; i < nupdate; ++i)
          {
            FieldInfo fi = (FieldInfo)udpateFields.elementAt(i);
            addInfo[nadd + i] = fi;
            delStrs[ndel + i] = fi.m_name;
          }

          // The table is altered before the batched definition changes run, all inside the same
          // transaction.
          m_workspace.alterTable (tableName, addInfo, delStrs, pkColumns);
          m_workspace.executeBatch();

          m_workspace.commitTran();
          inTran = false;
      }
      finally
      {
        if (inTran)
        {
          // A rollback here discards the batched record changes; the shown code takes no step to
          // reverse the alterTable call.
          m_workspace.rollbackTran();
        }
        m_workspace.clearBatch();
      }
    }

    // Runs after the commit to refresh the stored definitions, using the table and definition
    // names worked out above.
    MetadataSetUtils.update(m_binder, m_workspace, m_service, metadataSet, rsetDefStr, tableName, isAuxMetadataSet);
    updateAuxiliaryMetadataSetList();

    // One line per non-empty list, for example a localized "new fields" label followed by ":
    // 'a,b'" and a newline. Empty lists add nothing.
    String details =
      ((newFieldsStr.length() == 0) ? "" :
            (LocaleResources.getString("wwMetadataSet_NewFields", m_service)
              + ": '" + newFieldsStr + "'\n"))
      + ((editFieldsStr.length() == 0) ? "" :
            (LocaleResources.getString("wwMetadataSet_EditedFields", m_service)
              + ": '" + editFieldsStr + "'\n"))
      + ((deleteFieldsStr.length() == 0) ? "" :
            (LocaleResources.getString("wwMetadataSet_DeletedFields", m_service)
              + ": '" + deleteFieldsStr + "'\n"));

    m_binder.putLocal("auditObjectType", "wwMetadataSet");
    // The audit action and class are wwCreate for a new set and wwEdit otherwise.
    m_binder.putLocal("auditAction", (isNew) ? "wwCreate" : "wwEdit");
    m_binder.putLocal("auditActionClass", (isNew) ? "wwCreate" : "wwEdit");
    m_binder.putLocal("SkipAuditMetadata", "1");
    m_binder.putLocal("details", details);
    m_binder.putLocal("objectID", metadataSet);
    m_binder.putLocal("objectName", metadataSet);

    PluginFilters.filter("doRmaAudit", m_workspace, m_binder, m_service);
  }

  /**
   * When a Metadata Set is created, deleted, or updated, all the dynamic list caches
   * need to be updated. This is done by turning the new ResultSet of Metadata Sets (
   * with QAuxiliaryMetadataSets) into a DataResultSet so that it is in a format
   * usable by the shared objects, then it is set into the shared objects table.
   */
  public void updateAuxiliaryMetadataSetList()
    throws DataException
  {
    // The query takes its parameters from the current request binder.
    ResultSet auxMetadataSets =
    m_workspace.createResultSet("MetadataSet.QAuxiliaryMetadataSets", m_binder);

    if (auxMetadataSets != null)
    {
      // get the list of auxiliary metadata sets
      DataResultSet auxMetadataList = new DataResultSet();
      // The result is copied into a DataResultSet that the shared table store can hold. A null
      // result leaves the previous shared list in place.
      auxMetadataList.copy(auxMetadataSets);
      SharedObjects.putTable("AuxiliaryMetadataSetList", auxMetadataList);
    }
  }

  /**
   * Perform validation on fields within a Metadata Field edit form. i.e. supply
   * default values when not present.
   */
  public void validateMetafieldData()
    throws DataException, ServiceException
  {
    // Each flag is defaulted only when missing or empty: enabled 1, option list 0, required 0,
    // searchable 1. Values the caller supplied are kept.
    String dIsEnabled = m_binder.getLocal("dIsEnabled");
    if (dIsEnabled == null || dIsEnabled.length() == 0)
    {
      m_binder.putLocal("dIsEnabled", "1");
    }
    String dIsOptionList = m_binder.getLocal("dIsOptionList");
    if (dIsOptionList == null || dIsOptionList.length() == 0)
    {
      m_binder.putLocal("dIsOptionList", "0");
    }

    String dIsRequired = m_binder.getLocal("dIsRequired");
    if (dIsRequired == null || dIsRequired.length() == 0)
    {
      m_binder.putLocal("dIsRequired", "0");
    }

    String dIsSearchable = m_binder.getLocal("dIsSearchable");
    if (dIsSearchable == null || dIsSearchable.length() == 0)
    {
      m_binder.putLocal("dIsSearchable", "1");
    }
  }

  /**
   * Add the prefix of the metadata set to the field name if a prefix exists.
   */
  public void checkForPrefix()
    throws DataException, ServiceException
  {
    boolean isImporting = m_service.isConditionVarTrue("isRmaImporting");
    // Either the isRmaImporting or the isRmaUpdating condition turns off prefixing, so names
    // arriving through those flows are kept as given.
    isImporting = isImporting ? true : m_service.isConditionVarTrue("isRmaUpdating");

    if (isImporting)
    {
      return;
    }

    String metaSet = m_binder.getLocal("dMetadataSet");
    if (metaSet != null && metaSet.length() > 0)
    {
      // Without the shared MetadataSets table, or without a row for this set, dName stays as it
      // is.
      DataResultSet rset = SharedObjects.getTable("MetadataSets");
      if (rset == null || rset.isEmpty())
      {
        return;
      }

      FieldInfo[] fi = ResultSetUtils.createInfoList(rset, new String[]{"dMetadataSet", "dPrefix"}, true);
      Vector<String> v = rset.findRow(fi[0].m_index, metaSet);
      if (v == null)
      {
        return;
      }

      // The prefix is joined with no separator. Prefix Cust and dName Code give CustCode.
      String prefix = v.elementAt(fi[1].m_index);
      if (prefix != null && prefix.length() > 0)
      {
        String dName = m_binder.getLocal("dName");
        m_binder.putLocal("dName", prefix + dName);
      }
    }
  }

   /**
    * Loads the Metadata Set named by dMetadataSet into the binder; the name must
    * be given.
    */
  public void loadAndValidateMetadataSet()
    throws DataException, ServiceException
  {
    String metadataSetName = m_binder.getLocal("dMetadataSet");

    if (metadataSetName == null || metadataSetName.length() == 0)
    {
      m_service.createServiceException(null, "!csMetadataSetSpecifyMetadataSetName");
    }

    // The static overload does the lookup on the request binder.
    loadAndValidateMetadataSet(metadataSetName, m_binder);
  }

  /**
   * Stores the table and metadata definition names of the given Metadata Set
   * in the binder.
   */
  public static void loadAndValidateMetadataSet(String metadataSetName, DataBinder binder)
    throws DataException, ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("MetadataSets");
    // Acts only when the shared table has a current row and contains the named set. Otherwise the
    // binder is left unchanged.
    if (drset != null && drset.isRowPresent())
    {
      FieldInfo[] fi = ResultSetUtils.createInfoList(drset,
        new String[] {"dMetadataSet", "dTable", "dMetaDefName"}, true);
      Vector<String> v = drset.findRow(fi[0].m_index, metadataSetName);
      if (v != null)
      {
        // store metadata set info for easy access when needed
        String table = v.elementAt(fi[1].m_index);
        String customMetaDef = v.elementAt(fi[2].m_index);
        // The keys carry the set name, for example Foo.table and Foo.customMetaDefName.
        // updateMetaDefAndQueries reads these keys.
        binder.putLocal(metadataSetName+".table", table);
        binder.putLocal(metadataSetName+".customMetaDefName", customMetaDef);

        //Retrieve the custom metadata definitions from the shared objects
        DataResultSet customMetaRset = SharedObjects.getTable(customMetaDef);
        MetaFieldData metaData = null;
        // The definition table is used directly if it is already a MetaFieldData; otherwise a new
        // MetaFieldData is built from it.
        if (customMetaRset instanceof MetaFieldData)
        {
          metaData = (MetaFieldData) customMetaRset;
        }
        else
        {
          metaData = new MetaFieldData();
          metaData.init(customMetaRset);
        }
      }
    }
  }

  /**
   * This method serves primarily to validate if a proposed Metadata Set and its fields
   * are valid, then throw an exception if necessary. It also forms the error message
   * to be thrown.
   */
  public void validateMetadataSetEx(boolean isAuxMetadataSet, String metadataSet, String tableName, MutableResultSet rset)
    throws DataException, ServiceException
  {
    // validate input params
    //Checking each piece of metadata
    validateDatabaseFieldName(metadataSet, "csMetadataSetSpecifyMetadataSetName");

    // Only auxiliary sets have their table name checked here, because standard sets take theirs
    // from the shared table.
    if (isAuxMetadataSet)
    {
      validateDatabaseFieldName(tableName, "csMetadataSetSpecifyTableName");
    }

    String errMsg = null;
    FieldInfo[] fi = ResultSetUtils.createInfoList(rset,
      new String[] { "dName", "dType", "dOptionListKey", "dIsOptionList", "dDefaultValue" }, true);

    String name;
    String type;
    String optionListKey;
    for (rset.first(); rset.isRowPresent(); rset.next())
    {
      // Check dName validity
      name = rset.getStringValue(fi[0].m_index);
      validateDatabaseFieldName(name, "csMetadataSetSpecifyFieldName");

      //Set dIsOptionList based on dOptionListKey
      optionListKey = rset.getStringValue(fi[2].m_index);
      // dIsOptionList is always recomputed from dOptionListKey, overriding any value sent: "0"
      // when the key is empty and "1" otherwise.
      if (optionListKey == null || optionListKey.length() == 0)
      {
        rset.setCurrentValue(fi[3].m_index, "0");
      }
      else
      {
        rset.setCurrentValue(fi[3].m_index, "1");
      }

      //Check that dType is given
      type = rset.getStringValue(fi[1].m_index);
      // A missing type is an error. Otherwise a non-empty default must parse as the type: for Int,
      // "12" passes and "1.5" fails; Date uses locale date parsing. Other types are not checked.
      if (type == null || type.length() == 0)
      {
        errMsg = LocaleResources.getString("csMetadataSetSpecifyFieldType", m_service, name);
      }
      else
      {
        //validate if default is corresponding to correct type
        String defaultValue = rset.getStringValue(fi[4].m_index);
        if (defaultValue != null && defaultValue.length() > 0)
        {
          try
          {
            if (type.equals("Int"))
            {
              Integer.parseInt(defaultValue);
            }
            else if (type.equals("Date"))
            {
              LocaleResources.parseDate(defaultValue, m_service);
            }
          }
          catch (Exception e)
          {
            errMsg = LocaleResources.getString("csMetadataSetInvalidValueForFieldType", m_service, name, type);
          }
        }
      }
      // Stops at the first row that fails, so the error names only that field.
      if (errMsg != null)
      {
        throw new ServiceException(errMsg);
      }
    }
  }

   /**
    * This method takes a DataResultSet name and JSON String name.  It then looks up
    * the DataResultSet and converts it over to the JSON string format.
    */
  public void convertResultSetToJsonFormatText()
    throws DataException, ServiceException
  {
    DataBinder jsonBinder = new DataBinder();
    // retrieve params
    String resultSetStr = m_currentAction.getParamAt(0);
    String jsonStrName = m_currentAction.getParamAt(1);
    String jsonStr = "";
    DataResultSet rset = null;

    boolean isSharedObject = false;

    // When isSharedObject is true the set comes from the shared tables; otherwise it comes from
    // the request binder.
    isSharedObject = StringUtils.convertToBool(m_binder.getLocal("isSharedObject"), false);

    if (isSharedObject)
    {
      DataResultSet sharedRset = SharedObjects.getTable(resultSetStr);
      if (sharedRset != null)
      {
        rset = new DataResultSet();
        rset.copy(sharedRset);
      }
    }
    else
    {
      rset = (DataResultSet)m_binder.getResultSet(resultSetStr);
    }

    if (rset != null)
    {
      // Adds the fieldStatus and isUpdateTable columns to the result set before serializing, so
      // edit forms can send back the per-row flags that auxiliaryMetadataObjectAddOrEdit reads.
      Vector appendList = new IdcVector();
      FieldInfo fi = new FieldInfo();
      fi.m_name = "fieldStatus";
      fi.m_type = 6;
      appendList.addElement(fi);

      FieldInfo fi2 = new FieldInfo();
      fi2.m_name = "isUpdateTable";
      fi2.m_type = 6;
      appendList.addElement(fi2);
      rset.mergeFieldsWithFlags(appendList, 0);

      jsonBinder.addResultSet(resultSetStr, rset);
    }
    // When no result set was found, the JSON of an empty binder is still stored under the
    // requested name.
    jsonStr = JsonUtils.binderToJsonString(jsonBinder);
    m_binder.putLocal(jsonStrName,jsonStr);
  }

  /**
   * Calls the filter named after the Metadata Set.
   */
  public void callMetadataSetFilter()
    throws ServiceException, DataException
  {
    String dMetadataSet = m_binder.getLocal("dMetadataSet");
    // The filter name is built from the set name, so set Foo runs the filter metadataset_Foo.
    PluginFilters.filter("metadataset_"+dMetadataSet, m_workspace, m_binder, m_service);
  }

  /**
   * Merges the auxiliary Metadata Sets in the binder into the shared standard
   * Metadata Sets and adds the result to the binder.
   */
  public void mergeStandardMetadataSet()
    throws ServiceException, DataException
  {
    // Parameter 0 names the shared standard table, parameter 1 names the binder's auxiliary result
    // set, and parameter 2 names the combined result set to publish.
    String stdMetaSetStr = m_currentAction.getParamAt(0);
    String auxMetaSetStr = m_currentAction.getParamAt(1);
    String allMetaSetStr = m_currentAction.getParamAt(2);

    DataResultSet sharedStdRset = SharedObjects.getTable(stdMetaSetStr);
    DataResultSet stdRset = null;
    if (sharedStdRset != null)
    {
      stdRset = new DataResultSet();
      stdRset.copy(sharedStdRset);
    }
    DataResultSet auxRset = (DataResultSet)m_binder.getResultSet(auxMetaSetStr);
    // Nothing is published when the standard table is missing or has no current row. Auxiliary
    // rows are merged only when some exist.
    if (stdRset != null && stdRset.isRowPresent())
    {
      if (auxRset != null && auxRset.isRowPresent())
      {
        stdRset.merge("dMetadataSet", auxRset, false);
        // Rewinds after the merge so readers of the combined set start at the first row.
        stdRset.first();
      }
      m_binder.addResultSet(allMetaSetStr, stdRset);
    }
  }

  /**
   * Requires dMetadataSet and the Metadata Set's table and definition names in the binder.
   */
  public void updateMetaDefAndQueries()
  {
    String dMetadataSet = m_binder.getLocal("dMetadataSet");
    // Both names come from the binder keys that loadAndValidateMetadataSet stores.
    String strResultSetStore = m_binder.getLocal(dMetadataSet + ".customMetaDefName");
    String strTable = m_binder.getLocal(dMetadataSet + ".table");
    boolean isNew = StringUtils.convertToBool(m_binder.getLocal("isNew"), false);
    boolean isDelete = StringUtils.convertToBool(m_binder.getLocal("isDelete"), false);
    boolean isUpdate = StringUtils.convertToBool(m_binder.getLocal("isUpdate"), false);

    try
    {
      String[] pkColumns = m_workspace.getPrimaryKeys(strTable);

      String col = m_binder.get("dName");
      String type = m_binder.get("dType");
      FieldInfo fi = MetaFieldUtils.createFieldInfo(col, type);
      // Each array has a single slot, and a slot that is not set stays null.
      FieldInfo[] addInfo = new FieldInfo[1];
      String[] delStrs = new String[1];
      boolean alterTable = false;

      // The checks run in order isNew, then isUpdate, then isDelete. An update alters the table
      // only when the field's m_type is 6, in which case the column is dropped and re-added.
      if (isNew)
      {
        addInfo[0] = fi;
        alterTable = true;
      }
      else if (isUpdate && fi.m_type == 6)
      {
        addInfo[0] = fi;
        delStrs[0] = fi.m_name;
        alterTable = true;
      }
      else if (isDelete)
      {
        delStrs[0] = fi.m_name;
        alterTable = true;
      }

      if (alterTable)
      {
        m_workspace.alterTable (strTable, addInfo, delStrs, pkColumns);
      }

      // Runs even when the table was not altered, so the stored definitions are always refreshed.
      MetadataSetUtils.update(m_binder, m_workspace, m_service, dMetadataSet, strResultSetStore, strTable, false);
    }
    catch(DataException e)
    {
      // The method declares no checked exceptions, so data and service errors are rethrown wrapped
      // as RuntimeException causes.
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
    catch(ServiceException e)
    {
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
  }

  /**
   * This method is used to calculate an available column name, to be used
   * by a new row in the metadata set edit form.
   */
  public void setNextColumnCount()
    throws DataException
  {
    // Parameter 0 names the result set of existing fields to scan.
    String metaRsetName = m_currentAction.getParamAt(0);

    int lastCount = 0;
    int count = 0;
    int nextColumnCount = 0;

    ResultSet metaRset = m_binder.getResultSet(metaRsetName);
    if (metaRset != null && metaRset.isRowPresent())
    {
      metaRset.first();
      while (metaRset.isRowPresent())
      {
        String name = ResultSetUtils.getValue(metaRset, "dName");
        String suffix = null;
        // Only the text after the last underscore counts, and a name starting with an underscore
        // is ignored. Names x_3, y_10 and z give a highest count of 10, so nextColumnCount becomes
        // 11.
        int index = name.lastIndexOf('_');
        if (index > 0)
        {
          suffix = name.substring(index+1);
        }
        if (NumberUtils.isInteger(suffix))
        {
          count = Integer.parseInt(suffix);
          if (count > lastCount)
          {
            lastCount = count;
          }
        }
        metaRset.next();
      }
      nextColumnCount = lastCount;
      // Rewinds so later readers of the same result set start at the first row.
      metaRset.first();
    }
    // With no result set or no rows, lastCount stays 0 and the value returned is 1.
    m_binder.putLocal("nextColumnCount", Integer.toString(++nextColumnCount));

    //doesn't matter if null or empty, we return "1"
  }

    /**
     * This method is used to fill a DataResultSet row with a fieldName, type,
     * length, and isPrimary values.
     */
  protected void addRow(FieldInfo[] fi, DataResultSet dbColRset, String fieldName, String type, String length, String isPrimary)
  {
    // fi must give the column indexes for name, type, length and primary flag, in that order,
    // matching the arguments.
    List row = dbColRset.createEmptyRowAsList();

    row.set(fi[0].m_index, fieldName);
    row.set(fi[1].m_index, type);
    row.set(fi[2].m_index, length);
    row.set(fi[3].m_index, isPrimary);

    dbColRset.addRowWithList(row);
  }

  protected void validateDatabaseFieldName(String name, String emptyErrorStr)
    throws ServiceException
  {
    // The switch maps the check's return codes to messages: 0 passes, -1 uses the caller's
    // empty-name message, -2 reports spaces, -3 an invalid character, and any other code a generic
    // invalid-name message.
    int val = Validation.checkDatabaseFieldName(name);
    String errMsg = null;
    if (val != 0)
    {
      switch(val)
      {
        case -1:
          errMsg = LocaleResources.getString(emptyErrorStr, m_service);
          break;
        case -2:
          errMsg = LocaleResources.getString("csMetadataSetNameCannotContainSpaces", m_service, name);
          break;
        case -3:
          errMsg = LocaleResources.getString("csMetadataSetInvalidCharInFieldName", m_service, name);
          break;
        default:
          errMsg = LocaleResources.getString("csMetadataSetInvalidNameFor", m_service, name);
          break;
      }
    }

    if (errMsg != null && errMsg.length() > 0)
    {
      throw new ServiceException(errMsg);
    }
  }

  protected boolean checkForExistingTableName(String tableName)
    throws ServiceException, DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dTable", tableName);
    // Any row returned by MetadataSet.Qtable means the table name is already taken.
    ResultSet rset = m_workspace.createResultSet("MetadataSet.Qtable", db);

    if (rset.isEmpty())
    {
      return false;
    }
    return true;
  }

  protected boolean checkForExistingPrefix(String prefix)
    throws ServiceException, DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dPrefix", prefix);
    // Any row returned by MetadataSet.Qprefix means the prefix is already in use.
    ResultSet rset = m_workspace.createResultSet("MetadataSet.Qprefix", db);

    if (rset.isEmpty())
    {
      return false;
    }
    return true;
  }

  protected boolean checkForExistingMetadataSet(String metadataSet)
    throws ServiceException, DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dMetadataSet", metadataSet);
    // Uses the same lookup as the delete action, so a set counts as existing exactly when delete
    // would find it.
    ResultSet rset = m_workspace.createResultSet("MetadataSet.QAuxiliaryMetadataSet", db);

    if (rset.isEmpty())
    {
      return false;
    }
    return true;
  }

  protected void removeMetadataFromArchives(String metadataSet)
    throws DataException, ServiceException
  {
    // The collection is found from the IDC_Name environment value. Without it, no archive is
    // touched.
    CollectionData collection = ArchiveUtils.getCollection(SharedObjects.getEnvironmentValue("IDC_Name"));
    if (collection == null)
    {
      return;
    }

    String collectionFile = "collection.hda";
    DataBinder db = new DataBinder();
    // Loads the collection's collection.hda; if loading fails, the archives are left alone.
    if (!ResourceUtils.serializeDataBinder(collection.m_location, collectionFile, db, false, true))
    {
      return;
    }

    ResultSet archives = db.getResultSet("Archives");
    if (archives != null && !archives.isEmpty())
    {
      for (archives.first(); archives.isRowPresent(); archives.next())
      {
        String archiveName = archives.getStringValueByName("aArchiveName");
        if (archiveName == null || archiveName.length() == 0)
        {
          continue;
        }
        DataBinder archiveDb = new DataBinder();
        // Each archive's directory is the collection location followed by the lower-cased archive
        // name.
        String archiveLocation = collection.m_location + archiveName.toLowerCase();
        if (!ResourceUtils.serializeDataBinder(archiveLocation, "archive.hda", archiveDb, false, true))
        {
          continue;
        }
        String exportTables = archiveDb.getLocal("aExportTables");
        if (exportTables == null || exportTables.length() == 0)
        {
          continue;
        }

        // Rebuilds the list without the set. For "A,Foo,B" and set Foo the result is "A,B", and
        // the matching aExportTableFoo local is also removed.
        String[] tableArray = exportTables.split(",");
        boolean isFound = false;
        String newExportTables = "";
        for (int i=0; i < tableArray.length; i++)
        {
          if (metadataSet.equals(tableArray[i]) )
          {
            archiveDb.removeLocal("aExportTable"+metadataSet);
            isFound = true;
          }
          else
          {
            newExportTables += ((newExportTables.length() > 0) ? "," : "") + tableArray[i];
          }
        }

        // archive.hda is rewritten only when the set was actually listed, so other archives keep
        // their files untouched.
        if (isFound)
        {
          archiveDb.putLocal("aExportTables", newExportTables);
          ResourceUtils.serializeDataBinder(archiveLocation, "archive.hda", archiveDb, true, false);
        }
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns the same fixed string whatever argument is passed.
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
