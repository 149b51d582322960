/*
 * Runs as a filter hook for several named events and picks its work from the "filterParameter"
 * string cached in the execution context. On check-in, update and deletion it keeps the custom
 * notification map (rows pairing a content ID with a script ID) in line with the item's own
 * scripts plus those inherited from its category or folders. On category and folder edits it
 * pushes the new inherited scripts down to the contained items, recursing through subfolders. On
 * check-in validation it requires a category or folder, and on export it adds disposition fields
 * to the export result set. Notification work happens only when RmaEnableCustomScriptEvaluation is
 * true.
 */
package prilevel;

import commonutils.cache.CacheHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Action;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import garroria.GarroRiaInstallFilter;

/**
 *  This class will house the functions that will be registered as
 *   GarroRia Filters for various DoD functionality.
 *
 */

public class PrileVelFilters implements FilterImplementor
{
  /**
   * Set only when the filter runs under a Service, from that service's handler list.
   * dodAddLifeCycleMetadata calls it for every exported row.
   */
  protected PrileVelHandler m_prileVelHandler = null;

  /**
   * doFilter
   *
   * @param ws instance to be used for executing services
   * @param binder instance that for the data
   * @param cxt context instance was created and filter should run within
   * @exception DataException in case of service call error
   * @exception ServiceException in case of service call error
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj != null && paramObj instanceof String)
    {
      param = (String)paramObj;
    }
    else
    {
      // Without a string parameter the filter does nothing and returns 0, the same value every
      // other path returns.
      return 0;
    }

    IdcExtendedLoader loader = null;
    Service s = null;
    // Start time for the timing trace, which the finally block closes even when a branch returns
    // early or throws.
    long lStartTime = System.currentTimeMillis();
    GarroRiaInstallFilter.startTrace(param, getClass(), "doFilter()");
    try
    {
      // A loader context supplies the workspace when none was passed in. A service context instead
      // gives access to the current action and to the PrileVelHandler.
      if(cxt instanceof IdcExtendedLoader)
      {
        loader = (IdcExtendedLoader)cxt;
        if (ws == null)
        {
          ws = loader.getLoaderWorkspace();
        }
      }
      else if(cxt instanceof Service)
      {
        s = (Service) cxt;
        loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader",
          "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");

        // get a handle to the handler instance
        m_prileVelHandler = (PrileVelHandler)s.getHandler("prilevel.PrileVelHandler");
      }

      /******** notification scripts *******/
      if(param.equals("postDocHistoryInfo"))
      {
        // Only a service carries the action that produced the history entry, so other contexts
        // stop here.
        if(s == null)
        {
          return 0;
        }
        Action currentAction = s.getCurrentAction();
        if(currentAction == null ||  currentAction.getNumParams() == 0)
        {
          return 0;
        }
        // The first action parameter names the user action, e.g. "Checkin" or "Delete Revision";
        // the comparisons below ignore case.
        String userAction = currentAction.getParamAt(0);
        if(userAction == null)
        {
          return 0;
        }
        // Deletion clears the item's map rows whatever the script setting is. The query takes the
        // dID from the request binder.
        if(userAction.equalsIgnoreCase("Delete Document") || userAction.equalsIgnoreCase("Delete Revision"))
        {
          /* Delete the custom scripts map if the item has been deleted. */
          ws.execute("DcustomNotificationMapID", binder);
        }
        else if(userAction.equalsIgnoreCase("Checkin") || userAction.equalsIgnoreCase("Update"))
        {
		  // Combines the item's own scripts with the inherited ones. Own "a,b" plus
		  // folder-inherited ",c" gives "a,b,,c", and the empty piece is dropped when the list is
		  // split later. With no own scripts the inherited string is used alone.
		  boolean isCustomScriptsEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
		  if(isCustomScriptsEnabled)
		  {
            String scriptList = binder.getLocal("xNotificationScripts");
            String derivedScripts = dodGetDerivedNotificationScripts(ws, binder);
            String dID = binder.getLocal("dID");
            if(scriptList != null && scriptList.length() != 0)
            {
              if(derivedScripts != null && derivedScripts.length() > 0)
              {
                scriptList = scriptList+","+derivedScripts;
              }
            }
            else
            {
              scriptList = derivedScripts;
            }
            // If the combined list is empty, the item's map rows are deleted instead of inserted.
            dodSetCustomNotificationMap(dID, scriptList, ws);
		  }
        }
      }
      /******** derived notification scripts *******/
      else if(param.equals("rmaEditCategory"))
      {
		  boolean isCustomScriptsEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
		  if(isCustomScriptsEnabled)
		  {
        // getAllowMissing lets a missing category ID be treated like an empty one, and the edit is
        // skipped.
        String categoryID = binder.getAllowMissing("dCategoryID");
        if(categoryID != null && categoryID.length() > 0)
        {
          String derivedScripts = binder.getAllowMissing("dNotificationScripts");
          // true also updates the folders tied to this category.
          dodUpdateContentCategoryCustomNotifications(categoryID, derivedScripts, true, ws);
        }
      }
      }
      else if(param.equals("rmaEditFolder"))
      {
		  boolean isCustomScriptsEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
		  if(isCustomScriptsEnabled)
		  {
        String folderID = binder.getAllowMissing("dFolderID");
        if(folderID != null && folderID.length() > 0)
        {
          // Folders keep inherited scripts in dDerivedNotifScripts, while categories use
          // dNotificationScripts. Passing true walks every subfolder below this one.
          String derivedScripts = binder.getAllowMissing("dDerivedNotifScripts");
          dodUpdateContentFolderCustomNotifications(folderID, derivedScripts, true, ws);
        }
      }
      }
      /******** make sure the folder or category is set *******/

      else if(param.equals("postValidateCheckinData"))
      {
        // getLocal is used, so only values set locally in the binder count.
        String categoryID = binder.getLocal("xCategoryID");
        String folderID = binder.getLocal("xFolderID");

		    String dodSkip = null;
        try {
          // A request value takes precedence. binder.get throws when the key is absent, and the
          // environment setting is used in that case.
          dodSkip = binder.get("dodSkipCatFolderRequirement");
        }
        catch(DataException de) {
          dodSkip = SharedObjects.getEnvironmentValue("dodSkipCatFolderRequirement");
        }
        boolean isExternalSourceItem = false;
        String source = binder.getAllowMissing("dSource");
        // items whose source is neither this server, "cs" nor "physical" come from an external source
        String idcSource = SharedObjects.getEnvironmentValue("IDC_Name");
        // The server name defaults to "cs" when it is unset.
        if (idcSource == null || idcSource.length() == 0) {
          idcSource = "cs";
        }
        // Example: with IDC_Name "serverA", a dSource of "serverB" marks the item external, while
        // "CS", "physical" or "ServerA" do not. An empty or missing dSource counts as local.
        if(source != null && source.length() != 0 && !source.equalsIgnoreCase("cs") && !source.equalsIgnoreCase("physical") && !source.equalsIgnoreCase(idcSource)) {
          isExternalSourceItem = true;
        }
        boolean dodSkipCatFolderRequirement = StringUtils.convertToBool(dodSkip, false);

        boolean isSystemContent = StringUtils.convertToBool(binder.getAllowMissing("isSystemContent"), false);
        // Read as a condition variable on the service, not from the binder.
        boolean isAllowEditFrozenItem = s.isConditionVarTrue("RmaAllowEditFrozenItem");

        // Any one of the four exemptions lets the check-in through without a category or folder.
        // Otherwise, if both are empty, the localized error is raised.
        if(!dodSkipCatFolderRequirement && !isSystemContent && !isExternalSourceItem && !isAllowEditFrozenItem)
        {
          if(    (categoryID == null || categoryID.length() == 0)
              && (folderID == null || folderID.length() == 0) )
          {
            throw new ServiceException(LocaleUtils.encodeMessage("wwDoDRequiesCategoryOrFolder", null));
          }
        }
      }

      /******** rma export filter *******/
      else if(param.equals("rmaExportFolders"))
      {
        // The export set is keyed by dFolderID for folders and by dID for records.
        dodAddLifeCycleMetadata(cxt, false);
      }
      else if(param.equals("rmaExportRecords"))
      {
        dodAddLifeCycleMetadata(cxt, true);
      }
      return 0;
    }

    finally
    {
    	GarroRiaInstallFilter.endTrace(param, getClass(), "doFilter()", lStartTime);
    }

  }

  /************* notification scripts ******/
  /*
   * The function takes the workspace and the binder of the content item as input. It runs the QcatMeta and QfolderMeta queries
   * in order to extract the inherited notification scripts. The notification scripts are then returned in a comma separated string.
   */
  private String dodGetDerivedNotificationScripts(Workspace ws, DataBinder binder)
  throws ServiceException, DataException
  {
    // Each pair holds a query name and the binder key used as its parameter. The pair goes to the
    // cached-query helper together with the ID to look up.
    String[] catMetaQuery = {"QcatMeta", "dCategoryID"};
    String[] folderMetaQuery = {"QfolderMeta", "dFolderID"};
    String scripts = "";
    String parentID = binder.getAllowMissing("xCategoryID");
    // A category, when set, is the only source and folders are ignored. Its scripts come back
    // without a leading comma, e.g. "c".
    if(parentID != null && parentID.length() > 0)
    {
      DataResultSet parentRset = CacheHandler.getCachedQuery(parentID, catMetaQuery, ws, binder);
      if(parentRset.first())
      {
        scripts = ResultSetUtils.getValue(parentRset, "dNotificationScripts");
      }
     }
    else
    {
      parentID = binder.getAllowMissing("xFolderID");
      if(parentID != null && parentID.length() > 0)
      {
        // xFolderID may list several folders. Each folder found adds a comma plus its derived
        // scripts, so folders "f1, f2" with scripts "x" and "y" give ",x,y". A folder with no row
        // adds nothing.
        String[] parentFolders = parentID.split(",");
        for(int i=0; i<parentFolders.length; i++)
        {
          String folderID = parentFolders[i].trim();
          if(folderID.length() > 0)
          {
            DataResultSet parentRset = CacheHandler.getCachedQuery(folderID, folderMetaQuery, ws, binder);
            if(parentRset.first())
            {
              scripts = scripts+","+ResultSetUtils.getValue(parentRset, "dDerivedNotifScripts");
            }
          }
        }
      }
    }
    // Stays the empty string when no category or folder row is found.
    return scripts;
  }

  /*
   * The function is called when creating/updating a content item. It adds the scriptID and the dID to the custom notification scripts
   * table. With no scripts, the item's entries are removed from that table.
   */
  private void dodSetCustomNotificationMap(String dID, String scriptList, Workspace ws)
  throws DataException, ServiceException
  {
    // A fresh binder holds only dID and the current dScriptID, so the map queries see none of the
    // request's values.
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", dID);
    if(scriptList != null && scriptList.length() > 0)
    {
      // NOTE: This is a comma separated string of notification scripts associated to this
      // item.
      ws.execute("DcustomNotificationMapID", binder);
      String[] scripts = scriptList.split(",");
      // Repeated entries are stored once because the existence query runs before each insert:
      // "a,b,a" stores a and b once each.
      for(int i=0; i<scripts.length; i++)
      {
        // Whitespace around entries is trimmed, and empty entries from doubled or leading commas
        // are skipped.
        String script = scripts[i].trim();
        if(script != null && script.length() > 0)
        {
          binder.putLocal("dScriptID", script);
          // A failure on one script is swallowed so the remaining scripts are still processed.
          try
          {
            // Inserts only when no row exists yet for this dID and script ID pair.
            ResultSet rset = ws.createResultSet("QcustomNotificationMaps", binder);
            if(rset.isEmpty())
            {
              ws.execute("IcustomNotificationMap", binder);
            }
          }
          catch(Exception e)
          {
            /* Just ignore if we encounter an error. */
          }
        }
      }
    }
    else
    {
      // With no scripts, every map row for the item is deleted.
      ws.execute("DcustomNotificationMapID", binder);
    }
  }

  /********** derived notification scripts *******/
  /*
   * The function is called when a folder is updated. It extracts the notification scripts & updates the files under the folder.
   * Also, it recursively navigates down the folder structure and updates the custom notification scripts for the subfolders and
   * the files under those subfolders.
   */
  private void dodUpdateContentFolderCustomNotifications(String folderID, String derivedScripts, boolean updateChildren, Workspace ws)
  throws DataException, ServiceException
  {
    /* Run the QFolderInRecordsFoldersMap query for all the files under the given folder.
    *  Then add the scripts to the custom notification scripts.
    */
    DataBinder db = new DataBinder();
    // The folder ID stays in this binder for the whole method, so the child-folder query later
    // reuses it.
    db.putLocal("dFolderID", folderID);
    DataResultSet drs = new DataResultSet();
    // Copying keeps the rows in memory while the loop issues further queries and writes on the
    // same workspace.
    drs.copy(ws.createResultSet("QFolderInRecordsFoldersMap", db));
    String dID;
    for(drs.first(); drs.isRowPresent(); drs.next())
    {
      dID = ResultSetUtils.getValue(drs, "dID");
      // dID goes into the same binder, so each records query sees both the folder ID and the
      // current dID.
      db.putLocal("dID", dID);
      ResultSet rset = ws.createResultSet("QrecordsNotificationScripts", db);
      if(rset.first())
      {
        // The item's own scripts are read from its row and combined as at check-in: own "a" and
        // derived "c" give "a,c".
        String scriptList = ResultSetUtils.getValue(rset, "xNotificationScripts");
        if(scriptList != null && scriptList.length() != 0)
        {
          if(derivedScripts != null && derivedScripts.length() > 0)
          {
            scriptList = scriptList+","+derivedScripts;
          }
        }
        else
        {
          scriptList = derivedScripts;
        }
        dodSetCustomNotificationMap(dID, scriptList, ws);
      }
    }

    /* Get all the sub folders for this folder and recursively call this function for each subfolder. */
    if(updateChildren)
    {
      drs = new DataResultSet();
      // Each child uses its own derived scripts, not the parent's. The recursion goes as deep as
      // the folder tree.
      drs.copy(ws.createResultSet("QchildFolders", db));
      String childID;
      String childScripts;
      for(drs.first(); drs.isRowPresent(); drs.next())
      {
        childID = ResultSetUtils.getValue(drs, "dFolderID");
        childScripts = ResultSetUtils.getValue(drs, "dDerivedNotifScripts");
        dodUpdateContentFolderCustomNotifications(childID, childScripts, true, ws);
      }
    }

  }

  /*
   * The function is called when a category is updated. It extracts the notification scripts & updates the files under the category.
   * Also, it extracts the folders under the category and updates the files under the child folders of that category.
   */
  private void dodUpdateContentCategoryCustomNotifications(String categoryID, String derivedScripts, boolean updateChildren, Workspace ws)
  throws DataException, ServiceException
  {
    /* Run the QrecordsInCategory query for all the files under the given category.
    *  Then add the scripts to the custom notification scripts.
    */

    DataBinder db = new DataBinder();
    db.putLocal("dCategoryID", categoryID);
    DataResultSet drs = new DataResultSet();
    String dID;
    // Unlike the folder path, each item's own scripts come straight from the category query row.
    drs.copy(ws.createResultSet("QrecordsInCategory", db));
    for(drs.first(); drs.isRowPresent(); drs.next())
    {
      dID = ResultSetUtils.getValue(drs, "dID");
      String scriptList = ResultSetUtils.getValue(drs, "xNotificationScripts");
      if(scriptList != null && scriptList.length() != 0)
      {
        if(derivedScripts != null && derivedScripts.length() > 0)
        {
          scriptList = scriptList+","+derivedScripts;
        }
      }
      else
      {
        scriptList = derivedScripts;
      }
      dodSetCustomNotificationMap(dID, scriptList, ws);
     }

    /* Get all the folders for this category and call the dodUpdateContentFolderCustomNotifications() for each subfolder. */
    if(updateChildren)
    {
      drs = new DataResultSet();
      // Folders in the category get their own derived scripts. false stops the walk at those
      // folders, so their subfolders are not visited.
      drs.copy(ws.createResultSet("QfoldersNotifInDerivedCategory", db));
      String childID;
      String childScripts;
      for(drs.first(); drs.isRowPresent(); drs.next())
      {
        childID = ResultSetUtils.getValue(drs, "dFolderID");
        childScripts = ResultSetUtils.getValue(drs, "dDerivedNotifScripts");
        dodUpdateContentFolderCustomNotifications(childID, childScripts, false, ws);
      }
    }

  }
  /************* End of notification scripts part ***********/

  /*******************************************************
   * Appends the life cycle metadata fields to the cached "UpdateSet" result set and fills in the
   * disposition values for each row. The MutableResultSet class provides the functionality to
   * modify the result set during runtime.
   *******************************************************/
  private void dodAddLifeCycleMetadata(ExecutionContext cxt, boolean isRecord) throws DataException, ServiceException
  {

    // Append the life cycle specific metadata fields
    // Will have to get the names and values related to the information needed
    HashMap<String, String> lcMap = new HashMap<String, String>();

    // The export code must have cached a mutable result set under "UpdateSet" before this filter
    // runs.
    MutableResultSet updateSet = (MutableResultSet)cxt.getCachedObject("UpdateSet");

    // Definitions come from the shared LifeCycleDefinition table. Without that table, only an
    // error is reported and the export set is left unchanged.
    DataResultSet lcd = SharedObjects.getTable("LifeCycleDefinition");
    if(lcd != null)
    {
    Vector<FieldInfo> extraFieldList = new Vector<FieldInfo>();
    for(lcd.first(); lcd.isRowPresent(); lcd.next())
    {
      String dName = lcd.getStringValueByName("dName");
      String dCaption = lcd.getStringValueByName("dCaption");
      String dType = lcd.getStringValueByName("dType");
      // Captions map to internal field names, so the four disposition columns can be found below
      // by fixed caption.
      lcMap.put(dCaption, dName);
      FieldInfo fi = new FieldInfo();
      fi.m_name = dName;
      // Text and Date definitions map to FieldInfo type codes 6 and 5. Any other type keeps the
      // FieldInfo default.
      if(dType.equals("Text"))
      {
        fi.m_type = 6;
      }
      else if(dType.equals("Date"))
      {
        fi.m_type = 5;
      }
      extraFieldList.add(fi);
    }

    // The columns are appended before their indexes are looked up, because getIndexMustExist
    // requires the field to be present.
    updateSet.appendFields(extraFieldList);

    String fieldName = isRecord ? "dID" : "dFolderID";
    int idIndex = ResultSetUtils.getIndexMustExist(updateSet, fieldName);
    // All four captions must appear in the definition table for these lookups to succeed.
    int ldadIndex = ResultSetUtils.getIndexMustExist(updateSet, lcMap.get("Last Disposition Action Date"));
    int fdadIndex = ResultSetUtils.getIndexMustExist(updateSet, lcMap.get("Final Disposition Action Date"));
    int ldaIndex = ResultSetUtils.getIndexMustExist(updateSet, lcMap.get("Last Disposition Action"));
    int fdaIndex = ResultSetUtils.getIndexMustExist(updateSet, lcMap.get("Final Disposition Action"));

    for(updateSet.first(); updateSet.isRowPresent(); updateSet.next())
    {
      String id = updateSet.getStringValue(idIndex);
      // For each row the handler computes, from the row's ID, the last and final disposition dates
      // and the localized action names. The four values are then written into the current row.
      Hashtable dispActionValues = m_prileVelHandler.computeDispLifeCycleValues(id, isRecord);
      String ldad = (String)dispActionValues.get("m_lastDispActionRanDate");
      updateSet.setCurrentValue(ldadIndex, ldad);
      String fdad = (String)dispActionValues.get("m_finalDispActionToRunDate");
      updateSet.setCurrentValue(fdadIndex, fdad);
      String lda = (String)dispActionValues.get("m_lastDispActionRanLocalized");
      updateSet.setCurrentValue(ldaIndex, lda);
      String fda = (String)dispActionValues.get("m_finalDispActionToRunLocalized");
      updateSet.setCurrentValue(fdaIndex, fda);
    }

    }
    else
    {
      IdcMessage msg = new IdcMessage("csRmaLifeCycleAuxMissing");
      Report.error("prilevel", null, msg);
    }
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
  
  

}
