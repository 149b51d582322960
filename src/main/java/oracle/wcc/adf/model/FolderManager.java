/*
 * Wraps the content server's folder services in one shared manager. Each public method checks its
 * arguments and resolves the WccInstance. It then fills a DataBinder with a service name and local
 * fields, sends it through the inherited getResponseBinder, and turns the response rows into
 * Folder, Library or Link objects. Listing calls fill a package-private Query holder, pass it to
 * executeQuery, and read back the lists and hit counts written into it. A session cache records
 * library containers the user cannot read, and a shared cache holds system folder names; both are
 * keyed by instance name and folder GUID.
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
 * getWccInstance, createRequestBinder, getResponseBinder, the request-parameter setters,
 * toRidcString, parseRidcString, putProperty and the session and shared cache calls used below are
 * not declared in this class, so they come from AbstractManager or its ancestors.
 */
public class FolderManager extends AbstractManager {
    
    private static final WccLogger s_Logger = WccLogger.getLogger();
    
    /**
     * Created eagerly when the class loads. The private constructor means this is the only
     * instance, and it is the one that getCachedSystemFolderName and Query.executeQuery reach
     * through getInstance.
     */
    private static final FolderManager s_Instance = new FolderManager();
    
    private FolderManager() {
        // Intentionally empty
    }
    
    public static final FolderManager getInstance() {
        return s_Instance;
    }
    
    /**
     * Looks up one folder by GUID through FLD_INFO and returns the single folder executeQuery
     * builds from the response. A null or empty GUID is rejected before any instance lookup or
     * request. The name is read back from the resolved instance so the log shows the instance
     * actually used, not the argument.
     */
    public Folder findByGuid(String wccInstanceName, String fFolderGUID) {
        fFolderGUID = StringUtils.normalizeEmptyStringToNull(fFolderGUID);
        if (fFolderGUID == null) {
            throw new IllegalArgumentException("fFolderGUID");
        }
        WccInstance wccInstance = getWccInstance(wccInstanceName);
        wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#findByGuid: ", wccInstanceName, " ", fFolderGUID);
        
        Query query = new Query();
        query.wccInstance = wccInstance;
        query.service = Query.Service.FLD_INFO;
        query.guid = fFolderGUID;
        // FLD_INFO sets neither retrieveFolders nor retrieveFiles in executeQuery. query.folders
        // therefore holds the requested folder itself, not its children, with one entry per path
        // in the response path list.
        executeQuery(query);
        
        assert query.folders != null;
        assert query.folders.size() == 1;
        
        return query.folders.get(0);
    }
    
    /**
     * Works like findByGuid but sends the path and leaves guid null. executeQuery puts path into
     * the request ahead of guid, so only the path reaches the server.
     */
    public Folder findByPath(String wccInstanceName, String path) {
        path = StringUtils.normalizeEmptyStringToNull(path);
        if (path == null) {
            throw new IllegalArgumentException("path");
        }
        WccInstance wccInstance = getWccInstance(wccInstanceName);
        wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#findByPath: ", wccInstanceName, " ", path);
        
        Query query = new Query();
        query.wccInstance = wccInstance;
        query.service = Query.Service.FLD_INFO;
        query.path = path;
        executeQuery(query);
        
        assert query.folders != null;
        assert query.folders.size() == 1;
        
        return query.folders.get(0);
    }
    
    /**
     * Lists one page of libraries with at most one retry. If the first attempt fails with the
     * error number tested below, verifyReadableLibraryContainers probes both containers and marks
     * the unreadable ones in the session cache, and the second queryLibraries call leaves those
     * containers out. Any other WccException, and any failure of the retry, reaches the caller
     * unchanged.
     */
    public void query(LibraryQuery libraryQuery) {
        if (libraryQuery == null) {
            throw new NullPointerException("libraryQuery");
        }
        // The offset and count are read here only for the log line; queryLibraries reads them
        // again from the same query object.
        WccInstance wccInstance = getWccInstance(libraryQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        int itemOffset = libraryQuery.getItemOffset();
        int maxItemCount = libraryQuery.getMaxItemCount();
        
        s_Logger.log(Level.FINE, "FolderManager#query libraries: ",
            wccInstanceName, " ", itemOffset, " ", maxItemCount);
        
        try {
            queryLibraries(libraryQuery);
        } catch (WccException wcce) {
            // Only retry when a libraries container is not readable
            if (wcce.getErrorNumber() != 12418) {
                throw wcce; // NOPMD
            }
            
            // Try to ensure this user is able to read the libraries container folders
            verifyReadableLibraryContainers(wccInstanceName);
            
            // Try again
            queryLibraries(libraryQuery);
        }
    }
    
    /**
     * Probes the enterprise and system library containers in that order through findByGuid. A
     * readable container has its not-readable entry overwritten with null, passing -1 as the
     * lifetime. An unreadable one gets Boolean.TRUE with an Integer.MAX_VALUE lifetime, which
     * queryLibraries reads to drop that GUID. Any other error stops the loop and propagates, so
     * the second container is then left unprobed.
     */
    private void verifyReadableLibraryContainers(String wccInstanceName) {
        String[] guids = new String[] { getEnterpriseLibrariesFolderGuid(),
            getSystemLibrariesFolderGuid() };
        for (String guid : guids) {
            try {
                findByGuid(wccInstanceName, guid);
                
                // Can read this container now. Need to clear cache in case it
                // is cached not readable
                putInSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid), null, -1);
                
            } catch (WccException iwe) {
                // Only a not readable container is handled here
                if (iwe.getErrorNumber() != 12418) {
                    throw iwe; // NOPMD
                }
                s_Logger.log(Level.FINE, "Libraries container not readable: ", guid);
                
                // Cache in session as not readable
                putInSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid),
                    Boolean.TRUE, Integer.MAX_VALUE);
            }
        }
    }
    
    /**
     * Both the writes in verifyReadableLibraryContainers and the read in queryLibraries must build
     * the key the same way. For an instance named inst1 and the enterprise container the key is
     * NotReadable.inst1.FLD_ENTERPRISE_LIBRARY.
     */
    private String getNotReadableFolderCacheKey(String wccInstanceName, String guid) {
        assert wccInstanceName != null;
        assert guid != null;
        return "NotReadable." + wccInstanceName + "." + guid;
    }
    
    /**
     * Sends one FLD_RETRIEVE_CHILD_FOLDERS request whose parent GUID is a bar-joined list of the
     * visible library containers, so children of both containers come back as one sorted, paged
     * list. The container set comes from the type filter or, without one, from whether the user is
     * authenticated. The created-by-me filter then drops the system container, and containers
     * cached as not readable are removed last. If no container is left, an empty result is stored
     * without calling the server.
     */
    private void queryLibraries(LibraryQuery libraryQuery) {
        assert libraryQuery != null;
        WccInstance wccInstance = getWccInstance(libraryQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        int itemOffset = libraryQuery.getItemOffset();
        int maxItemCount = libraryQuery.getMaxItemCount();
        
        s_Logger.log(Level.FINE, "FolderManager#queryLibraries: ",
            wccInstanceName, " ", itemOffset, " ", maxItemCount);
        
        String entLibs = getEnterpriseLibrariesFolderGuid();
        String systemLibs = getSystemLibrariesFolderGuid();
        
        // A set, so the same container added twice is sent once. The joined order follows HashSet
        // iteration rather than the order of the add calls.
        HashSet<String> guids = new HashSet<String>();
        UqlExpressionBuilder foldersFilterQuery = new UqlExpressionBuilder();
        
        LibraryQuery.TypeFilter typeFilter = libraryQuery.getLibraryTypeFilter();
        if (typeFilter != null) {
            // An explicit filter selects exactly one container. Any TypeFilter constant without a
            // case here throws UnsupportedOperationException, so a new constant needs its own
            // branch.
            switch (typeFilter) {
            case ENTERPRISE:
                guids.add(entLibs);
                break;
            case SYSTEM:
                guids.add(systemLibs);
                break;
            default:
                throw new UnsupportedOperationException(
                    "Unsupported library type filter: " + typeFilter);
            }
        } else {
            // Include as many as we have permission for
            if (ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
                guids.add(entLibs);
                guids.add(systemLibs);
            } else {
                guids.add(entLibs);
            }
        }
        
        // Created-by-me applies only to enterprise libraries. The system container is removed, and
        // an fCreator match on this session's username for the instance is added to the UQL
        // filter, with the name passed through quoteLiteral.
        if (libraryQuery.isCreatedByMeFilter()) {
            guids.remove(systemLibs);
            String me = WccContext.getWccSession().getUsernameForWccInstance(wccInstance);
            foldersFilterQuery.and("fCreator <matches> " + UqlExpressionBuilder.quoteLiteral(me));
        }
        
        // Remove not readable folders from the set to execute query for
        for (String guid : new String[] { entLibs, systemLibs }) {
            if (getFromSessionCache(getNotReadableFolderCacheKey(wccInstanceName, guid)) != null) {
                guids.remove(guid);
            }
        }
        if (guids.isEmpty()) {
            // The empty case uses a hit count of 0 because no container could contribute rows;
            // this path sends no request.
            libraryQuery.setLibraries(UnmodifiableArrayList.<Library>emptyList());
            libraryQuery.setItemCount(0);
            libraryQuery.setHitCount(0L);
            
        } else {
            Query query = new Query();
            query.wccInstance = wccInstance;
            query.service = Query.Service.FLD_RETRIEVE_CHILD_FOLDERS;
            // With both containers left the guid becomes
            // FLD_ENTERPRISE_LIBRARY|FLD_SYSTEM_LIBRARY, in set iteration order. The bar also
            // makes executeQuery add doRetrieveUniqueLinks.
            query.guid = StringUtils.concatenate(guids, "|");
            query.foldersSortField = libraryQuery.getSortField();
            query.foldersSortDirection = libraryQuery.getSortDirection();
            query.foldersOffset = itemOffset;
            query.foldersMaxCount = maxItemCount;
            query.foldersIsFavoritedFilter = libraryQuery.isFavoritedFilter();
            query.foldersIsFollowedFilter = libraryQuery.isFollowedFilter();
            
            String nameSubstring = libraryQuery.getNameSubstringFilter();
            nameSubstring = StringUtils.trimAndNormalizeEmptyToNull(nameSubstring);
            // The trimmed value is written back so the caller's query reflects the filter actually
            // applied. A blank string becomes null and adds no clause.
            libraryQuery.setNameSubstringFilter(nameSubstring);
            if (nameSubstring != null) {
                foldersFilterQuery.and("fFolderName <substring> "
                    + UqlExpressionBuilder.quoteLiteral(nameSubstring));
            }
            
            // executeQuery drops this filter when it is null or only whitespace after trimming, so
            // an empty builder adds nothing to the request.
            query.foldersFilterQuery = foldersFilterQuery.getUqlExpression();
            
            executeQuery(query);
            
            assert query.folders != null;
            Long hitCount = query.foldersHitCount;
            // foldersHitCount comes from the server's TotalChildFoldersCount. When that is
            // missing, a short page means the end was reached, so the total is offset plus rows
            // returned: offset 40, max 20 and 7 rows gives 47. A full page leaves the hit count
            // null, meaning unknown.
            if (hitCount == null) {
                if (query.folders.size() < maxItemCount) {
                    hitCount = Long.valueOf((long)itemOffset + query.folders.size());
                }
            }
            
            int size = query.folders.size();
            if (size == 0) {
                libraryQuery.setLibraries(UnmodifiableArrayList.<Library>emptyList());
                
            } else {
                List<Library> libraries = new ArrayList<Library>(size);
                
                // Rows from the library containers are expected to have fIsLibrary set, which
                // makes constructFolder build a Library. A plain Folder here would fail the cast.
                for (Folder f : query.folders) {
                    assert f.isLibrary();
                    libraries.add((Library)f);
                }
                
                libraryQuery.setLibraries(UnmodifiableArrayList.wrap(libraries));
            }
            // The item count is the size of this page, not the total, which is carried separately
            // by the hit count.
            libraryQuery.setItemCount(size);
            libraryQuery.setHitCount(hitCount);
            
            // The flag is only ever set to true here, so a flag already set on this query object
            // is never cleared by a later page.
            if (query.isUserOverMaxAccounts) {
                libraryQuery.setUserOverMaxAccountsForQuery(true);
            }
        }
    }
    
    /**
     * Lists one page of a folder's direct children through FLD_RETRIEVE_CHILD_FOLDERS. It uses
     * Query's default fFolderName ascending sort and no favorite, follow or UQL filters.
     * validate() runs first, so a malformed query fails before the instance is resolved or any
     * request is sent.
     */
    public void query(ChildFolderQuery childFolderQuery) {
        if (childFolderQuery == null) {
            throw new NullPointerException("childFolderQuery");
        }
        
        childFolderQuery.validate();
        
        String fFolderGUID = childFolderQuery.getFFolderGUID();
        WccInstance wccInstance = getWccInstance(childFolderQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        int itemOffset = childFolderQuery.getItemOffset();
        int maxItemCount = childFolderQuery.getMaxItemCount();
        
        s_Logger.log(Level.FINE, "FolderManager#query child folders: ",
            wccInstanceName, " ", fFolderGUID, " ", itemOffset, " ", maxItemCount);
        
        Query query = new Query();
        query.wccInstance = wccInstance;
        query.service = Query.Service.FLD_RETRIEVE_CHILD_FOLDERS;
        query.guid = fFolderGUID;
        query.foldersOffset = itemOffset;
        query.foldersMaxCount = maxItemCount;
        executeQuery(query);
        
        assert query.folders != null;
        Long hitCount = query.foldersHitCount;
        if (hitCount == null) {
            // Approximate the hitCount from the counts of items that were returned
            if (query.folders.size() < maxItemCount) {
                hitCount = Long.valueOf((long)itemOffset + query.folders.size());
            }
        }
        
        // The folders list is the unmodifiable list executeQuery built, handed to the query object
        // without copying.
        childFolderQuery.setFolders(query.folders);
        childFolderQuery.setItemCount(query.folders.size());
        childFolderQuery.setHitCount(hitCount);
    }
    
    /**
     * Passes the query straight to the search executeQuery overload. Unlike the shortcut overloads
     * below, validate() is not called first.
     */
    public void query(FolderQuery query) {
        if (query == null) {
            throw new NullPointerException("query");
        }
       
        executeQuery(query);
    }
    
    /**
     * validate() runs before executeQuery, so an invalid shortcut query fails without a server
     * call; the document-shortcut overload below follows the same order.
     */
    public void query(FolderShortcutQuery query) {
        if (query == null) {
            throw new NullPointerException("query");
        }
        
        query.validate();
        
        executeQuery(query);
    }
    
    public void query(DocumentShortcutQuery query) {
        if (query == null) {
            throw new NullPointerException("query");
        }
        
        query.validate();
        
        executeQuery(query);
    }
    
    /**
     * Creates a plain folder, library, shortcut, query folder or cloud folder with
     * FLD_CREATE_FOLDER and returns a new Folder built from the response, not the argument. The
     * type-specific branch runs before the shared fields are written because a library replaces
     * the caller's owner and parent. The folder name is required. The description is always sent
     * through toRidcString, while the other optional fields are sent only when non-null.
     */
    public Folder create(Folder folder) {
        
        if (folder == null) {
            throw new NullPointerException("folder");
        }
        String fFolderName = StringUtils.normalizeEmptyStringToNull(folder.getFFolderName());
        if (fFolderName == null) {
            throw new IllegalArgumentException("Folder must have FFolderName property set");
        }
        
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        
        String fFolderDescription = folder.getFFolderDescription();
        String fParentGUID = folder.getFParentGUID();
        String fOwner = folder.getFOwner();
        String fSecurityGroup = folder.getFSecurityGroup();
        String fDocAccount = folder.getFDocAccount();
        String fClbraUserList = folder.getFClbraUserList();
        String fClbraRoleList = folder.getFClbraRoleList();
        String fClbraAliasList = folder.getFClbraAliasList();
        // Only the library branch assigns these three fields; for every other kind they stay null,
        // so setRequestParameterIfNotNull leaves them out of the request.
        String fDocClasses = null;
        Integer fIsLibrary = null;
        Integer fLibraryType = null;
        
        s_Logger.log(Level.FINE, "FolderManager#create: ", wccInstanceName, " ", fParentGUID, " ",
            fFolderName);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_CREATE_FOLDER");
        
        if (folder.isLibrary()) {
            Library lib = (Library)folder;
            
            // Owner of a new library is the user creating it
            fOwner = WccContext.getWccSession().getUsernameForWccInstance(wccInstance);
            
            fIsLibrary = Integer.valueOf(1);
            fLibraryType = lib.getFLibraryType();
            fDocClasses = lib.getFDocClasses();
            
            // Only library type 1 can be created, and its parent is always forced to the
            // enterprise libraries container, whatever FParentGUID the caller set. Any other type
            // throws before the request is sent. A null FLibraryType throws NullPointerException
            // when the switch unboxes it.
            switch (fLibraryType) {
            case 1:
                fParentGUID = getEnterpriseLibrariesFolderGuid();
                break;
            default:
                throw new UnsupportedOperationException("Not allowed to create library of type "
                    + fLibraryType);
            }
        } else if (folder.isShortcut()) {
            // A shortcut is sent as a soft folder pointing at FTargetGUID. An empty target is
            // rejected, and fInhibitPropagation is sent as the fixed value 17L.
            String fTargetGUID = StringUtils.normalizeEmptyStringToNull(folder.getFTargetGUID());
            if (fTargetGUID == null) {
                throw new IllegalArgumentException("Shortcuts require FTargetGUID property");
            }
            setRequiredRequestParameter(requestBinder, "fTargetGUID", fTargetGUID);
            setRequiredRequestParameter(requestBinder, "fFolderType", "soft");
            setRequiredRequestParameter(requestBinder, "fInhibitPropagation",
                Long.valueOf(17L));
        } else if (folder.isQueryFolder()) {
            // A query folder carries its own search definition. The fixed query format, inhibit
            // value and forced security inheritance are always sent, and the sort field and order
            // must be non-empty. The query text goes through setRequiredRequestParameter even when
            // null, while the filter and the favorite and follow flags are sent only when set.
            String fApplication = folder.getFApplication();
            assert "query".equals(fApplication);
            setRequiredRequestParameter(requestBinder, "fApplication", fApplication);
            
            setRequiredRequestParameter(requestBinder, "fQueryFormat", "Universal");
            setRequiredRequestParameter(requestBinder, "fInhibitPropagation",
                Long.valueOf(17L));
            setRequiredRequestParameter(requestBinder,
                "isForceInheritSecurityForFolderCreation", "1");
            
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
        } else if (folder.isCloudFolder()) {
            // A cloud folder sends its fApplication and, when the folder reports one, the shared
            // flag as fShareDCSFolder.
            String fApplication = folder.getFApplication();
            assert "framework.cloud".equals(fApplication);
            setRequiredRequestParameter(requestBinder, "fApplication", fApplication);
            setRequestParameterIfNotNull(requestBinder, "fShareDCSFolder", folder.isCloudFolderShared());
        }

        // Checked after the branches because a library's parent is assigned there; every other
        // kind needs the caller's FParentGUID.
        if (fParentGUID == null) {
            throw new IllegalArgumentException("Folder must have FParentGUID property");
        }
        // When the configuration does not handle duplicate names, FailDuplicates is sent as the
        // conflict method. Otherwise ConflictResolutionMethod is left out of the request entirely.
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if (!resolveDupName) {
            requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
        }
        // The same flag is sent by executeQuery and the search method. constructFolder reads
        // fIsFavorite from response rows.
        requestBinder.putLocal("doMarkFavorites", "1");
        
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
        
        // The response's local data describes the new folder. The two-argument constructFolder
        // also attaches the shortcut target from TargetInfo when fTargetGUID is present.
        DataBinder responseBinder = getResponseBinder(requestBinder);
        Folder newFolder = constructFolder(wccInstanceName, responseBinder);
        
        return newFolder;
    }
    
    /**
     * Requests an app link for an existing cloud folder with GENERATE_DCS_APP_LINK and returns the
     * Folder built from the response. It sends the folder GUID and the session's time zone ID. The
     * name must be non-empty though it is only logged, and the GUID is checked for null only, so
     * an empty string passes.
     */
    public Folder createAppLink(Folder folder) {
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
        assert ADFContext.getCurrent().getSecurityContext().isAuthenticated();
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FolderManager#createAppLink: ", wccInstanceName, " ", fFolderGUID, " ",
            fFolderName);
        DataBinder requestBinder = createRequestBinder(wccInstance, "GENERATE_DCS_APP_LINK");
        // The ID string of the user's preferred time zone, taken from the session's localization
        // preferences, is what goes into UserTimeZone.
        TimeZone timeZone = WccContext.getWccSession().getLocalizationPreferences().getTimeZone();
        requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
        requestBinder.putLocal("UserTimeZone", toRidcString(timeZone.getID()));
        DataBinder responseBinder = getResponseBinder(requestBinder);
        return constructFolder(wccInstanceName, responseBinder);
    }
    
    /**
     * Shares a cloud folder through DCS_SHARE_FOLDER using only its GUID. The response is fetched
     * only so that server errors surface as exceptions, and nothing is returned. The argument
     * checks match createAppLink.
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
        assert ADFContext.getCurrent().getSecurityContext().isAuthenticated();
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FolderManager#shareCloudFolder: ", wccInstanceName, " ", fFolderGUID, " ",
            fFolderName);
        DataBinder requestBinder = createRequestBinder(wccInstance, "DCS_SHARE_FOLDER");
        requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
        getResponseBinder(requestBinder);
    }
    
    /**
     * Reverses shareCloudFolder through DCS_UNSHARE_FOLDER with the same checks; only the GUID is
     * sent, and the response is discarded.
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
        assert ADFContext.getCurrent().getSecurityContext().isAuthenticated();
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FolderManager#unshareCloudFolder: ", wccInstanceName, " ", fFolderGUID, " ",
            fFolderName);
        DataBinder requestBinder = createRequestBinder(wccInstance, "DCS_UNSHARE_FOLDER");
        requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
        getResponseBinder(requestBinder);
    }
    
    /**
     * Edits a folder with FLD_EDIT_FOLDER and returns a new Folder built from the response,
     * leaving the argument unchanged. fFolderGUID is the required key. The second array is the set
     * of property names handed to setRequestParametersForUpdate as editable, so a newly editable
     * folder property must be added to it.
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
        
        s_Logger.log(Level.FINE, "FolderManager#update: ", wccInstanceName, " ", folder.getFFolderName(),
            " ", fFolderGUID);
        
        String[] requiredProperties = new String[] { "fFolderGUID" };
        String[] dirtyProperties = new String[] { "fFolderName", "fFolderDescription", "fOwner",
                                                  "fDocClasses",
                                                  "fSecurityGroup", "fDocAccount",
                                                  "fClbraAliasList", "fClbraRoleList", "fClbraUserList",
                                                  "fPromptForMetadata", "fInhibitPropagation",
                                                  // Query folder properties:
                                                  "fQueryText", "fQueryFilter",
                                                  "fSortField", "fSortOrder",
                                                  "filterFavorites", "filterFollows" };
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FOLDER");
        setRequestParametersForUpdate(requestBinder, folder, requiredProperties, dirtyProperties);
        
        // Response provides updated Folder
        DataBinder responseBinder = getResponseBinder(requestBinder);
        Folder newFolder = constructFolder(wccInstanceName, responseBinder);
        
        return newFolder;
    }
    
    /**
     * Reads a folder's default metadata through FLD_GET_METADATA_RULES from the single
     * FolderExtendedMeta row. Each column is converted by putCustomProperty according to its
     * declared field type, and fFolderGUID is removed afterwards. With no result set or no rows,
     * defaultMeta stays null and null is what is passed to UnmodifiableHashMap.wrap.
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
        
        s_Logger.log(Level.FINE, "FolderManager#getDefaultMetadata: ", wccInstanceName, " ",
            folder.getFFolderName(), " ", fFolderGUID);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_GET_METADATA_RULES");
        setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);
        
        DataBinder responseBinder = getResponseBinder(requestBinder);
        
        HashMap<String, Serializable> defaultMeta = null;
        
        DataResultSet extendedMetaRS = responseBinder.getResultSet("FolderExtendedMeta");
        if ((extendedMetaRS != null) && !extendedMetaRS.getRows().isEmpty()) {
            List<DataObject> rows = extendedMetaRS.getRows();
            assert rows.size() == 1;
            DataObject row = rows.get(0);
            
            defaultMeta = new HashMap<String, Serializable>();
            for (DataResultSet.Field field : extendedMetaRS.getFields()) {
                String name = field.getName();
                DataResultSet.Field.Type type = field.getType();
                
                // Convert value to Java type and put in the custom properties map
                putCustomProperty(defaultMeta, name, row, type);
            }
            
            // fFolderGUID is not part of the default metadata
            defaultMeta.remove("fFolderGUID");
        }
        
        return UnmodifiableHashMap.wrap(defaultMeta);
    }
    
    /**
     * Writes default metadata with FLD_EDIT_METADATA_RULES, one local field per map entry, each
     * value converted by toRidcString. A null or empty map is rejected up front. A null key throws
     * during the loop, after earlier entries were already put, but before any request is sent.
     */
    public void updateDefaultMetadata(Folder folder, Map<String, Serializable> defaultMetadata) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }
        String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (fFolderGUID == null) {
            throw new IllegalArgumentException("folder must have FFolderGUID property");
        }
        if ((defaultMetadata == null) || defaultMetadata.isEmpty()) {
            throw new IllegalArgumentException("null or empty defaultMetadata map");
        }
        
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#updateDefaultMetadata: ", wccInstanceName, " ",
            folder.getFFolderName(), " ", fFolderGUID);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_METADATA_RULES");
        setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);
        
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
     * Pushes metadata from a folder to its contents with FLD_PROPAGATE. The recursive and
     * file-inherit switches are added only when forcePropagation is set or the folder is a query
     * folder. FldAllowPropagatingEmptyValue is always sent as 1.
     */
    public void propagateMetadata(Folder folder, Map<String, Serializable> metadata,
                                  boolean foldersOnly, boolean forcePropagation,
                                  boolean propagateAsAdmin) {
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
        
        s_Logger.log(Level.FINE, "FolderManager#propagateMetadata: ", wccInstanceName,
            " ", folder.getFFolderName(), " ", fFolderGUID);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_PROPAGATE");
        setRequiredRequestParameter(requestBinder, "fFolderGUID", fFolderGUID);
        // The boolean is handed to setRequiredRequestParameter, which does the conversion to a
        // request value.
        setRequiredRequestParameter(requestBinder, "propagateToFoldersOnly", foldersOnly);
        
        if (forcePropagation) {
            setRequiredRequestParameter(requestBinder, "isForceRecursive", "1");
        }
        if (folder.isQueryFolder()) {
            setRequiredRequestParameter(requestBinder, "isForceFileInherit", "1");
        }
        setRequiredRequestParameter(requestBinder, "FldAllowPropagatingEmptyValue", "1");
        
        // Each entry is sent twice: its value, plus a companion field with :isSelected appended
        // and set to 1. An entry xComments therefore yields the locals xComments and
        // xComments:isSelected.
        for (Map.Entry<String, Serializable> entry : metadata.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                throw new IllegalArgumentException("defaultMetadata map contains null key");
            }
            requestBinder.putLocal(key, toRidcString(entry.getValue()));
            requestBinder.putLocal(key + ":isSelected", "1");
        }
        
        // The admin IdcContext is obtained only for this call and logged out in the finally block,
        // even when the request throws. The cast requires the instance to be a WccInstanceImpl.
        if (propagateAsAdmin) {
            IdcContext systemIdcContext = null;
            try {
                systemIdcContext = wccInstance.getAdminUserIdcContext();
                getResponseBinder(requestBinder, systemIdcContext);
            } finally {
                if (systemIdcContext != null) {
                    ((WccInstanceImpl) wccInstance).logout(systemIdcContext);
                }
            }
        } else {
            getResponseBinder(requestBinder);
        }
        
    }
    
    /**
     * Deletes one folder with FLD_DELETE, sent as item1 in the form fFolderGUID:<guid>.
     * isMoveToTrash is 1 or 0 according to ConfigurationManager.isTrashEnabled for this instance.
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
        
        s_Logger.log(Level.FINE, "FolderManager#delete: ", wccInstanceName, " ", folder.getFFolderName(),
            " ", fFolderGUID);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
        requestBinder.putLocal("item1", toRidcString("fFolderGUID:" + fFolderGUID));
        requestBinder.putLocal("isMoveToTrash",
            (ConfigurationManager.getInstance().isTrashEnabled(wccInstance) ? "1" : "0"));
        
        getResponseBinder(requestBinder);
    }
    
    /**
     * Empty my trash
     */
    public void emptyTrash() {
        // User must be authenticated for Trash
        ensureAuthenticatedForTrash();

        // Every trash method passes no instance names, so getWccInstance alone chooses the
        // instance whose trash is used.
        WccInstance wccInstance = getWccInstance(new String[0]);
        assert wccInstance != null;
        
        String wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#empty trash : ", wccInstanceName);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EMPTY_TRASH");
        getResponseBinder(requestBinder);
    }
    
    private void ensureAuthenticatedForTrash() {
        // User must be authenticated for Trash
        if (!ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
            throw new SecurityException("User must be authenticated to access Trash");
        }
    }
    
    /**
     * Delete a single item from Trash (after validating it belongs to current user)
     * @param item Single item to delete from trash
     * @return Number of items deleted
     */
    public int deleteFromTrash(AbstractItem item) {
        assert item != null;
        // Wraps the item in a one-element list, so the same authentication, ownership and request
        // steps apply; the result is 1 unless an exception is thrown.
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
        items.add(item);
        return deleteFromTrash(items);
    }
    
    /**
     * Delete items from Trash (after validating they all belong to current user)
     * @param items List of items to delete from trash
     * @return Number of items deleted
     */
    public int deleteFromTrash(List<AbstractItem> items) {
        // Permanently removes items already in the user's trash. After the authentication check,
        // validateTrashItems requires every item's parent to be the user's trash folder. One
        // FLD_DELETE then carries all items with permanentDelete set to 1 and isMoveToTrash set to
        // 0. The return value is the count from setBinderForItems, which equals items.size()
        // whenever no exception is thrown.
        int itemsToDelete = 0;
        
        assert items != null && !items.isEmpty();

        WccInstance wccInstance = getWccInstance(new String[0]);
        assert wccInstance != null;
        
        String wccInstanceName = wccInstance.getName();
        DataBinder requestBinder = null;
        
        // User must be authenticated for Trash
        ensureAuthenticatedForTrash();
        
        validateTrashItems(wccInstance, items);
        
        s_Logger.log(Level.FINE, "FolderManager#deleteFromTrash delete from trash : ", wccInstanceName,
            (items.size() > 1 ? "multiple items" : "single item"));
        
        requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
        
        // Set up items ridc field
        itemsToDelete = setBinderForItems(requestBinder, items);
        
        // Setting permanentDelete flag for hard delete
        requestBinder.putLocal("permanentDelete", "1");
        
        // Do not move the items to trash again
        requestBinder.putLocal("isMoveToTrash", "0");
        
        getResponseBinder(requestBinder);
        
        return itemsToDelete;
    }
    
    /**
     * Restore items from Trash (after validating they all belong to current user)
     * @param items List of items to restore from trash
     * @return Number of items restored
     */
    public int restoreFromTrash(List<AbstractItem> items) {      
        // Restores trash items with one FLD_RESTORE request, after the same authentication and
        // ownership checks as deleteFromTrash. It sends only the joined items field and returns
        // how many items were listed in it.
        int itemsToRestore = 0;
        
        assert items != null && !items.isEmpty();

        WccInstance wccInstance = getWccInstance(new String[0]);
        assert wccInstance != null;
        
        String wccInstanceName = wccInstance.getName();
        DataBinder requestBinder = null;
        
        // User must be authenticated for Trash
        ensureAuthenticatedForTrash();
        
        validateTrashItems(wccInstance, items);

        s_Logger.log(Level.FINE, "FolderManager#restoreFromTrash restore from trash : ",
            wccInstanceName, (items.size() > 1 ? "multiple items" : "single item"));
        
        requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE");
        
        // Set up items ridc field
        itemsToRestore = setBinderForItems(requestBinder, items);
        
        // No other flags needed for restore
        getResponseBinder(requestBinder);
        
        return itemsToRestore;
    }

    /**
     * Only direct children of the current user's trash folder pass. An item nested deeper has a
     * different parent GUID and causes a SecurityException. The whole list is checked before any
     * request, so one failing item aborts the entire operation.
     */
    private void validateTrashItems(WccInstance wccInstance, List<AbstractItem> items) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("items");
        } 
        
        // Ensure we only act on items that belong to logged in user's Trash
        String userTrashGuid = getUserTrashFolderGuid(wccInstance);
        
        for (AbstractItem item : items) {
            String parentGuid = null;
            
            // Only folders, links and shortcuts allowed as items
            if ((item instanceof Folder) || (item instanceof Library)) {
                parentGuid = ((Folder) item).getFParentGUID();
            } else if (item instanceof Link) {
                parentGuid = ((Link) item).getFParentGUID();
            } else {
                throw new IllegalArgumentException("Unhandled type from Trash");
            }
            
            if (!userTrashGuid.equals(parentGuid)) {
                throw new SecurityException("Trash item does not belong to current user");
            }
        }
    }

    /**
     * Joins the items into one comma-separated items field: a folder becomes fFolderGUID:<guid>
     * and a link fFileGUID:<guid>. For a folder F1 and a link L1 the value is
     * fFolderGUID:F1,fFileGUID:L1 and the return is 2. An empty list puts nothing and returns 0.
     * This is a different field from the single item1 that delete uses.
     */
    private int setBinderForItems(DataBinder requestBinder, List<AbstractItem> items) {
        int itemCount = 0;
        StringBuilder strBldr = new StringBuilder();
        
        for (AbstractItem delItem : items) {
            assert delItem != null;
            
            if (itemCount > 0) {
                strBldr.append(',');
            }

            // Only folders and links allowed as items
            if ((delItem instanceof Folder) || (delItem instanceof Library)) {
                Folder delFolder = (Folder) delItem;
                String guid = delFolder.getFFolderGUID();
                assert guid != null;
                strBldr.append("fFolderGUID:").append(guid);
            } else if (delItem instanceof Link) {
                Link delLink = (Link) delItem;
                String guid = delLink.getFFileGUID();
                assert guid != null;
                strBldr.append("fFileGUID:").append(guid);
            } else {
                throw new IllegalArgumentException("Unhandled type from Trash");
            }
            
            ++itemCount;
        }

        if (itemCount > 0) {
            requestBinder.putLocal("items", strBldr.toString());
        }
        return itemCount;
    }

    /**
     * copy sends the constant's name unchanged as ConflictResolutionMethod, so renaming a constant
     * changes the request value.
     */
    public enum CopyNameConflictResolution {
        /**
         * Fail copy if duplicate file or folder name is detected
         */
        FailDuplicates,
        
        /**
         * Automatically deal with duplicate file or folder name
         */
        ResolveDuplicates
    }
    
    /**
     * Copy folder to the specified destination folder.
     */
    public void copy(Folder folder, Folder destinationFolder,
                     CopyNameConflictResolution conflictResolution) {
        // Passes a null child GUID, so no fDCSChildDestination field is sent.
        copy(folder, destinationFolder, null, conflictResolution);
    }
    
    /**
     * Copies a folder with FLD_COPY into a destination folder, or into a child DCS folder of a
     * cloud destination. Checks run in this order: source GUID, destination GUID, destination
     * fApplication, conflict mode, child GUID only for a cloud destination, and ResolveDuplicates
     * for any cloud destination. Both folders must then resolve to the same instance name.
     */
    public void copy(Folder folder, Folder destinationFolder, String dcsChildFolderGUID,
                     CopyNameConflictResolution conflictResolution) {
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
        String destFolderGuid = StringUtils
                .normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
        if (destFolderGuid == null) {
            throw new IllegalArgumentException(
                    "destinationFolder must have FFolderGUID property");
        }
        String destFolderFApp = StringUtils
                .normalizeEmptyStringToNull(destinationFolder.getFApplication());
        if (destFolderFApp == null) {
            throw new IllegalArgumentException(
                    "destinationFolder must have FApplication property");
        }
        if (conflictResolution == null) {
            throw new NullPointerException("conflictResolution");
        }
        // An empty child GUID is treated as absent, so it neither triggers the cloud check nor
        // sends fDCSChildDestination.
        dcsChildFolderGUID = StringUtils.normalizeEmptyStringToNull(dcsChildFolderGUID);
        if ((dcsChildFolderGUID != null) && !destinationFolder.isCloudFolder()) {
            throw new IllegalArgumentException("destinationFolder must be a cloud folder");
        }
        // Copying into a cloud folder with FailDuplicates throws before any request, even when no
        // child GUID is given.
        if (destinationFolder.isCloudFolder()
                && (conflictResolution != CopyNameConflictResolution.ResolveDuplicates)) {
            throw new IllegalArgumentException(
                    "conflictResolution must be ResolveDuplicates for copying to cloud folder"
                            + " or child DCS folder");
        }
        WccInstance folderWccInstance = getWccInstance(folder.getWccInstanceName());
        String folderWccInstanceName = folderWccInstance.getName();
        WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
        String destFolderWccInstanceName = destFolderWccInstance.getName();
        // The instances are compared by resolved name, so two different name arguments that
        // resolve to the same instance are allowed.
        if (!folderWccInstanceName.equals(destFolderWccInstanceName)) {
            throw new UnsupportedOperationException("Copy across repositories not supported");
        }

        s_Logger.log(Level.FINE, "FolderManager#copy: ",
                folderWccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID, " ",
                destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ",
                destFolderGuid, " ", dcsChildFolderGUID);
        
        DataBinder requestBinder = createRequestBinder(folderWccInstance, "FLD_COPY");
        
        String destinationParam = "fFolderGUID:" + destFolderGuid;
        setRequiredRequestParameter(requestBinder, "destination", destinationParam);
        
        setRequestParameterIfNotNull(requestBinder, "fDCSChildDestination", dcsChildFolderGUID);
        
        String itemParam = "fFolderGUID:" + fFolderGUID;
        setRequiredRequestParameter(requestBinder, "item1", itemParam);
        
        // Always sent here, unlike create and move, which send only FailDuplicates and only when
        // the configuration does not handle duplicate names.
        setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod", 
            conflictResolution.toString());
        // FldCopyOfStringKey is added, set to wwFldCopyofSuffix, only when the configuration does
        // not handle duplicate names and the caller chose ResolveDuplicates.
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if (!resolveDupName) {
            if (conflictResolution == CopyNameConflictResolution.ResolveDuplicates) {
                setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey",
                                        "wwFldCopyofSuffix");
            }
        }
        getResponseBinder(requestBinder);
    }
    
    /**
     * Moves a folder with FLD_MOVE into the destination given as fFolderGUID:<guid>. Unlike copy,
     * the destination's fApplication is not required and there are no cloud options.
     * FailDuplicates is sent only when the configuration does not handle duplicate names.
     */
    public void move(Folder folder, Folder destinationFolder) {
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
        String destFolderGuid = StringUtils
                .normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
        if (destFolderGuid == null) {
            throw new IllegalArgumentException(
                    "destinationFolder must have FFolderGUID property");
        }
        WccInstance folderWccInstance = getWccInstance(folder.getWccInstanceName());
        String folderWccInstanceName = folderWccInstance.getName();
        WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
        String destFolderWccInstanceName = destFolderWccInstance.getName();
        if (!folderWccInstanceName.equals(destFolderWccInstanceName)) {
            throw new UnsupportedOperationException("Move across repositories not supported");
        }
        
        s_Logger.log(Level.FINE, "FolderManager#copy: ",
                folderWccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID, " ",
                destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ", destFolderGuid);
        
        DataBinder requestBinder = createRequestBinder(folderWccInstance, "FLD_MOVE");
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if (!resolveDupName) {
            requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
        }
        
        requestBinder.putLocal("destination", toRidcString("fFolderGUID:"
                + destFolderGuid));
        requestBinder.putLocal("item1", toRidcString("fFolderGUID:" + fFolderGUID));
        getResponseBinder(requestBinder);
        
    }
    
    /**
     * Follows a folder through FLD_SUBSCRIBE. The folder's own GUID goes into the fParentGUID
     * field, and unfollow below uses the same field for FLD_UNSUBSCRIBE.
     */
    public void follow(Folder folder) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }
        
        String guid = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (guid == null) {
            throw new IllegalArgumentException("Folder must have FFolderGUID property set");
        }
        
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#follow: ", wccInstanceName, " ",
            folder.getFFolderName(), " ", guid);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_SUBSCRIBE");
        setRequiredRequestParameter(requestBinder, "fParentGUID", guid);
        getResponseBinder(requestBinder);
    }
    
    public void unfollow(Folder folder) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }
        
        String guid = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (guid == null) {
            throw new IllegalArgumentException("Folder must have FFolderGUID property set");
        }
        
        WccInstance wccInstance = getWccInstance(folder.getWccInstanceName());
        String wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#unfollow: ", wccInstanceName, " ",
            folder.getFFolderName(), " ", guid);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_UNSUBSCRIBE");
        setRequiredRequestParameter(requestBinder, "fParentGUID", guid);
        getResponseBinder(requestBinder);
    }
    
    /**
     * Fixed system folder GUIDs returned without any server call. Each one starts with FLD_, which
     * is the prefix isSystemFolder tests for.
     */
    public static final String getRootFolderGuid() {
        return "FLD_ROOT";
    }
    
    public static final String getEnterpriseLibrariesFolderGuid() {
        return "FLD_ENTERPRISE_LIBRARY";
    }
    
    public static final String getSystemLibrariesFolderGuid() {
        return "FLD_SYSTEM_LIBRARY";
    }
    
    public static final String getCheckedOutContentSystemLibraryGuid() {
        return "FLD_CHECKED_OUT_CONTENT";
    }
    
    public static final String getExpiredContentSystemLibraryGuid() {
        return "FLD_EXPIRED_CONTENT";
    }
    
    public static final String getWorkInProgressSystemLibraryGuid() {
        return "FLD_WORK_IN_PROGRESS";
    }
    
    public static final String getContentInWorkflowSystemLibraryGuid() {
        return "FLD_WORKFLOW_CONTENT";
    }
    
    /**
     * Built from the session's username for the instance, so for user1 it is
     * FLD_USER:user1:FAVORITES; no request is made.
     */
    public String getUserFavoritesFolderGuid(WccInstance wccInstance) {
        WccSession wccSession = WccContext.getWccSession();
        String username = wccSession.getUsernameForWccInstance(wccInstance);
        return "FLD_USER:" + username + ":FAVORITES";
    }
    
    public String getUserTrashFolderGuid(WccInstance wccInstance) {
        WccSession wccSession = WccContext.getWccSession();
        String username = wccSession.getUsernameForWccInstance(wccInstance);
        return "FLD_TRASH:" + username;
    }
    
    /**
     * The users folder GUID is written inline here, while the two library names below reuse the
     * getters. All three go through the shared name cache.
     */
    public static final String getUsersFFolderName(String wccInstanceName) {
        return getCachedSystemFolderName(wccInstanceName, "FLD_USERS");
    }
    
    public static final String getEnterpriseLibrariesFFolderName(String wccInstanceName) {
        return getCachedSystemFolderName(wccInstanceName, getEnterpriseLibrariesFolderGuid());
    }
    
    public static final String getSystemLibrariesFFolderName(String wccInstanceName) {
        return getCachedSystemFolderName(wccInstanceName, getSystemLibrariesFolderGuid());
    }
    
    /**
     * A prefix test only: any GUID starting with FLD_ counts, including per-user GUIDs such as
     * FLD_USER:user1 and FLD_TRASH:user1. A folder with a null GUID gives false.
     */
    public static final boolean isSystemFolder(Folder folder) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }
        String fFolderGUID = folder.getFFolderGUID();
        return (fFolderGUID != null) && fFolderGUID.startsWith("FLD_");
    }
    
    /**
     * Mutable request-and-result holder for executeQuery. The caller sets wccInstance, service,
     * either path or guid, and the fields for the chosen mode; executeQuery writes the folders,
     * files, items and their hit counts back. The -1 offsets and counts mean unset, and
     * executeQuery's asserts reject them in the mode that uses them.
     */
    static final class Query {
        WccInstance wccInstance;
        
        /**
         * createRequestBinder receives the constant's toString as the service name, so each
         * constant must match a server service name exactly.
         */
        static enum Service {
            FLD_INFO,
            FLD_BROWSE,
            FLD_RETRIEVE_CHILD_FOLDERS,
            FLD_RETRIEVE_CHILD_FILES
        }
        
        Service service;
        String path;
        String guid;
        /**
         * Set to true by executeQuery when a USER_ALERTS row reports too many account security
         * attributes.
         */
        boolean isUserOverMaxAccounts = false;
        
        /**
         * Used only when combinedBrowse is false and the service is FLD_BROWSE or
         * FLD_RETRIEVE_CHILD_FOLDERS.
         */
        int foldersOffset = -1;
        int foldersMaxCount = -1;
        String foldersFilterQuery; // null allowed
        String foldersSortField = "fFolderName";
        SortDirection foldersSortDirection = SortDirection.ASCENDING;
        boolean foldersIsFavoritedFilter = false;
        boolean foldersIsFollowedFilter = false;
        
        /**
         * Used only when combinedBrowse is false and the service is FLD_BROWSE or
         * FLD_RETRIEVE_CHILD_FILES.
         */
        int filesOffset = -1;
        int filesMaxCount = -1;
        String filesFilterQuery; // null allowed
        String filesSortField = "fFileName";
        SortDirection filesSortDirection = SortDirection.ASCENDING;
        boolean filesIsFavoritedFilter = false;
        boolean filesIsFollowedFilter = false;
        
        /**
         * When combinedBrowse is true the separate folder and file fields above are ignored and
         * results go to items and itemsHitCount. combinedSortField must then be fItemName or
         * fLastModifiedDate.
         */
        boolean combinedBrowse = false;
        int combinedOffset = -1;
        int combinedMaxCount = -1;
        String combinedSortField = "fItemName";
        SortDirection combinedSortDirection = SortDirection.ASCENDING;
        /**
         * DOCUMENTS asks for files only, FOLDERS for folders only, and null or any other value for
         * both.
         */
        DocumentQuery.ListFilter combinedBrowseListFilter = null;
        boolean combinedIsFavoritedFilter = false;
        boolean combinedIsFollowedFilter = false;
        boolean combinedCheckedOutByMeFilter = false;
        String combinedFilesFilterQuery;
        String combinedFoldersFilterQuery;
        
        /**
         * folders holds the children when child folders were retrieved, and otherwise the folders
         * the request itself named.
         */
        UnmodifiableArrayList<Folder> folders;
        Long foldersHitCount;
        UnmodifiableArrayList<Link> files;
        Long filesHitCount;
        UnmodifiableArrayList<AbstractItem> items;
        Long itemsHitCount;
        
        /**
         * Lets package code run a query without holding the manager; it always runs as the current
         * user, never as admin.
         */
        void executeQuery() {
            FolderManager.getInstance().executeQuery(this);
        }
    }
    
    private void executeQuery(Query query) {
        executeQuery(query, false);
    }
    
    /**
     * Runs one folder service call described by query and writes the results back into it. The
     * request is built from the mode flags, sent as admin when asked, and the admin context is
     * logged out afterwards. The response's path list and FolderInfo rows are then paired by index
     * to build the requested folders and a GUID-to-path map. That map is what gives each child row
     * a full path through its fParentGUID, so the requested folders must be read before any
     * children.
     */
    private void executeQuery(Query query, boolean runAsAdmin) {
        assert query != null;
        assert query.wccInstance != null;
        assert query.service != null;
        
        WccInstance wccInstance = query.wccInstance;
        String wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "FolderManager#executeQuery: ",
            wccInstanceName, " ", query.service, " ", query.path, " ", query.guid);
        
        // FLD_BROWSE without combinedBrowse sets both flags, FLD_RETRIEVE_CHILD_FOLDERS and
        // FLD_RETRIEVE_CHILD_FILES set one each, and FLD_INFO sets neither. With combinedBrowse
        // both are false and the combined branch reads the children.
        boolean retrieveFolders = !query.combinedBrowse
                && ((query.service == Query.Service.FLD_BROWSE) ||
                    (query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS));
        boolean retrieveFiles = !query.combinedBrowse
                && ((query.service == Query.Service.FLD_BROWSE) ||
                    (query.service == Query.Service.FLD_RETRIEVE_CHILD_FILES));
        
        DocumentQuery.ListFilter browseListFilter = query.combinedBrowseListFilter;
        
        DataBinder requestBinder = createRequestBinder(wccInstance, query.service.toString());
        
        requestBinder.putLocal("doMarkFavorites", "1");
        requestBinder.putLocal("constructListingMarkup", "0");
        // IsIncludeTrash is set to 0 only for the two services that list child folders.
        if (query.service == Query.Service.FLD_BROWSE ||
            query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS) {
            requestBinder.putLocal("IsIncludeTrash", "0");
        }
        
        if (query.combinedBrowse) {
            requestBinder.putLocal("doCombinedBrowse", "1");
            requestBinder.putLocal("foldersFirst", "1");
            requestBinder.putLocal("doRetrieveTargetInfo", "1");
            // The mode starts as contribution and takes the environment's fldBrowsingMode only
            // when that value is contribution or consumption. An empty value falls back silently;
            // any other value falls back with a FINE log entry.
            String mode = "contribution"; // Default browsing mode
            Map<String, String> configCsEnv =
                ConfigurationManager.getInstance().getEnvironmentKeyEvents(wccInstance);
            if (configCsEnv != null && configCsEnv.containsKey("fldBrowsingMode")) {
                mode = configCsEnv.get("fldBrowsingMode");
                if (mode == null || mode.isEmpty()) {
                    mode = "contribution";
                } else {
                    if (!"contribution".equals(mode) && !"consumption".equals(mode)) {
                        s_Logger.log(Level.FINE,
                            "Invalid fldBrowseMode setting from the CS config:", mode);
                        mode = "contribution";
                    }
                }
            }
            requestBinder.putLocal("fldBrowsingMode", mode);
            
            assert query.combinedOffset >= 0;
            assert query.combinedMaxCount >= 0;
            assert query.combinedSortField != null;
            assert query.combinedSortDirection != null;
            
            String combinedFoldersSortField = null;
            String combinedFilesSortField = null;
            // Maps the combined sort name onto per-type columns: fItemName sorts folders by
            // fFolderName and files by fFileName, and fLastModifiedDate sorts folders by
            // fLastModifiedDate and files by dInDate. Any other name leaves both columns null.
            if (query.combinedSortField.equals("fItemName")) {
                combinedFoldersSortField = "fFolderName";
                combinedFilesSortField = "fFileName";
            } else if (query.combinedSortField.equals("fLastModifiedDate")) {
                combinedFoldersSortField = "fLastModifiedDate";
                combinedFilesSortField = "dInDate";
            }
            
            assert combinedFoldersSortField != null;
            assert combinedFilesSortField != null;
            
            // The checked-out-by-me filter forces a files-only request even when the list filter
            // asks for folders or both, so only file paging, file sort and the file filter are
            // sent.
            if ((browseListFilter == DocumentQuery.ListFilter.DOCUMENTS) ||
                    query.combinedCheckedOutByMeFilter) {
                requestBinder.putLocal("itemType", "File");
                requestBinder.putLocal("fileStartRow", toRidcString(query.combinedOffset));
                requestBinder.putLocal("fileCount", toRidcString(query.combinedMaxCount));
                requestBinder.putLocal("filesSortField",
                    toRidcString(combinedFilesSortField));
                requestBinder.putLocal("filesSortOrder",
                    query.combinedSortDirection.toServiceString());

                // The assignment inside the condition trims only when the filter is non-null,
                // matching the nested form used in the other branches.
                String trimmed;
                if (query.combinedFilesFilterQuery != null
                        && !(trimmed = query.combinedFilesFilterQuery.trim()).isEmpty()) {
                    requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
                }
            } else if (browseListFilter == DocumentQuery.ListFilter.FOLDERS) {
                requestBinder.putLocal("itemType", "Folder");
                requestBinder.putLocal("folderStartRow", toRidcString(query.combinedOffset));
                requestBinder.putLocal("folderCount", toRidcString(query.combinedMaxCount));
                requestBinder.putLocal("foldersSortField",
                    toRidcString(combinedFoldersSortField));
                requestBinder.putLocal("foldersSortOrder",
                    query.combinedSortDirection.toServiceString());
                if (query.combinedFoldersFilterQuery != null) {
                    String trimmed = query.combinedFoldersFilterQuery.trim();
                    if (!trimmed.isEmpty()) {
                        requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
                    }
                }
            } else {
                // With no usable list filter, one combined page is requested through
                // combinedStartRow and combinedCount. Both sort pairs and both filters are sent.
                requestBinder.putLocal("combinedStartRow", toRidcString(query.combinedOffset));
                requestBinder.putLocal("combinedCount", toRidcString(query.combinedMaxCount));
                requestBinder.putLocal("filesSortField",
                    toRidcString(combinedFilesSortField));
                requestBinder.putLocal("filesSortOrder",
                    query.combinedSortDirection.toServiceString());
                requestBinder.putLocal("foldersSortField",
                    toRidcString(combinedFoldersSortField));
                requestBinder.putLocal("foldersSortOrder",
                    query.combinedSortDirection.toServiceString());
                
                if (query.combinedFilesFilterQuery != null) {
                    String trimmed = query.combinedFilesFilterQuery.trim();
                    if (!trimmed.isEmpty()) {
                        requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
                    }
                }
                if (query.combinedFoldersFilterQuery != null) {
                    String trimmed = query.combinedFoldersFilterQuery.trim();
                    if (!trimmed.isEmpty()) {
                        requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
                    }
                }
            }

            // In combined mode the favorite and follow filters are always sent as 1, with no
            // per-type encoding; that encoding comes from getFilterValue only in the other mode.
            if (query.combinedIsFavoritedFilter) {
                requestBinder.putLocal("filterFavorites", "1");
            }
            if (query.combinedIsFollowedFilter) {
                requestBinder.putLocal("filterFollows", "1");
            }
        } else {
            if (retrieveFolders) {
                requestBinder.putLocal("doRetrieveTargetInfo", "1");
                
                assert query.foldersOffset >= 0;
                requestBinder.putLocal("folderStartRow", toRidcString(query.foldersOffset));
                assert query.foldersMaxCount >= 0;
                requestBinder.putLocal("folderCount", toRidcString(query.foldersMaxCount));
                if (query.foldersFilterQuery != null) {
                    String trimmed = query.foldersFilterQuery.trim();
                    if (!trimmed.isEmpty()) {
                        requestBinder.putLocal("foldersFilterQuery", toRidcString(trimmed));
                    }
                }
                
                assert query.foldersSortField != null;
                requestBinder.putLocal("foldersSortField", toRidcString(query.foldersSortField));
                
                assert query.foldersSortDirection != null;
                requestBinder.putLocal("foldersSortOrder",
                    query.foldersSortDirection.toServiceString());
            }
            if (retrieveFiles) {
                assert query.filesOffset >= 0;
                requestBinder.putLocal("fileStartRow", toRidcString(query.filesOffset));
                assert query.filesMaxCount >= 0;
                requestBinder.putLocal("fileCount", toRidcString(query.filesMaxCount));
                if (query.filesFilterQuery != null) {
                    String trimmed = query.filesFilterQuery.trim();
                    if (!trimmed.isEmpty()) {
                        requestBinder.putLocal("filesFilterQuery", toRidcString(trimmed));
                    }
                }
                
                // Separate file listings always use contribution mode; the environment setting is
                // read only for combined browsing.
                requestBinder.putLocal("fldBrowsingMode", "contribution");
                
                assert query.filesSortField != null;
                requestBinder.putLocal("filesSortField", toRidcString(query.filesSortField));
                
                assert query.filesSortDirection != null;
                requestBinder.putLocal("filesSortOrder",
                    query.filesSortDirection.toServiceString());
            }
            
            // getFilterValue returns null when no filter applies, so the field is left out.
            setRequestParameterIfNotNull(requestBinder,
                "filterFavorites", getFilterValue(query.service,
                    query.foldersIsFavoritedFilter, query.filesIsFavoritedFilter));
            setRequestParameterIfNotNull(requestBinder,
                "filterFollows", getFilterValue(query.service,
                    query.foldersIsFollowedFilter, query.filesIsFollowedFilter));
        }
        
        assert query.guid != null || query.path != null;
        
        // When both path and guid are set, only the path is sent.
        if (query.path != null) {
            requestBinder.putLocal("path", toRidcString(query.path));
        } else {
            assert query.guid != null;
            
            String fFolderGUID = query.guid;
            requestBinder.putLocal("fFolderGUID", toRidcString(fFolderGUID));
            
            if (fFolderGUID.indexOf('|') != -1) {
                // NOTE: "doRetrieveUniqueLinks" is only set when there is a GUID list
                requestBinder.putLocal("doRetrieveUniqueLinks", "1");
            }
        }
        
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        boolean isDcsIntegrationEnabled = configMgr.isDcsIntegrationEnabled(wccInstance);
        
        // Cloud folders are requested only when DCS integration is on and the call lists folders.
        // That is always the case for FLD_RETRIEVE_CHILD_FOLDERS, and for FLD_BROWSE unless it is
        // a combined browse limited to documents or to items checked out by me. FLD_INFO and
        // FLD_RETRIEVE_CHILD_FILES never request them.
        if (isDcsIntegrationEnabled &&
            (query.service == Query.Service.FLD_RETRIEVE_CHILD_FOLDERS ||
            (query.service == Query.Service.FLD_BROWSE && (!query.combinedBrowse ||
                (query.combinedBrowse && browseListFilter != DocumentQuery.ListFilter.DOCUMENTS
                    && !query.combinedCheckedOutByMeFilter))))) {            
            requestBinder.putLocal("IncludeCloudFolders", "1");
        }
        
        // Get the responseBinder as admin or userContext:
        DataBinder responseBinder = null;
        // The admin context is obtained only when runAsAdmin is true, and it is logged out in the
        // finally block even when the request throws.
        IdcContext adminContext = null;
        try {
            adminContext = runAsAdmin ? wccInstance.getAdminUserIdcContext() : null;
            responseBinder = runAsAdmin ?
                getResponseBinder(requestBinder, adminContext) : getResponseBinder(requestBinder);

            // Response provides folder, childfiles and childfolders
        } finally {
            if (adminContext != null) {
                ((WccInstanceImpl)wccInstance).logout(adminContext);
            }
        }
        
        // Get local data from the responseBinder:
        DataObject localData = responseBinder.getLocalData();
        
        // Shortcut targets of the requested folders, keyed by GUID. With one TargetInfo row, that
        // target takes its path from the targetPath local field. With several rows, each target's
        // path comes from its own row through constructFolder.
        Map<String, Folder> targetsByGuid = new HashMap<String, Folder>();
        
        DataResultSet targetInfoResultSet = responseBinder.getResultSet("TargetInfo");
        if (targetInfoResultSet != null) {
            List<DataObject> rows = targetInfoResultSet.getRows();
            if (rows.size() == 1) {
                String targetPath = parseRidcString(localData.get("targetPath"),
                    String.class);
                Folder f = constructFolder(wccInstanceName, rows.get(0), targetPath, null);
                targetsByGuid.put(f.getFFolderGUID(), f);
            } else {
                for (DataObject row : rows) {
                    Folder f = constructFolder(wccInstanceName, row, null, null);
                    targetsByGuid.put(f.getFFolderGUID(), f);
                }
            }
        }
        
        // The path field lists the requested folders, joined with bars when several GUIDs were
        // sent. For example /A|/B splits into /A and /B, a run of bars counts as one separator,
        // and the i-th path belongs to the i-th FolderInfo row.
        String rawPath = extractPath(localData);
        assert rawPath != null;
        
        String[] folderPaths = VERTICAL_BAR_SPLITTER.split(rawPath);
        assert (folderPaths.length > 0) && folderPaths[0].length() > 0;
        
        DataResultSet resultSet = responseBinder.getResultSet("FolderInfo");
        List<DataObject> rows = resultSet.getRows();
        assert rows.size() == folderPaths.length;
        
        List<Folder> folders = new ArrayList<Folder>(folderPaths.length);
        
        HashMap<String, String> folderGuidToPath = new HashMap<String, String>();
        
        String allFolderGuids = null;
        for (int ii = 0; ii < folderPaths.length; ++ii) {
            DataObject folderDataObject = rows.get(ii);
            // A requested folder that is a shortcut is linked to its target from targetsByGuid. A
            // target GUID with no matching TargetInfo row leaves target null.
            String targetGUID =
                parseRidcString(
                    folderDataObject.get("fTargetGUID"), String.class);
            Folder target = null;
            if (targetGUID != null) {
                target = targetsByGuid.get(targetGUID);
            }
            
            String path = folderPaths[ii];
            Folder folder = constructFolder(wccInstanceName, folderDataObject, path, target);
            folders.add(folder);
            
            if (allFolderGuids == null) {
                allFolderGuids = folder.getFFolderGUID();
            } else {
                allFolderGuids += ("|" + folder.getFFolderGUID());
            }
            
            // Ensure trailing slash on parent folder path
            if (!path.endsWith("/")) {
                // /A becomes /A/, so a child named Docs whose parent is /A gets the path /A/Docs.
                path += "/";
            }
            
            folderGuidToPath.put(folder.getFFolderGUID(), path);
        }
        
        // Query folders can be described but not listed. If any requested folder is a query folder
        // and child folders or files were requested, the call throws after the server request and
        // before any child is read. Combined browse is not stopped here because both flags are
        // false then.
        for (Folder f : folders) {
            if (f.isQueryFolder()) {
                if (retrieveFolders || retrieveFiles) {
                    throw new UnsupportedOperationException(getClass().getSimpleName()
                        + " does not support listing query folders");
                }
            }
        }

        // Combined results list child folders before child files in items. The hit count is the
        // server's TotalChildItemsCount, not the number of rows read.
        if (query.combinedBrowse) {
            List<AbstractItem> childItems = new ArrayList<AbstractItem>();
            
            if (browseListFilter != DocumentQuery.ListFilter.DOCUMENTS) {
                // Get the child folder's targets
                Map<String, Folder> childTargetsByGuid = new HashMap<String, Folder>();

                // Targets of shortcut children are gathered first so each child row can be linked
                // to its target by fTargetGUID.
                resultSet = responseBinder.getResultSet("ChildTargetFolders");
                if (resultSet != null) {
                    for (DataObject row : resultSet.getRows()) {
                        Folder f = constructFolder(wccInstanceName, row, null, null);
                        childTargetsByGuid.put(f.getFFolderGUID(), f);
                    }
                }

                resultSet = responseBinder.getResultSet("ChildFolders");
                if (resultSet != null) {
                    for (DataObject row : resultSet.getRows()) {
                        String fFolderName =
                            parseRidcString(row.get("fFolderName"), String.class);
                        String fParentGUID =
                            parseRidcString(
                                row.get("fParentGUID"), String.class);
                        assert fParentGUID != null;
                        
                        String parentPath = folderGuidToPath.get(fParentGUID);
                        assert parentPath != null;
                        
                        String childPath = parentPath + fFolderName;
                        Folder childTarget = null;
                        String targetGuid =
                            parseRidcString(row.get("fTargetGUID"), String.class);
                        if (targetGuid != null) {
                            childTarget = childTargetsByGuid.get(targetGuid);
                        }

                        final Folder childFolder =
                            constructFolder(wccInstanceName, row, childPath, childTarget);
                        
                        childItems.add(childFolder);
                    }
                }
            }

            if (browseListFilter != DocumentQuery.ListFilter.FOLDERS) {
                resultSet = responseBinder.getResultSet("ChildFiles");
                if (resultSet != null) {
                    List<DataResultSet.Field> customFields =
                            DocumentManager.getCustomFieldList(resultSet);

                    rows = resultSet.getRows();

                    // The document type mapping is fetched once for the whole result set, not once
                    // per row.
                    Map<String, String> allDocTypesDisplayMapping =
                        DocumentManager.getInstance().getAllDocTypesMapping(wccInstanceName);

                    for (DataObject row : rows) {
                        String fFileName =
                            parseRidcString(row.get("fFileName"), String.class);
                        String fParentGUID =
                            parseRidcString(
                                row.get("fParentGUID"), String.class);
                        assert fParentGUID != null;

                        String parentPath = folderGuidToPath.get(fParentGUID);
                        assert parentPath != null;

                        String childPath = parentPath + fFileName;

                        final Link childLink =
                            DocumentManager.constructLink(
                                    row, customFields, childPath, responseBinder,
                                    DocumentManager.RevisionSource.FLD_BROWSE_childfiles, 
                                    allDocTypesDisplayMapping, wccInstanceName);
                        
                        childItems.add(childLink);
                    }
                }
            }

            Long childItemHitCount =
                parseRidcString(
                    localData.get("TotalChildItemsCount"), Long.class);
            
            query.items = UnmodifiableArrayList.wrap(childItems);
            query.itemsHitCount = childItemHitCount;
        }
        
        if (retrieveFolders) {
            List<Folder> childFolders = new ArrayList<Folder>();

            // Get the child folder's targets
            Map<String, Folder> childTargetsByGuid = new HashMap<String, Folder>();

            resultSet = responseBinder.getResultSet("ChildTargetFolders");
            if (resultSet != null) {
                for (DataObject row : resultSet.getRows()) {
                    Folder f = constructFolder(wccInstanceName, row, null, null);
                    childTargetsByGuid.put(f.getFFolderGUID(), f);
                }
            }

            resultSet = responseBinder.getResultSet("ChildFolders");
            if (resultSet != null) {
                for (DataObject row : resultSet.getRows()) {
                    String fFolderName =
                        parseRidcString(row.get("fFolderName"), String.class);
                    String fParentGUID =
                        parseRidcString(row.get("fParentGUID"), String.class);
                    assert fParentGUID != null;
                    
                    String parentPath = folderGuidToPath.get(fParentGUID);
                    assert parentPath != null;
                    
                    String childPath = parentPath + fFolderName;
                    
                    Folder childTarget = null;
                    String targetGuid =
                        parseRidcString(row.get("fTargetGUID"), String.class);
                    
                    if (targetGuid != null) {
                        childTarget = childTargetsByGuid.get(targetGuid);
                    }

                    final Folder childFolder =
                        constructFolder(wccInstanceName, row, childPath, childTarget);
                    childFolders.add(childFolder);
                }
            }
            
            Long childFolderHitCount =
                parseRidcString(
                    localData.get("TotalChildFoldersCount"), Long.class);
            
            query.folders = UnmodifiableArrayList.wrap(childFolders);
            query.foldersHitCount = childFolderHitCount;
        } else {
            query.folders = UnmodifiableArrayList.wrap(folders);
            query.foldersHitCount = (long) folders.size();
        }
        
        if (retrieveFiles) {
            List<Link> childLinks = new ArrayList<Link>();
            
            resultSet = responseBinder.getResultSet("ChildFiles");
            if (resultSet != null) {
                List<DataResultSet.Field> customFields =
                    DocumentManager.getCustomFieldList(resultSet);
                
                rows = resultSet.getRows();
                
                Map<String, String> allDocTypesDisplayMapping =
                    DocumentManager.getInstance().getAllDocTypesMapping(wccInstanceName);
                
                for (DataObject row : rows) {
                    String fFileName =
                        parseRidcString(row.get("fFileName"), String.class);
                    String fParentGUID =
                        parseRidcString(row.get("fParentGUID"), String.class);
                    assert fParentGUID != null;
                    
                    String parentPath = folderGuidToPath.get(fParentGUID);
                    assert parentPath != null;
                    
                    String childPath = parentPath + fFileName;
                    
                    final Link childLink =
                        DocumentManager.constructLink(
                                row, customFields, childPath, responseBinder,
                                DocumentManager.RevisionSource.FLD_BROWSE_childfiles,
                                allDocTypesDisplayMapping, wccInstanceName);
                    childLinks.add(childLink);
                }
            }
            
            // The total comes from the server's TotalChildFilesCount, independent of how many file
            // rows were returned.
            Long childLinkHitCount =
                parseRidcString(localData.get("TotalChildFilesCount"), Long.class);
            
            query.files = UnmodifiableArrayList.wrap(childLinks);
            query.filesHitCount = childLinkHitCount;
        }
        // A USER_ALERTS row whose alertMsg contains both csAlertTooManySecurityAttributes and
        // Accounts marks the query as over the account limit. The flag is only ever set to true
        // here.
        DataResultSet csUserAlerts = responseBinder.getResultSet("USER_ALERTS");
        if (csUserAlerts != null) {
            List<DataObject> alerts = csUserAlerts.getRows();
            for (DataObject alert : alerts) {
                if ((alert.get("alertMsg").indexOf("csAlertTooManySecurityAttributes")
                          != -1) && (alert.get("alertMsg").indexOf("Accounts")) != -1) {
                    query.isUserOverMaxAccounts = true;
                }
            }
        }
    }
    
    /**
     * Encodes the favorite and follow filters for non-combined calls. FLD_BROWSE sends 1 when both
     * types are filtered, Folders or Files when one is, and nothing when neither is. The
     * child-folder and child-file services send 1 only when their own type's flag is set, ignoring
     * the other flag. FLD_INFO always yields null, so FLD_BROWSE with only the folders flag set
     * gives Folders.
     */
    private static final String getFilterValue(
        Query.Service service, boolean filterFolders, boolean filterFiles) {
        assert service != null;
        
        String value = null;
        switch (service) {
        case FLD_BROWSE:
            if (filterFolders && filterFiles) {
                value = "1";
            } else if (filterFolders) {
                value = "Folders";
            } else if (filterFiles) {
                value = "Files";
            }
            break;
            
        case FLD_RETRIEVE_CHILD_FOLDERS:
            if (filterFolders) {
                value = "1";
            }
            break;
            
        case FLD_RETRIEVE_CHILD_FILES:
            if (filterFiles) {
                value = "1";
            }
            break;
        default:
            break;
        }
        return value;
    }
    
    /**
     * Runs FLD_FOLDER_SEARCH for one page of folders or files, using startRow and itemCount paging
     * and a sort, and writes the list, item count and hit count back to the query. The query text
     * starts from the caller's text filter. A FolderQuery adds a name-substring clause and
     * favorite and follow flags, and its cleaned name filter is written back. Folder rows are
     * built without paths or targets, and file rows become Links through
     * DocumentManager.constructLink.
     */
    void executeQuery(FldSearchQuery query) {
        
        assert query != null;
        
        WccInstance wccInstance = getWccInstance(query.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        int itemOffset = query.getItemOffset();
        int maxItemCount = query.getMaxItemCount();
        
        s_Logger.log(Level.FINE, "FolderManager#query search ", query.getType(), ": ",
            wccInstanceName, " ", query.getClass().getSimpleName(), " ", itemOffset, " ",
            maxItemCount);
        
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_FOLDER_SEARCH");
        requestBinder.putLocal("doMarkFavorites", "1");
        
        FldSearchQuery.Type type = query.getType();
        assert (type == FldSearchQuery.Type.FOLDERS) || (type == FldSearchQuery.Type.FILES);
        // The search returns a single item type per call, chosen by the query's type: Folder for
        // FOLDERS and File for FILES.
        requestBinder.putLocal("itemType",
            (type == FldSearchQuery.Type.FOLDERS) ? "Folder" : "File");
        
        requestBinder.putLocal("startRow", toRidcString(itemOffset));
        requestBinder.putLocal("itemCount", toRidcString(maxItemCount));
        
        assert query.getSortField() != null;
        requestBinder.putLocal("SortField", toRidcString(query.getSortField()));
        
        assert query.getSortDirection() != null;
        requestBinder.putLocal("SortOrder",
            toRidcString(query.getSortDirection().toServiceString()));
        
        // The builder is seeded with the caller's text filter, so the substring clause added below
        // is combined with it through and() rather than replacing it.
        UqlExpressionBuilder queryText = new UqlExpressionBuilder(query.getQueryTextFilter());
        
        if (query instanceof FolderQuery) {
            FolderQuery fq = (FolderQuery)query;
            
            String nameSubstring = fq.getNameSubstringFilter();
            nameSubstring = StringUtils.trimAndNormalizeEmptyToNull(nameSubstring);
            fq.setNameSubstringFilter(nameSubstring);
            if (nameSubstring != null) {
                queryText.and("fFolderName <substring> "
                    + UqlExpressionBuilder.quoteLiteral(nameSubstring));
            }
            
            if (fq.isFavoritedFilter()) {
                requestBinder.putLocal("filterFavorites", "1");
            }
            if (fq.isFollowedFilter()) {
                requestBinder.putLocal("filterFollows", "1");
            }
        }
        
        requestBinder.putLocal("QueryText", toRidcString(queryText.toString()));
        
        // Response provides sorted and paged search results
        DataBinder responseBinder = getResponseBinder(requestBinder);
        DataResultSet searchResults = responseBinder.getResultSet("SEARCH_RESULTS");
        
        ArrayList<Folder> folders = new ArrayList<Folder>();
        ArrayList<Link> files = new ArrayList<Link>();
        
        if (searchResults != null) {
            List<DataObject> rows = searchResults.getRows();
            if (query.getType() == FldSearchQuery.Type.FOLDERS) {
                for (DataObject row : rows) {
                    Folder f = constructFolder(wccInstanceName, row, null, null);
                    folders.add(f);
                }
            } else {
                assert query.getType() == FldSearchQuery.Type.FILES;
                
                List<DataResultSet.Field> customFields =
                    DocumentManager.getCustomFieldList(searchResults);
                
                Map<String, String> allDocTypesDisplayMapping =
                    DocumentManager.getInstance().getAllDocTypesMapping(wccInstanceName);   
                
                for (DataObject row : rows) {
                    final Link l =
                        DocumentManager.constructLink(
                                row, customFields, null, responseBinder,
                                DocumentManager.RevisionSource.FLD_FOLDER_SEARCH_search_results, 
                                allDocTypesDisplayMapping, wccInstanceName);
                    files.add(l);
                }
            }
        }
        
        if (query.getType() == FldSearchQuery.Type.FOLDERS) {
            query.setFolders(UnmodifiableArrayList.wrap(folders));
            query.setItemCount(folders.size());
            
            // The total comes from the TotalCount local field. Without it, a short page gives
            // offset plus rows: offset 0, max 25 and 10 rows gives 10, while a full page leaves
            // the total null.
            Long hitCount =
                parseRidcString(responseBinder.getLocal("TotalCount"), Long.class);
            
            if (hitCount == null) {
                if (folders.size() < maxItemCount) {
                    hitCount = itemOffset + (long)folders.size();
                }
            }
            query.setHitCount(hitCount);
        } else {
            assert query.getType() == FldSearchQuery.Type.FILES;
            query.setFiles(UnmodifiableArrayList.wrap(files));
            query.setItemCount(files.size());
            
            Long hitCount =
                parseRidcString(responseBinder.getLocal("TotalCount"), Long.class);
            
            if (hitCount == null) {
                if (files.size() < maxItemCount) {
                    hitCount = itemOffset + (long)files.size();
                }
            }
            query.setHitCount(hitCount);
        }
        // Same alert test as in executeQuery, but the loop stops at the first matching row.
        DataResultSet csUserAlerts = responseBinder.getResultSet("USER_ALERTS");
        if (csUserAlerts != null) {
            List<DataObject> alerts = csUserAlerts.getRows();
            for (DataObject alert : alerts) {
                if (alert.get("alertMsg").indexOf("csAlertTooManySecurityAttributes")
                        != -1 && alert.get("alertMsg").indexOf("Accounts") != -1) {
                    query.setUserOverMaxAccountsForQuery(true);
                    break;
                }
            }
        }
    }
    
    /**
     * Builds the user's home folder GUID, FLD_USER followed by the username, from the session
     * without a request.
     */
    private String getUserHomeFolderGuid(WccInstance wccInstance) {
        WccSession wccSession = WccContext.getWccSession();
        String username = wccSession.getUsernameForWccInstance(wccInstance);
        return "FLD_USER:" + username;
    }
    
    /**
     * Looks up a system folder's name once per instance and GUID and caches it under
     * SystemFolderName.<instance>.<guid> with an Integer.MAX_VALUE lifetime. On a miss it runs
     * FLD_INFO with the admin context instead of the current user's; on a hit no request is made.
     * Being static, it goes through the single manager instance for the instance lookup, the cache
     * and the query.
     */
    private static String getCachedSystemFolderName(String wccInstanceName, String fFolderGUID) {
        assert fFolderGUID != null;
        
        FolderManager fm = FolderManager.getInstance();
        WccInstance wccInstance = fm.getWccInstance(new String[] { wccInstanceName });
        // The key uses the resolved name, so any argument that resolves to the same instance
        // shares one cache entry.
        wccInstanceName = wccInstance.getName();
        
        // Check shared cache for library folder name
        String cacheKey = "SystemFolderName." + wccInstanceName + "." + fFolderGUID;
        String fFolderName = (String) fm.getFromSharedCache(cacheKey);
        if (fFolderName == null) {
            Query query = new Query();
            query.wccInstance = wccInstance;
            query.service = Query.Service.FLD_INFO;
            query.guid = fFolderGUID;
            fm.executeQuery(query, true);
            
            assert query.folders != null;
            assert query.folders.size() == 1;
            
            fFolderName = query.folders.get(0).getFFolderName();
            assert fFolderName != null;
            
            // Cache for long time
            fm.putInSharedCache(cacheKey, fFolderName, Integer.MAX_VALUE);
        }
        return fFolderName;
    }
    
    /**
     * Maps one response row to a Folder, or to a Library exactly when fIsLibrary parses to true.
     * Each listed column is copied into a property map with the Java type given to putProperty. A
     * null path argument is replaced by the row's folderPath or path column. The path and the
     * target are stored only when non-null.
     */
    private Folder constructFolder(String wccInstanceName, DataObject row, String path,
                                   Folder target) {
        assert row != null;
        assert wccInstanceName != null;
        
        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        
        String fFolderGUID =
            parseRidcString(row.get("fFolderGUID"), String.class);
        putProperty(properties, "fFolderGUID", row, String.class);
        putProperty(properties, "fParentGUID", row, String.class);
        // For the root GUID the server's name is replaced by a localized label in both fFolderName
        // and fDisplayName; every other folder keeps its own values.
        if (fFolderGUID.equals(FolderManager.getRootFolderGuid())) {
            properties.put("fFolderName", LocalizationUtils.formatMessage(
                    ModelResourceBundle.class, "FOLDER_ROOT_LABEL"));
            properties.put("fDisplayName", LocalizationUtils.formatMessage(
                    ModelResourceBundle.class, "FOLDER_ROOT_LABEL"));
        } else {
            putProperty(properties, "fFolderName", row, String.class);
            putProperty(properties, "fDisplayName", row, String.class);
        }
        putProperty(properties, "fFolderType", row, String.class);
        putProperty(properties, "fFolderDescription", row, String.class);
        putProperty(properties, "fDisplayDescription", row, String.class);
        putProperty(properties, "fTargetGUID", row, String.class);
        putProperty(properties, "fOwner", row, String.class);
        putProperty(properties, "fCreator", row, String.class);
        putProperty(properties, "fLastModifier", row, String.class);
        putProperty(properties, "fCreateDate", row, Timestamp.class);
        putProperty(properties, "fLastModifiedDate", row, Timestamp.class);
        putProperty(properties, "fSecurityGroup", row, String.class);
        putProperty(properties, "fDocAccount", row, String.class);
        putProperty(properties, "fLibraryType", row, Integer.class);
        putProperty(properties, "fApplication", row, String.class);
        putProperty(properties, "fDocClasses", row, String.class);
        putProperty(properties, "fPromptForMetadata", row, Boolean.class);
        putProperty(properties, "fInhibitPropagation", row, Long.class);
        putProperty(properties, "fClbraAliasList", row, String.class);
        putProperty(properties, "fClbraRoleList", row, String.class);
        putProperty(properties, "fClbraUserList", row, String.class);
        putProperty(properties, "fIsFavorite", row, Boolean.class);
        putProperty(properties, "fIsBrokenShortcut", row, Boolean.class);
        
        // Query folder properties
        putProperty(properties, "fQueryText", row, String.class);
        putProperty(properties, "fQueryFilter", row, String.class);
        putProperty(properties, "fSortField", row, String.class);
        putProperty(properties, "fSortOrder", row, String.class);
        
        putProperty(properties, "fRepository", row, String.class);
        putProperty(properties, "filterFavorites", row, Boolean.class);
        putProperty(properties, "filterFollows", row, Boolean.class);
        
        putProperty(properties, "fDCSFolderGUID", row, String.class);
        putProperty(properties, "dLinkUrl", row, String.class);
        putProperty(properties, "dAppLinkRefreshToken", row, String.class);
        putProperty(properties, "dAppLinkAccessToken", row, String.class);
        putProperty(properties, "dRoleName", row, String.class);
        
        // putProperty returns the converted value, which decides the class built below.
        Boolean fIsLibrary = putProperty(properties, "fIsLibrary", row, Boolean.class);
        
        if (path == null) {
            path = extractPath(row);
        }
        if (path != null) {
            properties.put("path", path);
        }
        
        if (target != null) {
            properties.put("target", target);
        }
        
        final Folder folder = 
            ((fIsLibrary != null) && fIsLibrary.booleanValue()) ? new Library() : new Folder();
        folder.setProperties(wccInstanceName, properties, true);
        return folder;
    }
    
    /**
     * Builds the folder described by the local data of a create, edit or app-link response. The
     * target is attached from the single TargetInfo row only when fTargetGUID is present in local
     * data and that result set exists.
     */
    private Folder constructFolder(String wccInstanceName, DataBinder responseBinder) {
        assert wccInstanceName != null;
        assert responseBinder != null;
        
        String fTargetGUID =
            parseRidcString(responseBinder.getLocal("fTargetGUID"), String.class);
        Folder target = null;
        if (fTargetGUID != null) {
            DataResultSet targetInfoResultSet = responseBinder.getResultSet("TargetInfo");
            if (targetInfoResultSet != null) {
                List<DataObject> rows = targetInfoResultSet.getRows();
                assert rows.size() == 1;
                DataObject targetInfo = rows.get(0);
                target = constructFolder(wccInstanceName, targetInfo, null, null);
            }
        }
        final Folder folder =
            constructFolder(wccInstanceName, responseBinder.getLocalData(), null, target);
        return folder;
    }
    
    /**
     * Prefers the folderPath field and falls back to path; null when neither parses to a value.
     */
    private String extractPath(DataObject dataObject) {
        String path = parseRidcString(
                dataObject.get("folderPath"), String.class);
        if (path == null) {
            path = parseRidcString(
                    dataObject.get("path"), String.class);
        }
        return path;
    }
    
    /**
     * Matches one or more bars, so adjacent separators in a path list yield no empty entries in
     * the middle.
     */
    private static final Pattern VERTICAL_BAR_SPLITTER = Pattern.compile("\\|+");
}
