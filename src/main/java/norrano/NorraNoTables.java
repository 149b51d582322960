/* The records tables: field lists of table definitions and the shared lists loaded from the database. */
package norrano;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

public class NorraNoTables
{
  /** The fields of rows {name, type (a FieldInfo type number), length or null}. */
  public static FieldInfo[] createFieldInfo(String[][] defs)
  {
    FieldInfo[] fields = new FieldInfo[defs.length];
    for (int i = 0; i < defs.length; i++)
    {
      fields[i] = new FieldInfo();
      fields[i].m_name = defs[i][0];
      fields[i].m_type = Integer.parseInt(defs[i][1]);
      fields[i].m_maxLen = (defs[i][2] == null) ? 0 : Integer.parseInt(defs[i][2]);
    }
    return fields;
  }

  static void loadTable(Workspace ws, String query, String table) throws DataException
  {
    ResultSet rset = ws.createResultSet(query, new DataBinder());
    DataResultSet drset = new DataResultSet();
    if (rset != null)
    {
      drset.copy(rset);
    }
    SharedObjects.putTable(table, drset);
  }

  /** The shared ArchiveMetaDataFormats from the query QarchiveMetaDataFormats. */
  public static void loadArchiveMetaDataFormats(Workspace ws) throws DataException
  {
    loadTable(ws, "QarchiveMetaDataFormats", "ArchiveMetaDataFormats");
  }

  /** The shared DispositionActionsList from the query QdispositionActions. */
  public static void loadDispositionActionsList(Workspace ws) throws DataException
  {
    loadTable(ws, "QdispositionActions", "DispositionActionsList");
  }

  /** Writes the table into the file of the application data directory appDir, keeping the file's other tables. */
  public static void writeTable(DataResultSet drset, String fileName, String tableName, String appDir,
    zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException
  {
    String dir = zendatra.common.FileUtils.directorySlashes(zendatra.server.DirectoryLocator.getAppDataDirectory() + appDir);
    zendatra.common.FileUtils.checkOrCreateDirectory(dir, 4);
    DataBinder binder = new DataBinder();
    zendatra.resource.ResourceUtils.serializeDataBinder(dir, fileName, binder, false, false);
    binder.addResultSet(tableName, drset);
    zendatra.resource.ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
  }

  /** Makes the columns the table's primary key, adding the fields it lacks first. */
  public void updateTablePrimaryKey(Workspace ws, String table, String[] keys, FieldInfo[] fields) throws DataException
  {
    ws.alterTable(table, fields, null, null);
    String[] current = ws.getPrimaryKeys(table);
    if (!java.util.Arrays.equals(current, keys))
    {
      if (current.length > 0)
      {
        ws.executeSQL("ALTER TABLE " + table + " DROP PRIMARY KEY");
      }
      for (String key : keys)
      {
        ws.executeSQL("ALTER TABLE " + table + " ALTER COLUMN " + key + " SET NOT NULL");
      }
      ws.executeSQL("ALTER TABLE " + table + " ADD PRIMARY KEY (" + String.join(",", keys) + ")");
    }
  }

  /** Puts the value of each defined field (its dName) of the table's first row into the server's settings. */
  public static void loadToSharedObjectsEnvironment(DataResultSet values, DataResultSet definitions)
  {
    if (values == null || definitions == null || !values.first())
    {
      return;
    }
    for (boolean more = definitions.first(); more; more = definitions.next())
    {
      String name = definitions.getStringValueByName("dName");
      String value = values.getStringValueByName(name);
      if (value != null)
      {
        SharedObjects.putEnvironmentValue(name, value);
      }
    }
  }

  /** As loadToSharedObjectsEnvironment, with the table saved in the file of the application data directory dir. */
  public static void loadToSharedObjectsEnvironment(String fileName, String tableName, String definitions, String dir)
    throws zendatra.common.ServiceException
  {
    String path = zendatra.server.DirectoryLocator.getAppDataDirectory() + dir + "/" + fileName;
    if (new java.io.File(path).isFile())
    {
      DataBinder binder = zendatra.resource.ResourceUtils.readDataBinderFromPath(path);
      loadToSharedObjectsEnvironment((DataResultSet) binder.getResultSet(tableName), SharedObjects.getTable(definitions));
    }
  }
}
