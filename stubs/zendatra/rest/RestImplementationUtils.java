/*
 * Stand-in of the host server core: value formatting and look-ups for the REST resources (in the
 * web tier, where the server runs as the host's listener, the look-ups of revisions run there).
 */
package zendatra.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.rest.beans.GenericBean;

public class RestImplementationUtils
{
  public static String formatEmptyStringToNull(String value)
  {
    return (value == null || value.isEmpty()) ? null : value;
  }

  public static String nullIfEmpty(String value)
  {
    return formatEmptyStringToNull(value);
  }

  public static Integer formatToInt(String value)
  {
    try
    {
      return (value == null || value.isEmpty()) ? null : Integer.valueOf(value.trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /** The date (ODBC or ISO form) in ISO 8601; the value as it is when it is no date. */
  public static String formatISO8601DateIgnoreError(String value)
  {
    java.util.Date date = DataResultSet.parseDateValue(value == null ? null : value.replace("{ts '", "").replace("'}", ""));
    return (date == null) ? formatEmptyStringToNull(value) : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
  }

  public static Object formatValue(FieldInfo fi, String value)
  {
    return (fi.m_type == FieldInfo.INT) ? formatToInt(value)
      : (fi.m_type == FieldInfo.DATE) ? formatISO8601DateIgnoreError(value) : formatEmptyStringToNull(value);
  }

  /** The columns of the result set that the bean class has no property of. */
  public static List<FieldInfo> getAdditionalFieldsInfo(DataResultSet rset, Class beanClass)
  {
    List<FieldInfo> list = new ArrayList<>();
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      rset.getFieldInfoByIndex(i, fi);
      try
      {
        beanClass.getDeclaredField(fi.m_name);
      }
      catch (NoSuchFieldException e)
      {
        list.add(fi);
      }
    }
    return list;
  }

  /** A bean for each row, with the listed fields (all when none are listed). */
  public static List<GenericBean> convertResultSetToBeanList(DataResultSet rset, List<String> fields, boolean skipEmpty)
  {
    List<GenericBean> beans = new ArrayList<>();
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      GenericBean bean = new GenericBean();
      for (int i = 0; i < rset.getNumFields(); i++)
      {
        String name = rset.getFieldName(i);
        String value = rset.getStringValue(i);
        if ((fields == null || fields.isEmpty() || fields.contains(name)) && !(skipEmpty && (value == null || value.isEmpty())))
        {
          bean.set(name, value);
        }
      }
      beans.add(bean);
    }
    return beans;
  }

  /** The listed columns of the revision with the dID; null when there is none. */
  public static Map<String, String> getRevisionsRowByID(String dID, String[] columns) throws ServiceException
  {
    if (dID == null || !dID.matches("\\d+"))
    {
      return null;
    }
    DataBinder args = new DataBinder();
    args.putLocal("dID", dID);
    ResultSet rset = (Host.getWorkspace() == null) ? listenerRows("DOC_INFO", args, "DOC_INFO") : query("QdocInfo", args);
    if (!rset.first())
    {
      return null;
    }
    Map<String, String> row = new HashMap<>();
    for (String column : columns)
    {
      row.put(column, rset.getStringValueByName(column));
    }
    return row;
  }

  /**
   * The rows of the service's result set, run on the server's listener (the web tier's copy, where
   * the server does not run in the process); none when the service fails.
   */
  static ResultSet listenerRows(String service, DataBinder args, String rsName) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.getLocalData().putAll(args.getLocalData());
    binder.putLocal("IdcService", service);
    try
    {
      zendatra.idcwls.IdcIntegrateWrapper.execute(binder, null);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + service);
    }
    ResultSet rset = binder.getResultSet(rsName);
    return (rset == null) ? new DataResultSet(new String[] {"dID", "dRevLabel"}) : rset;
  }

  static ResultSet query(String name, DataBinder args) throws ServiceException
  {
    try
    {
      return Host.getWorkspace().createResultSet(name, args);
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csDbQueryError," + name);
    }
  }

  /**
   * Puts into the binder the dID of the document's (dDocName) revision the method selects: the
   * latest one, or the one of the label dRevLabel (RevLabel). A missing document is an error.
   */
  public static void getdIDByRevSelectionMethod(DataBinder binder, String method) throws ServiceException
  {
    DataBinder args = new DataBinder();
    args.getLocalData().putAll(binder.getLocalData());
    args.putLocal("RevisionSelectionMethod", "RevLabel".equals(method) ? "Specific" : "Latest");
    ResultSet revs = (Host.getWorkspace() == null) ? listenerRows("DOC_INFO_BY_NAME", args, "DOC_INFO")
      : query("QrevisionsByName", binder);
    for (boolean more = revs.first(); more; more = revs.next())
    {
      if (!"RevLabel".equals(method) || revs.getStringValueByName("dRevLabel").equals(binder.getLocal("dRevLabel")))
      {
        binder.putLocal("dID", revs.getStringValueByName("dID"));
        return;
      }
    }
    throw new ServiceException(-16, "!csUnableToFindRevision," + binder.getLocal("dDocName"));
  }
}
