/*
 * Hooks component behaviour into the server's plugin filter chain. doFilter reads the
 * "filterParameter" string cached on the execution context and runs one branch per filter event:
 * check-in validation, archive import and export batches, startup table creation, indexing,
 * startup checks and HTTP response header editing. Most branches read and write local values in
 * the DataBinder and pass the heavier work to SSServiceHandler, often through a temporary service
 * that SSCommon creates and releases. doFilter stores its workspace in m_workspace, and the
 * helpers that create services or query the Config table use that field, so they depend on
 * doFilter having run first. Static fields are filled once at class load from environment values
 * and drive the access-denied header rewrite.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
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
import zendatra.indexer.IndexerWorkObject;
import zendatra.indexer.WebChange;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.archive.ArchiveHandler;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jalvivex.cache.SSWebsiteObjectCache;

/**
* Main class for Plugin Filter integration with Content Server.
*/
public class SSFilters implements FilterImplementor
{
    /**
     * Set at the start of every doFilter call and replaced on the next one. Helpers such as
     * tableIsCurrentFormat, updateConfigTable, regenerateNavFiles, saveTempProject and
     * initiateProjectReloads use this field instead of a workspace parameter, so they see the
     * workspace of the latest doFilter call.
     */
    private Workspace m_workspace = null;

    /**
     * Written into the Config row for each table this class creates, and compared by
     * tableIsCurrentFormat against the recorded dVersion by exact string equality.
     */
    private static String m_currentVersion        = "7.5";
    /**
     * Compared with the recorded dValue through String.compareTo, so the ordering is
     * lexicographic: a recorded "2" counts as newer than "10".
     */
    private static String m_currentUpdateValue    = "1";

    /***
     * Optional replacement of the access denied response header.
     */
    public static boolean m_bChangeAccessDeniedHeaders =
                            SharedObjects.getEnvValueAsBoolean("SSChangeAccessDeniedHeaders", false);
    /**
     * Status text searched for in the outgoing header when m_bChangeAccessDeniedHeaders is on. The
     * static block supplies a default when the environment value is missing or empty.
     */
    public static String  m_strOldAccessDeniedHeader   =
                            SharedObjects.getEnvironmentValue("SSAccessDeniedHeader");
    /**
     * Text that replaces m_strOldAccessDeniedHeader in the header. It falls back to a built-in
     * default in the static block when unset or empty.
     */
    public static String  m_strNewAccessDeniedHeader   =
                            SharedObjects.getEnvironmentValue("SSAccessDeniedReplacementHeader");

    /**
     * Stays null when SSAccessDeniedUserAgentExceptions yields no entries, and
     * isAccessDeniedHeaderException then skips the user agent test entirely.
     */
    public static String[] m_arrAccessDeniedUserAgentExceptions = null;
    /**
     * Stays null when SSBrowserPrefixExceptions yields no entries. Otherwise it holds lower-cased
     * prefixes that are matched against the start of the browser's protocol, domain and port.
     */
    public static String[] m_arrBrowserPrefixExceptions         = null;

    static {
        // An empty setting is treated like a missing one, so the rewrite always has a non-empty
        // search string and a non-empty replacement.
        if((m_strOldAccessDeniedHeader == null) ||
                (m_strOldAccessDeniedHeader.length() == 0) )
        {
            m_strOldAccessDeniedHeader = "401 Access denied";
        }
        if((m_strNewAccessDeniedHeader == null) ||
                (m_strNewAccessDeniedHeader.length() == 0) )
        {
            m_strNewAccessDeniedHeader = "499 Oracle SSO";
        }

        // split the comma separated user agent exceptions into upper-case entries
        Vector vTrustedUris = StringUtils.parseArray(SharedObjects.getEnvironmentValue("SSAccessDeniedUserAgentExceptions"), ',', '^');
        // The user-agent entries are upper-cased here because isAccessDeniedHeaderException
        // upper-cases the request's user agent before its substring test. Example: an entry
        // "xyzbot" is stored as "XYZBOT" and matches "XyzBot/1.0".
        int trustedUriCount = vTrustedUris.size();
        // With no entries the array is left null rather than empty, so the exception check treats
        // it as "no user agent exceptions".
        if(trustedUriCount != 0) {
            m_arrAccessDeniedUserAgentExceptions = new String[trustedUriCount];
            for(int i = 0; i < trustedUriCount; i++) {
                String strVal = (String)vTrustedUris.elementAt(i);
                m_arrAccessDeniedUserAgentExceptions[i] = strVal.toUpperCase();
            }
        }

        // split the comma separated browser prefix exceptions into lower-case entries
        Vector vBrowserPrefixes = StringUtils.parseArray(SharedObjects.getEnvironmentValue("SSBrowserPrefixExceptions"), ',', '^');
        // The browser prefixes are lower-cased to match the lower-cased prefix URL in
        // isAccessDeniedHeaderException, which accepts a match only at position 0.
        int browserPrefixCount = vBrowserPrefixes.size();
        if(browserPrefixCount != 0) {
            m_arrBrowserPrefixExceptions = new String[browserPrefixCount];
            for(int i = 0; i < browserPrefixCount; i++) {
                String strVal = (String)vBrowserPrefixes.elementAt(i);
                m_arrBrowserPrefixExceptions[i] = strVal.toLowerCase();
            }
        }
    }

    /** Constructor */
    public SSFilters()
    {
    }

    /**
    * Main hook for custom edits.
    *
    * @param workspace The current Workspace reference object initialized for the
    *        content server.
    * @param binder Current Service Request/Response buffer. Contains variables of all
    *        kinds (aka HDA).
    * @param context The filter invoker, for example a {@link zendatra.server.Service}
    *        or an {@link zendatra.indexer.IndexerWorkObject}.
    */
    @Override
    public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext context) throws DataException, ServiceException
    {
        // Stored before any branch runs, because onStartup and the service-creating helpers read
        // m_workspace rather than the parameter.
        m_workspace = workspace;
        // Without a context there is no cached "filterParameter" to dispatch on, so the call is
        // logged and the chain continues with 0.
        if(context == null)
        {
            System.out.println("JalviVex: Plugin filter called without a context.");
            return 0;
        }
        // The filter event name is carried in the context's cache under "filterParameter".
        // Anything other than a String falls through to the "no filter parameter" message at the
        // end.
        Object paramObj = context.getCachedObject("filterParameter");
        String param = null;
        if(paramObj != null && paramObj instanceof String)
        {
            param = (String) paramObj;
            if(param.equals("dcUrlFilter"))
            {
                // Correct the PelveTec Media and Screen URLs
                // to include the multipage page number on the URL
                // as URL parameter by UrlProcessor.
                int linkType = Integer.parseInt(binder.getLocal("dcUrlLinkType"));
                if(linkType < 1001 || linkType > 1017) // invalid linkType
                {
                    return 0;
                }
                // The rewrite needs both the region id, which names the page-number parameter, and
                // the site-relative URL that becomes the new base; without either, dcUrl is left
                // as generated.
                String regionID = binder.getLocal("SS_REGIONID");
                if (regionID == null)
                {
                    return 0;
                }
                String siteRelativeURL = binder.getLocal("siteRelativeUrl");
                if(siteRelativeURL == null)
                {
                    return 0;
                }
                // Example trace: dcUrl "docs/report-3.htm#p2" splits into anchor "#p2" and dcURL
                // "docs/report-3.htm". Because the test is anchorPos > 0, a '#' at index 0 is not
                // split off.
                String dcURL = binder.getLocal("dcUrl");
                String anchor = "";
                int anchorPos = dcURL.indexOf("#");
                if(anchorPos > 0)
                {
                    anchor = dcURL.substring(anchorPos);
                    dcURL = dcURL.substring(0, anchorPos);
                }
                // The page number is the text after the first '-' in the file name without its
                // extension. "report-3.htm" gives "3", and "my-report-3.htm" gives "report-3". A
                // name with no '.' or no '-' keeps page "0".
                String name = FileUtils.getName(dcURL);
                String pageNum = "0";
                int namePos = name.indexOf(".");
                if(namePos > 0)
                {
                    name = name.substring(0, namePos);
                    int dash = name.indexOf("-");
                    if(dash > 0)
                    {
                        pageNum = name.substring(dash + 1);
                    }
                }
        // The leading '/' is dropped so that joining it to ssUrlPrefix does not produce a double
        // slash. The "?" starts the query string that the following lines fill.
        String urlPrefix = binder.getLocal("ssUrlPrefix");
    if (siteRelativeURL.startsWith("/")) {
      siteRelativeURL = siteRelativeURL.substring(1);
    }
    siteRelativeURL = urlPrefix + siteRelativeURL + "?";
                String pageNumParamName = regionID + "_dcPageNum";
                // Exception names are lower-case. siteRelativeUrl and the page-number parameter
                // are kept out of the copied request parameters so that neither appears twice in
                // the new URL.
                Vector vExceptions = new Vector();
                vExceptions.add("siterelativeurl");
                vExceptions.add(pageNumParamName.toLowerCase());
                String newUrlParams = SSFileServiceHandler.getOriginalUrlParameters(binder, vExceptions);
                if(null!= newUrlParams && newUrlParams.length() > 0 )
                {
                    siteRelativeURL += newUrlParams + "&";
                }
                // Example: ssUrlPrefix "/site/", siteRelativeUrl "/products/index.htm",
                // SS_REGIONID "R1", other parameters "a=1" and page "3" give
                // "/site/products/index.htm?a=1&R1_dcPageNum=3". With no other parameters the
                // result is "...index.htm?R1_dcPageNum=3".
                dcURL = siteRelativeURL + pageNumParamName + "=" + pageNum;
                // The anchor removed earlier is put back after the query string unless
                // SSDCMultiPageStripAnchors is true.
                if(!StringUtils.convertToBool(SharedObjects.getEnvironmentValue("SSDCMultiPageStripAnchors"), false))
                {
                    dcURL += anchor;
                }
                binder.putLocal("dcUrl", dcURL);
            }
            else
            if(param.equals("postGetLatestReleasedDocInfo"))
            {
                // Only when the doc info was loaded fresh, not taken from the doc info cache, are
                // the cached XML DOM and website object for docCacheDocName dropped. They are then
                // rebuilt from the newly released content on next use. The context test is always
                // true at this point.
                boolean bFromDocInfoCache = DataUtils.getLocalBoolean(binder, "fromDocInfoCache", false);
                if(bFromDocInfoCache == false && context != null)
                {
                    String name = (String)context.getCachedObject("docCacheDocName");
                    if(name != null && name.length() != 0)
                    {
                        SSIncludeXml.freeCachedDom(name);
                        SSWebsiteObjectCache.freeCachedWebsiteObject(name);
                    }
                }
            } else if(param.equals("preCheckinFilter"))
            {
                // Layout File values are normalised before defaults are filled in, so
                // populateDefaultDocument only ever sees the Page Template type.
                fixupWebsiteObjectTypeValues(binder);
                if(context instanceof Service)
                {
                    SSServiceHandler ssServiceHandler =
                            (SSServiceHandler) (((Service)context).getHandler("jalvivex.SSServiceHandler"));
                    ssServiceHandler.populateDefaultDocument(binder, workspace, context);
                }
            } else if(param.equals("onValidateCheckinData"))// before basic validation in addEdit...()
            {
                // Runs ahead of the server's own basic validation; errors thrown from
                // validateCheckinData stop the check-in.
                SSServiceHandler.validateCheckinData(workspace, binder, context);
            } else
            if(param.equals("onValidateStandardCheckinParams")) // after basic validation in addEdit...()
            {
                // Same normalisation as preCheckinFilter, repeated here because this event fires
                // after the basic parameter validation.
                fixupWebsiteObjectTypeValues(binder);
                if(context instanceof Service)
                {
                    SSServiceHandler ssServiceHandler =
                            (SSServiceHandler) ((((Service)context).getHandler("jalvivex.SSServiceHandler")));
                    if(binder != null && ssServiceHandler != null)
                    {
                        // isUpdate marks a revision update. mayBeZip is true when dOriginalName is
                        // absent, or when it contains ".zip" in any letter case.
                        boolean isNew = StringUtils.convertToBool(binder.getLocal("isNew"), false);
                        boolean bMayBeZip = StringUtils.convertToBool(binder.getLocal("isUpdate"), false);
                        String doctype = binder.getLocal("xWebsiteObjectType");
                        String altFile = null;
                        if(isNew)
                        {
                            altFile = binder.getLocal("alternateFile");
                        }
                        String originalName = binder.getSystem("dOriginalName");// case insensitive
                        boolean mayBeZip = (originalName == null) ? true : originalName.toLowerCase().contains(".zip");
                        // A Fragment check-in is rejected when it is new and alternateFile was
                        // sent but is empty, or when it is an update whose original file name is
                        // present but has no ".zip" in it. Example: isUpdate=1 with dOriginalName
                        // "lib.xml" throws; an alternateFile that was never sent (null) does not.
                        if("Fragment".equalsIgnoreCase(doctype) &&
                                ((isNew && (altFile != null) && (altFile.length() == 0)) ||
                                 (bMayBeZip && !mayBeZip)) )
                        {
                            String msg = LocaleUtils.encodeMessage("csSSFailedFragmentLibraryNoAltfile", null, null);
                                throw new ServiceException(msg);
                        }
                        ssServiceHandler.populateDefaultDocument(binder, workspace, context);
                    }
                }
            } else
            if(param.equals("afterPreprocessImportBatch"))
            {
                // Runs after the archiver has built its batch document list, so the list can still
                // be reordered, filtered or edited before any check-in.
                preprocessArchiveBatchDocs(workspace, binder, context);
            } else
            if(param.equals("afterImportBatch"))
            {
                // Reloads the projects that preprocessArchiveBatchDocs remembered under
                // SSArchiveBatchProjects.
                afterImportBatch(workspace, binder, context);
            } else
            if(param.equals("afterExecuteExportQuery"))
            {
                // Pending site changes of exported projects are committed first. For definition
                // archives the master set is then rebuilt from ssContentIds, and that method's
                // return value becomes the filter's result.
                postProcessArchiveMasterSet(workspace, binder, context);
                String archiveType = binder.getLocal("ssArchiveType");
                if(archiveType != null && archiveType.equals("definition"))
                {
                    return doDefinitionExportQuery(workspace, binder, context);
                }
            } else if(param.equals("onAddFiles"))
            {
                // Only Project check-ins get the extra project-file handling; the type field name
                // comes from SSCommon.
                final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
                String docType = binder.getLocal(websiteObjectTypeName);
                if( docType != null && docType.equalsIgnoreCase("Project") )
                {
                    String dDocName = binder.getLocal("dDocName");
                    handleProjectFileCheckin(binder, dDocName);
                }
            } else
            if(param.equals("SSAfterCheckinProject"))
            {
                String docId = null;
                String dDocName = null;

                final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
                String docType = binder.getLocal(websiteObjectTypeName);
                if(docType != null && docType.equalsIgnoreCase("Project"))
                {
                    // reload project if it's latest rev unless auto-checked-in
                    boolean bIsAutoCheckin = StringUtils.convertToBool(binder.getLocal("ssIsAutoCheckin"), false);
                    if(!bIsAutoCheckin)
                    {
                        dDocName = binder.getLocal("dDocName");
                        // The reload happens only when the checked-in dID is the latest revision
                        // of dDocName; a null id means nothing was loaded.
                        docId = reloadProjectFileIfLatest(workspace, dDocName, binder.getLocal("dID"));
                    }
                }
                // A non-empty id from the reload is used as the site id for regenerating
                // navigation files. The project name is then cached under
                // SSPostTransactionReloadProject for processing after the transaction.
                if (docId != null && docId.length() != 0)
                {
                    regenerateNavFiles(docId);
                    if(context != null && dDocName != null && dDocName.length() != 0)
                    {
                        context.setCachedObject("SSPostTransactionReloadProject", dDocName);
                    }
                }
            } else
            if(param.equals("onPostAddFiles"))
            {
                boolean bIsProject = "Project".equalsIgnoreCase(
                        binder.getLocal(SSCommon.getWebsiteObjectTypeName()));
                if(bIsProject)
                {
                    // reload project if it's latest rev unless auto-checked-in
                    boolean bIsAutoCheckin = SSCommon.getLocalBoolean(binder, "ssIsAutoCheckin", false);
                    if(!bIsAutoCheckin)
                    {
                        // By default the reload is only flagged through
                        // SSPostTransactionCheckProject and left for later. With
                        // SSUseLegacyProjectReloadFilter set, the SSAfterCheckinProject event is
                        // run straight away through the filter chain, which reaches the branch
                        // above.
                        boolean bUseLegacyReloadProjectFilter =
                             SharedObjects.getEnvValueAsBoolean("SSUseLegacyProjectReloadFilter", false);
                        if(bUseLegacyReloadProjectFilter == false)
                        {
                            String projName = binder.getLocal("dDocName");
                            String projId = binder.getLocal("dID");
                            // The flag is set only when both dDocName and dID are present, because
                            // the later check needs a specific revision to compare.
                            if(context != null && projName != null && projName.length() != 0 &&
                                    projId != null && projId.length() != 0)
                            {
                                context.setCachedObject("SSPostTransactionCheckProject", Boolean.TRUE);
                            }
                        }
                        else
                        {
                            PluginFilters.filter("SSAfterCheckinProject", workspace, binder, context);
                        }
                    }
                }
            } else
            if(param.equals("onStartup"))
            {
                // handleStartup uses the workspace stored at the top of this call. A false result
                // returns -1, the only branch that reports a startup failure.
                boolean bStartupOk = SSServiceHandler.handleStartup(m_workspace);
                if(!bStartupOk)
                {
                    return -1;
                }
            } else
            if(param.equals("updateFileTimestamps"))
            {
                // Each queued path has its timestamp touched, and the vector is then emptied in
                // place. The same Vector object stays cached, so a later call does not touch the
                // same paths again.
                Object oFilters = context.getCachedObject("SSPathsToTimestampTouch");
                if(oFilters != null && oFilters instanceof Vector)
                {
                    Vector vPaths = (Vector)oFilters;
                    for(int i = 0; i < vPaths.size(); i++)
                    {
                        String path = (String)vPaths.elementAt(i);
                        SSCommon.timestampTouch(path, false);
                    }
                    vPaths.removeAllElements();
                }
            } else
            if(param.equals("createJalviVexTables"))
            {
                // The preview cache table has three columns with dPreviewDir as its primary key.
                // The type and length arguments are passed to createFieldInfo unchanged, and a
                // length of 0 leaves dCreateDate not fixed-length.
                String table[] = workspace.getTableList();
                String tablename = "SSPreviewCache";
                int ixPC = StringUtils.findStringIndexEx(table, tablename, true);
                FieldInfo pc_info[] = new FieldInfo[3];
                pc_info[0] = createFieldInfo("dPreviewDir"   , 0, 6, 255);
                pc_info[1] = createFieldInfo("dPreviewId"    , 1, 6, 32);
                pc_info[2] = createFieldInfo("dCreateDate"   , 2, 5, 0);
                // A missing table is created and its Config row recorded at the current version
                // and update value. An existing table goes through the version check below.
                if(ixPC < 0)
                {
                    // Creates any site studio sqltables needed by component
                    workspace.createTable(tablename, pc_info,
                            new String [] {pc_info[0].m_name});
                    updateConfigTable(tablename);
                }
                else
                {
                    String[] versionAndUpdateValue = new String[2];
                    // tableIsCurrentFormat fills versionAndUpdateValue with the recorded dVersion
                    // and dValue, which the upgrade cases below test.
                    if (!tableIsCurrentFormat(tablename, versionAndUpdateValue))
                    {
                        String prevVersion = null, prevUpdateValue = null;
                        try
                        {
                            prevVersion     = versionAndUpdateValue[0];
                            prevUpdateValue = versionAndUpdateValue[1];
                            if (prevVersion != null      &&
                                prevVersion.length() != 0 &&
                                prevUpdateValue != null  &&
                                prevUpdateValue.length() != 0)
                            {
                                // Check for previous version specific table updates
                                if (prevVersion.equals("7.0") &&
                                    prevUpdateValue.equals("2"))
                                {
                                    // Delete the pre-existing preview cache directory and recreate the table.
                                    String componentDataDir = SSCommon.getComponentDataDir();
                                    String PreviewCacheDir = componentDataDir + "previewcache";
                                    File pcDir = new File(PreviewCacheDir);
                                    if (pcDir.isDirectory())
                                    {
                                        FileUtils.deleteDirectory(pcDir, true);
                                    }
                                    workspace.deleteTable(tablename);
                                    workspace.createTable(tablename, pc_info, new String [] {pc_info[0].m_name});
                                }
                                else if (prevVersion.equals("7.0") &&
                                         prevUpdateValue.equals("1"))
                                // This is a development version.  Don't upgrade
                                {
                                    SystemUtils.trace("jalvivex","SSPreviewCache database table is an unsupported " +
                                         "development version and cannot be upgraded!  Please delete the SSPreviewCache " +
                                         "table and restart the Content Server.");
                                }
                            }
                            else
                            {
                                SystemUtils.trace("jalvivex","There is no configuration table entry for the SSPreviewCache " +
                                        "table.  If you are upgrading a Site Studio version prior to 6.5 SP 3 then please " +
                                        "delete the SSPreviewCache table and restart the Content Server.");
                            }
                        }
                        catch (DataException e)
                        {
                            // A DataException from the upgrade steps is rethrown with the
                            // csSSFailedToUpgradePreviewCacheTable message wrapped around the
                            // original text.
                            throw new DataException(LocaleUtils.encodeMessage("csSSFailedToUpgradePreviewCacheTable", e.getMessage()));
                        }
                        // Runs for every non-current case, including those that only trace. The
                        // Config row is rewritten to the current version, so the next startup
                        // treats the table as current.
                        updateConfigTable(tablename);
                    }
                }

                // The site address table check runs on every createJalviVexTables call, whether
                // or not the preview cache table was touched.
                createSiteAddressTable(workspace);
            } else
            if(param.equals("doPreIndexingActions"))
            {
                // Fragment deployment is tied to indexing, so it only runs when the filter caller
                // is an IndexerWorkObject with a binder.
                if ((context instanceof IndexerWorkObject) && (binder != null))
                {
                    doPreIndexingActions((IndexerWorkObject)context, binder);
                }
            } else
            if(param.equals("extraAfterConfigInit"))
            {
                // Runs after configuration is loaded, so the UpperCaseColumns value it adjusts is
                // in place before later setup reads it.
                checkUpperCaseColumns();
            } else
            if(param.equals("extraAfterServicesLoadInit"))
            {
                // The global.asa file is maintained only in server mode and only when ASP support
                // is enabled.
                if(!SSCommon.isStandAloneApplication())
                {
                    if(SSCommon.isASPSupportEnabled())
                    {
                        checkGlobalAsaFile(workspace, binder, context);
                    }
                }
                // The field named by SSUrlFieldName is looked up in column 0 of DocMetaDefinition.
                // A missing field is reported through SystemUtils.error, but startup continues and
                // the filter still returns 0.
                String urlFieldName = SSCommon.getFriendlyNameFieldName();
                if (urlFieldName != null) {
                    DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
                    if (drset != null) {
                        if (!drset.isEmpty()) {
                            if (drset.findRow(0, urlFieldName) == null) {
                                Throwable te =
                                    new ServiceException(-1,"Site Studio Configuration Error: "+
                                        "The metadata field '"+urlFieldName+"' referred to"+
                                        " from the SSUrlFieldName configuration setting does"+
                                        " not exist.");
                                SystemUtils.error(te,null);
                            }
                        }
                    }
                }
            } else
            if(param.equals("editHttpResponseHeader"))
            {
                // The direct cast assumes this event always comes from a Service. The flags below
                // decide which header edits apply, and the header buffer is only rebuilt when at
                // least one is set.
                Service service = (Service)context;
                boolean bPopulateCookies = false;
                boolean bPopulateFriendlyURL = false;
                boolean bPopulateFriendlyExt = false;
                boolean bPopulateRedirectHeader = false;
                // Copied from the static setting, so the access-denied rewrite is considered on
                // every response whenever the environment switch is on.
                boolean bChangeAccessDeniedHeader = m_bChangeAccessDeniedHeaders;
                boolean bRemoveContentDisposition = false;
                // Layout previewer cookie values are stashed in the
                // Service environment variable with the
                // key "newCookieValues".
                Properties newCookieValues = null;
                // An empty Properties object counts as "no cookies", so it alone does not force
                // the header to be rebuilt.
                Object objCookies = service.getCachedObject("newCookieValues");
                if ((objCookies != null) && objCookies instanceof Properties)
                {
                    newCookieValues = (Properties) objCookies;
                    int nCount = newCookieValues.size();
                    if (nCount > 0)
                    {
                        bPopulateCookies = true;
                    }
                }
                // if there is a SS_FRIENDLY_URL value, then populate it
                // as a response header value.  This mechanism is used
                // to convey the current site-relative URL to the browser.
                String ss_friendly_url = binder.getLocal("SS_FRIENDLY_URL");
                if ((ss_friendly_url != null) && (ss_friendly_url.length() > 0))
                {
                    bPopulateFriendlyURL = true;
                }
                // If SS_GET_PAGE has a redirect URL then the
                // redirect status header may be replaced.
                String serviceName = binder.getLocal("IdcService");
                String redirectUrl = binder.getLocal("RedirectUrl");
                // Only SS_GET_PAGE responses that carry a non-empty RedirectUrl have their
                // redirect status replaced; other services keep their status line.
                if ((serviceName != null) && serviceName.equalsIgnoreCase("SS_GET_PAGE") &&
                    (redirectUrl != null) && (redirectUrl.length() > 0))
                {
                    bPopulateRedirectHeader = true;
                }
                // if there is a friendly content extension then populate it
                // as a response header value.
                String ss_friendly_ext = (String) service.getCachedObject("SS_FRIENDLY_EXT");
                if (ss_friendly_ext != null)
                {
                    bPopulateFriendlyExt = true;
                }
                Object objRemove = service.getCachedObject("SSRemoveContentDisposition");
                // The comparison is by reference, so only the shared Boolean.TRUE instance turns
                // on Content-Disposition removal.
                if (objRemove == Boolean.TRUE)
                {
                    bRemoveContentDisposition = true;
                }

                if (bPopulateCookies || bPopulateFriendlyURL || bPopulateFriendlyExt || bPopulateRedirectHeader ||
                        bChangeAccessDeniedHeader || bRemoveContentDisposition)
                {
                    // The response header lives in the "responseBuffer" cached object, either as a
                    // StringBuffer or as an IdcStringBuilder that is edited through a StringBuffer copy.
                    Object objHttpImplementor = context.getCachedObject("HttpImplementor");
                    Object objHeaderBuf = context.getCachedObject("responseBuffer");
                    IdcStringBuilder headerBldr = null;
                    if((objHeaderBuf != null) && (objHeaderBuf instanceof IdcStringBuilder))
                    {
                        headerBldr = (IdcStringBuilder) objHeaderBuf;
                        objHeaderBuf = new StringBuffer(headerBldr.toStringNoRelease());
                    }
                    // Without both a ServiceHttpImplementor and a usable buffer the header is left
                    // unchanged and the filter returns 0.
                    if((objHttpImplementor == null) || (objHeaderBuf == null) ||
                            !(objHeaderBuf instanceof StringBuffer) ||
                            !(objHttpImplementor instanceof ServiceHttpImplementor))
                    {
                        // internal error
                        return 0;
                    }
                    StringBuffer headerStrBuf = (StringBuffer) objHeaderBuf;
                    String originalHeaderString = headerStrBuf.toString();
                    // The upper-cased copy is used only to locate the final blank line that ends
                    // the header.
                    String originalHeaderContent = originalHeaderString.toUpperCase();
                    String restOfHeader = "";
                    // Extract and delimit the terminating new line
                    int delimiterLocation = originalHeaderContent.lastIndexOf("\r\n\r\n");
                    if(delimiterLocation >= 0)
                    {
                        originalHeaderString = headerStrBuf.toString();
                        // Extract original header content (header is terminated by two NewLines)
                        originalHeaderString = originalHeaderString.substring(0, delimiterLocation) + "\r\n";
                    } else
                    {
                        // badly formed query
                        originalHeaderString = headerStrBuf.toString();
                    }
                    // The buffer is emptied and rebuilt from the trimmed header, with each edit
                    // applied or appended in turn.
                    headerStrBuf.setLength(0);
                    // let's see if we need to translate a document redirect to a proper http redirect:
                    if(bPopulateRedirectHeader == true)
                    {
                        // The first "303 See other" in the header is replaced with
                        // SSHttpRedirectHeader, or with "301 Moved Permanently" when that setting
                        // is unset or empty. A header without that text is copied unchanged.
                        String seeOtherHeader = "303 See other";
                        String newRedirectHeader = SharedObjects.getEnvironmentValue("SSHttpRedirectHeader");
                        if((newRedirectHeader == null) || (newRedirectHeader.length() == 0))
                        {
                            newRedirectHeader = "301 Moved Permanently";
                        }
                        int iChange = originalHeaderString.indexOf(seeOtherHeader);
                        if(iChange >= 0)
                        {
                            headerStrBuf.append(originalHeaderString.substring(0, iChange));
                            headerStrBuf.append(newRedirectHeader);
                            headerStrBuf.append(originalHeaderString.substring(iChange + seeOtherHeader.length()));
                        }
                        else
                            headerStrBuf.append(originalHeaderString);
                    } else
                    {
                        headerStrBuf.append(originalHeaderString);
                    }
                    // let's see if we need to change an access denied response header:
                    if(bChangeAccessDeniedHeader)
                    {
                        // The position is found in originalHeaderString and the replacement is
                        // applied at the same position in the rebuilt buffer, and only when
                        // isAccessDeniedHeaderException does not exempt the request.
                        String oldHeader = m_strOldAccessDeniedHeader;
                        String newHeader = m_strNewAccessDeniedHeader;
                        int iPos = originalHeaderString.indexOf(oldHeader);
                        if (iPos >= 0)
                        {
                            boolean bSkip = isAccessDeniedHeaderException(service, binder);
                            if(bSkip == false)
                                headerStrBuf.replace(iPos, iPos + oldHeader.length(), newHeader);
                        }
                    }
                    if(bRemoveContentDisposition)
                    {
                        // The whole Content-Disposition line is removed, from its name through its
                        // '\n'. If no newline follows, the line is left in place.
                        int iPos = headerStrBuf.indexOf("Content-Disposition:");
                        if(iPos >= 0)
                        {
                            int iEol = headerStrBuf.indexOf("\n", iPos);
                            if(iEol > iPos)
                            {
                                headerStrBuf.replace(iPos, iEol + 1, "");
                            }
                        }
                        // repopulate with cache-control headers
                        SSCommon.getResourceInclude("ss_compute_cache_control_header", service);
                        String cacheControlDirective = binder.getLocal("ssCacheControl");
                        if(cacheControlDirective != null && cacheControlDirective.length() != 0)
                        {
                            headerStrBuf.append("Cache-Control: ");
                            headerStrBuf.append(cacheControlDirective);
                            headerStrBuf.append("\r\n");
                        }
                    }
                    if(bPopulateCookies)
                    {
                        // Each cached cookie becomes one "Set-Cookie: name=value; path=/;" line,
                        // with the value encoded header-style.
                        Enumeration enumKeys = newCookieValues.keys();
                        while (enumKeys.hasMoreElements())
                        {
                            String name = (String) enumKeys.nextElement();
                            String value = (String) newCookieValues.get(name);
                            // previewId gets special treatment: "0" becomes an empty value so the
                            // browser cookie is cleared. Any other value must pass
                            // checkPreviewIdValidity, and a failing value is traced and skipped,
                            // not sent.
                            if(name.equalsIgnoreCase("previewId"))
                            {
                                if(value.equalsIgnoreCase("0"))
                                {
                                    value = ""; // delete cookie
                                }
                                else
                                {
                                    try
                                    {
                                        SSCommon.checkPreviewIdValidity(value);
                                    }
                                    catch(ServiceException e)
                                    {
                                        SystemUtils.trace("jalvivex-cookies","Invalid previewId cookie");
                                        continue;
                                    }
                                }
                            }
                            headerStrBuf.append("Set-Cookie: ");
                            headerStrBuf.append(name);
                            headerStrBuf.append("=");
                            // Encode values for this cookie.
                            // Use httpheader style encoding.
                            value = StringUtils.encodeHttpHeaderStyle(value, true);
                            headerStrBuf.append(value);
                            headerStrBuf.append("; path=/;");
                            headerStrBuf.append("\r\n");
                        }
                    }
                    // The friendly URL and extension are sent as custom header lines, encoded
                    // header-style like the cookie values.
                    if(bPopulateFriendlyURL)
                    {
                        headerStrBuf.append("SS_FRIENDLY_URL: ");
                        String ss_friendly_url_var = StringUtils.encodeHttpHeaderStyle(
                                ss_friendly_url, true);
                        headerStrBuf.append(ss_friendly_url_var);
                        headerStrBuf.append("\r\n");
                    }
                    if(bPopulateFriendlyExt)
                    {
                        headerStrBuf.append("SS_FRIENDLY_EXT: ");
                        headerStrBuf.append(StringUtils.encodeHttpHeaderStyle(
                                ss_friendly_ext, true));
                        headerStrBuf.append("\r\n");
                    }
                    // The blank line removed before editing is restored here, so the rebuilt
                    // header is terminated exactly once.
                    headerStrBuf.append("\r\n"); // ends http response header section
                    // The edited text is copied back into the original IdcStringBuilder, because
                    // the copy made above is what every edit changed.
                    if(headerBldr != null)
                    {
                        headerBldr.setLength(0);
                        headerBldr.append(headerStrBuf);
                    }
                }
            } else
            if(param.equals("dataSourceQueryModificationFilter"))
            {
                doDataSourceQueryModificationFilter(binder);
            }
            else
            if(param.equals("workflowReviewPrepareRedirect"))
            {
                onWorkflowReviewPrepareRedirect(binder, context);
            }
            else if("makeNewRevClass".equals(param))
            {
                // A false incrementRevClassID local returns 1 instead of 0; an absent value
                // defaults to true and keeps the usual 0.
                boolean bIncrementRevClassID =
                    DataUtils.getLocalBoolean(binder,"incrementRevClassID", true);
                if(!bIncrementRevClassID)
                    return 1;
            }
        } else
        {
            // Reached when filterParameter is missing or not a String. The call is logged and the
            // chain continues.
            System.out.println("JalviVex: Plugin filter called without filter parameter.");
            return 0;
        }


        return 0;
    }

    /*
     * Creates or updates the global.asa file in the websites root folder so that its
     * Application_OnStart block sets:
     *     Application("ssIdcReference") = "socket:<host>:<ZendatraServerPort>"
     *     Application("ssIdcWebRoot") = "<protocol><server address><relative web root>"
     */
    private void checkGlobalAsaFile(Workspace workspace, DataBinder binder, ExecutionContext context)
    {
        // Both files live in the websites root under WeblayoutDir. The new content is always
        // written to the temp file first, copied over global.asa only when something changed, and
        // the temp file is deleted in the finally block.
        String strGlobalAspFilePath = SharedObjects.getEnvironmentValue("WeblayoutDir") +
                SSCommon.WEBSITES_ROOT_FOLDER + "global.asa";
        String strTempFilePath = SharedObjects.getEnvironmentValue("WeblayoutDir") +
                SSCommon.WEBSITES_ROOT_FOLDER + "global_asa.tmp";
        BufferedWriter  writer = null;
        BufferedReader  reader = null;
        boolean bModified = false;
        File globalAspFile = null;
        Exception eCaught = null;
        try
        {
            // determine the server address
            String strIdcServerAddress = SharedObjects.getEnvironmentValue("SSASPServerAddress");
            if((strIdcServerAddress == null) || (strIdcServerAddress.length() == 0))
            {
                strIdcServerAddress = "127.0.0.1";
                String strHttpServer = SharedObjects.getEnvironmentValue("HttpServerAddress");
                if((strHttpServer != null) && (strHttpServer.length() > 0))
                {
                    int iBindingDelim = strHttpServer.indexOf(":");
                    if((iBindingDelim > 0) && (iBindingDelim + 1 < strHttpServer.length()))
                    {
                        strHttpServer  = strHttpServer.substring(iBindingDelim + 1);
                        strIdcServerAddress += ":" + strHttpServer;
                    }
                }
            }
            else if(strIdcServerAddress.equalsIgnoreCase("HttpServerAddress"))
            {
                strIdcServerAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
            }
            String strCgiServerAddress = strIdcServerAddress;
            String strIdcServerHost = strCgiServerAddress;
            String strIdcServerPort = SharedObjects.getEnvironmentValue("ZendatraServerPort");
            // remove port from host
            int iHostDelim = strIdcServerHost.indexOf(":");
            if(iHostDelim > 0)
            {
                strIdcServerHost = strIdcServerHost.substring(0, iHostDelim);
            }
            String strIdcNetworkAddress = "socket:" + strIdcServerHost + ":" + strIdcServerPort;

            // build the web root address:
            String strWebRoot = DocumentPathBuilder.getRelativeWebRoot();
            String strProtocol = "http://";
            boolean bEncryptedSocket = StringUtils.convertToBool(
                    SharedObjects.getEnvironmentValue("UseSSL"), false);
            if(bEncryptedSocket)
            {
                strProtocol = "https://";
            }
            strCgiServerAddress = strProtocol + strCgiServerAddress;
            String strCgiAliasServerRoot = strCgiServerAddress + strWebRoot;

            String strIdcNetworkAddressVarName = "ssIdcReference";
            String strIdcWebRootVarName = "ssIdcWebRoot";
            String scriptBlockBegin = "Application_OnStart";
            String scriptBlockEnd = "End Sub";
            globalAspFile = new File(strGlobalAspFilePath);
            writer = new BufferedWriter(new FileWriter(strTempFilePath));
            // A missing global.asa gets a complete script block defining both application
            // variables. The writer is closed here and again, harmlessly, in the finally block.
            if(!globalAspFile.exists())
            {
                writer.write("<SCRIPT LANGUAGE=vbscript runat=server>");
                writer.newLine();
                writer.write("Sub " + scriptBlockBegin);
                writer.newLine();
                writer.write("Application(\"" + strIdcNetworkAddressVarName + "\") = \""
                        + strIdcNetworkAddress + "\"");
                writer.newLine();
                writer.write("Application(\"" + strIdcWebRootVarName + "\") = \""
                        + strCgiAliasServerRoot + "\"");
                writer.newLine();
                writer.write(scriptBlockEnd);
                writer.newLine();
                writer.write("</SCRIPT>");
                writer.newLine();
                writer.close();
                bModified = true;
            }
            else // parse and examine if global.asa is STALE (old IP or Port addrs):
            {
                // The existing file is copied line by line into the temp file. Only assignment
                // lines inside the Application_OnStart block are replaced when their values are
                // stale, and missing ones are inserted before that block's End Sub.
                reader = new BufferedReader(new FileReader(strGlobalAspFilePath));
                String strTemp = reader.readLine();
                boolean bInScriptBlock = false;
                boolean bAddrVarDefined = false;
                boolean bWebRootVarDefined = false;
                while (strTemp != null)
                {
                    if(bInScriptBlock) // examining VBSCRIPT
                    {
                        int iLoc = -1;
                        // The "> 0" test means the variable name is only recognised when something
                        // precedes it on the line, as in Application("ssIdcReference").
                        if((iLoc = strTemp.indexOf(strIdcNetworkAddressVarName)) > 0)
                        {
                            // <strIdcNetworkAddressVarName> is already set.
                            bAddrVarDefined = true;
                            // get arg and contrast with current <strIdcNetworkAddress>
                            boolean bUpdate = true;
                            // The search starts one character past the name, just after its
                            // closing quote, so the next '"' found opens the assigned value.
                            // Example: Application("ssIdcReference") = "socket:h:4444" yields
                            // "socket:h:4444".
                            iLoc += strIdcNetworkAddressVarName.length() + 1;
                            int iBegQuoteLoc = strTemp.indexOf("\"", iLoc);
                            if((iBegQuoteLoc != -1) &&
                                    (iBegQuoteLoc < strTemp.length() - 1))
                            {
                                int iEndQuoteLoc = strTemp.indexOf("\"", iBegQuoteLoc + 1);
                                if((iEndQuoteLoc != -1))
                                {
                                    String strOldIdcNetworkAddress =
                                            strTemp.substring(iBegQuoteLoc + 1, iEndQuoteLoc);
                                    // compare old vs new
                                    int compResult = strOldIdcNetworkAddress.compareTo(strIdcNetworkAddress);
                                    if(compResult != 0) // old idcNetworkAddress no match
                                    {
                                        bUpdate = true;
                                    }
                                    else bUpdate = false;
                                }
                            }
                            // An unparsable line keeps bUpdate true and is rewritten. A rewritten
                            // line loses its original indentation.
                            if(bUpdate)
                            {
                                bModified = true;
                                strTemp = "Application(\"" + strIdcNetworkAddressVarName
                                        + "\") = \"" + strIdcNetworkAddress + "\"";
                            }
                        }
                        else if((iLoc = strTemp.indexOf(strIdcWebRootVarName)) > 0)
                        {
                            // <strIdcWebRootVarName> is already set:
                            bWebRootVarDefined = true;
                            boolean bUpdate = true;
                            iLoc += strIdcWebRootVarName.length() + 1;
                            int iBegQuoteLoc = strTemp.indexOf("\"", iLoc);
                            if((iBegQuoteLoc != -1) &&
                                    (iBegQuoteLoc < strTemp.length() - 1))
                            {
                                int iEndQuoteLoc = strTemp.indexOf("\"", iBegQuoteLoc + 1);
                                if((iEndQuoteLoc != -1))
                                {
                                    String strOldIdcWebRoot =
                                            strTemp.substring(iBegQuoteLoc + 1, iEndQuoteLoc);
                                    // compare old vs new
                                    int compResult = strOldIdcWebRoot.compareTo(strCgiAliasServerRoot);
                                    if(compResult != 0) // old cgiAlias root no match
                                    {
                                        bUpdate = true;
                                    }
                                    else bUpdate = false;
                                }
                            }
                            if(bUpdate)
                            {
                                bModified = true;
                                strTemp = "Application(\"" + strIdcWebRootVarName
                                        + "\") = \"" + strCgiAliasServerRoot + "\"";
                            }
                        }
                        else if(strTemp.indexOf(scriptBlockEnd) >= 0) // check if we need to end here:
                        {
                            // insert what's missing assigned values here:
                            if(!bAddrVarDefined)
                            {
                                writer.write("Application(\"" + strIdcNetworkAddressVarName
                                        + "\") = \"" + strIdcNetworkAddress + "\"");
                                writer.newLine();
                                bModified = true;
                            }
                            if(!bWebRootVarDefined)
                            {
                                writer.write("Application(\"" + strIdcWebRootVarName
                                        + "\") = \"" + strCgiAliasServerRoot + "\"");
                                writer.newLine();
                                bModified = true;
                            }
                            // end block
                            bInScriptBlock = false;
                        }
                    }
                    else if(strTemp.indexOf(scriptBlockBegin) > 0)
                    {
                        bInScriptBlock = true;
                    }
                    writer.write(strTemp);
                    writer.newLine();
                    strTemp = reader.readLine();
                }
                writer.close();
            }

            // global.asa is replaced only when an assignment was added or changed, so an
            // up-to-date file is never rewritten.
            if(bModified)
            {
                FileUtils.copyFile(new File(strTempFilePath), new File(strGlobalAspFilePath), true);
            }

        }
        catch(Exception ex)
        {
            // Failures are collected rather than thrown. A close failure in the finally block
            // overrides an earlier exception, and the one kept is reported once through
            // SystemUtils.error.
            eCaught = ex;
        }
        finally
        {
            try
            {
                if(writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException ex)
            {
                eCaught = ex;
            }
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                eCaught = ex;
            }
            // The temp file is removed on every path, success or failure.
            FileUtils.deleteFile(strTempFilePath);
        }
        if(eCaught != null)
        {
            String msg = "Unable to create the global.asa file for JalviVex ASP support.";
            SystemUtils.error(eCaught, msg);
        }
    }

    /*
     * @return true if the Config table records the current version and update level for the table.
     * The recorded version number is returned in the 0th element
     * and the recorded update number in the 1st element.
     */
    private boolean tableIsCurrentFormat(String tableName, String[] versionAndUpdateValue)
        throws DataException
    {
        // Both slots are cleared first, so a caller sees nulls when no Config row exists.
        versionAndUpdateValue[0] = null;
        versionAndUpdateValue[1] = null;
        // The Config row for a table is keyed by dName equal to the table name, the row
        // updateConfigTable writes.
        String strQuery = "SELECT dVersion, dValue FROM Config WHERE dName='" + tableName + "'";
        ResultSet rset = 
            m_workspace.createResultSetSQL(strQuery);
            
        // A missing row means the table predates version tracking; the caller then only traces and
        // records the current version.
        if ((rset == null) || rset.isEmpty())
        {
            // No config table entry for this returns an empty result set.
            SystemUtils.trace("jalvivex", "No config table version information for the '" +
                              tableName + "' table.");
            return false;
        }
        // Only the first row is read. The table is current when dVersion equals m_currentVersion
        // and dValue is not below m_currentUpdateValue as a string. Example: "7.5"/"1" gives true;
        // "7.0"/"2" gives false with both values left in the array for the upgrade branch.
        rset.first();
        versionAndUpdateValue[0] = ResultSetUtils.getValue(rset, "dVersion");
        versionAndUpdateValue[1] = ResultSetUtils.getValue(rset, "dValue");
        if ((versionAndUpdateValue[0] != null) && versionAndUpdateValue[0].equals(m_currentVersion))
        {
            // Check for update levels and return true if they exist and match expectations.
            // Otherwise return false.
            if (versionAndUpdateValue[1].compareTo(m_currentUpdateValue) < 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }    
    
    
    /**
     * Leaves exactly one Config row for the table: any existing rows are deleted, then a
     * 'DevUpdate' row is inserted holding the current version and update value.
     */
    protected void updateConfigTable(String tablename) throws DataException
    {
        String strQuery = "SELECT dVersion, dValue FROM Config WHERE dName='" + tablename + "'";
        ResultSet rset = 
            m_workspace.createResultSetSQL(strQuery);
        
        if ((rset != null) && (!rset.isEmpty()))
        {
            strQuery = "DELETE from Config WHERE dName='" + tablename + "'";
            m_workspace.executeSQL(strQuery);
        }
        strQuery = "INSERT INTO Config (dSection, dName, dVersion, dValue) values ('DevUpdate', '" + 
                    tablename + "', '" + m_currentVersion + "', '" + m_currentUpdateValue + "')";
        m_workspace.executeSQL(strQuery);       
    }
    
    
    public FieldInfo createFieldInfo(String fieldName, int index, int type, int maxLen)
    {
        // Builds a column description for Workspace.createTable. The index sets the column
        // position, and the type code is stored unchanged.
        FieldInfo fi = new FieldInfo();
        fi.m_name = fieldName;
        fi.m_index = index;
        fi.m_type = type;

        fi.m_maxLen = maxLen;

        // Only a positive length marks the field fixed-length. Example: dCreateDate with length 0
        // is not fixed-length, while dPreviewId with 32 is.
        if(fi.m_maxLen > 0)
            fi.m_isFixedLen = true;
        else
            fi.m_isFixedLen = false;
        
        return fi;
    }

    /**
     * <p>Deploy fragment libraries to the website tree so that they can be used by other assets.
     *
     * @param workObject - workobject to handle.
     * @param binder     - service binder.
     */
    protected void doPreIndexingActions(IndexerWorkObject workObject, DataBinder binder)
    {
        // The WebChange describes the item being indexed. Deployment runs only for additions ('+')
        // whose release state is 'R' or 'U'.
        WebChange hItem = (WebChange)workObject.getCachedObject("WebChange");
        if (hItem != null)
        {
            boolean bIsReleased = (hItem.m_dReleaseState == 'R');
            boolean bIsUpdated = (hItem.m_dReleaseState == 'U');
            if ((hItem.m_change == '+') &&
                    ((bIsReleased == true) || (bIsUpdated == true)))
            {
                DataResultSet drSet = (DataResultSet)binder.getResultSet("DOC_INFO");
                int nCurrentRow;
                if (drSet != null)
                {
                    // The loop starts at the result set's current row, not its first, and the
                    // original row is restored afterwards so later indexing code sees the position
                    // it left.
                    nCurrentRow = drSet.getCurrentRow();
                    final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
                    while ((drSet != null) && (drSet.isRowPresent() == true))
                    {
                        String temp = ResultSetUtils.getValue(drSet, websiteObjectTypeName);
                        if ((temp != null) && temp.equalsIgnoreCase("Fragment"))
                        {
                            String status = ResultSetUtils.getValue(drSet, "dStatus");
                            // Released items deploy every Fragment row. Updated items deploy only
                            // Fragment rows whose dStatus is DONE.
                            if ((bIsReleased == true) ||
                                    ((bIsUpdated == true) && (status != null) && (status.equalsIgnoreCase("DONE"))))
                            {
                                deployFragmentLibrary(workObject, binder, drSet);
                            }
                        }
                        drSet.next();
                    }
                    drSet.setCurrentRow(nCurrentRow);
                }
            }
        }
    }

    /**
     * <p>Deploy a fragment library to the website directory tree so that it can be used
     * by other assets.
     *
     * @param workObject   - workobject to handle.
     * @param binder       - service binder.
     * @param resultSet    - resultSet to get DOC_INFO related info from
     */
    protected void deployFragmentLibrary(IndexerWorkObject workObject, DataBinder binder, DataResultSet resultSet)
    {
        // Check for SSDisableCheckinDeployments
        boolean bDoAutoDeploy =! SharedObjects.getEnvValueAsBoolean("SSDisableCheckinDeployments", false);
        if(!bDoAutoDeploy)
            return; // skip the call - no exception triggered.

        // Only rows whose dIsPrimary converts to true are deployed; a missing value counts as
        // false.
        String dIsPrimary = ResultSetUtils.getValue(resultSet, "dIsPrimary");
        // deploy only the primary revision of a fragment library
        boolean bIsPrimary = StringUtils.convertToBool(dIsPrimary, false);
        if(!bIsPrimary)
            return;
        try
        {
            // The current row's values are copied into a fresh binder, so unzipFragmentAssets
            // works on this row alone and never on the indexer's binder.
            DataBinder aRow = new DataBinder();
            SSCommon.mapResultSet(resultSet, aRow, false);
            SSServiceHandler.unzipFragmentAssets(aRow);
        }
        catch(Exception ex)
        {
            // Deployment failures are printed, localized against the work object, and logged, but
            // never rethrown, so indexing goes on.
            String dDocName = binder.getAllowMissing("dDocName");
            String msg = LocaleUtils.encodeMessage("csSSFailedAutoDeployFragments", ex.getMessage(), dDocName);
            System.out.println(LocaleResources.localizeMessage(msg, workObject));
            SystemUtils.error(null, msg);
        }
    }

    /**
     * <p>Runs the project file check-in handling of the Site Studio
     * service handler for the given project.</p>
     */
    protected void handleProjectFileCheckin(DataBinder binder, String dDocName)
    {
        try
        {
            // A blank name returns early, before any temporary service is created.
            if((dDocName == null) || (dDocName.length() <= 0))
            {
                return;
            }
            // A temporary service supplies the SSServiceHandler instance and is always released in
            // the finally block, even when the check-in switch throws.
            Service service = SSCommon.createService(m_workspace);
            try
            {
                SSServiceHandler ssHandler =
                       (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
                if(ssHandler != null)
                {
                    ssHandler.doProjectFileCheckinSwitch(binder, dDocName);
                }
            }
            finally
            {
                SSCommon.releaseService(service);
            }
        }
        catch(Exception ex)
        {
            // Any failure, including service creation, is reported with
            // csSSProjectCheckinException and not passed to the caller.
            SystemUtils.error(ex, "!csSSProjectCheckinException");
        }
    }

    /**
     * <p>Reloads the project if the given revision is the latest one
     * and returns the id of the loaded project, or null.</p>
     */
    protected String reloadProjectFileIfLatest(Workspace workSpace, String dDocName, String docId)
    {
        // Stays null unless a reload actually ran and returned an id, and also when the name is
        // blank or anything throws.
        String projId = null;
        try
        {
            if((dDocName == null) || (dDocName.length() <= 0))
            {
                return projId;
            }
            Service service = SSCommon.createService(workSpace);
            try
            {
                SSServiceHandler ssHandler =
                       (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
                if(ssHandler != null)
                {
                    // Only the latest revision is reloaded: the given dID must match exactly the
                    // latest document id for the name. Example: checking in dID 42 while 43 exists
                    // skips the reload.
                    String latestDocID = SSCommon.getLatestDocumentID(workSpace, dDocName);
                    if((docId != null) && (latestDocID != null) &&
                            docId.equals(latestDocID))
                    {
                        // The two flags are passed to loadProjectEx to mark the call as coming
                        // from a service and to suppress its error message; its return value is
                        // the id returned to the caller.
                        boolean bCalledFromService = true, bSuppressErrorMsg = true;
                        projId = ssHandler.loadProjectEx(dDocName, null, bCalledFromService, bSuppressErrorMsg, null);
                    }
                }
            }
            finally
            {
                SSCommon.releaseService(service);
            }
        }
        catch(Exception ex)
        {
            SystemUtils.error(ex, "!csSSProjectReloadException");
        }
        return projId;
    }

    protected void regenerateNavFiles(String siteId)
    {
        try
        {
            // A blank site id means nothing was loaded, so no temporary service is created.
            if (siteId == null || siteId.length() == 0)
                return;

            Service service = SSCommon.createService(m_workspace);
            if (service != null)
            {
                try
                {
                    // The site id is also put into the temporary service's binder, in addition to
                    // being passed to generateNavJS.
                    DataBinder binder = service.getBinder();
                    if (binder != null)
                        binder.putLocal("siteId", siteId);

                    SSServiceHandler ssHandler =
                            (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
                    if (ssHandler != null)
                        ssHandler.generateNavJS(siteId, false);
                }
                finally
                {
                    SSCommon.releaseService(service);
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are logged with the same csSSProjectReloadException key used for project
            // reloads.
            SystemUtils.error(ex,"!csSSProjectReloadException");
        }
    }

    //
    // When DatabasePreserveCase is set, make sure that UpperCaseColumns contains the
    // region definition column whenever it contains dDocName.
    //
    protected void checkUpperCaseColumns()
    {
        // The check runs only when SSEnableUpperCaseColumnsCheck is on, which it is by default,
        // and DatabasePreserveCase is true.
        if(SharedObjects.getEnvValueAsBoolean("SSEnableUpperCaseColumnsCheck", true)
                && SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false))
        {
            String upperCaseColumns = SharedObjects.getEnvironmentValue("UpperCaseColumns");
            boolean modified = false;
            // An unset UpperCaseColumns starts from "dDocName,dProjectID", which also counts as a
            // change so it gets stored.
            if (upperCaseColumns == null)
            {
                upperCaseColumns = "dDocName,dProjectID";
                modified = true;
            }
            String defName = SSCommon.getRegionDefinitionName();
            Vector v = StringUtils.parseArray(upperCaseColumns, ',', '^');
            // The region definition column is added only when dDocName is in the list, and
            // Vector.contains compares exactly, including case. Example: "dDocName,dProjectID"
            // becomes "dDocName,dProjectID,<definition name>".
            if (v.contains("dDocName") && !v.contains(defName))
            {
                v.add(defName);
                upperCaseColumns = StringUtils.createString(v,',','^');
                modified = true;
            }
            if (modified)
            {
                SharedObjects.putEnvironmentValue("UpperCaseColumns", upperCaseColumns);
                SystemUtils.trace("jalvivex", "Set UpperCaseColumns environment value: " + upperCaseColumns);
            }
        }
    }

    protected void postProcessArchiveMasterSet(Workspace ws, DataBinder binder, ExecutionContext context)
    {
        // Get the cached object containing our batchMasterSet
        try
        {
            // The export master set is read from the context's cache; if it is not there, nothing
            // happens.
            Object oDoc = context.getCachedObject("batchMasterSet");
            if (oDoc != null)
            {
                DataResultSet docs = (DataResultSet) oDoc;
                if (!docs.isEmpty())
                {
                    // The current row is saved and restored in the finally block, so the
                    // archiver's position in its own set is not disturbed by this walk.
                    int row = docs.getCurrentRow();
                    try
                    {
                        // Maps dRevClassID values to document names through SSServiceHandler. Rows
                        // whose rev class id appears in it get their pending site changes
                        // committed before export.
                        Hashtable revClassIDToDocNameTable =  new Hashtable();
                        SSServiceHandler.populateRevClassIDToDocNameMap(revClassIDToDocNameTable);
                        FieldInfo fi = null;
                        fi = new FieldInfo();
                        // first() is called so getFieldInfo can report dRevClassID's column index.
                        // The walk runs only when that column exists and the map is not empty.
                        boolean bFieldFound = docs.first() && docs.getFieldInfo("dRevClassID", fi);
                        if (bFieldFound && revClassIDToDocNameTable.size() > 0)
                        {
                            // Only proceed if we have item in our table.
                            docs.first();
                            while (docs.isRowPresent())
                            {
                                String revClassId = docs.getStringValue(fi.m_index);
                                String docName = (String)revClassIDToDocNameTable.get(revClassId);
                                if(docName != null)
                                {
                                    // A name that appears in several rows is committed once per
                                    // row.
                                    saveTempProject(docName);
                                }
                                docs.next();
                            }
                        }
                    }
                    finally
                    {
                        docs.setCurrentRow(row);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // had a bad occurance, not much to do here
            e.printStackTrace();
        }

    }
    /**
     * Commits a project's pending site changes by document name through a temporary service. Blank
     * names are ignored, and failures are printed, not thrown.
     */
    protected void saveTempProject(String dDocName)
    {
        try
        {
            if((dDocName == null) || (dDocName.length() <= 0))
            {
                return;
            }
            Service service = SSCommon.createService(m_workspace);
            try
            {
                SSServiceHandler ssHandler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
                if(ssHandler != null)
                {
                    ssHandler.commitSiteChangesByDocName(dDocName);
                }
            }
            finally
            {
                SSCommon.releaseService(service);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void preprocessArchiveBatchDocs(Workspace ws, DataBinder binder, ExecutionContext context)
    {
        // Get the cached object containing our batch documents
        Vector currentImportDocs = (Vector)context.getCachedObject("currentImportDocs");
        if ((currentImportDocs == null) || (currentImportDocs.size() == 0))
        {
            return;
        }
        String batchDir = (String)context.getCachedObject("batchDir");
        String batchFileName = (String)context.getCachedObject("batchFileName");
        String metaFileName = (String)context.getCachedObject("metaFileName");
        String fileNumber = (String)context.getCachedObject("fileNumber");
        Object oFileInfo = null;

        String aArchiveName = null;
        String autoAssociateSiteIds = null;
        String archiveType = null;
        String ssPreserveAssociations = null;
        String ssPreserveContent = null;
        String ssPreferArchiveDocs = null;
        String ssPreserveEnvironmentProperties = null;
        boolean bIsAutoImport = false;

        // The archive's own settings come from the ArchiveHandler: aArchiveName and
        // autoAssociateSiteIds from its binder, the ss* options from its archive data. Without a
        // handler all of them stay null.
        ArchiveHandler aHandler = (ArchiveHandler)context.getCachedObject("ArchiveHandler");
        DataBinder localBinder = null;
        if (aHandler != null)
        {
            localBinder = aHandler.getDataBinder();
            if (localBinder != null)
            {
                aArchiveName        = localBinder.getLocal("aArchiveName");
                autoAssociateSiteIds = localBinder.getLocal("autoAssociateSiteIds");
            }
            DataBinder archiveData = aHandler.getArchiveData();
            if (archiveData != null)
            {
                archiveType                     = archiveData.getLocal("ssArchiveType");
                ssPreserveAssociations          = archiveData.getLocal("ssPreserveAssociations");
                ssPreserveContent               = archiveData.getLocal("ssPreserveContent");
                ssPreferArchiveDocs             = archiveData.getLocal("ssPreferArchiveDocs");
                ssPreserveEnvironmentProperties = archiveData.getLocal("ssPreserveEnvironmentProperties");
                if (localBinder != null)
                {
                    // IsAutoImport is read only when both binders exist; otherwise the batch is
                    // treated as a manual import.
                    bIsAutoImport = StringUtils.convertToBool(localBinder.getLocal("IsAutoImport"), false);
                }
            }
        }

        //
        // Save the projects of the batch and remember them for reloading after the import.
        //
        checkinProjectsInArchiveBatchDocs(context, currentImportDocs);
        if((archiveType != null) && archiveType.equalsIgnoreCase("import"))
        {
            // filter here only if caller forces this
            boolean bImportOnlyLatestRevs = SharedObjects.getEnvValueAsBoolean("SSImportOnlyLatestRevs", false);
            if(bImportOnlyLatestRevs)
            {
                // Passing null for the allowed types lets duplicates of any type be dropped.
                filterOutNonLatestRevsInArchiveBatch(currentImportDocs, null);
            }

            // check if we need to preprocess any projects in the batch list:
            boolean bPreserveAssociations = StringUtils.convertToBool(ssPreserveAssociations, false);
            // Environment properties are preserved by default, so projects are normally moved to
            // the front unless ssPreserveEnvironmentProperties is explicitly false.
            boolean bPreserveEnvironmentProperties = StringUtils.convertToBool(ssPreserveEnvironmentProperties, true);
            if(bPreserveAssociations || bPreserveEnvironmentProperties)
                preprocessProjectsInArchiveBatchDocs(ws, currentImportDocs, bPreserveAssociations, bPreserveEnvironmentProperties);

            // Project revision labels are reassigned only on automatic imports, and then only if
            // SSAutoAssignProjectRevLabelOnAutoImport, on by default, allows it.
            boolean bAssignProjectLabel = bIsAutoImport ? SharedObjects.getEnvValueAsBoolean("SSAutoAssignProjectRevLabelOnAutoImport", true) : false;
            // fix up the dates so that the items will be applied
        preprocessArchiveBatchToPreferBatchDocs(ws, currentImportDocs, new String[]{"Project"}, bAssignProjectLabel);

            // check if we need to preprocess any static assets in the batch list:
            if(StringUtils.convertToBool(ssPreserveContent, false))
                preprocessContentInArchiveBatchDocs(ws, currentImportDocs);

            // ssPreferArchiveDocs extends the same dedupe and date fix to every entry, with labels
            // reassigned only on automatic imports.
            if(StringUtils.convertToBool(ssPreferArchiveDocs, false))
            {
                boolean bAssignDocLabel = bIsAutoImport ? SharedObjects.getEnvValueAsBoolean("SSAutoAssignDocRevLabelsOnAutoImport", true) : false;
                preprocessArchiveBatchToPreferBatchDocs(ws, currentImportDocs, null, bAssignDocLabel);
            }
        }
        else if((archiveType != null) && archiveType.equalsIgnoreCase("definition"))
        {
            // fix up the dates so that the items will be applied
            if(SharedObjects.getEnvValueAsBoolean("SSPreferDefinitionArchiveDocs", false))
            {
                // For definition archives the date fix is opt-in through
                // SSPreferDefinitionArchiveDocs, with labels controlled by
                // SSAutoAssignDefinitionRevLabels.
                boolean bAssignLabel = SharedObjects.getEnvValueAsBoolean("SSAutoAssignDefinitionRevLabels", false);
                preprocessArchiveBatchToPreferBatchDocs(ws, currentImportDocs, null, bAssignLabel);
            }
            // A non-blank SSDefinitionArchiveActionOverride replaces the archiver's Action local,
            // after trimming.
            String actionOverride = SSCommon.getEnvironmentValue("SSDefinitionArchiveActionOverride", "");
            actionOverride = actionOverride.trim();
            if((localBinder != null) && (actionOverride.length() != 0))
            {
                localBinder.putLocal("Action", actionOverride);
            }
            // Every entry in a definition batch gets the archive's autoAssociateSiteIds added to
            // its websites field.
            preprocessArchiveBatchToAppendWebsiteValue(currentImportDocs, autoAssociateSiteIds);
        }
    }

    protected void filterOutNonLatestRevsInArchiveBatch(Vector currentImportDocs, String[] letAllowedTypes)
    {
        final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        // previousDocName holds the name of the entry just visited, removed or not. Only
        // duplicates that sit next to each other in the list are detected.
        String previousDocName = "";
        // Walk backwards so that of adjacent entries with the same dDocName only the last one is kept
        for(int i = currentImportDocs.size() - 1; i >= 0; i--)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            // Entries without properties or without dDocName are skipped and do not reset
            // previousDocName.
            if(props == null)
                continue;
            String docName = props.getProperty("dDocName");
            if(docName == null)
                continue;
            if(docName.equalsIgnoreCase(previousDocName))
            {
                boolean bRemoveMe = true;
                // With an allowed-type list, a duplicate is removed only if its website object
                // type matches one entry, ignoring case; a missing type keeps it.
                if(letAllowedTypes != null)
                {
                    bRemoveMe = false;
                    String docType = props.getProperty(websiteObjectTypeName);
                    if(docType != null)
                    {
                        for(int j = 0; j < letAllowedTypes.length; j++)
                        {
                            String type = letAllowedTypes[j];
                            if(type == null)
                                continue;
                            if(type.equalsIgnoreCase(docType))
                            {
                                bRemoveMe = true;
                                break; // remove if in this list
                            }
                        }
                    }
                }
                if(bRemoveMe)
                {
                    // Kick out previous docs (from batchfile list) of the same docname:
                    String msg = LocaleUtils.encodeMessage( "csSSBatchItemRemoval", null, docName, props.getProperty("dRevLabel") );
                    SystemUtils.infoEx(msg, "archiver");
                    currentImportDocs.removeElementAt(i);
                }
            }
            previousDocName = docName;
        }
    }

    protected void checkinProjectsInArchiveBatchDocs(ExecutionContext context, Vector currentImportDocs)
    {
        // Collect the project docs of the batch by dDocName.
        final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        // Keyed by dDocName, so a project with several revisions in the batch is saved once. The
        // Hashtable gives no particular order.
        Hashtable projDocs = new Hashtable();
        for(int i = 0; i < currentImportDocs.size(); i++)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            if(props == null)
                continue;
            String docType = props.getProperty(websiteObjectTypeName);
            if((docType != null) && docType.equalsIgnoreCase("Project"))
            {
                String docNm = props.getProperty("dDocName");
                if(docNm != null)
                    projDocs.put(docNm, props);
            }
        }
        Enumeration docNames = projDocs.keys();
        // save pending changes of these projects
        while(docNames.hasMoreElements())
        {
            String docNm = (String) docNames.nextElement();
            // Pending site changes are committed before the import replaces the project.
            saveTempProject(docNm);
        }
        if(!projDocs.isEmpty())
        {
            // pass along list of docnames for reloading
            Vector vProjDocs = new Vector();
            docNames = projDocs.keys();
            while(docNames.hasMoreElements())
            {
                String docNm = (String) docNames.nextElement();
                if((docNm == null) || (docNm.length() == 0))
                    continue;
                vProjDocs.addElement(docNm);
            }
            if(context != null)
            {
                // afterImportBatch reads this list and empties it. Empty names are left out, and
                // no list is cached when the batch has no projects.
                context.setCachedObject("SSArchiveBatchProjects", vProjDocs);
            }
        }
    }

    // sort out any project docs so that they are put at the beginning of this doc list
    protected void preprocessProjectsInArchiveBatchDocs(Workspace ws, Vector currentImportDocs, boolean bPreserveAssociations, boolean bPreserveEnvironmentProperties)
    {
        final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        // Projects are pulled out of the list, keyed by name, and then put back at the front, so
        // they are checked in before the other documents.
        Hashtable projDocs = new Hashtable();
        for(int i = 0; i < currentImportDocs.size(); i++)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            if(props == null)
                continue;
            String docType = props.getProperty(websiteObjectTypeName);
            if((docType != null) && docType.equalsIgnoreCase("Project"))
            {
                String docName = props.getProperty("dDocName");
                if(docName != null)
                {
                    Properties prevProj = (Properties) projDocs.get(docName);
                    // A later revision of the same project replaces the earlier one in the table;
                    // the log message names the later entry's rev label.
                    if(prevProj != null)
                    {
                        String msg = LocaleUtils.encodeMessage( "csSSBatchProjectRemoval", null, docName, props.getProperty("dRevLabel") );
                        SystemUtils.infoEx(msg, "archiver");
                    }
                    projDocs.put(docName, props);
                    // The index is stepped back after each removal so the element that slid into
                    // position i is examined next.
                    currentImportDocs.removeElementAt(i); // too bad we don't have an extract function
                    i--;
                }
            }
        }
        int i = 0;
        // Reinserted at indexes 0, 1, ... in the Hashtable's enumeration order, which is not
        // defined. Example: [D1, P r1, D2, P r2] becomes [P r2, D1, D2].
        Enumeration docProps = projDocs.elements();
        while(docProps.hasMoreElements())
        {
            Properties props = (Properties) docProps.nextElement();
            // The flags are stored as "1" strings on the entry's properties so they travel with
            // the document into its check-in.
            if(bPreserveAssociations)
            {
                props.put("ssPreserveAssociationsDuringCheckin", "1");
            }
            if(bPreserveEnvironmentProperties)
            {
                props.put("ssPreserveEnvironmentPropertiesDuringCheckin", "1");
            }
            // put at front of batches to checkin
            currentImportDocs.insertElementAt(props, i);
            i++;
        }
    }

    // remove native documents and data files that already exist in the system
    protected void preprocessContentInArchiveBatchDocs(Workspace ws, Vector currentImportDocs)
    {
        final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        String lastDocName = null;
        for(int i = 0; i < currentImportDocs.size(); i++)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            if(props == null)
                continue;
            // Only Native Document and Data File entries can be removed; other types always stay.
            String websiteObjectType = props.getProperty(websiteObjectTypeName);
            if ((websiteObjectType != null) &&
                 (websiteObjectType.equalsIgnoreCase("Native Document") ||
                  websiteObjectType.equalsIgnoreCase("Data File")))
            {
                String docName = props.getProperty("dDocName");
                if(docName != null)
                {
                    try
                    {
                        // An entry is removed when its name already has a latest revision on the
                        // server, or when it repeats the name just removed. All batch revisions of
                        // existing content go, while the first revision of new content is kept.
                        if(((lastDocName != null) && lastDocName.equals(docName)) || ssDocumentExists(ws, docName))
                        {
                            // if we have more than one rev of this doc in the import batch
                            // then we have to remove them all.
                            lastDocName = docName;
                            String msg = LocaleUtils.encodeMessage( "csSSPreservingContentRemoval", null, docName, props.getProperty("dRevLabel") );
                            SystemUtils.infoEx(msg, "archiver");
                            currentImportDocs.removeElementAt(i);
                            i--;
                        }
                    }
                    catch(DataException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Keep only the latest revision of each document in the batch and move its date past the
    // latest revision already checked in, so that the batch revision gets checked in.
    protected void preprocessArchiveBatchToPreferBatchDocs(Workspace ws, Vector currentImportDocs, String[] letAllowedTypes, boolean bAssignRevLabels)
    {
        // Duplicates are removed first so the date fix only touches the single remaining revision
        // of each document.
        filterOutNonLatestRevsInArchiveBatch(currentImportDocs, letAllowedTypes);

        // check the dates
        for(int i = 0; i < currentImportDocs.size(); i++)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            checkOrFixupDateToForceCheckin(ws, props, letAllowedTypes, bAssignRevLabels);
        }
    }
    protected void checkOrFixupDateToForceCheckin(Workspace ws, Properties props, String[] letAllowedTypes, boolean bAssignRevLabels)
    {
          // whether revisions keep their create date
          boolean bTrackCreateDate = SharedObjects.getEnvValueAsBoolean("UseRevisionCreateDate", false);

        if(props != null)
        {
            String docName = props.getProperty("dDocName");
            boolean bRemoveMe = true;
            // As in filterOutNonLatestRevsInArchiveBatch, an allowed-type list limits the fix to
            // entries whose type matches; null means every entry.
            if(letAllowedTypes != null)
            {
                bRemoveMe = false;
                String docType = props.getProperty(SSCommon.getWebsiteObjectTypeName());
                if(docType != null)
                {
                    for(int j = 0; j < letAllowedTypes.length; j++)
                    {
                        String type = letAllowedTypes[j];
                        if(type == null)
                            continue;
                        if(type.equalsIgnoreCase(docType))
                        {
                            bRemoveMe = true;
                            break; // handle if in this list
                        }
                    }
                }
            }
            if((docName != null) && bRemoveMe)
            {
                try
                {
                    Properties latestDocInfo = new Properties();
                    // Entries for documents not yet on the server are left as they are; only
                    // existing documents need their dates moved.
                    if(ssGetLatestDocInfo(ws, docName, latestDocInfo))
                    {
                        boolean bFixCreateDate = false;
                        String currCreateDateValue = props.getProperty("dCreateDate");
                        String prevCreateDateValue = latestDocInfo.getProperty("dCreateDate");
                        Date currCreateDate;
                        Date prevCreateDate;
                        if(bTrackCreateDate &&
                           (currCreateDateValue != null) && (currCreateDateValue.length() > 0) &&
                           (prevCreateDateValue != null) && (prevCreateDateValue.length() > 0))
                        {
                            bFixCreateDate = true;
                            currCreateDate = LocaleUtils.m_odbcDateFormat.parseDate( currCreateDateValue, null, null);
                            prevCreateDate = LocaleUtils.m_odbcDateFormat.parseDate( prevCreateDateValue, null, null);
                        }
                        else
                        {
                            String currInDateValue = props.getProperty("dInDate");
                            String prevInDateValue = latestDocInfo.getProperty("dInDate");
                            currCreateDate = LocaleUtils.m_odbcDateFormat.parseDate( currInDateValue, null, null);
                            prevCreateDate = LocaleUtils.m_odbcDateFormat.parseDate( prevInDateValue, null, null);
                        }

                        // If the batch date is not more than one second after the server's latest
                        // revision, it is set to exactly one second later. Example: server
                        // 10:00:00 with batch 09:59:00 or 10:00:00.5 becomes 10:00:01; a batch
                        // date of 10:00:02 is kept.
                        if((prevCreateDate.getTime() + 1000) >= currCreateDate.getTime())
                        {
                            // set the date one second after the latest checked in revision
                            // so that the batch revision is NOT marked as out of date:
                            Date copiedDate = new Date(prevCreateDate.getTime() + 1000);
                            String newCreateDateValue = LocaleUtils.m_odbcDateFormat.format(copiedDate, null);

                            if(bFixCreateDate) // resetting the create date
                            {
                                props.setProperty("dCreateDate", newCreateDateValue);
                            }
                            else // reset the indate
                            {
                                props.setProperty("dInDate", newCreateDateValue);
                            }
                        }

                        // Removing dRevLabel leaves the label for the system to assign, after the
                        // revision already on the server.
                        if(bAssignRevLabels)
                        {
                            props.remove("dRevLabel"); // let the system assign the rev label
                        }
                    }
                }
                catch(DataException e)
                {
                    e.printStackTrace();
                }
                catch(ParseStringException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    protected boolean ssGetLatestDocInfo(Workspace ws, String dDocName, Properties props) throws DataException
    {
        // A blank name or missing workspace returns false without touching props.
        if((dDocName == null) || (dDocName.trim().length() == 0) || (ws == null))
        {
            return false;
        }
        final String strQuery = "QdocName";
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName);

        // The ODBC date format is set before copying, so the date strings placed in props can be
        // parsed with the same format by checkOrFixupDateToForceCheckin.
        ResultSet rset = ws.createResultSet(strQuery, binder);
        rset.setDateFormat(LocaleUtils.m_odbcDateFormat);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        if(drset.isEmpty())
        {
            return false;
        }

        // props is cleared only once a row exists. It then holds at most these four fields from
        // the copied row, omitting any with a null value.
        props.clear();
        String[] strArray = new String[] {"dID", "dRevClassID", "dCreateDate", "dInDate"};
        for(int i = 0; i < strArray.length; i++)
        {
            String s = strArray[i];
            String tmp = ResultSetUtils.getValue(drset, s);
            if(tmp != null)
            {
                props.setProperty(s, tmp);
            }
        }
        return true;
    }

    public boolean ssDocumentExists(Workspace ws, String dDocName) throws DataException
    {
        boolean bInWorkflow = false;
        // True exactly when SSCommon.getLatestDocumentID finds an id for the name.
        String dFromID = SSCommon.getLatestDocumentID(ws, dDocName);
        if(dFromID != null)
        {
            bInWorkflow = true;
        }
        return bInWorkflow;
    }

    protected void afterImportBatch(Workspace ws, DataBinder binder, ExecutionContext context)
    {
        try
        {
            Object oProjectsToLoad = context.getCachedObject("SSArchiveBatchProjects");
            // The trace runs whenever projects were cached, and on every call when verbose tracing
            // is on.
            if(SystemUtils.m_verbose || (oProjectsToLoad != null))
            {
                SystemUtils.trace("jalvivex-projects", "Handling afterImportBatch: " + oProjectsToLoad);
            }
            // reload the projects remembered during the batch preprocessing:
            if(oProjectsToLoad instanceof Vector)
            {
                Vector vProjectList = (Vector)oProjectsToLoad;
                int iProjs = vProjectList.size();
                if(iProjs != 0)
                {
                    // zero out the key value ... just in case another reload happens while we're
                    // taking care of this archive batch
                    Vector vEmptyList = new Vector();
                    // The cached list is swapped for an empty one before any reload, so a repeated
                    // afterImportBatch on the same context reloads nothing twice.
                    context.setCachedObject("SSArchiveBatchProjects", vEmptyList);

                    for(int i = 0; i < iProjs; i++)
                    {
                        String dDocName = (String)vProjectList.elementAt(i);
                        if((dDocName != null) && (dDocName.length() != 0))
                        {
                            if(SystemUtils.m_verbose)
                            {
                                SystemUtils.trace("jalvivex-projects", "Initiating post-archiving reload for '" + dDocName + "'.");
                            }
                            initiateProjectReloads(ws, dDocName);
                        }
                    }
                }
            }

        }
        catch(Exception e)
        {
            // Failures are dumped and not rethrown, so the archiver's batch handling is not
            // interrupted.
            SystemUtils.dumpException(null, e);
        }
    }
    protected void initiateProjectReloads(Workspace ws, String dDocName)
    {
        try
        {
            if((dDocName == null) || (dDocName.length() <= 0))
            {
                return;
            }
            // SSDoProjectReloadsAfterArchiving, on by default, can switch off these reloads. The
            // temporary service is built from m_workspace, not from the ws parameter.
            boolean bDoProjectReloadsAfterArchiving = SharedObjects.getEnvValueAsBoolean("SSDoProjectReloadsAfterArchiving", true);
            if(!bDoProjectReloadsAfterArchiving)
            {
                return;
            }
            Service service = SSCommon.createService(m_workspace);

            try
            {
                SSServiceHandler ssHandler =
                   (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
                if(ssHandler != null)
                {
                    if(SystemUtils.m_verbose)
                    {
                        SystemUtils.trace("jalvivex-projects", "Initiating post-archive project reload for '" + dDocName + "'.");
                    }
                    ssHandler.initiateProjectReload(dDocName);
                }
            }
            finally
            {
                SSCommon.releaseService(service);
            }
        }
        catch(Exception ex)
        {
            // Reload failures are logged with csSSInitiateProjectReloadException and not passed
            // on.
            SystemUtils.error(ex, "!csSSInitiateProjectReloadException");
        }
    }

    protected void onWorkflowReviewPrepareRedirect(DataBinder binder, ExecutionContext context)
    {
        // Only a Service context with a binder can run the include, so any other caller is
        // ignored.
        if((context == null) || !(context instanceof Service) || (binder == null))
        {
            return;
        }
        Service service = (Service)context;

        // keep a copy of the condition variables as they were before the include runs
        Object condVars = service.getCachedObject("ConditionVariables");
        // A clone of ConditionVariables is taken before the include runs and put back afterwards,
        // so condition changes made by the include do not reach the rest of the request. A
        // non-Properties value is put back as the same object.
        if (condVars instanceof Properties) {
          condVars = ((Properties)condVars).clone();
        }

        String redirectUrl = SSCommon.getResourceInclude("ss_redirect_workflow_url", service);
        if (condVars != null) {
          service.setCachedObject("ConditionVariables", condVars);
        }

        if(redirectUrl != null)
        {
            redirectUrl = redirectUrl.trim();
        } else redirectUrl = "";

        // The workflow redirect is set only when the include yields non-blank text and no
        // RedirectUrl is already set; an existing redirect wins.
        if((redirectUrl.length() > 0) && (binder.getLocal("RedirectUrl") == null))
        {
            binder.putLocal("RedirectUrl", redirectUrl);
        }
    }

    // Upon encountering a "Layout File", convert the value to "Page Template".
    protected void fixupWebsiteObjectTypeValues(DataBinder binder)
    {
        final String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        String websiteObjectType = binder.getLocal(websiteObjectTypeName);
        // Entries without a website object type are not website objects and are left untouched.
        if((websiteObjectType == null) || (websiteObjectType.length() == 0))
        {
            return; // Ignore non-website objects creation
        }
        // Things that get translated:
        if(websiteObjectType.equalsIgnoreCase("Layout File"))
        {
            websiteObjectType = "Page Template";
            binder.putLocal(websiteObjectTypeName, websiteObjectType);
        }
    }

    protected void createSiteAddressTable(Workspace ws) throws ServiceException, DataException
    {
        final String tablename = "SSSiteAddresses";

        // Add the tables.
        String[] tables = ws.getTableList();
        // The table is created only once. An existing table is neither altered nor
        // version-checked.
        int i = StringUtils.findStringIndexEx(tables, tablename, true);
        if (i < 0)
        {
            // Every column is given index 0 and the type codes are passed through unchanged.
            // dSiteId's length comes from SSMaxSiteIdLength, 30 by default, and the empty key
            // array means the table has no primary key.
            FieldInfo[] siteAddressFields = {
                    createFieldInfo("dAddress", 0, 6, 255),
                    createFieldInfo("dSiteId", 0, 6, SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30)),
                    createFieldInfo("dPattern", 0, 6, 255),
                    createFieldInfo("dIsDefault", 0, 1, 1) };

            ws.createTable(tablename, siteAddressFields, new String [] { });
            // The new table gets its Config row, then is seeded from the existing URL map file.
            updateConfigTable(tablename);
            populateSiteAddressesTable(ws);
        }
    }
    protected void populateSiteAddressesTable(Workspace ws)
    {
        String dataDir = SSCommon.getComponentDataDir();
        String filename = "ss_urlmap.hda";

        ResultSet urlMapResultSet = null;
        // A non-zero status from FileUtils.checkFile means the component data directory is
        // unavailable, so seeding is skipped and the table stays empty.
        int ioStatus = FileUtils.checkFile(dataDir, false, false);
        if(0 != ioStatus)
        {
        	return; // data directory is not accessible
        }
        // Locking SSUrlMap.m_synchObj and reserving the data directory keep this read of
        // ss_urlmap.hda from overlapping other URL map work on the same file.
        synchronized(SSUrlMap.m_synchObj)
        {
            DataBinder hdaBinder;
            try
            {
                FileUtils.reserveDirectory(dataDir);

            	hdaBinder = new DataBinder();
            	boolean bLoadTableBody = false;
            	if(ResourceUtils.serializeDataBinder(dataDir, filename, hdaBinder, false, bLoadTableBody))
            	{
                    urlMapResultSet = hdaBinder.getResultSet("ssDomainMap");
            	}
                // Each ssDomainMap row with a non-empty site id, key and pattern becomes a site
                // address entry. ssIsDefault defaults to false, and rows missing any of the three
                // are skipped.
                if((urlMapResultSet != null) && !urlMapResultSet.isEmpty() && urlMapResultSet.first())
                {
            	    urlMapResultSet.first();
                    while(urlMapResultSet.isRowPresent())
                    {
                        String ssKey = urlMapResultSet.getStringValueByName("ssKey");
                        String ssSiteId = urlMapResultSet.getStringValueByName("ssSiteId");
                        String ssPattern = urlMapResultSet.getStringValueByName("ssPattern");
                        String ssIsDefault = urlMapResultSet.getStringValueByName("ssIsDefault");
                        boolean bIsDefault = StringUtils.convertToBool(ssIsDefault, false);
                        if((ssSiteId != null) && (ssSiteId.length() != 0) &&
                                (ssKey != null) && (ssKey.length() != 0) &&
                                (ssPattern != null) && (ssPattern.length() != 0))
                        {
                            try
                            {
                                SSUrlMap.addDomainMapEntry(null, ws, ssSiteId, ssKey, ssPattern, bIsDefault);
                            }
                            catch(Exception e)
                            {
                                // A failing row is dumped and the loop moves on, so one bad entry
                                // does not stop the rest.
                                SystemUtils.dumpException(null, e);
                            }
                        }
                        urlMapResultSet.next();
                    }
                }
            }
            catch(Exception x)
            {
                SystemUtils.dumpException(null, x);
            }
            finally
            {
                // The directory reservation is released on every path.
                FileUtils.releaseDirectory(dataDir);
            }
        }
    }

    /**
     * Whether the access denied header should NOT be replaced
     * for this request.
     * @param service - a service
     * @param binder  - a service binder
     * @return true if the replacement is exempted.
     */
    public boolean isAccessDeniedHeaderException(Service service, DataBinder binder)
    {
        // Either test can exempt the request; when neither list is configured the result is always
        // false.
        boolean bSkip = false;
        // user agent check:
        if(m_arrAccessDeniedUserAgentExceptions != null)
        {
            String sUri = binder.getEnvironmentValue("HTTP_USER_AGENT");
            if(null != sUri)
            {
                // The user agent is upper-cased and searched for each upper-cased entry anywhere
                // in it. Example: entry "XYZBOT" matches "Mozilla/5.0 (compatible; xyzbot/1.0)".
                sUri = sUri.toUpperCase();
                for(int i = 0; i < m_arrAccessDeniedUserAgentExceptions.length; i++)
                {
                    if(sUri.indexOf(m_arrAccessDeniedUserAgentExceptions[i]) >= 0)
                    {
                        bSkip = true;
                        break;
                    }
                }
            }
        }
        if(m_arrBrowserPrefixExceptions != null)
        {
            String prefixURL = SSCommon.getBrowserProtocolDomainPort(service, null);
            if((prefixURL != null) && (prefixURL.length() != 0))
            {
                prefixURL = prefixURL.toLowerCase();
                for(int i = 0; i < m_arrBrowserPrefixExceptions.length; i++)
                {
                    // Browser prefixes must match at the very start of the lower-cased protocol,
                    // domain and port string, not merely appear within it.
                    if(prefixURL.indexOf(m_arrBrowserPrefixExceptions[i]) == 0)
                    {
                        bSkip = true;
                        break;
                    }
                }
            }
        }
        return bSkip;
    }

    protected int doDefinitionExportQuery(Workspace ws, DataBinder binder, ExecutionContext context)
                                        throws ServiceException, DataException
    {
        int ret = 0;
        if((ws == null) || (null == binder))
        {
            return ret;
        }
        // ssContentIds is a comma-separated list of document names that defines the contents of a
        // definition export.
        String strIdentifierList = binder.getLocal("ssContentIds");
        Vector ssContentIds = StringUtils.parseArrayEx(strIdentifierList, ',', '^', true);

        Object cachedObj = context.getCachedObject("batchMasterSet");
        if((cachedObj instanceof DataResultSet) == false)
        {
            return ret;
        }
        DataResultSet batchMasterSet = (DataResultSet) cachedObj;

        // The cached master set is emptied in place, so the archiver exports only what is merged
        // below; an empty ssContentIds leaves it empty.
        batchMasterSet.removeAll(); // reset set
        for(int i = 0; i < ssContentIds.size(); i++)
        {
            String dDocName = (String) ssContentIds.elementAt(i);
            if((dDocName == null) || (dDocName.length() == 0))
            {
                continue;
            }
            Properties props = new Properties();
            props.put("dDocName", dDocName);
            // Each name brings its latest revision's info, merged into the master set keyed on
            // dRevClassID. Names that are blank or have no document are skipped.
            ResultSet rset = ws.createResultSet("QlatestDocInfoByName", new PropParameters(props));
            if((rset == null) || rset.isEmpty() || !rset.first())
            {
                continue;
            }
            DataResultSet drset = new DataResultSet();
            drset.copy(rset);
            batchMasterSet.merge("dRevClassID", drset, false);
        }
        // Always returns 0, so the filter chain continues after the master set has been replaced.
        return ret;
    }

    // Adds the auto-associated site ids to the websites field of every doc in the batch,
    // optionally clearing the existing websites value first.
    protected void preprocessArchiveBatchToAppendWebsiteValue(Vector currentImportDocs, String autoAssociateSiteIds)
    {
        // With SSClearDefinitionArchiveWebsites on, each entry starts from an empty website list
        // instead of its current value.
        boolean bClearCurrSetting = SharedObjects.getEnvValueAsBoolean("SSClearDefinitionArchiveWebsites", false);
        Vector  vAutoAssocSiteIds = SSCommon.parseWebsitesFieldValue(autoAssociateSiteIds);

        String fieldName = SSCommon.getWebsitesName();
        int limit = vAutoAssocSiteIds.size();

        for(int i = 0; i < currentImportDocs.size(); i++)
        {
            Properties props = (Properties) currentImportDocs.elementAt(i);
            Vector vCurrWebsites = SSCommon.parseWebsitesFieldValue((bClearCurrSetting ? "" : props.getProperty(fieldName)));
            // spin through the autoAssociateSiteIds and append
            for(int j = 0; j < limit; j++)
            {
                String strAutoAssociateSiteId = (String) vAutoAssocSiteIds.elementAt(j);
                // A site id is appended only if findWebsitesFieldValue does not already find it.
                // Example: current "siteA" with auto ids "siteB,siteA" gains only siteB.
                int iPos = SSCommon.findWebsitesFieldValue(vCurrWebsites, strAutoAssociateSiteId);
                if(iPos < 0)
                {
                    // isn't in this list so add it:
                    vCurrWebsites.addElement(strAutoAssociateSiteId);
                }
            }
            // The merged list is written back in the format SSCommon produces, replacing the
            // entry's websites field.
            String newWebsiteValue = SSCommon.formatWebsitesFieldValue(vCurrWebsites);
            props.setProperty(fieldName, newWebsiteValue);
        }
    }

    protected void doDataSourceQueryModificationFilter(DataBinder binder)
    {
        if(binder != null)
        {
            // The caller's local dataSource is set aside and removed so the lookup on the next
            // line sees the binder without it; the finally block restores it.
            String ssDataSourcePurpose = binder.getLocal("dataSource");
            try
            {
                // look at the data source value that remains once the local one is removed
                binder.removeLocal("dataSource");
                String websiteQueryType = binder.getLocal("dataSource");
                if("SSLatestReleasedWebsiteDocsDataSource".equals(websiteQueryType))
                {
                    // set a grouping clause if none is set:
                    String orderByClause = binder.getLocal("orderClause");
                    // An orderClause the caller supplied is never replaced. Only an empty one gets
                    // a default.
                    if( (orderByClause == null) || (orderByClause.length() == 0))
                    {
                        // The configured SSWebsiteDocsOrderByClause is used even when empty; only
                        // an unset value falls back to grouping by the website object type field,
                        // dDocName and dDocTitle.
                        orderByClause = SharedObjects.getEnvironmentValue("SSWebsiteDocsOrderByClause");
                        if(orderByClause == null)
                        {
                            orderByClause = "GROUP BY " + SSCommon.getWebsiteObjectTypeName() + ",dDocName,dDocTitle";
                        }
                        binder.putLocal("orderClause", orderByClause);
                    }
                }
            }
            finally
            {
                // Restored whether or not the grouping clause was set, and even if the lookup
                // throws; a null original value is not put back.
                if(ssDataSourcePurpose != null)
                {
                    // put the local value back
                    binder.putLocal("dataSource", ssDataSourcePurpose);
                }
            }
        }
    }


}
