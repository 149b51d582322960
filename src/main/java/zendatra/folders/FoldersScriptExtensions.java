/*
 * Registers a set of folder-related script functions and evaluates them when a page or service
 * script calls one. The constructor pairs each function name with a definition row.
 * evaluateFunction reads that row back from the ScriptInfo entry, converts up to two arguments,
 * dispatches on the row's index, and writes the result into the last argument slot. Most functions
 * act only when the execution context is a Service, because they reach the folders framework or
 * the workspace through it. getCollectionPathFromID runs a nested collection service and caches
 * both its answer and shared collection type entries on the context.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.PathUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

import java.util.Vector;

public class FoldersScriptExtensions extends ScriptExtensionsAdaptor
{
  public FoldersScriptExtensions()
  {
    // The first column of each definition row below is the case number that evaluateFunction
    // switches on, so adding a function needs a name here, a row in the definition table and a
    // matching case.
    String[] functionTable = { "rsMakeFromPath", "fldGetPathFromFolderId", "fldDoesFolderIdExist", "fldGetFolderPathFromxParentFolders", "fldGetxParentFolders", "fldGetFileListingMarkup", "fldGetFolderListingMarkup", "fldPinToStart", "getCollectionPathFromID", "fldGetUsersPersonalFolderName", "fldGetFolderNameByID", "fldIsBuiltInFolder", "fldGetParentGUIDFromDocName", "fldCanUpdateFolderReadOnly" };
    // Each entry: function index, minimum argument count, first argument type, second argument type, return type
    int[][] functionDefinitionTable = { { 0, 2, 0, 0, 0 }, { 1, 1, 0, -1, 0 }, { 2, 1, 0, -1, 1 }, { 3, 1, 0, -1, 0 }, { 4, 1, 0, -1, 0 }, { 5, 2, 0, 0, 0 }, { 6, 1, 0, -1, 0 }, { 7, 1, 0, -1, 0 }, { 8, 1, 1, -1, 0 }, { 9, 1, 0, -1, 0 }, { 10, 1, 0, -1, 0 }, { 11, 1, 0, 0, 1 }, { 12, 1, 0, -1, 0 },{13,2,0,0,0} };

    // Only functions are registered here; no script variables are defined.
    this.m_variableTable = new String[0];
    this.m_variableDefinitionTable = new int[0][];
    this.m_functionTable = functionTable;
    this.m_functionDefinitionTable = functionDefinitionTable;
  }

  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException
  {
    // m_entry holds the definition row that was registered for the called function name.
    int[] config = (int[])info.m_entry;
    String function = info.m_key;

    DataBinder binder = ScriptExtensionUtils.getBinder(context);
    PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);

    // Returning false tells the caller that this extension did not handle the call: it has no
    // definition row, or the context lacks a binder or page merger.
    if ((config == null) || (binder == null) || (pageMerger == null)) {
      return false;
    }

    // The last element of args is reserved for the return value. For example,
    // fldGetPathFromFolderId("abc") arrives with args.length 2, which gives nargs 1, and its
    // result is written to args[1].
    int nargs = args.length - 1;
    int minParams = config[1];
    // Only a shortfall is rejected; extra arguments beyond the first two are never read.
    if ((minParams >= 0) && (nargs < minParams)) {
      String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + minParams);

      throw new IllegalArgumentException(errMsg);
    }

    String sArg1 = null;
    String sArg2 = null;
    long lArg1 = 0L;

    if (nargs > 0)
    {
      // Type code 0 reads the argument as a display string and 1 as a long, which only
      // getCollectionPathFromID uses. Code -1 leaves sArg1 null and lArg1 at 0.
      if (config[2] == 0)
      {
        sArg1 = ScriptUtils.getDisplayString(args[0], context);
      }
      else if (config[2] == 1)
      {
        lArg1 = ScriptUtils.getLongVal(args[0], context);
      }
    }

    if (nargs > 1)
    {
      // Only a string second argument is converted; otherwise sArg2 stays null.
      if (config[3] == 0) {
        sArg2 = ScriptUtils.getDisplayString(args[1], context);
      }

    }

    // These defaults reach computeReturnObject whenever a case sets nothing, for example when the
    // context is not a Service.
    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0D;
    Object oResult = null;
    switch (config[0])
    {
    case 0:
    {
      // rsMakeFromPath
      checkNonEmpty(sArg1);
      checkNonEmpty(sArg2);

      // Each path element becomes one row of a single-column "row" result set, stored in the
      // binder under the name given as the first argument.
      String[] pathArray = PathUtils.makeStringArrayFromPath(sArg2);
      String[] cols = { "row" };
      DataResultSet drset = new DataResultSet(cols);

      for (int i = 0; i < pathArray.length; i++)
      {
        Vector row = new Vector();
        row.addElement(pathArray[i]);
        drset.addRow(row);
      }

      binder.addResultSet(sArg1, drset);
      break;
    }
    case 1:
      // fldGetPathFromFolderId
      if ((context instanceof Service))
      {
        Service service = (Service)context;
        String folderGUID = sArg1;
        if ((folderGUID != null) && (folderGUID.length() > 0))
        {
          try
          {
            oResult = FoldersUtils.getPathFromFolderId(folderGUID, service);
          }
          catch (DataException e) {
            throw new ServiceException(e);
          }
        }
      }
      break;
    case 2:
      // fldDoesFolderIdExist
      if ((context instanceof Service))
      {
        Service service = (Service)context;
        String folderGUID = sArg1;
        if ((folderGUID != null) && (folderGUID.length() > 0))
        {
          try
          {
            BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

            // Folders are looked up by an identifier string of the form fFolderGUID:<guid>.
            String identifier = "fFolderGUID:" + folderGUID;
            FolderItem folder = baseFolders.retrieveItemFromIdentifier(identifier, 0);

            // The answer is the m_doesExist flag of whatever item the framework returns for the
            // identifier; no item is no folder.
            bResult = folder != null && folder.m_doesExist;
          }
          catch (DataException e) {
            throw new ServiceException(e);
          }
        }
        else {
          bResult = false;
        }
      }
      break;
    case 3:
      // fldGetFolderPathFromxParentFolders
      if ((context instanceof Service))
      {
        Service service = (Service)context;
        try
        {
          String xParentFolders = sArg1;
          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

          // The xParentFolders value is passed through unchanged, and the framework resolves it to
          // a path.
          oResult = FoldersUtils.getPathFromxParentFolders(xParentFolders, framework);
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 4:
      // fldGetxParentFolders
      if ((context instanceof Service))
      {
        Service service = (Service)context;
        try
        {
          String folderGUID = sArg1;
          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

          String identifier = "fFolderGUID:" + folderGUID;
          FolderItem item = FolderItemFactoryUtils.retrieveItemFromIdentifier(framework, identifier, 0);

          oResult = item.getxParentFolders();
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 5:
      // fldGetFileListingMarkup
      if ((context instanceof Service))
      {
        try
        {
          String fFileGUID = sArg1;
          String fFolderGUID = sArg2;

          // These locals drive constructFileListingMarkup, and they remain in the binder after the
          // call; menuCounter reuses the file GUID.
          binder.putLocal("isFileListingAsJson", "1");
          binder.putLocal("fFileGUID", fFileGUID);
          binder.putLocal("fFolderGUID", fFolderGUID);
          binder.putLocal("menuCounter", fFileGUID);
          binder.putLocal("constructListingMarkup", "1");

          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)context);
          framework.constructFileListingMarkup();

          // The markup is not returned by the framework call but is read back from the
          // FileListingAsJson local.
          oResult = binder.getLocal("FileListingAsJson");
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 6:
      // fldGetFolderListingMarkup
      if ((context instanceof Service))
      {
        try
        {
          String fFolderGUID = sArg1;

          binder.putLocal("isFolderListingAsJson", "1");
          binder.putLocal("fFolderGUID", fFolderGUID);
          binder.putLocal("menuCounter", fFolderGUID);

          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)context);
          framework.constructFolderListingMarkup();

          // As with file listings, the JSON comes back through a binder local, here
          // FolderListingAsJson.
          oResult = binder.getLocal("FolderListingAsJson");
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 7:
      // fldPinToStart
      if ((context instanceof Service))
      {
        try
        {
          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)context);

          String itemType = sArg1;
          // Any item type other than "Folder", in any case, is handled as files.
          if (itemType.equalsIgnoreCase("Folder"))
          {
            DataResultSet foldersResultSet = (DataResultSet)binder.getResultSet("ChildFolders");
            // Pinning runs only when the result set exists and has more than one row; 1 and 2
            // select folders or files in the pinToStart call.
            if ((foldersResultSet != null) && (foldersResultSet.getNumRows() > 1)) {
              FolderItemFactoryUtils.pinToStart(framework, foldersResultSet, 1);
            }
          } else {
            DataResultSet filesResultSet = (DataResultSet)binder.getResultSet("ChildFiles");
            if ((filesResultSet != null) && (filesResultSet.getNumRows() > 1))
              FolderItemFactoryUtils.pinToStart(framework, filesResultSet, 2);
          }
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 8:
    {
      // getCollectionPathFromID
      String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
      Service service = ScriptExtensionUtils.getService(context, msg);

      // The caller's cached user data is handed to the nested service, so its security check runs
      // as the calling user.
      UserData userData = (UserData)context.getCachedObject("UserData");

      // An ID of 0 returns an empty string at once, with no cache lookup and no service call.
      if (lArg1 == 0L)
      {
        oResult = "";
        break;
      }

      // The cache is per context. ID 42, for instance, uses the key "getCollectionPathFromID_42",
      // so repeated calls within one request skip the nested service.
      String cacheKey = "getCollectionPathFromID_" + String.valueOf(lArg1);
      oResult = context.getCachedObject(cacheKey);
      if (oResult != null)
        break;
      // A separate binder keeps the nested service's locals out of the page binder;
      // dCollectionPath is read from it afterwards.
      DataBinder db = new DataBinder();
      db.putLocal("dCollectionID", String.valueOf(lArg1));
      db.putLocal("hasCollectionID", "true");
      db.putLocal("mustExist", "false");
      try
      {
        ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");

        Service colService = ServiceManager.createService(serviceData.m_classID, service.getWorkspace(), null, db, serviceData);

        // Collection type entries are copied into the nested service before it runs and copied
        // back afterwards, so entries cached on either side are shared.
        updatePathFromIDCache(context, colService);
        colService.setClientDateFormat(service.getClientDateFormat());
        colService.setSendFlags(true, true);
        // The steps run in order: delegated objects, user data, security check, then pre, main and
        // post actions. The path is read only after postActions completes.
        colService.initDelegatedObjects();
        colService.setUserData(userData);
        colService.globalSecurityCheck();
        colService.preActions();
        colService.doActions();
        colService.postActions();
        oResult = db.getLocal("dCollectionPath");
        updatePathFromIDCache(colService, context);
        context.setCachedObject(cacheKey, oResult);
      }
      catch (Exception e)
      {
        // A ServiceException with error code -16 and a StatusReason is logged as a one-line
        // message; anything else prints a stack trace. Either way the result is an empty string
        // and nothing is cached, so a later call retries.
        if (((e instanceof ServiceException)) && (((ServiceException)e).m_errorCode == -16) && (db.getLocal("StatusReason") != null))
        {
          System.err.println("FAILED to evaluate idoc function getCollectionPathFromID(" + lArg1 + ")  because " + db.getLocal("StatusReason"));
        }
        else
        {
          e.printStackTrace();
        }
        oResult = "";
      }
      break;
    }
    case 9:
      // fldGetUsersPersonalFolderName
      if ((context instanceof Service))
      {
        try
        {
          Service service = (Service)context;

          String userName = sArg1;
          BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
          // doMarkFavorites is removed around the personal folder lookup and then put back. It is
          // restored to its previous value, or left unset if it was absent.
          String markFavorites = framework.m_binder.getLocal("doMarkFavorites");
          framework.m_binder.removeLocal("doMarkFavorites");
          String folderName = null;
          try
          {
            FolderItem item = FoldersUtils.getUsersPersonalFolder(framework, userName);
            if (item != null) {
              folderName = item.get("fFolderName");
            }
            else {
              // When no folder item is found, the name is computed from the framework workspace, the
              // script binder and the service instead.
              folderName = FoldersUtils.determineUsersPersonalFolderName(framework.m_ws, binder, service);
            }
          }
          finally
          {
            if (markFavorites != null) {
              framework.m_binder.putLocal("doMarkFavorites", markFavorites);
            }
          }

          oResult = folderName;
        }
        catch (DataException e) {
          throw new ServiceException(e);
        }
      }
      break;
    case 10:
      // fldGetFolderNameByID
      if ((context instanceof Service))
      {
        try
        {
          Service service = (Service)context;

          String folderGUID = sArg1;

          if ((folderGUID != null) && (!folderGUID.trim().isEmpty()))
          {
            BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

            // The flags value 1280 is passed as given; a null item yields an empty name.
            FolderItem item = framework.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, 1280);

            String folderName = "";
            if (item != null) {
              folderName = item.getFieldValue("fFolderName");
            }
            oResult = folderName;
          }
          else
          {
            oResult = "";
          }
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    case 11:
      // fldIsBuiltInFolder
      bResult = FoldersUtils.isBuiltInFolder(sArg1);
      break;
    case 12:
      // fldGetParentGUIDFromDocName
      if ((context instanceof Service))
      {
        try
        {
          Service service = (Service)context;
          DataBinder tempBinder = new DataBinder();
          tempBinder.putLocal("dDocName", sArg1);
          // The QfldOwnerFileByDocName query is keyed by dDocName in a throwaway binder, so the
          // page binder is untouched.
          ResultSet fileRset = service.getWorkspace().createResultSet("QfldOwnerFileByDocName", tempBinder);

          if ((fileRset != null) && (fileRset.first()))
          {
            // Only the first row is used. A null field or an empty result both give an empty
            // string.
            oResult = fileRset.getStringValueByName("fParentGUID");
            if (oResult == null)
              oResult = "";
          }
          else
          {
            oResult = "";
          }
        }
        catch (DataException e)
        {
          throw new ServiceException(e);
        }

      }
      break;
    case 13:
    {
      // fldCanUpdateFolderReadOnly
      checkNonEmpty(sArg1);
      checkNonEmpty(sArg2);
      String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
      Service service = ScriptExtensionUtils.getService(context, msg);
      try
      {
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
        int flags = 1280;

        String folderID = "fFolderGUID:" + sArg1;
        FolderItem folder = baseFolders.retrieveItemFromIdentifier(folderID, flags);
        Boolean isReadOnlyFlag = false;
        // Only the exact lowercase string "mark" sets the flag; any other second argument means
        // false.
        if("mark".equals(sArg2))
        	isReadOnlyFlag = true;

        // A fresh DataBinder is supplied to the check, and its return value becomes the script
        // result.
        oResult = FoldersUtils.canUpdateFolderReadOnly(new DataBinder(), folder, isReadOnlyFlag);
        break;
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }
    }
    default:
      return false;
    }

    // config[4] picks which of the result variables becomes the returned object, so rows with
    // return type 1 are the ones whose case sets bResult.
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);

    return true;
  }

  /**
   * updatePathFromIDCache copies exactly these six keys between contexts.
   */
  private static final String[] col_type_cache_keys = { "COLLECTION_TYPE_0", "COLLECTION_TYPE_1", "COLLECTION_TYPE_2", "COLLECTION_TYPE_3", "COLLECTION_TYPE_4", "COLLECTION_TYPE_5" };

  // Copies the cached collection type entries from one context to another.
  protected void updatePathFromIDCache(ExecutionContext srcContext, ExecutionContext targetContext)
  {
    // Only non-null source values are copied, so entries already in the target are never cleared.
    for (int i = 0; i < col_type_cache_keys.length; i++) {
      Object value = srcContext.getCachedObject(col_type_cache_keys[i]);
      if (value != null)
        targetContext.setCachedObject(col_type_cache_keys[i], value);
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 114449 $";
  }
}
