/*
 * Manages a user's favorites on a content server by building service requests for adding, removing
 * and renaming favorite folders, revisions and links. Each method validates its argument, resolves
 * the server instance named by the item, logs at FINE level, fills a request binder through the
 * inherited helpers and runs it. Add and remove then patch the item's fIsFavorite property so the
 * in-memory object matches the server. query browses the user's Favorites folder and merges
 * folders and files into one newest-first list. It caches that list in the session and returns one
 * page of it.
 */
package oracle.wcc.adf.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import oracle.stellent.ridc.model.DataBinder;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;

/**
 * Manager class handling Favorites.
 *
 */
public class FavoriteManager extends AbstractManager {

    /**
     * Caps how many folders and how many files are requested from the browse, and also how many
     * merged items are kept. Up to 200 items can be fetched but at most 100 survive the merge.
     */
    private static final int MAX_FAVORITES_COUNT = 100;
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Eagerly created singleton, reached through getInstance; the private constructor prevents
     * other instances.
     */
    private static final FavoriteManager s_Instance = new FavoriteManager();

    private FavoriteManager() {
        super();
    }

    public static final FavoriteManager getInstance() {
        return s_Instance;
    }

    /**
     * Adds a folder (place) favorite to the current user's Favorites folder.
     *
     * @param folder
     * @param favoriteName
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void favorite(Folder folder, String favoriteName) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }

        // The normalized GUID is what gets sent, and the check after it rejects an item that has
        // none.
        String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (fFolderGUID == null) {
            throw new IllegalArgumentException("Folder must have FFolderGUID property set");
        }

        // When no name is given, the folder's own name is used; the call fails only if both are
        // null.
        if (favoriteName == null) {
            favoriteName = folder.getFFolderName();
            if (favoriteName == null) {
                throw new IllegalArgumentException("favoriteName or folder with valid FFolderName required");
            }
        }

        // The instance is looked up from the single instance name carried by the folder.
        WccInstance wccInstance = getWccInstance(new String[] {folder.getWccInstanceName()});

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#favorite folder: ", new Object[] {
          wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID, " ", favoriteName });

        // The shortcut check runs after the instance lookup and the log call, so a rejected
        // shortcut is still logged.
        if (folder.isShortcut()) {
            throw new IllegalArgumentException("Shortcuts must be resolved by the caller");
        }

        // If we have Require Unique Folder Names off, add unique suffix to duplicate names
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_ADD_FAVORITES");
        // The items value is prefixed with the key field name, so the service knows the identifier
        // is a folder GUID.
        setRequiredRequestParameter(requestBinder, "items", "fFolderGUID:" + fFolderGUID);
        setRequestParameterIfNotNull(requestBinder, "names", favoriteName);
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if (!resolveDupName) {
            setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
        }
        // The returned binder is ignored. If this call throws, the patch below is skipped, so
        // fIsFavorite changes only after the request completes.
        getResponseBinder(requestBinder);

        // Marks the local object as a favorite without reloading it from the server.
        folder.patchProperty("fIsFavorite", Boolean.TRUE);
    }

    /**
     * Removes a folder (place) favorite from the current user's Favorites.
     *
     * @param folder
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void unfavorite(Folder folder) {
        if (folder == null) {
            throw new NullPointerException("folder");
        }

        String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (fFolderGUID == null) {
            throw new IllegalArgumentException("Folder must have FFolderGUID property");
        }



        WccInstance wccInstance = getWccInstance(new String[] {folder.getWccInstanceName()});

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#unfavorite folder: ", new Object[] {
          wccInstanceName, " ", folder.getFFolderName(), " ", fFolderGUID});

        // The Favorites folder GUID is fetched before the request so a shortcut can be checked
        // against its parent.
        String favsGuid = FolderManager.getInstance().getUserFavoritesFolderGuid(wccInstance);
        // A non-shortcut folder passes this check whatever its parent is; only a shortcut must sit
        // directly in the Favorites folder.
        if (folder.isShortcut() && !favsGuid.equals(folder.getFParentGUID())) {
            throw new IllegalArgumentException("Shortcut is not located in the user's Favorites folder");
        }

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE_FAVORITES");
        // The folder is identified by the same fFolderGUID key form that favorite(Folder, String)
        // sends.
        setRequiredRequestParameter(requestBinder, "items", "fFolderGUID:" + fFolderGUID);
        // This value here determines whether the folder item is deleted or just unlinked.
        setRequestParameterIfNotNull(requestBinder, "PermanentDelete", 1);
        getResponseBinder(requestBinder);

        // Clears the flag locally once the delete request has returned without throwing.
        folder.patchProperty("fIsFavorite", Boolean.FALSE);

    }

    /**
     * Adds a document (revision) favorite to the current user's Favorites folder.
     *
     * @param revision
     * @param favoriteName
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void favorite(Revision revision, String favoriteName) {


        if (revision == null) {
            throw new NullPointerException("revision");
        }

        // Revisions are keyed by dDocName rather than a folder GUID, so this value becomes the
        // items entry.
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null) {
            throw new IllegalArgumentException("Revision must have DDocName property");
        }

        // Unlike the folder case, no error is raised here if the display name is also null.
        if (favoriteName == null) {
            favoriteName = revision.getDisplayName();
        }

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#favorite revision: ", new Object[] {
          wccInstanceName, " ", revision.getDOriginalName(), " ", dDocName, " ", favoriteName });

        // If we have Require Unique Folder Names off, add unique suffix to duplicate names
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_ADD_FAVORITES");
        // Uses the dDocName key form, so the server resolves the document by name rather than by a
        // file GUID.
        setRequiredRequestParameter(requestBinder, "items", "dDocName:" + dDocName);
        setRequestParameterIfNotNull(requestBinder, "names", favoriteName);
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if (!resolveDupName) {
            setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
        }
        // As with folders, fIsFavorite is patched only after this call returns normally.
        getResponseBinder(requestBinder);

        revision.patchProperty("fIsFavorite", Boolean.TRUE);

    }

    /**
     * Removes a document (revision) favorite from the current user's Favorites.
     *
     * @param revision
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void unfavorite(Revision revision) {


        if (revision == null) {
            throw new NullPointerException("revision");
        }

        // Removal is keyed by dDocName, the same identifier used when the favorite was added.
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null) {
            throw new IllegalArgumentException("Revision must have DDocName property");
        }

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#unfavorite revision: ", new Object[] {
          wccInstanceName, " ", revision.getDOriginalName(), " ", dDocName});

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE_FAVORITES");
        setRequiredRequestParameter(requestBinder, "items", "dDocName:" + dDocName);
        // This value here determines whether the folder item is deleted or just unlinked.
        setRequestParameterIfNotNull(requestBinder, "PermanentDelete", 1);
        getResponseBinder(requestBinder);

        revision.patchProperty("fIsFavorite", Boolean.FALSE);

    }

    /**
     * Removes a document (revision) Link shortcut from the current user's Favorites.
     *
     * @param link
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void unfavorite(Link link) {


        if (link == null) {
            throw new NullPointerException("link");
        }

        // A link is identified by its file GUID, not by the dDocName of the document it points to.
        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null) {
            throw new IllegalArgumentException("Link must have FFileGUID property");
        }

        WccInstance wccInstance = getWccInstance(new String[]{link.getWccInstanceName()});

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#unfavorite link: ", new Object[] {
          wccInstanceName, " ", link.getFFileName(), " ", fFileGUID});

        // The Favorites folder GUID is looked up so the link's parent can be compared with it.
        String favsFolderGuid = FolderManager.getInstance().getUserFavoritesFolderGuid(wccInstance);
        // Both conditions must hold: the link must be a shortcut, and its parent must be the
        // Favorites folder. Failing either throws before any request is built.
        if ((!link.isShortcut()) || (! favsFolderGuid.equals(link.getFParentGUID())) ) {
            throw new IllegalArgumentException("Link must be a shortcut in the user's Favorites folder");
        }

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE_FAVORITES");
        setRequiredRequestParameter(requestBinder, "items", "fFileGUID:" + fFileGUID);
        // This value here determines whether the folder item is deleted or just unlinked.
        setRequestParameterIfNotNull(requestBinder, "PermanentDelete", 1);
        // No local property is patched for links, unlike the folder and revision variants.
        getResponseBinder(requestBinder);

    }

    /**
     * Renames a folder (place) favorite.
     *
     * @param favorite
     * @param newName
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void rename(Folder favorite, String newName) {

        if (favorite == null) {
            throw new NullPointerException("favorite");
        }

        if (newName == null) {
            throw new NullPointerException("newName");
        }

        // Only a null GUID is rejected here. The value is used as returned, without the
        // normalization done in favorite and unfavorite.
        String fFolderGUID = favorite.getFFolderGUID();
        if (fFolderGUID == null) {
            throw new IllegalArgumentException("Favorite Folder must have fFolderGUID property");
        }

        WccInstance wccInstance = getWccInstance(new String[] { favorite.getWccInstanceName() });

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#rename Folder: ", new Object[] {
          wccInstanceName, " ", fFolderGUID, " ", newName});

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RENAME_FAVORITES");
        setRequiredRequestParameter(requestBinder, "items", "fFolderGUID:" + fFolderGUID);
        // The new name is prefixed with the field it targets (fFolderName:), which is a different
        // form from the plain names value sent when adding a favorite.
        setRequiredRequestParameter(requestBinder, "names", "fFolderName:" + newName);
        getResponseBinder(requestBinder);
    }

    /**
     * Renames a document (revision) link favorite.
     *
     * @param favorite
     * @param newName
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void rename(Link favorite, String newName) {

        if (favorite == null) {
            throw new NullPointerException("favorite");
        }

        if (newName == null) {
            throw new NullPointerException("newName");
        }

        String fFileGUID = favorite.getFFileGUID();
        if (fFileGUID == null) {
            throw new IllegalArgumentException("Favorite Link must have fFileGUID property");
        }

        WccInstance wccInstance = getWccInstance(new String[] { favorite.getWccInstanceName() });

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "FavoriteManager#rename Link: ", new Object[] {
          wccInstanceName, " ", fFileGUID, " ", newName });

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RENAME_FAVORITES");
        setRequiredRequestParameter(requestBinder, "items", "fFileGUID:" + fFileGUID);
        // Same request shape as the folder rename, but both the key and the name use file fields.
        setRequiredRequestParameter(requestBinder, "names", "fFileName:" + newName);
        getResponseBinder(requestBinder);
    }

    /**
     * Runs a query for favorites.
     *
     * @param query
     * @throws NullPointerException
     */
    public void query(FavoriteQuery query) {
        if (query == null) {
            throw new NullPointerException("favoriteQuery");
        }

        WccInstance wccInstance = getWccInstance(query.getWccInstanceNames());

        String wccInstanceName = wccInstance.getName();
        int itemOffset         = query.getItemOffset();
        int maxItemCount       = query.getMaxItemCount();
        int cacheMaxAge        = query.getCacheMaxAge();
        String nameSubstring   = query.getNameSubstringFilter();

        // The trimmed filter is written back to the query, so the caller sees the filter that was
        // actually applied.
        nameSubstring = StringUtils.trimAndNormalizeEmptyToNull(nameSubstring);
        query.setNameSubstringFilter(nameSubstring);

        FolderManager fm = FolderManager.getInstance();
        String favsGuid  = fm.getUserFavoritesFolderGuid(wccInstance);

        s_Logger.log(Level.FINE, "FavoriteManager#query: ", new Object[] {
          wccInstanceName, " ", favsGuid, " ", itemOffset, " ",
           maxItemCount, " ", nameSubstring, " ", cacheMaxAge });

        // Each instance and filter pair gets its own cache entry. For example, instance A with
        // filter "rep" gives Favorites.A.$nameSubstring$:rep, and no filter gives the key ending
        // in the colon.
        String baseCacheKey = "Favorites." + wccInstanceName + ".$nameSubstring$:";
        String cacheKey     = baseCacheKey + ((nameSubstring == null) ? "" : nameSubstring);

        // Try the session cache first.
        // All results are merged together in one List and
        // paged through in-memory.
        UnmodifiableArrayList<AbstractItem> allItems = (UnmodifiableArrayList<AbstractItem>)getFromSessionCache(cacheKey, cacheMaxAge);
        // On a cache hit the browse, the merge and the over-quota flag below are all skipped, so
        // that flag is set only on the request that filled the cache.
        if (allItems == null) { // cache miss

          FolderManager.Query combinedQuery = new FolderManager.Query();

          combinedQuery.wccInstance  = wccInstance;
          // One browse of the Favorites folder returns its folders and files as two separate
          // lists, each sorted newest first.
          combinedQuery.service = FolderManager.Query.Service.FLD_BROWSE;
          combinedQuery.guid = favsGuid;

          combinedQuery.foldersOffset        = 0;
          combinedQuery.foldersMaxCount      = MAX_FAVORITES_COUNT;
          combinedQuery.foldersSortField     = "fLastModifiedDate";
          combinedQuery.foldersSortDirection = SortDirection.DESCENDING;
          combinedQuery.filesOffset          = 0;
          combinedQuery.filesMaxCount        = MAX_FAVORITES_COUNT;
          combinedQuery.filesSortField       = "fLastModifiedDate";
          combinedQuery.filesSortDirection   = SortDirection.DESCENDING;

          // The substring filter is applied on the server to each list, using the name field of
          // that list. quoteLiteral wraps the user text before it is placed in the query
          // expression.
          if (nameSubstring != null) {
            combinedQuery.foldersFilterQuery =
              "fFolderName <substring> " + UqlExpressionBuilder.quoteLiteral(nameSubstring);
            combinedQuery.filesFilterQuery =
                "fFileName <substring> " + UqlExpressionBuilder.quoteLiteral(nameSubstring);
          }

          combinedQuery.executeQuery();

          assert combinedQuery.folders != null;
          assert combinedQuery.files != null;

          List<Folder> folders = combinedQuery.folders;
          List<Link>     files = combinedQuery.files;

          Iterator<Folder> folderIterator = folders.iterator();
          Iterator<Link>   fileIterator   = files.iterator();

          // Each iterator's current head is held in a variable, null once that list is exhausted,
          // which drives the two-way merge below.
          Folder  folder = folderIterator.hasNext() ? folderIterator.next() : null;
          Link t = fileIterator.hasNext()   ? fileIterator.next()   : null;

          ArrayList<AbstractItem> results = new ArrayList<AbstractItem>();

          int itemCount = 0;

          // Merge both lists, most recently modified first
          while (itemCount < MAX_FAVORITES_COUNT && (folder != null || t != null)) {
            // The folder is taken when the file list is done, or when the file's date is not
            // newer. Equal dates go to the folder, so with folder and file both at time T the
            // folder comes first.
            if (folder != null &&
                (t == null ||
                    t.getFLastModifiedDate().compareTo(folder.getFLastModifiedDate()) <= 0)) {
              results.add(folder);
              folder = (folderIterator.hasNext() ? folderIterator.next() : null);
            }
            else {
              // Reached when folders are exhausted or the current file is strictly newer than the
              // current folder.
              results.add(t);
              t = (fileIterator.hasNext() ? fileIterator.next() : null );
            }
            itemCount++;
          }

          // Clears using the base key, without the substring, before the new list is stored.
          clearSessionCache(baseCacheKey);
          allItems = UnmodifiableArrayList.wrap(results);
          // The list is kept for 300 seconds; cacheMaxAge on later queries can further limit how
          // old a reused entry may be.
          putInSessionCache(cacheKey, allItems, 5 * 60); // keep cached 5 mins

          // infer over quota
          if (combinedQuery.isUserOverMaxAccounts)
            query.setUserOverMaxAccountsForQuery(true);

        }

          // Return a "page" from the full result set.
        UnmodifiableArrayList<AbstractItem> pagedItems =
            UnmodifiableArrayList.wrap(subList(allItems, itemOffset, maxItemCount));

        // The page is taken from the full cached list on every call, so paging through results
        // after a cache fill does not query the server again.
        query.setFavorites(pagedItems);
        query.setItemCount(pagedItems.size());
        // hitCount reports the whole merged list, for example 37, while itemCount reports only the
        // items in this page.
        query.setHitCount(allItems.size());

    }
}
