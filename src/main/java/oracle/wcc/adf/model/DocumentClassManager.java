/*
 * Looks up and pages the document classes of a WCC instance, keeping one per-instance copy in the
 * shared cache. Both find and query go through getDocumentClasses, which returns the cached
 * DocumentClasses when it is within the caller's age limit. Otherwise it fetches GET_DOCCLASSES as
 * the admin user, builds an ordered list and a name index together, and caches them as one
 * DocumentClasses holder.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;

/**
 * A singleton manager for document classes.
 */
public class DocumentClassManager extends AbstractManager
{
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * The trailing note reads this product, 1800, as 30 minutes, so the unit is seconds. This age
     * is stored with every entry, whatever limit the caller passed.
     */
    private static final int CACHE_MAX_AGE_DEFAULT = 30 * 60;    // Cache document classes for 30 minutes.

    /**
     * Eagerly built sole instance, returned by getInstance.
     */
    private static final DocumentClassManager s_Instance = new DocumentClassManager();

    private DocumentClassManager() { }

    /**
     * Get an instance of this class.
     *
     * @return an instance of this class.
     */
    public static final DocumentClassManager getInstance()
    {
        return s_Instance;
    }

    /**
     * Find a document class by name in a target WCC instance. Document classes are also cached by this method.
     *
     * @return The requested document class instance.
     *
     * @throws NullPointerException if <code>dDocClass</code> is <code>null</code>.
     * @throws WccException if a document class by that name does not exist.
     */
    public DocumentClass find(String wccInstanceName, String dDocClass)
    {
        if (dDocClass == null)
            throw new NullPointerException("dDocClass");

        WccInstance wccInstance = getWccInstance(wccInstanceName);
        // The resolved instance's name replaces the argument, so logging and the cache key use the
        // same name as every other caller.
        wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentClassManager#find " + wccInstanceName + ": " + dDocClass);

        // Integer.MAX_VALUE is the loosest age limit, so find accepts whatever is cached, while
        // query applies the query's own limit.
        UnmodifiableHashMap<String, DocumentClass> documentClassesByName =
                getDocumentClasses(wccInstance, Integer.MAX_VALUE).getDocumentClassesByName();

        DocumentClass documentClass = documentClassesByName.get(dDocClass);

        // An unknown class name, including one that only differs in case, ends in a WccException
        // rather than a null return.
        if (documentClass == null)
            throw WccException.getException("10005", dDocClass); // Document Class not found.

        return documentClass;
    }

    /**
     * Query available document classes. The results are taken from a shared cache and paged according to the item
     * offset and maximum item count of the query.
     *
     * @param documentClassQuery the query options for document classes.
     *
     * @throws NullPointerException if <code>documentClassQuery</code> is <code>null</code>.
     */
    public void query(DocumentClassQuery documentClassQuery)
    {
        if (documentClassQuery == null)
            throw new NullPointerException("documentClassQuery");

        WccInstance wccInstance = getWccInstance(documentClassQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentClassManager#query ", wccInstanceName);

        int itemOffset = documentClassQuery.getItemOffset();
        int maxItemCount = documentClassQuery.getMaxItemCount();
        UnmodifiableArrayList<DocumentClass> documentClasses =
                                            getDocumentClasses(wccInstance,
                                                               documentClassQuery.getCacheMaxAge()).getDocumentClassesList();
        // The total is taken before paging, so hitCount counts every class while itemCount counts
        // only the page that subList returns.
        long hitCount = documentClasses.size();
        documentClasses = UnmodifiableArrayList.wrap(subList(documentClasses, itemOffset, maxItemCount));
        documentClassQuery.setDocumentClasses(documentClasses);
        documentClassQuery.setItemCount(documentClasses.size());
        documentClassQuery.setHitCount(hitCount);
    }

    /**
     * Get the document classes for a target WCC instance. If the classes are not in the cache or the cache limit
     * is exceeded, a call is made to the server.
     *
     * @param wccInstance is the target WCC instance
     * @param cacheMaxAge is the maximum age of the cached classes. If the cached classes are older than this
     *                   limit, a server call will be made. The cache will be refreshed with the returned document classes.
     * @return a  DocumentClasses object
     */
    private DocumentClasses getDocumentClasses(WccInstance wccInstance, int cacheMaxAge)
    {
        assert wccInstance != null;

        String wccInstanceName = wccInstance.getName();

        // One entry per instance, for example "DocumentClasses.main" for an instance named main.
        String cacheKey = getDocumentClassesCacheKey(wccInstanceName);
        DocumentClasses documentClasses = (DocumentClasses) getFromSharedCache(cacheKey, cacheMaxAge);

        if (documentClasses != null)
        {
            s_Logger.log(Level.FINE, "DocumentClassManager#getDocumentClasses ", wccInstanceName, ": cache hit");
        }
        else
        {
            s_Logger.log(Level.FINE, "DocumentClassManager#getDocumentClasses ", wccInstanceName, ": cache miss");

            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_DOCCLASSES");

            // The context starts as null so that the finally block logs out only when an admin
            // context was actually obtained.
            IdcContext systemIdcContext = null;
            try
            {
                // This operation always uses an admin user context.
                systemIdcContext = wccInstance.getAdminUserIdcContext();

                // Sends the request under the admin context instead of the caller's, so every
                // caller sees the same class list and sharing one cache entry is consistent.
                DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);

                DataResultSet resultSet = responseBinder.getResultSet("DocClassesInfo");

                List<DataObject> rows = resultSet.getRows();

                ArrayList<DocumentClass> documentClassesList = new ArrayList<DocumentClass>();
                HashMap<String, DocumentClass> documentClassesByName = new HashMap<String, DocumentClass>();

                // Each row keeps only its name, description and default profile. The list keeps
                // every row in server order, while the map keeps the last row for a repeated name.
                for (DataObject row : rows)
                {
                    HashMap<String, Serializable> properties = new HashMap<String, Serializable>();

                    putProperty(properties, "dDocClass", row, String.class);
                    putProperty(properties, "dDocClassDescription", row, String.class);
                    putProperty(properties, "dDefaultProfile", row, String.class);

                    DocumentClass documentClass = new DocumentClass();
                    documentClass.setProperties(wccInstanceName, properties, true);

                    documentClassesList.add(documentClass);
                    documentClassesByName.put(documentClass.getDDocClass(), documentClass);
                }

                documentClasses = new DocumentClasses(UnmodifiableArrayList.wrap(documentClassesList),
                                                      UnmodifiableHashMap.wrap(documentClassesByName));
                // The entry is cached only after the whole result set has been built, so a failure
                // partway through caches nothing.
                putInSharedCache(cacheKey, documentClasses, CACHE_MAX_AGE_DEFAULT);
            }
            finally
            {
                if (systemIdcContext != null)
                    ((WccInstanceImpl) wccInstance).logout(systemIdcContext);
            }
        }

        return documentClasses;
    }

    private String getDocumentClassesCacheKey(String wccInstanceName)
    {
        assert wccInstanceName != null;
        return "DocumentClasses." + wccInstanceName;
    }

    /**
     * Holds the list and the name index built from one server response, so that the cache stores
     * and returns them together and they always describe the same set of classes.
     */
    private static class DocumentClasses
    {
        private final UnmodifiableArrayList<DocumentClass> m_DocumentClasses;
        private final UnmodifiableHashMap<String, DocumentClass> m_DocumentClassesByName;

        private DocumentClasses(UnmodifiableArrayList<DocumentClass> documentClasses,
                                UnmodifiableHashMap<String, DocumentClass> documentClassesByName)
        {
            assert documentClasses != null;
            assert documentClassesByName != null;

            m_DocumentClasses = documentClasses;
            m_DocumentClassesByName = documentClassesByName;
        }

        private UnmodifiableArrayList<DocumentClass> getDocumentClassesList()
        {
            return m_DocumentClasses;
        }

        private UnmodifiableHashMap<String, DocumentClass> getDocumentClassesByName()
        {
            return m_DocumentClassesByName;
        }
    }
}
