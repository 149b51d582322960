/*
 * Builds a copy of a folio in a new DataBinder as a FolioIterator callback, doing all of the
 * copying for a node in endNode. Each visited node can get a fresh GUID, recorded in m_idMap, and
 * its navigation rows, __ALLITEMS row and type data row are copied with their ids rewritten. For
 * template copies, slots marked for cloning are collected in m_cloneItemSet, keyed by content dID.
 * finish then runs one clone service for each distinct item, passing the ids of all slots that use
 * it. init must run before endNode, and getResult returns the copy once iteration and finish are
 * done.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/*
 * An iterator that copies a folio.
 */
public class FolioCopyIterator implements FolioIteratorCallback
{
  /**
   * The copy being built; getResult returns it.
   */
  DataBinder m_resultFolio = null;
  FolioManager m_manager = null;
  /**
   * Maps each source node id to its id in the copy; endNode fills it and reads it back when
   * rewriting child ids in navigation rows.
   */
  Map m_idMap = null;
  Map m_options = null;
  boolean m_cloneItems = false;
  boolean m_cloneItemsOnSnapshot = false;
  /**
   * One row per distinct item to clone, holding its dID, its dDocName, a comma-separated list of
   * slot ids and the lookup type, either dID or dDocName.
   */
  DataResultSet m_cloneItemSet = null;
  /**
   * The indexes follow the column order: 0 dID, 1 dDocName, 2 guidList, 3 type.
   */
  FieldInfo[] m_cloneItemSetInfo = null;

  @Override
  public void init(DataBinder folio, FolioManager manager, Map options)
  throws DataException, ServiceException
  {
    m_resultFolio = new DataBinder();
    FolioDataHelper.initFolio(m_resultFolio);
    m_idMap = new HashMap();
    // Copy envData
    m_resultFolio.setLocalData((Properties)folio.getLocalData().clone());
    m_manager = manager;
    m_options = options;

    // A true root-level xcst:cloneItems flag marks the whole result as requiring a clone and makes
    // every slot eligible for cloning in endNode.
    String cloneItemStr = FolioDataHelper.getRootProperty(folio, "xcst:cloneItems");
    m_cloneItems = StringUtils.convertToBool(cloneItemStr, false);
    if (m_cloneItems)
    {
      m_resultFolio.putLocal("requiresClone", "1");
    }
    // This dataset is used to keep track of which slots to clone, etc.
    String[] columns = new String[] { "dID", "dDocName", "guidList", "type" };
    m_cloneItemSet = new DataResultSet(columns);
    m_cloneItemSetInfo = ResultSetUtils.createInfoList(m_cloneItemSet, columns, true);
    // Serves as the default when the cpdIsTemplateCopy option is absent.
    m_cloneItemsOnSnapshot = SharedObjects.getEnvValueAsBoolean("CpdCloneItemsOnSnapshot", false);
  }


  public DataBinder getResult()
  {
    return m_resultFolio;
  }

  /*
   * Implementation of FolioIteratorCallback
   */
  @Override
  public void beginNode(int depth, String id, String type, DataBinder folio)
    throws DataException, ServiceException
  {
  }

  @Override
  public void endNode(int depth, String id, String type, DataBinder folio)
    throws DataException, ServiceException
  {
    boolean itemIsNew = false;
    try
    {
      String newGuid = id;
      // createUniqueIDs defaults to true; only an explicit false keeps the source id, and in that
      // case no create or modified dates are set.
      if (StringUtils.convertToBool((String)m_options.get("createUniqueIDs"), true))
      {
        // We need to remap the ID
          newGuid = FolioDataHelper.createGUID(20);
          itemIsNew = true;
      }
      // The mapping is recorded before the navigation set is copied, so a parent processed later
      // can find this node's new id.
      m_idMap.put(id, newGuid);

      // Copy the navigation set
      DataResultSet navSet = FolioDataHelper.getNodeNavSetById(folio, id);
      if (navSet != null)
      {
        DataResultSet newNavSet = new DataResultSet();
        newNavSet.copyFieldInfo(navSet);
        String[] fields = new String[] { "id", "parentid" };
        FieldInfo[] fi = ResultSetUtils.createInfoList(navSet, fields, true);
        navSet.first();
        while (navSet.isRowPresent())
        {
          // Each navigation row points from this node (parentid) to a child (id). The parent
          // column gets the new id, and the child id is remapped through m_idMap, which relies on
          // children reaching endNode before their parent. Example: source P with child C mapped
          // to C2 becomes a row with parentid P2 and id C2.
          Vector newRow = (Vector)navSet.getCurrentRowValues().clone();
          newRow.setElementAt(newGuid, fi[1].m_index);
          String oldChildID = navSet.getStringValue(fi[0].m_index);
          newRow.setElementAt(m_idMap.get(oldChildID), fi[0].m_index);
          newNavSet.addRow(newRow);
          navSet.next();
        }
        FolioDataHelper.setNavSetForId(m_resultFolio, newGuid, newNavSet);
      }

      // Copy this node from the allItems dataset.
      DataResultSet allItems = (DataResultSet)folio.getResultSet("__ALLITEMS");
      DataResultSet newAllItems = (DataResultSet)m_resultFolio.getResultSet("__ALLITEMS");
      FieldInfo info = new FieldInfo();
      FieldInfo parentInfo = new FieldInfo();
      allItems.getFieldInfo("id", info);
      allItems.getFieldInfo("parent", parentInfo);
      // findRow leaves the matched row current, which the getCurrentRowValues and getStringValue
      // calls below rely on.
      if (allItems.findRow(info.m_index, id) != null)
      {
        Vector newRow = (Vector)allItems.getCurrentRowValues().clone();
        String parent = allItems.getStringValue(parentInfo.m_index);
        // Set the root node
        if(parent == null || parent .length() == 0 || parent.equals("null"))
        {
          m_resultFolio.putLocal("RootNode", newGuid);
        }
        // Set the ID, and add this to the new dataset
        newRow.setElementAt(newGuid, info.m_index);
        newAllItems.addRow(newRow);
      }

      DataResultSet dataSet = FolioDataHelper.getNodeDataSetById(folio, id);
      if (dataSet != null)
      {
        // All nodes of one type share one data set in the copy; the first node of that type
        // creates it with the source set's columns.
        DataResultSet newDataSet = FolioDataHelper.getDataSetForType(m_resultFolio, type);
        if (newDataSet == null)
        {
          newDataSet = new DataResultSet();
          newDataSet.copyFieldInfo(dataSet);
          FolioDataHelper.setDataSetForType(m_resultFolio, type, newDataSet);
        }
        info = new FieldInfo();
        dataSet.getFieldInfo("nodeId", info);
        if (dataSet.findRow(info.m_index, id) != null)
        {
          Vector newRow = (Vector)dataSet.getCurrentRowValues().clone();
          newRow.setElementAt(newGuid, info.m_index);

          newDataSet.addRow(newRow);

          // Additional work for objects of type Slot.  We need to know
          // if we should suppress cloning of the slot.  In folio snapshots
          // we need to know if we should always clone all slots.
          boolean checkForClone = StringUtils.convertToBool((String)m_options.get("cpdCheckForCloning"), false);
          // Read from the current row, which findRow has just set to this node.
          boolean cloneItem = StringUtils.convertToBool(ResultSetUtils.getValue(dataSet, "xcst:cloneItem"), false);

          boolean isTemplateCopy = StringUtils.convertToBool((String)m_options.get("cpdIsTemplateCopy"), m_cloneItemsOnSnapshot);
          // In check-only mode nothing is collected for cloning: the result is only flagged as
          // requiring a clone, and the slot branch is skipped.
          if (checkForClone && (m_cloneItems || cloneItem))
          {
            m_resultFolio.putLocal("requiresClone", "1");
          }
          else if (isTemplateCopy && (m_cloneItems || cloneItem) && type.equals("slot"))
          {
            Vector row = null;
            String itemID = null;
            String itemType = null;
            String itemName = ResultSetUtils.getValue(dataSet, "xcsd:dDocName");
            if (itemName != null)
            {
              // With lockContentID, the slot's stored dID is cloned as it is; otherwise the latest
              // released dID for the dDocName is queried and the row is marked for cloning by
              // name.
              if (StringUtils.convertToBool(ResultSetUtils.getValue(dataSet, "xcst:lockContentID"), false))
              {
                itemID = ResultSetUtils.getValue(dataSet, "xcsd:dID");
                itemType = "dID";
              }
              else
              {
                itemType = "dDocName";
                Properties qProps = new Properties();
                qProps.put("dDocName", itemName);
                ResultSet rset = m_manager.m_workspace.createResultSet("QlatestReleasedIDByName", new PropParameters(qProps));
                itemID = ResultSetUtils.getValue(rset, "dID");
              }

              // Rows are keyed on dID, so slots that point at the same item share one clone.
              // Example: new slot ids S1 and S2 both resolving to dID 42 give one row whose
              // guidList is S1,S2.
              row = m_cloneItemSet.findRow(m_cloneItemSetInfo[0].m_index, itemID);
              if (row == null)
              {
                row = m_cloneItemSet.createEmptyRow();
                row.setElementAt(itemID, m_cloneItemSetInfo[0].m_index);
                row.setElementAt(itemName, m_cloneItemSetInfo[1].m_index);
                row.setElementAt(itemType, m_cloneItemSetInfo[3].m_index);
                m_cloneItemSet.addRow(row);
              }

              String guidList = (String)row.elementAt(m_cloneItemSetInfo[2].m_index);
              if (guidList == null || guidList.length() == 0)
              {
                guidList = newGuid;
              }
              else
              {
                guidList = guidList + "," + newGuid;
              }

              row.setElementAt(guidList, m_cloneItemSetInfo[2].m_index);
            }
          }
        }
        if(itemIsNew)
        {
          // A node that received a new id also gets fresh creation and modification dates.
          FolioDataHelper.setNodeDateProperty(m_resultFolio, newGuid, "xcst:createdate", new Date());
          FolioDataHelper.setNodeDateProperty(m_resultFolio, newGuid, "xcst:lastmodifieddate", new Date());
        }
      }

    }
    catch (DataException e)
    {
      // Data errors while copying a single node are passed on to the caller.
      throw e;
    }
  }

  @Override
  public void finish() throws DataException, ServiceException
  {
    String serviceName = null;
    Vector row = null;
    // Runs after the whole copy exists, so each clone service receives the finished result folio.
    m_cloneItemSet.first();
    while (m_cloneItemSet.isRowPresent())
    {
      DataBinder sBinder = new DataBinder(SharedObjects.getSecureEnvironment());
      row = m_cloneItemSet.getCurrentRowValues();
      String revSelType = (String)row.elementAt(m_cloneItemSetInfo[3].m_index);
      serviceName = "CLONE_DOCUMENT";
      // By-name rows use CLONE_DOCUMENT_BYNAME with LatestReleased revision selection; dID rows
      // use CLONE_DOCUMENT.
      if (revSelType.equals("dDocName"))
      {
        serviceName = "CLONE_DOCUMENT_BYNAME";
        sBinder.putLocal("RevisionSelectionMethod", "LatestReleased");
      }

      sBinder.putLocal("IdcService", serviceName);
      sBinder.putLocal("nodeIdList", (String)row.elementAt(m_cloneItemSetInfo[2].m_index));
      // The value is read from the column named by the row's type, so by-name rows send their
      // dDocName and dID rows send their dID.
      String revID = ResultSetUtils.getValue(m_cloneItemSet, revSelType);
      // An empty id or name skips the service call and only writes a trace.
      if (revID != null && revID.length() != 0)
      {
        sBinder.putLocal(revSelType, revID);
        sBinder.putLocal("dUser", m_manager.m_service.determineUser());
        ServiceData sData = ServiceManager.getService(serviceName);
        Service service = ServiceManager.createService(sData.m_classID,
            m_manager.m_workspace, null, sBinder, sData);
        // The service reaches the copy through the FolioObject cached object and the slot ids
        // through nodeIdList, and it runs as the current service's user with that user's data.
        service.setCachedObject("FolioObject", m_resultFolio);
        service.setUserData(m_manager.m_service.getUserData());
        // The handler and delegate setup calls come before executeServiceSimple, in this order.
        service.createHandlersForService();
        service.initHandlers();
        service.initDelegatedObjects();
        service.executeServiceSimple(serviceName);
      }
      else
      {
        SystemUtils.trace("folios", "Skipping clone of empty slot");
      }
      m_cloneItemSet.next();
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }

}
