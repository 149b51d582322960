/*
 * Adds a value to a schema view in three steps. It first fetches the view's current values and
 * column layout with GET_SCHEMA_VIEW_VALUES, then checks that the value is not already there, and
 * finally sends a one-row EDIT_SCHEMA_VIEW_VALUES add request built from that same layout. The
 * binder returned by the fetch carries the table name, value column, label column and view name as
 * locals, and every later step reads them from it. Option lists backed by trees are always
 * rejected.
 */
package imaging;

import imaging.ipm.ImagingRepositoryUtils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SchemaUtils
{
  // =============================================================================
  static void addSchemaViewValue(String viewName, String value, String label,
    Workspace ws) throws DataException, ServiceException
  {
    // The fetched binder is reused for both the presence check and the add, so only one lookup is
    // made.
    DataBinder binder = getSchemaValues(viewName, ws);
    if (!isValuePresent(value, binder))
    {
      addSchemaValue(binder, value, label, ws);
    }
  }

  // =============================================================================
  static void addSchemaTreeValue(String viewName, String value, Workspace ws)
    throws ServiceException
  {
    // Always throws, so no tree value is ever added.
    IdcMessage errMsg = new IdcMessage("csIpmNoSupportForOptionListTrees");
    throw new ServiceException(null, errMsg);
  }

  // =============================================================================
  private static DataBinder getSchemaValues(String viewName, Workspace ws)
    throws DataException, ServiceException
  {
    DataBinder binder = ImagingRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "GET_SCHEMA_VIEW_VALUES");
    binder.putLocal("schViewName", viewName);
    ImagingRepositoryUtils.executeService(binder, ws,
      "weblogic", false);
    return binder;
  }

  // -----------------------------------------------------------------------------
  private static boolean isValuePresent(String value, DataBinder schemaBinder)
  {
    String valueColumn = getValueColumn(schemaBinder);
    String tableName = schemaBinder.getLocal("schTableName");
    ResultSet rs = schemaBinder.getResultSet(tableName);
    rs.first();
    while (rs.isRowPresent())
    {
      String viewValue = rs.getStringValueByName(valueColumn);
      // The comparison ignores case, so adding red to a view that holds Red does nothing; this
      // differs from the case-sensitive check used for plain option lists.
      if (value.equalsIgnoreCase(viewValue))
      {
        return true;
      }
      rs.next();
    }
    return false;
  }

  // -----------------------------------------------------------------------------
  private static String getValueColumn(DataBinder schemaBinder)
  {
    return schemaBinder.getLocal("schInternalColumn");
  }

  // -----------------------------------------------------------------------------
  private static String getLabelColumn(DataBinder schemaBinder)
  {
    return schemaBinder.getLocal("schLabelColumn");
  }

  // -----------------------------------------------------------------------------
  private static void addSchemaValue(DataBinder schemaBinder, String value,
    String label, Workspace ws) throws DataException, ServiceException
  {
    // Maps column names to the values the new row will carry; every other column is sent as an
    // empty string.
    Map<String, String> mapableColumns = new HashMap<String, String>();

    String valueColumn = getValueColumn(schemaBinder);
    mapableColumns.put(valueColumn, value);

    String labelColumn = getLabelColumn(schemaBinder);
    System.out.println("valueColumn="+ valueColumn);
    System.out.println("labelColumn="+ labelColumn);
    System.out.println("label="+ label);
    // The label is added only when both it and the label column exist and the label column is not
    // the value column, so a view that uses one column for both keeps the value.
    if (labelColumn != null && label != null
      && !mapableColumns.containsKey(labelColumn))
    {
      mapableColumns.put(labelColumn, label);
    }

    String tableName = schemaBinder.getLocal("schTableName");

    ResultSet rs = schemaBinder.getResultSet(tableName);

    DataBinder binder = ImagingRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "EDIT_SCHEMA_VIEW_VALUES");
    binder.putLocal("schViewName", schemaBinder.getLocal("schViewName"));
    binder.putLocal("editViewValueAction", "add");

    // The copy gives the new result set the same columns as the view's table; its rows are read
    // only for the order calculation below and are then removed.
    DataResultSet drset = new DataResultSet();
    drset.copy(rs);

    if (tableName.equals("ProfileTriggerValues"))
    {
      // The new row gets the order after the highest existing one
      int order = -1;
      drset.first();
      while (drset.isRowPresent())
      {
        // A non-numeric order leaves currentOrder at -1, and the finally block then folds -1 into
        // the maximum, which changes nothing.
        int currentOrder = -1;
        try
        {
          currentOrder =
              Integer.parseInt(drset
                  .getStringValueByName("dProfileTriggerOrder"));
        }
        catch (NumberFormatException e)
        {
          // rows without a numeric order are skipped
        }
        finally
        {
          order = Math.max(order, currentOrder);
        }
        drset.next();
      }
      // With existing orders 1, 4 and 2 the new row gets 5; with no rows the order stays -1 and
      // becomes 0.
      ++order;
      mapableColumns.put("dProfileTriggerOrder", order + "");
    }

    drset.removeAll();

    int numFields = drset.getNumFields();
    Vector newRow = drset.createEmptyRow();
    for (int i = 0; i < numFields; ++i)
    {
      String currentColumn = drset.getFieldName(i);
      if (mapableColumns.containsKey(currentColumn))
      {
        newRow.setElementAt(mapableColumns.get(currentColumn), i);
      }
      else
      {
        newRow.setElementAt("", i);
      }
    }

    drset.addRow(newRow);

    // The request carries the single new row under the view's table name.
    binder.addResultSet(tableName, drset);

    ImagingRepositoryUtils.trace("=============================== request binder =======================");
    ImagingRepositoryUtils.trace(binder.toString());
    ImagingRepositoryUtils.trace("==============================end request binder =====================");

    ImagingRepositoryUtils.executeService(binder, ws,
      "weblogic", false);

  }

  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 120003 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
