/*
 * Answers WebDAV requests against the folders hierarchy by acting as a filter. doFilter reads the
 * "filterParameter" cached object and passes control to one handler per WebDAV step. Each handler
 * needs the context to be a Service and takes WebdavFileReference objects cached by the caller. It
 * resolves their paths to BaseFolders items, then either fills the reference and binder or runs a
 * folders or content service nested in the current request. Location lookup stores DOC_INFO,
 * FOLDER_INFO and FOLDER_INFO_SHORTCUT result sets on a reference, and the other handlers read
 * those named sets back from their cached reference. Outcomes reach the HTTP layer through binder
 * locals such as httpStatusReturnCode and Location.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.serialize.DataBinderLocalizer;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

import zalleria.WebdavFileReference;
import zalleria.WebdavUtils;
import zalleria.WebdavXMLUtils;

/**
 * Keeps the workspace, binder and context of the current doFilter call in fields, so an instance
 * serves one request at a time. The handler methods read these fields and depend on doFilter
 * having set them first.
 */
public class FoldersWebdavFilterImplementor implements FilterImplementor
{
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;
  BaseFolders m_framework;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;
    if (m_cxt instanceof Service) {
      m_framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)m_cxt);
    }

    // The caller names the WebDAV step in this cached object. When it is absent, or names no known
    // step, the filter returns 0 and runs no handler.
    String parameter = (String)cxt.getCachedObject("filterParameter");
    if (parameter == null) {
      return 0;
    }

    int returnCode = 0;
    if (parameter.equals("webdavGetLocationInformation"))
      returnCode = webdavGetLocationInformation();
    else if (parameter.equals("webdavPropfind"))
      returnCode = webdavPropfind();
    else if (parameter.equals("webdavPut"))
      returnCode = webdavPut();
    else if (parameter.equals("webdavGet"))
      returnCode = webdavGet();
    else if (parameter.equals("webdavDelete"))
      returnCode = webdavDelete();
    else if (parameter.equals("webdavMove"))
      returnCode = webdavMove();
    else if (parameter.equals("webdavCopy"))
      returnCode = webdavCopy();
    else if (parameter.equals("webdavMkcol")) {
      returnCode = webdavMkcol();
    }

    return returnCode;
  }

  /**
   * Prefix for paths that address a content item directly by dDocName, e.g. /core/tip/ABC/file.doc
   * names item ABC.
   */
  final String CORETIP = "/core/tip/";
  final String CORETIP_NOSLASH = "/core/tip";

  /**
   * Resolves the path of the cached webdavFileRef into folder or content data and marks the
   * reference as a file or collection, and as existing or not. Returns 1 only when the path
   * resolved as a folders path item; /core/tip paths and unresolved paths return 0. A
   * ServiceException with error code -18 is rethrown as a 404 "file does not exist" error, and
   * other service errors propagate unchanged.
   */
  public int webdavGetLocationInformation()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }

    int returnCode = 0;
    try {
      Service service = (Service)m_cxt;
      WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("webdavFileRef");

      BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

      String webViewVal = FoldersServiceUtils.getFldWebViewValue((Service)m_cxt);

      // In web view mode the last path element is an original file name; map it to the stored file name.
      if ((webViewVal != null) && (!webViewVal.isEmpty()) && (Boolean.parseBoolean(webViewVal)))
      {
        m_binder.putLocal("webview", "true");

        // A file at the top level has no parent folder to look up, so its parent stays FLD_ROOT.
        // For example, /a/b/report.pdf looks up folder /a/b, while /report.pdf keeps FLD_ROOT.
        String parentGUID = "FLD_ROOT";
        String path = fileRef.m_path;
        String[] pathArray = PathUtils.makeStringArrayFromPath(path);
        if (pathArray.length > 0) {
          if (pathArray.length > 1) {
            path = PathUtils.makePathFromArray(Arrays.copyOfRange(pathArray, 0, pathArray.length - 1));

            FolderItem parentItem = baseFolders.retrieveItemFromIdentifier("path:" + path, 65536);
            if (parentItem == null) {
              throw new ServiceException(-18, LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null));
            }

            parentGUID = parentItem.getFieldValue("fFolderGUID");
          }

          MapParameters map = new MapParameters(new HashMap());
          map.setObject("dOriginalName", pathArray[(pathArray.length - 1)]);
          map.setObject("fParentGUID", parentGUID);
          // The query matches the last element as an original name inside that parent. With no
          // matching row the path is left as it was sent.
          ResultSet rset = m_ws.createResultSet("QfldFileNameFromOriginalName", map);

          if ((rset != null) && (rset.first()))
          {
            pathArray[(pathArray.length - 1)] = rset.getStringValue(0);
            path = PathUtils.makePathFromArray(pathArray);

            fileRef.m_path = path;
          }
        }
      }

      String path = fileRef.m_path;
      // A null path or a one-character root path skips every lookup and returns 0. A trailing
      // slash is cut off so that /x/ and /x resolve to the same item.
      if ((path != null) && (path.length() > 1)) {
        if (path.charAt(path.length() - 1) == '/') {
          path = path.substring(0, path.length() - 1);
        }

        FoldersServiceUtils.addUserFoldersConfigurationToBinder(m_binder, service);

        service.getBinder().putLocal("fldBrowsingMode", "contribution");

        if (path.startsWith("/core/tip/")) {
          // Character 47 is '/', so the dDocName is the segment after the prefix.
          // /core/tip/ABC/file.doc gives ABC, and /core/tip/ABC with no later slash also gives
          // ABC.
          int endOfDocName = path.indexOf(47, "/core/tip/".length());
          if (endOfDocName < 0) {
            endOfDocName = path.length();
          }
          String dDocName = path.substring("/core/tip/".length(), endOfDocName);
          ((Service)m_cxt).setConditionVar("AlwaysAllowNestedTransactions", true);
          ((Service)m_cxt).setCachedObject("UserDateFormat", LocaleResources.m_odbcFormat);
          // Nested transactions are allowed and the ODBC date format is set on both the context
          // and the binder before DOC_INFO_BY_NAME runs inside this request.
          m_binder.m_blDateFormat = LocaleResources.m_odbcFormat;
          m_binder.putLocal("dDocName", dDocName);

          ((Service)m_cxt).executeServiceSimple("DOC_INFO_BY_NAME");

          // The owner row in FileInfo links the content item to a folders file. When there is no
          // such row, or no folders item is found for it, only the service's own DOC_INFO below is
          // used.
          String fFileGUID = null;
          ResultSet fileInfo = m_binder.getResultSet("FileInfo");
          if (fileInfo != null) {
            fFileGUID = ResultSetUtils.findValue(fileInfo, "fFileType", "owner", "fFileGUID");
          }

          if (fFileGUID != null) {
            FolderItem item = baseFolders.retrieveItemFromIdentifier("fFileGUID:" + fFileGUID, 0);

            if (item != null) {
              returnCode = 0;
              DataResultSet itemInfo = item.constructResultSet();
              fileRef.m_isFile = true;
              fileRef.m_isExistingFile = item.m_doesExist;

              fileRef.m_data.addResultSet("DOC_INFO", itemInfo);

              FoldersUtils.calculateFileDisplayNames(itemInfo, m_binder, (Service)m_cxt);
            }
          }

          // Whenever DOC_INFO_BY_NAME left a DOC_INFO result set, the reference is marked an
          // existing file and that set is added under the name DOC_INFO. This happens after any
          // folders item data added above.
          ResultSet itemInfo = m_binder.getResultSet("DOC_INFO");
          if (itemInfo != null) {
            returnCode = 0;
            fileRef.m_isFile = true;
            fileRef.m_isExistingFile = true;
            fileRef.m_data.addResultSet("DOC_INFO", itemInfo);
          }
        }
        else if ("/core/tip".equalsIgnoreCase(path)) {
          returnCode = 0;
        }
        else
        {
          // Ordinary paths are looked up as folders items. Leaf items become files and get their
          // display names computed; all other items become collections.
          FolderItem item = baseFolders.retrieveItemFromIdentifier("path:" + path, 65536);

          if (item != null) {
            returnCode = 1;

            // Permissions are loaded only if the item has not yet looked for them, and this
            // happens before its result set is built.
            if (!item.m_lookedForPermissions) {
              item.getPermissions(0);
            }
            DataResultSet itemInfo = item.constructResultSet();
            if (item.m_isLeaf) {
              fileRef.m_isFile = true;
              fileRef.m_isExistingFile = item.m_doesExist;

              fileRef.m_data.addResultSet("DOC_INFO", itemInfo);

              FoldersUtils.calculateFileDisplayNames(itemInfo, m_binder, (Service)m_cxt);
            } else {
              fileRef.m_isCollection = true;
              fileRef.m_isExistingCollection = item.m_doesExist;

              fileRef.m_data.addResultSet("FOLDER_INFO", itemInfo);

              // The path is looked up again with flag 0 instead of 65536. When that item has a
              // target, its own row is kept as FOLDER_INFO_SHORTCUT, which a rename in
              // webdavMoveCopyDelete prefers over FOLDER_INFO.
              FolderItem itemShortcut = baseFolders.retrieveItemFromIdentifier("path:" + path, 0);

              boolean isShortCut = itemShortcut.getTarget(0) != null;

              if (isShortCut) {
                fileRef.m_data.addResultSet("FOLDER_INFO_SHORTCUT", itemShortcut.constructResultSet());
              }
            }
          }
        }
      }

    }
    catch (ServiceException e)
    {
      ServiceException se = e;

      // The -18 error becomes error -64 with protocol code 404, so the WebDAV client sees a
      // missing resource instead of a generic failure.
      if (se.m_errorCode == -18) {
        String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
        se = new ServiceException(-64, msg);
        se.m_protocolCode = 404;
      }
      throw se;
    }

    return returnCode;
  }

  /**
   * Writes PROPFIND results into the cached xmlout document for the cached fileRef. Depth 1 lists
   * the folder's children, or the FLD_ROOT children at the root, as folders and then files. Depth
   * 0 describes the resource itself from FOLDER_INFO or DOC_INFO. Returns 1 when a parent GUID was
   * resolved, when rows were written, or when read access was denied with 403. Any other depth
   * writes nothing.
   */
  public int webdavPropfind()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }

    int returnCode = 0;
    Service service = (Service)m_cxt;
    Document xmlout = (Document)service.getCachedObject("xmlout");
    String[] requestProps = (String[])service.getCachedObject("requestProps");
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("fileRef");

    String depth = m_binder.get("depth");
    FoldersServiceUtils.addUserFoldersConfigurationToBinder(m_binder, service);

    BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    DataResultSet folders = null;
    DataResultSet files = null;

    if (depth.equals("1"))
    {
      String parentGUID = null;
      // A reference with no path elements is the root, so its children are those of FLD_ROOT.
      if (fileRef.getPathSize() == 0)
      {
        parentGUID = "FLD_ROOT";
      }
      else {
        DataResultSet folderInfo = (DataResultSet)fileRef.m_data.getResultSet("FOLDER_INFO");
        if (folderInfo != null) {
          // A non-empty fTargetGUID takes priority. fFolderGUID is used only when fTargetGUID is
          // empty or absent, and then only when that column exists.
          int folderGUIDIndex = folderInfo.getFieldInfoIndex("fTargetGUID");
          if (folderGUIDIndex >= 0) {
            parentGUID = folderInfo.getStringValue(folderGUIDIndex);
            if ((parentGUID != null) && (parentGUID.length() > 0)) {
              returnCode = 1;
            }
          }
          if (returnCode != 1) {
            folderGUIDIndex = folderInfo.getFieldInfoIndex("fFolderGUID");
            if (folderGUIDIndex >= 0) {
              parentGUID = folderInfo.getStringValue(folderGUIDIndex);
              returnCode = 1;
            }
          }
        }
      }
      if (parentGUID != null) {
        // A browsing mode given in the IDC-FLDBROWSINGMODE environment value overrides. Otherwise
        // the local value is removed and the configured value is looked up again.
        String fldBrowsingMode = m_binder.getEnvironmentValue("IDC-FLDBROWSINGMODE");
        if (fldBrowsingMode != null)
          service.getBinder().putLocal("fldBrowsingMode", fldBrowsingMode);
        else {
          service.getBinder().removeLocal("fldBrowsingMode");
          FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", m_binder, service);
        }

        FolderItem parent = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentGUID, 0);

        DataResultSet parentInfo = parent.constructResultSet();

        // The base flags 96 gain 524288 only for FLD_ROOT or the current user's FLD_USER folder.
        // The same flags are then combined with 0x400 for the folders list and with 0x800 for the
        // files list.
        int flags = 96;

        if ((parentGUID.equalsIgnoreCase("FLD_ROOT")) || (parentGUID.equalsIgnoreCase("FLD_USER:" + m_binder.getLocal("dUser"))))
        {
          flags |= 524288;
        }

        folders = parent.retrieveChildrenAsDataResultSet(flags | 0x400);

        // For a query folder the folders list becomes the parent row alone. Otherwise the parent
        // row is mapped onto the children's columns and inserted at index 0, so the listing starts
        // with the requested collection itself.
        if (parent.get("fApplication").startsWith("query"))
          folders = parentInfo;
        else {
          ArrayList parentFolderRow = new ArrayList();
          folders.populateListWithValues(parentFolderRow, new PropParameters(parentInfo.getCurrentRowProps()), 0);

          folders.insertRowWithListAt(parentFolderRow, 0);
        }

        // The binder date format is saved before the files are retrieved and restored afterwards,
        // so the localizing below uses the original format.
        IdcDateFormat preserveIdcDateFormat = m_binder.m_blDateFormat;
        files = parent.retrieveChildrenAsDataResultSet(flags | 0x800);

        if (parent.get("fApplication").startsWith("query")) {
          // Query folder children carry only dDocName, so the owner fFileGUID values are fetched
          // and added as a column.
          files = mergeFileGUIDsIntoQueryFolderItems(files);
        }
        m_binder.m_blDateFormat = preserveIdcDateFormat;
      }
    }
    else if (depth.equals("0"))
    {
      // When a property list was given, permissions is always added to it, so the permissions
      // column is written for a depth-0 item whenever it exists.
      if (requestProps != null) {
        Vector v = new Vector(Arrays.asList(requestProps));
        if (!v.contains("permissions")) {
          v.add("permissions");
          requestProps = WebdavUtils.toStringArray(v);
        }
      }

      DataResultSet folderInfo = (DataResultSet)fileRef.m_data.getResultSet("FOLDER_INFO");
      // A FOLDER_INFO with an fFolderGUID column marks a collection. Otherwise a DOC_INFO with
      // fFileGUID supplies the file row, and if neither exists nothing is written.
      if ((folderInfo == null) || (folderInfo.getFieldInfoIndex("fFolderGUID") < 0))
      {
        DataResultSet fileInfo = (DataResultSet)fileRef.m_data.getResultSet("DOC_INFO");
        if ((fileInfo != null) && (fileInfo.getFieldInfoIndex("fFileGUID") >= 0))
          files = fileInfo;
      }
      else {
        folders = folderInfo;
      }
    }
    if ((folders != null) && (folders.getNumRows() > 0))
    {
      // The set sits in the binder only while the localizer coerces its values to the binder date
      // format, and is then removed again.
      m_binder.addResultSet("FldFolders", folders);
      DataBinderLocalizer localizer = new DataBinderLocalizer(m_binder, m_cxt);
      localizer.coerceResultSet(folders, m_binder.m_blDateFormat, 1);
      m_binder.removeResultSet("FldFolders");

      // Depth-0 rows are the resource itself, so their hrefs build on the parent path. Depth-1
      // rows build on the collection's full path.
      String prePath = depth.equals("0") ? fileRef.getFullParentPath() : fileRef.getFullPath();

      // Maps WebDAV property names to result-set columns. For folders, both the href and the
      // display name come from fFolderName.
      HashMap map = new HashMap();
      map.put("href", "fFolderName");

      map.put("displayname", "fFolderName");
      map.put("getlastmodified", "fLastModifiedDate");
      map.put("creationdate", "fCreateDate");

      if ((requestProps != null) && 
        (folders.getFieldInfoIndex("folderPermissions") > -1))
      {
        map.put("permissions", "folderPermissions");
      }

      // The rows' security fields are copied into the binder so the read check covers them. A
      // failed check traces the event, sets 403 and returns 1 without writing the set.
      FoldersUtils.setSecurityFieldsInBinder(folders, m_binder, true);

      try
      {
        FoldersSecurityUtils.foldersCheckAccess(m_binder, service, 1);
      }
      catch (ServiceException se)
      {
        Report.trace("webdavrequests", "Read Access forbidden on the resource", null);
        m_binder.putLocal("httpStatusReturnCode", "403");
        return 1;
      }

      WebdavXMLUtils.writeItems(folders, requestProps, map, null, prePath, true, xmlout, !depth.equals("0"));

      returnCode = 1;
    }

    if ((files != null) && (files.getNumRows() > 0))
    {
      m_binder.addResultSet("FldFiles", files);
      DataBinderLocalizer localizer = new DataBinderLocalizer(m_binder, m_cxt);
      files.first();
      localizer.coerceResultSet(files, m_binder.m_blDateFormat, 1);
      m_binder.removeResultSet("FldFiles");

      // fApplication comes from the folder row, or from the document row if there is none, and
      // defaults to framework. It is passed to calculateFileDisplayNames together with the rows.
      DataResultSet applicationInfo = (DataResultSet)fileRef.m_data.getResultSet("FOLDER_INFO");
      if (applicationInfo == null)
        applicationInfo = (DataResultSet)fileRef.m_data.getResultSet("DOC_INFO");
      String fApplication;
      if (applicationInfo != null)
      {
        fApplication = applicationInfo.getStringValueByName("fApplication");
      }
      else {
        fApplication = "framework";
      }
      FoldersUtils.calculateFileDisplayNames(files, m_binder, service, true, fApplication);

      String prePath = depth.equals("0") ? fileRef.getFullParentPath() : fileRef.getFullPath();

      HashMap map = new HashMap();
      map.put("href", "hrefName");
      map.put("displayname", "fDisplayName");

      // Content dates are used when those columns exist. A set with dDocLastModifiedDate maps
      // getlastmodified to it, and otherwise to fLastModifiedDate; creationdate is chosen the same
      // way.
      String lastModifiedDateField = files.getFieldInfoIndex("dDocLastModifiedDate") > -1 ? "dDocLastModifiedDate" : "fLastModifiedDate";

      map.put("getlastmodified", lastModifiedDateField);

      String creationDateField = files.getFieldInfoIndex("dDocCreatedDate") > -1 ? "dDocCreatedDate" : "fCreateDate";

      map.put("creationdate", creationDateField);

      // Files use a column named permissions, whereas folders use folderPermissions.
      if ((requestProps != null) && 
        (files.getFieldInfoIndex("permissions") > -1))
      {
        map.put("permissions", "permissions");
      }

      FoldersUtils.setSecurityFieldsInBinder(files, m_binder, false);

      try
      {
        FoldersSecurityUtils.foldersCheckAccess(m_binder, service, 1);
      }
      catch (ServiceException se)
      {
        Report.trace("webdavrequests", "Read Access forbidden on the resource", null);
        m_binder.putLocal("httpStatusReturnCode", "403");
        return 1;
      }

      WebdavXMLUtils.writeItems(files, requestProps, map, null, prePath, false, xmlout, false);

      returnCode = 1;
    }

    return returnCode;
  }

  /**
   * Number of dDocName values sent in one QfldFileGUIDsForDocName query.
   */
  static final long FileGUIDFetchBatchSize = 200L;

  // Looks up the owner file GUIDs of the query folder items in batches and adds them as a column.
  DataResultSet mergeFileGUIDsIntoQueryFolderItems(DataResultSet files) throws DataException {
    // With FoldersDisableFileGUIDFetchForQueryFolder on, the rows come back unchanged and without
    // an fFileGUID column.
    if (SharedObjects.getEnvValueAsBoolean("FoldersDisableFileGUIDFetchForQueryFolder", false)) {
      return files;
    }
    HashMap mapDocNameToFileGUID = new HashMap();
    IdcStringBuilder docNames = new IdcStringBuilder();
    boolean needComma = false;
    long batchCounter = 0L;
    // Names are joined with commas and sent in batches. For example, 450 rows make queries of 200,
    // 200 and then 50 names, the last batch being sent after the loop.
    for (files.first(); files.isRowPresent(); files.next()) {
      if (needComma) {
        docNames.append(",");
      }
      docNames.append(files.getStringValueByName("dDocName"));
      needComma = true;
      ++batchCounter;

      if (batchCounter == 200L) {
        populateDocNameToFileGuidMap(docNames.toString(), mapDocNameToFileGUID);
        needComma = false;
        batchCounter = 0L;
        docNames = new IdcStringBuilder();
      }
    }

    if (batchCounter > 0L) {
      populateDocNameToFileGuidMap(docNames.toString(), mapDocNameToFileGUID);
    }
    // Each row's fFileGUID is looked up in the map by that row's dDocName.
    ResultSetUtils.addColumnWithMappedValues(files, "", "dDocName", "fFileGUID", mapDocNameToFileGUID);

    return files;
  }

  /**
   * Runs QfldFileGUIDsForDocName with the comma-separated names in dDocNames. For each returned
   * row, column 0 becomes the key and column 1 the value, and a later row with the same key
   * replaces an earlier one. A null or empty result adds nothing.
   */
  void populateDocNameToFileGuidMap(String docNames, Map<String, String> mapDocNameToFileGUID) throws DataException
  {
    DataBinder queryBinder = new DataBinder();
    queryBinder.putLocal("dDocNames", docNames);
    ResultSet rset = m_ws.createResultSet("QfldFileGUIDsForDocName", queryBinder);

    if ((rset != null) && (rset.first()))
      do mapDocNameToFileGUID.put(rset.getStringValue(0), rset.getStringValue(1));
      while (rset.next());
  }

  /**
   * Checks a new file into the parent folder of the cached fileRef through CHECKIN_UNIVERSAL and
   * answers 201. Returns 0 when the context is not a Service, the resource exists, the path has no
   * parent, or the parent is not found. A parent that is a query folder is refused with a 409
   * error.
   */
  public int webdavPut()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }
    Service service = (Service)m_cxt;
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("fileRef");

    if (fileRef.doesExist()) {
      return 0;
    }

    String parentPath = PathUtils.getParentPathFromPath(fileRef.m_path);
    if ((parentPath == null) || (parentPath.length() == 0)) {
      return 0;
    }

    BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    FolderItem parent = baseFolders.retrieveItemFromIdentifier("path:" + parentPath, 0);

    if (parent != null)
    {
      String fApplication = parent.get("fApplication");
      if ((fApplication != null) && (fApplication.startsWith("query")))
      {
        String msg = LocaleUtils.encodeMessage("csWebdavCantPutFileIntoQueryFolder", null);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 409;
        se.m_errorCode = -64;
        throw se;
      }
      // A missing or unparsable CONTENT_LENGTH becomes -1. With WebdavIgnoreZeroBytePUT on, -1 or
      // 0 skips the check-in, yet the request still gets 201 and return 1.
      int contentLength = NumberUtils.parseInteger(m_binder.getEnvironmentValue("CONTENT_LENGTH"), -1);

      boolean skipCheckinBecauseItHasNoContent = (SharedObjects.getEnvValueAsBoolean("WebdavIgnoreZeroBytePUT", false)) && (contentLength <= 0);

      if (!skipCheckinBecauseItHasNoContent) {
        m_binder.putLocal("fParentGUID", parent.m_id);
        m_binder.putLocal("fFileName", PathUtils.getFileName(fileRef.m_path, false, m_ws));
        m_binder.putLocal("fFileType", "owner");

        String dDocName = PathUtils.getDocName(fileRef.m_path);
        if ((dDocName != null) && (dDocName.length() > 0)) {
          m_binder.putLocal("dDocName", dDocName);
        }

        // An author already present in the local data is kept; otherwise the current user's name
        // is used.
        String docAuthor = m_binder.getLocal("dDocAuthor");
        if ((docAuthor != null) && (docAuthor.length() > 0))
          docAuthor = m_binder.getLocal("dDocAuthor");
        else
          docAuthor = service.getUserData().m_name;

        m_binder.putLocal("dDocAuthor", docAuthor);

        // Folder metadata, the default security group and the default doc type are applied first.
        // After that, dDocTitle falls back to the file name only if it is still empty.
        baseFolders.addContentMetadata(parent, m_binder);
        baseFolders.setDefaultSecurityGroup("dSecurityGroup", m_binder);
        baseFolders.setDefaultDocType("dDocType", m_binder);

        if ((m_binder.getLocal("dDocTitle") == null) || (m_binder.getLocal("dDocTitle").length() == 0)) {
          m_binder.putLocal("dDocTitle", PathUtils.getFileName(fileRef.m_path, m_ws));
        }

        // When the IsAutoNumber setting is off, IsAutoNumber=1 is set locally for this check-in.
        if (!SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false)) {
          m_binder.putLocal("IsAutoNumber", "1");
        }
        m_binder.putLocal("primaryFile", fileRef.getFinalPathElement());
        // dDocAccount is set to empty only when it is absent, so a value sent with the request is
        // kept.
        if (!m_binder.getLocalData().containsKey("dDocAccount"))
        {
          m_binder.putLocal("dDocAccount", "");
        }

        ((Service)m_cxt).setConditionVar("AlwaysAllowNestedTransactions", true);
        ((Service)m_cxt).setCachedObject("UserDateFormat", LocaleResources.m_odbcFormat);
        ((Service)m_cxt).executeServiceSimple("CHECKIN_UNIVERSAL");
      }

      m_binder.m_isJava = true;
      m_binder.putLocal("httpStatusReturnCode", "201");

      return 1;
    }

    return 0;
  }

  /**
   * Sets up the item and then runs FLD_DELETE through webdavMoveCopyDelete. A file under /core/tip
   * returns 0 without deleting. For a file in a query folder, the item is named by the owner file
   * GUID of its content item, and the method returns 0 when no owner GUID is found.
   */
  public int webdavDelete()
    throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }
    Service service = (Service)m_cxt;
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("fileRef");

    if (fileRef.isExistingFile()) {
      String parentPath = PathUtils.getParentPathFromPath(fileRef.m_path);

      if (parentPath.startsWith("/core/tip"))
      {
        return 0;
      }

      BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

      FolderItem parent = baseFolders.retrieveItemFromIdentifier("path:" + parentPath, 0);

      if (parent != null)
      {
        String fApplication = parent.get("fApplication");
        if ((fApplication != null) && (fApplication.startsWith("query")))
        {
          String dDocName = fileRef.getDocName();
          String ownerFileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_ws);

          if (ownerFileGUID == null) {
            return 0;
          }
          m_binder.putLocal("item", "fFileGUID:" + ownerFileGUID);
        }
      }
    }

    return webdavMoveCopyDelete("delete"); } 
  public int webdavMove() throws ServiceException, DataException { return webdavMoveCopyDelete("move"); } 
  /**
   * Handles only existing collections. The client gets a 303 to the FLD_BROWSE page for that path,
   * or for FLD_ROOT when the path is empty, with the cached userString appended. Files return 0.
   */
  public int webdavGet() throws ServiceException, DataException {
    Service service = (Service)m_cxt;
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("webdavFileRef");
    String userString = (String)m_cxt.getCachedObject("userString");

    if (!fileRef.isExistingCollection()) {
      return 0;
    }
    int nCollection = fileRef.getPathSize();
    String redirect = DirectoryLocator.getCgiWebUrl(true);
    if (nCollection > 0)
    {
      // The reference path is URL-encoded in full, using the Java system encoding.
      redirect = redirect + "?IdcService=FLD_BROWSE&path=" + StringUtils.urlEncodeEx(fileRef.toString(), false, "full", FileUtils.m_javaSystemEncoding) + userString;
    }
    else
    {
      redirect = redirect + "?IdcService=FLD_BROWSE&fFolderGUID=FLD_ROOT" + userString;
    }
    redirect(redirect);
    return 1;
  }

  /**
   * Answers 303 with the target in the Location local and text/html as the content type.
   */
  protected void redirect(String redirect)
  {
    m_binder.putLocal("httpStatusReturnCode", "303");
    m_binder.putLocal("Location", redirect);
    m_binder.m_contentType = "text/html";
  } 
  public int webdavCopy() throws ServiceException, DataException { return webdavMoveCopyDelete("copy"); } 
  /**
   * Runs the folders service for move, copy or delete on the item local, which defaults to the
   * source path, and turns the outcome into an HTTP status. The status is 204 on delete or when
   * exists was set, and otherwise 201. A copy whose StatusCode is missing or -1 gets 424.
   * Permission messages give 403, whether the service throws or only reports them.
   */
  public int webdavMoveCopyDelete(String action) throws ServiceException, DataException {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }
    Service service = (Service)m_cxt;
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("fileRef");
    WebdavFileReference fileRefDest = (WebdavFileReference)service.getCachedObject("fileRefDest");

    boolean exists = false;
    // An item set earlier, such as the owner file GUID chosen by webdavDelete, is kept.
    if (m_binder.getLocal("item") == null)
      m_binder.putLocal("item", "path:" + fileRef.m_path);
    String copyMoveDeleteService;
    if (!action.equals("delete")) {
      // A move within the same parent is a rename.
      if ((action.equals("move")) && (fileRefDest.getParentPath().equals(fileRef.getParentPath())))
      {
        String dUser = m_binder.getLocal("dUser");

        String newName = fileRefDest.getFinalPathElement();
        // A folder rename runs FLD_EDIT_FOLDER. The shortcut row, or else the folder row, becomes
        // the whole local data, with only fFolderName changed to the new name.
        if (fileRef.m_isExistingCollection)
        {
          copyMoveDeleteService = "FLD_EDIT_FOLDER";
          ResultSet folderInfo = fileRef.m_data.getResultSet("FOLDER_INFO_SHORTCUT");
          if (folderInfo == null) {
            folderInfo = fileRef.m_data.getResultSet("FOLDER_INFO");
          }
          m_binder.setLocalData(ResultSetUtils.getCurrentRowProps(folderInfo));
          m_binder.putLocal("fFolderName", newName);
        }
        else {
          copyMoveDeleteService = "FLD_EDIT_FILE";

          // For files, only keys starting with f, plus dDocName, are copied from DOC_INFO. For
          // example, fFileGUID and dDocName are kept while dDocTitle is skipped.
          Properties p = ResultSetUtils.getCurrentRowProps(fileRef.m_data.getResultSet("DOC_INFO"));

          Iterator i = p.keySet().iterator();
          while (i.hasNext()) {
            String key = (String)i.next();
            if ((key.charAt(0) != 'f') && (!key.equals("dDocName")))
            {
              continue;
            }
            m_binder.putLocal(key, p.getProperty(key));
          }

          m_binder.putLocal("fFileName", PathUtils.getFileName(newName, false, m_ws));
        }

        // The copied row's date and modifier fields are dropped. dUser, saved before setLocalData
        // replaced the local data, is put back.
        m_binder.removeLocal("fLastModifiedDate");
        m_binder.removeLocal("fLastModifier");
        m_binder.removeLocal("fCreateDate");
        m_binder.putLocal("dUser", dUser);
      }
      else
      {
        // When source and destination are both existing files, the destination is first removed
        // with FLD_DELETE and isUnfile=1, with background delete turned off. A permission message
        // turns that failure into 403. Afterwards the item is reset to the source path.
        if ((fileRefDest.isExistingFile()) && (fileRef.isExistingFile()))
        {
          m_binder.putLocal("item", "path:" + fileRefDest.m_path);
          m_binder.putLocal("isUnfile", "1");

          m_binder.putLocal("FoldersBackgroundLongDeleteRequests", "0");
          ((Service)m_cxt).setConditionVar("AlwaysAllowNestedTransactions", true);
          try
          {
            service.executeServiceSimple("FLD_DELETE");
          } catch (ServiceException se) {
            String message = m_binder.getLocal("StatusMessage");
            if ((message != null) && (message.contains("!csFldNoPermissionToFileOperation")))
            {
              se.m_protocolCode = 403;
            }
            throw se;
          }

          m_binder.putLocal("item", "path:" + fileRef.m_path);
        }
        // Moving a /core/tip item creates a folders file for that dDocName in the destination
        // parent with FLD_CREATE_FILE, and counts as existing, so it answers 204.
        if ((action.equals("move")) && ((fileRef.m_path.startsWith("/core/tip/"))))
        {
          m_binder.putLocal("fParentPath", fileRefDest.getParentPath());
          m_binder.putLocal("dDocName", fileRef.getDocName());
          copyMoveDeleteService = "FLD_CREATE_FILE";
          exists = true;
        } else {
          m_binder.putLocal("destination", "path:" + fileRefDest.getParentPath());

          // A missing OVERWRITE value, or T, asks the service to override duplicates and sets
          // exists, which gives 204. Any other value leaves exists false, which gives 201.
          String strOverwrite = m_binder.getEnvironmentValue("OVERWRITE");

          if ((strOverwrite == null) || (strOverwrite.equalsIgnoreCase("T"))) {
            m_binder.putLocal("ConflictResolutionMethod", "OverrideDuplicates");
            exists = true;
          }

          copyMoveDeleteService = "FLD_" + action.toUpperCase();
        }
      }
    }
    else
    {
      copyMoveDeleteService = "FLD_" + action.toUpperCase();
    }

    // The background setting that matches the action is set to 0 for this call. Any action other
    // than move or copy uses the delete setting.
    String longRequests = action.equals("move") ? "FoldersBackgroundLongMoveRequests" : action.equals("copy") ? "FoldersBackgroundLongCopyRequests" : "FoldersBackgroundLongDeleteRequests";

    m_binder.putLocal(longRequests, "0");
    ((Service)m_cxt).setConditionVar("AlwaysAllowNestedTransactions", true);
    try
    {
      service.executeServiceSimple(copyMoveDeleteService);
    } catch (ServiceException se) {
      String message = m_binder.getLocal("StatusMessage");
      if ((message != null) && ((message.contains("!csFldCantContributeToFolder")) || (message.contains("!csFldNoPermissionToOperation")) || (message.contains("!csFldNoPermissionToFileOperation"))))
      {
        se.m_protocolCode = 403;
      }

      throw se;
    }
    int httpReturnCode = 204;

    if ((!action.equals("delete")) && (!exists)) {
      httpReturnCode = 201;
    }

    // A copy can finish without throwing; a missing StatusCode or the value -1 is reported as 424.
    if (action.equals("copy")) {
      String statusCode = m_binder.getLocal("StatusCode");
      boolean atLeastOneFailure = (statusCode == null) || (statusCode.equals(Integer.toString(-1)));

      if (atLeastOneFailure) {
        httpReturnCode = 424;
      }
    } else if ((action.equals("move")) || (action.equals("delete"))) {
      // Move and delete can finish without throwing yet leave a permission message, which still
      // becomes 403.
      String message = m_binder.getLocal("StatusMessage");

      if ((message != null) && ((message.contains("!csFldCantContributeToFolder")) || (message.contains("!csFldNoPermissionToOperation")) || (message.contains("!csFldNoPermissionToFileOperation"))))
      {
        httpReturnCode = 403;
      }

    }

    m_binder.putLocal("httpStatusReturnCode", "" + httpReturnCode);

    // A move that created a new resource reports its absolute URL in Location. That URL is the
    // enterprise web root followed by the destination's full path.
    if ((action.equals("move")) && (!exists)) {
      IdcStringBuilder url = new IdcStringBuilder(100);
      DirectoryLocator.appendAbsoluteEnterpriseWebRoot(url);
      url.append(fileRefDest.getFullPath());
      m_binder.putLocal("Location", url.toString());
    }
    return 1;
  }

  /**
   * Creates a folder named after the last path element inside its parent with FLD_CREATE_FOLDER
   * and answers 201; a top-level folder uses / as its parent. Returns 0 when the parent is not
   * found. A message containing csFldCantWriteToFolder becomes 403 with return 1, and other errors
   * are rethrown.
   */
  public int webdavMkcol() throws ServiceException, DataException
  {
    if (!(m_cxt instanceof Service)) {
      return 0;
    }
    int returnCode = 0;
    Service service = (Service)m_cxt;
    WebdavFileReference fileRef = (WebdavFileReference)service.getCachedObject("fileRef");

    String parentPath = PathUtils.getParentPathFromPath(fileRef.m_path);
    if (parentPath.length() == 0) {
      parentPath = "/";
    }
    BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

    FolderItem parent = baseFolders.retrieveItemFromIdentifier("path:" + parentPath, 0);

    if (parent != null) {
      m_binder.putLocal("fParentGUID", parent.m_id);
      m_binder.putLocal("fFolderName", fileRef.getPathAt(fileRef.getPathSize() - 1));

      ((Service)m_cxt).setConditionVar("AlwaysAllowNestedTransactions", true);
      ((Service)m_cxt).setCachedObject("UserDateFormat", LocaleResources.m_odbcFormat);

      try
      {
        service.executeServiceSimple("FLD_CREATE_FOLDER");
        m_binder.putLocal("httpStatusReturnCode", "201");
        returnCode = 1;
      } catch (ServiceException se) {
        if (!se.getMessage().contains("csFldCantWriteToFolder"))
        {
          throw se;
        }

        m_binder.putLocal("httpStatusReturnCode", "403");
        returnCode = 1;
      }
    }

    return returnCode;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 170399 $"; }
}
