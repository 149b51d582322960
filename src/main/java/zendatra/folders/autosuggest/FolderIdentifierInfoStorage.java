/*
 * A typed wrapper over CacheStorage that holds FolderIdentifierInfo entries keyed by auto-suggest
 * identifier. The store is named FolderIdentifierInfoStorage and belongs to the context's active
 * index.
 */
package zendatra.folders.autosuggest;

import zendatra.autosuggest.AutoSuggestContext;
import zendatra.autosuggest.datastore.CacheStorage;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class FolderIdentifierInfoStorage extends CacheStorage
{

    public FolderIdentifierInfoStorage(AutoSuggestContext context) throws DataException,
            ServiceException
    {
        // The context must be non-null, since its active index is passed with the fixed store name
        // to CacheStorage.
        super(context.m_activeIndex, "FolderIdentifierInfoStorage");
    }

    public void put(String identifier, FolderIdentifierInfo folderIdentifierInfo)
            throws DataException
    {
        super.put(identifier, folderIdentifierInfo);
    }

    public void update(String identifier, FolderIdentifierInfo folderIdentifierInfo)
            throws DataException
    {
        super.update(identifier, folderIdentifierInfo);
    }

    @Override
    public FolderIdentifierInfo get(String identifier) throws DataException
    {
        // The stored object is cast, so any other type kept under this store name would fail with
        // ClassCastException. A null from the base get is returned as null.
        FolderIdentifierInfo folderIdentifierInfo = (FolderIdentifierInfo) super.get(identifier);
        return folderIdentifierInfo;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 99259 $";
    }
}
