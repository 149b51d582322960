/*
 * Service actions for physical content: the tree of storage locations, storage types, object
 * types, physical items with their barcodes and paths, space counts and statuses, and label
 * reports. Each public no-argument method is an action that reads parameters from the current
 * action and the request binder, then writes result sets, local values or shared tables back.
 * Static variants take the binder and workspace directly so other code can reuse them. Storage
 * rows are read through PcmProcessingUtils.getCachedQuery keyed by object ID, so any method that
 * writes storage rows must evict the affected entries, normally through
 * pcmClearStorageCacheInfoEx. Tree walks (paths, depths, space counts, status changes, deletes)
 * recurse through the child-storage query from root ID "0" or a given node, and use the shared
 * binder's local data as scratch space, which is why several of them snapshot and restore it.
 */
package evvotia;

import commonutils.cache.CacheHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.NorraNoTables;
import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;
import norrano.RmaSetupChecklistHandler;

public class EvvoTiaHandler extends ServiceHandler
{
  /**
   * Query descriptor pairs. Element 0 names the query and element 1 names the binder key that
   * receives the looked-up ID, and the cache helpers key their entries on that ID. m_storageQuery
   * returns the storage row itself, m_childStorageQuery returns its direct child storage rows, and
   * m_storageObjectQuery returns an item row by dID.
   */
  public static String[] m_storageQuery = {"Qstorage", "dObjectID"};
  public static String[] m_childStorageQuery = {"QchildernStorage", "dObjectID"};
  public static String[] m_childStorageQueryIRMT = {"QchildernStorageIRMT", "dObjectID"};
  public static String[] m_storageObjectQuery = {"QstorageObject", "dID"};
  /**
   * Local keys that pcmParentRedirectInfo writes to tell the page which parent to return to and
   * through which service.
   */
  public static String m_parentRedirectID = "parentRedirectID";
  public static String m_parentRedirectIDName = "parentRedirectIDName";
  public static String m_parentRedirectService = "parentRedirectService";
  public static String m_parentIsRoot = "parentIsRoot";
  public static String m_multipleIdNamePrefix = "fromdCollectionID";
  public static String m_multipleIdTypePrefix = "fromdCollectionIDtype";
  public static String m_multipleIdEnabledPrefix = "collectionselect";
  public static String m_multipleDestinationIdName = "destinationID";
  public static String m_multipleDestinationIdType = "destinationIDType";
  /**
   * Set in init and used by the label-report methods for task status updates and report data.
   */
  protected NorraNoHandler m_rmaHandler = null;

  public void init(Service service)
    throws ServiceException, DataException
  {
    super.init(service);
    // Fetched by class name from the owning service, so the report actions below depend on that
    // handler being part of the same service.
    this.m_rmaHandler = ((NorraNoHandler)this.m_service.getHandler("norrano.NorraNoHandler"));
  }

  /**
   * Loads one storage location (pcmType storage or blank) or one physical item (pcmType object) by
   * dObjectID into the result set named by the action's first parameter, through the cached query
   * for that type. A missing row is an error.
   */
  public void getStorageInfo()
    throws DataException, ServiceException
  {
    String pcmType = this.m_binder.getLocal("pcmType");
    if ((pcmType == null) || (pcmType.length() == 0))
    {
      pcmType = "storage";
    }

    String objectID = this.m_binder.getLocal("dObjectID");
    if (objectID == null)
    {
      // The ID is null here, so the message carries no value.
      throw new ServiceException(LocaleResources.getString("csPCMErrorStorageNonExistent", this.m_service, objectID));
    }

    String[] query = null;
    if (pcmType.equals("storage"))
    {
      query = m_storageQuery;
    }
    else if (pcmType.equals("object"))
    {
      query = m_storageObjectQuery;
    }

    // Any pcmType other than storage or object leaves query null, so the action adds nothing and
    // raises no error.
    if (query == null)
    {
      return;
    }

    String rsetName = this.m_currentAction.getParamAt(0);

    DataResultSet drset = PcmProcessingUtils.getCachedQuery(objectID, query, this.m_workspace, this.m_binder);
    if ((drset != null) && (!drset.isEmpty()))
    {
      this.m_binder.addResultSet(rsetName, drset);
    }
    else
    {
      String errorMsg = null;
      // When the isRmaUpdating condition is set, the caller-supplied errorCreate text is raised
      // instead of the generic not-found message. This applies only to storage lookups.
      if ((pcmType.equals("storage")) && (this.m_service.isConditionVarTrue("isRmaUpdating")))
      {
        errorMsg = this.m_binder.getLocal("errorCreate");
        throw new ServiceException(errorMsg);
      }
      errorMsg = LocaleResources.localizeMessage("!csPCMErrorStorageNonExistent," + objectID, null);
      throw new ServiceException(errorMsg);
    }
  }

  /**
   * Copies the parent's status and requestor into dParentStatus and dParentRequestor. The null
   * check never fails, because the helper always returns an array, so a missing parent writes two
   * empty strings.
   */
  public void setStorageParentStatusValues()
    throws DataException, ServiceException
  {
    String parentID = this.m_binder.getLocal("dParentID");
    String[] statusValues = getStorageParentStatusValues(parentID);
    if (statusValues != null)
    {
      this.m_binder.putLocal("dParentStatus", statusValues[0]);
      this.m_binder.putLocal("dParentRequestor", statusValues[1]);
    }
  }

  /**
   * Returns {dStatus, dRequestor} of the parent storage row. Each value is "" when the parent is
   * not found, so callers get empty strings rather than null.
   */
  public String[] getStorageParentStatusValues(String parentID)
    throws DataException, ServiceException
  {
    String status = "";
    String requestor = "";
    DataResultSet drset = PcmProcessingUtils.getCachedQuery(parentID, m_storageQuery, this.m_workspace, this.m_binder);
    if ((drset != null) && (!drset.isEmpty()))
    {
      status = ResultSetUtils.getValue(drset, "dStatus");
      requestor = ResultSetUtils.getValue(drset, "dRequestor");
    }

    String[] statusValues = new String[2];
    statusValues[0] = status;
    statusValues[1] = requestor;
    return statusValues;
  }

  /**
   * Builds browse listings for a storage location or a container item. Action parameter 0 names
   * the set of child storage rows and parameter 1 the set of physical items inside the node. It
   * then builds a combined table, StorageChildren, with both kinds tagged by dPcmType. A third
   * parameter equal to "Cache" (any case) stores the two sets as service cached objects instead of
   * binder result sets.
   */
  public void getStorageChildren()
    throws DataException, ServiceException
  {
    boolean cache = false;
    if (this.m_currentAction.getNumParams() == 3)
    {
      String cacheParam = this.m_currentAction.getParamAt(2);
      if (cacheParam.equalsIgnoreCase("Cache"))
        cache = true;
    }

    String pcmType = this.m_binder.getLocal("pcmType");
    // Both null and empty default to storage. getStoragePath below defaults only null.
    if ((pcmType == null) || (pcmType.length() <= 0))
    {
      pcmType = "storage";
    }

    String objectID = this.m_binder.getLocal("dObjectID");
    if (objectID == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorStorageNonExistent", null, objectID));
    }
    try
    {
      // Round-tripping through Long normalizes the ID and rejects non-numeric text, so only a
      // parsed number is concatenated into the SQL built below. Example: "007" becomes "7", and
      // "7a" raises csPCMErrorStorageNonExistent.
      objectID = Long.toString(Long.parseLong(objectID));
    }
    catch (NumberFormatException e)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorStorageNonExistent", null, objectID));
    }

    // Starts as an empty set so that the tagging and merge below still have a set to work on when
    // pcmType is object and no child storage is queried.
    DataResultSet drsetStorage = new DataResultSet();
    if (pcmType.equals("storage"))
    {
      drsetStorage = PcmProcessingUtils.getCachedQuery(objectID, m_childStorageQuery, this.m_workspace, this.m_binder);
      if (drsetStorage != null)
      {
        boolean enableIRMT = StringUtils.convertToBool(this.m_binder.getActiveAllowMissing("PcmEnableIRMT"), false);
        // With PcmEnableIRMT off, rows whose first column equals 2, 3 or 4 are dropped. findRow
        // leaves the set positioned on the match, so deleteCurrentRow removes exactly that row.
        // Only the first match for each value is removed.
        if (!enableIRMT)
        {
          for (int i = 2; i < 5; i++)
          {
            Vector v = drsetStorage.findRow(0, Integer.toString(i));
            if ((v != null) && (!v.isEmpty()))
            {
              drsetStorage.deleteCurrentRow();
            }

          }

        }

        String rsetName = this.m_currentAction.getParamAt(0);
        if (cache)
        {
          this.m_service.setCachedObject(rsetName, drsetStorage);
        }
        else
        {
          this.m_binder.addResultSet(rsetName, drsetStorage);
        }
      }
    }
    // Item listing runs unless ShowContentForStorageBrowse is false or the request sets
    // disableShowContent to exactly "1".
    boolean ShowContentForStorageBrowse = SharedObjects.getEnvValueAsBoolean("ShowContentForStorageBrowse", true);
    String disableShowContent = this.m_binder.getAllowMissing("disableShowContent");
    if (disableShowContent == null)
      disableShowContent = "";

    if ((ShowContentForStorageBrowse) && (!disableShowContent.equals("1")))
    {
      boolean isActualLocation = false;
      String locationField = this.m_binder.getLocal("locationField");
      // A blank locationField, or one equal to dActualLocation, selects current-location columns.
      // Any other value selects the permanent ones.
      if ((locationField == null) || (locationField.equals("")) || (locationField.equals("dActualLocation")))
        isActualLocation = true;

      String query = "SELECT ExtItems.*, ExtItemsRM.* FROM ExtItems, ExtItemsRM WHERE";
      if (isActualLocation)
      {
        // For a storage node, only items whose container is -1 are listed, meaning items placed
        // directly on the location rather than inside another item. For an item node, the items
        // whose container is that item are listed. Example: storage with objectID 12 adds "
        // ExtItems.dActualLocation = 12 AND ExtItems.dActualContainer = -1".
        if (pcmType.equals("storage"))
          query = query + " ExtItems.dActualLocation = " + objectID + " AND ExtItems.dActualContainer = -1";
        else if (pcmType.equals("object"))
          query = query + " ExtItems.dActualContainer = " + objectID;
      }
      else if (pcmType.equals("storage"))
        query = query + " ExtItems.dPermLocation = " + objectID + " AND ExtItems.dPermContainer = -1";
      else if (pcmType.equals("object"))
        query = query + " ExtItems.dPermContainer = " + objectID;

      query = query + " AND ExtItems.dID = ExtItemsRM.dID";

      SecurityImplementor securityImpl = this.m_service.getSecurityImplementor();
      UserData userData = this.m_service.getUserData();

      // The condition is set before the clause is computed, so it is in effect while
      // determineDocumentWhereClause builds the user's document filter.
      this.m_service.setConditionVar("IgnoreAccounts", true);
      String securityClause = securityImpl.determineDocumentWhereClause(userData, this.m_service, this.m_binder, 1, false);

      // The clause is wrapped in parentheses so that any OR inside it cannot widen the location
      // filter it is ANDed with.
      if ((securityClause != null) && (!securityClause.equals("")))
      {
        query = query + " AND (" + securityClause + ")";
      }

      query = query + " ORDER BY dExtObjectType, dDocName";
      DataResultSet drsetObjects = new DataResultSet();
      ResultSet rset = this.m_workspace.createResultSetSQL(query);
      String rsetName = this.m_currentAction.getParamAt(1);
      // MaxStoragePhysicalItemsResultCount defaults to -1 and is passed on unchanged as the copy
      // limit. copyWithUniqueFields also resolves the duplicate column names produced by selecting
      // both tables with *.
      int maxStorageItemsCount = SharedObjects.getEnvironmentInt("MaxStoragePhysicalItemsResultCount", -1);
      drsetObjects = RecordsProcessingUtils.copyWithUniqueFields(rset, maxStorageItemsCount);

      if ((rsetName != null) && (rsetName.length() > 0))
      {
        if (cache)
        {
          this.m_service.setCachedObject(rsetName, drsetObjects);
        }
        else {
          this.m_binder.addResultSet(rsetName, drsetObjects);
        }

      }

      // Both sets get a dPcmType column, and storage rows are filled with "storage". fieldList is
      // reused, so the item set receives dPcmType and DCONTENTSOURCE and is filled with "object"
      // and "Physical".
      FieldInfo fi = new FieldInfo();
      fi.m_name = "dPcmType";
      fi.m_type = 6;
      Vector fieldList = new Vector();
      fieldList.addElement(fi);
      drsetStorage.mergeFieldsWithFlags(fieldList, 2);
      int fieldIndex = drsetStorage.getFieldInfoIndex("dPcmType");
      drsetStorage.fillField(fieldIndex, "storage");
      fi = new FieldInfo();
      fi.m_name = "DCONTENTSOURCE";
      fi.m_type = 6;
      fieldList.addElement(fi);
      drsetObjects.mergeFieldsWithFlags(fieldList, 2);
      fieldIndex = drsetObjects.getFieldInfoIndex("dPcmType");
      int fieldIndex2 = drsetObjects.getFieldInfoIndex("DCONTENTSOURCE");
      drsetObjects.fillField(fieldIndex, "object");
      drsetObjects.fillField(fieldIndex2, "Physical");

      DataResultSet drsetTemp = new DataResultSet();
      if (drsetStorage.isRowPresent())
      {
        drsetTemp.copy(drsetStorage);
      }

      if (drsetObjects.isRowPresent())
      {
        // Item columns are renamed to the storage names so both sets share dObjectID as the merge
        // key. They are renamed back afterwards because drsetObjects is the same instance already
        // handed to the binder or the cache under parameter 1.
        drsetObjects.renameField("dID", "dObjectID");
        drsetObjects.renameField("dDocName", "dObjectName");
        if (drsetTemp.isRowPresent())
        {
          drsetTemp.merge("dObjectID", drsetObjects, false);
        }
        else {
          drsetTemp.copy(drsetObjects);
        }
        drsetObjects.renameField("dObjectID", "dID");
        drsetObjects.renameField("dObjectName", "dDocName");
      }
      // The combined rows are added to this request's binder as the result set StorageChildren.
      this.m_binder.addResultSet("StorageChildren", drsetTemp);
    }
  }

  /**
   * Column layout of the path set built by pcmGetPathEx: node ID, node type, display name, the
   * localized flag and an extra value (the object type for items).
   */
  private static String[] m_pathFieldNames = { "pathid", "pathtype", "pathname", "pathislocalized", "pathextra" };

  /**
   * Reads isPermLocation from the binder, defaulting to true when it is absent or not a boolean.
   */
  public static DataResultSet pcmGetPathEx(String theID, String type, Workspace ws, DataBinder binder)
    throws ServiceException, DataException
  {
    boolean isPermLocation = StringUtils.convertToBool(binder.getLocal("isPermLocation"), true);
    return pcmGetPathEx(theID, type, ws, binder, isPermLocation);
  }

  /**
   * Walks from the given node up the containment chain and collects one row per node, then adds
   * the rows in reverse so the result runs from the root down. Object nodes step to their
   * container, or to their location when the container is blank or -1. Barcode nodes are resolved
   * to a location or container but add no row. Request and invoice nodes end the walk. Example:
   * item 500 in container 400, which sits on storage 12 under root storage 1, yields rows 1, 12,
   * 400, 500.
   */
  public static DataResultSet pcmGetPathEx(String theID, String type, Workspace ws, DataBinder binder, boolean isPermLocation)
    throws ServiceException, DataException
  {
    String currentID = theID;
    String currentType = type;
    String currentName = null;
    String currentLocalized = null;
    String currentExtra = null;
    String nextID = null;
    String nextType = null;
    boolean isLastNode = false;
    DataResultSet pathSet = new DataResultSet(m_pathFieldNames);
    Vector pathRowList = new Vector();

    // The flag decides whether items are followed through their permanent or their current
    // location and container columns.
    String locationField = isPermLocation ? "dPermLocation" : "dActualLocation";
    String containerField = isPermLocation ? "dPermContainer" : "dActualContainer";

    while (!isLastNode)
    {
      boolean isAddRow = true;
      currentExtra = "";
      if (currentType.equalsIgnoreCase("storage"))
      {
        DataResultSet infoSet = PcmProcessingUtils.getCachedQuery(currentID, m_storageQuery, ws, binder);
        if ((infoSet != null) && (!infoSet.isEmpty()))
        {
          currentName = ResultSetUtils.getValue(infoSet, "dObjectName");
          boolean isRoot = StringUtils.convertToBool(ResultSetUtils.getValue(infoSet, "dIsRoot"), false);
          boolean isOther = StringUtils.convertToBool(ResultSetUtils.getValue(infoSet, "dIsOther"), false);
          // Root and "other" storage rows get pathislocalized "1". Ordinary storage names get "".
          currentLocalized = (isRoot) || (isOther) ? "1" : "";
          nextID = ResultSetUtils.getValue(infoSet, "dParentID");
          nextType = "storage";
          // The walk ends after a root storage row is added. A chain with no root keeps climbing
          // until a lookup fails.
          isLastNode = isRoot;
        }
        else
        {
          // A failed lookup returns pathSet before any collected rows are copied into it. The
          // caller therefore receives an empty set even when nodes nearer the start were found.
          return pathSet;
        }

      }
      else if (currentType.equalsIgnoreCase("object"))
      {
        DataResultSet infoSet = PcmLocationUtils.getStorageObjectInfo(currentID, ws, binder);

        if ((infoSet != null) && (!infoSet.isEmpty()))
        {
          currentName = ResultSetUtils.getValue(infoSet, "dDocName");
          currentLocalized = "";
          currentExtra = ResultSetUtils.getValue(infoSet, "dExtObjectType");

          String container = ResultSetUtils.getValue(infoSet, containerField);
          // A blank or -1 container means the item sits directly on a storage location, so the
          // walk moves to that location. Otherwise it moves to the containing item.
          if ((container == null) || (container.equals("")) || (container.equals("-1")))
          {
            nextID = ResultSetUtils.getValue(infoSet, locationField);
            nextType = "storage";
          }
          else
          {
            nextID = container;
            nextType = "object";
          }
        }
        else
        {
          return pathSet;
        }

      }
      else if (currentType.equalsIgnoreCase("barcode"))
      {
        String[] nextInfo = PcmLocationUtils.getLocationFromBarcode(currentID, isPermLocation, ws, binder);
        if (nextInfo == null)
        {
          return pathSet;
        }

        String location = nextInfo[0];
        String container = nextInfo[1];
        // A barcode only redirects the walk. It contributes no row of its own.
        isAddRow = false;

        // A container of "-1" sends the walk to the storage location. Any other value, including
        // "", is followed as an item ID.
        if (container.equals("-1"))
        {
          nextID = location;
          nextType = "storage";
        }
        else
        {
          nextID = container;
          nextType = "object";
        }

      }
      else if (currentType.equalsIgnoreCase("request"))
      {
        // Request and invoice nodes end the walk with a fixed name key, flagged as localized.
        currentName = "wwPcmReservation";
        currentLocalized = "1";
        isLastNode = true;
      }
      else
      {
        // Any other type leaves the loop through break, and the rows gathered so far are still
        // returned root first.
        if (!currentType.equalsIgnoreCase("invoice"))
          break;
        currentName = "wwCbcInvoice";
        currentLocalized = "1";
        isLastNode = true;
      }

      if (isAddRow)
      {
        Vector row = new Vector();
        row.addElement(currentID);
        row.addElement(currentType);
        row.addElement(currentName);
        row.addElement(currentLocalized);
        row.addElement(currentExtra);
        pathRowList.addElement(row);
      }
      // Advance to the next node. On terminal nodes these are stale values, but isLastNode stops
      // the loop first.
      currentID = nextID;
      currentType = nextType;
    }
    int numValues = pathRowList.size();
    for (int i = numValues - 1; i >= 0; i--)
    {
      Vector row = (Vector)pathRowList.elementAt(i);
      pathSet.addRow(row);
    }
    return pathSet;
  }

  /**
   * Resolves the path of selectedID and selectedIDtype into a result set named "PCM_<type>_<id>",
   * then lists that name in a one-column set under the action's first parameter. Example: storage
   * 12 produces "PCM_storage_12". Any error while building the path is swallowed, leaving the name
   * list empty. Nothing is added when either input is missing.
   */
  public void pcmGetPaths()
    throws ServiceException, DataException
  {
    String strResultSet = this.m_currentAction.getParamAt(0);
    String strID = this.m_binder.getLocal("selectedID");
    String strType = this.m_binder.getLocal("selectedIDtype");
    if ((strID != null) && (strType != null))
    {
      String[] cols = { "dPathResultSet" };
      DataResultSet paths = new DataResultSet(cols);
      try
      {
        // The ID is trimmed before use, so the generated result-set name carries no surrounding
        // spaces.
        strID = strID.trim();
        DataResultSet drset = pcmGetPathEx(strID, strType, this.m_workspace, this.m_binder);
        String strResultSetName = "PCM_" + strType + "_" + strID;
        this.m_binder.addResultSet(strResultSetName, drset);
        Vector vRow = new Vector();
        vRow.addElement(strResultSetName);
        paths.addRow(vRow);
      }
      catch (Exception e)
      {
      }
      this.m_binder.addResultSet(strResultSet, paths);
    }
  }

  /**
   * Puts the path of dObjectID, or of dParentID when the object's path is empty, under the
   * action's first parameter. Only a null pcmType defaults to storage. An empty string matches no
   * type, so pcmGetPathEx returns an empty set and nothing is added.
   */
  public void getStoragePath()
    throws ServiceException, DataException
  {
    String pcmType = this.m_binder.getLocal("pcmType");
    if (pcmType == null)
    {
      pcmType = "storage";
    }

    String strResultSet = this.m_currentAction.getParamAt(0);

    String objectID = this.m_binder.getActiveAllowMissing("dObjectID");
    String parentID = this.m_binder.getActiveAllowMissing("dParentID");
    DataResultSet drset = null;
    if ((objectID != null) && (objectID.length() > 0))
    {
      drset = pcmGetPathEx(objectID, pcmType, this.m_workspace, this.m_binder);
    }

    // The parent fallback runs only when the object path is missing or empty and a non-empty
    // dParentID is available.
    if (((drset == null) || (drset.isEmpty())) && (parentID != null) && (parentID.length() > 0))
    {
      drset = pcmGetPathEx(parentID, pcmType, this.m_workspace, this.m_binder);
    }

    if ((drset != null) && (!drset.isEmpty()))
    {
      // Rewinds so that page loops over the set start at the root row.
      drset.first();
      this.m_binder.addResultSet(strResultSet, drset);
    }
  }

  /**
   * Builds the path for dRequestID as a request node, which always gives a single row naming the
   * reservation key.
   */
  public void getRequestPath()
    throws ServiceException, DataException
  {
    String strResultSet = this.m_currentAction.getParamAt(0);

    String requestID = this.m_binder.getActiveAllowMissing("dRequestID");
    DataResultSet drset = null;
    if ((requestID != null) && (requestID.length() > 0))
    {
      drset = pcmGetPathEx(requestID, "request", this.m_workspace, this.m_binder);
    }
    if ((drset != null) && (!drset.isEmpty()))
    {
      drset.first();
      this.m_binder.addResultSet(strResultSet, drset);
    }
  }

  /**
   * Reads dParentID from the first row of the result set named by parameter 0 and, for type
   * storage only, sets local redirect values pointing at the storage browse form. A null or -1
   * parent becomes root "0" with parentIsRoot "1". An empty parent sets nothing. Any exception,
   * including a missing result set or one of another class, is reported as csPcmResultSetNotFound.
   */
  public void pcmParentRedirectInfo()
    throws ServiceException
  {
    String strResultSet = null;
    String type = null;
    try
    {
      strResultSet = this.m_currentAction.getParamAt(0);
      type = this.m_currentAction.getParamAt(1);
      DataResultSet oldResultSet = (DataResultSet)this.m_binder.getResultSet(strResultSet);
      if ((oldResultSet == null) || (oldResultSet.isEmpty()) || (type == null) || (type.length() == 0))
      {
        return;
      }
      oldResultSet.first();
      if (type.equalsIgnoreCase("storage"))
      {
        String parentObjectID = null;
        String parentIsRoot = "";
        parentObjectID = ResultSetUtils.getValue(oldResultSet, "dParentID");
        // Example: dParentID -1 yields parentRedirectID "0" and parentIsRoot "1". A parent of 37
        // yields "37" and "".
        if ((parentObjectID == null) || (parentObjectID.equals("-1")))
        {
          parentObjectID = "0";
          parentIsRoot = "1";
        }
        if ((parentObjectID != null) && ((parentObjectID.length() > 0) || ((parentIsRoot != null) && (parentIsRoot.equals("1")))))
        {
          this.m_binder.putLocal(m_parentRedirectID, parentObjectID);
          this.m_binder.putLocal(m_parentRedirectIDName, "dObjectID");
          this.m_binder.putLocal(m_parentRedirectService, "BROWSE_STORAGE_FORM");
          this.m_binder.putLocal(m_parentIsRoot, parentIsRoot);
        }
      }
    }
    catch (Exception e)
    {
      String msg = LocaleUtils.encodeMessage("csPcmResultSetNotFound", null, strResultSet);
      throw new ServiceException(msg);
    }
  }

  /**
   * Validates a storage location before it is saved. An import fails if the ID already exists, and
   * a create without an ID gets a new random one. The parent must then exist and the status rules
   * must hold. Capacity fields are normalized, and the storage metadata definition is validated
   * last.
   */
  public void validateStorage()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();
    boolean isCreate = this.m_service.isConditionVarTrue("IsCreate");
    // The import check runs instead of ID generation, so imported rows keep the ID they arrived
    // with.
    if (this.m_service.isConditionVarTrue("isRmaImporting"))
    {
      String objectID = this.m_binder.getLocal("dObjectID");
      DataResultSet drset = PcmLocationUtils.getStorageInfo(objectID, this.m_binder, ws);
      if (!drset.isEmpty())
      {
        String objectName = this.m_binder.getLocal("dObjectName");
        String errorMsg = LocaleResources.getString("csPCMErrorStorageExists", null, objectName, objectID);
        throw new ServiceException(errorMsg);
      }
    }
    else if (isCreate)
    {
      String objectID = this.m_binder.get("dObjectID");
      // "0" and blank both count as no ID. generateStorageID writes a fresh unused dObjectID into
      // the binder.
      if ((objectID == null) || (objectID.equals("0")) || (objectID.length() <= 0))
      {
        generateStorageID();
      }

    }

    // The parent is looked up even on import and create, so every location must hang under an
    // existing one. Root "0" must therefore resolve through getStorageInfo as well.
    String parentID = this.m_binder.getLocal("dParentID");
    DataResultSet drset = PcmLocationUtils.getStorageInfo(parentID, this.m_binder, ws);
    if ((drset != null) && (!drset.isEmpty()))
    {
      // Status is normalized before the capacity checks, so dStatus is already a status key when
      // the row is later written.
      validateStorageStatus();

      boolean isContentAllowed = StringUtils.convertToBool(this.m_binder.getAllowMissing("dIsContentAllowed"), false);
      if (isContentAllowed)
      {
        String contentAllowed = this.m_binder.getAllowMissing("dContentAllowed");
        // A location that accepts content holds at least one item. Example: blank or "0" becomes
        // "1".
        if ((contentAllowed == null) || (contentAllowed.length() == 0) || (contentAllowed.equals("0")))
        {
          contentAllowed = "1";
          this.m_binder.putLocal("dContentAllowed", "1");
        }
        String dExtObjectType = this.m_binder.getAllowMissing("dExtObjectType");
        if ((dExtObjectType == null) || (dExtObjectType.length() <= 0))
          this.m_binder.putLocal("dExtObjectType", "All");
        validatePhysicalBarcode("storage");
        if (isCreate)
        {
          // A new location starts with all capacity free. Example: dContentAllowed 20 gives
          // dSpacesAvail 20.
          this.m_binder.putLocal("dSpacesAvail", contentAllowed);
        }
        else
        {
          String dObjectID = this.m_binder.getLocal("dObjectID");
          int numberOfSpacesUsed = PcmLocationUtils.getNumberOfStorageSpacesUsed(dObjectID, ws);
          // Capacity and holds-type changes are checked only when items are already stored, so an
          // empty location can change both freely.
          if (numberOfSpacesUsed > 0)
          {
            validateStorageContentAllowed(numberOfSpacesUsed);
            validateStorageLocationType(numberOfSpacesUsed);
          }
        }
      }
      else
      {
        // Locations that accept no content have capacity, barcode and holds-type cleared, so stale
        // values do not survive a switch.
        this.m_binder.putLocal("dContentAllowed", "");
        this.m_binder.putLocal("dBarcode", "");
        this.m_binder.putLocal("dExtObjectType", "");
      }

      PcmCommonHandler.loadMetaFieldDataTable("StorageMetaDefinition");
      PcmCommonHandler.validateMetaDataEx("StorageMetaDefinition", false, this.m_binder, this.m_service);
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csPCMErrorStorageParentNonExistent", null, parentID);
      throw new ServiceException(msg);
    }
  }

  /**
   * Normalizes dStatus. "Other" locations are forced to wwPcmAvailable, a blank status becomes
   * wwPcmAvailable, and the words occupied, available and reserved (any case) map to wwOccupied,
   * wwPcmAvailable and wwReserved. Any other value is kept as given. A location under a reserved
   * parent must itself be reserved.
   */
  public void validateStorageStatus()
    throws DataException, ServiceException
  {
    String isOther = this.m_binder.getAllowMissing("dIsOther");
    if ((isOther != null) && (isOther.equalsIgnoreCase("1")))
    {
      this.m_binder.putLocal("dStatus", "wwPcmAvailable");
    }

    String dStatus = this.m_binder.getAllowMissing("dStatus");
    if ((dStatus == null) || (dStatus.length() <= 0))
    {
      this.m_binder.putLocal("dStatus", "wwPcmAvailable");
      dStatus = "wwPcmAvailable";
    }
    if (dStatus.equalsIgnoreCase("occupied"))
    {
      this.m_binder.putLocal("dStatus", "wwOccupied");
      dStatus = "wwOccupied";
    }
    else if (dStatus.equalsIgnoreCase("available"))
    {
      this.m_binder.putLocal("dStatus", "wwPcmAvailable");
      dStatus = "wwPcmAvailable";
    }
    else if (dStatus.equalsIgnoreCase("reserved"))
    {
      this.m_binder.putLocal("dStatus", "wwReserved");
      dStatus = "wwReserved";
    }

    String parentID = this.m_binder.getLocal("dParentID");
    String[] statusValues = getStorageParentStatusValues(parentID);
    if (statusValues != null)
    {
      String parentStatus = statusValues[0];

      // Example: parent wwReserved with child status "available" fails, while a child sent as
      // "reserved" passes because it was mapped to wwReserved above.
      if ((parentStatus.equals("wwReserved")) && (!dStatus.equals("wwReserved")))
      {
        String msg = LocaleUtils.encodeMessage("csStorageParentReserved", null);
        throw new ServiceException(msg);
      } 
    }
  }

  /**
   * Compares the requested capacity in local data with the stored value found in the binder's
   * result sets, treating blanks as 0. Non-numeric text throws NumberFormatException from
   * parseInt. A changed capacity below the spaces in use is rejected, and an unchanged one passes
   * even if below. Example: stored 10, used 7, new 5 fails and new 8 passes.
   */
  public void validateStorageContentAllowed(int numberOfSpacesUsed)
    throws DataException, ServiceException
  {
    int oldContentAllowed = 0;
    int contentAllowed = 0;
    String strTemp = this.m_binder.getLocal("dContentAllowed");
    if (strTemp != null && strTemp.length() > 0)
    {
      contentAllowed = Integer.parseInt(strTemp);
    }
    else
    {
      contentAllowed = 0;
    }

    strTemp = this.m_binder.getFromSets("dContentAllowed");
    if (strTemp != null && strTemp.length() > 0)
    {
      oldContentAllowed = Integer.parseInt(strTemp);
    }
    else
    {
      oldContentAllowed = 0;
    }

    if ((contentAllowed != oldContentAllowed) && (contentAllowed < numberOfSpacesUsed))
    {
      String msg = LocaleUtils.encodeMessage("csInvalidContentAllowed", null);
      throw new ServiceException(msg);
    }
  }

  /**
   * When items are stored, the holds-type may change only to All (any case). An unchanged value
   * returns at once.
   */
  public void validateStorageLocationType(int numberOfSpacesUsed)
    throws DataException, ServiceException
  {
    String extObjectType = this.m_binder.getLocal("dExtObjectType");
    String oldExtObjectType = this.m_binder.getFromSets("dExtObjectType");

    if (oldExtObjectType.equals(extObjectType))
    {
      return;
    }

    if (!extObjectType.equalsIgnoreCase("all"))
    {
      String msg = LocaleUtils.encodeMessage("csInvalidStorageObjectType", null, LocaleResources.getString("wwPcmLocationHolds", this.m_service), LocaleResources.getString("wwAll", this.m_service));

      throw new ServiceException(msg);
    }
  }

  /**
   * Applies the same capacity defaults to a storage type definition: when content is allowed, a
   * blank or "0" dDefContAllowed becomes "1", and when it is not, dDefContAllowed is blanked. The
   * type metadata definition is then validated.
   */
  public void validateStorageType()
    throws DataException, ServiceException
  {
    String contentAllowed = this.m_binder.getAllowMissing("dDefContAllowed");

    boolean isContentAllowed = StringUtils.convertToBool(this.m_binder.getAllowMissing("dDefIsContAllowed"), false);

    if ((isContentAllowed) && ((contentAllowed == null) || (contentAllowed.length() == 0) || (contentAllowed.equals("0"))))
    {
      this.m_binder.putLocal("dDefContAllowed", "1");
    }
    else if (!isContentAllowed)
    {
      this.m_binder.putLocal("dDefContAllowed", "");
    }

    PcmCommonHandler.loadMetaFieldDataTable("StorageTypeMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("StorageTypeMetaDefinition", false, this.m_binder, this.m_service);
  }

  /**
   * Finds a storage location through the storage type in the binder and evicts its row, its child
   * list and its parent's child list from the cache. Only the row the query result is positioned
   * on is handled. Errors while reading the parent are ignored, so the two evictions already made
   * still stand.
   */
  public void clearStorageCacheInfoBasedOnType()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();
    ResultSet rset = ws.createResultSet("QstorageByStorageType", this.m_binder);
    if ((rset == null) || (rset.isEmpty()))
    {
      return;
    }

    String objectID = ResultSetUtils.getValue(rset, "dObjectID");

    // Read before eviction so the parent ID is taken from the entry being dropped.
    DataResultSet oldResultSet = PcmProcessingUtils.getCachedQuery(objectID, m_storageQuery, ws, this.m_binder);

    pcmRemoveCachedQueryEntryEx(objectID, m_storageQuery, this.m_binder, ws);
    pcmRemoveCachedQueryEntryEx(objectID, m_childStorageQuery, this.m_binder, ws);

    String parentID = null;
    try
    {
      if ((oldResultSet != null) && (!oldResultSet.isEmpty()))
      {
        oldResultSet.first();
        parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
        if ((parentID != null) && (parentID.length() > 0))
        {
          pcmRemoveCachedQueryEntryEx(parentID, m_childStorageQuery, this.m_binder, ws);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  public void pcmClearStorageCacheInfo()
    throws ServiceException, DataException
  {
    pcmClearStorageCacheInfoEx(this.m_binder, this.m_service);
  }

  /**
   * Evicts the cached row and child list for dObjectID, plus the child lists of every parent it
   * may be listed under. These are the cached parent (or dParentID from the binder when the row
   * gives none), dParentSeriesID and newParentID, so both the old and the new parent listing
   * reload after a move. Missing dObjectID is an error.
   */
  public static void pcmClearStorageCacheInfoEx(DataBinder binder, Service s)
    throws ServiceException, DataException
  {
    Workspace ws = s.getWorkspace();
    String objectID = binder.getActiveAllowMissing("dObjectID");
    if (objectID == null)
    {
      String msg = LocaleUtils.encodeMessage("csPcmObjectIDNotSpecified", null);
      throw new ServiceException(msg);
    }

    // Fetched before the evictions so the parent ID can be taken from it.
    DataResultSet oldResultSet = PcmProcessingUtils.getCachedQuery(objectID, m_storageQuery, ws, binder);

    pcmRemoveCachedQueryEntryEx(objectID, m_storageQuery, binder, ws);
    pcmRemoveCachedQueryEntryEx(objectID, m_childStorageQuery, binder, ws);

    String parentID = null;
    try
    {
      if ((oldResultSet != null) && (!oldResultSet.isEmpty()))
      {
        oldResultSet.first();
        parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
      }
      if ((parentID == null) || (parentID.length() == 0))
      {
        parentID = binder.getLocal("dParentID");
      }

      if ((parentID != null) && (parentID.length() > 0))
      {
        pcmRemoveCachedQueryEntryEx(parentID, m_childStorageQuery, binder, ws);
      }
    }
    catch (Exception e)
    {
    }

    parentID = binder.getLocal("dParentSeriesID");
    if ((parentID != null) && (parentID.length() > 0))
    {
      pcmRemoveCachedQueryEntryEx(parentID, m_childStorageQuery, binder, ws);
    }

    parentID = binder.getLocal("newParentID");
    if ((parentID != null) && (parentID.length() > 0))
    {
      pcmRemoveCachedQueryEntryEx(parentID, m_childStorageQuery, binder, ws);
    }
  }

  /**
   * Places the key under the query's parameter name, evicts that cache entry, and restores a clone
   * of the local data in finally. The caller's binder values, often a different dObjectID,
   * therefore survive even when removal throws.
   */
  private static void pcmRemoveCachedQueryEntryEx(String key, String[] strQueryArray, DataBinder binder, Workspace ws)
    throws ServiceException, DataException
  {
    String strQuery = strQueryArray[0];
    String strParameter = strQueryArray[1];
    Properties oldLocalData = (Properties)binder.getLocalData().clone();
    try
    {
      if ((strParameter != null) && (strParameter.length() > 0))
      {
        binder.putLocal(strParameter, key);
      }
      CacheHandler.removeCachedQueryValue(strQuery, binder, ws);
    }
    finally
    {
      binder.setLocalData(oldLocalData);
    }
  }

  public void loadStorageTypeImageList()
  {
    loadStorageTypeImageList(this.m_binder, this.m_service);
  }

  /**
   * Lists the storage icons available in the user's layout and skin folder. Layout and skin come
   * from the user's pne_portal topic, then from LmDefaultLayout and LmDefaultSkin, then from the
   * literals Trays and Oracle. An image is offered only when its large file has both small closed
   * and open companions. The list goes to the binder and replaces the shared StorageTypeImageList
   * table.
   */
  public static void loadStorageTypeImageList(DataBinder binder, Service service)
  {
    String skin = null;
    String layout = null;
    UserData userData = service.getUserData();

    TopicInfo topicInfo = userData.getTopicInfo("pne_portal");

    if ((topicInfo != null) && (topicInfo.m_data != null))
    {
      skin = topicInfo.m_data.getLocal("lm_Skin");
      layout = topicInfo.m_data.getLocal("lm_Layout");
    }
    if ((layout == null) || (layout.trim().length() == 0))
    {
      layout = SharedObjects.getEnvironmentValue("LmDefaultLayout");
    }
    if ((layout == null) || (layout.trim().length() == 0))
    {
      layout = "Trays";
    }
    if ((skin == null) || (skin.trim().length() == 0))
    {
      skin = SharedObjects.getEnvironmentValue("LmDefaultSkin");
    }
    if ((skin == null) || (skin.trim().length() == 0))
    {
      skin = "Oracle";
    }
    // WeblayoutDir is joined without a separator, so that value must already end with one.
    String imageDir = SharedObjects.getEnvironmentValue("WeblayoutDir") + "resources/layouts/" + layout + "/" + skin + "/Pcm_Icons/";

    String[] imageList = FileUtils.getMatchingFileNames(imageDir, "storage_*_lg.gif");

    DataResultSet drset = new DataResultSet(new String[] { "dValue", "dOption", "dTooltip", "dKey", "idcComponentName" });
    for (int i = 0; i < imageList.length; i++)
    {
      String imageFile = imageList[i];
      // The name is cut at the first underscore at or after index 9, just past the "storage_"
      // prefix. Example: "storage_box_lg.gif" gives "storage_box", whose companions are
      // storage_box_sm_closed.gif and storage_box_sm_open.gif.
      String imageName = imageFile.substring(0, imageFile.indexOf("_", 9));
      int closedFileExists = FileUtils.checkFile(imageDir + imageName + "_sm_closed.gif", true, true);

      int openFileExists = FileUtils.checkFile(imageDir + imageName + "_sm_open.gif", true, true);

      // checkFile returns 0 when a file is found, so a non-zero result for either companion skips
      // the image.
      if ((closedFileExists != 0) || (openFileExists != 0))
        continue;
      Vector listRow = new Vector();
      String imageFileName = imageFile;
      int index = imageFile.lastIndexOf(46);
      if (index >= 0)
      {
        imageFileName = imageFile.substring(0, index);
      }
      listRow.addElement(imageFile);
      listRow.addElement(imageFileName);
      listRow.addElement("Image associated with Storage Type");
      listRow.addElement("StorageTypeImageList");
      listRow.addElement("PhysicalContentManagemer");
      drset.addRow(listRow);
    }

    binder.addResultSet("StorageTypeImageList", drset);
    // The old shared table is removed before the new one is put, so the list always reflects the
    // current folder.
    SharedObjects.removeTable("StorageTypeImageList");
    SharedObjects.putTable("StorageTypeImageList", drset);
  }

  /**
   * Action wrapper. A first parameter that converts to true loads every storage type regardless of
   * the parent.
   */
  public void loadStorageTypesList()
    throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();

    boolean loadAllValues = false;
    int numParams = this.m_currentAction.getNumParams();
    if (numParams > 0)
    {
      loadAllValues = StringUtils.convertToBool(this.m_currentAction.getParamAt(0), false);
    }

    loadStorageTypesList(loadAllValues, this.m_binder, ws);
  }

  /**
   * Picks the type list query. With loadAllValues it uses every type. For a root parent (dParentID
   * "0") it uses types up to NumberOfStorageTypeRootsToShow by order. Otherwise it uses types
   * ranked against the parent's dOrder, with 0 when that lookup is empty. The list goes to the
   * binder and to the shared StorageTypeList table. Any exception, including a missing dParentID,
   * is logged rather than thrown.
   */
  public static void loadStorageTypesList(boolean loadAllValues, DataBinder binder, Workspace ws)
    throws DataException, ServiceException
  {
    String objectID = binder.getActiveAllowMissing("dParentID");

    String selectSQL = "";
    DataResultSet resultSet = new DataResultSet();
    try
    {
      if (loadAllValues)
      {
        selectSQL = "QstorageTypesOptList";
      }
      else if (objectID.equals("0"))
      {
        String numberRootStorage = SharedObjects.getEnvironmentValue("NumberOfStorageTypeRootsToShow");
        selectSQL = "QstorageTypesOptListByOrder2";
        binder.putLocal("order", numberRootStorage);
      }
      else
      {
        String order = "";
        ResultSet rset = ws.createResultSet("QparentStorageTypeOrderValue", binder);

        if ((rset != null) && (!rset.isEmpty()))
        {
          resultSet.copy(rset);
          resultSet.first();
          // The loop leaves order holding the dOrder of the last row returned.
          while (resultSet.isRowPresent())
          {
            order = ResultSetUtils.getValue(resultSet, "dOrder");
            resultSet.next();
          }
        }
        else {
          order = "0";
        }

        selectSQL = "QstorageTypesOptListByOrder1";
        binder.putLocal("order", order);
      }

      ResultSet rset = ws.createResultSet(selectSQL, binder);
      if (rset != null)
      {
        resultSet = new DataResultSet();
        resultSet.copy(rset);
        binder.addResultSet("StorageTypeList", resultSet);
        SharedObjects.putTable("StorageTypeList", resultSet);
      }
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  /**
   * Sets numberOfStorageTypes to the row count. Nothing is set when there are no types, so
   * templates must treat the key as possibly missing.
   */
  public void getStorageTypeCount()
    throws DataException
  {
    ResultSet rset = this.m_workspace.createResultSet("QallStorageTypes", this.m_binder);
    if ((rset != null) && (!rset.isEmpty()))
    {
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      int recCount = drset.getNumRows();
      this.m_binder.putLocal("numberOfStorageTypes", Integer.toString(recCount));
    }
  }

  /**
   * For an "other" location, copies StorageTypeList and appends a MiscStorage row, then
   * republishes it to the binder and the shared table. The nine values are positional and must
   * follow the column order of the list's query.
   */
  public void addMiscStorageType()
    throws DataException
  {
    String isOther = this.m_binder.get("dIsOther");
    if ((isOther != null) && (StringUtils.convertToBool(isOther, false)))
    {
      ResultSet rset = this.m_binder.getResultSet("StorageTypeList");
      DataResultSet resultSet = new DataResultSet();
      resultSet.copy(rset);
      Vector newRow = new Vector();
      newRow.addElement("MiscStorage");
      newRow.addElement("wwMiscStorage");
      newRow.addElement("wwMiscStorage");
      newRow.addElement("MiscStorage");
      newRow.addElement("StorageTypeList");
      newRow.addElement("wwMiscStorage");
      newRow.addElement("wwMiscStorage");
      newRow.addElement("0");
      newRow.addElement("");
      resultSet.addRow(newRow);
      this.m_binder.addResultSet("StorageTypeList", resultSet);
      SharedObjects.putTable("StorageTypeList", resultSet);
    }
  }

  /**
   * The query sorts by dOrder descending, so the row read is the storage type with the highest
   * order.
   */
  public void getLastStorageType()
    throws DataException
  {
    String selectSQL = "SELECT dStorageTypeID FROM StorageTypes ORDER BY dOrder DESC ";
    ResultSet rset = this.m_workspace.createResultSetSQL(selectSQL);
    if (rset != null)
    {
      this.m_binder.putLocal("lastStorageType", ResultSetUtils.getValue(rset, "dStorageTypeID"));
    }
  }

  /**
   * Rewrites storage type order from a comma list, with '^' as escape, where each type's position
   * becomes its dOrder. Example: "Room,Shelf,Box" gives Room 0, Shelf 1, Box 2. An empty list is
   * rejected. Each update reads dOrder and dStorageTypeID from the shared binder, which keeps the
   * last pair afterwards.
   */
  public void updateStorageTypesOrder()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String storageList = this.m_binder.getAllowMissing("dStorageTypeList");

    if ((storageList == null) || (storageList.length() == 0))
    {
      throw new ServiceException("!csPcmMustHaveStorageLayout");
    }

    Vector storageListV = StringUtils.parseArrayEx(storageList, ',', '^', true);
    for (int i = 0; i < storageListV.size(); i++)
    {
      String dStorageTypeID = (String)storageListV.elementAt(i);
      this.m_binder.putLocal("dOrder", String.valueOf(i));
      this.m_binder.putLocal("dStorageTypeID", dStorageTypeID);
      ws.execute("UstorageTypesOrder", this.m_binder);
    }
  }

  /**
   * New types go after the current last one: maxOrder + 1. When maxOrder is not an integer, for
   * example when no types exist yet, the order is 0.
   */
  public void createStorageType()
    throws DataException
  {
    int order = 0;
    ResultSet rset = this.m_workspace.createResultSet("QstorageTypesMaxOrder", this.m_binder);

    if ((rset != null) && (NumberUtils.isInteger(ResultSetUtils.getValue(rset, "maxOrder"))))
    {
      order = Integer.parseInt(ResultSetUtils.getValue(rset, "maxOrder")) + 1;
    }
    this.m_binder.putLocal("dOrder", String.valueOf(order));
    this.m_workspace.execute("IstorageType", this.m_binder);
  }

  public void pcmLoadAdminMetaDefinitions()
    throws DataException, ServiceException
  {
    pcmLoadOptionsList("PcmAdminEnvironmentMetaDefinition");
    pcmLoadOptionsList("PcmAdminPrivilegedEnvironmentMetaDefinition");
  }

  public void pcmLoadOptionsList()
    throws DataException, ServiceException
  {
    String tableName = this.m_currentAction.getParamAt(0);
    pcmLoadOptionsList(tableName);
  }

  /**
   * A missing shared table is skipped without error.
   */
  public void pcmLoadOptionsList(String tablename)
    throws DataException, ServiceException
  {
    ResultSet rset = SharedObjects.getTable(tablename);
    if (rset != null)
    {
      this.m_binder.addResultSet(tablename, rset);
    }
  }

  /**
   * DefaultCheckoutPeriod defaults to "30" when absent. Empty or "0" is rejected, and any other
   * value is left to the metadata validation of the table named by parameter 0.
   */
  public void pcmValidateEnvironment()
    throws DataException, ServiceException
  {
    String strMetaResultSet = this.m_currentAction.getParamAt(0);
    String defaultCheckoutPeriod = this.m_binder.getAllowMissing("DefaultCheckoutPeriod");
    if (defaultCheckoutPeriod == null)
    {
      this.m_binder.putLocal("DefaultCheckoutPeriod", "30");
      defaultCheckoutPeriod = "30";
    }

    if ((defaultCheckoutPeriod.length() == 0) || (defaultCheckoutPeriod.equals("0")))
    {
      String msg = LocaleUtils.encodeMessage("csPcmInvalidDefaultCheckoutPeriod", null);
      throw new ServiceException(msg);
    }

    PcmCommonHandler.loadMetaFieldDataTable(strMetaResultSet);

    PcmCommonHandler.validateMetaDataEx(strMetaResultSet, false, this.m_binder, this.m_service);
  }

  /**
   * Rebuilds the result set named by parameter 0 from request values first, with dates in ODBC
   * form and checkboxes as 1 or 0. An optional third parameter names a custom right the user must
   * hold, or the action returns quietly without writing. A fourth parameter "chargebacks" switches
   * the target folder. The set is then written to custom_environment.hda and loaded into the
   * shared environment using the metadata table named by parameter 1.
   */
  public void savePcmEnvironment()
    throws DataException, ServiceException
  {
    loadPcmEnvironmentEx(true);
    String strResultSet = this.m_currentAction.getParamAt(0);
    String strMetaResultSet = this.m_currentAction.getParamAt(1);

    int numParams = this.m_currentAction.getNumParams();
    if (numParams > 2)
    {
      String rights = this.m_currentAction.getParamAt(2);
      UserData userData = this.m_service.getUserData();
      // Without the right nothing is written, though the result set built above stays in the
      // binder.
      if (!CustomSecurityRightsData.hasCustomRights(userData, rights))
        return;

    }

    String dir = "evvotia/config";
    if (numParams > 3)
    {
      String type = this.m_currentAction.getParamAt(3);
      if (type.equals("chargebacks"))
      {
        dir = "chargebacks/config";
      }

    }

    DataResultSet drset = (DataResultSet)this.m_binder.getResultSet(strResultSet);
    DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
    writeEnvironmentTable(drset, strResultSet, dir, this.m_service);

    NorraNoTables.loadToSharedObjectsEnvironment(drset, metaResultSet);
  }

  public static void writeEnvironmentTable(DataResultSet drset, String strResultSet, String dir, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    NorraNoTables.writeTable(drset, "custom_environment.hda", strResultSet, dir, cxt);
  }

  public void loadPcmEnvironment()
    throws DataException, ServiceException
  {
    loadPcmEnvironmentEx(false);
  }

  /**
   * Builds a one-row result set with one column per row of the metadata table named by parameter
   * 1. Values come from the request (fromBinder) or from the server environment. Date fields go
   * from the request's locale format to ODBC when saving, and from ODBC to the user's locale when
   * loading. Checkboxes become "1" or "0", and missing values become "". Nothing is added when the
   * metadata table is missing or empty.
   */
  public void loadPcmEnvironmentEx(boolean fromBinder)
    throws DataException, ServiceException
  {
    String strResultSet = this.m_currentAction.getParamAt(0);
    String strMetaResultSet = this.m_currentAction.getParamAt(1);
    DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
    // first() returns false for an empty table, so the method exits before allocating anything.
    if ((metaResultSet == null) || (!metaResultSet.first()))
    {
      return;
    }

    int count = metaResultSet.getNumRows();

    Vector theFields = new Vector();
    Vector theValues = new Vector();

    String tempString = null;
    String newString = null;
    Date tempDate = null;
    String type = null;

    for (int i = 0; i < count; i++)
    {
      tempString = (String)metaResultSet.getCurrentRowProps().get("dName");
      type = (String)metaResultSet.getCurrentRowProps().get("dType");

      // A row with a blank dName only advances the cursor, so neither a field nor a value is added.
      if ((tempString == null) || ((tempString != null) && (tempString.equals(""))))
      {
        metaResultSet.next();
      }
      else
      {
        theFields.addElement(tempString);

        if (fromBinder)
        {
          newString = this.m_binder.getActiveAllowMissing(tempString);
        }
        else
        {
          newString = SharedObjects.getEnvironmentValue(tempString);
        }
        if (newString != null)
        {
          if ((type != null) && (type.trim().equalsIgnoreCase("date")))
          {
            if (fromBinder)
            {
              tempDate = LocaleResources.parseDate(newString, this.m_service);
              newString = LocaleUtils.formatODBC(tempDate);
              theValues.addElement(newString);
            }
            else
            {
              tempDate = LocaleUtils.parseODBC(newString);
              newString = LocaleResources.localizeDate(tempDate, this.m_service);
              theValues.addElement(newString);
            }
          }
          else if ((type != null) && (type.trim().equalsIgnoreCase("checkbox")))
          {
            if (StringUtils.convertToBool(newString, false))
            {
              newString = "1";
            }
            else
            {
              newString = "0";
            }

            theValues.addElement(newString);
          }
          else
          {
            theValues.addElement(newString);
          }
        }
        else
          theValues.addElement("");
        metaResultSet.next();
      }
    }
    DataResultSet theResultset = new DataResultSet((String[])theFields.toArray(new String[0]));
    theResultset.addRow(theValues);
    this.m_binder.addResultSet(strResultSet, theResultset);
  }

  /**
   * When includeChildStorage is set, turns a storage listing search into an OR of dObjectID terms
   * that covers the chosen location and all its descendants. The terms are stored in StorageQuery,
   * and the StorageList data-source script is then evaluated to produce QueryText. type and
   * listingPathID must be present, and listingPathIDOp must be one of the listed operators.
   */
  public void prepareStorageChildrenQuery()
    throws ServiceException, DataException
  {
    boolean includeChildStorage = StringUtils.convertToBool(this.m_binder.getLocal("includeChildStorage"), false);

    if (!includeChildStorage)
    {
      return;
    }

    Workspace ws = this.m_service.getWorkspace();
    CommonSearchConfig m_searchConfig = (CommonSearchConfig)SharedObjects.getObject("globalObjects", "CommonSearchConfig");

    String sName = this.m_binder.getLocal("SearchEngineName");
    String queryText = this.m_binder.getLocal("QueryText");
    StringBuffer fQuery = new StringBuffer();
    if (includeChildStorage)
    {
      String rsetName = "children";
      String type = this.m_binder.getLocal("type");
      String id = this.m_binder.getLocal("listingPathID");
      String operator = this.m_binder.getLocal("listingPathIDOp");
      if ((type != null) && (type.length() != 0) && (id != null) && ((id.length() != 0) || (queryText != null)))
      {
        // Allow-list of search operators. Anything else, when non-empty, is rejected before it
        // reaches parseElement.
        if ((operator != null) && (operator.length() > 0) && (!operator.equals("equals")) && (!operator.equals("hasAsWord")) && (!operator.equals("hasAsSubstring")) && (!operator.equals("beginsWith")) && (!operator.equals("endsWith")) && (!operator.equals("numberEquals")) && (!operator.equals("numberGreater")) && (!operator.equals("numberGE")) && (!operator.equals("numberLE")) && (!operator.equals("numberLess")))
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSearchQueryOperatorNotExist", null, operator));
        }

        if ((id != null) && (id.length() > 0))
        {
          try
          {
            // Normalized through Long so only a parsed number goes into the SQL and search terms
            // below.
            id = Long.toString(Long.parseLong(id));
          }
          catch (NumberFormatException e)
          {
            throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorStorageNonExistent", null, id));
          }
        }

        DataResultSet allIds = null;
        // For range or pattern operators, matching storage IDs are first found with SQL built from
        // the search config's DATABASE element, and each one's descendants are merged by
        // dObjectID. A null operator, equals and hasAsWord use the single ID directly.
        if ((operator != null) && (!operator.equals("equals")) && (!operator.equals("hasAsWord")))
        {
          String query = "SELECT dObjectID From Storage WHERE " + m_searchConfig.parseElement(operator, "DATABASE", "dObjectID", id);

          ResultSet idList = ws.createResultSetSQL(query);
          if ((idList != null) && (!idList.isEmpty()))
          {
            allIds = new DataResultSet();
            allIds.copy(idList);
          }

        }

        DataResultSet rset = null;
        if (allIds == null)
        {
          rset = (DataResultSet)getRecursiveStorageChildren(id, type, rsetName);
        }
        else
        {
          rset = new DataResultSet(new String[] { "dObjectID" });
          String fieldName = "dObjectID";
          allIds.first();
          while (allIds.isRowPresent())
          {
            String tempId = ResultSetUtils.getValue(allIds, fieldName);
            ResultSet tempRset = getRecursiveStorageChildren(tempId, type, rsetName);
            if ((tempRset != null) && (!tempRset.isEmpty()))
            {
              rset.merge("dObjectID", tempRset, false);
            }
            allIds.next();
          }

        }

        if ((rset == null) || (rset.isEmpty()))
        {
          return;
        }

        String numberChildernToProcess = this.m_binder.getAllowMissing("NumberOfStorageChildernForQuery");

        // Caps the number of terms at 625 unless NumberOfStorageChildernForQuery is set. A
        // non-numeric value throws NumberFormatException.
        int totalChildernToProcess = 625;
        if ((numberChildernToProcess != null) && (numberChildernToProcess.length() > 0))
        {
          totalChildernToProcess = Integer.parseInt(numberChildernToProcess);
        }

        int numRows = rset.getNumRows();
        rset.first();
        while (rset.isRowPresent())
        {
          boolean addOr = true;
          int curRow = rset.getCurrentRow();
          String fVal = ResultSetUtils.getValue(rset, "dObjectID");

          // The trailing OR is left off on the last row and on the cap row. At the cap row the
          // cursor jumps to the last row, so next() ends the loop. Example: 3 rows give OR after
          // rows 0 and 1. With 1000 rows and cap 625, rows 0 through 625 are used, giving 626
          // terms.
          if ((curRow >= numRows - 1) || (curRow == totalChildernToProcess))
          {
            addOr = false;
          }
          expandSubQuery(sName, "dObjectID", fVal, fQuery, addOr, m_searchConfig, "numberEquals");
          if (curRow == totalChildernToProcess)
          {
            rset.last();
          }
          rset.next();
        }
        if (fQuery.length() > 0)
        {
          this.m_binder.putLocal("StorageQuery", fQuery.toString());
        }
        try
        {
          PageMerger pageMerger = this.m_service.getPageMerger();

          // The first SQL entry of the StorageList data source is evaluated as a script, so it can
          // read the StorageQuery value set just above.
          String[][] sqlInfo = DataUtils.lookupSQL("StorageList");

          String sql = sqlInfo[0][0];

          queryText = pageMerger.evaluateScript(sql);
          this.m_binder.putLocal("QueryText", queryText);
        }
        catch (Exception e)
        {
          String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, "StorageList");

          throw new ServiceException(msg, e);
        }
      }
    }
  }

  public void getRecursiveStorageChildren()
    throws ServiceException, DataException
  {
    String id = this.m_currentAction.getParamAt(0);
    String type = this.m_currentAction.getParamAt(1);
    String strResultSet = this.m_currentAction.getParamAt(2);
    getRecursiveStorageChildren(id, type, strResultSet);
  }

  /**
   * Breadth-first walk: pendingIDs grows while the loop runs, and uniqueIDs stops any ID being
   * queued twice, so a cycle cannot loop forever. The output is a single dObjectID column with the
   * start ID first. type is only checked for being non-empty. Returns null when id or type is
   * missing. Example: 1 with children 5 and 6, where 5 holds 9, gives 1, 5, 6, 9.
   */
  public ResultSet getRecursiveStorageChildren(String id, String type, String strResultSet)
    throws ServiceException, DataException
  {
    Vector pendingIDs = new Vector();
    Hashtable uniqueIDs = new Hashtable();

    DataResultSet tempResultSet = null;
    String tempID = null;
    String currentID = null;
    if ((id == null) || (id.length() == 0) || (type == null) || (type.length() == 0))
    {
      return null;
    }

    String[] fieldList = { "dObjectID" };
    DataResultSet output = new DataResultSet(fieldList);

    pendingIDs.addElement(id);
    uniqueIDs.put(id, id);

    for (int i = 0; i < pendingIDs.size(); i++)
    {
      currentID = (String)pendingIDs.elementAt(i);
      // Blank IDs are skipped and add no row.
      if ((currentID == null) || (currentID.length() <= 0))
        continue;
      Vector tempVector = new Vector();
      tempVector.removeAllElements();
      tempVector.addElement(currentID);

      output.addRow(tempVector);
      tempResultSet = PcmProcessingUtils.getCachedQuery(currentID, m_childStorageQuery, this.m_workspace, this.m_binder);

      if (tempResultSet != null)
      {
        tempResultSet.first();

        while (tempResultSet.isRowPresent())
        {
          tempID = ResultSetUtils.getValue(tempResultSet, "dObjectID");

          if ((tempID != null) && (!uniqueIDs.containsKey(tempID)))
          {
            pendingIDs.addElement(tempID);
            uniqueIDs.put(tempID, tempID);
          }
          tempResultSet.next();
        }
      }

    }

    // The set is added to the binder only when a name is given. Internal callers pass "children"
    // and use the return value.
    if ((strResultSet != null) && (strResultSet.length() > 0))
    {
      this.m_binder.addResultSet(strResultSet, output);
    }
    return output;
  }

  /**
   * Appends one search term and, when addOr is true, a space-padded OR token from the same search
   * config. A blank value appends nothing, not even the OR.
   */
  protected void expandSubQuery(String sName, String fName, String fVal, StringBuffer fQuery, boolean addOr, CommonSearchConfig m_searchConfig, String opName)
    throws DataException
  {
    if ((fVal != null) && (fVal.length() > 0))
    {
      fQuery.append(m_searchConfig.parseElement(opName, sName, fName, fVal));
      if (addOr)
      {
        fQuery.append(' ');
        fQuery.append(m_searchConfig.parseElement("OR", sName, null, null));
        fQuery.append(' ');
      }
    }
  }

  public void getExportStorage()
    throws DataException, ServiceException
  {
    DataResultSet drset = (DataResultSet)this.m_binder.getResultSet("Storage");
    getExportStorage(drset);
  }

  /**
   * Adds a dStorageMapData column in which each storage row holds its item map serialized as
   * binder text, which saveStorageMapData reads back. The binder's local dObjectID is overwritten
   * for each row.
   */
  public void getExportStorage(DataResultSet drset)
    throws DataException, ServiceException
  {
    if (drset == null)
    {
      return;
    }

    FieldInfo fi = new FieldInfo();
    fi.m_name = "dStorageMapData";
    fi.m_type = 6;
    Vector fieldList = new Vector();
    fieldList.addElement(fi);
    drset.appendFields(fieldList);

    int dataIndex = ResultSetUtils.getIndexMustExist(drset, "dObjectID");
    int criteriaIndex = ResultSetUtils.getIndexMustExist(drset, "dStorageMapData");

    drset.first();
    while (drset.isRowPresent())
    {
      String objectID = drset.getStringValue(dataIndex);
      this.m_binder.putLocal("dObjectID", objectID);
      getExportStorageMap();
      DataBinder storageMapData = (DataBinder)this.m_service.getCachedObject("StorageMapData");
      // IdcService is dropped so the serialized map does not carry a service name into the import.
      storageMapData.removeLocal("IdcService");
      try
      {
        StringWriter writer = new StringWriter();
        storageMapData.send(writer);
        String criteriaStr = writer.toString();
        drset.setCurrentValue(criteriaIndex, criteriaStr);
      }
      catch (IOException e)
      {
        throw new ServiceException(e);
      }
      drset.next();
    }
  }

  /**
   * Runs QstorageItems in a fresh binder so request values cannot leak into the query or the
   * export, and caches that binder as StorageMapData for getExportStorage. It then lists the
   * binder's non-empty local values, except IdcService, as StorageMapList.
   */
  public void getExportStorageMap()
    throws ServiceException, DataException
  {
    String objectID = this.m_binder.get("dObjectID");
    Workspace ws = this.m_service.getWorkspace();
    DataBinder tempBinder = new DataBinder();
    tempBinder.putLocal("dObjectID", objectID);
    ResultSet rsetTemp = ws.createResultSet("QstorageItems", tempBinder);
    tempBinder.addResultSet("StorageMap", rsetTemp);
    Properties props = tempBinder.getLocalData();
    this.m_service.setCachedObject("StorageMapData", tempBinder);
    if (props != null)
    {
      DataResultSet drset = new DataResultSet(new String[] { "name", "value" });
      for (Enumeration en = props.keys(); en.hasMoreElements(); )
      {
        String propKey = (String)en.nextElement();
        String value = (String)props.get(propKey);

        if ((!propKey.equalsIgnoreCase("IdcService")) && (value != null) && (value.length() > 0))
        {
          Vector v = drset.createEmptyRow();
          v.setElementAt(propKey, 0);
          v.setElementAt(value, 1);
          drset.addRow(v);
        }
      }

      this.m_binder.addResultSet("StorageMapList", drset);
    }
  }

  /**
   * Replays an exported item map. For each StorageMap row, every column is copied into local data
   * and the item must exist. With action parameter "update", the item is transferred to
   * dObjectID's location for each flagged side (permanent or actual) that differs. Otherwise each
   * flagged side must already match and a storage item row is inserted. IO errors from parsing are
   * wrapped.
   */
  public void saveStorageMapData()
    throws DataException, ServiceException
  {
    try
    {
      String flag = this.m_currentAction.getParamAt(0);
      boolean isUpdate = flag.equalsIgnoreCase("update");
      String storageMapDataStr = this.m_binder.getLocal("dStorageMapData");
      BufferedReader reader = new BufferedReader(new StringReader(storageMapDataStr));
      DataBinder tempBinder = new DataBinder();
      tempBinder.receive(reader);
      DataResultSet drset = (DataResultSet)tempBinder.getResultSet("StorageMap");
      String[] Fields = null;
      FieldInfo[] infoList = ResultSetUtils.createInfoList(drset, Fields, true);
      drset.first();

      while (drset.isRowPresent())
      {
        for (int i = 0; i < infoList.length; i++)
        {
          int dataIndex = infoList[i].m_index;
          String value = drset.getStringValue(dataIndex);
          // Row values overwrite binder locals, so dID, dObjectID, dIsPerm and dIsActual read
          // below come from the current map row.
          this.m_binder.putLocal(infoList[i].m_name, value);
        }

        Workspace ws = this.m_service.getWorkspace();
        ResultSet rset = ws.createResultSet("PhysicalQexternalItem", this.m_binder);

        if ((rset == null) || (rset.isEmpty()))
        {
          String dID = this.m_binder.get("dID");
          String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, dID);
          throw new ServiceException(msg);
        }

        String actualLocation = ResultSetUtils.getValue(rset, "dActualLocation");

        String permLocation = ResultSetUtils.getValue(rset, "dPermLocation");
        boolean isActual = StringUtils.convertToBool(this.m_binder.get("dIsActual"), false);
        boolean isPerm = StringUtils.convertToBool(this.m_binder.get("dIsPerm"), false);
        String storageID = this.m_binder.get("dObjectID");

        if (isUpdate)
        {
          this.m_binder.putLocal("dLocation", storageID);
          if ((isPerm) && (!permLocation.equalsIgnoreCase(storageID)))
          {
            PcmReservationHandler.transferExtItem(false, "permanent", "wwStorageLocation", this.m_binder, this.m_service);
          }

          if ((isActual) && (!actualLocation.equalsIgnoreCase(storageID)))
          {
            PcmReservationHandler.transferExtItem(false, "actual", "wwStorageLocation", this.m_binder, this.m_service);
          }

        }
        else
        {
          if ((isPerm) && (!permLocation.equalsIgnoreCase(storageID)))
          {
            throw new ServiceException("!csPcmContentItemLocationDoesNotMatch");
          }

          if ((isActual) && (!actualLocation.equalsIgnoreCase(storageID)))
          {
            throw new ServiceException("!csPcmContentItemLocationDoesNotMatch");
          }

          try
          {
            ws.execute("IstorageItem", this.m_binder);
          }
          catch (Exception e)
          {
            String msg = LocaleUtils.encodeMessage("csPCMErrorCreatingStorage", null);

            throw new ServiceException(msg, e);
          }
        }

        drset.next();
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
  }

  public void updateStorageSpaceCounts()
    throws DataException, ServiceException
  {
    recursiveUpdateStorageSpaceCounts(this.m_binder, this.m_service);
  }

  /**
   * Starts the count from root ID "0", read with the storage query rather than the child query.
   */
  private static void recursiveUpdateStorageSpaceCounts(DataBinder binder, Service service)
    throws ServiceException, DataException
  {
    Workspace ws = service.getWorkspace();
    String dObjectID = "0";
    binder.putLocal("dObjectID", "0");

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_storageQuery, ws, binder);
    recursiveUpdateStorageSpaceCountsEx(children, ws, binder, service);
  }

  /**
   * Post-order walk. For each location, child locations are totalled first. Capacity is then its
   * own dContentAllowed plus the children's capacity, and usage is the items stored on it plus the
   * children's usage. The stats are written and the cache entry evicted. The recursive call hands
   * its totals back through binder locals dSpaceAvail and dSpaceUsed (0 and 0 when there are no
   * children). Example: dContentAllowed 5 with 2 items and child totals 10 and 4 stores 15 and 6,
   * and the parent adds these to its own sums.
   */
  private static void recursiveUpdateStorageSpaceCountsEx(DataResultSet children, Workspace ws, DataBinder binder, Service s)
    throws ServiceException, DataException
  {
    if ((children == null) || (children.isEmpty()))
    {
      binder.putLocal("dSpaceAvail", "0");
      binder.putLocal("dSpaceUsed", "0");

      return;
    }

    // Called once for each non-empty level before its rows are processed.
    RecordsProcessingUtils.extendTaskLock(ws, binder);

    int spaceAvailTotal = 0;
    int spaceUsedTotal = 0;

    children.first();
    while (children.isRowPresent())
    {
      String dObjectID = ResultSetUtils.getValue(children, "dObjectID");
      String dParentID = ResultSetUtils.getValue(children, "dParentID");
      String dStatus = ResultSetUtils.getValue(children, "dStatus");
      String dRequestor = ResultSetUtils.getValue(children, "dRequestor");
      boolean isOtherStorage = StringUtils.convertToBool(ResultSetUtils.getValue(children, "dIsOther"), false);

      String dContentAllowed = ResultSetUtils.getValue(children, "dContentAllowed");
      if ((dContentAllowed == null) || (dContentAllowed.length() == 0))
        dContentAllowed = "0";

      binder.putLocal("dObjectID", dObjectID);
      binder.putLocal("dParentID", dParentID);

      int spacesAvail = 0;
      int spacesUsed = 0;

      DataResultSet grandChildren = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, binder);

      recursiveUpdateStorageSpaceCountsEx(grandChildren, ws, binder, s);
      // Re-put because the recursive call overwrote these locals, and pcmClearStorageCacheInfoEx
      // below reads dObjectID and the parent from the binder.
      binder.putLocal("dObjectID", dObjectID);
      binder.putLocal("dParentID", dParentID);
      int spacesAvailChild = Integer.parseInt(binder.get("dSpaceAvail"));
      int spacesUsedChild = Integer.parseInt(binder.get("dSpaceUsed"));

      spacesAvail = Integer.parseInt(dContentAllowed);
      spacesUsed = PcmLocationUtils.getNumberOfStorageSpacesUsed(dObjectID, ws);
      spacesAvail += spacesAvailChild;
      spacesUsed += spacesUsedChild;

      updateStorageStats(dObjectID, isOtherStorage, dStatus, dRequestor, spacesAvail, spacesUsed, ws);
      pcmClearStorageCacheInfoEx(binder, s);
      spaceAvailTotal += spacesAvail;
      spaceUsedTotal += spacesUsed;
      children.next();
    }
    binder.putLocal("dSpaceAvail", Integer.toString(spaceAvailTotal));
    binder.putLocal("dSpaceUsed", Integer.toString(spaceUsedTotal));
  }

  /**
   * Reports the descendants of dObjectID. IncludeType blank or "0" does nothing. "2" builds a set
   * of descendants only. Any other value merges the descendants into the existing result set named
   * by parameter 0. Parameter 1 true keeps only rows with a non-empty dBarcode.
   */
  public void getRecursiveStorageChildrenReport()
    throws ServiceException, DataException
  {
    String strResultSet = this.m_currentAction.getParamAt(0);

    boolean isBarcode = StringUtils.convertToBool(this.m_currentAction.getParamAt(1), false);

    Workspace ws = this.m_service.getWorkspace();
    DataResultSet StorageResultSet = null;
    String dObjectID = this.m_binder.get("dObjectID");

    String includeType = this.m_binder.getAllowMissing("IncludeType");

    if ((includeType == null) || (includeType.length() == 0) || (includeType.equalsIgnoreCase("0")))
    {
      return;
    }

    if (includeType.equalsIgnoreCase("2"))
    {
      StorageResultSet = new DataResultSet();
    }
    else
    {
      StorageResultSet = (DataResultSet)this.m_binder.getResultSet(strResultSet);
    }

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

    getRecursiveStorageChildrenReportEx(StorageResultSet, children, ws, this.m_binder);

    ResultSetFilter filter = new ResultSetFilter()
    {
      public int checkRow(String val, int curNumRows, Vector row)
      {
        int result = 0;

        if (val.length() > 0)
        {
          result = 1;
        }

        return result;
      }
    };
    DataResultSet rset = new DataResultSet();

    if (isBarcode)
    {
      rset.copyFiltered(StorageResultSet, "dBarcode", filter);
    }
    else {
      rset.copy(StorageResultSet);
    }

    this.m_binder.addResultSet(strResultSet, rset);
  }

  /**
   * Depth-first: each level is merged into the report on dObjectID, so a location reached twice is
   * not duplicated, and then each child is descended. The binder's local data is restored at the
   * end because the walk overwrites dObjectID.
   */
  private static void getRecursiveStorageChildrenReportEx(DataResultSet StorageResultSet, DataResultSet children, Workspace ws, DataBinder binder)
    throws ServiceException, DataException
  {
    if ((children == null) || (children.isEmpty()))
    {
      return;
    }

    Properties oldLocalData = (Properties)binder.getLocalData().clone();

    if (StorageResultSet.isEmpty())
    {
      StorageResultSet.copy(children);
    }
    else
    {
      StorageResultSet.merge("dObjectID", children, false);
    }

    children.first();
    while (children.isRowPresent())
    {
      String dObjectID = ResultSetUtils.getValue(children, "dObjectID");

      binder.putLocal("dObjectID", dObjectID);

      DataResultSet grandChildren = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, binder);

      getRecursiveStorageChildrenReportEx(StorageResultSet, grandChildren, ws, binder);

      children.next();
    }

    binder.setLocalData(oldLocalData);
  }

  /**
   * Builds the user label list. With dPrintAllUsers false, a single user named by dSelectUser is
   * required. Otherwise all users are loaded. Only users with a non-blank uBarcode survive, and an
   * empty result is an error.
   */
  public void getUserLabelInfo()
    throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();

    String resultSetName = this.m_currentAction.getParamAt(0);
    String query = null;
    DataResultSet drsetTemp = new DataResultSet();
    String flag = this.m_binder.getAllowMissing("dPrintAllUsers");

    boolean printAll = StringUtils.convertToBool(flag, false);
    if (!printAll)
    {
      String userLabel = this.m_binder.getActiveAllowMissing("dSelectUser");
      if ((userLabel == null) || (userLabel.length() == 0))
      {
        String msg = LocaleUtils.encodeMessage("csPCMErrorPrintLabelNoUser", null);
        throw new ServiceException(msg);
      }

      this.m_binder.putLocal("dName", userLabel);

      query = "Quser";

      ResultSet rsetTemp = ws.createResultSet(query, this.m_binder);
      // An unknown name becomes a synthetic row with the name as full name and its upper-case form
      // as barcode, so it passes the barcode filter below.
      if (rsetTemp.isEmpty())
      {
        String[] cols = { "dName", "dFullName", "uBarcode" };
        drsetTemp = new DataResultSet(cols);
        Vector vRow = new Vector();
        vRow.addElement(userLabel);
        vRow.addElement(userLabel);
        vRow.addElement(userLabel.toUpperCase());
        drsetTemp.addRow(vRow);
      }
      else
      {
        drsetTemp.copy(rsetTemp);
      }
    }
    else
    {
      ResultSet rsetTemp = ws.createResultSet("QallUsers", this.m_binder);
      if (!rsetTemp.isEmpty())
      {
        drsetTemp.copy(rsetTemp);
      }

    }

    ResultSetFilter filter = new ResultSetFilter()
    {
      public int checkRow(String val, int curNumRows, Vector row)
      {
        int result = 0;

        if ((val != null) && (val.trim().length() > 0))
        {
          result = 1;
        }

        return result;
      }
    };
    DataResultSet rset = new DataResultSet();
    rset.copyFiltered(drsetTemp, "uBarcode", filter);

    if (!rset.isRowPresent())
    {
      String msg = LocaleUtils.encodeMessage("csPCMErrorPrintNoUsersWithBarcodes", null);
      throw new ServiceException(msg);
    }

    this.m_binder.addResultSet(resultSetName, rset);
  }

  /**
   * Records that item dID is in storageID. An existing storage item row gets its actual or
   * permanent flag updated. Otherwise a new row is inserted with dIsPerm or dIsActual set to "1"
   * for the given transfer type. Any failure is wrapped in csPCMErrorCreatingStorageItem.
   */
  public static void updateStorageContent(String storageID, String dID, String transferType, Workspace ws)
    throws ServiceException
  {
    Report.trace("pcm.storage", "Updating storage table location values.", null);

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dObjectID", storageID);
    queryProps.put("dID", dID);
    try
    {
      ResultSet rset = ws.createResultSet("QstorageItem", args);
      if ((rset != null) && (!rset.isEmpty()))
      {
        if (transferType.equalsIgnoreCase("actual"))
        {
          ws.execute("UstorageActual", args);
        }
        else if (transferType.equalsIgnoreCase("permanent"))
        {
          ws.execute("UstoragePerm", args);
        }

      }
      else
      {
        String isPerm = "0";
        String isActual = "0";
        if (transferType.equalsIgnoreCase("permanent"))
        {
          isPerm = "1";
        }
        else if (transferType.equalsIgnoreCase("actual"))
        {
          isActual = "1";
        }
        queryProps.put("dIsPerm", isPerm);
        queryProps.put("dIsActual", isActual);
        ws.execute("IstorageItem", args);
      }
    }
    catch (Exception e)
    {
      String msg = LocaleUtils.encodeMessage("csPCMErrorCreatingStorageItem", null);

      throw new ServiceException(msg, e);
    }
  }

  /**
   * Writes capacity and usage for a location. Unless it is an "other" location or is reserved, the
   * requestor is cleared and the status derived: occupied when used reaches capacity and capacity
   * is non-zero, available otherwise. Example: capacity 4 and used 4 gives wwOccupied, while
   * capacity 0 and used 3 gives wwPcmAvailable.
   */
  public static void updateStorageStats(String dObjectID, boolean isOtherStorage, String status, String requestor, int spacesAvail, int spacesUsed, Workspace ws)
    throws DataException
  {
    Report.trace("pcm.storage", "Updating storage stats for a for a specific location.", null);

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dObjectID", dObjectID);
    queryProps.put("dSpacesAvail", Integer.toString(spacesAvail));
    queryProps.put("dSpacesUsed", Integer.toString(spacesUsed));
    queryProps.put("dStatus", status);
    queryProps.put("dRequestor", requestor);
    if ((!isOtherStorage) && (!status.equalsIgnoreCase("wwreserved")))
    {
      queryProps.put("dRequestor", "");
      if ((spacesUsed >= spacesAvail) && (spacesAvail != 0))
      {
        queryProps.put("dStatus", "wwOccupied");
      }
      else {
        queryProps.put("dStatus", "wwPcmAvailable");
      }
    }
    ws.execute("UstorageStats", args);
  }

  /**
   * Clears item dID's permanent, actual or both storage links. Any other transferType does
   * nothing.
   */
  public static void clearStorageContent(String dID, String transferType, Workspace ws)
    throws ServiceException
  {
    Report.trace("pcm.storage", "Clearing storage table location values.", null);

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dID", dID);

    try
    {
      if (transferType.equalsIgnoreCase("permanent"))
      {
        ws.execute("UstorageClearPermanent", args);
      }
      else if (transferType.equalsIgnoreCase("actual"))
      {
        ws.execute("UstorageClearActual", args);
      }
      else if (transferType.equalsIgnoreCase("both"))
      {
        ws.execute("UstorageClearBoth", args);
      }
    }
    catch (Exception e)
    {
      String msg = LocaleUtils.encodeMessage("csPCMErrorClearingStorageItem", null);

      throw new ServiceException(msg, e);
    }
  }

  public void cleanUpStorage()
    throws DataException, ServiceException
  {
    cleanUpStorage(this.m_binder, this.m_service);
  }

  /**
   * Deletes cleared storage map rows, then resets stats for locations the two queries report as
   * holding no content, one update per location. The task lock is extended on every row.
   */
  public static void cleanUpStorage(DataBinder binder, Service s)
    throws DataException, ServiceException
  {
    Report.trace("pcm.storage", "Cleaning up storage table location values", null);
    Report.trace("pcm.performance", "Cleaning up storage table - Start", null);

    Workspace ws = s.getWorkspace();
    ws.execute("DstorageMapItemsCleared", binder);

    ResultSet rset = ws.createResultSet("QstorageStatsForItemsWithNoContent", binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    drset.first();
    while (drset.isRowPresent())
    {
      RecordsProcessingUtils.extendTaskLock(ws, binder);
      String dObjectID = ResultSetUtils.getValue(drset, "dObjectID");
      Properties queryProps = new Properties();
      PropParameters args = new PropParameters(queryProps);
      queryProps.put("dObjectID", dObjectID);
      ws.execute("UstorageStatsForItemsWithNoContent", args);

      drset.next();
    }

    rset = ws.createResultSet("QstorageStatsForItemsWithNoContent2", binder);
    drset = new DataResultSet();
    drset.copy(rset);
    drset.first();
    while (drset.isRowPresent())
    {
      RecordsProcessingUtils.extendTaskLock(ws, binder);
      String dObjectID = ResultSetUtils.getValue(drset, "dObjectID");
      Properties queryProps = new Properties();
      PropParameters args = new PropParameters(queryProps);
      queryProps.put("dObjectID", dObjectID);
      ws.execute("UstorageStatsForItemsWithNoContent2", args);

      drset.next();
    }
    Report.trace("pcm.performance", "Cleaning up storage table - End", null);
  }

  public void setExternalItemPhysicalDisplay()
    throws DataException, ServiceException
  {
    if (this.m_currentAction.getNumParams() > 0)
    {
      String locationField = this.m_currentAction.getParamAt(0);
      setExternalItemPhysicalDisplay(locationField, this.m_binder, this.m_workspace, this.m_service);
    }
    else
    {
      setExternalItemPhysicalDisplay(null, this.m_binder, this.m_workspace, this.m_service);
    }
  }

  /**
   * With an explicit field, sets its _Barcode and _Path values treating it as permanent and
   * ignoring any container. Without one, and only when IsExternalDefault holds, sets display
   * values for both actual and permanent locations and then copies retention fields from the
   * parent container.
   */
  public static void setExternalItemPhysicalDisplay(String locationField, DataBinder binder, Workspace workspace, Service service)
    throws DataException, ServiceException
  {
    if (locationField != null)
    {
      setPhysicalLocationDisplay(locationField, null, true, binder, workspace, service);

    }
    else
    {
      if (!service.isConditionVarTrue("IsExternalDefault"))
      {
        return;
      }

      setPhysicalLocationDisplay("dActualLocation", "dActualContainer", false, binder, workspace, service);

      setPhysicalLocationDisplay("dPermLocation", "dPermContainer", true, binder, workspace, service);

      inheritFieldsFromTheParentContainer(binder, service);
    }
  }

  /**
   * Rejects placing an item inside a container already at MaximunContainerDepth (default 5). Depth
   * counts from 1, and a container whose lookup returns no row keeps depth 1 and leaves
   * parentContainerName unset. Example: maximum 5 and parent dDepth 5 is rejected, while parent
   * dDepth 4 passes.
   */
  public void checkContainerDepth()
    throws DataException, ServiceException
  {
    if (!this.m_service.isConditionVarTrue("IsExternalDefault"))
    {
      return;
    }

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    String containerID = this.m_binder.getLocal("dPermContainer");

    Workspace ws = this.m_service.getWorkspace();

    int depthOfParent = 1;
    if ((containerID != null) && (!containerID.equals("-1")))
    {
      queryProps.put("dID", containerID);

      ResultSet rset = ws.createResultSet("PhysicalQexternalItem", args);

      if (rset.isRowPresent())
      {
        depthOfParent = NumberUtils.parseInteger(ResultSetUtils.getValue(rset, "dDepth"), 1);
        String parentName = ResultSetUtils.getValue(rset, "dDocName");

        this.m_binder.putLocal("parentContainerName", parentName);
      }

      int maxDepthAllowed = SharedObjects.getEnvironmentInt("MaximunContainerDepth", 5);

      if (depthOfParent >= maxDepthAllowed)
      {
        String parentName = this.m_binder.getLocal("parentContainerName");
        String msg = LocaleUtils.encodeMessage("csItemCanNotContainItems", null, parentName);

        throw new ServiceException(msg);
      }
    }
  }

  /**
   * Looks up the barcode for a location or container and, when one is found, puts it under
   * "<field>_Barcode" together with the resolved path under "<field>_Path". Nothing is written
   * when no barcode is found, so any earlier values stay in local data.
   */
  public static void setPhysicalLocationDisplay(String locationField, String containerField, boolean isPermLocation, DataBinder binder, Workspace workspace, Service service)
    throws DataException, ServiceException
  {
    String location = binder.getAllowMissing(locationField);
    String container = null;

    if (containerField != null)
    {
      container = binder.getAllowMissing(containerField);
    }

    String[] barcode = PcmLocationUtils.getBarcodeFromLocation(location, container, isPermLocation, workspace, binder);

    if ((barcode != null) && (barcode[0] != null))
    {
      String barcodeKey = locationField + "_Barcode";
      binder.putLocal(barcodeKey, barcode[0]);
    }

    if ((barcode != null) && (barcode[0] != null))
    {
      String path = PcmLocationUtils.getPathFromLocation(location, container, isPermLocation, workspace, binder, service);

      String pathKey = locationField + "_Path";
      binder.putLocal(pathKey, path);
    }
  }

  /**
   * Only when creating an item inside a container does the new item take the container's retention
   * fields. A record container passes xIsRecord and its folder or, failing that, its category. A
   * non-record container passes only its category. A missing container is an error.
   */
  public static void inheritFieldsFromTheParentContainer(DataBinder binder, Service service)
    throws DataException, ServiceException
  {
    boolean isCreateWithin = StringUtils.convertToBool(binder.getLocal("isCreateWithin"), false);

    if (!isCreateWithin)
    {
      return;
    }

    String containerID = binder.getLocal("dPermContainer");

    Workspace ws = service.getWorkspace();

    DataResultSet drsetExtItemRM = null;
    if ((containerID != null) && (!containerID.equals("")) && (!containerID.equals("-1")))
    {
      drsetExtItemRM = PcmLocationUtils.getObjectRMInfo(containerID, ws);

      if ((drsetExtItemRM == null) || (!drsetExtItemRM.isRowPresent()))
      {
        String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, containerID);

        throw new ServiceException(msg);
      }

      boolean isContRecord = StringUtils.convertToBool(ResultSetUtils.getValue(drsetExtItemRM, "xIsRecord"), false);

      String contFolderID = ResultSetUtils.getValue(drsetExtItemRM, "xFolderID");

      String contCategoryID = ResultSetUtils.getValue(drsetExtItemRM, "xCategoryID");

      if (isContRecord)
      {
        binder.putLocal("xIsRecord", "1");

        if (contFolderID.length() > 0)
          binder.putLocal("xFolderID", contFolderID);
        else if (contCategoryID.length() > 0)
          binder.putLocal("xCategoryID", contCategoryID);
      }
      else if (contCategoryID.length() > 0)
      {
        binder.putLocal("xCategoryID", contCategoryID);
      }
    }
  }

  /**
   * Runs in order: barcode, actual location, permanent location, container retention, then
   * containership rules. The order matters because a blank permanent location is filled from the
   * actual values the previous step has just resolved. Elapsed time is added to the
   * rmaPerformanceMonitor map when the service caches one.
   */
  public void validateExternalItemPhysicalValues()
    throws DataException, ServiceException
  {
    if (!this.m_service.isConditionVarTrue("IsExternalDefault"))
    {
      return;
    }

    Report.trace("pcm", "Validating external item physical data", null);

    IntervalData timerInterval = new IntervalData();
    timerInterval.reset();
    timerInterval.start();

    validatePhysicalBarcode("external");

    validatePhysicalLocation("dActualLocation", "dActualContainer", false);

    validatePhysicalLocation("dPermLocation", "dPermContainer", true);

    validateContainersRetentionInfo();

    validateChildrenContainershipRules(this.m_binder, this.m_service);

    timerInterval.stop();
    HashMap timerHash = (HashMap)this.m_service.getCachedObject("rmaPerformanceMonitor");
    if (timerHash != null)
    {
      long previousTime = 0L;
      if (timerHash.containsKey("validate-ExternalItemPhysical"))
      {
        previousTime = ((Long)timerHash.get("validate-ExternalItemPhysical")).longValue();
      }

      // Adds to any earlier time stored under the same key, so repeated validations in one request
      // accumulate.
      timerHash.put("validate-ExternalItemPhysical", new Long(previousTime + timerInterval.getInterval()));
    }
  }

  /**
   * On create the old barcode is "". On edit it is the stored value from the binder's result sets,
   * so PcmCommonHandler can tell an unchanged barcode from a new one.
   */
  public void validatePhysicalBarcode(String barcodeType)
    throws DataException, ServiceException
  {
    Report.trace("pcm", "Validating physical barcode value", null);

    boolean isCreate = this.m_service.isConditionVarTrue("IsCreate");

    String barcode = this.m_binder.getLocal("dBarcode");
    String oldBarcode = "";
    if (!isCreate)
    {
      oldBarcode = this.m_binder.getFromSets("dBarcode");
    }

    PcmCommonHandler.validateBarcode(isCreate, barcodeType, barcode, oldBarcode, this.m_binder, this.m_service);
  }

  /**
   * Resolves one location side into location and container values and queues a transfer request. A
   * checkout to a user wins first, then a location barcode, then explicit location and container
   * fields. Each call appends a Properties entry to the cached transferExtItems:params array, so
   * the actual and permanent passes queue two entries. When the item stays with the same user,
   * only the transferExtItem:transferItem=false flag is set.
   */
  public void validatePhysicalLocation(String locationField, String containerField, boolean isPermLocation)
    throws DataException, ServiceException
  {
    String locType = "Actual";
    if (isPermLocation)
    {
      locType = "Permanent";
    }

    Report.trace("pcm", "Validating physical location values for " + locType + " Location", null);

    Report.trace("pcm.performance", "Validating physical location values - Start", null);

    boolean isUpdate = false;
    boolean transferItem = true;
    boolean isCheckingOutItem = false;
    String locationType = "";
    String[] locValues = null;
    Properties props = new Properties();

    ResultSet rset = this.m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
    // An update is recognised by the presence of the previous item row in EXTERNAL_ITEM_INFO_OLD.
    if ((rset != null) && (!rset.isEmpty()))
    {
      isUpdate = true;
    }

    if (isPermLocation == false)
    {
      isCheckingOutItem = StringUtils.convertToBool(this.m_binder.getLocal("dIsActualLocationUser"), false);
      if (isCheckingOutItem)
      {
        String checkedOutByUser = this.m_binder.get("dCheckedOutUser");
        if ((checkedOutByUser == null) || (checkedOutByUser.equals("")))
        {
          String errorMsg = LocaleUtils.encodeMessage("csPCMCheckedOutByMissing", null);

          throw new ServiceException(errorMsg);
        }

        String checkedOutByUserOld = "";
        if (isUpdate)
        {
          checkedOutByUserOld = ResultSetUtils.getValue(rset, "dCheckedOutUser");
          // Re-saving an item already checked out to the same user queues no transfer.
          if (checkedOutByUserOld.equals(checkedOutByUser))
          {
            transferItem = false;
          }
        }

        if (transferItem)
        {
          props.put("dLocation", checkedOutByUser);
          locationType = "wwUser";
        }
        // The location field is set to "1" and the user is recorded in dActualLocComment. The
        // barcode and field branches below are skipped for a checkout.
        this.m_binder.putLocal(locationField, "1");
        this.m_binder.putLocal("dActualLocComment", checkedOutByUser);
      }

    }

    if (!isCheckingOutItem)
    {
      String barcodeKey = locationField + "_Barcode";

      String barcode = this.m_binder.getLocal(barcodeKey);
      if ((barcode != null) && (!barcode.equals("")))
      {
        // Barcodes are matched in upper case. The result is {location, container, location type}.
        barcode = barcode.toUpperCase();
        locValues = PcmLocationUtils.getLocationFromBarcode(barcode, isPermLocation, this.m_workspace, this.m_binder);
        if (locValues == null)
        {
          String errorMsg = LocaleUtils.encodeMessage("csPCMErrorBarcodeLocationInvalid", null, locationField);

          throw new ServiceException(errorMsg);
        }

        this.m_binder.putLocal(locationField, locValues[0]);
        if (containerField != null)
        {
          this.m_binder.putLocal(containerField, locValues[1]);
        }
        locationType = locValues[2];
      }
      else
      {
        String location = this.m_binder.getLocal(locationField);
        String container = null;

        if (containerField != null)
        {
          container = this.m_binder.getLocal(containerField);

          if ((this.m_service.isConditionVarTrue("isRmaImporting")) && (container != null) && (!container.equals("")) && (!container.equals("-1")))
          {
            String sourceID = this.m_binder.getLocal("externalSource:sourceID");
            // During import, container IDs carry the source ID as a three-digit suffix. Example:
            // source 7 gives "007", so container "12345" becomes "12345007". IDs already 17
            // characters or longer without the suffix are rejected. A non-numeric source ID throws
            // NumberFormatException.
            int sourceIDInt = Integer.parseInt(sourceID);
            if (sourceIDInt < 10)
            {
              sourceID = "00" + sourceIDInt;
            }
            else if (sourceIDInt < 100)
            {
              sourceID = "0" + sourceIDInt;
            }
            else
            {
              sourceID = "" + sourceIDInt;
            }
            int length = container.length();
            String extsourceID = (length >= 3) ? container.substring(length - 3) : "";
            if (!extsourceID.equals(sourceID))
            {
              if (length > 16)
              {
                String errorMsg = LocaleUtils.encodeMessage("csPCMErrorLocationInvalidSourceSuffix", null, containerField, container);

                throw new ServiceException(errorMsg);
              }

              container = container + sourceID;
              this.m_binder.putLocal(containerField, container);
            }

          }

        }

        // With both fields blank, the permanent side copies the actual values resolved earlier,
        // and the actual side defaults to location "1" with no container.
        if (((location == null) || (location.equals(""))) && ((container == null) || (container.equals(""))))
        {
          if (locationField.equals("dPermLocation"))
          {
            location = this.m_binder.getLocal("dActualLocation");
            container = this.m_binder.getLocal("dActualContainer");
          }
          else
          {
            location = "1";
            container = "-1";
          }

          this.m_binder.putLocal(locationField, location);
          this.m_binder.putLocal(containerField, container);
        }

        // This lookup returns {barcode, location type, location}. The order differs from
        // getLocationFromBarcode above.
        locValues = PcmLocationUtils.getBarcodeFromLocation(location, container, isPermLocation, this.m_workspace, this.m_binder);

        if ((locValues == null) || (locValues[0] == null))
        {
          String errorMsg = LocaleUtils.encodeMessage("csPCMErrorLocationInvalid", null, locationField, location);

          throw new ServiceException(errorMsg);
        }

        // A blank location given with a container is filled from the container's resolved
        // location.
        if ((location == null) || (location.equals("")))
        {
          this.m_binder.putLocal(locationField, locValues[2]);
        }

        locationType = locValues[1];
      }
      props.put("dLocation", this.m_binder.getLocal(locationField));
      // For anything other than a storage location, the transfer target is the container ID rather
      // than the location.
      if ((locationType != null) && (!locationType.equals("wwStorageLocation")))
      {
        props.put("dLocation", this.m_binder.getLocal(containerField));
      }

    }

    if (transferItem)
    {
      String transferType = "permanent";

      if (locationField.equals("dActualLocation"))
      {
        transferType = "actual";
      }

      // Requests already queued in this service call are kept, and this one is appended at the
      // end.
      Object[] paramsOld = (Object[])this.m_service.getCachedObject("transferExtItems:params");

      props.put("transferItem", "true");
      props.put("isBarcode", "false");
      props.put("transferType", transferType);
      props.put("locationType", locationType);

      Object[] params = null;

      if (paramsOld == null)
      {
        params = new Object[] { props };
      }
      else
      {
        params = new Object[paramsOld.length + 1];

        for (int i = 0; i < paramsOld.length; i++)
        {
          params[i] = paramsOld[i];
        }
        params[(params.length - 1)] = props;
      }

      this.m_service.setCachedObject("transferExtItems:params", params);
    }
    else
    {
      this.m_binder.putLocal("transferExtItem:transferItem", "false");
    }

    Report.trace("pcm.performance", "Validating physical location values - End", null);
  }

  public void validateContainersRetentionInfo()
    throws DataException, ServiceException
  {
    validateContainersRetentionInfo(this.m_binder, this.m_service);
  }

  /**
   * Checks an item against its permanent container's retention data unless
   * DisablePhysicalParentChildRetentionRequirement is set. Under a record container the item must
   * be a record, have a folder when the container has one, or else share the container's category.
   * Under a non-record container the item must be a non-record with exactly the same category,
   * where blank equals blank. Items with no container pass at once.
   */
  public static void validateContainersRetentionInfo(DataBinder binder, Service service)
    throws DataException, ServiceException
  {
    Report.trace("pcm", "Validating physical items parent retention information", null);

    Report.trace("pcm.performance", "Validating physical items parent retention information - Start", null);

    DataResultSet drsetExtItemRM = null;

    String containerID = binder.getLocal("dPermContainer");

    Workspace ws = service.getWorkspace();

    if ((containerID == null) || (containerID.equals("")) || (containerID.equals("-1")))
    {
      Report.trace("pcm.performance", "Validating physical items parent retention information - End", null);
      return;
    }

    drsetExtItemRM = PcmLocationUtils.getObjectRMInfo(containerID, ws);

    if ((drsetExtItemRM == null) || (!drsetExtItemRM.isRowPresent()))
    {
      String msg = LocaleUtils.encodeMessage("csPCMErrorExternalItemNonExistent", null, containerID);

      throw new ServiceException(msg);
    }

    boolean disablePhyRetnRequirement = SharedObjects.getEnvValueAsBoolean("DisablePhysicalParentChildRetentionRequirement", false);

    if (!disablePhyRetnRequirement)
    {
      boolean isContRecord = StringUtils.convertToBool(ResultSetUtils.getValue(drsetExtItemRM, "xIsRecord"), false);

      String contFolderID = ResultSetUtils.getValue(drsetExtItemRM, "xFolderID");

      String contCategoryID = ResultSetUtils.getValue(drsetExtItemRM, "xCategoryID");

      boolean isRecord = StringUtils.convertToBool(binder.getAllowMissing("xIsRecord"), false);

      String folderID = binder.getAllowMissing("xFolderID");

      String categoryID = binder.getAllowMissing("xCategoryID");

      String caption = null;
      boolean isValid = true;
      if (isContRecord)
      {
        if (!isRecord)
        {
          String msg = LocaleUtils.encodeMessage("csItemInsideRecordContainerMustBeRecord", null);

          throw new ServiceException(msg);
        }

        if (contFolderID.length() > 0)
        {
          caption = LocaleResources.getString("csxFolderID", service);

          if (folderID.length() == 0)
          {
            isValid = false;
          }
          else
          {
            // The folder comparison is delegated to RmaCommonHandler, and its result sets isValid.
            isValid = RmaCommonHandler.isSameFolderIDs(contFolderID, folderID);
          }

        }
        else if ((contCategoryID.length() > 0) && (!contCategoryID.equals(categoryID)))
        {
          caption = LocaleResources.getString("csxCategoryID", service);

          isValid = false;
        }

      }
      else
      {
        if (isRecord)
        {
          String msg = LocaleUtils.encodeMessage("csItemInsideNonRecordContainerMustBeNonRecord", null);

          throw new ServiceException(msg);
        }

        if (!contCategoryID.equals(categoryID))
        {
          caption = LocaleResources.getString("wwLifeCycleID", service);

          isValid = false;
        }

      }

      if (!isValid)
      {
        String msg = LocaleUtils.encodeMessage("csItemInsideContainerMustHaveSameID", null, caption);

        throw new ServiceException(msg);
      }
    }
    Report.trace("pcm.performance", "Validating physical items parent retention information - End", null);
  }

  /**
   * Blocks a location after blocking every descendant, depth-first. Locations that accept no
   * content are skipped as successful, and any location that holds content must be empty and
   * available. The first refusal ends the walk with csPCMUnableToBlockStorage.
   */
  public void blockStorage()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String blockType = "block";
    String dObjectID = this.m_binder.get("dObjectID");

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

    boolean isBlocked = recursiveUpdateStorageStatus(children, blockType, ws, this.m_binder, this.m_service);

    if (isBlocked)
    {
      DataResultSet parent = PcmProcessingUtils.getCachedQuery(dObjectID, m_storageQuery, ws, this.m_binder);

      this.m_binder.putLocal("dObjectID", dObjectID);
      this.m_binder.putLocal("dIsContentAllowed", ResultSetUtils.getValue(parent, "dIsContentAllowed"));

      isBlocked = updateStorageStatus(blockType, ws, this.m_binder, this.m_service);
    }

    if (!isBlocked)
    {
      String msg = LocaleUtils.encodeMessage("csPCMUnableToBlockStorage", null);

      throw new ServiceException(msg);
    }
  }

  /**
   * Reserves or unreserves (action parameter 0) a location and all its descendants, children
   * first. For a reserve the requestor comes from the request. For an unreserve the stored
   * requestor of each row is used, so only that requestor or an ecm.pcm.admin.manager user
   * succeeds. Any refusal raises the matching error.
   */
  public void reserveStorage()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String reserveType = this.m_currentAction.getParamAt(0);

    String dObjectID = this.m_binder.get("dObjectID");

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

    boolean isReserved = recursiveUpdateStorageStatus(children, reserveType, ws, this.m_binder, this.m_service);

    if (isReserved)
    {
      DataResultSet parent = PcmProcessingUtils.getCachedQuery(dObjectID, m_storageQuery, ws, this.m_binder);

      this.m_binder.putLocal("dObjectID", dObjectID);
      this.m_binder.putLocal("dIsContentAllowed", ResultSetUtils.getValue(parent, "dIsContentAllowed"));
      this.m_binder.putLocal("dStatus", ResultSetUtils.getValue(parent, "dStatus"));

      if (!reserveType.equalsIgnoreCase("reserve"))
      {
        this.m_binder.putLocal("dRequestor", ResultSetUtils.getValue(parent, "dRequestor"));
      }

      isReserved = updateStorageStatus(reserveType, ws, this.m_binder, this.m_service);
    }

    if (!isReserved)
    {
      String msg = "";
      if (reserveType.equalsIgnoreCase("reserve"))
      {
        msg = LocaleUtils.encodeMessage("csPCMUnableToReserveStorage", null);
      }
      else
      {
        msg = LocaleUtils.encodeMessage("csPCMUnableToUnReserveStorage", null, this.m_binder.get("dUser"));
      }

      throw new ServiceException(msg);
    }
  }

  /**
   * Depth-first over the given rows. Each child's descendants are updated before the child itself,
   * and false is returned at the first refusal. An empty or null set counts as success so that
   * leaves end the recursion.
   */
  private static boolean recursiveUpdateStorageStatus(DataResultSet children, String updateType, Workspace ws, DataBinder binder, Service s)
    throws ServiceException, DataException
  {
    if ((children == null) || (children.isEmpty()))
    {
      return true;
    }

    children.first();
    while (children.isRowPresent())
    {
      String dObjectID = ResultSetUtils.getValue(children, "dObjectID");
      String dIsContentAllowed = ResultSetUtils.getValue(children, "dIsContentAllowed");
      String dContentAllowed = ResultSetUtils.getValue(children, "dContentAllowed");
      String dStatus = ResultSetUtils.getValue(children, "dStatus");
      String dRequestor = ResultSetUtils.getValue(children, "dRequestor");

      binder.putLocal("dObjectID", dObjectID);

      DataResultSet grandChildren = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, binder);

      boolean isChildAvailable = recursiveUpdateStorageStatus(grandChildren, updateType, ws, binder, s);

      if (!isChildAvailable)
      {
        return false;
      }

      // Re-put because the recursive call overwrote these locals, and updateStorageStatus reads
      // all of them from the binder.
      binder.putLocal("dObjectID", dObjectID);
      binder.putLocal("dIsContentAllowed", dIsContentAllowed);
      binder.putLocal("dContentAllowed", dContentAllowed);
      binder.putLocal("dStatus", dStatus);

      if (!updateType.equalsIgnoreCase("reserve"))
      {
        binder.putLocal("dRequestor", dRequestor);
      }

      isChildAvailable = updateStorageStatus(updateType, ws, binder, s);

      if (!isChildAvailable)
        return false;
      children.next();
    }

    return true;
  }

  /**
   * Chooses the status update from the binder values. block: succeeds at once for no-content
   * locations, otherwise needs 0 used and available status. reserve: needs 0 used and available
   * status. unreserve: needs reserved status and the requestor or an admin, and the result is
   * occupied when content is allowed and used reaches capacity, otherwise available. Example:
   * capacity 3, used 3 gives UoccupiedStorage. A successful update evicts the cache entry.
   */
  private static boolean updateStorageStatus(String updateType, Workspace ws, DataBinder binder, Service s)
    throws DataException, ServiceException
  {
    String dObjectID = binder.get("dObjectID");
    String dStatus = binder.getAllowMissing("dStatus");
    String dRequestor = binder.getAllowMissing("dRequestor");
    String dIsContentAllowed = binder.getAllowMissing("dIsContentAllowed");
    String dContentAllowed = binder.getAllowMissing("dContentAllowed");

    boolean allowContent = StringUtils.convertToBool(dIsContentAllowed, false);

    int spacesUsed = PcmLocationUtils.getNumberOfStorageSpacesUsed(dObjectID, ws);
    // dSpacesUsed is placed in the binder so the update queries can write the current usage.
    binder.putLocal("dSpacesUsed", Integer.toString(spacesUsed));

    int spacesAvail = 0;
    if ((dContentAllowed != null) && (dContentAllowed.length() > 0))
    {
      spacesAvail = Integer.parseInt(dContentAllowed);
    }
    String query = "";
    if (updateType.equalsIgnoreCase("block"))
    {
      if (!allowContent)
      {
        return true;
      }

      if ((spacesUsed == 0) && (dStatus.equalsIgnoreCase("wwpcmavailable")) && (allowContent))
      {
        query = "UblockStorage";
      }
    }
    else if (updateType.equalsIgnoreCase("reserve"))
    {
      if ((spacesUsed == 0) && (dStatus.equalsIgnoreCase("wwpcmavailable")))
      {
        query = "UreserveStorage";
      }
    }
    else if ((updateType.equalsIgnoreCase("unreserve")) && (dStatus.equalsIgnoreCase("wwreserved")))
    {
      String dUser = binder.getAllowMissing("dUser");

      UserData userData = s.getUserData();
      boolean isAdminUser = CustomSecurityRightsData.hasCustomRights(userData, "ecm.pcm.admin.manager");
      if ((dRequestor.equals(dUser)) || (isAdminUser))
      {
        query = "UavailableStorage";
        if ((allowContent) && (spacesUsed >= spacesAvail))
        {
          query = "UoccupiedStorage";
        }

      }

    }

    if (query.length() > 0)
    {
      ws.execute(query, binder);
      pcmClearStorageCacheInfoEx(binder, s);
      return true;
    }

    return false;
  }

  /**
   * Deletes dObjectID after walking the rows its storage query returns and their child trees. Any
   * location with items stops the walk and raises csPCMUnableToDeleteStorage.
   */
  public void deleteStorageItem()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String dObjectID = this.m_binder.get("dObjectID");

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_storageQuery, ws, this.m_binder);

    boolean isDeleted = recursiveDeleteStorage(children, ws, this.m_binder, this.m_service);

    if (isDeleted)
    {
      ws.execute("Dstorage", this.m_binder);
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csPCMUnableToDeleteStorage", null);

      throw new ServiceException(msg);
    }
  }

  /**
   * Checks each row's usage before descending, deletes children before their parent, and evicts
   * each deleted row's cache entry. The first location with used spaces returns false. Locations
   * deleted before that point stay deleted.
   */
  private static boolean recursiveDeleteStorage(DataResultSet children, Workspace ws, DataBinder binder, Service s)
    throws ServiceException, DataException
  {
    if ((children == null) || (children.isEmpty()))
    {
      return true;
    }

    boolean canDelete = true;
    children.first();
    while (children.isRowPresent())
    {
      String dObjectID = ResultSetUtils.getValue(children, "dObjectID");

      binder.putLocal("dObjectID", dObjectID);
      int spacesUsed = PcmLocationUtils.getNumberOfStorageSpacesUsed(dObjectID, ws);
      if (spacesUsed > 0)
      {
        return false;
      }

      DataResultSet grandChildren = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, binder);

      canDelete = recursiveDeleteStorage(grandChildren, ws, binder, s);

      if (!canDelete)
      {
        return false;
      }

      binder.putLocal("dObjectID", dObjectID);
      ws.execute("Dstorage", binder);
      pcmClearStorageCacheInfoEx(binder, s);
      children.next();
    }

    return canDelete;
  }

  /**
   * For each user in USERS_NO_BARCODE, runs user barcode validation with an empty barcode against
   * the binder, then executes UuserBarcode for that user. The users subject is refreshed once at
   * the end so cached user data reloads.
   */
  public void updateUserBarcodes()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();
    this.m_binder.putLocal("dRequestStatusNew", "wwOverDue");

    ResultSet rset = this.m_binder.getResultSet("USERS_NO_BARCODE");
    rset.first();
    while (rset.isRowPresent())
    {
      String dName = ResultSetUtils.getValue(rset, "dName");

      this.m_binder.putLocal("dName", dName);
      PcmCommonHandler.validateBarcode(false, "user", "", "", this.m_binder, this.m_service);
      ws.execute("UuserBarcode", this.m_binder);

      rset.next();
    }

    SubjectManager.forceRefresh("users");
  }

  /**
   * Sets root "0" to depth 0 and then renumbers every descendant from there.
   */
  public void updateAllStorageDepths()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String dObjectID = "0";
    this.m_binder.putLocal("dObjectID", "0");
    this.m_binder.putLocal("dDepth", "0");
    ws.execute("UstorageDepth", this.m_binder);

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

    recursiveUpdateStorageDepths(children);
  }

  /**
   * Sets one location's depth and renumbers its descendants relative to it.
   */
  public void updateStorageDepth(String dObjectID, String dDepth)
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    this.m_binder.putLocal("dObjectID", dObjectID);
    this.m_binder.putLocal("dDepth", dDepth);
    ws.execute("UstorageDepth", this.m_binder);

    DataResultSet children = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

    recursiveUpdateStorageDepths(children);
  }

  /**
   * Each child gets the parent's depth + 1. parentDepth is read once before the loop because each
   * iteration overwrites dDepth in the binder. The recursive call restores the local data it found
   * on entry, so dObjectID still names this child when its cache entry is cleared. The caller's
   * locals are restored at the end.
   */
  public void recursiveUpdateStorageDepths(DataResultSet children)
    throws ServiceException, DataException
  {
    if ((children == null) || (children.isEmpty()))
    {
      return;
    }
    Properties oldLocalData = (Properties)this.m_binder.getLocalData().clone();
    Workspace ws = this.m_service.getWorkspace();

    String parentDepth = this.m_binder.get("dDepth");
    children.first();
    while (children.isRowPresent())
    {
      String dObjectID = ResultSetUtils.getValue(children, "dObjectID");

      int depth = 0;

      if ((parentDepth != null) && (parentDepth.length() > 0))
      {
        depth = Integer.parseInt(parentDepth);
      }
      depth++;

      this.m_binder.putLocal("dDepth", String.valueOf(depth));

      this.m_binder.putLocal("dObjectID", dObjectID);
      ws.execute("UstorageDepth", this.m_binder);

      DataResultSet grandChildren = PcmProcessingUtils.getCachedQuery(dObjectID, m_childStorageQuery, ws, this.m_binder);

      recursiveUpdateStorageDepths(grandChildren);
      pcmClearStorageCacheInfo();

      children.next();
    }

    this.m_binder.setLocalData(oldLocalData);
  }

  public void generateStorageID()
    throws DataException, ServiceException
  {
    if (!this.m_service.isConditionVarTrue("isRmaImporting"))
    {
      Workspace ws = this.m_service.getWorkspace();
      String objectID = generateStorageID(ws, this.m_binder);
      this.m_binder.putLocal("dObjectID", objectID);
    }
  }

  /**
   * Draws random IDs until Qstorage finds no row with that ID. The last ID drawn is left in the
   * binder as dObjectID.
   */
  public static String generateStorageID(Workspace ws, DataBinder binder)
    throws DataException
  {
    String objectID = null;

    while (true)
    {
      objectID = PcmCommonHandler.getNewRandomIDEx(true);

      binder.putLocal("dObjectID", objectID);
      ResultSet rset = ws.createResultSet("Qstorage", binder);
      if (rset.isEmpty())
        break;
    }
    return objectID;
  }

  public void getNumberOfStorageSpacesUsed()
    throws DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String storageID = this.m_binder.getLocal("dObjectID");

    String numberOfSpacesUsed = Integer.toString(PcmLocationUtils.getNumberOfStorageSpacesUsed(storageID, ws));

    this.m_binder.putLocal("numberOfSpacesUsed", numberOfSpacesUsed);
  }

  /**
   * Finds dOrder for a storage type ID by exact match and returns 0 when the type is missing.
   */
  protected int getStorageTypeOrder(DataResultSet drsetStorageTypes, String storageType)
  {
    int dOrder = 0;

    String storageTypeValue = storageType;
    ResultSetFilter filter = new ResultSetFilter()
    {
      public int checkRow(String val, int curNumRows, Vector row)
      {
        int result = 0;

        if (storageTypeValue.equals(val))
        {
          result = 1;
        }

        return result;
      }
    };
    DataResultSet drset = new DataResultSet();
    drset.copyFiltered(drsetStorageTypes, "dStorageTypeID", filter);

    if (drset.isRowPresent())
    {
      dOrder = Integer.parseInt(ResultSetUtils.getValue(drset, "dOrder"));
    }

    return dOrder;
  }

  /**
   * Stores SelectListValues as the list of object types that dObjectTypeID may hold.
   */
  public void updateObjectTypeRelationships()
    throws DataException, ServiceException
  {
    String dObjectTypeID = this.m_binder.getLocal("dObjectTypeID");
    String objectTypeRelationships = this.m_binder.getLocal("SelectListValues");
    Workspace ws = this.m_service.getWorkspace();

    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dObjectTypeID", dObjectTypeID);
    props.put("dExtObjectTypeHolds", objectTypeRelationships);
    ws.execute("UobjectTypeContianerRelationships", args);
  }

  public void getContainerRelationships()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();
    String strObjectTypeID = this.m_currentAction.getParamAt(0);
    String contObjectType = this.m_binder.getActiveAllowMissing(strObjectTypeID);
    String objList = getContainerRelationships(contObjectType, ws);

    this.m_binder.putLocal("dExtObjectTypeHolds", objList);
  }

  /**
   * Returns the comma list of types a container object type may hold, or "" when the type is null
   * or unknown.
   */
  public static String getContainerRelationships(String contObjectType, Workspace ws)
    throws ServiceException, DataException
  {
    String objList = "";
    if (contObjectType != null)
    {
      Properties props = new Properties();
      PropParameters args = new PropParameters(props);
      props.put("dObjectTypeID", contObjectType);

      ResultSet rset = ws.createResultSet("QobjectType", args);
      if ((rset != null) && (rset.isRowPresent()))
      {
        objList = ResultSetUtils.getValue(rset, "dExtObjectTypeHolds");
      }
    }

    return objList;
  }

  /**
   * Publishes ObjectTypesList as an option list. With an action parameter, the type named by that
   * binder field is excluded along with All. Otherwise All is excluded only when
   * excludeAllObjectType is set. Errors are logged, not thrown.
   */
  public void loadObjectTypesList()
    throws DataException
  {
    boolean excludeAllObjectType = StringUtils.convertToBool(this.m_binder.getLocal("excludeAllObjectType"), false);

    String objectTypeID = null;
    int numParams = this.m_currentAction.getNumParams();
    if (numParams == 1)
    {
      String strObjectTypeID = this.m_currentAction.getParamAt(0);
      objectTypeID = this.m_binder.getActiveAllowMissing(strObjectTypeID);
    }

    Workspace ws = this.m_service.getWorkspace();
    DataResultSet resultSet = new DataResultSet();
    try
    {
      String selectSQL = "Select dObjectTypeID as dValue, 'ObjectTypesList' as dKey, dObjectTypeName as dOption,  dObjectTypeName as dTooltip from ObjectTypes";

      // Both the given type and All are excluded from the list.
      if (objectTypeID != null)
      {
        // Quotes are doubled so the value stays inside its SQL string literal
        selectSQL = selectSQL + " WHERE NOT dObjectTypeID IN ('All', '" + objectTypeID.replace("'", "''") + "')";
      }
      else if (excludeAllObjectType)
      {
        selectSQL = selectSQL + " WHERE NOT dObjectTypeID IN ('All')";
      }

      ResultSet temp = ws.createResultSetSQL(selectSQL);
      resultSet.copy(temp);
      SharedObjects.putTable("ObjectTypesList", resultSet);
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  /**
   * Publishes MediaTypesList as an option list and logs errors instead of throwing them.
   */
  public void loadMediaTypesList()
  {
    Workspace ws = this.m_service.getWorkspace();
    DataResultSet resultSet = new DataResultSet();
    try
    {
      String selectSQL = "Select dMediaTypeID as dValue, 'MediaTypesList' as dKey, dMediaTypeName as dOption,  dMediaTypeName as dTooltip from MediaTypes";

      ResultSet temp = ws.createResultSetSQL(selectSQL);
      resultSet.copy(temp);
      SharedObjects.putTable("MediaTypesList", resultSet);
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  public void checkObjectTypeRelationshipExists()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();
    checkObjectTypeRelationshipExists(ws);
  }

  /**
   * Refuses when any object type's holds list contains dObjectTypeID (case-insensitive), so a type
   * still referenced as content of another type is reported as linked.
   */
  public void checkObjectTypeRelationshipExists(Workspace ws)
    throws ServiceException, DataException
  {
    String dObjectTypeID = this.m_binder.getLocal("dObjectTypeID");

    ResultSet rset = ws.createResultSet("QobjectTypesAll", null);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    drset.first();
    while (drset.isRowPresent())
    {
      String dExtObjectTypeHolds = ResultSetUtils.getValue(drset, "dExtObjectTypeHolds");

      Vector objList = StringUtils.parseArrayEx(dExtObjectTypeHolds, ',', '^', true);

      boolean itemLinked = false;
      for (int i = 0; i < objList.size(); i++)
      {
        String objStr = (String)objList.elementAt(i);
        if (objStr.equalsIgnoreCase(dObjectTypeID))
        {
          itemLinked = true;
          break;
        }
      }

      if (itemLinked)
      {
        String msg = LocaleUtils.encodeMessage("csPCMObjectTypeLinked", null);

        throw new ServiceException(msg);
      }
      drset.next();
    }
  }

  /**
   * Handles a scheduled label task whose dInData is "file:<name>". The named file is read from the
   * PCM report folder into the binder, and the result command is run for PcmSearchTable STORAGE,
   * EXTERNAL or USER, which must produce dOutData. With action parameter "isManual", success and
   * failure are recorded on the task, and failure sets dOutData to a -1 status line. Otherwise
   * errors are rethrown localized.
   */
  public void processLabelReport()
    throws ServiceException, DataException
  {
    boolean isManual = false;
    if ((this.m_currentAction.getNumParams() > 0) && (this.m_currentAction.getParamAt(0).equalsIgnoreCase("isManual")))
    {
      isManual = true;
    }
    try
    {
      String inData = this.m_binder.get("dInData");
      if ((inData == null) || (inData.length() == 0))
      {
        return;
      }

      String sep = ":";
      int index = inData.indexOf(sep);
      if (index < 0)
      {
        return;
      }

      String type = inData.substring(0, index);
      if (!type.equalsIgnoreCase("file"))
      {
        return;
      }

      String fileType = "file:";
      String reportName = inData.substring(fileType.length());
      String dataDir = PcmCommonHandler.getPcmReportDir();
      // The report name must resolve inside the report folder. Example: "../x.hda" is rejected.
      if (!isInsideDirectory(dataDir, reportName))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csPcmUnableToCheckinLabelResults", null, reportName));
      }

      ResourceUtils.serializeDataBinder(dataDir, reportName, this.m_binder, false, true);

      String searchType = this.m_binder.getLocal("PcmSearchTable");
      String taskName = this.m_binder.get("dTaskName");
      if ((searchType == null) || (searchType.length() == 0))
      {
        return;
      }

      String command = null;
      if (searchType.equalsIgnoreCase("STORAGE"))
      {
        command = "SCHEDULED_LABEL_STORAGE_RESULTS";
      }
      else if (searchType.equalsIgnoreCase("EXTERNAL"))
      {
        command = "SCHEDULED_LABEL_EXTERNAL_RESULTS";
      }
      else if (searchType.equalsIgnoreCase("USER"))
      {
        command = "SCHEDULED_LABEL_USER_RESULTS";
      }

      if (command == null)
      {
        throw new ServiceException("!csRmaUnknowReportType");
      }

      this.m_binder.putLocal("isScheduledScreeningReport", "1");
      this.m_binder.putLocal("doFileCopy", "1");
      RecordsProcessingUtils.runCommand(this.m_service, this.m_binder, command);

      String outData = this.m_binder.getLocal("dOutData");
      if ((outData == null) || (outData.length() == 0))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csPcmUnableToCheckinLabelResults", null, taskName));
      }

      if (isManual)
      {
        this.m_rmaHandler.setTaskStatusAndExecuteUpdate(true, false);
      }
    }
    catch (Exception e)
    {
      String msg = LocaleResources.localizeMessage(e.getMessage(), this.m_service);
      if (isManual)
      {
        this.m_binder.putLocal("dOutData", "StatusCode=-1\nStatusMessage=" + msg);
        this.m_rmaHandler.setTaskStatusAndExecuteUpdate(false, false);
      }
      else
      {
        throw new ServiceException(msg);
      }
    }
  }

  /**
   * Compares canonical paths, so ".." and links are resolved first. The separator is appended so
   * that a sibling such as "reports2" does not match base "reports".
   */
  private static boolean isInsideDirectory(String dir, String name)
    throws IOException
  {
    File base = new File(dir).getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    String basePath = base.getPath();
    if (!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return target.getPath().startsWith(basePath);
  }

  /**
   * Builds PCM screening report data into a fresh binder and saves it through the records handler.
   */
  public void pcmSaveReportData()
    throws ServiceException, DataException
  {
    DataBinder newBinder = new DataBinder();
    this.m_rmaHandler.addScreeningReportDataEx(null, newBinder, false, "PCM");
    this.m_rmaHandler.saveReportDataEx(newBinder, "PCM");
  }

  /**
   * Fills a name/value result set, named by parameter 0, with the PCM screening report data.
   */
  public void addLabelReportData()
    throws ServiceException, DataException
  {
    String rsetName = this.m_currentAction.getParamAt(0);
    DataResultSet drset = new DataResultSet(new String[] { "name", "value" });
    this.m_rmaHandler.addScreeningReportDataEx(drset, null, false, "PCM");
    this.m_binder.addResultSet(rsetName, drset);
  }

  /**
   * Prepares an internal item for physical storage. When an item with dSource Physical already
   * uses this dDocName, 30-character GUID names are drawn until one is unused. dID is removed so
   * the lookup matches by name only. The initial barcode is
   * DefaultExternalFromInternalLocationBarcode when it names an existing location, or "OTHER"
   * otherwise.
   */
  public void fixUpInternalExteranlFields()
    throws DataException
  {
    String query = "PhysicalQexternalItemByName";

    this.m_binder.putLocal("dSource", "Physical");
    this.m_binder.removeLocal("dID");

    Workspace ws = this.m_service.getWorkspace();
    ResultSet temp = ws.createResultSet(query, this.m_binder);

    if ((temp != null) && (!temp.isEmpty()))
    {
      while (true)
      {
        String externalID = StringUtils.createGUIDEx(30, 0, null);
        this.m_binder.putLocal("dDocName", externalID);
        ResultSet rset = this.m_workspace.createResultSet(query, this.m_binder);
        if (rset.isEmpty()) {
          break;
        }
      }
    }

    String barcode = SharedObjects.getEnvironmentValue("DefaultExternalFromInternalLocationBarcode");
    if ((barcode != null) && (barcode.length() > 0))
    {
      DataResultSet drset = PcmLocationUtils.getStorageInfoFromBarcode(barcode, ws);

      if ((drset == null) || (drset.isEmpty()))
      {
        barcode = "";
      }

    }

    if ((barcode == null) || (barcode.length() == 0))
    {
      barcode = "OTHER";
    }
    this.m_binder.putLocal("dActualLocation_Barcode", barcode);
  }

  public void pcmLoadCheckinDefaults()
    throws ServiceException, DataException
  {
    int numParams = this.m_currentAction.getNumParams();
    boolean isDefaultRequired = false;
    String defaultType = this.m_currentAction.getParamAt(0);
    if (numParams > 1)
    {
      String param = this.m_currentAction.getParamAt(1);
      if ((param != null) && (param.equalsIgnoreCase("isRequired")))
      {
        isDefaultRequired = true;
      }

    }

    pcmLoadCheckinDefaultsEx(defaultType, isDefaultRequired, this.m_binder);
  }

  /**
   * Loads saved check-in defaults for Reservation or Irmt into the binder. A missing file is an
   * error only when required. Otherwise the security group and document type fall back to
   * environment settings, then to literals. Date, user and service values are set fresh each time,
   * and every value except idcToken is copied to the caller. Errors are swallowed unless defaults
   * are required.
   */
  public static void pcmLoadCheckinDefaultsEx(String defaultType, boolean isDefaultRequired, DataBinder binder)
    throws ServiceException
  {
    String msg = LocaleUtils.encodeMessage("csPcmNoSavedDefaultMetadata", null, defaultType);

    try
    {
      DataBinder tempBinder = new DataBinder();
      String filename = "";
      if (defaultType.equals("Reservation"))
      {
        filename = "PcmCheckinResDefaultMetadata.hda";
      }
      else if (defaultType.equals("Irmt"))
      {
        filename = "IrmtCheckinDefaultMetadata.hda";
      }

      String dir = PcmCommonHandler.getPcmConfigDir();
      boolean fileExist = ResourceUtils.serializeDataBinder(dir, filename, tempBinder, false, false);

      if ((!fileExist) && (isDefaultRequired))
      {
        throw new ServiceException(msg);
      }

      if (!fileExist)
      {
        if (defaultType.equals("Reservation"))
        {
          String securityGroup = SharedObjects.getEnvironmentValue("PCMReservationWorkflowSecurityGroup");
          if (securityGroup == null)
          {
            securityGroup = "Reservation";
          }
          tempBinder.putLocal("dSecurityGroup", securityGroup);
          String docType = SharedObjects.getEnvironmentValue("PCMReservationWorkflowDocType");
          if (docType == null)
          {
            docType = "REQUEST";
          }
          tempBinder.putLocal("dDocType", docType);
        }
        else if (defaultType.equals("Irmt"))
        {
          String securityGroup = SharedObjects.getEnvironmentValue("IrmtWorkflowSecurityGroup");
          if (securityGroup == null)
          {
            securityGroup = "OffSite";
          }
          tempBinder.putLocal("dSecurityGroup", securityGroup);
          String docType = SharedObjects.getEnvironmentValue("IrmtWorkflowDocType");
          if (docType == null)
          {
            docType = "OFFSITEREQUEST";
          }
          tempBinder.putLocal("dDocType", docType);
        }

      }

      tempBinder.putLocal("blDateFormat", binder.m_blDateFormat.toPattern());
      tempBinder.putLocal("IdcService", binder.get("IdcService"));
      tempBinder.putLocal("dUser", binder.get("dUser"));
      tempBinder.putLocal("xRecordFilingDate", LocaleUtils.formatODBC(new Date()));
      tempBinder.putLocal("dInDate", LocaleUtils.formatODBC(new Date()));
      tempBinder.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));
      String extSet = binder.getLocal("updatedDataSet");
      if (extSet != null)
      {
        tempBinder.putLocal("xExternalDataSet", extSet);
      }
      // Loaded values overwrite the caller's locals of the same name. Only idcToken is kept from
      // the caller.
      for (Enumeration e = tempBinder.getLocalData().propertyNames(); e.hasMoreElements(); )
      {
        String property = (String)e.nextElement();
        String value = tempBinder.getLocal(property);

        if (!"idcToken".equals(property))
        {
          binder.putLocal(property, value);
        }
      }
    }
    catch (Exception e)
    {
      if (isDefaultRequired)
        throw new ServiceException(msg);
    }
  }

  /**
   * Saves the request's document metadata as the check-in defaults for Reservation or Irmt. dUser
   * is removed and IdcService set to CHECKIN_NEW before saving, and dates are converted to ODBC
   * form. The setup-status flag for that type is turned on when its file exists. The folder lock
   * is released in finally, and the original local data is restored afterwards.
   */
  public void pcmSaveCheckinDefaults()
    throws ServiceException, DataException
  {
    String defaultType = this.m_currentAction.getParamAt(0);
    Properties savedLocalData = (Properties)this.m_binder.getLocalData().clone();
    this.m_binder.putLocal("IdcService", "CHECKIN_NEW");
    this.m_binder.removeLocal("dUser");

    DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
    RmaCommonHandler.loadDataFieldsEx(drset, this.m_binder);
    NorraNoHandler.convertDateFieldsInBinderToODBCFormatEx(this.m_service, this.m_binder);

    String filename = "";
    if (defaultType.equals("Reservation"))
    {
      filename = "PcmCheckinResDefaultMetadata.hda";
    }
    else if (defaultType.equals("Irmt"))
    {
      filename = "IrmtCheckinDefaultMetadata.hda";
    }

    String dir = PcmCommonHandler.getPcmConfigDir();
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 1, true);
    try
    {
      ResourceUtils.serializeDataBinder(dir, filename, this.m_binder, true, false);

      String rmaConfigDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";

      DataBinder setupStatusBinder = new DataBinder();
      boolean setupStatusFile = ResourceUtils.serializeDataBinder(rmaConfigDir, "RmaInitialSetupStatus.hda", setupStatusBinder, false, false);

      if (setupStatusFile)
      {
        if (defaultType.equals("Reservation"))
        {
          setupStatusBinder.putLocal("MetaDefaults_RequestCheckinMeta", "on");
        }
        else {
          setupStatusBinder.putLocal("MetaDefaults_IrmtCheckinMeta", "on");
        }
        ResourceUtils.serializeDataBinder(rmaConfigDir, "RmaInitialSetupStatus.hda", setupStatusBinder, true, false);
      }
    }
    finally
    {
      FileUtils.releaseDirectory(dir);
    }
    this.m_binder.setLocalData(savedLocalData);
  }

  /**
   * Writes the result set named by parameter 0 to storage_image_list.hda and loads it into the
   * shared environment using the metadata table named by parameter 1.
   */
  public void saveStorageImageList()
    throws DataException, ServiceException
  {
    String strResultSet = this.m_currentAction.getParamAt(0);
    String strMetaResultSet = this.m_currentAction.getParamAt(1);
    String dir = "evvotia/config";
    DataResultSet drset = (DataResultSet)this.m_binder.getResultSet(strResultSet);
    DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
    NorraNoTables.writeTable(drset, "storage_image_list.hda", strResultSet, dir, this.m_service);

    NorraNoTables.loadToSharedObjectsEnvironment(drset, metaResultSet);
  }

  /**
   * Reads XuiStorageBrowseView from the user's pne_portal profile and returns "" on any failure.
   */
  protected String getXuiStorageBrowseView()
    throws ServiceException
  {
    String view = "";
    try
    {
      UserProfileManager manager = new UserProfileManager(this.m_service.getUserData(), null, null);

      manager.init();
      UserProfileEditor upEditor = manager.getProfileEditor();
      TopicInfo topicInfo = upEditor.loadTopicInfo("pne_portal");
      view = topicInfo.m_data.get("XuiStorageBrowseView");
    }
    catch (Exception e)
    {
    }

    return view;
  }

  /**
   * Reads <fileNameBase>.hda from subDir, taken relative to the application data folder unless
   * absolutePath is set. A missing file gives an empty binder rather than an error.
   */
  public static DataBinder loadPcmData(String subDir, String fileNameBase, boolean absolutePath)
    throws ServiceException
  {
    String fileName = fileNameBase + ".hda";
    String pcmDataDir = subDir;
    if (!absolutePath)
    {
      String dataDir = DirectoryLocator.getAppDataDirectory();
      pcmDataDir = dataDir + subDir;
    }

    String extFilePath = pcmDataDir + "/" + fileName;
    extFilePath = FileUtils.fileSlashes(extFilePath);

    if (FileUtils.checkFile(extFilePath, true, false) != 0)
    {
      return new DataBinder();
    }
    return ResourceUtils.readDataBinder(pcmDataDir, fileName);
  }

  /**
   * Writes the binder to <fileNameBase>.hda using the same folder rules as loadPcmData.
   */
  public static void savePcmData(DataBinder db, String subDir, String fileNameBase, boolean absolutePath)
    throws ServiceException
  {
    String fileName = fileNameBase + ".hda";
    String pcmDataDir = subDir;
    if (!absolutePath)
    {
      String dataDir = DirectoryLocator.getAppDataDirectory();
      pcmDataDir = dataDir + subDir;
    }
    pcmDataDir = FileUtils.fileSlashes(pcmDataDir);
    ResourceUtils.serializeDataBinder(pcmDataDir, fileName, db, true, false);
  }

  /**
   * With more than three action parameters, only the given location and container fields are
   * processed. Otherwise both actual and permanent columns are added.
   */
  public void setLocationDisplayResultSetValues()
    throws DataException, ServiceException
  {
    String resultSetName = this.m_currentAction.getParamAt(0);
    if (this.m_currentAction.getNumParams() > 3)
    {
      String locationField = this.m_currentAction.getParamAt(1);
      String containerField = this.m_currentAction.getParamAt(2);
      setLocationDisplayResultSetValues(resultSetName, locationField, containerField);
    }
    else
    {
      setLocationDisplayResultSetValues(resultSetName, "dActualLocation", "dActualContainer");

      setLocationDisplayResultSetValues(resultSetName, "dPermLocation", "dPermContainer");
    }
  }

  /**
   * Appends <field>_Barcode and <field>_Path columns and fills them row by row from the binder
   * values that setPhysicalLocationDisplay writes. Example: a set with 10 columns gets barcode at
   * index 10 and path at 11. The permanent lookup runs second, so its values win whenever it finds
   * a barcode.
   */
  public void setLocationDisplayResultSetValues(String resultSetName, String locationField, String containerField)
    throws DataException, ServiceException
  {
    DataResultSet drset = (DataResultSet)this.m_binder.getResultSet(resultSetName);

    int fieldIndex = 0;
    Vector finfo = new Vector();

    FieldInfo fi = new FieldInfo();
    fi.m_name = (locationField + "_Barcode");
    fi.m_type = 6;
    fi.m_index = drset.getNumFields();
    finfo.add(fi);

    fi = new FieldInfo();
    fi.m_name = (locationField + "_Path");
    fi.m_type = 6;
    fi.m_index = (drset.getNumFields() + 1);
    finfo.add(fi);

    drset.appendFields(finfo);
    fieldIndex = fi.m_index - 1;

    drset.first();
    while (drset.isRowPresent())
    {
      this.m_binder.putLocal(locationField + "_Barcode", "");
      this.m_binder.putLocal(locationField + "_Path", "");
      setPhysicalLocationDisplay(locationField, containerField, false, this.m_binder, this.m_workspace, this.m_service);

      setPhysicalLocationDisplay(locationField, containerField, true, this.m_binder, this.m_workspace, this.m_service);

      String barcodeKey = this.m_binder.get(locationField + "_Barcode");
      String pathKey = this.m_binder.get(locationField + "_Path");

      drset.setCurrentValue(fieldIndex, barcodeKey);
      drset.setCurrentValue(fieldIndex + 1, pathKey);

      drset.next();
    }
    this.m_binder.addResultSet(resultSetName, drset);
  }

  /**
   * Creates or deletes the number counter named "<dObjectTypeID>ID", for example "BoxID" for type
   * Box. A blank parameter does nothing.
   */
  public void updateObjectTypeCounters()
    throws DataException
  {
    String updateType = this.m_currentAction.getParamAt(0);
    if ((updateType == null) || (updateType.length() == 0))
    {
      return;
    }

    Workspace ws = this.m_service.getWorkspace();
    String objectType = this.m_binder.get("dObjectTypeID");
    String query = "";
    if (updateType.equals("create"))
    {
      query = "IobjectNumberCounter";
    }
    else if (updateType.equals("delete"))
    {
      query = "DobjectNumberCounter";
    }
    this.m_binder.putLocal("dCounterName", objectType + "ID");

    ws.execute(query, this.m_binder);
  }

  /**
   * Record screening is treated as an advanced search, with the field list read from the result
   * set named by parameter 0. Actual and permanent locations are rewritten in turn.
   */
  public void fixUpQueryPhysicalLocationValues()
    throws DataException, ServiceException
  {
    String resultSetName = "";
    boolean isQuickSearch = StringUtils.convertToBool(this.m_binder.getAllowMissing("QuickSearch"), false);

    boolean isAdvancedSearch = StringUtils.convertToBool(this.m_binder.getAllowMissing("AdvSearch"), false);

    boolean isRecordScreening = StringUtils.convertToBool(this.m_binder.getAllowMissing("isRecordScreening"), false);

    if ((isAdvancedSearch) || (isRecordScreening))
    {
      resultSetName = this.m_currentAction.getParamAt(0);
      isAdvancedSearch = true;
    }

    fixUpQueryLocationValuesEx("Actual", isAdvancedSearch, isQuickSearch, resultSetName);

    fixUpQueryLocationValuesEx("Perm", isAdvancedSearch, isQuickSearch, resultSetName);
  }

  /**
   * Quick search: when QueryText lacks the location or the container field and a location barcode
   * is given, the barcode is resolved and a "%F = %V" term (or locationBarcodeOp) is ANDed on. It
   * targets the container when the barcode resolves to one, otherwise the location, with -2 when
   * unresolved. Example: resolving to location 12 with container -1 adds "dActualLocation = 12".
   * Advanced search: the row for the location field is rewritten the same way.
   */
  public void fixUpQueryLocationValuesEx(String locationType, boolean isAdvancedSearch, boolean isQuickSearch, String resultSetName)
    throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();

    String barcodeField = "d" + locationType + "Location_Barcode";
    String locationField = "d" + locationType + "Location";

    String containerField = "d" + locationType + "Container";

    if (isQuickSearch)
    {
      String queryText = this.m_binder.get("QueryText");
      String locationBarcode = this.m_binder.getAllowMissing(barcodeField);

      String queryString = this.m_binder.getAllowMissing("locationBarcodeOp");
      if ((queryString == null) || (queryString.length() == 0))
      {
        queryString = "%F = %V";
      }
      if (((queryText.indexOf(locationField) < 0) || (queryText.indexOf(containerField) < 0)) && (locationBarcode != null) && (locationBarcode.length() > 0))
      {
        String[] locValues = PcmLocationUtils.getLocationFromBarcode(locationBarcode, false, ws, this.m_binder);

        if ((locValues != null) && (locValues[1].length() > 0) && (!locValues[1].equals("-1")))
        {
          queryString = queryString.replace("%F", containerField);

          queryString = queryString.replace("%V", locValues[1]);
        }
        else if ((locValues != null) && (locValues[0].length() > 0))
        {
          queryString = queryString.replace("%F", locationField);

          queryString = queryString.replace("%V", locValues[0]);
        }
        else
        {
          queryString = queryString.replace("%F", locationField);

          queryString = queryString.replace("%V", "-2");
        }

        if (queryString.length() > 0)
        {
          if (queryText.length() > 0)
          {
            queryText = queryText + " AND " + queryString;
          }
          else
          {
            queryText = queryString;
          }
          this.m_binder.putLocal("QueryText", queryText);
        }
      }

    }
    else if (isAdvancedSearch)
    {
      boolean isPerm = locationType.equalsIgnoreCase("Perm");

      DataResultSet drset = (DataResultSet)this.m_binder.getResultSet(resultSetName);
      if (drset == null)
      {
        return;
      }

      FieldInfo fi = new FieldInfo();
      drset.getFieldInfo("field", fi);
      int fieldNameIndex = fi.m_index;

      drset.getFieldInfo("value", fi);
      int fieldValueIndex = fi.m_index;

      // findRow leaves the matched row current, so the setCurrentValue calls below edit that row.
      Vector row = drset.findRow(fieldNameIndex, locationField);
      if (row != null)
      {
        String locationValue = (String)row.elementAt(fieldValueIndex);

        String[] locValues = PcmLocationUtils.getLocationFromBarcode(locationValue, isPerm, ws, this.m_binder);

        if (locValues != null)
        {
          locationValue = locValues[0];
          if ((locValues[1].length() > 0) && (!locValues[1].equals("-1")))
          {
            locationValue = locValues[1];
            locationField = containerField;
          }
        }

        drset.setCurrentValue(fieldValueIndex, locationValue);
        drset.setCurrentValue(fieldNameIndex, locationField);

        this.m_binder.addResultSet(resultSetName, drset);
      }
    }
  }

  public void updateExtItemsChildCounts()
    throws DataException
  {
    String locType = this.m_currentAction.getParamAt(0);

    updateExtItemsChildCounts(locType);
  }

  /**
   * Recomputes the child count of every distinct container for locType, where query names embed
   * the type. Example: "Actual" uses PhysicalQextItemsUniqueActualContainers and
   * PhysicalUextItemsActualLocationChildCount. Blank and -1 containers are skipped.
   */
  public void updateExtItemsChildCounts(String locType)
    throws DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    String updateQuery = "PhysicalUextItems" + locType + "LocationChildCount";

    String selectQuery = "PhysicalQextItemsUnique" + locType + "Containers";

    ResultSet rset = ws.createResultSet(selectQuery, this.m_binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    drset.first();
    while (drset.isRowPresent())
    {
      String container = ResultSetUtils.getValue(drset, "d" + locType + "Container");

      if ((container.length() > 0) && (!container.equals("-1")))
      {
        queryProps.put("dLocation", container);
        ws.execute(updateQuery, args);
      }

      drset.next();
    }
  }

  /**
   * Marks waiting requests unavailable, then rechecks each non-completed request item for
   * completion in its own binder that carries the request ID and the caller's dID.
   */
  public static void cleanUpReservations(DataBinder dataBinder, Service s)
    throws DataException, ServiceException
  {
    Workspace ws = s.getWorkspace();

    String resUpdate = "UrequestWaitingUnavailable";

    ws.execute(resUpdate, dataBinder);

    ResultSet rset = ws.createResultSet("QallNonCompletedExtRequestItems", dataBinder);

    rset.first();
    while (rset.isRowPresent())
    {
      DataBinder tempBinder = new DataBinder();
      tempBinder.putLocal("dRequestID", ResultSetUtils.getValue(rset, "dRequestID"));

      tempBinder.putLocal("dID", dataBinder.get("dID"));
      PcmReservationHandler.checkReservationComplete(tempBinder, s);

      rset.next();
    }
  }

  /**
   * Moves a location under newParentID. It cannot be its own parent or its current parent, the
   * moved location cannot be root or other, and the new parent cannot be other. The child's
   * storage type must also rank after the parent's. Example: Box order 3 under Shelf order 2
   * passes, and Shelf under Box fails. Depths are then renumbered from the parent's depth + 1,
   * with 0 when the parent has no depth.
   */
  public void moveStorage()
    throws ServiceException, DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String dObjectID = this.m_binder.get("dObjectID");
    String parentObjectID = this.m_binder.get("newParentID");

    DataResultSet storageItem = PcmProcessingUtils.getCachedQuery(dObjectID, m_storageQuery, ws, this.m_binder);

    DataResultSet storageParentItem = PcmProcessingUtils.getCachedQuery(parentObjectID, m_storageQuery, ws, this.m_binder);

    if (dObjectID.equals(parentObjectID))
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageS", this.m_service);
      throw new ServiceException(errorMsg);
    }

    if (parentObjectID.equals(ResultSetUtils.getValue(storageItem, "dParentID")))
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageExistingParent", this.m_service);
      throw new ServiceException(errorMsg);
    }

    boolean isOther = StringUtils.convertToBool(ResultSetUtils.getValue(storageItem, "dIsOther"), false);

    boolean isRoot = StringUtils.convertToBool(ResultSetUtils.getValue(storageItem, "dIsRoot"), false);

    if (isOther)
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageChildIsOther", this.m_service);
      throw new ServiceException(errorMsg);
    }

    if (isRoot)
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageChildIsRoot", this.m_service);
      throw new ServiceException(errorMsg);
    }

    isOther = StringUtils.convertToBool(ResultSetUtils.getValue(storageParentItem, "dIsOther"), false);

    if (isOther)
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageParentIsOther", this.m_service);
      throw new ServiceException(errorMsg);
    }

    String childStorageType = ResultSetUtils.getValue(storageItem, "dStorageType");

    String parentStorageType = ResultSetUtils.getValue(storageParentItem, "dStorageType");

    ResultSet rset = ws.createResultSet("QstorageTypes", this.m_binder);
    DataResultSet drsetStorageTypes = new DataResultSet();
    drsetStorageTypes.copy(rset);

    int childStorageOrder = getStorageTypeOrder(drsetStorageTypes, childStorageType);

    int parentStorageOrder = getStorageTypeOrder(drsetStorageTypes, parentStorageType);

    if (childStorageOrder <= parentStorageOrder)
    {
      String errorMsg = LocaleResources.getString("csPCMErrorMoveStorageOrderInvalid", null, childStorageType, parentStorageType);

      throw new ServiceException(errorMsg);
    }

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dObjectID", dObjectID);
    queryProps.put("dParentID", parentObjectID);
    ws.execute("UstorageParent", args);

    int parentDepth = NumberUtils.parseInteger(ResultSetUtils.getValue(storageParentItem, "dDepth"), 0);

    updateStorageDepth(dObjectID, Integer.toString(parentDepth + 1));
  }

  /**
   * After admin settings are saved, evicts the root child list. When PcmEnableIRMT has changed, it
   * adjusts the disposition actions and the setup-status alert and republishes the schema.
   * Enabling merges the IRMT actions and raises the alert if setup is incomplete. Disabling
   * removes wwIrmtTransfer and deletes the alert if setup is complete.
   */
  public void customPcmAdminConfigActions()
    throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();
    pcmRemoveCachedQueryEntryEx("0", m_childStorageQuery, this.m_binder, ws);

    ResultSet rset = this.m_binder.getResultSet("PCM_ENVIRONMENT_OLD");
    boolean oldIsIrmtEnabled = StringUtils.convertToBool(ResultSetUtils.getValue(rset, "PcmEnableIRMT"), false);

    boolean isIrmtEnabled = SharedObjects.getEnvValueAsBoolean("PcmEnableIRMT", false);

    if (oldIsIrmtEnabled != isIrmtEnabled)
    {
      if (isIrmtEnabled)
      {
        PcmCommonHandler.mergeResultSet("DispositionActionsList", "IRMT_DispositionActionsList", "dValue", false);

        // The setup-status file is read into the request binder, so its locals are snapshotted
        // here and restored after the alert work.
        Properties oldLocalData = (Properties)this.m_binder.getLocalData().clone();

        String filename = "RmaInitialSetupStatus.hda";
        String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";

        boolean fileExists = ResourceUtils.serializeDataBinder(catMetaDir, filename, this.m_binder, false, false);

        this.m_binder.putLocal("alertId", "RmaSetupStatus");
        if ((!fileExists) || (!RmaSetupChecklistHandler.checkSetupStepsCompleted(this.m_binder, null)))
        {
          this.m_binder.putLocal("alertId", "RmaSetupStatus");

          this.m_binder.putLocal("alertMsg", "wwRmaSetupStatusNotCompleteAlert");
          this.m_binder.putLocal("alertUrl", "?IdcService=RMA_SETUP_STATUS");

          DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
          String[] trigger1 = { "rmaRights", "admin.rm" };
          drset.addRowWithList(StringUtils.convertToList(trigger1));
          this.m_binder.addResultSet("AlertTriggers", drset);
          AlertUtils.setAlert(this.m_binder);
        }

        this.m_binder.setLocalData(oldLocalData);
      }
      else
      {
        DataResultSet dispActionDRS = SharedObjects.getTable("DispositionActionsList");
        int colIndex = dispActionDRS.getFieldInfoIndex("dValue");
        if (dispActionDRS.findRow(colIndex, "wwIrmtTransfer") != null)
        {
          dispActionDRS.deleteCurrentRow();
        }

        SharedObjects.putTable("DispositionActionsList", dispActionDRS);

        Properties oldLocalData = (Properties)this.m_binder.getLocalData().clone();
        String filename = "RmaInitialSetupStatus.hda";
        String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";

        boolean fileExists = ResourceUtils.serializeDataBinder(catMetaDir, filename, this.m_binder, false, false);
        this.m_binder.putLocal("alertId", "RmaSetupStatus");
        if ((fileExists) && (RmaSetupChecklistHandler.checkSetupStepsCompleted(this.m_binder, null)))
        {
          DataResultSet alertRset = AlertUtils.getAlertData(3);
          if ((alertRset != null) && (alertRset.getNumRows() > 0))
          {
            colIndex = alertRset.getFieldInfoIndex("alertId");
            if ((colIndex >= 0) && (alertRset.findRow(colIndex, "RmaSetupStatus") != null))
            {
              AlertUtils.deleteAlert(this.m_binder);
            }

          }

        }

        this.m_binder.setLocalData(oldLocalData);
      }

      this.m_service.executeService("FORCE_PUBLISH_SCHEMA");
    }
  }

  public void updatePcmSearchFieldListUserOptionList()
    throws ServiceException
  {
    NorraNoHandler.rmaSetUserOptionsList("PhysicalSearchFieldList", this.m_binder, this.m_service);
  }

  public void getPcmSearchFieldsMetaDefinitionOptionsList()
    throws ServiceException, DataException
  {
    int numParams = this.m_currentAction.getNumParams();
    if (numParams < 1)
    {
      String msg = "getRetStepsMetaDefinitionOptionsList(): must specify name of output resultset";

      throw new ServiceException(msg);
    }
    String outRsetName = this.m_currentAction.getParamAt(0);
    getPcmSearchFieldsMetaDefinitionOptionsList(outRsetName, this.m_binder);
  }

  /**
   * Lists ExtItemsMetaDefinition fields as search options, excluding date and int fields and
   * captions that are blank or 35 characters or longer. The list goes to the binder when one is
   * given and always to the shared table named outRsetName.
   */
  public static void getPcmSearchFieldsMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
    throws ServiceException, DataException
  {
    DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
    String[] keys = { "ExtItemsMetaDefinition" };
    for (int i = 0; i < keys.length; i++)
    {
      String dKey = keys[i];
      ResultSet tempRset = SharedObjects.getTable(dKey);
      if ((tempRset == null) || (tempRset.isEmpty()))
        continue;
      tempRset.first();
      while (tempRset.isRowPresent())
      {
        String dValue = ResultSetUtils.getValue(tempRset, "dName");
        String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
        String dType = ResultSetUtils.getValue(tempRset, "dType");

        if ((dValue != null) && (dType != null) && (!dType.equalsIgnoreCase("date")) && (!dType.equalsIgnoreCase("int")) && (dOption != null) && (dOption.trim().length() > 0) && (dOption.length() < 35))
        {
          Vector tempVector = new Vector();
          tempVector.addElement(dValue);
          tempVector.addElement(dOption);
          tempVector.addElement(dKey);
          outRset.addRow(tempVector);
        }

        tempRset.next();
      }

    }

    if (binder != null)
    {
      binder.addResultSet(outRsetName, outRset);
    }
    SharedObjects.putTable(outRsetName, outRset);
  }

  /**
   * On edit only, every child of the item in either container column must have an object type
   * listed in the item's holds list, matched case-insensitively. A blank item type, an unknown
   * type or the first child that does not fit raises an error.
   */
  public static void validateChildrenContainershipRules(DataBinder binder, Service service)
    throws DataException, ServiceException
  {
    String objListStr = null;
    boolean isEdit = service.isConditionVarTrue("IsEdit");
    if (isEdit)
    {
      String contObjectType = binder.get("dExtObjectType");
      if (contObjectType != null)
      {
        if (contObjectType.length() == 0)
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorBlankObjectTypeCanNotContainObject", null));
        }

        String contID = binder.get("dID");
        Workspace ws = service.getWorkspace();

        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        props.put("dObjectTypeID", contObjectType);

        ResultSet rset = ws.createResultSet("QobjectType", args);
        if ((rset != null) && (rset.isRowPresent()))
        {
          objListStr = ResultSetUtils.getValue(rset, "dExtObjectTypeHolds");
        }
        else
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorCanNotContainObject", null, contObjectType));
        }
        Vector objList = StringUtils.parseArrayEx(objListStr, ',', '^', true);

        props = new Properties();
        args = new PropParameters(props);
        props.put("dID", contID);

        ResultSet rsetChildren = ws.createResultSet("PhysicalQobjectChildrenForBothContainers", args);
        rsetChildren.first();
        while (rsetChildren.isRowPresent())
        {
          String extItemObjType = ResultSetUtils.getValue(rsetChildren, "dExtObjectType");
          boolean canHoldObj = false;
          for (int i = 0; i < objList.size(); i++)
          {
            String objStr = (String)objList.elementAt(i);
            if (objStr.equalsIgnoreCase(extItemObjType))
            {
              canHoldObj = true;
              break;
            }

          }

          if (!canHoldObj)
          {
            throw new ServiceException(LocaleUtils.encodeMessage("csPCMErrorCanNotContainObjectType", null, contObjectType, objListStr));
          }

          rsetChildren.next();
        }
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
