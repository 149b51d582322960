/*
 * Refinery server manager built on IdcManagerBase, supplying its thread count, display name,
 * startup data and service start. initRefinerySystemData installs the refinery directory map,
 * switches off search indexing and queue monitor threads, and replaces three shared conversion
 * tables with typed copies. It then initializes system options and the refinery user. serviceStart
 * starts a file-system reservation thread and the providers, then records the server start time.
 */
package cymevik.server;

import cymevik.data.DocumentConversions;
import cymevik.data.DocumentConversionsSteps;

import zendatra.common.IntervalData;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.refinery.RefineryUtils;
import zendatra.server.IdcManagerBase;
import zendatra.server.IdcServerManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.IOException;

public class RefServerManager extends IdcManagerBase
{
	protected int getThreadCount()
	{
		return SystemUtils.getThreadCount();
	}

    public String getServiceDisplayName() {
        return "IDC Inbound Refinery Service";
    }


	public void init() throws DataException, ServiceException
	{
	    // General server setup is handed to a new IdcServerManager, and then the
	    // extraAfterRefineryServicesLoadInit filter runs with null arguments, once services are
	    // loaded.
	    IdcServerManager sm = new IdcServerManager();
        sm.init();
	    PluginFilters.filter("extraAfterRefineryServicesLoadInit", null, null, null);
	}

    protected void initRefinerySystemData() throws ServiceException,
        DataException, IOException
    {
        // Runs first, so the refinery directory map and defaults are in place for the steps after
        // it.
        RefDirectoryLocator.init();
        SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "none");
        SharedObjects.putEnvironmentValue("StartRefineryQueueMonitorThreads", "0");

        // retrieve refinery data from shared objects/database and convert to usable forms
        loadConversionTables();

        RefineryUtils.initRefinerySystemOptions();

        RefUserServiceUtils.initUser();
    }

    protected void publishUserDatabase() throws ServiceException,
        DataException
    {
        RefUserServiceUtils.publishUserDatabase();
    }

    /**
     * All three tables must already be in SharedObjects. The first missing table stops the load
     * with a DataException, and any tables before it have already been replaced. Each table that
     * is found is copied into its typed class and stored back under the same name.
     */
    protected void loadConversionTables() throws DataException
    {
        DataResultSet drset = null;

        drset = SharedObjects.getTable("UtilityConversions");
        if (drset == null) {
            String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null,"UtilityConversions");
            throw new DataException(msg);
        }
        DocumentConversions utilityConversionDefs = new DocumentConversions();
        utilityConversionDefs.copy(drset);
        SharedObjects.putTable("UtilityConversions", utilityConversionDefs);

        drset = SharedObjects.getTable("DocumentConversions");
        if (drset == null) {
            String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null,"DocumentConversions");
            throw new DataException(msg);
        }
        DocumentConversions conversionDefs = new DocumentConversions();
        conversionDefs.copy(drset);
        SharedObjects.putTable("DocumentConversions", conversionDefs);

        drset = SharedObjects.getTable("ConversionSteps");
        if (drset == null) {
            String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null, "ConversionSteps");
            throw new DataException(msg);
        }
        DocumentConversionsSteps stepsTable = new DocumentConversionsSteps();
        stepsTable.copy(drset);
        SharedObjects.putTable("ConversionSteps", stepsTable);
    }

    public void serviceStart(int numArgs, int pArgs) throws DataException,
            ServiceException
    {
        ReserveFileSystemThread reserveFSThread = new ReserveFileSystemThread();
        reserveFSThread.init();

        startProviders();

        IntervalData refineryStartTime = new IntervalData();
        refineryStartTime.init("Server Up Time");
        refineryStartTime.start();
        // The interval is started before it is stored, so m_serverStartTime receives a running
        // timer.
        m_serverStartTime = refineryStartTime;
    }

    /**
     * Returns a fixed string of comma-separated release fields and ignores arg.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 86450 $";
    }
}
