/*
 * Backs two admin services for the advanced QueryText security configuration.
 * loadASCSecurityConfigurations reads the core and folders sections through the same named query,
 * which differs only in dSection. It copies each section into a result set on the response binder
 * and adds a default-table hint chosen from the indexer engine name. saveASCSecurityConfigurations
 * handles the core and folders edits independently. Each edit writes failure defaults, validates
 * the submitted custom table names, updates the stored config, reloads its in-memory field cache
 * and notifies its subject.
 */
package zendatra.advsecurityconfig;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

public class AdvancedSecurityConfigServiceHandler extends ServiceHandler
{
    /**
     * This service is used to load Advance Security Configurations (CoreQueryTextSecurityConfig, FoldersQueryTextSecurityConfig) for UI.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    @IdcServiceAction
    public void loadASCSecurityConfigurations() throws DataException, ServiceException
    {
        Workspace ws = this.m_service.getWorkspace();
        // A separate scratch binder carries the query parameters, so dSection never lands in the
        // response binder. The same binder is reused for the second query once dSection is
        // overwritten.
        DataBinder binder = new DataBinder();

        AdvancedSecurityConfigUtils.addServicePageTemplate(this.m_service);

        // Advanced Security Configuration for Core QueryText.
        DataResultSet coreSecConfigRS = new DataResultSet();
        // The empty result set is attached first, and copy later fills that same object, so the
        // response binder ends up holding the rows.
        this.m_binder.addResultSet("CoreQueryTextSecurityConfig", coreSecConfigRS);

        binder.putLocal("dSection", "CORE_QUERYTEXT_SEC_CONFIG");

        ResultSet rs = ws.createResultSet("QascAdvancedSecurityConfigSection", binder);

        coreSecConfigRS.copy(rs);

        // Default integration table name displayed as per the selected search engine.
        String engineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
        // These use contains rather than equals, and the order matters: a name holding both
        // METADATA and FULLTEXT gets the METADATA tables. A null name, or one matching none of
        // these, leaves CoreDefTable unset.
        if (engineName != null && engineName.contains("METADATA"))
        {
            this.m_binder.putLocal("CoreDefTable", "METADATA_DEFAULT_TABLES");
        }
        else if (engineName != null && engineName.contains("FULLTEXT"))
        {
            this.m_binder.putLocal("CoreDefTable", "FULLTEXT_DEFAULT_TABLES");
        }
        else if (engineName != null && engineName.contains("ORACLETEXTSEARCH"))
        {
            this.m_binder.putLocal("CoreDefTable", "OTS_DEFAULT_TABLES");
        }

        // Advanced Security Configuration for Folders QueryText.
        DataResultSet ffSecConfigRS = new DataResultSet();
        this.m_binder.addResultSet("FoldersQueryTextSecurityConfig", ffSecConfigRS);

        binder.putLocal("dSection", "FF_QUERYTEXT_SEC_CONFIG");

        rs = ws.createResultSet("QascAdvancedSecurityConfigSection", binder);

        ffSecConfigRS.copy(rs);

    }

    /**
     * This Service is used to Save Advance Security Configuration.
     * The custom table names are validated before the config data is updated and reloaded.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    @IdcServiceAction
    public void saveASCSecurityConfigurations() throws DataException, ServiceException
    {
        Workspace ws = this.m_service.getWorkspace();

        this.m_binder.putLocal("ascUpdateResult", "1");         //Set default result as Failure

        AdvancedSecurityConfigUtils.addServicePageTemplate(this.m_service);

        // Core QueryText Configuration
        if (DataBinderUtils.getBoolean(this.m_binder, "IsCoreQueryTextSecurityEdit", false))
        {
            // The failure defaults are written before validation, so a false return, or an
            // exception partway through, leaves the failure message in the binder.
            this.m_binder.putLocal("ascCoreQTUpdateResult", "1"); //set default result as failure
            this.m_binder.putLocal("ascCoreQTUpdateResultMsg", "wwASCCoreQTSecurityConfigFailed"); //set default result message as failure

            if (AdvancedSecurityConfigUtils.validateCustomTableNames(m_binder, ws, "CORE_CUSTOM_TABLES"))
            {
                // The stored config is updated before the cache reload, so the reload reads the
                // new data. The subject is notified last, after this server's own cache is already
                // current.
                AdvancedSecurityConfigUtils.updateAdvanceSecurityConfigData(this.m_binder, ws, "CORE_QUERYTEXT_SEC_CONFIG");
                AdvancedSecurityConfigUtils.loadCoreQueryTextFieldsToMemory(ws);
                this.m_binder.putLocal("ascCoreQTUpdateResultMsg", "wwASCCoreQTSecurityConfigUpdated"); //set result message to success
                SubjectManager.notifyChanged("coreQueryTextSecurityConfig");
            }
        }

        // Folders QueryText Configuration.
        if(DataBinderUtils.getBoolean(this.m_binder, "IsFfQueryTextSecurityEdit", false))
        {
            this.m_binder.putLocal("ascFfQTUpdateResult", "1"); //set default result as failure
            this.m_binder.putLocal("ascFfQTUpdateResultMsg", "wwASCFfQTSecurityConfigFailed"); //set default result message as failure

            // This runs regardless of whether the core validation succeeded, so a rejected core
            // edit does not block a folders save in the same request unless the core step threw.
            if (AdvancedSecurityConfigUtils.validateCustomTableNames(m_binder, ws, "FF_CUSTOM_TABLES"))
            {
                AdvancedSecurityConfigUtils.updateAdvanceSecurityConfigData(this.m_binder, ws, "FF_QUERYTEXT_SEC_CONFIG");
                AdvancedSecurityConfigUtils.loadFfQueryTextFieldsToMemory(ws);
                this.m_binder.putLocal("ascFfQTUpdateResultMsg", "wwASCFfQTSecurityConfigUpdated"); //set result message to success
                SubjectManager.notifyChanged("ffQueryTextSecurityConfig");
            }
        }

    }

    /**
     * Returns a fixed release descriptor string.
     */
    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 159805 $";
    }
}
