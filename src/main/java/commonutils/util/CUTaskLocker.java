/*
 * Locks that keep a long task (a batch of services) from running twice at once, across requests:
 * a row a task and segment in the CUTaskLocks table, with its holder's key and the time its lock
 * runs out. A lock that ran out may be taken by the next request.
 */
package commonutils.util;

import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class CUTaskLocker
{
  public static final String TABLE = "CUTaskLocks";

  /** The lock's key, when the task's segment was free (or its lock ran out); null when another holds it. */
  public static synchronized String requestLock(Workspace ws, String task, String segment, long lockTime)
    throws DataException
  {
    DataBinder binder = lockBinder(ws, task, segment);
    ResultSet rset = ws.createResultSet("QcuTaskLock", binder);
    if (rset.first() && Long.parseLong(rset.getStringValueByName("dLockExpires")) > System.currentTimeMillis())
    {
      return null;
    }
    String key = UUID.randomUUID().toString();
    binder.putLocal("dLockKey", key);
    binder.putLocal("dLockExpires", String.valueOf(System.currentTimeMillis() + lockTime));
    ws.execute("DcuTaskLock", binder);
    ws.execute("IcuTaskLock", binder);
    return key;
  }

  /** Keeps the lock of that key for lockTime from now; false when the key no longer holds it. */
  public static synchronized boolean extendLock(Workspace ws, String key, String task, String segment, long lockTime)
    throws DataException
  {
    DataBinder binder = lockBinder(ws, task, segment);
    binder.putLocal("dLockKey", key);
    binder.putLocal("dLockExpires", String.valueOf(System.currentTimeMillis() + lockTime));
    return ws.execute("UcuTaskLock", binder) > 0;
  }

  /** Gives the lock of that key up. */
  public static synchronized void releaseLock(Workspace ws, String key, String task, String segment)
    throws DataException
  {
    DataBinder binder = lockBinder(ws, task, segment);
    binder.putLocal("dLockKey", key == null ? "" : key);
    ws.execute("DcuTaskLockByKey", binder);
  }

  /** The task's and segment's values, the table and its queries made when missing. */
  static DataBinder lockBinder(Workspace ws, String task, String segment) throws DataException
  {
    if (!Arrays.stream(ws.getTableList()).anyMatch(t -> t.equalsIgnoreCase(TABLE)))
    {
      FieldInfo[] fields = {new FieldInfo("dTaskName"), new FieldInfo("dSegment"), new FieldInfo("dLockKey"),
        new FieldInfo("dLockExpires")};
      for (FieldInfo fi : fields)
      {
        fi.m_maxLen = 100;
      }
      ws.createTable(TABLE, fields, new String[] {"dTaskName", "dSegment"});
    }
    DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
    String[][] queries = {
      {"QcuTaskLock", "SELECT * FROM " + TABLE + " WHERE dTaskName = ? AND dSegment = ?", "dTaskName,dSegment"},
      {"DcuTaskLock", "DELETE FROM " + TABLE + " WHERE dTaskName = ? AND dSegment = ?", "dTaskName,dSegment"},
      {"IcuTaskLock", "INSERT INTO " + TABLE + " (dTaskName, dSegment, dLockKey, dLockExpires) VALUES (?, ?, ?, ?)",
        "dTaskName,dSegment,dLockKey,dLockExpires"},
      {"UcuTaskLock", "UPDATE " + TABLE + " SET dLockExpires = ? WHERE dTaskName = ? AND dSegment = ? AND dLockKey = ?",
        "dLockExpires,dTaskName,dSegment,dLockKey"},
      {"DcuTaskLockByKey", "DELETE FROM " + TABLE + " WHERE dTaskName = ? AND dSegment = ? AND dLockKey = ?",
        "dTaskName,dSegment,dLockKey"}};
    for (String[] q : queries)
    {
      defs.addRow(new Vector(Arrays.asList(q)));
    }
    ws.addQueryDefs(defs);
    DataBinder binder = new DataBinder();
    binder.putLocal("dTaskName", task);
    binder.putLocal("dSegment", segment == null || segment.length() == 0 ? "-" : segment);
    return binder;
  }
}
