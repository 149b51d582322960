/*
 * Wraps the folder services of a content server reached through RIDC. Each public method checks
 * its Folder or query argument, resolves the WCC instance, fills a DataBinder for a named FLD_* or
 * DCS_* service and sends it through the inherited getResponseBinder. It then turns the response
 * back into Folder, Library or Link objects. Listings and lookups all go through the private Query
 * holder and executeQuery, which map Query fields to request parameters and parse the FolderInfo,
 * TargetInfo, ChildFolders and ChildFiles result sets back into the Query. Per-user state, the
 * unreadable library containers, lives in the session cache, and per-instance system folder names
 * live in the shared cache.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.adf.share.ADFContext;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;

/**
 * Provides services related to folders (and thus libraries).
 */
public class FolderManager extends AbstractManager {
  /**
   * One logger serves every method. Each public entry point logs at FINE with the name of the
   * instance it actually resolved, so log lines show the real target instance rather than whatever
   * name the caller passed in.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();
  /**
   * Created eagerly when the class loads. The constructor is private, so getInstance is the only
   * way to reach it. The class declares no instance fields of its own: all per-call data lives in
   * local variables or in a Query object.
   */
  private static final FolderManager s_Instance = new FolderManager();

  /**
   * Gets the singleton instance of this class.
   * 
   * @return the FolderManager instance
   */
  public static final FolderManager getInstance() {
    return s_Instance;
  }

  private FolderManager() {
    // no-op
  }

  /**
   * Finds a folder by GUID.
   * 
   * @param wccInstanceName The name of the WCC instance to use
   * @param fFolderGUID The folder GUID
   * @return The folder for the specified GUID
   */
  public Folder findByGuid(String wccInstanceName, String fFolderGUID) {
    // normalizeEmptyStringToNull maps an empty string to null, so a missing GUID and an empty GUID
    // are both rejected by the one check below, before any instance is resolved or any request is
    // built.
    fFolderGUID = StringUtils.normalizeEmptyStringToNull(fFolderGUID);
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("fFolderGUID");
    }

    WccInstance wccInstance = getWccInstance(wccInstanceName);
    // The argument is replaced with the name of the instance that getWccInstance actually
    // resolved. The log line and everything after it therefore use the real instance name, not the
    // possibly null or partial value the caller supplied.
    wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#findByGuid: ", wccInstanceName, " ", fFolderGUID);

    // Get the folder info for only the folder of interest, not its children
    Query query = new Query();
    query.wccInstance = wccInstance;
    // FLD_INFO is neither FLD_BROWSE nor FLD_RETRIEVE_CHILD_FOLDERS, so executeQuery leaves
    // retrieveFolders false. It then fills query.folders with the FolderInfo rows of the requested
    // folder itself, with one row per path in the response, rather than its children.
    query.service = Query.Service.FLD_INFO;
    query.guid = fFolderGUID;
    executeQuery(query);
    // These asserts only run when assertions are enabled. With assertions off, an empty result
    // surfaces as an IndexOutOfBoundsException from get(0), and a multi-row result silently
    // returns the first folder.
    assert (query.folders != null);
    assert (query.folders.size() == 1);
    return query.folders.get(0);
  }

  /**
   * Finds a folder by repository path.
   * 
   * @param wccInstanceName The name of the WCC instance to use
   * @param path The repository path
   * @return The folder for the specified path
   */
  public Folder findByPath(String wccInstanceName, String path) {
    path = StringUtils.normalizeEmptyStringToNull(path);
    if (path == null) {
      throw new IllegalArgumentException("path");
    }

    WccInstance wccInstance = getWccInstance(wccInstanceName);
    wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#findByPath: ", wccInstanceName, " ", path);

    // Get the folder info for only the folder of interest, not its children
    Query query = new Query();
    query.wccInstance = wccInstance;
    query.service = Query.Service.FLD_INFO;
    // The path is set and guid stays null. executeQuery sends "path" whenever it is non-null and
    // only falls back to fFolderGUID otherwise, so a lookup can be done by either one but never
    // needs both.
    query.path = path;
    executeQuery(query);
    assert (query.folders != null);
    assert (query.folders.size() == 1);
    return query.folders.get(0);
  }

  /**
   * Provides a listing of libraries, sorted and filtered per criteria specified.
   * 
   * @param libraryQuery The library query criteria and results
   */
  public void query(final LibraryQuery libraryQuery) {
    if (libraryQuery == null) {
      throw new NullPointerException("libraryQuery");
    }

    // getWccInstance resolves a single instance from the query's list of instance names. The
    // offset and maximum count are read here only for the log line; queryLibraries reads them
    // again for the actual request.
    WccInstance wccInstance = getWccInstance(libraryQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    int itemOffset = libraryQuery.getItemOffset();
    int maxItemCount = libraryQuery.getMaxItemCount();
    s_Logger.log(Level.FINE, "FolderManager#query libraries: ", new Object[] {wccInstanceName, " ", Integer.valueOf(itemOffset), " ", Integer.valueOf(maxItemCount)});

    try {
      // The first attempt relies on whatever readability flags are already in the session cache.
      // In a fresh session no flags are set, so both the enterprise and the system libraries
      // containers are tried, subject to the type and authentication rules.
      queryLibraries(libraryQuery);
    }
    catch(WccException wcce) {
      // Only error number 12418 triggers the readability probe and a single retry; any other
      // WccException propagates unchanged. The retry is not wrapped in a try, so if it fails
      // again, that second failure reaches the caller as it is.
      if (wcce.getErrorNumber() != 12418) {
        throw wcce;
      }

      // One or both of the libraries containers may not be readable; record which ones.
      verifyReadableLibraryContainers(wccInstanceName);

      // Try again, skipping the containers marked as not readable.
      queryLibraries(libraryQuery);
    }
  }

  /**
   * Tries to read each libraries container and records in the session cache whether it is
   * readable for the current user.
   * 
   * @param wccInstanceName WCC instance name
   */
  private void verifyReadableLibraryContainers(String wccInstanceName) {
    // Probes the enterprise container and then the system container with findByGuid. On success a
    // null value is stored under the container's key, and queryLibraries treats null the same as
    // no flag. On error 12418 TRUE is stored, so queryLibraries drops that GUID. Any other error
    // ends the loop and propagates, leaving the second container's flag as it was.
    for (String guid : new String[] {getEnterpriseLibrariesFolderGuid(), getSystemLibrariesFolderGuid()}) {
      try {
        findByGuid(wccInstanceName, guid);
        putInSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid), null, -1);
      }
      catch(WccException iwe) {
        if (iwe.getErrorNumber() != 12418) {
          throw iwe;
        }
        s_Logger.log(Level.FINE, "Libraries container not readable: ", new Object[] {guid});
        putInSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid), Boolean.TRUE, Integer.MAX_VALUE);
      }
    }
  }

  /**
   * Builds the session cache key "NotReadable.<instance>.<guid>". For example, instance W1 and
   * FLD_SYSTEM_LIBRARY give "NotReadable.W1.FLD_SYSTEM_LIBRARY". Including the instance name keeps
   * the flags for different instances apart within one user session.
   */
  private String getNotReadableFolderCacheKey(String wccInstanceName, String guid) {
    assert wccInstanceName != null;
    assert guid != null;
    return "NotReadable." + wccInstanceName + "." + guid;
  }

  /**
   * Sends one FLD_RETRIEVE_CHILD_FOLDERS request over the libraries containers chosen by the type
   * filter, the authentication state, the created-by-me filter and the session readability flags.
   * It then writes the libraries, item count, hit count and over-max-accounts flag into
   * libraryQuery. query(LibraryQuery) calls it once, and a second time after
   * verifyReadableLibraryContainers has updated the flags.
   */
  private void queryLibraries(final LibraryQuery libraryQuery) {
    assert libraryQuery != null;
    WccInstance wccInstance = getWccInstance(libraryQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    int itemOffset = libraryQuery.getItemOffset();
    int maxItemCount = libraryQuery.getMaxItemCount();
    s_Logger.log(Level.FINE, "FolderManager#queryLibraries: ", new Object[] {wccInstanceName, " ", Integer.valueOf(itemOffset), " ", Integer.valueOf(maxItemCount)});

    // Without a type filter, unauthenticated users only get the Enterprise libraries.
    String entLibs = getEnterpriseLibrariesFolderGuid();
    String systemLibs = getSystemLibrariesFolderGuid();
    // A set, so the same container cannot appear twice in the joined GUID list. HashSet iteration
    // order is unspecified, so with both containers the order inside the pipe-joined GUID string
    // is not fixed.
    HashSet<String> guids = new HashSet<String>();
    UqlExpressionBuilder foldersFilterQuery = new UqlExpressionBuilder();

    // An explicit type filter overrides the authentication rule. An unauthenticated caller who
    // asks for SYSTEM still gets the system container in the set, subject only to the
    // created-by-me and readability removals that follow.
    LibraryQuery.TypeFilter typeFilter = libraryQuery.getLibraryTypeFilter();
    if (typeFilter != null) {
      switch(typeFilter) {
      case ENTERPRISE:
        guids.add(entLibs);
        break;
      case SYSTEM:
        guids.add(systemLibs);
        break;
      default:
        // Any TypeFilter value other than ENTERPRISE or SYSTEM is rejected before a request is
        // built, so adding a new filter value also needs a case here.
        throw new UnsupportedOperationException("Unsupported library type filter: " + typeFilter);
      }
    }
    else // no library type filter
    {
      // With no type filter, authenticated users get both containers and anonymous users get only
      // the enterprise container. This is the only place where authentication changes which
      // libraries are listed.
      if (ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
        guids.add(entLibs);
        guids.add(systemLibs);
      }
      else {
        guids.add(entLibs);
      }
    }

    // Created-by-me always removes the system container. If SYSTEM was the requested type filter,
    // the set is then empty, and the method returns an empty page with zero counts without calling
    // the server.
    if (libraryQuery.isCreatedByMeFilter()) {
      guids.remove(systemLibs);
      WccSession wccSession = WccContext.getWccSession();
      String me = wccSession.getUsernameForWccInstance(wccInstance);
      // quoteLiteral quotes the session username for this instance as a UQL literal in a <matches>
      // clause on fCreator. The builder ANDs this clause with the name-substring clause added
      // later, so both filters must match.
      foldersFilterQuery.and("fCreator <matches> " + UqlExpressionBuilder.quoteLiteral(me));
    }

    // Exclude the libraries containers flagged in the session as not readable.
    for (String guid : new String[] {entLibs, systemLibs}) {
      // A non-null cached value means verifyReadableLibraryContainers saw error 12418 for that
      // container earlier in this session. That container is left out of every later library query
      // until the probe stores null for it again.
      if (getFromSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid)) != null) {
        guids.remove(guid);
      }
    }

    // Reached when the filters and readability flags have removed every GUID. The result is an
    // empty, unmodifiable library list with an item count of 0 and a hit count of 0, and no
    // request goes to the server.
    if (guids.isEmpty()) {
      // No readable libraries container left to query.
      libraryQuery.setLibraries(UnmodifiableArrayList.<Library> emptyList());
      libraryQuery.setItemCount(0);
      libraryQuery.setHitCount(0L);
    }
    else {
      // Query for the child folders of the requested libraries container(s).
      Query query = new Query();
      query.wccInstance = wccInstance;
      query.service = Query.Service.FLD_RETRIEVE_CHILD_FOLDERS;
      // Several GUIDs are joined with "|", for example
      // "FLD_ENTERPRISE_LIBRARY|FLD_SYSTEM_LIBRARY". executeQuery sees the bar and adds
      // doRetrieveUniqueLinks, and later splits the bar-separated response path so each child
      // folder can be matched to its parent's path.
      query.guid = StringUtils.concatenate(guids, "|");
      query.foldersSortField = libraryQuery.getSortField();
      query.foldersSortDirection = libraryQuery.getSortDirection();
      query.foldersOffset = itemOffset;
      query.foldersMaxCount = maxItemCount;
      // The favorited and followed flags go through getFilterValue. For FLD_RETRIEVE_CHILD_FOLDERS
      // it sends filterFavorites or filterFollows as "1" only when the folders flag is true, and
      // omits them otherwise.
      query.foldersIsFavoritedFilter = libraryQuery.isFavoritedFilter();
      query.foldersIsFollowedFilter = libraryQuery.isFollowedFilter();

      String nameSubstring = libraryQuery.getNameSubstringFilter();
      // The trimmed value is written back into libraryQuery, so callers see the filter that was
      // actually applied. Input made only of whitespace becomes null, adds no clause and is stored
      // back as null.
      nameSubstring = StringUtils.trimAndNormalizeEmptyToNull(nameSubstring);
      libraryQuery.setNameSubstringFilter(nameSubstring);
      if (nameSubstring != null) {
        foldersFilterQuery.and("fFolderName <substring> " + UqlExpressionBuilder.quoteLiteral(nameSubstring));
      }
      
      // Set even when the builder holds no clause. executeQuery trims the expression and sends
      // foldersFilterQuery only when a non-blank string remains, so an empty builder leaves the
      // listing unfiltered.
      query.foldersFilterQuery = foldersFilterQuery.getUqlExpression();
      executeQuery(query);
      assert (query.folders != null);
  
      Long hitCount = query.foldersHitCount;
      // When the server gives no total, a short page proves the end of the list was reached. For
      // example, offset 20, maximum 10 and 7 folders returned give a hit count of 27. A full page
      // with no total leaves hitCount null, because more rows may follow. The long casts keep the
      // sum from overflowing int.
      if ((hitCount == null) && (query.folders.size() < maxItemCount)) {
        // We reached the end of the actual result list, and not a limit.
        hitCount = (long)itemOffset + (long)query.folders.size();
      }
  
      int size = query.folders.size();
      if (size == 0) {
        libraryQuery.setLibraries(UnmodifiableArrayList.<Library> emptyList());
      }
      else {
        List<Library> libraries = new ArrayList<Library>(size);
        for (Folder f : query.folders) {
          // Children of the libraries containers are expected to come back with fIsLibrary true,
          // which makes constructFolder build a Library. The cast on the next line relies on that.
          assert (f.isLibrary());
          libraries.add((Library)f);
        }
        libraryQuery.setLibraries(UnmodifiableArrayList.wrap(libraries));
      }
  
      // The item count is the number of libraries on this page. The hit count is the total across
      // all pages, or null when it is unknown.
      libraryQuery.setItemCount(size);
      libraryQuery.setHitCount(hitCount);
  
      // The flag is only ever set to true here, never cleared. A LibraryQuery that was flagged by
      // an earlier run keeps the flag even if a later run raises no alert.
      if (query.isUserOverMaxAccounts) {
        libraryQuery.setUserOverMaxAccountsForQuery(true);
      }
    }
  }

  /**
   * Provides a listing of a folder's child folders, sorted and filtered per criteria
   * specified.
   * 
   * @param childFolderQuery The child folder query criteria and results
   */
  public void query(final ChildFolderQuery childFolderQuery) {
    if (childFolderQuery == null) {
      throw new NullPointerException("childFolderQuery");
    }

    // validate runs before any field is read or any instance is resolved, so invalid criteria fail
    // before any server work.
    childFolderQuery.validate();
    String fFolderGUID = childFolderQuery.getFFolderGUID();
    WccInstance wccInstance = getWccInstance(childFolderQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    int itemOffset = childFolderQuery.getItemOffset();
    int maxItemCount = childFolderQuery.getMaxItemCount();
    s_Logger.log(Level.FINE, "FolderManager#query child folders: ", new Object[] {wccInstanceName, " ", fFolderGUID, " ", Integer.valueOf(itemOffset), " ", Integer.valueOf(maxItemCount)});

    Query query = new Query();
    query.wccInstance = wccInstance;
    // No sort or filter fields are set, so the Query defaults apply: children are sorted by
    // fFolderName ascending, with no foldersFilterQuery and no favorite or follow filter.
    query.service = Query.Service.FLD_RETRIEVE_CHILD_FOLDERS;
    query.guid = fFolderGUID;
    query.foldersOffset = itemOffset;
    query.foldersMaxCount = maxItemCount;
    executeQuery(query);
    assert (query.folders != null);

    Long hitCount = query.foldersHitCount;
    // Same end-of-list rule as in queryLibraries. With no server total and a short page, the total
    // is offset plus page size; with a full page and no total, hitCount stays null.
    if ((hitCount == null) && (query.folders.size() < maxItemCount)) {
      // We reached the end of the actual result list, and not a limit.
      hitCount = (long)itemOffset + (long)query.folders.size();
    }

    // query.folders holds the children here, not the parent folder, because executeQuery replaces
    // it with the ChildFolders rows whenever retrieveFolders is true.
    childFolderQuery.setFolders(query.folders);
    childFolderQuery.setItemCount(query.folders.size());
    childFolderQuery.setHitCount(hitCount);
  }

  /**
   * Executes the specified query.
   * 
   * @param query The query
   */
  public void query(final FolderQuery query) {
    if (query == null) {
      throw new NullPointerException("query");
    }

    // Unlike the shortcut queries, this overload does not call validate first. It goes straight to
    // the FldSearchQuery overload of executeQuery, which also applies the FolderQuery
    // name-substring, favorites and follows handling.
    executeQuery(query);
  }

  /**
   * Executes the specified query.
   * 
   * @param query The query
   */
  public void query(final FolderShortcutQuery query) {
    if (query == null) {
      throw new NullPointerException("query");
    }

    query.validate();
    // validate runs before executeQuery, so invalid shortcut query criteria fail before a request
    // binder is created.
    executeQuery(query);
  }

  /**
   * Executes the specified query.
   * 
   * @param query The query
   */
  public void query(final DocumentShortcutQuery query) {
    if (query == null) {
      throw new NullPointerException("query");
    }

    query.validate();
    // Same order as the folder shortcut query: validate first, then executeQuery, so a rejected
    // query never reaches the server.
    executeQuery(query);
  }

  /**
   * Creates the folder.
   * 
   * <p>The folder must have a WCC instance name and a value for the FFolderName property.
   * Unless it is a library, it must also have an FParentGUID property.</p>
   * 
   * <p>A value for the FFolderDescription property is optional.</p>
   * 
   * @param folder The folder
   * @return The folder, currently populated with any metadata created by the service on the server
   */
  public Folder create(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    // The name is checked before the instance is resolved, so a missing or empty FFolderName fails
    // without looking up any instance. Checks that depend on the folder type come later.
    String fFolderName = StringUtils.normalizeEmptyStringToNull(folder.getFFolderName());
    if (fFolderName == null) {
      throw new IllegalArgumentException("Folder must have FFolderName property set");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    // These values are read from the folder up front. The library branch below overrides fOwner
    // and fParentGUID, so whatever the caller set for those two is ignored when creating a
    // library.
    String fFolderDescription = folder.getFFolderDescription();
    String fParentGUID = folder.getFParentGUID();
    String fOwner = folder.getFOwner();
    String fSecurityGroup = folder.getFSecurityGroup();
    String fDocAccount = folder.getFDocAccount();
    String fClbraUserList = folder.getFClbraUserList();
    String fClbraRoleList = folder.getFClbraRoleList();
    String fClbraAliasList = folder.getFClbraAliasList();
    String fDocClasses = null;
    Integer fIsLibrary = null;
    Integer fLibraryType = null;

    s_Logger.log(Level.FINE, "FolderManager#create: ", new Object[] {wccInstanceName, " ", fParentGUID, " ", fFolderName});
    // The binder is created before the type branches because the shortcut, query-folder and
    // cloud-folder branches write their own parameters into it directly. The common parameters are
    // added after the branches.
    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_CREATE_FOLDER");

    if (folder.isLibrary()) {
      Library lib = (Library)folder;

      // A library's owner is always the current session user for this instance, whatever FOwner
      // the Library object carried.
      fOwner = WccContext.getWccSession().getUsernameForWccInstance(wccInstance);
      fIsLibrary = 1;
      fLibraryType = lib.getFLibraryType();
      fDocClasses = lib.getFDocClasses();

      // Only library type 1 can be created, and its parent is always the enterprise libraries
      // container. Any other type is rejected before the request is sent. fLibraryType is unboxed
      // for the switch, so it must not be null.
      switch(fLibraryType) {
      case 1: // enterprise library
        fParentGUID = getEnterpriseLibrariesFolderGuid();
        break;
      default:
        throw new UnsupportedOperationException("Not allowed to create library of type " + fLibraryType);
      }
    }
    else if (folder.isShortcut()) {
      // A shortcut needs a non-empty FTargetGUID. It is sent together with fFolderType "soft" and
      // a fixed fInhibitPropagation value, and no query or cloud parameters are sent.
      String fTargetGUID = StringUtils.normalizeEmptyStringToNull(folder.getFTargetGUID());
      if (fTargetGUID == null) {
        throw new IllegalArgumentException("Shortcuts require FTargetGUID property");
      }

      setRequiredRequestParameter(requestBinder, "fTargetGUID", fTargetGUID);
      setRequiredRequestParameter(requestBinder, "fFolderType", "soft");
      setRequiredRequestParameter(requestBinder, "fInhibitPropagation", 17L);
    }
    else if (folder.isQueryFolder()) {

      String fApplication = folder.getFApplication();
      // The assert only states the expected fApplication, "query". With assertions off, whatever
      // value the folder holds is sent as fApplication.
      assert ("query".equals(fApplication));
      setRequiredRequestParameter(requestBinder, "fApplication", fApplication);
      setRequiredRequestParameter(requestBinder, "fQueryFormat", "Universal");
      setRequiredRequestParameter(requestBinder, "fInhibitPropagation", 17L);
      setRequiredRequestParameter(requestBinder, "isForceInheritSecurityForFolderCreation", "1");

      // Sort field and sort order are both mandatory for query folders and are checked in that
      // order. Each is sent through setRequiredRequestParameter, while fQueryFilter and the
      // favorites and follows flags are only sent when non-null.
      String fSortField = StringUtils.normalizeEmptyStringToNull(folder.getFSortField());
      if (fSortField == null) {
        throw new IllegalArgumentException("Query folders require FSortField property");
      }
      setRequiredRequestParameter(requestBinder, "fSortField", fSortField);

      String fSortOrder = StringUtils.normalizeEmptyStringToNull(folder.getFSortOrder());
      if (fSortOrder == null) {
        throw new IllegalArgumentException("Query folders require FSortOrder property");
      }
      setRequiredRequestParameter(requestBinder, "fSortOrder", fSortOrder);

      String fQueryText = folder.getFQueryText();
      setRequiredRequestParameter(requestBinder, "fQueryText", fQueryText);
      
      String fQueryFilter = folder.getFQueryFilter();
      setRequestParameterIfNotNull(requestBinder, "fQueryFilter", fQueryFilter);
      
      setRequestParameterIfNotNull(requestBinder, "filterFavorites", folder.getFilterFavorites());
      setRequestParameterIfNotNull(requestBinder, "filterFollows", folder.getFilterFollows());
    }
    else if (folder.isCloudFolder()) {
      String fApplication = folder.getFApplication();
      // Cloud folders send only fApplication and, when set, the share flag from
      // isCloudFolderShared. Like any plain folder, they still need FParentGUID, which is checked
      // next.
      assert ("framework.cloud".equals(fApplication));
      setRequiredRequestParameter(requestBinder, "fApplication", fApplication);
      setRequestParameterIfNotNull(requestBinder, "fShareDCSFolder", folder.isCloudFolderShared());
    }

    // Checked only after the type branches, because a library gets its parent from the enterprise
    // container GUID in the library branch. Every other kind of folder must bring its own
    // FParentGUID.
    if (fParentGUID == null) {
      throw new IllegalArgumentException("Folder must have FParentGUID property");
    }

    // When the configuration does not handle duplicate file and folder names, FailDuplicates is
    // requested explicitly. Otherwise no ConflictResolutionMethod parameter is put into the
    // request at all.
    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    if (!resolveDupName) {
      requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
    }

    requestBinder.putLocal("doMarkFavorites", "1");
    // The name, parent GUID and description are always put through toRidcString, even a null
    // description. The remaining properties go through setRequestParameterIfNotNull.
    requestBinder.putLocal("fFolderName", toRidcString(fFolderName));
    requestBinder.putLocal("fParentGUID", toRidcString(fParentGUID));
    requestBinder.putLocal("fFolderDescription", toRidcString(fFolderDescription));

    setRequestParameterIfNotNull(requestBinder, "fOwner", fOwner);
    setRequestParameterIfNotNull(requestBinder, "fSecurityGroup", fSecurityGroup);
    setRequestParameterIfNotNull(requestBinder, "fDocAccount", fDocAccount);
    setRequestParameterIfNotNull(requestBinder, "fClbraUserList", fClbraUserList);
    setRequestParameterIfNotNull(requestBinder, "fClbraRoleList", fClbraRoleList);
    setRequestParameterIfNotNull(requestBinder, "fClbraAliasList", fClbraAliasList);
    setRequestParameterIfNotNull(requestBinder, "fDocClasses", fDocClasses);
    setRequestParameterIfNotNull(requestBinder, "fIsLibrary", fIsLibrary);
    setRequestParameterIfNotNull(requestBinder, "fLibraryType", fLibraryType);

    // getResponseBinder sends the request. constructFolder(String, DataBinder) then builds the
    // returned Folder from the response's local data, attaching a TargetInfo target when the
    // response carries fTargetGUID, so shortcuts come back with their target.
    DataBinder responseBinder = getResponseBinder(requestBinder);
    Folder newFolder = constructFolder(wccInstanceName, responseBinder);
    return newFolder;
  }

  /**
   * Create an App Link for a cloud folder.
   * 
   * <p>The folder must have an FFolderGUID property and an FFolderName property.</p>
   * 
   * @param folder The cloud folder
   * @return The App Link folder
   */
  public Folder createAppLink(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }
    // The cloud-folder check comes first, so a non-cloud folder is rejected even if it also lacks
    // a name or GUID.
    if (!folder.isCloudFolder()) {
      throw new IllegalArgumentException("Folder is not a Cloud folder");
    }

    String fFolderName = StringUtils.normalizeEmptyStringToNull(folder.getFFolderName());
    if (fFolderName == null) {
      throw new IllegalArgumentException("Folder must have FFolderName property set");
    }

    String fFolderGUID = folder.getFFolderGUID();
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    // Authentication is only asserted, so it is enforced only when assertions are enabled.
    assert(ADFContext.getCurrent().getSecurityContext().isAuthenticated());

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "FolderManager#createAppLink: ", new Object[] {wccInstanceName, " ", fFolderGUID, " ", fFolderName});
    DataBinder requestBinder = createRequestBinder(wccInstance, "GENERATE_DCS_APP_LINK");

    // The session's time zone is sent by its ID, for example "Europe/Paris", as UserTimeZone,
    // alongside the folder GUID.
    TimeZone timeZone = WccContext.getWccSession().getLocalizationPreferences().getTimeZone();

    requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
    requestBinder.putLocal("UserTimeZone", toRidcString(timeZone.getID()));
    
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The App Link is parsed the same way as a newly created folder, from the response's local
    // data plus any TargetInfo target.
    Folder appLinkFolder = constructFolder(wccInstanceName, responseBinder);
    return appLinkFolder;
  }

  /**
   * Shares a Cloud folder, using the DCS_SHARE_FOLDER WCC service.
   * 
   * @param folder The cloud folder
   * 
   * @throws IllegalArgumentException if the folder is not a cloud folder, or lacks an FFolderName or an FFolderGUID property
   */
  public void shareCloudFolder(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }
    if (!folder.isCloudFolder()) {
      throw new IllegalArgumentException("Folder is not a Cloud folder");
    }

    String fFolderName = StringUtils.normalizeEmptyStringToNull(folder.getFFolderName());
    if (fFolderName == null) {
      throw new IllegalArgumentException("Folder must have FFolderName property set");
    }

    String fFolderGUID = folder.getFFolderGUID();
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    // As in createAppLink, authentication is only asserted. The name check above only requires a
    // name to be present; only the GUID is sent.
    assert(ADFContext.getCurrent().getSecurityContext().isAuthenticated());

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "FolderManager#shareCloudFolder: ", new Object[] {wccInstanceName, " ", fFolderGUID, " ", fFolderName});
    DataBinder requestBinder = createRequestBinder(wccInstance, "DCS_SHARE_FOLDER");

    requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
    
    // The response binder is not read. The call's effect is the share on the server, and errors
    // surface as exceptions from getResponseBinder.
    getResponseBinder(requestBinder);
    
    // No useful output on success.
  }

  /**
   * Unshares a Cloud folder from other users, using the DCS_UNSHARE_FOLDER WCC service.
   * 
   * @param folder The cloud folder
   * 
   * @throws IllegalArgumentException if the folder is not a cloud folder, or lacks an FFolderName or an FFolderGUID property
   */
  public void unshareCloudFolder(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }
    if (!folder.isCloudFolder()) {
      throw new IllegalArgumentException("Folder is not a Cloud folder");
    }

    String fFolderName = StringUtils.normalizeEmptyStringToNull(folder.getFFolderName());
    if (fFolderName == null) {
      throw new IllegalArgumentException("Folder must have FFolderName property set");
    }

    String fFolderGUID = folder.getFFolderGUID();
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    // Same precondition order as shareCloudFolder: cloud check, name, GUID, then the asserted
    // authentication.
    assert(ADFContext.getCurrent().getSecurityContext().isAuthenticated());

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "FolderManager#unshareCloudFolder: ", new Object[] {wccInstanceName, " ", fFolderGUID, " ", fFolderName});
    DataBinder requestBinder = createRequestBinder(wccInstance, "DCS_UNSHARE_FOLDER");

    requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
    
    // As with sharing, the response is discarded and only exceptions from getResponseBinder report
    // failure.
    getResponseBinder(requestBinder);
    
    // No useful output on success.
  }

  /**
   * Updates the folder.
   * 
   * @param folder The folder
   * @return The folder, now populated with any changes created by the service on the server
   */
  public Folder update(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#update: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

    // fFolderGUID is always sent to identify the folder. The dirty list names every property that
    // setRequestParametersForUpdate may copy from the folder into FLD_EDIT_FOLDER; a property left
    // out of this list can never be changed through update.
    String[] requiredProperties = new String[] {
        "fFolderGUID"
    };
    String[] dirtyProperties = new String[] {
        "fFolderName",
        "fFolderDescription",
        "fOwner",
        "fDocClasses",
        "fSecurityGroup",
        "fDocAccount",
        "fClbraAliasList",
        "fClbraRoleList",
        "fClbraUserList",
        "fPromptForMetadata",
        "fInhibitPropagation",
        "fQueryText",
        "fQueryFilter",
        "fSortField",
        "fSortOrder",
        "filterFavorites",
        "filterFollows"
    };
    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FOLDER");
    setRequestParametersForUpdate(requestBinder, folder, requiredProperties, dirtyProperties);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The returned Folder is rebuilt from the edit response, so it reflects the values the server
    // stored, not simply the object that was passed in.
    Folder newFolder = constructFolder(wccInstanceName, responseBinder);
    return newFolder;
  }

  /**
   * Gets the folder's default metadata.
   * <p>
   * "Default" metadata is metadata that will be applied to files added to the folder. It does
   * not directly impact existing child items.
   * 
   * @param folder The folder
   * @return The default metadata map
   */
  public HashMap<String, Serializable> getDefaultMetadata(final Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("folder must have FFolderGUID property");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#getDefaultMetadata: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_GET_METADATA_RULES");
    setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);

    DataBinder responseBinder = getResponseBinder(requestBinder);

    HashMap<String, Serializable> defaultMeta = null;
    // FolderExtendedMeta is expected to hold at most one row. Each of its columns becomes one map
    // entry, typed according to the column's field type through putCustomProperty.
    DataResultSet extendedMetaRS = responseBinder.getResultSet("FolderExtendedMeta");
    if ((extendedMetaRS != null) && !extendedMetaRS.getRows().isEmpty()) {
      List<DataObject> rows = extendedMetaRS.getRows();
      assert (rows.size() == 1);
      DataObject row = rows.get(0);

      defaultMeta = new HashMap<String, Serializable>();

      for (DataResultSet.Field field : extendedMetaRS.getFields()) {
        String name = field.getName();
        DataResultSet.Field.Type type = field.getType();
        putCustomProperty(defaultMeta, name, row, type);
      }

      // fFolderGUID is a column of the same row but identifies the folder rather than being a
      // default value, so it is removed. The map then holds only values that apply to new files.
      defaultMeta.remove("fFolderGUID");
    }

    // defaultMeta stays null when the result set is missing or has no rows, and that null is what
    // gets passed to wrap.
    return UnmodifiableHashMap.wrap(defaultMeta);
  }

  /**
   * Sets the folder's default metadata.
   * <p>
   * "Default" metadata is metadata that will be applied to files added to the folder. It does
   * not directly impact existing child items.
   * 
   * @param folder The folder
   * @param defaultMetadata The metadata values to apply
   */
  public void updateDefaultMetadata(final Folder folder, final Map<String, Serializable> defaultMetadata) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("folder must have FFolderGUID property");
    }

    // A null map and an empty map are both rejected before the instance is resolved. This method
    // only ever adds keys to the request; it never removes existing default metadata.
    if ((defaultMetadata == null) || defaultMetadata.isEmpty()) {
      throw new IllegalArgumentException("null or empty defaultMetadata map");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#updateDefaultMetadata: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_METADATA_RULES");
    setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);

    // Each entry becomes a local binder value keyed by its metadata field name, with the value
    // converted by toRidcString. A null key throws before the request is sent, so the server is
    // never called with a partial map.
    for (Map.Entry<String, Serializable> entry : defaultMetadata.entrySet()) {
      String key = entry.getKey();

      if (key == null) {
        throw new IllegalArgumentException("defaultMetadata map contains null key");
      }

      requestBinder.putLocal(key, toRidcString(entry.getValue()));
    }

    getResponseBinder(requestBinder);
  }

  /**
   * Propagate metadata values to a folder's child items.
   * 
   * @param folder The folder
   * @param metadata The metadata values to apply
   * @param foldersOnly Whether or not to propagate to child folders only, and not child files
   * @param forcePropagation Whether or not to force recursive propagation
   * @param propagateAsAdmin Whether or not to perform the propagation with admin credentials
   */
  public void propagateMetadata(final Folder folder, final Map<String, Serializable> metadata,
                                              final boolean foldersOnly, final boolean forcePropagation,
                                              final boolean propagateAsAdmin) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("folder must have FFolderGUID property");
    }

    if ((metadata == null) || metadata.isEmpty()) {
      throw new IllegalArgumentException("null or empty metadata map");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#propagateMetadata: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_PROPAGATE");
    setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);
    // The foldersOnly flag is always sent. isForceRecursive is added only when forcePropagation is
    // true; otherwise the parameter is omitted.
    setRequiredRequestParameter(requestBinder, "propagateToFoldersOnly", foldersOnly);
    if (forcePropagation) {
      setRequiredRequestParameter(requestBinder, "isForceRecursive", "1");
    }
    if (folder.isQueryFolder()) {
      // Query folders force inheritance to their files.
      setRequiredRequestParameter(requestBinder, "isForceFileInherit", "1");
    }
    // Always sent, whatever the map contains.
    setRequiredRequestParameter(requestBinder, "FldAllowPropagatingEmptyValue", "1");

    for (Map.Entry<String, Serializable> entry : metadata.entrySet()) {
      String key = entry.getKey();

      if (key == null) {
        throw new IllegalArgumentException("defaultMetadata map contains null key");
      }

      requestBinder.putLocal(key, toRidcString(entry.getValue()));
      // Each key also gets a companion "<key>:isSelected" set to "1". For example, a map with
      // xComments sends both xComments and xComments:isSelected, marking each supplied field as
      // selected for propagation.
      requestBinder.putLocal(key + ":isSelected", "1");
    }

    // The admin context is obtained inside the try, so a failure in getResponseBinder still
    // reaches the finally and logs that context out. If getAdminUserIdcContext itself throws, the
    // variable stays null and no logout is attempted.
    if (propagateAsAdmin) {
      IdcContext systemIdcContext = null;
      try {
        systemIdcContext = wccInstance.getAdminUserIdcContext();
        getResponseBinder(requestBinder, systemIdcContext);
      }
      finally {
        if (systemIdcContext != null) {
          ((WccInstanceImpl)wccInstance).logout(systemIdcContext);
        }
      }
    }
    else {
      getResponseBinder(requestBinder);
    }
  }

  /**
   * Deletes the folder.
   * 
   * <p>If trash is enabled for the repository, the folder will be moved to the trash,
   * otherwise it will be deleted.</p>
   * 
   * @param folder The folder
   */
  public void delete(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#delete: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
    // FLD_DELETE takes items as "fFolderGUID:<guid>" strings, here under item1. The trash flag
    // comes from the instance configuration, so the same call either moves the folder to trash or
    // deletes it outright.
    requestBinder.putLocal("item1", toRidcString("fFolderGUID:" + fFolderGUID));
    requestBinder.putLocal("isMoveToTrash", (ConfigurationManager.getInstance().isTrashEnabled(wccInstance)) ? "1" : "0");
    getResponseBinder(requestBinder);
  }

  /**
   * Empties the trash
   */
  public void emptyTrash() {

    // Authentication is checked before the instance is resolved, so an anonymous caller gets a
    // SecurityException without any lookup.
    ensureAuthenticatedForTrash();

    final WccInstance wccInstance = getWccInstance(new String[] {});

    assert (wccInstance != null);

    final String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#empty trash : ", new Object[] {wccInstanceName});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EMPTY_TRASH");
    getResponseBinder(requestBinder);
  }
  
  /**
   * Throws the unchecked SecurityException, so callers are not forced to catch it. All trash
   * operations call this before building a request.
   */
  private void ensureAuthenticatedForTrash() {
    if(!ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
      throw new SecurityException("User must be authenticated to access Trash");
    }
  }

  /**
   * Permanently deletes the item.
   * <p>validates the item is actually in the current user's trash
   * 
   * @param item to be deleted
   * @return number of items that should have been deleted if valid
   */
  public int deleteFromTrash(AbstractItem item) {
    assert item != null;
    ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
    // Wraps the single item in a one-element list, so the same authentication, ownership and
    // binder logic applies as for a batch.
    items.add(item);
    return deleteFromTrash(items);
  }
  
  /**
   * Permanently deletes items
   * <p>validates the items are actually in the current user's trash
   * 
   * @param items list of items to be deleted
   * @return number of items that should have been deleted if valid
   */
  public int  deleteFromTrash(List<AbstractItem> items) {
    int  itemsToDelete = 0;
    
    assert items != null && !items.isEmpty();
    
    WccInstance wccInstance = getWccInstance(new String[] {});
    
    assert (wccInstance != null);
    
    String wccInstanceName = wccInstance.getName();
    DataBinder requestBinder = null;
    // Authentication and ownership are both checked before the request binder is created. A list
    // with even one item outside the user's trash therefore sends nothing at all.
    ensureAuthenticatedForTrash();
    validateTrashItems(wccInstance,items);
    s_Logger.log(Level.FINE, "FolderManager#deleteFromTrash delete from trash : ", new Object[] {wccInstanceName,
                                items.size() > 1 ? "multiple items" : "single item"});
        
    requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
    // The returned count equals the list size, because every item either adds one entry to the
    // items parameter or throws.
    itemsToDelete = setBinderForItems(requestBinder,items);

    // permanentDelete "1" together with isMoveToTrash "0" makes this FLD_DELETE bypass the trash,
    // unlike delete(Folder), where the configuration decides.
    requestBinder.putLocal("permanentDelete", "1");
    requestBinder.putLocal("isMoveToTrash", "0");
    getResponseBinder(requestBinder);
    return itemsToDelete;
  }
    
  /**
   * Restore the item from Trash
   * 
   * 
   * @param items list of items to be restored
   * @return number of items that should have been restored if valid
   */
  public int  restoreFromTrash(List<AbstractItem> items) {
    int  itemsToRestore = 0;
    
    assert items != null && !items.isEmpty();

    WccInstance wccInstance = getWccInstance(new String[] {});
    
    assert (wccInstance != null);

    String wccInstanceName = wccInstance.getName();
    DataBinder requestBinder = null;
    ensureAuthenticatedForTrash();
    validateTrashItems(wccInstance,items);

    s_Logger.log(Level.FINE, "FolderManager#restoreFromTrash restore from trash : ", new Object[] {wccInstanceName,
                                items.size() > 1 ? "multiple items" : "single item"});

    // Same validation as deleteFromTrash, but the items go to FLD_RESTORE without the delete
    // flags.
    requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE");
    itemsToRestore = setBinderForItems(requestBinder,items);
    getResponseBinder(requestBinder);
    return itemsToRestore;

  }
  
  /**
   * Every item must sit directly in the current user's trash folder, "FLD_TRASH:" plus the
   * username. An item whose FParentGUID differs, including one nested inside a trashed folder, is
   * rejected, and one bad item fails the whole list.
   */
  private void validateTrashItems(WccInstance wccInstance, List<AbstractItem> items){
    if(items == null || items.isEmpty()) {
      throw new IllegalArgumentException("items");
    }
    
    final String userTrashGuid = getUserTrashFolderGuid(wccInstance);
    
    for (final AbstractItem item : items) {
      String parentGuid = null;
      if ((item instanceof Folder) || (item instanceof Library)) {
        parentGuid = ((Folder)item).getFParentGUID();
      }
      else if (item instanceof Link) {
        parentGuid = ((Link)item).getFParentGUID();
      }
      else
        throw new IllegalArgumentException("Unhandled type from Trash");
      
      // Comparing with userTrashGuid.equals also rejects a null parent GUID, so an item with no
      // FParentGUID never passes.
      if(!userTrashGuid.equals(parentGuid)) { 
        throw new SecurityException("Trash item does not belong to current user");
      }
      
    }
    return;
  }
  
  /**
   * Builds a comma-separated list such as "fFolderGUID:G1,fFileGUID:L2" for a folder G1 and a link
   * L2, and returns 2. Folders contribute their folder GUID and links their file GUID. An empty
   * list puts nothing into the binder and returns 0.
   */
  private int  setBinderForItems(DataBinder requestBinder, List<AbstractItem> items){
    int  itemCount = 0;
    final StringBuilder strBldr = new StringBuilder();

    for (final AbstractItem delItem : items) {
      assert delItem != null;

      // The comma goes before every item after the first, so the list never has a leading or
      // trailing separator.
      if(itemCount > 0)
        strBldr.append(',');
      if ((delItem instanceof Folder) || (delItem instanceof Library)) {
        final Folder delFolder = (Folder)delItem;
        String guid = delFolder.getFFolderGUID();
        assert guid != null;
        strBldr.append("fFolderGUID:").append(guid);
      }
      else if (delItem instanceof Link) {
        final Link delLink = (Link)delItem;
        String guid = delLink.getFFileGUID();
        assert guid != null;
        strBldr.append("fFileGUID:").append(guid);
      }
      else
        throw new IllegalArgumentException("Unhandled type from Trash");
      
      itemCount++;
    }
   
    if(itemCount > 0)
      requestBinder.putLocal("items", strBldr.toString());

    return itemCount;
  }
  
  
  /**
   * The constant names are sent as they stand as the ConflictResolutionMethod value through
   * toString, so renaming a constant changes the value the server receives.
   */
  public enum CopyNameConflictResolution {
    /**
     * If conflict is encountered fail request entirely.
     */
    FailDuplicates, //ConflictResolutionMethod=FailDuplicates
    /**
     * If conflict is encountered specify alternative folder name.
     */
    ResolveDuplicates //ConflictResolutionMethod=ResolveDuplicates
  }

  /**
   * Copies the folder to the specified destination.
   * 
   * @param folder   The source folder
   * @param destinationFolder   The folder to copy into
   * @param conflictResolution  Folder name collision handling on copy
   */
  public void copy(final Folder folder, final Folder destinationFolder, final CopyNameConflictResolution conflictResolution) {
    // Delegates with no DCS child destination. The cloud-folder and conflict rules of the full
    // overload still apply.
    copy(folder, destinationFolder, null /* dcsChildFolderGUID */, conflictResolution);
  }
  public void copy(final Folder folder, final Folder destinationFolder, String dcsChildFolderGUID, final CopyNameConflictResolution conflictResolution) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("folder must have FFolderGUID property");
    }

    if (destinationFolder == null) {
      throw new NullPointerException("destinationFolder");
    }

    String destFolderGuid = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
    if (destFolderGuid == null) {
      throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");
    }

    // The destination must carry an FApplication value, although only its presence is checked; the
    // value itself is not sent.
    String destFolderFApp = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFApplication());
    if (destFolderFApp == null) {
      throw new IllegalArgumentException("destinationFolder must have FApplication property");
    }

    if(conflictResolution == null) {
      throw new NullPointerException("conflictResolution");
    }

    // Fail fast on DCS-related parameters that don't fit the destination.
    dcsChildFolderGUID = StringUtils.normalizeEmptyStringToNull(dcsChildFolderGUID);
    // A DCS child destination GUID is only allowed when the destination is a cloud folder. An
    // empty string is normalized to null first and therefore passes.
    if (dcsChildFolderGUID != null && !destinationFolder.isCloudFolder()) {
      throw new IllegalArgumentException("destinationFolder must be a cloud folder");
    }
    // Copying into a cloud folder requires ResolveDuplicates. FailDuplicates with a cloud
    // destination is rejected before any instance is resolved or any request is sent.
    if (destinationFolder.isCloudFolder() && conflictResolution != CopyNameConflictResolution.ResolveDuplicates ) {
        throw new IllegalArgumentException("conflictResolution must be ResolveDuplicates for copying to cloud folder or child DCS folder");
    }        

    
    final WccInstance folderWccInstance = getWccInstance(folder.getWccInstanceName());
    String folderWccInstanceName = folderWccInstance.getName();

    final WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
    final String destFolderWccInstanceName = destFolderWccInstance.getName();

    // The names compared are those of the resolved instances, so two different name arguments that
    // resolve to the same instance are still accepted.
    if (!folderWccInstanceName.equals(destFolderWccInstanceName)) {
      throw new UnsupportedOperationException("Copy across repositories not supported");
    }
    
    s_Logger.log(Level.FINE, "FolderManager#copy: ", new Object[] {folderWccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID, " ",
        destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ", destFolderGuid, " ", dcsChildFolderGUID});
        
    DataBinder requestBinder = createRequestBinder(folderWccInstance, "FLD_COPY");
    setRequiredRequestParameter(requestBinder, "destination", "fFolderGUID:" + destFolderGuid);
    setRequestParameterIfNotNull(requestBinder, "fDCSChildDestination",dcsChildFolderGUID);
    setRequiredRequestParameter(requestBinder, "item1", "fFolderGUID:" + fFolderGUID);
    // Unlike create and move, copy always sends a ConflictResolutionMethod, taken from the
    // argument rather than from the configuration.
    setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod", conflictResolution.toString());
    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    // For example, with duplicate handling off in the configuration and ResolveDuplicates
    // requested, the request also carries FldCopyOfStringKey; with FailDuplicates, or with
    // duplicate handling on, it does not.
    if (!resolveDupName && conflictResolution == CopyNameConflictResolution.ResolveDuplicates) {
      // Provide the string key for the suffix appended to conflicting copied names.
      setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
    }
    getResponseBinder(requestBinder);
  }

  /**
   * Moves the folder to the specified destination.
   * 
   * @param folder The source folder
   * @param destinationFolder The folder to move into
   */
  public void move(final Folder folder, final Folder destinationFolder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (fFolderGUID == null) {
      throw new IllegalArgumentException("folder must have FFolderGUID property");
    }

    if (destinationFolder == null) {
      throw new NullPointerException("destinationFolder");
    }

    String destFolderGuid = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
    if (destFolderGuid == null) {
      throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");
    }

    final WccInstance folderWccInstance = getWccInstance(folder.getWccInstanceName());
    String folderWccInstanceName = folderWccInstance.getName();

    final WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
    final String destFolderWccInstanceName = destFolderWccInstance.getName();

    if (!folderWccInstanceName.equals(destFolderWccInstanceName)) {
      throw new UnsupportedOperationException("Move across repositories not supported");
    }

    s_Logger.log(Level.FINE, "FolderManager#copy: ", new Object[] {folderWccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID, " ",
        destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ", destFolderGuid});

    DataBinder requestBinder = createRequestBinder(folderWccInstance, "FLD_MOVE");
 
    // Same duplicate-name rule as create: FailDuplicates is sent only when the configuration does
    // not handle duplicates, and otherwise nothing is sent.
    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    if (!resolveDupName) {
      requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
    }
    // Both values use the same "fFolderGUID:<guid>" item syntax as copy and delete, with the
    // destination and a single item1.
    requestBinder.putLocal("destination", toRidcString("fFolderGUID:" + destFolderGuid));
    requestBinder.putLocal("item1", toRidcString("fFolderGUID:" + fFolderGUID));
    getResponseBinder(requestBinder);
  }

  /**
   * Subscribes the current user to the specified input folder. This is the Follow aspect
   * of the Favorite/Follow feature.
   * 
   * @param folder The folder
   */
  public void follow(final Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String guid = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (guid == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#follow: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", guid});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_SUBSCRIBE");
    // The folder's own GUID is sent under the parameter name fParentGUID for both subscribe and
    // unsubscribe.
    setRequiredRequestParameter(requestBinder, "fParentGUID", guid);
    getResponseBinder(requestBinder);
  }

  /**
   * Unsubscribes the current user from the specified input folder. This is the Follow
   * aspect of the Favorite/Follow feature.
   * 
   * @param folder The folder
   */
  public void unfollow(final Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String guid = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
    if (guid == null) {
      throw new IllegalArgumentException("Folder must have FFolderGUID property set");
    }

    WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#unfollow: ", new Object[] {wccInstanceName, " ", folder.getFFolderName(), " ", guid});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_UNSUBSCRIBE");
    setRequiredRequestParameter(requestBinder, "fParentGUID", guid);
    getResponseBinder(requestBinder);
  }

  /**
   * Gets the root folder GUID.
   * 
   * @return The root folder GUID
   */
  public static final String getRootFolderGuid() {
    // The built-in GUIDs are fixed strings. Each begins with "FLD_", which is what isSystemFolder
    // tests.
    return "FLD_ROOT";
  }

  /**
   * Gets the GUID of the Enterprise container.
   * 
   * @return The enterprise libraries GUID
   */
  public static final String getEnterpriseLibrariesFolderGuid() {
    return "FLD_ENTERPRISE_LIBRARY";
  }

  /**
   * Gets the GUID of the system container.
   * 
   * @return The system libraries GUID
   */
  public static final String getSystemLibrariesFolderGuid() {
    return "FLD_SYSTEM_LIBRARY";
  }

  /**
   * Gets the GUID of the Checked Out Content built-in library.
   * 
   * @return The GUID of the Checked Out Content built-in library
   */
  public static final String getCheckedOutContentSystemLibraryGuid() {
    return "FLD_CHECKED_OUT_CONTENT";
  }

  /**
   * Gets the GUID of the Expired Content built-in library.
   * 
   * @return The GUID of the Expired Content built-in library
   */
  public static final String getExpiredContentSystemLibraryGuid() {
    return "FLD_EXPIRED_CONTENT";
  }

  /**
   * Gets the GUID of the Work In Progress built-in library.
   * 
   * @return The GUID of the Work In Progress built-in library
   */
  public static final String getWorkInProgressSystemLibraryGuid() {
    return "FLD_WORK_IN_PROGRESS";
  }

  /**
   * Gets the GUID of the WorkFlow Content built-in library.
   * 
   * @return The GUID of the WorkFlow Content built-in library
   */
  public static final String getContentInWorkflowSystemLibraryGuid() {
    return "FLD_WORKFLOW_CONTENT";
  }

  /**
   * Gets a user's Favorites System Folder GUID
   * 
   * @param wccInstance The WCC instance
   * @return The GUID of the user's Favorites folder
   */
  public String getUserFavoritesFolderGuid(WccInstance wccInstance) {
    WccSession wccSession = WccContext.getWccSession();
    String username = wccSession.getUsernameForWccInstance(wccInstance);
    // Built from the session username for the given instance. For example, username u1 gives
    // "FLD_USER:u1:FAVORITES", which is the home folder GUID with ":FAVORITES" appended.
    return "FLD_USER:" + username + ":FAVORITES";
  }

  /**
   * Gets a user's Trash System Folder GUID
   * 
   * @param wccInstance The WCC instance
   * @return The GUID of the user's Trash folder
   */
  public String getUserTrashFolderGuid(WccInstance wccInstance) {
    WccSession wccSession = WccContext.getWccSession();
    String username = wccSession.getUsernameForWccInstance(wccInstance);
    // For example, username u1 gives "FLD_TRASH:u1". validateTrashItems compares every trash
    // item's parent GUID against this value.
    return "FLD_TRASH:" + username;
  }

  /**
   * Gets a user's home folder GUID.
   * 
   * @param wccInstance The WCC instance
   * @return The GUID of the user's home folder
   */
  private String getUserHomeFolderGuid(WccInstance wccInstance) {
    WccSession wccSession = WccContext.getWccSession();
    String username = wccSession.getUsernameForWccInstance(wccInstance);
    // For example, username u1 gives "FLD_USER:u1", which is also the prefix of that user's
    // favorites folder GUID.
    return "FLD_USER:" + username;
  }

  /**
   * Gets the name of the folder used as a prefix for all user home folders.
   * 
   * @param wccInstanceName The name of the WCC instance.
   * @return The name of the folder.
   */
  public static final String getUsersFFolderName(String wccInstanceName) {
    // The first call per instance queries the server through the admin context. Later calls are
    // served from the shared cache by getCachedSystemFolderName.
    return getCachedSystemFolderName(wccInstanceName, "FLD_USERS");
  }

  /**
   * Gets the name of the folder that contains the enterprise libraries.
   * 
   * @param wccInstanceName The name of the WCC instance.
   * @return The name of the folder.
   */
  public static final String getEnterpriseLibrariesFFolderName(String wccInstanceName) {
    return getCachedSystemFolderName(wccInstanceName, getEnterpriseLibrariesFolderGuid());
  }

  /**
   * Gets the name of the folder that contains the system libraries.
   * 
   * @param wccInstanceName The name of the WCC instance.
   * @return The name of the folder.
   */
  public static final String getSystemLibrariesFFolderName(String wccInstanceName) {
    return getCachedSystemFolderName(wccInstanceName, getSystemLibrariesFolderGuid());
  }

  /**
   * Returns whether or not the specified folder is a system folder.
   * 
   * @param folder The folder
   * @return 'true' if it is a system folder, otherwise 'false'.
   */
  public static final boolean isSystemFolder(Folder folder) {
    if (folder == null) {
      throw new NullPointerException("folder");
    }

    String fFolderGUID = folder.getFFolderGUID();
    // A prefix test only. FLD_ROOT, FLD_TRASH:u1 and FLD_USER:u1:FAVORITES all count as system
    // folders, and a folder with a null GUID returns false.
    return ((fFolderGUID != null) && (fFolderGUID.startsWith("FLD_")));
  }

  /**
   * A mutable holder passed to executeQuery. Callers set wccInstance, service, and either path or
   * guid, plus the paging fields for the kind of listing. executeQuery writes folders, files,
   * items and their hit counts back. Fields are package-visible and are checked only by asserts.
   */
  final static class Query {
    WccInstance wccInstance;
    Service service;
    String path;
    String guid;

    /**
     * The constant name is sent as the service name through toString, so each constant must match
     * a service on the server.
     */
    enum Service {
      FLD_INFO,
      FLD_BROWSE,
      FLD_RETRIEVE_CHILD_FOLDERS,
      FLD_RETRIEVE_CHILD_FILES
    }

    /**
     * Set to true by executeQuery when a USER_ALERTS row mentions both
     * csAlertTooManySecurityAttributes and Accounts.
     */
    boolean isUserOverMaxAccounts = false;

    // Folder listing properties...

    int foldersOffset = -1;
    /**
     * A value of -1 means unset. executeQuery asserts both folder paging fields are at least 0
     * when folders are retrieved, so every child-folder listing must set them.
     */
    int foldersMaxCount = -1;

    /**
     * Optional. A null or blank value is not sent, so the listing stays unfiltered.
     */
    String foldersFilterQuery; // optional
    String foldersSortField = "fFolderName";
    SortDirection foldersSortDirection = SortDirection.ASCENDING;
    boolean foldersIsFavoritedFilter = false;
    boolean foldersIsFollowedFilter = false;

    // File listing properties...
    // used when not doing a combined listing request.

    int filesOffset = -1;
    /**
     * Same -1 convention as the folder paging fields, asserted at least 0 whenever files are
     * retrieved.
     */
    int filesMaxCount = -1;

    String filesFilterQuery; // optional
    String filesSortField = "fFileName";
    SortDirection filesSortDirection = SortDirection.ASCENDING;
    boolean filesIsFavoritedFilter = false;
    boolean filesIsFollowedFilter = false;


    // Combined browse...

    boolean combinedBrowse = false;
    /**
     * Used only when combinedBrowse is true. In that case the separate folders* and files* paging
     * fields are ignored.
     */
    int combinedOffset = -1;
    int combinedMaxCount = -1;
    /**
     * Only fItemName and fLastModifiedDate are mapped to per-type sort fields in executeQuery; any
     * other value fails its assertions.
     */
    String combinedSortField = "fItemName";
    SortDirection combinedSortDirection = SortDirection.ASCENDING;
    /**
     * Null lists both folders and files. FOLDERS restricts the listing to folders, and DOCUMENTS
     * to files.
     */
    DocumentQuery.ListFilter combinedBrowseListFilter = null;
    boolean combinedIsFavoritedFilter = false;
    boolean combinedIsFollowedFilter = false;
    /**
     * When true, the combined listing is built as file-only, whatever the list filter says.
     */
    boolean combinedCheckedOutByMeFilter = false;

    // filter queries used for combined browse
    String combinedFilesFilterQuery; // optional
    /**
     * Sent only when non-blank after trimming, as foldersFilterQuery, in the folder-only and
     * both-types combined modes.
     */
    String combinedFoldersFilterQuery; // optional


    // Results...

    UnmodifiableArrayList<Folder> folders;
    /**
     * Hit counts may be null when the server sends no total. Callers then fall back to offset plus
     * page size when the page was short.
     */
    Long foldersHitCount;
    UnmodifiableArrayList<Link> files;
    Long filesHitCount;
    UnmodifiableArrayList<AbstractItem> items;
    Long itemsHitCount;

    void executeQuery() {
      // Runs the query as the current user through the singleton, never as admin.
      FolderManager.getInstance().executeQuery(this);
    }
  }

  private void executeQuery(final Query query) {
    // The default path runs as the current user. Only getCachedSystemFolderName asks for the admin
    // context.
    executeQuery(query, false);
  }

  /**
   * Builds one request for query.service and sends it, through a temporary admin context when
   * runAsAdmin is true. It then parses the response in a fixed order: TargetInfo targets,
   * FolderInfo rows paired with the bar-separated paths, the child folders, files or combined
   * items attached to parents by GUID-to-path lookup, and finally USER_ALERTS.
   */
  private void executeQuery(final Query query, final boolean runAsAdmin) {
    assert (query != null);
    assert (query.wccInstance != null);
    assert (query.service != null);

    WccInstance wccInstance = query.wccInstance;
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "FolderManager#executeQuery: ", new Object[] {wccInstanceName, " ", query.service, " ", query.path, " ", query.guid});

    // retrieveFolders and retrieveFiles decide both which paging parameters go into the request
    // and whether query.folders holds the children or the requested folders themselves. Both are
    // false for combined browse and for FLD_INFO, and FLD_BROWSE sets both.
    boolean retrieveFolders = !query.combinedBrowse
                                  && ((query.service == Query.Service.FLD_BROWSE) ||
                                      (query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS));

    boolean retrieveFiles = !query.combinedBrowse
                                  && ((query.service == Query.Service.FLD_BROWSE) ||
                                      (query.service == Query.Service.FLD_RETRIEVE_CHILD_FILES));
    DocumentQuery.ListFilter browseListFilter = query.combinedBrowseListFilter;

    DataBinder requestBinder = createRequestBinder(wccInstance, query.service.toString());

    // These two parameters go with every service, so folder rows carry favorite marks and no
    // listing markup is built.
    requestBinder.putLocal("doMarkFavorites", "1");
    requestBinder.putLocal("constructListingMarkup", "0");
    // Trash is excluded only for the two services that list child folders.
    if(query.service == Query.Service.FLD_BROWSE || query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS) {
      requestBinder.putLocal("IsIncludeTrash", "0");
    }

    if (query.combinedBrowse) {
      // combinedBrowse parameters
      requestBinder.putLocal("doCombinedBrowse", "1");
      requestBinder.putLocal("foldersFirst", "1");
      requestBinder.putLocal("doRetrieveTargetInfo", "1");
      // Defaults to "contribution". The configured fldBrowsingMode replaces it only when it is
      // "contribution" or "consumption". A blank value falls back silently, and any other value,
      // such as "other", is logged at FINE and falls back.
      String mode = "contribution";
      final Map<String, String> configCsEnv = ConfigurationManager.getInstance().getEnvironmentKeyEvents(wccInstance);
      if(configCsEnv != null && configCsEnv.containsKey("fldBrowsingMode")) {
          mode = configCsEnv.get("fldBrowsingMode");
          if(mode == null || mode.isEmpty()) {
            mode = "contribution";
          } else if(!"contribution".equals(mode) && !"consumption".equals(mode)) {
             s_Logger.log(Level.FINE, "Invalid fldBrowseMode setting from the CS config:", new Object[] { mode});
             mode = "contribution";
          }
      }
      requestBinder.putLocal("fldBrowsingMode", mode);

      assert (query.combinedOffset >= 0);
      assert (query.combinedMaxCount >= 0);
      assert (query.combinedSortField != null);
      assert (query.combinedSortDirection != null);

      // Translate the combined sort field into the folder and file sort fields.
      String combinedFoldersSortField = null;
      String combinedFilesSortField = null;

      // fItemName maps to fFolderName and fFileName, and fLastModifiedDate maps to
      // fLastModifiedDate and dInDate. Any other combined sort field leaves both null.
      if (query.combinedSortField.equals("fItemName")) {
        combinedFoldersSortField = "fFolderName";
        combinedFilesSortField = "fFileName";
      }
      else if (query.combinedSortField.equals("fLastModifiedDate")) {
        combinedFoldersSortField = "fLastModifiedDate";
        combinedFilesSortField = "dInDate";
      }

      assert (combinedFoldersSortField != null);
      assert (combinedFilesSortField != null);

      // Folders are part of the listing unless the filter is DOCUMENTS or checked-out-by-me is
      // set; those cases take the file-only branch. FOLDERS sends folder paging only, and a null
      // filter sends combined paging with both sort pairs.
      if ((browseListFilter != DocumentQuery.ListFilter.DOCUMENTS) && !query.combinedCheckedOutByMeFilter) {
        if (browseListFilter == DocumentQuery.ListFilter.FOLDERS) {
          requestBinder.putLocal("itemType", "Folder");

          requestBinder.putLocal("folderStartRow", toRidcString(query.combinedOffset));
          requestBinder.putLocal("folderCount", toRidcString(query.combinedMaxCount));
          requestBinder.putLocal("foldersSortField", toRidcString(combinedFoldersSortField));
          requestBinder.putLocal("foldersSortOrder", query.combinedSortDirection.toServiceString());

          if (query.combinedFoldersFilterQuery != null) {
            // Filter queries are trimmed, and a blank result is left out of the request rather
            // than sent empty.
            final String trimmed = query.combinedFoldersFilterQuery.trim();
            if (!trimmed.isEmpty())
              requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
          }
        }
        else {// Both
          // combinedStartRow and combinedCount page across folders and files together, so an
          // offset of 10 skips ten items of either kind.
          requestBinder.putLocal("combinedStartRow", toRidcString(query.combinedOffset));
          requestBinder.putLocal("combinedCount", toRidcString(query.combinedMaxCount));

          // filesSort and folderSort fields and direction are all set the same way.
          requestBinder.putLocal("filesSortField", toRidcString(combinedFilesSortField));
          requestBinder.putLocal("filesSortOrder", query.combinedSortDirection.toServiceString());
          requestBinder.putLocal("foldersSortField", toRidcString(combinedFoldersSortField));
          requestBinder.putLocal("foldersSortOrder", query.combinedSortDirection.toServiceString());

          if (query.combinedFilesFilterQuery != null) {
            final String trimmed = query.combinedFilesFilterQuery.trim();
            if (!trimmed.isEmpty())
              requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
          }
          if (query.combinedFoldersFilterQuery != null) {
            final String trimmed = query.combinedFoldersFilterQuery.trim();
            if (!trimmed.isEmpty())
              requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
          }
        }
      }
      else {
        // Only files
        requestBinder.putLocal("itemType", "File");

        // File-only combined mode uses file paging with the combined offset and count, so itemType
        // "File" and the file sort pair are all that describe the listing.
        requestBinder.putLocal("fileStartRow", toRidcString(query.combinedOffset));
        requestBinder.putLocal("fileCount", toRidcString(query.combinedMaxCount));

        // filesSortField is all that's needed
        requestBinder.putLocal("filesSortField", toRidcString(combinedFilesSortField));
        requestBinder.putLocal("filesSortOrder", query.combinedSortDirection.toServiceString());

        // filesFilter is all that's needed
        if (query.combinedFilesFilterQuery != null) {
          final String trimmed = query.combinedFilesFilterQuery.trim();
          if (!trimmed.isEmpty())
            requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
        }
      }
      
      // In combined mode each flag is sent as "1" only when true. The non-combined path derives
      // its values through getFilterValue instead.
      if (query.combinedIsFavoritedFilter) {
        requestBinder.putLocal("filterFavorites", "1");
      }

      if (query.combinedIsFollowedFilter) {
        requestBinder.putLocal("filterFollows", "1");
      }
    }
    else {

      // Each type has its own paging. With FLD_BROWSE both blocks run, so folders and files are
      // paged independently.
      if (retrieveFolders) {
        requestBinder.putLocal("doRetrieveTargetInfo", "1");
        assert (query.foldersOffset >= 0);
        requestBinder.putLocal("folderStartRow", toRidcString(query.foldersOffset));

        assert (query.foldersMaxCount >= 0);
        requestBinder.putLocal("folderCount", toRidcString(query.foldersMaxCount));

        if (query.foldersFilterQuery != null) {
          final String trimmed = query.foldersFilterQuery.trim();
          if (!trimmed.isEmpty())
            requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
        }

        assert (query.foldersSortField != null);
        requestBinder.putLocal("foldersSortField", toRidcString(query.foldersSortField));
        assert (query.foldersSortDirection != null);
        requestBinder.putLocal("foldersSortOrder", query.foldersSortDirection.toServiceString());
      }

      if (retrieveFiles) {
        assert (query.filesOffset >= 0);
        requestBinder.putLocal("fileStartRow", toRidcString(query.filesOffset));

        assert (query.filesMaxCount >= 0);
        requestBinder.putLocal("fileCount", toRidcString(query.filesMaxCount));

        if (query.filesFilterQuery != null) {
          final String trimmed = query.filesFilterQuery.trim();
          if (!trimmed.isEmpty())
            requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
        }
        
        // A non-combined file listing always uses contribution mode, unlike combined browse, which
        // reads the mode from the configuration.
        requestBinder.putLocal("fldBrowsingMode", "contribution");

        assert (query.filesSortField != null);
        requestBinder.putLocal("filesSortField", toRidcString(query.filesSortField));
        assert (query.filesSortDirection != null);
        requestBinder.putLocal("filesSortOrder", query.filesSortDirection.toServiceString());
      }

      // getFilterValue turns the service and the two flags into "1", "Folders", "Files" or null,
      // and a null value leaves the parameter out.
      setRequestParameterIfNotNull(requestBinder, "filterFavorites", getFilterValue(query.service, query.foldersIsFavoritedFilter,
          query.filesIsFavoritedFilter));

      setRequestParameterIfNotNull(requestBinder, "filterFollows", getFilterValue(query.service, query.foldersIsFollowedFilter,
          query.filesIsFollowedFilter));
    }

    // When both path and guid are set, path wins and guid is ignored.
    assert ((query.guid != null) || (query.path != null));
    if (query.path != null) {
      requestBinder.putLocal("path", toRidcString(query.path));
    }
    else {
      assert (query.guid != null);
      String fFolderGUID = query.guid;
      requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
      // A bar in the GUID marks a multi-parent request such as the one queryLibraries builds, and
      // doRetrieveUniqueLinks is added only in that case.
      if (fFolderGUID.indexOf('|') != -1) {
        // Several folder GUIDs: ask for unique links per folder.
        requestBinder.putLocal("doRetrieveUniqueLinks", "1");
      }
    }

    // Include cloud folders as child folders when DCS integration is enabled and
    // folders are part of the listing.
    final ConfigurationManager configMgr = ConfigurationManager.getInstance();
    final boolean isDcsIntegrationEnabled = configMgr.isDcsIntegrationEnabled(wccInstance);
    // IncludeCloudFolders is sent when DCS integration is on and child folders are listed: always
    // for FLD_RETRIEVE_CHILD_FOLDERS, for a plain FLD_BROWSE, and for a combined FLD_BROWSE unless
    // it is file-only. FLD_INFO and FLD_RETRIEVE_CHILD_FILES never get it.
    if (isDcsIntegrationEnabled && (query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS 
          || ((query.service == Query.Service.FLD_BROWSE) && (!query.combinedBrowse 
                  ||  (query.combinedBrowse && browseListFilter != DocumentQuery.ListFilter.DOCUMENTS 
                            && !query.combinedCheckedOutByMeFilter))))) {
        requestBinder.putLocal("IncludeCloudFolders", "1");
    }

    IdcContext adminContext = null;
    DataBinder responseBinder = null;
    try {
      // The admin context is acquired inside the try, so it is logged out in the finally even when
      // the request fails. A normal run leaves adminContext null and skips the logout.
      adminContext = (runAsAdmin) ? wccInstance.getAdminUserIdcContext() : null;
      responseBinder = (runAsAdmin) ? getResponseBinder(requestBinder, adminContext) : getResponseBinder(requestBinder);
    }
    finally {
      if (adminContext != null) {
        ((WccInstanceImpl)wccInstance).logout(adminContext);
      }
    }
    
    final DataObject localData = responseBinder.getLocalData();
    final Map<String, Folder> targetsByGuid = new HashMap<String, Folder>();

    DataResultSet resultSet;

    // With one TargetInfo row, the target gets the response's targetPath; with several rows, the
    // targets have no path. Targets are keyed by folder GUID so each FolderInfo row can find its
    // own through fTargetGUID.
    resultSet = responseBinder.getResultSet("TargetInfo");
    if (resultSet != null) {
      List<DataObject> rows = resultSet.getRows();
      if (rows.size() == 1) {
        final String targetPath = parseRidcString((String)localData.get("targetPath"), String.class);
        final Folder f = constructFolder(wccInstanceName, rows.get(0), targetPath, null);
        targetsByGuid.put(f.getFFolderGUID(), f);
      }
      else {
        for (DataObject row : rows) {
          final Folder f = constructFolder(wccInstanceName, row, null, null);
          targetsByGuid.put(f.getFFolderGUID(), f);
        }
      }
    }

    String allFolderGuids;
    // extractPath reads folderPath and then path from the local data. For a multi-GUID request
    // this holds one path per requested folder, separated by bars.
    String rawPath = extractPath(localData);
    assert (rawPath != null);
    // The pattern treats a run of bars as one separator, so "/A||/B" splits into "/A" and "/B".
    // The i-th path belongs to the i-th FolderInfo row, so the row order must match the path
    // order.
    final String[] folderPaths = VERTICAL_BAR_SPLITTER.split(rawPath);
    assert ((folderPaths.length > 0) && (folderPaths[0].length() > 0));

    List<DataObject> rows;

    resultSet = responseBinder.getResultSet("FolderInfo");
    rows = resultSet.getRows();
    assert (rows.size() == folderPaths.length);

    List<Folder> folders;
    folders = new ArrayList<Folder>(folderPaths.length);

    HashMap<String, String> folderGuidToPath;
    folderGuidToPath = new HashMap<String, String>();

    allFolderGuids = null;

    for (int ii = 0; ii < folderPaths.length; ++ii) {
      DataObject folderDataObject;
      String targetGUID;
      Folder target;
      String path;
      Folder folder;
      folderDataObject = rows.get(ii);

      targetGUID = parseRidcString((String)folderDataObject.get("fTargetGUID"), String.class);

      target = null;
      if (targetGUID != null) {
        // A row whose fTargetGUID has no TargetInfo entry gets a null target rather than failing.
        target = targetsByGuid.get(targetGUID);
      }

      path = folderPaths[ii];
      folder = constructFolder(wccInstanceName, folderDataObject, path, target);
      folders.add(folder);

      if (allFolderGuids == null) {
        allFolderGuids = folder.getFFolderGUID();
      }
      else {
        allFolderGuids += "|" + folder.getFFolderGUID();
      }

      // Ensure the path always ends with a slash, so child paths can be built by appending the
      // child's name.
      if (!path.endsWith("/")) {
        // For example, "/A" becomes "/A/", so its child B resolves to "/A/B", while "/" stays "/".
        path += "/";
      }
      folderGuidToPath.put(folder.getFFolderGUID(), path);
    }

    // Checked after all FolderInfo rows are built. Any requested folder that is a query folder
    // makes a listing call fail, while FLD_INFO lookups and combined browse of query folders pass
    // this check.
    for (Folder f : folders) {
      if (f.isQueryFolder() && (retrieveFolders || retrieveFiles)) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support listing query folders");
      }
    }

    if (query.combinedBrowse) {
      final List<AbstractItem> childItems = new ArrayList<>();

      if (browseListFilter != DocumentQuery.ListFilter.DOCUMENTS) {
        {
          // Child shortcut targets are gathered first so each ChildFolders row can attach its
          // target by fTargetGUID. This map is separate from targetsByGuid, which holds the
          // targets of the requested folders.
          final Map<String, Folder> childTargetsByGuid = new HashMap<String, Folder>();
          resultSet = responseBinder.getResultSet("ChildTargetFolders");
          if (resultSet != null) {
            for (DataObject row : resultSet.getRows()) {
              final Folder f = constructFolder(wccInstanceName, row, null, null);
              childTargetsByGuid.put(f.getFFolderGUID(), f);
            }
          }
          resultSet = responseBinder.getResultSet("ChildFolders");
          if (resultSet != null) {
            for (DataObject row : resultSet.getRows()) {
              final String fFolderName = parseRidcString((String)row.get("fFolderName"), String.class);
              final String fParentGUID = parseRidcString((String)row.get("fParentGUID"), String.class);
              assert (fParentGUID != null);
              // A child's path is its parent's slash-terminated path plus its own name. The parent
              // GUID must be one of the requested folders for the lookup to succeed.
              final String parentPath = folderGuidToPath.get(fParentGUID);
              assert (parentPath != null);
              final String childPath = parentPath + fFolderName;

              Folder childTarget = null;
              final String targetGuid = parseRidcString((String)row.get("fTargetGUID"), String.class);
              if (targetGuid != null) {
                childTarget = childTargetsByGuid.get(targetGuid);
              }

              final Folder childFolder = constructFolder(wccInstanceName, row, childPath, childTarget);
              childItems.add(childFolder);
            }
          }
        }
      }

      if (browseListFilter != DocumentQuery.ListFilter.FOLDERS) {
        resultSet = responseBinder.getResultSet("ChildFiles");
        if (resultSet != null) {
          // The custom field list and the document-type display mapping are computed once per
          // result set, not once per row.
          List<DataResultSet.Field> customFields = DocumentManager.getCustomFieldList(resultSet);

          rows = resultSet.getRows();
          final Map<String, String> allDocTypesDisplayMapping = DocumentManager.getInstance().getAllDocTypesMapping(
              wccInstanceName);
          for (DataObject row : rows) {
            final String fFileName = parseRidcString((String)row.get("fFileName"), String.class);
            final String fParentGUID = parseRidcString((String)row.get("fParentGUID"), String.class);
            assert (fParentGUID != null);
            final String parentPath = folderGuidToPath.get(fParentGUID);
            assert (parentPath != null);
            final String childPath = parentPath + fFileName;

            final Link childLink = DocumentManager.constructLink(row, customFields, childPath, responseBinder,
                DocumentManager.RevisionSource.FLD_BROWSE_childfiles, allDocTypesDisplayMapping, wccInstanceName);
            childItems.add(childLink);
          }
        }
      }

      // Combined browse reports a single total across folders and files, taken from
      // TotalChildItemsCount.
      final Long childItemHitCount = parseRidcString((String)localData.get("TotalChildItemsCount"), Long.class);

      query.items = UnmodifiableArrayList.wrap(childItems);
      query.itemsHitCount = childItemHitCount;
    }

    if (retrieveFolders) {
      final List<Folder> childFolders = new ArrayList<Folder>();
      Long childFolderHitCount;
      {
        // The same target-then-children parsing as in combined browse, but the results go into
        // query.folders instead of query.items.
        final Map<String, Folder> childTargetsByGuid = new HashMap<String, Folder>();
        resultSet = responseBinder.getResultSet("ChildTargetFolders");
        if (resultSet != null) {
          for (DataObject row : resultSet.getRows()) {
            final Folder f = constructFolder(wccInstanceName, row, null, null);
            childTargetsByGuid.put(f.getFFolderGUID(), f);
          }
        }
        resultSet = responseBinder.getResultSet("ChildFolders");
        if (resultSet != null) {
          for (DataObject row : resultSet.getRows()) {
            final String fFolderName = parseRidcString((String)row.get("fFolderName"), String.class);
            final String fParentGUID = parseRidcString((String)row.get("fParentGUID"), String.class);
            assert (fParentGUID != null);
            final String parentPath = folderGuidToPath.get(fParentGUID);
            assert (parentPath != null);
            final String childPath = parentPath + fFolderName;

            Folder childTarget = null;
            final String targetGuid = parseRidcString((String)row.get("fTargetGUID"), String.class);
            if (targetGuid != null) {
              childTarget = childTargetsByGuid.get(targetGuid);
            }

            final Folder childFolder = constructFolder(wccInstanceName, row, childPath, childTarget);
            childFolders.add(childFolder);
          }
        }

        // The server's total child folder count, which can exceed the page size. queryLibraries
        // and query(ChildFolderQuery) fall back to offset plus page size when it is absent.
        childFolderHitCount = parseRidcString((String)localData.get("TotalChildFoldersCount"), Long.class);
      }

      query.folders = UnmodifiableArrayList.wrap(childFolders);
      query.foldersHitCount = childFolderHitCount;

    }
    else // retrieveFolders == false
    {
      // The folders themselves, as listed in the FolderInfo result set.

      query.folders = UnmodifiableArrayList.wrap(folders);
      // For FLD_INFO and combined browse, query.folders holds the requested folders themselves,
      // and the hit count equals their number. findByGuid, findByPath and
      // getCachedSystemFolderName read this.
      query.foldersHitCount = (long)folders.size();
    }

    if (retrieveFiles) {
      final List<Link> childLinks = new ArrayList<Link>();
      Long childLinkHitCount;

      resultSet = responseBinder.getResultSet("ChildFiles");
      if (resultSet != null) {
        List<DataResultSet.Field> customFields = DocumentManager.getCustomFieldList(resultSet);

        rows = resultSet.getRows();
        final Map<String, String> allDocTypesDisplayMapping = DocumentManager.getInstance().getAllDocTypesMapping(
            wccInstanceName);
        for (DataObject row : rows) {
          final String fFileName = parseRidcString((String)row.get("fFileName"), String.class);
          final String fParentGUID = parseRidcString((String)row.get("fParentGUID"), String.class);
          assert (fParentGUID != null);
          final String parentPath = folderGuidToPath.get(fParentGUID);
          assert (parentPath != null);
          final String childPath = parentPath + fFileName;

          final Link childLink = DocumentManager.constructLink(row, customFields, childPath, responseBinder,
              DocumentManager.RevisionSource.FLD_BROWSE_childfiles, allDocTypesDisplayMapping, wccInstanceName);
          childLinks.add(childLink);
        }
      }

      // Taken from TotalChildFilesCount, independent of the folder total, because folders and
      // files are paged separately here.
      childLinkHitCount = parseRidcString((String)localData.get("TotalChildFilesCount"), Long.class);

      query.files = UnmodifiableArrayList.wrap(childLinks);
      query.filesHitCount = childLinkHitCount;

    }

    resultSet = responseBinder.getResultSet("USER_ALERTS");
    if (resultSet != null) {
      final List<DataObject> alerts = resultSet.getRows();

      for (DataObject alert : alerts) {
        // An alert counts only when its alertMsg contains both "csAlertTooManySecurityAttributes"
        // and "Accounts"; all other alerts are ignored.
        if (alert.get("alertMsg").indexOf("csAlertTooManySecurityAttributes") != -1 &&
                                                                               alert.get("alertMsg").indexOf("Accounts") != -1) {
          query.isUserOverMaxAccounts = true;
        }
      }
    }
  }


  /**
   * For FLD_BROWSE: both flags give "1", folders only gives "Folders", files only gives "Files",
   * and neither gives null. The child-listing services give "1" only when their own type's flag is
   * set, and FLD_INFO always gives null.
   */
  private static final String getFilterValue(Query.Service service, boolean filterFolders, boolean filterFiles) {
    assert (service != null);

    String value = null;
    switch(service) {
    case FLD_BROWSE: {
      if (filterFolders && filterFiles) {
        value = "1";
      }
      else if (filterFolders) {
        value = "Folders";
      }
      else if (filterFiles) {
        value = "Files";
      }
    }
      break;
    case FLD_RETRIEVE_CHILD_FOLDERS: {
      if (filterFolders) {
        value = "1";
      }
    }
      break;
    case FLD_RETRIEVE_CHILD_FILES: {
      if (filterFiles) {
        value = "1";
      }
    }
      break;
    default:
      break;
    }
    return value;
  }

  /**
   * Runs FLD_FOLDER_SEARCH for a folder or file search query. Pages use startRow and itemCount,
   * the UQL text goes in QueryText, and the results, counts and over-max-accounts flag are written
   * back through the query's setters.
   */
  void executeQuery(final FldSearchQuery query) {
    assert (query != null);

    WccInstance wccInstance = getWccInstance(query.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    int itemOffset = query.getItemOffset();
    int maxItemCount = query.getMaxItemCount();
    s_Logger.log(Level.FINE, "FolderManager#query search ", new Object[] {query.getType(), ": ", wccInstanceName, " ",
        query.getClass().getSimpleName(), " ", Integer.valueOf(itemOffset), " ", Integer.valueOf(maxItemCount)});

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_FOLDER_SEARCH");

    requestBinder.putLocal("doMarkFavorites", "1");

    FldSearchQuery.Type type = query.getType();
    assert (type == FldSearchQuery.Type.FOLDERS) || (type == FldSearchQuery.Type.FILES);
    // Only FOLDERS and FILES are expected. Any other type is sent as "File", since the check is
    // only asserted.
    requestBinder.putLocal("itemType", (type == FldSearchQuery.Type.FOLDERS) ? "Folder" : "File");

    requestBinder.putLocal("startRow", toRidcString(itemOffset));
    requestBinder.putLocal("itemCount", toRidcString(maxItemCount));

    assert (query.getSortField() != null);
    requestBinder.putLocal("SortField", toRidcString(query.getSortField()));
    assert (query.getSortDirection() != null);
    requestBinder.putLocal("SortOrder", toRidcString(query.getSortDirection().toServiceString()));

    // Seeded with the caller's query text filter. For a FolderQuery the name-substring clause is
    // ANDed onto it, and the whole expression is sent as QueryText.
    final UqlExpressionBuilder queryText = new UqlExpressionBuilder(query.getQueryTextFilter());

    if (query instanceof FolderQuery) {
      final FolderQuery fq = (FolderQuery)query;
      
      String nameSubstring = fq.getNameSubstringFilter();
      nameSubstring = StringUtils.trimAndNormalizeEmptyToNull(nameSubstring);
      // The normalized name filter is written back, so callers see the value actually applied, and
      // a blank filter adds no clause.
      fq.setNameSubstringFilter(nameSubstring);
      if (nameSubstring != null) {
        queryText.and("fFolderName <substring> " + UqlExpressionBuilder.quoteLiteral(nameSubstring));
      }
      if(fq.isFavoritedFilter()) {
        requestBinder.putLocal("filterFavorites", "1");
      }
      if(fq.isFollowedFilter()) {
        requestBinder.putLocal("filterFollows", "1");
      }
    }

    // QueryText is always sent, even when the builder holds no clause.
    requestBinder.putLocal("QueryText", toRidcString(queryText.toString()));

    DataBinder responseBinder = getResponseBinder(requestBinder);

    DataResultSet resultSet;

    List<Folder> folders = null;
    List<Link> files = null;

    resultSet = responseBinder.getResultSet("SEARCH_RESULTS");
    if (resultSet != null) {
      List<DataObject> rows = resultSet.getRows();

      if (query.getType() == FldSearchQuery.Type.FOLDERS) {
        folders = new ArrayList<Folder>();
        for (DataObject row : rows) {
          // Search results carry no listing path, so each folder is built with a null path and no
          // target, and constructFolder falls back to any path columns in the row.
          final Folder f = constructFolder(wccInstanceName, row, null, null);
          folders.add(f);
        }
      }
      else // query.getType() == FILES
      {
        assert (query.getType() == FldSearchQuery.Type.FILES);
        files = new ArrayList<Link>();

        List<DataResultSet.Field> customFields = DocumentManager.getCustomFieldList(resultSet);

        Map<String, String> allDocTypesDisplayMapping = DocumentManager.getInstance().getAllDocTypesMapping(wccInstanceName);

        for (DataObject row : rows) {
          final Link l = DocumentManager.constructLink(row, customFields, null, responseBinder,
              DocumentManager.RevisionSource.FLD_FOLDER_SEARCH_search_results, allDocTypesDisplayMapping, wccInstanceName);
          files.add(l);
        }
      }
    }

    if (query.getType() == FldSearchQuery.Type.FOLDERS) {
      query.setFolders(UnmodifiableArrayList.wrap(folders));
      query.setItemCount(folders.size());

      // The same end-of-list rule as the listings: no TotalCount and a short page give offset plus
      // size, for example 0 and 4 give 4.
      Long hitCount = parseRidcString(responseBinder.getLocal("TotalCount"), Long.class);
      if ((hitCount == null) && (folders.size() < maxItemCount)) {
        // We reached the end of the actual result list, and not a limit.
        hitCount = (long)itemOffset + (long)folders.size();
      }
      query.setHitCount(hitCount);
    }
    else // query.getType() == FILES
    {
      assert (query.getType() == FldSearchQuery.Type.FILES);

      query.setFiles(UnmodifiableArrayList.wrap(files));
      query.setItemCount(files.size());

      Long hitCount = parseRidcString(responseBinder.getLocal("TotalCount"), Long.class);
      if ((hitCount == null) && (files.size() < maxItemCount)) {
        // We reached the end of the actual result list, and not a limit.
        hitCount = (long)itemOffset + (long)files.size();
      }
      query.setHitCount(hitCount);
    }

    resultSet = responseBinder.getResultSet("USER_ALERTS");
    if (resultSet != null) {
      final List<DataObject> alerts = resultSet.getRows();

      for (DataObject alert : alerts) {
        if ((alert.get("alertMsg").indexOf("csAlertTooManySecurityAttributes") != -1) &&
                                                                                  (alert.get("alertMsg").indexOf("Accounts") != -1)) {
          // Unlike executeQuery(Query), the scan stops at the first matching alert, since the flag
          // only needs setting once.
          query.setUserOverMaxAccountsForQuery(true);
          break;
        }
      }
    }
  }

  /**
   * Matches one or more consecutive bars, so empty segments between bars are not produced.
   */
  private static final Pattern VERTICAL_BAR_SPLITTER = Pattern.compile("\\|+");

  /**
   * Returns a system folder's name from the shared cache, or fetches it once with FLD_INFO through
   * the admin context and caches it. The cached value is therefore the same for every user of the
   * instance.
   */
  private static String getCachedSystemFolderName(String wccInstanceName, final String fFolderGUID) {
    assert (fFolderGUID != null);

    FolderManager fm = getInstance();
    WccInstance wccInstance = fm.getWccInstance(wccInstanceName);
    wccInstanceName = wccInstance.getName();

    // For example, instance W1 and FLD_USERS give "SystemFolderName.W1.FLD_USERS". The instance
    // name is the resolved one, so the same instance always hits the same key.
    String cacheKey = "SystemFolderName." + wccInstanceName + "." + fFolderGUID;
    String fFolderName = (String)fm.getFromSharedCache(cacheKey);
    if (fFolderName == null) {
      Query query = new Query();
      query.wccInstance = wccInstance;
      query.service = Query.Service.FLD_INFO;
      query.guid = fFolderGUID;
      // runAsAdmin is true, so the name is read with the admin context rather than the current
      // user's.
      fm.executeQuery(query, true);
      assert (query.folders != null);
      assert (query.folders.size() == 1);
      fFolderName = query.folders.get(0).getFFolderName();
      assert (fFolderName != null);
      fm.putInSharedCache(cacheKey, fFolderName, Integer.MAX_VALUE);
    }

    return fFolderName;
  }

  /**
   * Turns one result row into a Folder or Library. It copies a fixed set of columns, each parsed
   * to its declared type, then adds path and target, and picks the class from fIsLibrary. A null
   * path argument falls back to path columns in the row.
   */
  private Folder constructFolder(final String wccInstanceName, final DataObject dataObject, String path, final Folder target) {
    assert (dataObject != null);
    assert (wccInstanceName != null);

    // Common properties
    Map<String, Serializable> properties;
    properties = new HashMap<String, Serializable>();

    // The GUID is parsed before the property map is filled because it decides whether the root
    // folder's name is replaced.
    String fFolderGUID = parseRidcString((String)dataObject.get("fFolderGUID"), String.class);
    putProperty(properties, "fFolderGUID", dataObject, String.class);
    putProperty(properties, "fParentGUID", dataObject, String.class);

    // The root folder gets the localized root label as its name and display name.
    if (fFolderGUID.equals(getRootFolderGuid())) {
      // The root folder gets the localized root label as both its name and its display name,
      // replacing whatever the server sent for those two properties.
      properties.put(
          "fFolderName",
          LocalizationUtils.formatMessage(ModelResourceBundle.class, "FOLDER_ROOT_LABEL"));
      properties.put(
          "fDisplayName",
          LocalizationUtils.formatMessage(ModelResourceBundle.class, "FOLDER_ROOT_LABEL"));
    }
    else {
      putProperty(properties, "fFolderName", dataObject, String.class);
      putProperty(properties, "fDisplayName", dataObject, String.class);
    }

    putProperty(properties, "fFolderType", dataObject, String.class);
    putProperty(properties, "fFolderDescription", dataObject, String.class);
    putProperty(properties, "fDisplayDescription", dataObject, String.class);

    putProperty(properties, "fTargetGUID", dataObject, String.class);
    putProperty(properties, "fOwner", dataObject, String.class);
    putProperty(properties, "fCreator", dataObject, String.class);
    putProperty(properties, "fLastModifier", dataObject, String.class);
    putProperty(properties, "fCreateDate", dataObject, Timestamp.class);
    putProperty(properties, "fLastModifiedDate", dataObject, Timestamp.class);

    putProperty(properties, "fSecurityGroup", dataObject, String.class);
    putProperty(properties, "fDocAccount", dataObject, String.class);

    putProperty(properties, "fLibraryType", dataObject, Integer.class);
    putProperty(properties, "fApplication", dataObject, String.class);

    putProperty(properties, "fDocClasses", dataObject, String.class);
    putProperty(properties, "fPromptForMetadata", dataObject, Boolean.class);
    putProperty(properties, "fInhibitPropagation", dataObject, Long.class);
    putProperty(properties, "fClbraAliasList", dataObject, String.class);
    putProperty(properties, "fClbraRoleList", dataObject, String.class);
    putProperty(properties, "fClbraUserList", dataObject, String.class);

    putProperty(properties, "fIsFavorite", dataObject, Boolean.class);
    putProperty(properties, "fIsBrokenShortcut", dataObject, Boolean.class);

    putProperty(properties, "fQueryText", dataObject, String.class);
    putProperty(properties, "fQueryFilter", dataObject, String.class);
    putProperty(properties, "fSortField", dataObject, String.class);
    putProperty(properties, "fSortOrder", dataObject, String.class);

    putProperty(properties, "fRepository", dataObject, String.class);

    putProperty(properties, "filterFavorites", dataObject, Boolean.class);
    putProperty(properties, "filterFollows", dataObject, Boolean.class);
    
    putProperty(properties, "fDCSFolderGUID", dataObject, String.class);
    putProperty(properties, "dLinkUrl", dataObject, String.class);
    putProperty(properties, "dAppLinkRefreshToken", dataObject, String.class);
    putProperty(properties, "dAppLinkAccessToken", dataObject, String.class);
    putProperty(properties, "dRoleName", dataObject, String.class);

    // putProperty's return value is reused: the parsed fIsLibrary decides whether a Library or a
    // plain Folder is built.
    Boolean fIsLibrary = (Boolean)putProperty(properties, "fIsLibrary", dataObject, Boolean.class);

    if (path == null) {
      path = extractPath(dataObject);
    }

    // The path is stored only when known, so search-result folders without a path column have no
    // "path" property.
    if (path != null) {
      properties.put("path", path);
    }

    // The target Folder is stored under "target" in the same property map as the scalar values.
    if (target != null) {
      ((Map)properties).put("target", target);
    }

    Folder o;
    if ((fIsLibrary != null) && fIsLibrary.booleanValue()) {
      o = new Library();
    }
    else {
      o = new Folder();
    }

    // throwIfPropertyNotKnown is true, so a column added above must also be known to Folder, or
    // setProperties is asked to throw.
    o.setProperties(wccInstanceName, properties, true /* throwIfPropertyNotKnown */);
    return o;
  }

  /**
   * Builds the Folder returned by create, update and createAppLink from a service response's local
   * data, with a shortcut target when one is present.
   */
  private Folder constructFolder(final String wccInstanceName, final DataBinder responseBinder) {
    assert (wccInstanceName != null);
    assert (responseBinder != null);

    final String fTargetGUID = parseRidcString(responseBinder.getLocal("fTargetGUID"), String.class);
    Folder target = null;

    // TargetInfo is only consulted when the local data has fTargetGUID, and it is expected to hold
    // exactly one row.
    if (fTargetGUID != null) {
      DataResultSet resultSet;

      resultSet = responseBinder.getResultSet("TargetInfo");
      if (resultSet != null) {
        List<DataObject> rows = resultSet.getRows();
        assert (rows.size() == 1);
        final DataObject targetInfo = rows.get(0);
        target = constructFolder(wccInstanceName, targetInfo, null, null);
      }
    }

    final Folder folder = constructFolder(wccInstanceName, responseBinder.getLocalData(), null, target);
    return folder;
  }

  /**
   * folderPath takes precedence over path. Null is returned when neither is set.
   */
  private String extractPath(DataObject dataObject) {

    String path = parseRidcString((String)dataObject.get("folderPath"), String.class);
    if (path == null) {
      path = parseRidcString((String)dataObject.get("path"), String.class);
    }

    return path;
  }
}
