/*
 * Routes folder-related auto-suggest hook calls to one handler method each, chosen by the
 * "filterParameter" object cached in the execution context. doFilter first stores the workspace,
 * binder and context in fields, and the handler methods read m_binder and m_cxt, so they only work
 * after doFilter has set them. Nothing runs unless EnableAutoSuggest is true. The indexing hooks
 * prune rows and then record, through FolderAutoSuggestIndexHandler, which folders each indexed
 * item lives under. The manager hook adds a folder occurrence filter built from request
 * parameters.
 */
package zendatra.folders.autosuggest;

import zendatra.autosuggest.AutoSuggestContext;
import zendatra.autosuggest.AutoSuggestManager;
import zendatra.autosuggest.datastore.AutoSuggestIdentifiersQueue;
import zendatra.autosuggest.indexer.AutoSuggestIndexHandler;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.folders.FoldersUtils;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;

public class FolderAutoSuggestFilterImplementor implements FilterImplementor
{
    /**
     * These are overwritten on every doFilter call, so the hook methods always see the objects of
     * the most recent call.
     */
    Workspace m_ws;
    DataBinder m_binder;
    ExecutionContext m_cxt;

    /*
     * (non-Javadoc)
     * 
     * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace,
     * zendatra.data.DataBinder, zendatra.common.ExecutionContext)
     */
    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
            throws DataException, ServiceException
    {
        m_ws = ws;
        m_binder = binder;
        m_cxt = cxt;

        // Without a parameter there is no hook to pick, so the filter returns 0 at once.
        String parameter = (String) cxt.getCachedObject("filterParameter");
        if (null == parameter)
        {
            return 0;
        }

        // EnableAutoSuggest defaults to false, so every hook stays idle unless the setting is
        // turned on.
        boolean isAutoSuggestEnabled = SharedObjects.getEnvValueAsBoolean(
            "EnableAutoSuggest", false);

        if (!isAutoSuggestEnabled)
        {
            return 0;
        }

        // An unknown parameter falls through every branch and returns 0, which is also what every
        // hook returns.
        int retVal = 0;
        if (parameter.equals("postPrepareIndexerBinder"))
        {
            retVal = postPrepareIndexerBinder();
        }
        else if (parameter.equals("preContextIndexing"))
        {
            retVal = preContextIndexing();
        }
        else if (parameter.equals("postContextIndexing"))
        {
            retVal = postContextIndexing();
        }
        else if (parameter.equals("postContextIndexingRemove"))
        {
            retVal = postContextIndexingRemove();
        }
        else if (parameter.equals("preContextIndexingQueues"))
        {
            retVal = preContextIndexingQueues();
        }
        else if (parameter.equals("postInitAutoSuggestManager"))
        {
            retVal = postInitAutoSuggestManager();
        }

        return retVal;
    }

    /**
     * Hook to set AutoSuggestIndexShortcuts local data when enabled
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public int postPrepareIndexerBinder() throws DataException, ServiceException
    {
        // AutoSuggestIndexShortcuts defaults to true, so the flag is put into local data unless
        // the setting is turned off. When it is off, the existing local value is left untouched.
        boolean autoSuggestIndexShortcuts = SharedObjects.getEnvValueAsBoolean(
            "AutoSuggestIndexShortcuts", true);
        if (autoSuggestIndexShortcuts)
        {
            m_binder.putLocal("AutoSuggestIndexShortcuts", "1");
        }

        return 0;
    }

    public int preContextIndexing() throws DataException, ServiceException
    {
        // Rows are pruned in place, so later hooks that read indexResultSet from the same binder
        // see the reduced set.
        DataResultSet indexResultSet = (DataResultSet) m_binder.getResultSet("indexResultSet");

        // This defaults to false, so favorites are pruned unless the setting is turned on.
        boolean autoSuggestIndexFavorites = SharedObjects.getEnvValueAsBoolean(
            "AutoSuggestIndexFavorites", false);

        // Removes the folders in favorites and its children
        if (!autoSuggestIndexFavorites && indexResultSet != null && indexResultSet.getNumRows() > 0)
        {
            // The scan runs from the result set's current row. next is called only when a row is
            // kept, so after deleteCurrentRow the loop checks the cursor again without advancing.
            while (indexResultSet.isRowPresent())
            {
                String folderGUID = indexResultSet.getStringValueByName("AutoSuggestIdentifier");

                String parentGUID = indexResultSet.getStringValueByName("fParentGUID");

                // A row is dropped if the item itself or its direct parent is a favorites folder,
                // or if the item is FLD_SYSTEM_LIBRARY. A null GUID skips its matching test.
                if ((null != folderGUID && FoldersUtils.isFavoritesFolder(folderGUID))
                        || (null != parentGUID && FoldersUtils.isFavoritesFolder(parentGUID))
                        || (null != folderGUID && folderGUID.equals("FLD_SYSTEM_LIBRARY")))
                {
                    indexResultSet.deleteCurrentRow();
                }
                else
                {
                    indexResultSet.next();
                }
            }
        }

        return 0;
    }

    /**
     * Adds information related to the folder filtering to the context.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public int postContextIndexing() throws DataException, ServiceException
    {
        // Both objects come from the context cache. The AutoSuggestContext must be present,
        // because the handler constructor reads its context key.
        AutoSuggestContext autoSuggestContext = (AutoSuggestContext) m_cxt
                .getCachedObject("AutoSuggestContext");

        AutoSuggestIndexHandler indexHandler = (AutoSuggestIndexHandler) m_cxt
                .getCachedObject("AutoSuggestIndexHandler");

        FolderAutoSuggestIndexHandler folderAutoSuggestIndexHandler = new FolderAutoSuggestIndexHandler(
            autoSuggestContext);
        // Move history is indexed before the current rows, so for an item in both, the entry from
        // indexResultSet is written last.
        folderAutoSuggestIndexHandler.indexChangeHistory(indexHandler, "move");

        DataResultSet inputRset = (DataResultSet) m_binder.getResultSet("indexResultSet");

        // An absent or empty result set is skipped, but the change history above has already been
        // indexed.
        if (null != inputRset && !inputRset.isEmpty())
        {
            folderAutoSuggestIndexHandler.index(inputRset);
        }

        return 0;
    }

    /**
     * Adds information related to the folder filtering of identifiers in
     * AutoSuggestIdentifiersQueue into FolderIdentifierInfoStorage
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public int preContextIndexingQueues() throws DataException, ServiceException
    {
        // The handler is only built when the queue exists and holds work.
        AutoSuggestIdentifiersQueue identifiersQueue = (AutoSuggestIdentifiersQueue) m_cxt
                .getCachedObject("AutoSuggestIdentifiersQueue");
        // return if the queue is not initialized or empty
        if (null == identifiersQueue || identifiersQueue.isEmpty())
        {
            return 0;
        }
        AutoSuggestContext autoSuggestContext = (AutoSuggestContext) m_cxt
                .getCachedObject("AutoSuggestContext");

        FolderAutoSuggestIndexHandler folderAutoSuggestIndexHandler = new FolderAutoSuggestIndexHandler(
            autoSuggestContext);

        // add the values to folder info storage
        folderAutoSuggestIndexHandler.indexQueues(identifiersQueue);
        return 0;
    }

    /**
     * Removes information related to the folder filtering from the context.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public int postContextIndexingRemove() throws DataException, ServiceException
    {
        // Removes the stored entries keyed by each row's AutoSuggestIdentifier. Nothing happens
        // for an absent or empty set.
        DataResultSet inputRset = (DataResultSet) m_binder.getResultSet("indexResultSet");

        if (null != inputRset && !inputRset.isEmpty())
        {
            AutoSuggestContext autoSuggestContext = (AutoSuggestContext) m_cxt
                    .getCachedObject("AutoSuggestContext");
            FolderAutoSuggestIndexHandler folderAutoSuggestIndexHandler = new FolderAutoSuggestIndexHandler(
                autoSuggestContext);

            folderAutoSuggestIndexHandler.remove(inputRset);
        }

        return 0;
    }

    /**
     * Adds a folder occurrence filter when folders to include or exclude are
     * given.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public int postInitAutoSuggestManager() throws ServiceException, DataException
    {
        // The manager must be in the context cache. Request parameters are read from its service's
        // binder, not from m_binder.
        AutoSuggestManager autoSuggestManager = (AutoSuggestManager) m_cxt
                .getCachedObject("AutoSuggestManager");

        Service service = autoSuggestManager.m_context.m_service;

        DataBinder binder = service.getBinder();

        // fFolderGUID lists folders to include and fFolderGUID- lists folders to exclude. Either
        // one alone is enough to add a filter, and the missing side is passed as an empty list.
        // Example: with fFolderGUID set and fFolderGUID- absent, the filter gets the parsed
        // include list and an empty exclude list.
        boolean isFilterRequired = false;
        List<String> includeFoldersList = new ArrayList<String>();
        String includeFolders = binder.getLocal("fFolderGUID");
        if (null != includeFolders && includeFolders.length() > 0)
        {
            includeFoldersList = StringUtils.makeListFromSequenceSimple(includeFolders);
            isFilterRequired = true;
        }

        List<String> excludeFoldersList = new ArrayList<String>();
        String excludeFolders = binder.getLocal("fFolderGUID-");
        if (null != excludeFolders && excludeFolders.length() > 0)
        {
            excludeFoldersList = StringUtils.makeListFromSequenceSimple(excludeFolders);
            isFilterRequired = true;
        }

        if (isFilterRequired)
        {
            autoSuggestManager.addOccurrenceFilter(new FolderOccurrenceFilter(includeFoldersList,
                excludeFoldersList));
        }

        return 0;

    }

    /**
     * Returns a fixed release string and ignores the argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 123580 $";
    }
}
