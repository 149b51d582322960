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

  /** Whether option lists keep only a user's custom supplemental markings (the setting UseCustomSupplementalMarkings). */
  public static boolean m_useCustomSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("UseCustomSupplementalMarkings", false);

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

  /** The values a screening report records about its request. */
  static final String[] SCREENING_REPORT_FIELDS = {"QueryText", "SortField", "SortOrder", "ResultCount", "searchType",
    "dTaskName"};

  /**
   * The screening report's values of the request, with its source (dReportSource): rows (name,
   * value) of the result set when one is given, else the binder's local values.
   */
  public void addScreeningReportDataEx(DataResultSet drset, DataBinder binder, boolean isAll, String source)
  {
    java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
    values.put("dReportSource", source);
    for (String name : SCREENING_REPORT_FIELDS)
    {
      String value = m_binder.getLocal(name);
      if (value != null)
      {
        values.put(name, value);
      }
    }
    for (java.util.Map.Entry<String, String> e : values.entrySet())
    {
      if (drset != null)
      {
        drset.addRow(new Vector(java.util.List.of(e.getKey(), e.getValue())));
      }
      else
      {
        binder.putLocal(e.getKey(), e.getValue());
      }
    }
  }

  /** Saves the report's values to data/<source>/reports/ (its file in dReportFile). */
  public void saveReportDataEx(DataBinder binder, String source) throws ServiceException
  {
    String dir = zendatra.server.DirectoryLocator.getAppDataDirectory() + source.toLowerCase() + "/reports/";
    zendatra.common.FileUtils.checkOrCreateDirectory(dir, 4);
    String file = "report_" + System.currentTimeMillis() + ".hda";
    zendatra.resource.ResourceUtils.serializeDataBinder(dir, file, binder, true, false);
    m_binder.putLocal("dReportFile", dir + file);
  }

  /** Records how the request's scheduled task (dTaskID) ended: done, or failed with the request's dOutData. */
  public void setTaskStatusAndExecuteUpdate(boolean isSuccess, boolean hasErrors) throws DataException
  {
    String task = m_binder.getLocal("dTaskID");
    if (task != null && task.length() > 0)
    {
      RecordsProcessingUtils.addScheduledExternalTaskHistory(m_binder, m_workspace, "PCM", task, isSuccess ? "C" : "F",
        String.valueOf(hasErrors || !isSuccess), m_binder.getLocal("dOutData"));
    }
  }

  /** The binder's date fields (the Date fields of DocMetaDefinition, and dInDate, dOutDate) in ODBC format. */
  public static void convertDateFieldsInBinderToODBCFormatEx(zendatra.server.Service service, DataBinder binder)
    throws ServiceException
  {
    java.util.List<String> dates = new java.util.ArrayList<>(java.util.List.of("dInDate", "dOutDate"));
    DataResultSet defs = zendatra.shared.SharedObjects.getTable("DocMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      if ("Date".equalsIgnoreCase(defs.getStringValueByName("dType")))
      {
        dates.add(defs.getStringValueByName("dName"));
      }
    }
    for (String name : dates)
    {
      String value = binder.getLocal(name);
      if (value != null && value.length() > 0)
      {
        try
        {
          java.util.Date date = zendatra.common.LocaleResources.parseDate(value, service);
          binder.putLocal(name, zendatra.common.LocaleUtils.m_odbcDateFormat.format(date));
        }
        catch (Exception e)
        {
          throw new ServiceException(e, "!csDateFieldInvalid," + name + "," + value);
        }
      }
    }
  }

  /** Keeps the user's choice of the option list (the binder's comma list of that name) as the shared option list. */
  public static void rmaSetUserOptionsList(String name, DataBinder binder, zendatra.server.Service service)
  {
    String list = binder.getLocal(name);
    if (list != null)
    {
      zendatra.shared.SharedObjects.putOptList(name, StringUtils.parseArray(list, ',', ','));
    }
  }

  /**
   * The records folder sub-services of the folder import (CREATE_FOLDER_SUB_SERVICE,
   * EDIT_FOLDER_SUB): the action's query with the request's folder (dFolderID, dFolderName,
   * dParentID, dCategoryID; one not given is empty).
   */
  public void updateRecordFolder() throws DataException
  {
    DataBinder args = new DataBinder();
    for (String field : new String[] {"dFolderID", "dFolderName", "dParentID", "dCategoryID"})
    {
      String value = m_binder.getAllowMissing(field);
      args.putLocal(field, (value == null) ? "" : value);
    }
    m_workspace.execute(m_currentAction.getParamAt(0), args);
  }
}
