/*
 * External sources of records: whether external batch work is waiting, the custom WSDL entries of
 * components (a binder whose CustomWsdls rows are component, versionKey, fileName, kept in
 * soap/custom/wsdl_custom.hda) and the mark-complete disposition actions of a source.
 */
package norrano;

import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class RmaExternalHandler extends ServiceHandler
{
  public static boolean m_externalBatchWorkToDo = false;

  /** The table of the external source (its row of the shared ExternalSource table), else null. */
  public static String getTableName(String sourceName)
  {
    DataResultSet sources = zendatra.shared.SharedObjects.getTable(lorladex.AdapterConstants.m_externalSourceName);
    int name = (sources == null) ? -1 : sources.getFieldIndex("sourceName");
    java.util.Vector row = (name < 0) ? null : sources.findRow(name, sourceName);
    return (row == null) ? null : (String) row.get(sources.getFieldIndex("tableName"));
  }

  static DataResultSet wsdls(DataBinder binder)
  {
    DataResultSet rset = (DataResultSet) binder.getResultSet("CustomWsdls");
    if (rset == null)
    {
      rset = new DataResultSet(new String[] {"component", "versionKey", "fileName"});
      binder.addResultSet("CustomWsdls", rset);
    }
    return rset;
  }

  /** Adds the component's entry to the binder given (else to the stored one) and stores it. */
  public static void addCustomWsdl(String component, String versionKey, String fileName, boolean isBinderGiven,
    DataBinder binder) throws ServiceException, DataException
  {
    String dir = DirectoryLocator.getAppDataDirectory() + "soap/custom/";
    if (!isBinderGiven || binder == null)
    {
      binder = new DataBinder();
      zendatra.common.FileUtils.checkOrCreateDirectory(dir, 3);
      ResourceUtils.serializeDataBinder(dir, "wsdl_custom.hda", binder, false, false);
    }
    binder = removeCustomWsdl(component, binder);
    DataResultSet rset = wsdls(binder);
    Vector row = rset.createEmptyRow();
    row.set(0, component);
    row.set(1, versionKey);
    row.set(2, fileName);
    rset.addRow(row);
    ResourceUtils.serializeDataBinder(dir, "wsdl_custom.hda", binder, true, false);
  }

  /** The binder without the component's entry. */
  public static DataBinder removeCustomWsdl(String component, DataBinder binder)
  {
    DataResultSet rset = wsdls(binder);
    while (rset.findRow(0, component) != null)
    {
      rset.deleteCurrentRow();
    }
    return binder;
  }

  /** Marks the actions of the source's list (dDispAction) in the shared DispositionActionsList as completed by that source. */
  public static void updateDispositionActionsList(DataResultSet actions, String source) throws DataException
  {
    DataResultSet list = SharedObjects.getTable("DispositionActionsList");
    if (list == null || actions == null)
    {
      return;
    }
    if (list.getFieldIndex("dMarkCompleteSources") < 0)
    {
      list.mergeFields(new DataResultSet(new String[] {"dMarkCompleteSources"}));
    }
    int action = list.getFieldIndex("dDispAction");
    int sources = list.getFieldIndex("dMarkCompleteSources");
    for (boolean more = actions.first(); more; more = actions.next())
    {
      if (action >= 0 && list.findRow(action, actions.getStringValueByName("dDispAction")) != null)
      {
        String old = list.getStringValue(sources);
        list.setCurrentValue(sources, (old == null || old.isEmpty()) ? source : old + "," + source);
      }
    }
  }

  /**
   * The items contained in the item, at any depth (ExtItems rows by their dParentID), added to
   * the list; the depth of the deepest one (0 for none).
   */
  public static int getLeafChildDepthAndContainedWithinIDs(zendatra.data.Workspace ws, String id, Vector ids)
    throws DataException
  {
    DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
    defs.addRow(new Vector(java.util.List.of("QextItemChildren", "SELECT dID FROM ExtItems WHERE dParentID = ?", "dParentID int")));
    ws.addQueryDefs(defs);
    int depth = 0;
    Vector level = new Vector(java.util.List.of(id));
    while (true)
    {
      Vector next = new Vector();
      for (Object parent : level)
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("dParentID", String.valueOf(parent));
        zendatra.data.ResultSet rset = ws.createResultSet("QextItemChildren", binder);
        for (boolean more = rset.first(); more; more = rset.next())
        {
          next.add(rset.getStringValue(0));
        }
      }
      if (next.isEmpty())
      {
        return depth;
      }
      ids.addAll(next);
      level = next;
      depth++;
    }
  }
}
