/*
 * Helpers of the records-management components: column definitions turned into tables (rows of
 * dColumnName, dColumnType, dColumnLength, dIsPrimary), result set lookups, services run on a
 * binder, archive entries and the task history of scheduled external tasks.
 */
package norrano;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Action;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

public class RecordsProcessingUtils
{
  /** The field type of a metadata type: Int, Date, Memo (BigText) or text (Text and the others). */
  public static String getTableFieldType(String type)
  {
    if (type == null)
    {
      return "varchar";
    }
    switch (type.toLowerCase())
    {
      case "int": case "integer": return "int";
      case "date": return "date";
      case "memo": return "memo";
      default: return "varchar";
    }
  }

  /** The column length of a metadata type: 30 for Text, 200 for BigText (the settings MaxTextFieldLength, MaxBigTextFieldLength), else none. */
  public static String getTableFieldLength(String type)
  {
    if ("Text".equalsIgnoreCase(type))
    {
      return String.valueOf(SharedObjects.getEnvironmentInt("MaxTextFieldLength", 30));
    }
    if ("BigText".equalsIgnoreCase(type))
    {
      return String.valueOf(SharedObjects.getEnvironmentInt("MaxBigTextFieldLength", 200));
    }
    return "";
  }

  static FieldInfo[] fieldsOf(DataResultSet defs, String[] primary)
  {
    Vector<FieldInfo> list = new Vector<>();
    Vector<String> keys = new Vector<>();
    for (int i = 0; i < defs.getNumRows(); i++)
    {
      Vector row = defs.getRowValues(i);
      FieldInfo fi = new FieldInfo();
      fi.m_name = value(defs, row, "dColumnName");
      String type = getTableFieldType(value(defs, row, "dColumnType"));
      fi.m_type = type.equals("int") ? FieldInfo.INT : type.equals("date") ? FieldInfo.DATE
        : type.equals("memo") ? FieldInfo.MEMO : FieldInfo.STRING;
      fi.m_maxLen = zendatra.common.NumberUtils.parseInteger(value(defs, row, "dColumnLength"), 0);
      list.add(fi);
      if (StringUtils.convertToBool(value(defs, row, "dIsPrimary"), false))
      {
        keys.add(fi.m_name);
      }
    }
    primary[0] = String.join(",", keys);
    return list.toArray(new FieldInfo[0]);
  }

  static String value(DataResultSet rset, Vector row, String column)
  {
    int index = rset.getFieldIndex(column);
    return (index < 0) ? null : (String) row.get(index);
  }

  /** Creates the table from its column definitions unless it is there; the primary keys are the columns marked dIsPrimary. */
  public static void setupAndCreateTable(Workspace ws, String table, DataResultSet defs, String[] primaryKeys)
    throws DataException
  {
    String[] keys = new String[1];
    FieldInfo[] fields = fieldsOf(defs, keys);
    for (String existing : ws.getTableList())
    {
      if (existing.equalsIgnoreCase(table))
      {
        ws.alterTable(table, fields, null, null);
        return;
      }
    }
    ws.createTable(table, fields, (primaryKeys != null) ? primaryKeys
      : keys[0].isEmpty() ? new String[0] : keys[0].split(","));
  }

  public static void addColumnsToTable(Workspace ws, String table, DataResultSet defs) throws DataException
  {
    ws.alterTable(table, fieldsOf(defs, new String[1]), null, null);
  }

  /** Indexes the columns of the rows (dsdTableName or dTableName, dColumnName). */
  public static void indexColForTable(Workspace ws, String dbType, DataResultSet indexes) throws DataException
  {
    for (int i = 0; i < indexes.getNumRows(); i++)
    {
      Vector row = indexes.getRowValues(i);
      String table = value(indexes, row, "dsdTableName");
      table = (table == null) ? value(indexes, row, "dTableName") : table;
      String column = value(indexes, row, "dColumnName");
      if (table != null && column != null)
      {
        ws.executeSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + " ON " + table + " (" + column + ")");
      }
    }
  }

  public static Vector findRowFromDataResultSet(DataResultSet rset, String column, String value)
  {
    int index = rset.getFieldIndex(column);
    return (index < 0 || value == null) ? null : rset.findRow(index, value);
  }

  public static void setCurrentValueForDataResultSet(DataResultSet rset, String column, String value)
    throws DataException
  {
    int index = rset.getFieldIndex(column);
    if (index < 0)
    {
      throw new DataException("!csColumnNotFound," + column);
    }
    rset.setCurrentValue(index, value);
  }

  public static Vector getResultSetColumnNames(ResultSet rset)
  {
    Vector names = new Vector();
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      names.add(rset.getFieldName(i));
    }
    return names;
  }

  /** Drops the second and later columns of the same name. */
  public static void removeDuplicateFieldsFromDataResultSet(DataResultSet rset)
  {
    Vector names = getResultSetColumnNames(rset);
    Vector<String> drop = new Vector<>();
    for (int i = 0; i < names.size(); i++)
    {
      if (names.indexOf(names.get(i)) != i)
      {
        drop.add((String) names.get(i));
      }
    }
    if (!drop.isEmpty())
    {
      DataResultSet copy = new DataResultSet(new java.util.LinkedHashSet<String>(names).toArray(new String[0]));
      for (int r = 0; r < rset.getNumRows(); r++)
      {
        Vector row = rset.getRowValues(r);
        Vector out = copy.createEmptyRow();
        for (int c = 0; c < copy.getNumFields(); c++)
        {
          out.set(c, row.get(names.indexOf(copy.getFieldName(c))));
        }
        copy.addRow(out);
      }
      rset.removeAll();
      rset.copyEx(copy, 0, true);
    }
  }

  public static MutableResultSet createMutableResultSet(String[] fields)
  {
    return (fields == null) ? new DataResultSet() : new DataResultSet(fields);
  }

  /** The pairs name=value of the string, split at the separator; values are trimmed when asked. */
  public static Properties parseStringToProperties(String str, String separator, boolean trim)
  {
    Properties props = new Properties();
    for (String pair : (str == null) ? new String[0] : str.split(java.util.regex.Pattern.quote(separator)))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        String key = pair.substring(0, eq);
        String val = pair.substring(eq + 1);
        props.setProperty(trim ? key.trim() : key, trim ? val.trim() : val);
      }
    }
    return props;
  }

  public static String getSha1HexHash(String value)
  {
    try
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8")))
      {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    catch (java.security.GeneralSecurityException | java.io.UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static String getDatabaseType(Workspace ws)
  {
    String type = ws.getProperty("DatabaseType");
    return (type == null) ? "oracle" : type;
  }

  /** The shared DispositionActionsList, without the custom actions when asked. */
  public static DataResultSet getDispositionActionsList(boolean isExcludeCustom)
  {
    DataResultSet list = SharedObjects.getTable("DispositionActionsList");
    DataResultSet copy = new DataResultSet();
    if (list != null)
    {
      copy.copy(list);
    }
    DataResultSet custom = isExcludeCustom ? SharedObjects.getTable("CustomDispositionActionsList") : null;
    int index = (custom == null) ? -1 : custom.getFieldInfoIndex("dActionID");
    for (int i = copy.getNumRows() - 1; index >= 0 && i >= 0; i--)
    {
      if (custom.findRow(index, (String) copy.getRowValues(i).get(0)) != null)
      {
        copy.deleteRow(i);
      }
    }
    return copy;
  }

  /** Adds the file to the zip under the directory prefix. */
  public static void rmaAddFileToArchive(String dir, String name, File file, ZipOutputStream zos)
    throws IOException
  {
    zos.putNextEntry(new ZipEntry(dir + name));
    try (InputStream in = new FileInputStream(file))
    {
      in.transferTo(zos);
    }
    zos.closeEntry();
  }

  /** The binder's result set named by the action's parameter, else null. */
  public static MutableResultSet rmaGetResultSetFromParam(DataBinder binder, Action action, int index, int numParams)
    throws DataException
  {
    if (index >= numParams)
    {
      return null;
    }
    ResultSet rset = binder.getResultSet(action.getParamAt(index));
    return (rset instanceof MutableResultSet) ? (MutableResultSet) rset : null;
  }

  /** Puts the container's tables into the shared tables under their names. */
  public static void shareResourceContainerTables(ResourceContainer container)
  {
    for (java.util.Map.Entry<String, Table> e : container.m_tables.entrySet())
    {
      DataResultSet rset = new DataResultSet(e.getValue().m_colNames);
      for (String[] row : e.getValue().m_rows)
      {
        rset.addRow(new Vector(java.util.Arrays.asList(row)));
      }
      SharedObjects.putTable(e.getKey(), rset);
    }
  }

  /** Runs the service on the binder within the calling service's request. */
  public static void executeService(Service service, String name, DataBinder binder) throws ServiceException
  {
    Service sub = new Service();
    sub.init(service.getWorkspace(), null, binder, null);
    sub.setUserData(service.getUserData());
    try
    {
      sub.executeService(name);
    }
    catch (DataException e)
    {
      throw new ServiceException(e);
    }
  }

  /** Runs the service on the binder as the system user. */
  public static void executeService(Workspace ws, String name, DataBinder binder)
    throws ServiceException, DataException
  {
    executeService(ws, name, binder, "sysadmin");
  }

  public static void executeService(Workspace ws, String name, DataBinder binder, String user)
    throws ServiceException, DataException
  {
    Service sub = new Service();
    sub.init(ws, null, binder, null);
    sub.fillUserData(user == null ? "sysadmin" : user);
    sub.executeService(name);
  }

  /** Keeps the task's lock: its dLockTime is set to now. */
  public static void extendTaskLock(Workspace ws, DataBinder binder) throws DataException
  {
    String task = binder.getAllowMissing("dTaskID");
    if (task != null)
    {
      DataBinder args = new DataBinder();
      args.putLocal("dTaskID", task);
      ws.execute("UscheduledTaskLock", args);
    }
  }

  /** Adds a row of the task's history: the status (C done, F failed), whether it had errors and the message. */
  public static void addScheduledExternalTaskHistory(DataBinder binder, Workspace ws, String source, String taskID,
    String status, String hasError, String message) throws DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dSource", source);
    args.putLocal("dTaskID", taskID);
    args.putLocal("dStatus", status);
    args.putLocal("dHasError", hasError == null ? "false" : hasError);
    args.putLocal("dMessage", message == null ? "" : message);
    ws.execute("IscheduledTaskHistory", args);
  }

  /**
   * Keeps the lock of a batch task: the binder holds its key, task and segment under the names
   * given; without a key there is no lock to keep.
   */
  public static void extendTaskLock(Workspace ws, DataBinder binder, String keyName, String taskName, String segmentName)
    throws DataException
  {
    String key = binder.getAllowMissing(keyName);
    if (key != null && key.length() > 0)
    {
      commonutils.util.CUTaskLocker.extendLock(ws, key, binder.getAllowMissing(taskName),
        binder.getAllowMissing(segmentName), RmaCommonHandler.BATCH_PROCESSING_TASK_LOCK_TIME);
    }
  }

  /** Writes the line to the stream in UTF-8, with a line end when asked. */
  public static void writeStreamLine(java.io.OutputStream out, String line, boolean addLineEnd) throws java.io.IOException
  {
    out.write((addLineEnd ? line + "\n" : line).getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** The values as an SQL IN list: each quoted unless isNumeric, joined by commas, each with the prefix. */
  public static String createInListForStrings(Vector values, String prefix, boolean isQuoted)
  {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < values.size(); i++)
    {
      String value = String.valueOf(values.get(i));
      buf.append(i == 0 ? "" : ",").append(prefix);
      buf.append(isQuoted ? "'" + value.replace("'", "''") + "'" : value);
    }
    return buf.toString();
  }

  /** A copy of the rows, each column name once (a repeated column of a join keeps its first place). */
  public static DataResultSet copyWithUniqueFields(ResultSet rset)
  {
    return copyWithUniqueFields(rset, -1);
  }

  /** As copyWithUniqueFields, at most maxRows rows (all for a negative number). */
  public static DataResultSet copyWithUniqueFields(ResultSet rset, int maxRows)
  {
    java.util.List<String> names = new java.util.ArrayList<>();
    java.util.List<Integer> indexes = new java.util.ArrayList<>();
    for (int i = 0; rset != null && i < rset.getNumFields(); i++)
    {
      String name = rset.getFieldName(i);
      if (names.stream().noneMatch(name::equalsIgnoreCase))
      {
        names.add(name);
        indexes.add(i);
      }
    }
    DataResultSet drset = new DataResultSet(names);
    for (boolean more = rset != null && rset.first(); more && (maxRows < 0 || drset.getNumRows() < maxRows); more = rset.next())
    {
      Vector row = new Vector();
      for (int index : indexes)
      {
        row.add(rset.getStringValue(index));
      }
      drset.addRow(row);
    }
    return drset;
  }

  /** Runs the service the command names on the binder, as the service's user. */
  public static void runCommand(Service service, DataBinder binder, String command) throws ServiceException, DataException
  {
    executeService(service.getWorkspace(), command, binder,
      service.getUserData() == null ? null : service.getUserData().m_name);
  }
}
