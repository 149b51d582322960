/*
 * Builds and maintains metadata set definitions stored as SharedObjects tables. A set-list table
 * maps each set name to a result set, and each row of that result set names a per-group definition
 * table. These tables are walked to report duplicate fields, merged into a MetaFieldData or
 * SchemaFieldConfig, or merged into a binder's definition result set. update reads a set's fields
 * from the workspace and publishes them under a shared table name; for auxiliary sets it also
 * prefixes each dName and rebuilds that table's insert/update query definitions and column map.
 * All methods are static, and the class keeps no state of its own.
 */
package metadataset;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.json.JsonUtils;
import zendatra.server.IdcSystemLoader;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaFieldConfig;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class MetadataSetUtils
{
    /**
     * Does some minimal verification only; reports fields that appear more than once
     * within a metadata set as errors.
     * @param cxt
     * @param rsMetadataSets
     * @throws DataException
     * @throws ServiceException
     */
    static public void validateDuplicates (ExecutionContext cxt, ResultSet rsMetadataSets)
    throws DataException, ServiceException
    {
        // A null or empty set list returns without reporting. first() also places the cursor on
        // the first row, which the do-while below needs before its first read.
        if (rsMetadataSets == null || rsMetadataSets.first() == false)
        {
            return;
        }

        int nMetadataSetNameIndex = ResultSetUtils.getIndexMustExist(rsMetadataSets, "name");
        int nResultSetIndex = ResultSetUtils.getIndexMustExist(rsMetadataSets, "resultset");

        // For each set, the "resultset" column names a table whose "name" rows list the definition
        // tables belonging to that set.
        do
        {
            String strMetadataSetName = rsMetadataSets.getStringValue(nMetadataSetNameIndex);
            String strResultSet = rsMetadataSets.getStringValue(nResultSetIndex);
            ResultSet rsTable = SharedObjects.getTable(strResultSet);

            if (rsTable == null || rsTable.first() == false)
            {
                // Inside a do-while, continue jumps to the loop condition, so next() still runs
                // and the walk moves on to the following set.
                continue;
            }
            int nNameIndex = ResultSetUtils.getIndexMustExist(rsTable, "name");

            // mFields is created once per set, so a field shared by two different sets is not
            // reported. It maps each dName to the first definition table in which it was seen.
            Map mFields = new HashMap();
            do
            {
                String strName = rsTable.getStringValue(nNameIndex);
                ResultSet rsMeta = SharedObjects.getTable(strName);
                 if (rsMeta == null || rsMeta.first() == false)
                {
                    // As above, continue still advances rsTable through the while condition.
                    continue;
                }

                int ndNameIndex = ResultSetUtils.getIndexMustExist(rsMeta, "dName");
                do
                {
                    String strdName = rsMeta.getStringValue(ndNameIndex);
                    // Example: if tables A and B of set S both define xFoo, the hit in B reports
                    // xFoo with S, then A with B. The first entry is kept, nothing is thrown, and
                    // scanning goes on.
                    if (mFields.containsKey(strdName) == true)
                    {
                        IdcMessage msg = new IdcMessage("csMetadataSetDuplicateField", new Object[] {strdName, strMetadataSetName} );
                        Report.error("metadataset", null, msg);
                        IdcMessage msg1 = new IdcMessage("csMetadataSetDuplicateFieldRS", new Object[] {mFields.get(strdName), strName} );
                        Report.error("metadataset", null, msg1);
                    }
                    else
                    {
                        mFields.put(strdName, strName);
                    }
                }while (rsMeta.next() == true);
            } while (rsTable.next() == true);

        }while (rsMetadataSets.next() == true);
    }

    /**
     * loads/reloads Column Map from MetaFieldData
     * @param ws
     * @param mfd metadata
     * @throws DataException
     */
    static public void loadColumnMap(Workspace ws, MetaFieldData mfd) throws DataException
    {
       // Workspaces that are not JDBC get no column map, and the call returns without error.
       if (ws instanceof JdbcWorkspace == false)
       {
           return;
       }

        // Each field gives one row pairing its upper-cased name with its dName as the alias, e.g.
        // "xTitle" gives ("XTITLE", "xTitle").
        DataResultSet drs = new DataResultSet(new String[] {"column", "alias"});
        // An empty mfd still loads a map, but one with no rows.
        if (mfd.first() == true)
        {
            int nNameIndex = ResultSetUtils.getIndexMustExist(mfd, "dName");
            do
            {
                Vector vRow = new Vector();
                String strName = mfd.getStringValue(nNameIndex);
                vRow.add(strName.toUpperCase());
                vRow.add(strName);
                drs.addRow(vRow);
            } while (mfd.next() == true);
        }

        ws.loadColumnMap(drs);
    }

    /**
     *
     * @param cxt
     * @param strType Document type or doc meta
     * @param strTable metadata set shared object table
     * @return
     * @throws DataException
     * @throws ServiceException
     */

    static public MetaFieldData getMetaFieldData(ExecutionContext cxt, String strType, String strTable) throws DataException, ServiceException
    {
        // The "Document" type bypasses the set tables and returns the shared DocMetaDefinition
        // table itself; no new MetaFieldData is built.
        if (strType.equals("Document") == true)
        {
            return (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
        }

        // drsDefinitions starts empty. If strType has no row in strTable, the result is a
        // MetaFieldData initialised from no rows.
        DataResultSet drsDefinitions = new DataResultSet();
        DataResultSet drs = SharedObjects.getTable(strTable);
        Vector v = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "name"), strType);
        if (v != null && v.isEmpty() == false) {
            // The set's "resultset" value is read from the current row of drs.
            String strResultSet = ResultSetUtils.getValue(drs, "resultset");
            ResultSet rsSet = SharedObjects.getTable(strResultSet);
            if (rsSet != null && rsSet.first() == true) {
                do {
                    String strName = ResultSetUtils.getValue(rsSet, "name");
                    DataResultSet drsMeta = SharedObjects.getTable(strName);
                    if (drsMeta != null) {
                        // Rows from each group's definition table are merged into drsDefinitions
                        // in the order the groups are listed. Groups whose table is missing are
                        // skipped.
                        drsDefinitions.merge(null, drsMeta, false);
                    }
                } while (rsSet.next() == true);
            }
        }

        MetaFieldData mfd = new MetaFieldData();
        try
        {
            mfd.init(drsDefinitions);
        }
        catch (DataException de) {
            // The type and the merged definitions are traced before rethrowing, so the caller
            // still receives the DataException.
            Report.trace("metadataset", "Error with " + strType + "\n\r " + drsDefinitions, null);
            throw de;
        }
        return mfd;
    }

    static public DataResultSet getStandardFieldIncludes(String strType) throws DataException, ServiceException
    {
        DataResultSet drs = SharedObjects.getTable("StandardFieldIncludes");

        return drs;
    }

    static public SchemaFieldConfig getSchemaFieldConfig(ExecutionContext cxt, String strType, String strTable) throws DataException, ServiceException
    {

        // For "Document", the shared SchemaFieldConfig table is returned, cast through Object.
        if (strType.equals("Document") == true)
        {
            return (SchemaFieldConfig)(Object)SharedObjects.getTable("SchemaFieldConfig");
        }

        // For any other type, a new config is filled one definition row at a time. If the set or
        // its group list is missing, an empty config is returned.
        SchemaFieldConfig sfc = new SchemaFieldConfig();
        DataResultSet drs = SharedObjects.getTable(strTable);
        Vector v = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "name"), strType);
        if (v != null && v.isEmpty() == false)
        {
            String strResultSet = ResultSetUtils.getValue(drs, "resultset");
            DataResultSet drsSet = SharedObjects.getTable(strResultSet);
            if (drsSet != null)
            {
                // A group list with no rows gives the empty config straight away.
                if (drsSet.first() == false)
                {
                    return sfc;
                }
                do
                {
                    String strName = ResultSetUtils.getValue(drsSet, "name");
                    ResultSet rsMeta = SharedObjects.getTable(strName);
                    if (rsMeta != null && rsMeta.first() == true)
                    {
                        do
                        {
                            // rsMeta is on a valid row here, so the binder is never null. Each
                            // row's dName is copied to schFieldName before the binder is passed to
                            // sfc.update.
                            DataBinder db = getDataBinderFromResultSet(rsMeta);
                            db.putLocal("schFieldName", db.getLocal("dName"));
                            sfc.update(db, 0L);
                        }while (rsMeta.next() == true);
                    }
                }while (drsSet.next() == true);
            }
        }

        return sfc;
    }

    static public DataBinder getDataBinderFromResultSet(ResultSet rs)
    {
        // A null field list means every column of the current row is copied.
        return getDataBinderFromResultSet(rs, null);
    }

    static public DataBinder getDataBinderFromResultSet(ResultSet rs, String[] strFields)
    {
        DataBinder db = null;
        // Returns null, not an empty binder, when there is no result set or no current row, so
        // callers must check the result.
        if (rs == null || rs.isRowPresent() == false)
        {
            return db;
        }

        db = new DataBinder();
        // In named mode, every listed field must exist. A missing name throws an unchecked
        // RuntimeException, and any values copied before it are lost with the binder.
        if (strFields != null)
        {
            for (int i = 0; i < strFields.length; ++i)
            {
                FieldInfo fi = new FieldInfo();
                rs.getFieldInfo(strFields[i], fi);
                if (fi.m_index != -1)
                {
                    setDataBinderValue(db, rs, fi);
                }
                else
                {
                    throw new RuntimeException(strFields[i] + " not found");
                }
            }
        }
        else
        {
            // Copies columns by index, in the result set's own field order.
            for (int i = 0; i < rs.getNumFields(); ++i)
            {
                FieldInfo fi = new FieldInfo();
                rs.getIndexFieldInfo(i, fi);
                setDataBinderValue(db, rs, fi);
            }
        }
        return db;
    }

    static public void setDataBinderValue(DataBinder db, ResultSet rs, FieldInfo fi)
    {
        // type 5 is a date field
        if (fi.m_type == 5)
        {
            // A non-null date is stored as a date. A null date stores no value but still marks the
            // field's type as "date" in the binder.
            Date date = rs.getDateValue(fi.m_index);
            if (date != null)
            {
                db.putLocalDate(fi.m_name, date);
            }
            else
            {
                db.setFieldType(fi.m_name, "date");
            }
        }
        else
        {
            // Null string values are skipped, so the binder has no key for them. Empty strings are
            // still stored.
            String value = rs.getStringValue(fi.m_index);
            if (value != null)
            {
                db.putLocal(fi.m_name, value);
            }
        }
    }

    /**
     * Tests if row with given strType present in a table defined by strTable
     * @param strType - type of metadata set
     * @param strTable - metadata set shared object table
     * @return
     * @throws DataException
     */
    static public boolean doesExist(String strType, String strTable) throws DataException
    {
        // Returns true whenever findRow finds a row whose "dMetadataSet" column equals strType.
        DataResultSet drs = SharedObjects.getTable(strTable);
        Vector v = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "dMetadataSet"), strType);
        return (v != null);
    }

    static public void convertJsonFormatStringToDataBinder(DataBinder binder, String jsonStr)
    throws IOException
    {
        char[] chs = jsonStr.toCharArray();
        // The whole string is parsed from offset 0 into a map. Result sets that
        // mergeIntoDataBinder creates are collected in newResultSets so their localization can be
        // resolved next.
        Map tmp = JsonUtils.createObject(jsonStr.toCharArray(), new int[] { 0 }, chs.length);
        List newResultSets = new ArrayList();
        JsonUtils.mergeIntoDataBinder(tmp, binder, newResultSets);
        DataSerializeUtils.determineParameterizedLocalization(binder, newResultSets);
    }
    static public void update(DataBinder binder, Workspace ws, ExecutionContext cxt, String strName, String strResultSet, String tableName, boolean isAuxiliaryMetadataSet)
    throws DataException, ServiceException
    {
        Properties p = new Properties();
        // dMetadataSet is the query parameter that selects the set's field rows.
        p.put("dMetadataSet", strName);
        String query = "MetadataSet.QmetadataSet";
        if (isAuxiliaryMetadataSet)
        {
            query = "MetadataSet.QAuxiliaryMetadataSetDefFields";
        }
        ResultSet rsMetadata = ws.createResultSet(query, new PropParameters(p));
        DataResultSet drsMetadata = new DataResultSet();
        // drsMetadata first takes DocMetaDefinition's column layout, then any extra columns from
        // the query, then the query rows merged on dName. This gives the new table the same
        // columns as the standard document definitions.
        DataResultSet docMeta = SharedObjects.getTable("DocMetaDefinition");
        drsMetadata.copyFieldInfo(docMeta);
        drsMetadata.mergeFields(rsMetadata);
        drsMetadata.merge("dName", rsMetadata, false);

        MetaFieldData mfd = new MetaFieldData();
        mfd.init(drsMetadata);
		// For auxiliary sets, each dName is prefixed with the table name, e.g. table "AuxT" and
		// field "xA" give "AuxT_xA". The cursor is then reset to the first row.
		if (isAuxiliaryMetadataSet)
        {
            int index = mfd.getFieldInfoIndex("dName");
			mfd.first();
			while (mfd.isRowPresent())
			{
                String name = mfd.getStringValue(index);
                mfd.setCurrentValue(index, tableName + "_" + name); // prefix table name to make dName unique
				mfd.next();
			}
			mfd.first();
        }
		else
		{
		//set the category on every field
		int catIndex = mfd.getFieldInfoIndex("dCategory");
		// For regular sets, every row gets the category "RM", but only when a dCategory column
		// exists; otherwise the rows are left unchanged.
		if(catIndex >= 0)
		{
			mfd.first();
			while (mfd.isRowPresent())
			{
				mfd.setCurrentValue(catIndex, "RM");
				mfd.next();
			}
		}
		}

        // The table is published under strResultSet, replacing any table already stored under that
        // name.
        SharedObjects.putTable(strResultSet, mfd);
        Report.trace("metadataset", "Updating table " + strResultSet + " with " + mfd.getNumRows(), null);

        // metadataset_change_[metadatasetname]
        String filterName = "metadataset_change_" + strName.toLowerCase();
        if (isAuxiliaryMetadataSet)
        {
            // Auxiliary sets skip the plugin filter and instead rebuild their queries from the
            // prefixed field names.
            refreshDynamicMetadataSetQueries(ws, binder, mfd, strName, tableName);
        }
        else
        {
        PluginFilters.filter(filterName, ws, binder, cxt);
    }
    }

    /**
     * Rebuilds the insert and update queries and the column map for an auxiliary metadata set table.
     * @param ws workspace
     * @param binder updating binder
     * @param metaData MetaFieldData containing the columns
     * @param strName prefix used for creating unique query names.
     * @param tableName table containing metadata fields.
     * @throws DataException
     * @throws ServiceException
     */
    public static void refreshDynamicMetadataSetQueries(Workspace ws, DataBinder binder, MetaFieldData metaData,
                                                        String strName, String tableName)
    throws DataException, ServiceException
    {
        // qlist collects the two generated query definitions, and newColsMap collects the column
        // map rows for the table's fields.
        String[] queryDefCols = { "name", "queryStr", "parameters" };
        DataResultSet qlist = new DataResultSet(queryDefCols);
        DataResultSet newColsMap = new DataResultSet(new String[] {"column", "alias"});

        StringBuffer fieldNames = new StringBuffer();
        StringBuffer qMarks = new StringBuffer();
        StringBuffer updateClauses = new StringBuffer();
        StringBuffer params = new StringBuffer();
        // pastFirstField adds separators only between fields, so no list starts with a comma.
        boolean pastFirstField = false;
        String commaSep = ", ";
        metaData.first();
        while (metaData.isRowPresent())
        {
            String name = metaData.getStringValue(metaData.m_nameIndex);
            String type = metaData.getStringValue(metaData.m_typeIndex);
            boolean isPlaceholder = StringUtils.convertToBool(metaData.getStringValue(metaData.m_isPlaceholderIndex), false);
            // Placeholder fields are left out of the SQL, the parameters and the column map.
            if (!isPlaceholder)
            {
                if (null != newColsMap)
                {
                    QueryUtils.addColumnMapRow(newColsMap, name);
                }
                if (pastFirstField)
                {
                    fieldNames.append(commaSep);
                    qMarks.append(commaSep);
                    updateClauses.append(commaSep);
                    // params holds one "name type" line per field, in the same order as the
                    // question marks.
                    params.append("\n");
                }
                fieldNames.append(name);
                qMarks.append('?');
                updateClauses.append(name);
                updateClauses.append(" = ?");
                params.append(name);
                params.append(" ");
                params.append(type);
                pastFirstField = true;
            }
            metaData.next();
        }

        // Example: table T with fields xA of type tA and xB of type tB gives "INSERT INTO T (dID,
        // xA, xB) VALUES(?, ?, ?)" with parameters "dID int", "xA tA", "xB tB".
        String insertSql = "INSERT INTO " + tableName + " (dID";
        if (fieldNames.length() > 0)
        {
            insertSql = insertSql + ", " + fieldNames;
        }
        insertSql = insertSql + ") VALUES(?";
        if (qMarks.length() > 0)
        {
            insertSql = insertSql + ", " + qMarks;
        }
        insertSql = insertSql + ")";
        // dID comes first in the insert parameters to match the leading "?" in VALUES.
        String insertParams = "dID int\n" + params;

        String updateSql = "UPDATE " + tableName + " SET ";
        if (updateClauses.length() > 0)
        {
            updateSql = updateSql + updateClauses;
        }
        else
        {
            // With no real fields, the statement becomes "SET dID=? WHERE dID = ?". Because params
            // gains "dID int" here, updateParams lists dID twice, once for each question mark.
            updateSql = updateSql + "dID=?";
            params.append("dID int");
        }
        updateSql = updateSql + " WHERE dID = ?";
        // With the example fields, the update is "UPDATE T SET xA = ?, xB = ? WHERE dID = ?". Its
        // parameters are the field lines followed by dID.
        String updateParams = params + "\ndID int";

		// Query names are strName followed by "Imeta" and "Umeta", so each set gets its own pair.
		QueryUtils.addQueryDef(qlist, strName + "Imeta", insertSql, insertParams);
		QueryUtils.addQueryDef(qlist, strName + "Umeta", updateSql, updateParams);
		ws.addQueryDefs(qlist);
        ws.loadColumnMap(newColsMap);

        // A SELECT over tableName is passed to loadDatabaseFieldInfo so the workspace loads the
        // field info for the table's current columns.
        String sqlStr = "SELECT * FROM " + tableName + " WHERE dID=0";
        IdcSystemLoader.loadDatabaseFieldInfo(ws, sqlStr);
    }

    /**
     * adds data from aux metadata tables to the merged Result set
     * @param binder
     * @param metaDef
     * @param auxList
     * @param isExternal true if call from and Ext Search false if Segment Search
     * @param appendExtraInfo true to add category and external table properties to each field
     * @throws ServiceException
     */
    public static void mergeAuxMetadataFields(DataBinder binder,
      String metaDef, String auxList, boolean isExternal, boolean appendExtraInfo)
        throws ServiceException
    {

      // for an external search, only do the work when dSource is set to physical

      String source = binder.getLocal("dSource");
      // An external search continues only when dSource equals "physical", ignoring case. Segment
      // searches always continue.
      if (isExternal && (source == null || source.length() == 0 || !source.equalsIgnoreCase("physical")))
          return;

      // can just return if there are no AuxiliaryMetadataSetList
      DataResultSet allAuxSetList = SharedObjects.getTable("AuxiliaryMetadataSetList");
      // Without an AuxiliaryMetadataSetList table, or when it is empty, the binder is left
      // untouched.
      if (allAuxSetList == null || allAuxSetList.isEmpty())
      {
        return;
      }

      // The binder's own result set is preferred, and a copy of the shared table is the fallback.
      // Either way, it is the object that receives the merges and is added back at the end.
      DataResultSet drs = (DataResultSet) binder.getResultSet(metaDef);
      if(drs == null)
          drs = copyTable(SharedObjects.getTable(metaDef));

      List<String> auxMetaSetList = StringUtils.makeListFromSequenceSimple(auxList);
      for (int i=0; i < auxMetaSetList.size(); i++)
      {
        String metaDefStr = auxMetaSetList.get(i);
        DataResultSet metaSet = copyTable(SharedObjects.getTable(metaDefStr + "Definition"));
        DataBinder exProp = new DataBinder();
        // Column 0 of AuxiliaryMetadataSetList holds the set name and column 1 holds its table
        // name.
        Vector v = allAuxSetList.findRow(0, metaDefStr);
        String tableName = (String)v.elementAt(1);

        exProp.putLocal("externalTable", tableName);
        if (isExternal)
        {
          // The relation joins the auxiliary table on dID and source: to ExtItems for external
          // searches, or to DocMeta (via xSource) for segment searches.
          exProp.putLocal("externalTableRelations", "ExtItems.dID="+ tableName+".dID,ExtItems.dSource="+tableName+".dSource");
        }
        else
        {
          exProp.putLocal("externalTableRelations", "DocMeta.dID="+ tableName+".dID,DocMeta.xSource="+tableName+".dSource");
        }

        // Only a definition table that exists and has rows is merged. Other sets listed
        // in auxList still add nothing.
        if (null != metaSet && !metaSet.isEmpty())
        {
          try
          {
            if (appendExtraInfo)
            {
              //stuff the  extra fields into the  metaSet
              List finfo = new ArrayList();
              String category = "RM";
              FieldInfo catFi = new FieldInfo();
              catFi.m_name = "dCategory";
              finfo.add(catFi);
              FieldInfo extraFi = new FieldInfo();
              extraFi.m_name = "dExtraProperties";
              finfo.add(extraFi);
              // dCategory and dExtraProperties are added as columns if they are absent. This lets
              // createInfoList (called with true) resolve both indexes.
              metaSet.mergeFieldsWithFlags(finfo, 0);
              FieldInfo[] fiList = ResultSetUtils.createInfoList(metaSet,
                                                                 new String[] { "dCategory", "dExtraProperties" }, true);
              metaSet.first();
              while (metaSet.isRowPresent())
              {
                metaSet.setCurrentValue(fiList[0].m_index, category);
                // Every row gets "RM" as its category and the same string form of exProp, which
                // holds the external table and its relations.
                metaSet.setCurrentValue(fiList[1].m_index, exProp.toString());
                metaSet.next();
              }
            }

            //now merge this metaset into the merged resultset in the binder
            drs.merge("dName", metaSet, false);
          } catch (DataException de)
          {
            // DataException is wrapped, so callers only need to handle ServiceException.
            throw new ServiceException(de);
          }
        }
      }

      // The merged set is registered in the binder under metaDef, even when it came from the
      // shared table.
      binder.addResultSet(metaDef, drs);

    }

    /**
     * Merge auxiliary metadata fields into resultset
    */
    public static void mergeAuxiliaryFields(DataResultSet drs, String sArg2)
    throws ServiceException
    {
      String metaDefStr = "";
      // Each listed set's "<name>Definition" table is merged into drs on dName, without the extra
      // info columns used by mergeAuxMetadataFields. Sets with no table, or no rows, are
      // skipped.
      List<String> auxMetaSetList = StringUtils.makeListFromSequenceSimple(sArg2);
      for (int i=0; i < auxMetaSetList.size(); i++)
      {
        metaDefStr = auxMetaSetList.get(i);
        DataResultSet metSet = SharedObjects.getTable(metaDefStr + "Definition");
        if(null == metSet)
          continue;

        if (!metSet.isEmpty())
        {
          try
          {
            drs.merge("dName", metSet, false);
          } catch (DataException de)
          {
            throw new ServiceException(de);
          }
        }
      }
    }

    static DataResultSet copyTable(DataResultSet shared) throws ServiceException
    {
        if (shared == null)
        {
            return null;
        }
        DataResultSet copy = new DataResultSet();
        copy.copyFieldInfo(shared);
        try
        {
            copy.merge(null, shared, false);
        }
        catch (DataException de)
        {
            throw new ServiceException(de);
        }
        return copy;
    }

    // Version info for this class.
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }

}
