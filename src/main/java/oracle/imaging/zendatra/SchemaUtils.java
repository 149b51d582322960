/*
 * Adds or removes a single value in a schema option-list view by running server services as the
 * admin role user. Each entry method first runs GET_SCHEMA_VIEW_VALUES to load the view's table
 * name, column names and rows into a binder. It then checks case-insensitively whether the value
 * is there. Only if a change is needed does it build an EDIT_SCHEMA_VIEW_VALUES request carrying a
 * one-row copy of the view's table with action add or delete. Tree views are refused outright with
 * a ServiceException.
 */
package oracle.imaging.zendatra;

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

/**
 * Provides capabilities for working with variable schema information.
 */
public class SchemaUtils
{
  /** 
   * Adds a value to the view with the given name.  Does nothing if the value 
   * already exists.  Assumes the schema view is an optionlist_view, does not
   * support optionlist_tree.
   * 
   * @param viewName name of the schema view.
   * @param value value to directly add to the variable.
   * @param label the optional label value to use.
   * @param ws a UCM workspace object.
   * @throws DataException
   * @throws ServiceException
   */
  static void addSchemaViewValue(String viewName, String value, String label, Workspace ws) throws DataException, ServiceException
  {
    // Adding a value already present, in any letter case, does nothing and sends no edit request.
    DataBinder binder = getSchemaValues(viewName, ws);
    if (!isValuePresent(value, binder))
    {
      addSchemaValue(binder, value, label, ws);
    }
  }
  
  /** 
   * Removes a value from the view with the given name.  Does nothing if the 
   * value does not exist.  Assumes the schema view is an optionlist_view, 
   * does not support optionlist_tree.
   * 
   * @param viewName name of the schema view.
   * @param value value to remove from the variable.
   * @param ws a UCM workspace object.
   * @throws DataException
   * @throws ServiceException
   */
  static void deleteSchemaViewValue(String viewName, String value, Workspace ws) throws DataException, ServiceException
  {
    // Deleting an absent value does nothing and raises no error.
    DataBinder binder = getSchemaValues(viewName, ws);
    if (isValuePresent(value, binder))
    {
      deleteSchemaValue(binder, value, ws);
    }
  }
  
  /** 
   * Adding values to an optionlist_tree is not supported; always throws.
   * 
   * @param viewName name of the schema view.
   * @param value value to directly add to the variable.
   * @param ws a UCM workspace object.
   * @throws ServiceException always.
   */
  static void addSchemaTreeValue(String viewName, String value, Workspace ws) throws ServiceException
  {
      // Parameters are ignored, and the call always fails with the
      // csIpmNoSupportForOptionListTrees message.
      IdcMessage errMsg = new IdcMessage("csIpmNoSupportForOptionListTrees");
      throw new ServiceException(null, errMsg);
  }
  
  /** 
   * Removing values from an optionlist_tree is not supported; always throws.
   * 
   * @param viewName name of the schema view.
   * @param value value to remove from the variable.
   * @param ws a UCM workspace object.
   * @throws ServiceException always.
   */
  static void deleteSchemaTreeValue(String viewName, String value, Workspace ws) throws ServiceException
  {
      // Fails the same way as addSchemaTreeValue, whatever the arguments.
      IdcMessage errMsg = new IdcMessage("csIpmNoSupportForOptionListTrees");
      throw new ServiceException(null, errMsg);
  }
  
  /**
   * Executes the GET_SCHEMA_VIEW_VALUES service with the given name and 
   * returns the resultant binder.
   * 
   * @param viewName name of the schema view.
   * @param ws a UCM workspace object.
   * @return a binder containing the schema values for the given view.
   * @throws DataException
   * @throws ServiceException
   */
  private static DataBinder getSchemaValues(String viewName, Workspace ws)  throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    // The other helpers read schTableName, schInternalColumn, schLabelColumn and the table result
    // set from the binder this returns.
    binder.putLocal("IdcService", "GET_SCHEMA_VIEW_VALUES");
    binder.putLocal("schViewName", viewName);
    // The request binder is reused as the response, so the caller gets the loaded schema in the
    // same object.
    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
    return binder;
  }
  
  /**
   * Returns true if the provided value is contained within the schemaBinder.
   * 
   * @param value value to look for.
   * @param schemaBinder a binder containing the schema values.
   * @return true if the provided value is contained within the schemaBinder.
   */
  private static boolean isValuePresent(String value, DataBinder schemaBinder)
  {
    String valueColumn = getValueColumn(schemaBinder);
    String tableName = schemaBinder.getLocal("schTableName");
    ResultSet rs = schemaBinder.getResultSet(tableName);
    // Compares with equalsIgnoreCase, so "Red" matches "red"; a null cell never matches.
    rs.first();
    while (rs.isRowPresent())
    {
      String viewValue = rs.getStringValueByName(valueColumn);
      if (value.equalsIgnoreCase(viewValue))
      {
        return true;
      }
      rs.next();
    }
    return false;
  }
  
  /**
   * Returns the value that should be captured for the given schema.
   * 
   * @param schemaBinder a binder containing the schema values.
   * @return the value that should be captured for the given schema during add/delete.
   */
  private static String getValueColumn(DataBinder schemaBinder)
  {
  	return schemaBinder.getLocal("schInternalColumn");
  }
  
  /**
   * Returns the label for the given schema.
   * 
   * @param schemaBinder a binder containing the schema values.
   * @return the label that should be captured for the given schema during add/delete.
   */
  private static String getLabelColumn(DataBinder schemaBinder)
  {
    return schemaBinder.getLocal("schLabelColumn");
  }
  
  /**
   * Adds a value to the schemaBinder with the value provided.
   * 
   * @param schemaBinder a binder containing the schema values.
   * @param value value to directly add to the variable.
   * @param label label to directly add to the variable.
   * @param ws a UCM workspace object.
   * @throws DataException
   * @throws ServiceException
   */
  private static void addSchemaValue(DataBinder schemaBinder, String value, String label, Workspace ws) throws DataException, ServiceException
  {
  	Map<String, String> mapableColumns = new HashMap<String, String>();
  	String valueColumn = getValueColumn(schemaBinder);
  	
  	// The value always goes under the internal value column.
  	mapableColumns.put(valueColumn, value);
  	String labelColumn = getLabelColumn(schemaBinder);

  	System.out.println("valueColumn=" + valueColumn);
    System.out.println("labelColumn=" + labelColumn);
    System.out.println("label=" + label);
  	
    // The label is added only when a label column exists, a label was given, and the label column
    // differs from the value column; otherwise the value column wins.
    if ((labelColumn != null) && (label != null) && !(mapableColumns.containsKey(labelColumn)))
  	{
  	  mapableColumns.put(labelColumn, label);
  	}

    String tableName = schemaBinder.getLocal("schTableName");
    ResultSet rs = schemaBinder.getResultSet(tableName);
    
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "EDIT_SCHEMA_VIEW_VALUES");
    // The edit request targets the same view the schema values were loaded from.
    binder.putLocal("schViewName", schemaBinder.getLocal("schViewName"));
    binder.putLocal("editViewValueAction", "add");

    DataResultSet drset = new DataResultSet();
    // The loaded rows are placed in a DataResultSet so its column layout can be reused for the
    // one-row request.
    drset.copy(rs);
    
    // Profile trigger views also need an order: the new row gets one more than the highest numeric
    // dProfileTriggerOrder. For example, orders 1, 4 and "x" give 5, and an empty table gives 0.
    if (tableName.equals("ProfileTriggerValues"))
    {
      int order = -1;
      drset.first();
      while (drset.isRowPresent())
      {
        int currentOrder = -1;
        try
        {
          currentOrder = Integer.parseInt(drset.getStringValueByName("dProfileTriggerOrder"));
        }
        catch (NumberFormatException e)
        {
          // rows without a numeric order are skipped
        }
        finally
        {
          // Runs in finally so a non-numeric row still contributes its default of -1, which never
          // raises the maximum.
          order = Math.max(order, currentOrder);
        }
        drset.next();
      }
      order = order + 1;
      mapableColumns.put("dProfileTriggerOrder", order+"");
    }
    
    // Existing rows are dropped and only the columns are kept, so the request carries just the new
    // row.
    drset.removeAll();
    
    int numFields = drset.getNumFields();
    Vector newRow = drset.createEmptyRow();
    
    String currentColumn = null;
    // Every column without a mapped value is sent as an empty string.
    for (int i=0; i<numFields; i++)
    {
      currentColumn = drset.getFieldName(i);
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

    // The one-row set is added under the same table name as the loaded view.
    binder.addResultSet(tableName, drset);
    
    System.out.println("=============================== request binder =======================");
    System.out.println(binder.toString());
    System.out.println("==============================end request binder =====================");
    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
  }

  /**
   * Deletes the given value from the schemaBinder if present.
   * 
   * @param schemaBinder a binder containing the schema values.
   * @param value value to remove from the variable.
   * @param ws a UCM workspace object.
   * @throws DataException
   * @throws ServiceException
   */
  private static void deleteSchemaValue(DataBinder schemaBinder, String value, Workspace ws) throws DataException, ServiceException
  {
  	// The internal value column identifies the row to delete.
  	String primaryKey = getValueColumn(schemaBinder);
    String tableName = schemaBinder.getLocal("schTableName");
    ResultSet rs = schemaBinder.getResultSet(tableName);

    DataResultSet drset = new DataResultSet();
    drset.copy(rs);
    
    Vector rowToDelete = null;
    drset.first();
    while (drset.isRowPresent())
    {
      String viewValue = drset.getStringValueByName(primaryKey);
      // Matching is case-insensitive; if several rows match, the last one scanned is the one kept.
      if (value.equalsIgnoreCase(viewValue))
      {
        rowToDelete = drset.getCurrentRowValues();
      }
      drset.next();
    }
    
    // No match leaves everything unchanged and sends no request.
    if (rowToDelete != null)
    {
      // The copy is cut down to the matched row, with all of its original column values, and sent
      // with action delete.
      drset.removeAll();
      drset.addRow(rowToDelete);
      
      DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
      binder.putLocal("IdcService", "EDIT_SCHEMA_VIEW_VALUES");
      binder.putLocal("schViewName", schemaBinder.getLocal("schViewName"));
      binder.putLocal("editViewValueAction", "delete");
      
      binder.addResultSet(tableName, drset);
      
      System.out.println("=============================== request binder =======================");
      System.out.println(binder.toString());
      System.out.println("==============================end request binder =====================");
      IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
    }
  }

  /** IDC function exposing version info to the idoc script */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
