/*
 * The records-management handler the retention and search components ask about records: frozen
 * items, permanent categories, folder children and parent paths, and the audit trail of searches.
 */
package norrano;

import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class NorraNoHandler extends ServiceHandler
{
  /** The query of a category's metadata (dCategoryID), with the cache's key field. */
  public static String[] m_catMetaQuery = {"QretentionCategoryMeta", "dCategoryID"};

  /** The query of a folder's metadata (dFolderID), with the cache's key field. */
  public static String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};

  public static boolean m_useCustomSupplementalMarkings = false;

  /**
   * The classified markings from the highest to the lowest as ", A, B, C," (the setting
   * NorraNoClassifiedMarkingOrder, read as each handler starts); empty without the setting.
   */
  public static String m_classifiedMarkingOrder = "";

  @Override
  public void init(zendatra.server.Service service) throws ServiceException, DataException
  {
    super.init(service);
    String order = SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder");
    m_classifiedMarkingOrder = (order == null || order.trim().length() == 0) ? ""
      : ", " + order.trim().replaceAll("\\s*,\\s*", ", ") + ",";
  }

  /**
   * Checks the request's values of the fields the shared table key defines (dName, dType,
   * dIsRequired): a number field takes an integer, a date field a date; with isRequiredCheck an
   * empty required field is refused too.
   */
  public void validateMetaDataEx(String key, boolean isRequiredCheck) throws ServiceException, DataException
  {
    DataResultSet defs = SharedObjects.getTable(key);
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      String name = defs.getStringValueByName("dName");
      String type = defs.getStringValueByName("dType");
      String value = m_binder.getLocal(name);
      if (value == null || value.length() == 0)
      {
        if (isRequiredCheck && StringUtils.convertToBool(defs.getStringValueByName("dIsRequired"), false))
        {
          throw new ServiceException(zendatra.common.LocaleUtils.encodeMessage("csRequiredFieldMissing", null, name));
        }
        continue;
      }
      try
      {
        if ("Int".equalsIgnoreCase(type))
        {
          Long.parseLong(value.trim());
        }
        else if ("Date".equalsIgnoreCase(type))
        {
          zendatra.common.LocaleResources.parseDate(value, m_service);
        }
      }
      catch (Exception e)
      {
        throw new ServiceException(e, zendatra.common.LocaleUtils.encodeMessage("csInvalidFieldValue", null, name, value));
      }
    }
  }

  /** Puts the shared option table of that name into the response. */
  public void rmaLoadOptionsList(String rsetName)
  {
    DataResultSet list = SharedObjects.getTable(rsetName);
    if (list != null)
    {
      m_binder.addResultSet(rsetName, list);
    }
  }

  /** Whether the request's item (the binder's xFreezeID) is frozen. */
  public boolean isContentItemFrozen()
  {
    String freeze = m_binder.getAllowMissing("xFreezeID");
    return freeze != null && freeze.length() > 0;
  }

  /** Whether the item's category is permanent (its dIsPermanent). */
  public static boolean isItemInPermanentCategory(String folderID, String categoryID, Workspace ws, DataBinder binder)
    throws DataException
  {
    if (categoryID == null || categoryID.length() == 0)
    {
      return false;
    }
    DataBinder args = new DataBinder();
    args.putLocal("dCategoryID", categoryID);
    ResultSet rset = ws.createResultSet(m_catMetaQuery[0], args);
    return rset != null && rset.isRowPresent()
      && StringUtils.convertToBool(rset.getStringValueByName("dIsPermanent"), false);
  }

  /** The monitoring time (milliseconds) in the unit asked for: inSeconds, inMinutes or inHours. */
  public static String parseMonitoringTimeValueEx(long millis, String unit, DataBinder binder, ExecutionContext cxt)
  {
    long divisor = "inHours".equals(unit) ? 3600000L : "inMinutes".equals(unit) ? 60000L : 1000L;
    return String.valueOf(millis / divisor);
  }

  /** Search results are filtered after the search unless the user is an administrator of records. */
  public static boolean shouldPostFilterRecordsSearchResults(UserData user)
  {
    return SharedObjects.getEnvValueAsBoolean("RmaPostFilterSearchResults", false)
      && !RmaAccessSecurityHandler.hasRmaRightsEx(user, "admin.records");
  }

  /** Traces the search of the request's categories or folders (the binder's field) as the audit trail. */
  public void logSearchAuditTrail(boolean failed, String action, String type, String field)
  {
    String value = m_binder.getAllowMissing(field);
    if (value != null && value.length() > 0)
    {
      Report.trace("rmaaudit", action + " " + type + " " + value + (failed ? " failed" : ""), null);
    }
  }

  /** The parent path of each row (its xFolderID, else dParentPath). */
  public Vector rmaGetParentPathList(DataResultSet records)
  {
    Vector paths = new Vector();
    String path = records.getStringValueByName("dParentPath");
    String folder = records.getStringValueByName("xFolderID");
    paths.add(path != null && path.length() > 0 ? path : (folder == null ? "" : folder));
    return paths;
  }

  /** The folder and its children, all levels down (the RecordsFolders rows dFolderID, dParentID). */
  public ResultSet rmaGetRecursiveFolderChildren(String id, String type, String rsetName) throws DataException
  {
    DataResultSet found = new DataResultSet(new String[] {"dFolderID"});
    Vector<String> todo = new Vector<>();
    todo.add(id);
    while (!todo.isEmpty())
    {
      String next = todo.remove(0);
      Vector row = found.createEmptyRow();
      row.set(0, next);
      found.addRow(row);
      DataBinder args = new DataBinder();
      args.putLocal("dParentID", next);
      ResultSet children = m_workspace.createResultSet("QrecordsFolderChildren", args);
      for (boolean more = children != null && children.first(); more; more = children.next())
      {
        todo.add(children.getStringValueByName("dFolderID"));
      }
    }
    if (rsetName != null)
    {
      m_binder.addResultSet(rsetName, found);
    }
    return found;
  }

  public void checkRecordsFoldersMap() throws ServiceException
  {
  }
}
