/*
 * Maps incoming request URLs to Site Studio web sites using two tables. The folder map is a shared
 * table of folder keys, site ids and URL patterns. The domain map is read from the site address
 * table, and each row gets a CRC32-derived domain number. Every change to either map runs under
 * one lock and writes either the shared folder table or the database inside a transaction. It then
 * rebuilds a fresh cache bundle and, outside the lock, asks the UPDATE_FILTER_INFO service to
 * reload. Lookups such as domain matching and folder-to-site translation read only the published
 * cache bundle and take no lock, so a change becomes visible to them only once rebuildUrlMapCaches
 * has run.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.server.proxy.OutgoingProviderMonitor;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class SSUrlMap
{
    /**
     * Guards m_changeNumber and the shared folder map table. It also serializes the read, compare
     * and write sequences in alterSiteDomains, verifyFolderMap and checkSiteFolders, so two
     * updates in this process cannot interleave. The lock is reentrant, so getFolderMap and
     * writeFolderMap can be called while it is already held.
     */
    protected static Object m_synchObj = new Object();
    /**
     * Starts at zero each time the class is loaded and is raised only by updateChangeNumber, which
     * runs after a committed domain map change.
     */
    protected static int m_changeNumber = 0;

    /**
     * Volatile, so the bundle assigned at the end of rebuildUrlMapCaches is seen at once by lookup
     * threads. Each lookup reads this reference and then walks the collections of that bundle.
     */
    protected static volatile SSSiteMapCaches m_caches = new SSSiteMapCaches();

    protected static final String SS_DOMAIN_MAP_RSET_NAME = "ssDomainMap";
    /**
     * Name of the SharedObjects table that holds the folder map; getFolderMap reads it and
     * writeFolderMap replaces it.
     */
    protected static final String SS_FOLDER_MAP_RSET_NAME = "ssFolderMap";
    /**
     * Binder result set name through which getSiteDomains returns, and setSiteDomains receives,
     * one site's list of domains.
     */
    protected static final String SS_SITE_DOMAINS_RSET_NAME = "ssSiteDomains";

    /**
     * Column name that replaces dAddress in the per-site domain list built by getDomainsForSite.
     */
    protected static final String SS_DOMAIN = "ssDomain";

    // domain map fields

    public static final String SS_URL_MAP_KEY = "ssKey";
    public static final String SS_URL_MAP_SITEID = "ssSiteId";
    public static final String SS_URL_MAP_PATTERN = "ssPattern";
    public static final String SS_URL_MAP_DEFAULT = "ssIsDefault";
    /**
     * Not a database column: addDomainNumToResultSet computes this value per row, and
     * fixupDomainPatterns adds a placeholder for it to every pattern.
     */
    public static final String SS_URL_MAP_DOMAIN_NUM = "ssDomainNum";

    // database table name and column names
    public static final String SS_SITE_ADDRESSES_TABLE_NAME = "SSSiteAddresses";
    /**
     * Column names as the SSSiteAddresses queries return them; getDomainMap and getDomainsForSite
     * rename them to the ss-prefixed names the rest of the class uses.
     */
    public static final String SS_SITE_ADDRESSES_COLUMN_ADDRESS = "dAddress";
    public static final String SS_SITE_ADDRESSES_COLUMN_SITE_ID = "dSiteId";
    public static final String SS_SITE_ADDRESSES_COLUMN_PATTERN = "dPattern";
    public static final String SS_SITE_ADDRESSES_COLUMN_DEFAULT = "dIsDefault";

    /**
     * Verbose dumps of whole maps are traced only when this section is active and verbose tracing
     * is on.
     */
    public static final String URLMAP_TRACE_SECTION = "jalvivex-urlmap";

    /**
     * Static initializers run in textual order, so this block must stay below the m_synchObj
     * declaration, because writeFolderMap locks on it. The block seeds the shared folder table
     * with an empty three-column result set, so getFolderMap finds a table before any site has
     * been checked.
     */
    static //static constructor
    {
        writeFolderMap(new DataResultSet(new String[] {SS_URL_MAP_KEY, SS_URL_MAP_SITEID, SS_URL_MAP_PATTERN}));
    }

    // columns of the site folder info result set: site id, site type, external flag and url directory name
    public static String[] SS_URL_MAP_SITE_FOLDER_FIELDS = {"siteId", "siteType", "external", SS_URL_MAP_KEY};

    /**
     * Reads under the lock so the caller sees the latest value written by updateChangeNumber on
     * another thread.
     */
    public static int getChangeNumber()
    {
        int changeNumber = 0;

        synchronized (m_synchObj)
        {
            changeNumber = m_changeNumber;
        }

        return changeNumber;
    }

    /**
     * The pre-increment happens inside the lock, so concurrent callers each get a distinct value.
     * For example, starting from 0, two calls return 1 and then 2.
     */
    public static int updateChangeNumber()
    {
        int changeNumber = 0;

        synchronized (m_synchObj)
        {
            changeNumber = ++m_changeNumber;
        }

        return changeNumber;
    }

    /**
     * Index 0 holds a copy of the shared folder map and index 1 holds the domain map freshly read
     * from the database. rebuildUrlMapCaches(Workspace) depends on this order.
     */
    protected static ResultSet[] getUrlMaps(Workspace workspace) throws ServiceException
    {
        ResultSet[] maps = new ResultSet[2];

        maps[0] = getFolderMap();
        maps[1] = getDomainMap(workspace);

        return maps;
    }

    /**
     * Returns a private copy taken under the lock. verifyFolderMap and checkSiteFolders can then
     * delete or add rows freely, and the shared table changes only when they pass the result to
     * writeFolderMap.
     */
    protected static DataResultSet getFolderMap() throws ServiceException
    {
        DataResultSet folderMap = null;

        synchronized (m_synchObj)
        {
            DataResultSet drsetCache = SharedObjects.getTable(SS_FOLDER_MAP_RSET_NAME);

            folderMap = new DataResultSet();
            folderMap.copy(drsetCache);
        }

        return folderMap;
    }

    /**
     * Tracing runs before the lock is taken, so a verbose dump of a large map does not hold up
     * other threads.
     */
    protected static void writeFolderMap(DataResultSet folderMap)
    {
        SystemUtils.trace(URLMAP_TRACE_SECTION, "Writing Folder Map");

        if (SystemUtils.isActiveTrace(URLMAP_TRACE_SECTION) &&
            SystemUtils.m_verbose)
        {
            SystemUtils.trace(URLMAP_TRACE_SECTION, SSCommon.dumpDataResultSet(folderMap));
        }

        synchronized (m_synchObj)
        {
            // Store a copy in the shared objects cache, so that later changes
            // to the caller's result set don't alter the shared table.

            DataResultSet drsetCopy = new DataResultSet();
            drsetCopy.copy(folderMap);
            SharedObjects.putTable(SS_FOLDER_MAP_RSET_NAME, drsetCopy);
        }
    }

    /**
     * Builds the full domain map with the columns ssKey, ssSiteId, ssPattern, ssIsDefault and
     * ssDomainNum, one row per stored site address. The patterns are amended only in this
     * in-memory copy; the database rows are left as stored. A DataException is dumped and rethrown
     * as a ServiceException.
     */
    protected static DataResultSet getDomainMap(Workspace workspace) throws ServiceException
    {
        DataResultSet drsetDomainMap = null;
        ResultSet queryRset = null;

        try
        {
            Properties queryProps = new Properties();

            // The properties are empty because this query takes no parameters and returns the
            // addresses of every site.
            queryRset = workspace.createResultSet("QssSiteAddresses", new PropParameters( queryProps));

            drsetDomainMap = new DataResultSet();
            // The query result is copied into a DataResultSet because renaming fields and merging
            // a new column are done on that type.
            drsetDomainMap.copy(queryRset);

            // We want to rename some fields (primarily the key column)

            drsetDomainMap.renameField(SS_SITE_ADDRESSES_COLUMN_ADDRESS, SS_URL_MAP_KEY);
            drsetDomainMap.renameField(SS_SITE_ADDRESSES_COLUMN_SITE_ID, SS_URL_MAP_SITEID);
            drsetDomainMap.renameField(SS_SITE_ADDRESSES_COLUMN_PATTERN, SS_URL_MAP_PATTERN);
            drsetDomainMap.renameField(SS_SITE_ADDRESSES_COLUMN_DEFAULT, SS_URL_MAP_DEFAULT);

            // Add a field for each domain that is unique to it, and add it for easy look up
            addDomainNumToResultSet(drsetDomainMap);

            // This fixes up the url pattern for any domains which are missing
            // the SS_DOMAIN_NUM.
            fixupDomainPatterns(drsetDomainMap);
        }
        catch (DataException ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }

        return drsetDomainMap;
    }

    /**
     * Returns one row per stored address of siteId, with only the ssDomain and ssIsDefault
     * columns. alterSiteDomains compares and rewrites exactly this shape. A DataException is
     * dumped and rethrown as a ServiceException.
     */
    protected static DataResultSet getDomainsForSite(Workspace workspace, String siteId) throws ServiceException
    {
        DataResultSet drsetDomainMap = null;
        ResultSet queryRset = null;

        // This two-column result set is only a starting value; on success it is replaced by the
        // renamed query result below.
        drsetDomainMap = new DataResultSet(new String[] {SS_DOMAIN, SS_URL_MAP_DEFAULT});

        try
        {
            Properties queryProps = new Properties();

            // The site id becomes the dSiteId parameter, so only that site's rows are returned.
            queryProps.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);

            queryRset = workspace.createResultSet("QssSiteAddressesBySite", new PropParameters( queryProps));

            DataResultSet rset = new DataResultSet();
            rset.copy(queryRset);

            // Remove the pattern and site id columns

            rset.removeFields(new String[] {SS_SITE_ADDRESSES_COLUMN_PATTERN, SS_SITE_ADDRESSES_COLUMN_SITE_ID});

            // Rename the address column for more readability

            rset.renameField(SS_SITE_ADDRESSES_COLUMN_ADDRESS, SS_DOMAIN);
            rset.renameField(SS_SITE_ADDRESSES_COLUMN_DEFAULT, SS_URL_MAP_DEFAULT);

            // and return the result
            drsetDomainMap = rset;
        }
        catch (DataException ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }

        return drsetDomainMap;
    }

    // adds the DOMAIN_NUM column to the map

    protected static void addDomainNumToResultSet(DataResultSet drsetDomainMap) throws DataException
    {
        // mergeFields appends the empty ssDomainNum column; the loop below then fills it row by
        // row, using the ssKey address as input.
        drsetDomainMap.mergeFields(new DataResultSet(new String[] {SS_URL_MAP_DOMAIN_NUM}));

        int domainNumIndex = ResultSetUtils.getIndexMustExist(drsetDomainMap, SS_URL_MAP_DOMAIN_NUM);
        int domainIndex = ResultSetUtils.getIndexMustExist(drsetDomainMap, SS_URL_MAP_KEY);

        for (drsetDomainMap.first(); drsetDomainMap.isRowPresent() ; drsetDomainMap.next())
        {
            // The domain number depends only on the address bytes, using the platform default
            // charset. The same address therefore gets the same number on every rebuild, and the
            // folder and domain caches can key on it.
            String domain = drsetDomainMap.getStringValue(domainIndex);

            // Generate a DOMAIN_NUM

            CRC32 crc = new CRC32();

            // Long.toHexString of the unsigned 32-bit CRC gives up to eight hex digits with no
            // leading zeros. For example, a CRC value of 255 yields "ff".
            crc.update(domain.getBytes());

            // We need DOMAIN_NUM to be lower case.

            domain = Long.toHexString(crc.getValue()).toLowerCase();

            // At this point the variable domain holds the hex domain number, not the address.
            drsetDomainMap.setCurrentValue(domainNumIndex, domain);
        }
    }

    // fixes up any existing domain map entries in case DomainNum isn't set in the pattern

    protected static void fixupDomainPatterns(DataResultSet rset) throws DataException
    {
        // Appends "&ssDomainNum=<!--$ssDomainNum-->" to any pattern that lacks the placeholder.
        // For example, "/x?a=1" becomes "/x?a=1&ssDomainNum=<!--$ssDomainNum-->". Patterns that
        // already contain it are left alone, so running this twice changes nothing more.
        int patternIndex = ResultSetUtils.getIndexMustExist(rset, SS_URL_MAP_PATTERN);

        for (rset.first(); rset.isRowPresent() ; rset.next())
        {
            String pattern = rset.getStringValue(patternIndex);

            if (pattern.indexOf("<!--$"+SS_URL_MAP_DOMAIN_NUM+"-->") < 0)
            {
                rset.setCurrentValue(patternIndex, pattern + "&" + SS_URL_MAP_DOMAIN_NUM + "=<!--$"+SS_URL_MAP_DOMAIN_NUM+"-->");
            }
        }
    }

    /**
     * Applies removePort to every ssKey value in place. It does nothing if the result set is null
     * or has no ssKey column.
     */
    protected static void removePorts(DataResultSet drset)
    {
        FieldInfo finfo = new FieldInfo();

        if (drset != null)
        {
            if (drset.getFieldInfo(SS_URL_MAP_KEY, finfo))
            {
                for (drset.first(); drset.isRowPresent(); drset.next())
                {
                    String oldKey = drset.getStringValue(finfo.m_index);
                    String newKey = removePort(oldKey);

                    try
                    {
                        drset.setCurrentValue(finfo.m_index , newKey);
                    }
                    catch (DataException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     *    removes the text from the first ':' up to the following '/', e.g. the
     *    port number in a string such as: host:8080/path
     */
    public static String removePort(String oldKey)
    {
        // Traces: "host:8080/path" becomes "host/path", "host:8080" becomes "host", and a key with
        // no ':' is returned unchanged. Only the first ':' is considered.
        String newKey = oldKey;
        int portIndex =  oldKey.indexOf(':');

        if (portIndex != -1)
        {
            String domain = "";
            String url = "";
            int urlIndex = oldKey.indexOf('/', portIndex);

            if( urlIndex != -1)
            {
                url = oldKey.substring(urlIndex);
            }

            domain = oldKey.substring(0, portIndex);
            newKey = domain + url;
        }

        return newKey;
    }

    /**
     * Puts the site's current domain list into the binder as ssSiteDomains, in the same two-column
     * shape that setSiteDomains later accepts back.
     */
    protected static void getSiteDomains(Service service, DataBinder binder, String siteId)
     throws ServiceException
    {
        Workspace workspace = service.getWorkspace();

        // Get the site's domains

        DataResultSet drsetDomainsForSite = getDomainsForSite(workspace, siteId);

        binder.addResultSet(SS_SITE_DOMAINS_RSET_NAME, drsetDomainsForSite);
    }

    /**
     * Replaces the whole domain list of siteId with the ssSiteDomains rows from the binder. A null
     * pattern is passed, so alterSiteDomains builds the pattern from the site type, and the
     * database is rewritten only if the list actually differs.
     */
    protected static void setSiteDomains(final Service service, DataBinder binder, String siteId)
     throws ServiceException
    {
        final DataResultSet drsetNewSiteDomains = (DataResultSet)binder.getResultSet(SS_SITE_DOMAINS_RSET_NAME);

        if (drsetNewSiteDomains == null)
        {
            throw new ServiceException(-1, "No " + SS_SITE_DOMAINS_RSET_NAME + " result set passed to alterSiteDomains");
        }

        Workspace workspace = service.getWorkspace();

        alterSiteDomains(service, workspace, siteId, null, new AlterSiteDomainsCallback()
        {
            public void callback(DataResultSet domainsForSite)
            {
                // Overwrites the callback's copy with the caller's rows. These rows must carry the
                // ssDomain and ssIsDefault columns, or alterSiteDomains fails with a bad result
                // set format error and rolls back.
                domainsForSite.copy(drsetNewSiteDomains);
            }
        });
    }

    // callback interface for alterSiteDomains().  Allows a method to simply
    // change something about the site domain map and then let alter domains do the work of
    // reading the original map from the database and merging in the new values

    public interface AlterSiteDomainsCallback
    {
        /**
         * Receives a copy of the site's current domains, with columns ssDomain and ssIsDefault,
         * and edits it in place. It runs inside the open transaction while m_synchObj is held, so
         * whatever it leaves in the copy becomes the site's full new list.
         */
        public void callback(DataResultSet domainsForSite);
    }

    /**
     * The steps are these. Build the URL pattern if none was given. Then, under the lock and
     * inside a transaction, read the site's domains, let the callback edit a copy, and compare the
     * copy with the original. If they differ, delete all of the site's rows, insert the new ones,
     * commit, and bump the change number. Finally rebuild the caches, and notify the filter
     * outside the lock. Every inserted row gets the same url_pattern.
     */
    protected static void alterSiteDomains(Service service, Workspace workspace, String siteId, String url_pattern,
                                           AlterSiteDomainsCallback callback)
     throws ServiceException
    {
        if ((url_pattern == null) || (url_pattern.length() == 0))
        {
            // get the url pattern for the site

            SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");

            if (handler == null)
            {
                throw new ServiceException(-1,"SSUrlMap:alterSiteDomains: Failed to obtain SSServiceHandler");
            }

            // An empty or missing site type is treated as "idoc", so only an explicit "asp" value
            // selects the asp pattern below.
            String siteType = handler.getSiteProperty(siteId, "siteType", false);

            if ((siteType == null) || (siteType.length() == 0))
            {
                siteType = "idoc";
            }

            String urlPrefix = "";
            String urlPath = "";

            // Asp sites get a pattern under the relative web root plus the websites folder. All
            // other sites get a pattern under the CGI web URL. Each uses its own resource include.
            if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
            {
                urlPrefix = DocumentPathBuilder.getRelativeWebRoot() + SSCommon.WEBSITES_ROOT_FOLDER;
                urlPath = SSCommon.getResourceInclude("url_map_domain_pattern_asp", service);
            }
            else
            {
                urlPrefix = DirectoryLocator.getCgiWebUrl(false);
                urlPath = SSCommon.getResourceInclude("url_map_domain_pattern_idoc", service);
            }

            // Trims the resource text, so leading or trailing whitespace around it is not stored
            // inside the pattern.
            urlPath = urlPath.trim();

            url_pattern = urlPrefix + urlPath;
        }

        boolean bMapChanged = false;

        // The lock is taken before the transaction, so reading, comparing and rewriting this
        // site's rows form one step with respect to other map changes in this process.
        synchronized(m_synchObj)
        {
            boolean bTransaction = false;

            try
            {
                try
                {
                    workspace.beginTran();
                    // The flag is set only after beginTran succeeds, so the finally block never
                    // rolls back a transaction that was not started.
                    bTransaction = true;

                    // Get the site's domains

                    DataResultSet domainsForSite = getDomainsForSite(workspace, siteId);
                    DataResultSet newSiteDomains = new DataResultSet();

                    // The copy is what the callback edits. domainsForSite keeps the original rows,
                    // which the comparison below consumes.
                    newSiteDomains.copy(domainsForSite);

                    SystemUtils.trace(URLMAP_TRACE_SECTION, "Altering Site Domain Map");

                    if (SystemUtils.isActiveTrace(URLMAP_TRACE_SECTION) &&
                        SystemUtils.m_verbose)
                    {
                        SystemUtils.trace(URLMAP_TRACE_SECTION, "Original Site Domain Map: " + SSCommon.dumpDataResultSet(newSiteDomains));
                    }

                    // Call the callback to alter the map

                    if (callback != null)
                    {
                        callback.callback(newSiteDomains);
                    }

                    // Trace out

                    if (SystemUtils.isActiveTrace(URLMAP_TRACE_SECTION) &&
                        SystemUtils.m_verbose)
                    {
                        SystemUtils.trace(URLMAP_TRACE_SECTION, "New Site Domain Map: " + SSCommon.dumpDataResultSet(newSiteDomains));
                    }

                    // Compare the original to the new.  If the original and new are any different,
                    // then we flush whatever existed in the database.  It is just easier to compare and delete
                    // out of the original and then see if anything is left over.

                    FieldInfo[] originalDomainsFInfos = null;
                    FieldInfo[] newDomainsFInfos = null;

                    try
                    {
                        // Passing true makes both lookups fail when a column is missing. The
                        // ServiceException thrown from here still passes through the finally
                        // block, which rolls back.
                        originalDomainsFInfos = ResultSetUtils.createInfoList(domainsForSite, new String[] {SS_DOMAIN, SS_URL_MAP_DEFAULT}, true);
                        newDomainsFInfos = ResultSetUtils.createInfoList(newSiteDomains, new String[] {SS_DOMAIN, SS_URL_MAP_DEFAULT}, true);
                    }
                    catch (DataException ex)
                    {
                        throw new ServiceException(-1, "SSUrlMap:alterSiteDomains: Bad result set format");
                    }

                    // Short circuit the rest for speed.  If the original domain
                    // list and the new domain list don't have the same number of
                    // entries, we know that they don't match

                    boolean bMapDifferent = false;

                    // Equal row counts are required before the row-by-row match below can prove
                    // that the two lists are the same.
                    if (domainsForSite.getNumRows() != newSiteDomains.getNumRows())
                    {
                        bMapDifferent = true;
                    }
                    else
                    {
                        // Each new row consumes the first original row that has the same domain
                        // and the same flag, compared ignoring case. Duplicates must therefore
                        // match one for one. For example, with original [a:1, b:0] and new [a:1,
                        // a:1], the second a finds nothing left and the maps differ. A flag
                        // written as "true" against a stored "1" also counts as a difference.
                        for (newSiteDomains.first() ; newSiteDomains.isRowPresent() ; newSiteDomains.next())
                        {
                            String newDomain = newSiteDomains.getStringValue(newDomainsFInfos[0].m_index);
                            String newDefaultFlag = newSiteDomains.getStringValue(newDomainsFInfos[1].m_index);

                            boolean domainFound = false;

                            // The cursor advances only when the row does not match. After a match
                            // the row is deleted and the loop ends through domainFound, so no row
                            // is skipped.
                            for (domainsForSite.first() ; !domainFound && domainsForSite.isRowPresent() ; /* incremented at the end of loop */)
                            {
                                String originalDomain = domainsForSite.getStringValue(originalDomainsFInfos[0].m_index);
                                String originalDefaultFlag = domainsForSite.getStringValue(originalDomainsFInfos[1].m_index);

                                if (newDomain.equalsIgnoreCase(originalDomain) &&
                                    newDefaultFlag.equalsIgnoreCase(originalDefaultFlag))
                                {
                                    // Deleting from the original copy is what makes each stored
                                    // row match at most one new row; that copy is not used after
                                    // the comparison.
                                    domainsForSite.deleteCurrentRow();
                                    domainFound = true;
                                }
                                else
                                {
                                    domainsForSite.next();
                                }
                            }

                            if (!domainFound)
                            {
                                bMapDifferent = true;
                                break;
                            }
                        }
                    }

                    // If the maps are different, delete what existed already then
                    // insert the new values.  Just easier than try to figure out
                    // exactly which row need either deleting or updating or inserting.

                    if (bMapDifferent)
                    {
                        Properties deleteProps = new Properties();

                        deleteProps.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);

                        // All of the site's rows are deleted first, so the inserts below leave the
                        // table holding exactly the new list.
                        workspace.execute("DssSiteAddressesBySite", new PropParameters( deleteProps));

                        // With an empty new list, nothing is inserted and the site is left with no
                        // addresses.
                        if (!newSiteDomains.isEmpty() && newSiteDomains.first())
                        {
                            for (newSiteDomains.first() ; newSiteDomains.isRowPresent() ; newSiteDomains.next())
                            {
                                String newDomain = newSiteDomains.getStringValue(newDomainsFInfos[0].m_index);
                                // Flags are normalized to "1" or "0"; a value that convertToBool
                                // cannot read is stored as "0".
                                boolean newDefaultFlag = StringUtils.convertToBool(newSiteDomains.getStringValue(newDomainsFInfos[1].m_index), false);

                                Properties insertProps = new Properties();

                                insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_ADDRESS, newDomain);
                                insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);
                                // Every row written for the site carries this one pattern. A
                                // caller's pattern therefore replaces the stored patterns of all
                                // the site's rows, but only when the list itself changed.
                                insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_PATTERN, url_pattern);
                                insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_DEFAULT, newDefaultFlag ? "1" : "0");

                                workspace.execute("IssSiteAddress", new PropParameters(insertProps));
                            }
                        }
                    }

                    // Cleared before commitTran, so the finally block does not roll back once the
                    // commit has been attempted.
                    bTransaction = false;

                    workspace.commitTran();

                    // The change number is bumped only after a successful commit, so readers of
                    // getChangeNumber never see a bump for data that was rolled back.
                    if (bMapDifferent)
                    {
                        // Force a changenumber to be updated so all of the admin apps
                        // get up-to-date information

                        updateChangeNumber();
                    }

                    bMapChanged = bMapDifferent;
                }
                finally
                {
                    if (bTransaction)
                    {
                        // Reached on any exception after beginTran, including a ServiceException
                        // from the callback or from the format check.
                        workspace.rollbackTran();
                    }
                }
            }
            catch (DataException ex)
            {
                SystemUtils.dumpException(null, ex);
                throw new ServiceException(ex);
            }

            // The cache rebuild happens after the commit and while the lock is still held, so it
            // reads the committed rows, and no other map change can start before the caches
            // reflect this one.
            if (bMapChanged)
            {
                // Make sure our folder cache is up to date

                rebuildUrlMapCaches(workspace);
            }
        }

        // The filter notification runs after the lock has been released, so the service call made
        // by updateFilterInfo does not hold m_synchObj.
        if (bMapChanged)
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:alterSiteDomains: calling UPDATE_FOLDER_INFO service.");

            // Make sure the Site Studio web server filter plugin is notified to update
            // its domain map

            updateFilterInfo(workspace);
        }
        else if (SystemUtils.m_verbose)
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:alterSiteDomains: Site Studio Web Filter Plugin Domain map is up-to-date.");
        }
    }

    /**
     * Adds domainName with the requested default flag unless a row for it already exists. An
     * existing domain leaves the list unchanged, so no rows are rewritten and the given pattern is
     * not applied. A new default entry does not clear the default flag on the site's other
     * domains.
     */
    protected static void addDomainMapEntry(Service service,
                                            Workspace workspace,
                                            String siteId,
                                            final String domainName,
                                            String pattern,
                                            final boolean bMakeDefault)
     throws ServiceException
    {
        alterSiteDomains(service, workspace, siteId, pattern, new AlterSiteDomainsCallback()
        {
            public void callback(DataResultSet domainsForSite)
            {
                FieldInfo isDefaultFInfo = new FieldInfo();
                FieldInfo domainFInfo = new FieldInfo();

                // If the copy lacks either column, the callback leaves it unchanged and
                // alterSiteDomains finds nothing to write.
                if ((domainsForSite != null) &&
                    domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, isDefaultFInfo) &&
                    domainsForSite.getFieldInfo(SS_DOMAIN, domainFInfo))
                {
                    if (domainsForSite.findRow(domainFInfo.m_index, domainName) == null)
                    {
                        Vector newRowVect = domainsForSite.createEmptyRow();
                        newRowVect.setElementAt(domainName, domainFInfo.m_index);
                        newRowVect.setElementAt(bMakeDefault ? "1" : "0", isDefaultFInfo.m_index);
                        domainsForSite.addRow(newRowVect);
                    }
                }
            }
        });
    }

    /**
     * Rewrites the flag on every row. The named domain, matched case-sensitively, gets
     * bMakeDefault and every other domain gets "0". For example, [a:1, b:0] with (b, true) becomes
     * [a:0, b:1], and (a, false) clears all flags. A name that is not in the list also clears all
     * flags.
     */
    protected static void changeDefaultDomainMapEntry(Service service,
                                                      String siteId,
                                                      final String domainName,
                                                      final boolean bMakeDefault)
     throws ServiceException
    {
        Workspace workspace = service.getWorkspace();

        alterSiteDomains(service, workspace, siteId, null, new AlterSiteDomainsCallback()
        {
            public void callback(DataResultSet domainsForSite)
            {
                FieldInfo isDefaultFInfo = new FieldInfo();
                FieldInfo domainFInfo = new FieldInfo();

                if ((domainsForSite != null) &&
                    domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, isDefaultFInfo) &&
                    domainsForSite.getFieldInfo(SS_DOMAIN, domainFInfo))
                {
                    for (domainsForSite.first() ; domainsForSite.isRowPresent() ; domainsForSite.next())
                    {
                        // Only the named domain gets the requested default flag;
                        // every other domain is flagged as not being the default.

                        String domain = domainsForSite.getStringValue(domainFInfo.m_index);
                        boolean bMakeDefaultThisTime = false;

                        if (domain.equals(domainName))
                        {
                            bMakeDefaultThisTime = bMakeDefault;
                        }

                        // Writes straight into the current row's value vector; that is enough
                        // because the copy is what alterSiteDomains compares and stores.
                        domainsForSite.getCurrentRowValues().setElementAt(bMakeDefaultThisTime ? "1" : "0", isDefaultFInfo.m_index);
                    }
                }
            }
        });
    }

    /**
     * Removes every row whose domain equals domainName ignoring case. If no row matches, the list
     * is unchanged and alterSiteDomains writes nothing and sends no notification.
     */
    protected static void removeDomainMapEntry(Service service, String siteId, final String domainName)
     throws ServiceException
    {
        Workspace workspace = service.getWorkspace();

        alterSiteDomains(service, workspace, siteId, null, new AlterSiteDomainsCallback()
        {
            public void callback(DataResultSet domainsForSite)
            {
                FieldInfo isDefaultFInfo = new FieldInfo();
                FieldInfo domainFInfo = new FieldInfo();

                if ((domainsForSite != null) &&
                    !domainsForSite.isEmpty() &&
                    domainsForSite.first() &&
                    domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, isDefaultFInfo) &&
                    domainsForSite.getFieldInfo(SS_DOMAIN, domainFInfo))
                {
                    // The cursor advances only when the row is kept. A deleted row is not followed
                    // by next(), matching the cursor handling used after deleteCurrentRow
                    // elsewhere in this class.
                    for ( ; domainsForSite.isRowPresent() ; /* move to next row in loop */)
                    {
                        // Delete every row for the given domain

                        String domain = domainsForSite.getStringValue(domainFInfo.m_index);

                        if (domain.equalsIgnoreCase(domainName))
                        {
                            domainsForSite.deleteCurrentRow();
                        }
                        else
                        {
                            domainsForSite.next();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing in a standalone application, or before the outgoing provider manager exists.
     * Otherwise it runs UPDATE_FILTER_INFO as sysadmin and, on a proxied server, marks the users
     * subject as changed. Exceptions are only printed, so a failed notification never undoes map
     * changes that were already committed or written.
     */
    protected static void updateFilterInfo(Workspace workspace) throws ServiceException
    {
        if (SSCommon.isStandAloneApplication())
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:updateFilterInfo: running in a standalone application.");
            return;
        }

        // If we don't have the outgoing provider manager, defer this until Content Server
        // has completed it's initialization

        if (null == OutgoingProviderMonitor.getOutgoingProviderManager())
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:updateFilterInfo: deferring to Content Server startup.");
            return;
        }

        try
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:updateFilterInfo: calling UPDATE_FILTER_INFO service.");

            DataBinder binder = new DataBinder();
            binder.putLocal("IdcService", "UPDATE_FILTER_INFO");

            // Make sure the Site Studio web server filter plugin is notified to update
            // its folder map

            SSServiceHandler.executeServiceAsSysadmin(binder, workspace);

            // If this server is a proxied server, notify that the users
            // subject has changed.
            if (StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsProxiedServer"), false))
            {
                SubjectManager.notifyChanged("users");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prunes the folder map and never adds to it. It removes rows with an empty key, and rows
     * whose site id is neither among the current non-external sites nor known as a stopped site.
     * If no non-external site exists at all, it clears the map. Changes are written, cached and
     * sent to the filter, in that order.
     */
    protected static void verifyFolderMap(Service service) throws ServiceException
    {
        Vector websites = SSServiceHandler.getAllSiteIds();

        SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");

        if (handler == null)
        {
            throw new ServiceException(-1,"SSUrlMap:verifyFolderMap: Failed to obtain SSServiceHandler");
        }

        // filter out external sites; they are not kept in the folder map.

        handler.filterOutExternalSites(websites);

        boolean bFolderMapChanged = false;

        synchronized (m_synchObj)
        {
            DataResultSet folderMap = getFolderMap();

            if (folderMap == null)
            {
                throw new ServiceException(-1, "SSUrlMap:verifyFolderMap: Failed to get or create the folder map hda file.");
            }

            // Cache the field indexes, so we don't use the expensive method to get it
            // continuously.

            FieldInfo[] folderMapFInfos = null;

            try
            {
                // The column indexes are resolved once here, and the true flag makes a missing
                // ssKey or ssSiteId column fail up front.
                folderMapFInfos = ResultSetUtils.createInfoList(folderMap, new String[] {SS_URL_MAP_KEY, SS_URL_MAP_SITEID}, true);
            }
            catch (DataException ex)
            {
                throw new ServiceException(-1, "SSUrlMap:verifyFolderMap: corrupt result set in ss_urlmap.hda");
            }

            // if there are no active Site Studio web sites, we remove all of the folder map entries.

            if (websites.size() == 0)
            {
                if (SystemUtils.m_verbose)
                {
                    SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing ALL folder map entries as there are no active Site Studio web sites on this server.");
                }

                // removeAll drops every row but keeps the columns, so the written table still has
                // the shape that later lookups expect.
                folderMap.removeAll();
                bFolderMapChanged = true;
            }
            else
            {
                // Run through the folder map and make sure that there are valid entries.

                int folderMapKeysIndex = folderMapFInfos[0].m_index;
                int folderMapSiteIdIndex = folderMapFInfos[1].m_index;

                // The first pass only removes rows with a null or empty key. It needs its own
                // first() call, as does the second pass below.
                if (folderMap.first())
                {
                    // First we make sure that all of the folder map rows have valid keys.  If
                    // any do not, we remove the entries.

                    for ( ; folderMap.isRowPresent() ; /*incremented at loop end*/)
                    {
                        String keyValue = folderMap.getStringValue(folderMapKeysIndex);

                        if ((keyValue == null) || (keyValue.length() == 0))
                        {
                            if (SystemUtils.m_verbose)
                            {
                                SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing folder map entry for site '" +
                                                  folderMap.getStringValue(folderMapSiteIdIndex) + "' as the key value was '" +
                                                  keyValue + "'");
                            }

                            folderMap.deleteCurrentRow();
                            bFolderMapChanged = true;
                        }
                        else
                        {
                            folderMap.next();
                        }
                    }
                }

                if (folderMap.first())
                {
                    for ( ; folderMap.isRowPresent() ; /* incremented within loop */)
                    {
                        String siteId = folderMap.getStringValue(folderMapSiteIdIndex);

                        // A negative result from findWebsitesFieldValue is treated as the site not
                        // being in the current list.
                        if (SSCommon.findWebsitesFieldValue(websites, siteId) < 0)
                        {
                            // this site is not in the list we got.  It could be stopped still.

                            Object status = SSServiceHandler.getStoppedSiteInfo(siteId);

                            if (status == null)
                            {
                                // If status is null, then the site has been removed and its entry needs to be
                                // removed from the map.

                                if (SystemUtils.m_verbose)
                                {
                                    SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing folder map entry for site '" + siteId + "' as the site no longer exists.");
                                }

                                folderMap.deleteCurrentRow();
                                bFolderMapChanged = true;
                            }
                            else
                            {
                                // if status isn't null, then the site is stopped, so we
                                // leave its entry in the folder map alone.
                                folderMap.next();
                            }
                        }
                        else
                        {
                            folderMap.next();
                        }
                    }
                }
            }

            // The write must come before the rebuild below, because rebuildUrlMapCaches reads the
            // folder map back from the shared table through getFolderMap.
            if (bFolderMapChanged)
            {
                writeFolderMap(folderMap);
            }

            if (bFolderMapChanged)
            {
                // Make sure our folder cache is up to date

                rebuildUrlMapCaches(service.getWorkspace());
            }
        }

        if (bFolderMapChanged)
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: calling UPDATE_FOLDER_INFO service.");

            // Make sure the Site Studio web server filter plugin is notified to update
            // its folder map

            updateFilterInfo(service.getWorkspace());
        }
        else if (SystemUtils.m_verbose)
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: Site Studio Web Filter Plugin folder map is up-to-date.");
        }
    }

    /**
     * Reads the site's first node. If there is none, it traces and returns without touching the
     * map. Otherwise it gathers that node's urlDirName and the site's type and external flag, and
     * delegates to the five-argument overload.
     */
    protected static void checkSiteFolder(Service service, String siteId) throws ServiceException
    {
        SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");

        if (handler == null)
        {
            throw new ServiceException(-1,"SSUrlMap:checkSiteFolder: Failed to obtain SSServiceHandler");
        }

        String startNodeRef = handler.getFirstNodeId(siteId, false);

        if (startNodeRef == null || startNodeRef.length() == 0)
        {
            // no first node; trace it and skip the site
            SystemUtils.trace("jalvivex", "SSUrlMap:checkSiteFolder: failed getFirstNodeId for site '" + siteId + "'");
            return;
        }
        else
        {
            String urlDirName = handler.getNodeProperty(siteId, startNodeRef, "urlDirName", false);

            checkSiteFolder(service, siteId, handler.getSiteProperty(siteId, "siteType", false),
                            handler.getSiteProperty(siteId, "external", false), urlDirName);
        }
    }

    // siteType lets specific addresses be built for asp sites
    protected static void checkSiteFolder(Service service, String siteId, String siteType, String external, String urlDirName)
      throws ServiceException
    {
        // Wraps the single site in a one-row result set shaped by SS_URL_MAP_SITE_FOLDER_FIELDS,
        // so the same reconciliation code serves one site or many; a DataException from a missing
        // column becomes a ServiceException.
        DataResultSet siteFolderInfo = new DataResultSet(SS_URL_MAP_SITE_FOLDER_FIELDS);
        addToSiteFolderInfo(siteFolderInfo, siteId, siteType, external, urlDirName);
        
        try {
            checkSiteFolders(service, siteFolderInfo);
        } catch (DataException de) {
            throw new ServiceException("SSUrlMap:checkSiteFolder: invalid result set format.");
        }
    }
    
    // adds a row to the site folder info; the folder name defaults to the site id
    public static void addToSiteFolderInfo(DataResultSet folderMapInfo,
                                           String siteId,
                                           String siteType,
                                           String external, 
                                           String urlDirName)
    {
        // An empty or missing folder name falls back to the site id, so a site without urlDirName
        // is reached at a folder named after its id. A null type or external flag becomes an empty
        // string.
        if( urlDirName == null || urlDirName.length() == 0)
        {
            urlDirName = siteId;
        }
        
        if( siteType == null)
        {
            siteType = "";
        }
        
        if( external == null)
        {
            external = "";
        }
        
        // With a null result set, the defaults above are computed but no row is added.
        if (folderMapInfo != null)
        {
            Vector rset_row = folderMapInfo.createEmptyRow();

            rset_row.setElementAt(siteId, 0);
            rset_row.setElementAt(siteType, 1);
            rset_row.setElementAt(external, 2);
            rset_row.setElementAt(urlDirName, 3);
            
            folderMapInfo.addRow(rset_row);
        }
    }

    /**
     * Reconciles the folder map with the given sites. A site that is missing and not external is
     * added, and a site that is present but external is removed. A site that is present with a
     * different folder name, compared ignoring case, is replaced. For example, an entry Site1 with
     * key "s1" is unchanged for dir "S1" and replaced with a new pattern for dir "shop". Sites not
     * listed in siteFolderInfo keep their rows.
     */
    protected static void checkSiteFolders(Service service, DataResultSet siteFolderInfo) throws ServiceException, DataException
    {
        int siteIndex = ResultSetUtils.getIndexMustExist(siteFolderInfo, SS_URL_MAP_SITE_FOLDER_FIELDS[0]);
        int typeIndex = ResultSetUtils.getIndexMustExist(siteFolderInfo, SS_URL_MAP_SITE_FOLDER_FIELDS[1]);
        int externalIndex = ResultSetUtils.getIndexMustExist(siteFolderInfo, SS_URL_MAP_SITE_FOLDER_FIELDS[2]);
        int folderIndex = ResultSetUtils.getIndexMustExist(siteFolderInfo, SS_URL_MAP_SITE_FOLDER_FIELDS[3]);
        boolean menuChanged = false;

        synchronized (m_synchObj)
        {
            DataResultSet folderMap = getFolderMap();

            if (folderMap == null)
            {
                throw new ServiceException(-1,"SSUrlMap:checkSiteFolder: Failed to get or create the folder map hda file.");
            }

            // Cache the field indexes, so we don't use the expensive method to get it
            // continuously.

            FieldInfo[] folderMapFInfos = null;

            try
            {
                // The pattern column is resolved here as well, because new rows are built with all
                // three values at their mapped positions.
                folderMapFInfos = ResultSetUtils.createInfoList(folderMap, new String[] {SS_URL_MAP_KEY, SS_URL_MAP_SITEID, SS_URL_MAP_PATTERN}, true);
            }
            catch (DataException ex)
            {
                throw new ServiceException(-1, "SSUrlMap:checkSiteFolder: corrupt result set in ss_urlmap.hda");
            }

            Hashtable folderMapTable = new Hashtable();

            folderMap.first();

            while (folderMap.isRowPresent())
            {
                String siteId = folderMap.getStringValue(folderMapFInfos[1].m_index);

                Vector rowVect = folderMap.getCurrentRowValues();
                // Keys are lower-cased site ids. Rows whose site ids differ only in case collapse
                // to the last one read, and only that row survives if the map is rewritten.
                folderMapTable.put(siteId.toLowerCase(), rowVect);

                folderMap.next();
            }

            for (siteFolderInfo.first(); siteFolderInfo.isRowPresent(); siteFolderInfo.next())
            {
                // the site id is passed in with original casing intact
                String siteId = siteFolderInfo.getStringValue(siteIndex);
                String siteIdToLookup = siteId.toLowerCase();
                String siteType = siteFolderInfo.getStringValue(typeIndex);
                String urlDirName = siteFolderInfo.getStringValue(folderIndex);
                boolean bExternal = StringUtils.convertToBool(siteFolderInfo.getStringValue(externalIndex), false);

                boolean bNeedToAdd = false;
                boolean bNeedToDelete = false;
                Vector existing = (Vector)folderMapTable.get(siteIdToLookup);

                if (existing == null)
                {
                    if (!bExternal)
                    {
                        bNeedToAdd = true;
                    }
                }
                else
                {
                    if (bExternal)
                    {
                        bNeedToDelete = true;
                    }
                    else
                    {
                        // Only the folder key is compared. An existing row whose pattern no longer
                        // matches the site type is kept as long as the key still matches.
                        String existing_site_folder_name = (String)existing.elementAt(folderMapFInfos[0].m_index);
                        if (!existing_site_folder_name.equalsIgnoreCase(urlDirName))
                        {
                            bNeedToDelete = true;
                            bNeedToAdd = true;
                        }
                    }
                }

                if (bNeedToDelete)
                {
                    // Dropping the entry from the table is enough. When any change occurred, the
                    // folder map is rebuilt from the table alone further down.
                    folderMapTable.remove(siteIdToLookup);
                    menuChanged = true;
                }

                if (bNeedToAdd)
                {
                    SystemUtils.trace("jalvivex", "SSUrlMap:checkSiteFolder: Adding new URL Map entry '" + urlDirName + "' for site '" + siteId + "'");

                    // The pattern is built the same way as in alterSiteDomains, but from the
                    // folder pattern resources instead of the domain ones.
                    if (siteType == null || siteType.length() == 0)
                    {
                        siteType = "idoc";
                    }

                    String urlPrefix = "";
                    String urlPath = "";

                    if (siteType.equalsIgnoreCase("asp"))
                    {
                        urlPrefix = DocumentPathBuilder.getRelativeWebRoot() + SSCommon.WEBSITES_ROOT_FOLDER;
                        urlPath = SSCommon.getResourceInclude("url_map_folder_pattern_asp", service);
                    }
                    else
                    {
                        urlPrefix = DirectoryLocator.getCgiWebUrl(false);
                        urlPath = SSCommon.getResourceInclude("url_map_folder_pattern_idoc", service);
                    }

                    String urlPattern = "";

                    urlPath = urlPath.trim();

                    urlPattern = urlPrefix + urlPath;

                    Vector folderMapVect = folderMap.createEmptyRow();

                    // site id in the map keeps its original case
                    folderMapVect.setElementAt(urlDirName, folderMapFInfos[0].m_index);
                    folderMapVect.setElementAt(siteId, folderMapFInfos[1].m_index);
                    folderMapVect.setElementAt(urlPattern, folderMapFInfos[2].m_index);

                    folderMapTable.put(siteIdToLookup, folderMapVect);
                    menuChanged = true;
                }
            }

            if (menuChanged)
            {
                // The map is rebuilt from the table's values. Hashtable enumeration order is
                // unspecified, so the row order of the written folder map is not preserved.
                folderMap.removeAll();

                Enumeration elements = folderMapTable.elements();

                while (elements != null && elements.hasMoreElements())
                {
                    Vector element = (Vector)elements.nextElement();

                    folderMap.addRow(element);
                }

                writeFolderMap(folderMap);
            }

            // The rebuild stays after writeFolderMap and inside the lock, so the caches are built
            // from the table that was just written.
            if (menuChanged)
            {
                // Make sure our folder cache is up to date

                rebuildUrlMapCaches(service.getWorkspace());
            }
        }

        if (menuChanged)
        {
            SystemUtils.trace("jalvivex", "SSUrlMap:checkSiteFolder: calling UPDATE_FOLDER_INFO service.");

            // Make sure the Site Studio web server filter plugin is notified to update
            // its folder map
            updateFilterInfo(service.getWorkspace());
        }
    }

    /*
     * Joins the two strings with exactly one delimiter character between
     * them: adds the delimiter if neither side has it, and drops the
     * leading one of the second string if both sides have it.  For example,
     * url paths that do or do not start or end with '/'.
     */
    public static String combineUrlSegments(String urlBase, String additionalUrlPortion, char cDelim)
    {
        boolean bDelimFirst = false;
        boolean bDelimLast = false;
        String result_url = null;

        // Check the second param to make sure it doesn't start with the delimiting char

        if (additionalUrlPortion != null && additionalUrlPortion.length() != 0)
        {
            bDelimFirst = (additionalUrlPortion.charAt(0) == cDelim);
        }

        if (urlBase != null)
        {
            int segmentLen = urlBase.length();

            if ((segmentLen != 0) &&
                (urlBase.charAt(segmentLen-1) == cDelim))
            {
                bDelimLast = true;
            }

            // An empty base counts as not ending with the delimiter. For example, "" and "b" give
            // "/b", while "a/" and "b" give "a/b" with no change.
            if (!bDelimLast && !bDelimFirst)
            {
                // We know that first and last don't start with the delim, so
                // we add one here

                urlBase += cDelim;
            }
            else if (bDelimLast && bDelimFirst)
            {
                // We know they both start with the delimiter, so we need to
                // trim out the second one

                additionalUrlPortion = additionalUrlPortion.substring(1);
            }

            result_url = urlBase + additionalUrlPortion;
        }

        return result_url;
    }

    /**
     * Uses the port-preserving domain list, returns no domain number, and strips the slash that
     * follows the matched domain from the relative path.
     */
    protected static boolean matchDomain(String url, String protocol, String[] siteId_out, String[] siteName_out)
    {
        return matchDomain(url, protocol, true, siteId_out, siteName_out, null, false);
    }

    /**
     * The protocol argument, when non-empty, is joined after url with '/'. The result is compared
     * in lower case against cached domains, which are sorted longest first, so the most specific
     * domain wins. For example, with domains "host/shop" and "host", the URL "host/shop/page"
     * matches "host/shop" and yields "page", or "/page" when preserveUrlSlashChars is true.
     */
    protected static boolean matchDomain(String url, String protocol, boolean matchDomainPort,
                                         String[] siteId_out, String[] siteName_out, String[] domainNum_out,
                                         boolean preserveUrlSlashChars)
    {
        SSSiteDomainInfo matchedDomain = null;

        // Combine the url and the additional segment, if there is one.

        String actual_url = url;

        if ((protocol != null) && (protocol.length() != 0))
        {
            actual_url = combineUrlSegments(url, protocol, '/');
        }

        // Lower case is used only for the comparison; the relative path is cut from actual_url, so
        // it keeps the request's original case.
        String actual_url_to_check = actual_url.toLowerCase();

        // Walk the domain connection set looking for a match to the url

        Iterator domainList = null;

        // matchDomainPort selects between addresses as stored and addresses with removePort
        // applied. Without ports, "host:8080/x" is matched as "host/x".
        if (matchDomainPort)
            domainList = m_caches.m_domainInfoList.iterator();
        else
            domainList = m_caches.m_domainNoPortInfoList.iterator();
            
        while ((domainList != null) && domainList.hasNext())
        {
            SSSiteDomainInfo domainInfo = (SSSiteDomainInfo)domainList.next();
            String domain = domainInfo.m_domain;

            if (actual_url_to_check.startsWith(domain))
            {
                // If the the length is equal then we know that it matches exactly.
                // If the length is greater, then we make sure that our domain is
                // immediately followed by a slash, indicating that it is a real domain
                // in the domain list.

                String urlPath = "";
                boolean bIsMatch = false;

                int actual_name_len = actual_url_to_check.length();
                int domain_len = domain.length();

                // The match must end at the domain's end or at a '/'. For example, "host/shopping"
                // does not match domain "host/shop", because the character at index 9 is 'p'.
                if (actual_name_len == domain_len)
                {
                    bIsMatch = true;
                }
                else if ((actual_name_len > domain_len) &&
                         (actual_url_to_check.charAt(domain_len) == '/'))
                {
                    // Get just the relative path
                    int startIndex = domain_len;

                    if( preserveUrlSlashChars == false)
                    {                        
                        startIndex = startIndex + 1;
                    }
                        
                    urlPath = actual_url.substring(startIndex);
                    bIsMatch = true;
                }

                if (bIsMatch)
                {
                    String siteId = domainInfo.m_siteId;
                    String domainNum = domainInfo.m_domainNum;

                    // Make sure we have info - we don't want to return valid and no data

                    if (siteId == null)
                    {
                        // A domain with no site id is skipped and the search continues with the
                        // next, shorter domain, so a true result always comes with a site id.
                        continue;
                    }

                    // Made it here, so we have what we need to return.

                    if (siteId_out != null)
                    {
                        siteId_out[0] = siteId;
                    }

                    if (siteName_out != null)
                    {
                        siteName_out[0] = urlPath;
                    }

                    if (domainNum_out != null)
                    {
                        domainNum_out[0] = domainNum;
                    }

                    return true;
                }
            }
        }

        // On a false result the output arrays are left untouched.
        return false;
    }

    /*
     * This method was designed to match the host in a domain name
     */
    protected static String getDomainWithHostPrefix(String siteId, String host_name)
    {
        // First tries the site's cached default address: its host part, before the first '/', is
        // compared ignoring case with host_name, and the whole address is returned on a match.
        // Otherwise it scans the domains longest first, limited to siteId unless that is null, for
        // one that equals the host name or continues with '/'. For example, host "Host" with
        // domain "host/shop" returns "host/shop". If nothing matches, it returns null.
        String full_domain_name = null;

        // Normalize the name, as we do not want to have to deal with casing
        // when performing string checking manipulation.

        String normalized_host_name = host_name.toLowerCase();
        int host_len = host_name.length();

        // If we have a site id, see if the default domain matches the host name.

        if (siteId != null)
        {
            String[] addr = new String[1];

            // addr[0] stays null when the site has no cached entry, and the null check below
            // covers that case. The default address may also be a folder key rather than a domain.
            if (getDefaultSiteAddress(siteId, addr))
            {
                String address = addr[0];

                if (address != null)
                {
                    String checkDomain = address;
                    int index = checkDomain.indexOf('/');

                    if (index != -1)
                    {
                        checkDomain = checkDomain.substring(0, index);
                    }

                    if (checkDomain.equalsIgnoreCase(host_name))
                    {
                        full_domain_name = address;
                    }
                }
            }
        }

        if (full_domain_name == null)
        {
            // Walk the domain connection set looking for a match to the url

            Iterator domainList = m_caches.m_domainInfoList.iterator();

            while ((domainList != null) && domainList.hasNext())
            {
                SSSiteDomainInfo domainInfo = (SSSiteDomainInfo)domainList.next();
                String domain = domainInfo.m_domain;
                String tmpSiteId = domainInfo.m_siteId;

                // If we have a site id, then if it doesn't match move on to the next
                // item; we don't need to call startsWith

                if ((siteId == null) || ((tmpSiteId != null) && tmpSiteId.equalsIgnoreCase(siteId)))
                {
                    // Cached domains are already lower case, so they are compared with the
                    // lower-cased host name, while host_len comes from the original name.
                    if (domain.startsWith(normalized_host_name))
                    {
                        // If the the length is equal then we know that it matches exactly.
                        // If the length is greater, then we make sure that our domain is
                        // immediately followed by a slash, indicating that it is the domain name

                        int domain_len = domain.length();

                        if (host_len == domain_len)
                        {
                            full_domain_name = domain;
                            break;
                        }
                        else if ((domain_len > host_len) &&
                                 (domain.charAt(host_len) == '/'))
                        {
                            full_domain_name = domain;
                            break;
                        }
                    }
                }
            }
        }

        return full_domain_name;
    }

    /*
     * Get the site root domain name for the passed in site.  i.e.
     *
     *      http://site.example/index.htm    =>    http://site.example
     */
    protected static String getSiteDomain(final String siteId)
    {
        // Check the default flag first

        String lowerCaseSiteId = siteId;
        String rootDomain = null;

        String[] addr = new String[1];

        // The cached default is the flagged default domain if there is one, and otherwise the
        // site's folder key preloaded by rebuildUrlMapCaches. The domain list scan below runs only
        // when neither exists.
        if (getDefaultSiteAddress(siteId, addr))
        {
            rootDomain = addr[0];
        }

        if (rootDomain == null)
        {
            // Walk the domain list looking for a matching site id

            Iterator domainList = m_caches.m_domainInfoList.iterator();

            // The list is sorted longest first, so the site's longest address is the one returned.
            // It comes back in lower case, as cached.
            while ((domainList != null) && domainList.hasNext())
            {
                SSSiteDomainInfo domainInfo = (SSSiteDomainInfo)domainList.next();
                String domain = domainInfo.m_domain;
                String domainSiteId = domainInfo.m_siteId;

                if (domainSiteId != null && domainSiteId.equalsIgnoreCase(lowerCaseSiteId))
                {
                    rootDomain = domain;
                    break;
                }
            }
        }

        return rootDomain;
    }

    /**
     * Returns the site id with its stored casing, or null when no folder key matches ignoring
     * case.
     */
    protected static String getSiteIdFromFolder(String siteFolder) throws ServiceException
    {
        // Note the the folder to site id map doesn't represent information
        // in the database, but in the shared folder map table

        String caseInsensitiveMapKey = siteFolder.toLowerCase();

        return (String)m_caches.m_folderToSiteIdMap.get(caseInsensitiveMapKey);
    }

    protected static String getSiteFolderName(String siteId) throws ServiceException
    {
        // Note the the site id to folder map doesn't represent information
        // in the database, but in the shared folder map table

        String caseInsensitiveMapKey = siteId.toLowerCase();
        // The value is the folder key as stored in the folder map, with its original case; a miss
        // is traced and returns null.
        String siteFolderName = (String)m_caches.m_siteIdToFolderMap.get(caseInsensitiveMapKey);

        if (siteFolderName == null)
        {
            SystemUtils.trace("jalvivex", "getSiteFolderName: Failed to find site folder name for site '" + siteId + "'");
        }

        return siteFolderName;
    }

    protected static String getSiteDomainName(String siteId, String domainNum) throws ServiceException
    {
        // For example, ("Site1", "AB12") looks up "site1,ab12". The value found is the address
        // with its original case.
        String siteIdDomainNumMapKey = SSSiteMapCaches.getSiteIdDomainNumMapKey( siteId, domainNum);

        String siteDomainName = (String)m_caches.m_siteIdDomainNumToDomainMap.get(siteIdDomainNumMapKey);

        if (siteDomainName == null)
        {
            SystemUtils.trace("jalvivex", "getSiteDomainName: Failed to find site domain entry for site '" + siteId + "', domainNum '" + domainNum + "'");
        }

        return siteDomainName;
    }

    /**
     * Returns the cached entry's isDomain flag: false when the address is the folder key, and true
     * when a flagged default domain replaced it. When the site has no entry, the output array is
     * left unchanged and true is returned.
     */
    protected static boolean getDefaultSiteAddress(String siteId, String[] addressInfo_out)
    {
        String caseInsensitiveMapKey = siteId.toLowerCase();
        SSSiteAddressInfo addressInfo = (SSSiteAddressInfo)m_caches.m_siteIdToDefaultSiteAddress.get(caseInsensitiveMapKey);
        boolean isDomain = true;

        if (addressInfo != null)
        {
            addressInfo_out[0] = addressInfo.m_siteAddress;
            isDomain = addressInfo.m_isDomain;
        }

        return isDomain;
    }

    /**
     * Reloads the folder map from the shared table and the domain map from the database, then
     * rebuilds every cache from both.
     */
    public static void rebuildUrlMapCaches(Workspace workspace) throws ServiceException
    {
        ResultSet[] siteMapInfos = getUrlMaps(workspace);

        rebuildUrlMapCaches(siteMapInfos[0], siteMapInfos[1]);
    }

    /**
     * All maps and lists are built locally and then published with a single volatile assignment,
     * so lookups see either the old bundle or the new one, never a partly filled one. Folder keys
     * preload the default addresses, and default domains then overwrite them. If several rows of a
     * site are flagged default, the last one read wins.
     */
    protected static void rebuildUrlMapCaches(ResultSet siteFolderInfos, ResultSet domainsInfo)
    {
        // Create our temp maps before we actually update the caches, so if we
        // do get an exception, we never set ourselves up with a corrupt cache
        // state.

        Map siteIdToFolderMap = new ConcurrentHashMap();
        Map folderToSiteIdMap = new ConcurrentHashMap();
        List domainInfoList = new ArrayList();
        List domainNoPortInfoList = new ArrayList();
        Map siteIdDomainNumToDomainMap = new ConcurrentHashMap();
        Map siteIdToDefaultSiteAddress = new ConcurrentHashMap();

        // First we look through the set to find the site ids

        ResultSet rsetSiteKeyMap = siteFolderInfos;
        FieldInfo siteIdsFInfo = new FieldInfo();
        FieldInfo keyFInfo = new FieldInfo();

        if ((rsetSiteKeyMap != null) &&
            !rsetSiteKeyMap.isEmpty() &&
            rsetSiteKeyMap.first() &&
            rsetSiteKeyMap.getFieldInfo(SS_URL_MAP_SITEID, siteIdsFInfo) &&
            rsetSiteKeyMap.getFieldInfo(SS_URL_MAP_KEY, keyFInfo))
        {
            for (rsetSiteKeyMap.first() ; rsetSiteKeyMap.isRowPresent() ; rsetSiteKeyMap.next())
            {
                String siteId = rsetSiteKeyMap.getStringValue(siteIdsFInfo.m_index);
                String caseInsensitiveSiteId = siteId.toLowerCase();

                String siteAddress = rsetSiteKeyMap.getStringValue(keyFInfo.m_index);
                siteIdToFolderMap.put(caseInsensitiveSiteId, siteAddress);
                // Keys in both directions are lower-cased and values keep their stored case. If
                // two folder keys differ only in case, the later row's site id wins in the
                // folder-to-site map.
                folderToSiteIdMap.put(siteAddress.toLowerCase(), siteId);

                // preload the default site address map with the folders

                SSSiteAddressInfo addressInfo = new SSSiteAddressInfo();

                addressInfo.m_siteAddress = siteAddress;
                addressInfo.m_isDomain = false;
                siteIdToDefaultSiteAddress.put(caseInsensitiveSiteId, addressInfo);
            }
        }

        // Now add the explicit domains from the domain map

        ResultSet rsetDomainMap = domainsInfo;
        FieldInfo domainSiteIdsFInfo = new FieldInfo();
        FieldInfo domainKeyFInfo = new FieldInfo();
        FieldInfo domainDefaultFInfo = new FieldInfo();
        FieldInfo domainNumFInfo = new FieldInfo();

        if ((rsetDomainMap != null) &&
            !rsetDomainMap.isEmpty() &&
            rsetDomainMap.first() &&
            rsetDomainMap.getFieldInfo(SS_URL_MAP_SITEID, domainSiteIdsFInfo) &&
            rsetDomainMap.getFieldInfo(SS_URL_MAP_KEY, domainKeyFInfo) &&
            rsetDomainMap.getFieldInfo(SS_URL_MAP_DEFAULT, domainDefaultFInfo) &&
            rsetDomainMap.getFieldInfo(SS_URL_MAP_DOMAIN_NUM, domainNumFInfo))
        {
            for (rsetDomainMap.first() ; rsetDomainMap.isRowPresent() ; rsetDomainMap.next())
            {
                String siteId = rsetDomainMap.getStringValue(domainSiteIdsFInfo.m_index);
                String caseInsensitiveSiteId = siteId.toLowerCase();
                String siteAddress = rsetDomainMap.getStringValue(domainKeyFInfo.m_index);
                
                // siteAddress can contain a port number; also keep
                // a form of it without the port number.
                String siteAddressWithoutPort = removePort(siteAddress);
                
                boolean isDefault = StringUtils.convertToBool(rsetDomainMap.getStringValue(domainDefaultFInfo.m_index), false);
                String domainNum = rsetDomainMap.getStringValue(domainNumFInfo.m_index);

                // if this is the default domain, then set this to override any
                // entry for the folder map

                if (isDefault)
                {
                    SSSiteAddressInfo addressInfo = new SSSiteAddressInfo();

                    addressInfo.m_siteAddress = siteAddress;
                    addressInfo.m_isDomain = true;
                    siteIdToDefaultSiteAddress.put(caseInsensitiveSiteId, addressInfo);
                }

                String key = siteAddress;

                String domNumKey = SSSiteMapCaches.getSiteIdDomainNumMapKey( siteId, domainNum);

                // Both lists store addresses in lower case so that matchDomain can compare against
                // a lower-cased URL; the original case is kept only in the site id and domain
                // number map.
                domainInfoList.add(new SSSiteDomainInfo(key.toLowerCase(), siteId, domainNum));
                domainNoPortInfoList.add(new SSSiteDomainInfo(siteAddressWithoutPort.toLowerCase(), siteId, domainNum));

                siteIdDomainNumToDomainMap.put(domNumKey, siteAddress);
            }
        }

        // longest domains first, so the most specific domain matches first
        Comparator domainListComparator = new Comparator()
            {
                // Longer domains sort first. For example, lengths 9 and 4 give -5, so the
                // 9-character domain comes first. Collections.sort is stable, so domains of equal
                // length keep the order in which they were read.
                public int compare(Object o1, Object o2)
                {
                    SSSiteDomainInfo addr1 = (SSSiteDomainInfo)o1;
                    SSSiteDomainInfo addr2 = (SSSiteDomainInfo)o2;
                    int len1 = addr1.m_domain.length();
                    int len2 = addr2.m_domain.length();

                    return (len2 - len1);
                }
            };

        Collections.sort(domainInfoList, domainListComparator);
        Collections.sort(domainNoPortInfoList, domainListComparator);

        SSSiteMapCaches siteCaches = new SSSiteMapCaches();

        siteCaches.m_siteIdToFolderMap = siteIdToFolderMap;
        siteCaches.m_folderToSiteIdMap = folderToSiteIdMap;
        // The sorted lists are copied into copy-on-write lists, so iteration in matchDomain and
        // the other lookups never fails because of a concurrent change.
        siteCaches.m_domainInfoList = new CopyOnWriteArrayList(domainInfoList);
        siteCaches.m_domainNoPortInfoList = new CopyOnWriteArrayList(domainNoPortInfoList);
        siteCaches.m_siteIdDomainNumToDomainMap = siteIdDomainNumToDomainMap;
        siteCaches.m_siteIdToDefaultSiteAddress = siteIdToDefaultSiteAddress;

        // assign atomically
        m_caches = siteCaches;
    }

    /**
     * One cached entry per domain row: the lower-cased address, with or without its port depending
     * on the list it is in, its site id and its domain number. matchDomain,
     * getDomainWithHostPrefix and getSiteDomain walk these entries.
     */
    public static class SSSiteDomainInfo
    {
        public SSSiteDomainInfo(String domain, String siteId, String domainNum)
        {
            m_domain = domain;
            m_siteId = siteId;
            m_domainNum = domainNum;
        }

        public String m_domain;
        public String m_siteId;
        public String m_domainNum;

        /**
         * For example, "[host/shop,Site1,ab12]", as used in traces.
         */
        public String toString()
        {
            return "[" + m_domain + "," + m_siteId + "," + m_domainNum + "]";
        }
    }

    /**
     * Default address of one site: m_isDomain is false when the address is the folder key, and
     * true when it comes from a flagged default domain.
     */
    public static class SSSiteAddressInfo
    {
        public String m_siteAddress;
        public boolean m_isDomain;
    }

    /**
     * All lookup caches, replaced as a whole by rebuildUrlMapCaches. A fresh instance holds empty
     * collections, so lookups made before the first rebuild find nothing and return null or false
     * instead of failing.
     */
    public static class SSSiteMapCaches
    {
        // map from site ID to folder/key in the folder map

        public Map m_siteIdToFolderMap = new ConcurrentHashMap();

        // map from folder name to site ID in the folder map

        public Map m_folderToSiteIdMap = new ConcurrentHashMap();

        /**
         * Addresses with their ports kept, lower-cased and sorted longest first.
         */
        public List m_domainInfoList = new CopyOnWriteArrayList();

        // domains with any port number removed
        public List m_domainNoPortInfoList = new CopyOnWriteArrayList();
        
        // see getSiteIdDomainNumMapKey(), for format of key used here
        // value is the domain address

        public Map m_siteIdDomainNumToDomainMap = new ConcurrentHashMap();

        // map from site ID to default site address (folder or domain)

        public Map m_siteIdToDefaultSiteAddress = new ConcurrentHashMap();

        /**
         * The same character is used both to build keys and to split them in the methods below.
         */
        public static char KEY_SEP = ',';

        /**
         * Both parts are lower-cased, so lookups ignore case. For example, ("Site1", "AB12") gives
         * "site1,ab12".
         */
        public static String getSiteIdDomainNumMapKey( String siteId, String domainNum)
        {
            // case doesn't matter here
            return siteId.toLowerCase() + KEY_SEP + domainNum.toLowerCase();
        }

        /**
         * Keeps the original case: ("Site1", "AB12") gives "Site1,AB12".
         */
        public static String getSiteIdDomainNumMapValue( String siteId, String domainNum)
        {
            return siteId + KEY_SEP + domainNum;
        }

        /**
         * Splits at the first separator: "site1,ab12" gives "site1", and a key with no separator
         * gives null.
         */
        public static String getSiteIdFromSiteIdDomainNumMapKey( String key)
        {
            String siteId = null;
            int separatorIndex = key.indexOf(KEY_SEP);

            if (separatorIndex != -1)
            {
                siteId = key.substring(0, separatorIndex);
            }

            return siteId;
        }

        /**
         * Takes everything after the first separator: "site1,ab12" gives "ab12", and a key with no
         * separator gives null.
         */
        public static String getDomainNumFromSiteIdDomainNumMapKey( String key)
        {
            String domainNum = null;
            int separatorIndex = key.indexOf(KEY_SEP);

            if (separatorIndex != -1)
            {
                domainNum = key.substring(separatorIndex + 1);
            }

            return domainNum;
        }
    }
}
