/*
 * Routes server filter events to advanced QueryText security work. doFilter stores the workspace,
 * binder and context in fields and reads the cached filter parameter. It then hands off to one
 * handler, and each handler relies on those fields being set first. After services load, the core
 * and folders field lists are read into memory through AdvancedSecurityConfigUtils. On each
 * request, the QueryText field names are checked against those lists when the matching environment
 * flag is on. initSubjects registers one callback for both config subjects, and every path returns
 * CONTINUE, so a rejection can only come from an exception thrown during validation.
 */
package zendatra.advsecurityconfig;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Set;

public class AdvancedSecurityConfigFilterImplementor implements FilterImplementor
{
    /**
     * Overwritten on every doFilter call and read by the handler methods, so they always hold the
     * arguments of the most recent call.
     */
    Workspace m_ws;
    DataBinder m_binder;
    ExecutionContext m_cxt;

    /**
     * Returns CONTINUE in every case: when the search engine disables the feature, when no
     * filterParameter is cached, and for an unrecognised parameter, which leaves returnCode
     * unchanged.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        this.m_ws = ws;
        this.m_binder = binder;
        this.m_cxt = cxt;

        // Advance Security Configuration not available if ElasticSearch/OpenSearch enabled as search indexer.
        String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
        // The match ignores case, so "opensearch" also matches. Because this runs before the
        // parameter is read, it also skips field loading, validation and subject registration.
        if ("ELASTICSEARCH".equalsIgnoreCase(searchEngineName) || "OPENSEARCH".equalsIgnoreCase(searchEngineName)) {
            SharedObjects.putEnvironmentValue("IsAdvanceSecurityConfigUIEnabled", "false");
            return FilterImplementor.CONTINUE;
        }

        // A null parameter means no named event was passed through the context, so there is
        // nothing to dispatch.
        String parameter = (String)cxt.getCachedObject("filterParameter");

        if (parameter == null)
        {
            return FilterImplementor.CONTINUE;
        }

        int returnCode = FilterImplementor.CONTINUE;

        // These are exact, case-sensitive matches; "foldersQueryTextSecurityValidator" maps to
        // ffQueryTextSecurityValidator.
        if (parameter.equals("extraAfterServicesLoadInit"))
        {
            returnCode = extraAfterServicesLoadInit();
        }
        else if (parameter.equals("coreQueryTextSecurityValidator"))
        {
            returnCode = coreQueryTextSecurityValidator();
        }
        else if (parameter.equals("foldersQueryTextSecurityValidator"))
        {
            returnCode = ffQueryTextSecurityValidator();
        }
        else if (parameter.equals("initSubjects"))
        {
            returnCode = initSubjects();
        }

        return returnCode;
    }

    /**
     * Fills both in-memory field-name sets once services are loaded, core first and then folders,
     * so the validators start with populated lists.
     */
    protected int extraAfterServicesLoadInit() throws ServiceException, DataException
    {

        AdvancedSecurityConfigUtils.loadCoreQueryTextFieldsToMemory(this.m_ws);
        AdvancedSecurityConfigUtils.loadFfQueryTextFieldsToMemory(this.m_ws);

        return FilterImplementor.CONTINUE;
    }

    protected int coreQueryTextSecurityValidator() throws ServiceException, DataException
    {
        String serviceName = this.m_binder.getLocal("IdcService");
        // Folder services (FLD*) are not validated by this check.
        if ((serviceName != null) && serviceName.startsWith("FLD"))
        {
            return FilterImplementor.CONTINUE;
        }

        // This check is off by default; unless CORE_QUERYTEXT_SECURITY_ENABLED is true, QueryText
        // is not inspected.
        boolean isCoreQueryTextFilterEnable = SharedObjects.getEnvValueAsBoolean("CORE_QUERYTEXT_SECURITY_ENABLED", false);

        if (isCoreQueryTextFilterEnable)
        {
            String queryText = this.m_binder.getLocal("QueryText");

            Set<String> fieldList = AdvancedSecurityConfigUtils.getFieldNamesFromQueryText(queryText);

            Set<String> supportedFieldList = AdvancedSecurityConfigUtils.s_coreFieldNames;

            String searchEngineName = this.m_binder.getLocal("SearchEngineName");

            // A request-level SearchEngineName replaces the static core list with the fields
            // configured for that engine, looked up in upper case; for example, "OracleTextSearch"
            // becomes "ORACLETEXTSEARCH".
            if (searchEngineName != null && !searchEngineName.isEmpty())
            {
                supportedFieldList = AdvancedSecurityConfigUtils.getCoreQueryTextFieldsForSearchEngine(this.m_ws, searchEngineName.toUpperCase());
            }

            // A missing or empty list triggers a reload of the core field cache from the
            // workspace.
            if ((supportedFieldList == null) || supportedFieldList.isEmpty())
            {
                AdvancedSecurityConfigUtils.loadCoreQueryTextFieldsToMemory(this.m_ws);
            }

            // The final true marks this as the core check; the folders check passes false.
            AdvancedSecurityConfigUtils.validateQueryTextFieldNames(supportedFieldList, fieldList, this.m_ws, true);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Follows the same steps as the core validator, but with no FLD service exemption and no
     * per-engine list. It is gated by FF_QUERYTEXT_SECURITY_ENABLED, which is also off by default.
     */
    protected int ffQueryTextSecurityValidator() throws ServiceException, DataException
    {
        boolean isFfQueryTextFilterEnable = SharedObjects.getEnvValueAsBoolean("FF_QUERYTEXT_SECURITY_ENABLED", false);

        if (isFfQueryTextFilterEnable)
        {
            String queryText = this.m_binder.getLocal("QueryText");
            Set<String> fieldList = AdvancedSecurityConfigUtils.getFieldNamesFromQueryText(queryText);
            Set<String> supportedFieldList = AdvancedSecurityConfigUtils.s_ffFieldNames;
            if ((supportedFieldList == null) || supportedFieldList.isEmpty())
            {
                AdvancedSecurityConfigUtils.loadFfQueryTextFieldsToMemory(this.m_ws);
            }
            AdvancedSecurityConfigUtils.validateQueryTextFieldNames(supportedFieldList, fieldList, this.m_ws, false);
        }
        return FilterImplementor.CONTINUE;
    }

    protected int initSubjects() throws ServiceException, DataException
    {
        // Register for the Content Management feature
        if (Features.checkLevel("ContentManagement", null))
        {

            // One callback instance bound to this workspace serves both subjects; its refresh
            // picks the cache to reload by subject name.
            SubjectCallbackAdapter securityConfigCallback = new AdvancedSecurityConfigSubjectCallback();
            securityConfigCallback.setWorkspace(this.m_ws);
            SubjectManager.registerCallback("coreQueryTextSecurityConfig", securityConfigCallback);
            SubjectManager.registerCallback("ffQueryTextSecurityConfig", securityConfigCallback);

            // This monitor never reports a change of its own and does nothing in handleChange;
            // reloading is left to the registered callback.
            SubjectEventMonitor clientConfigMonitor = new SubjectEventMonitor()
            {
                public boolean checkForChange(String subject, long curTime)
                {
                    return false;
                }

                public void handleChange(String subject, boolean isExternal, long counter,
                    long curTime)
                {
                }
            };

            SubjectManager.addSubjectMonitor("coreQueryTextSecurityConfig", clientConfigMonitor);
            SubjectManager.addSubjectMonitor("ffQueryTextSecurityConfig", clientConfigMonitor);

        }

        return FilterImplementor.CONTINUE;
    }



    /**
     * Returns a fixed release descriptor string.
     */
    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 171585 $";
    }

}
