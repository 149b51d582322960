/*
 * Records a snapshot of server configuration into backup archives, driven by plugin filter events
 * whose name arrives as the context's cached filterParameter. On beforeArchiveExport it reads the
 * archive's settings, and if ssArchiveType is backup, or SSAlwaysRecordServerConfig is on, it
 * caches an empty DataBinder as ServerConfigurationBinder. The record events then add result sets
 * to that shared binder and list each one in its ConfigResultSets table. On afterArchiveExport it
 * fires ssRecordServerConfig and writes the binder as SSConfigInfo.hda into the archive's backup
 * directory. Without the cached binder, every event other than beforeArchiveExport does nothing.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.UserStorage;
import zendatra.server.archive.ArchiveUtils;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Filters that operate on backup archiving.
 */
public class SSBackupFilters implements FilterImplementor
{
	/**
	 * Returns 0 for every event, whether it was handled, ignored or failed; most read and record
	 * failures are logged as warnings instead of being thrown, so they do not stop the export.
	 */
	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext context)
	throws DataException, ServiceException
	{
		// Without a context there is no cached filter parameter or configuration binder to work
		// with, so the call is ignored.
		if (context == null)
		{
			System.out.println("JalviVex: Plugin filter called without a context.");
			return 0;
		}
		
		Object filterParameterObj = context.getCachedObject("filterParameter");
		if (filterParameterObj == null || !(filterParameterObj instanceof String))
		{
			System.out.println("JalviVex: Plugin filter called without filter parameter.");
			return 0;
		}

		// Becomes true only when the archive's recorded type is exactly backup; the
		// SSAlwaysRecordServerConfig environment flag can also turn recording on without it.
		boolean saveServerConfigBinder = false;
		
		String filterParameter = (String)filterParameterObj;
		if (filterParameter.equals("beforeArchiveExport"))
		{
			//
			//	Determine if preparing to export a backup archive. Backup archives have
			//	server configuration data recorded in them.
			//
			String archiveType = null;
			if (binder != null)
			{
				String collectionName = binder.getLocal("IDC_Name");
				String archiveName = binder.getLocal("aArchiveName");

				try
				{
					// Stored under ssCollectionName so that saveBackupServerConfigBinder can later
					// find the collection in this same binder.
					if (collectionName != null)
					{
						// Make collection name available to other filters in case collection
						// data is required.
						binder.putLocal("ssCollectionName",
							collectionName);
					}
					
					// Any failure while reading the archive's settings is logged and leaves
					// archiveType null, so recording then happens only if the environment flag
					// forces it.
					DataBinder archiveData = ArchiveUtils.readArchiveFileForCollection(
						collectionName, archiveName, true);
					if (archiveData != null)
						archiveType = archiveData.getLocal("ssArchiveType");
				}
				catch (Exception e)
				{
					SystemUtils.warning(e, LocaleUtils.encodeMessage("csSSFailedToReadArchiveData",
							null, collectionName, archiveName));
				}

				if (archiveType != null && archiveType.equals("backup"))
					saveServerConfigBinder = true;
			}

			//
			// IF we determine that we should set the server configuration binder, then
			// execute the default method.
			//
			if (saveServerConfigBinder || SharedObjects.getEnvValueAsBoolean("SSAlwaysRecordServerConfig", false))
			{
				// A fresh binder is created per export; its presence in the context is what
				// enables every later record event and the save on afterArchiveExport.
				if (context != null)
					context.setCachedObject("ServerConfigurationBinder", new DataBinder());
			}
		}
		else if (filterParameter.equals("afterArchiveExport"))
		{
			// ssRecordServerConfig runs before the save, so anything it adds to the cached binder
			// ends up in the file; an error in either step is logged with the event name.
			DataBinder serverConfigBinder = (DataBinder)context.getCachedObject("ServerConfigurationBinder");
			if (serverConfigBinder != null)
			{
				try
				{
					PluginFilters.filter("ssRecordServerConfig", workspace, binder, context);
					saveBackupServerConfigBinder(serverConfigBinder, binder);
				}
				catch (Exception e)
				{
					SystemUtils.warning(e, LocaleUtils.encodeMessage("csSSConfigRecordException", null, filterParameter));
				}
			}
		}
		else
		{
			try
			{
				DataBinder serverConfigBinder = (DataBinder)context.getCachedObject("ServerConfigurationBinder");
				if (serverConfigBinder != null)
				{
					// The first six events each run one named workspace query and store its rows
					// under that query name; for example, recordRolesConfig stores a table named
					// Qroles.
					if (filterParameter.equals("recordMetadataConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "DocMetaDefinition");
					else if (filterParameter.equals("recordOptionListsConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "OptionsList");
					else if (filterParameter.equals("recordDocTypesConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "QdocTypes");
					else if (filterParameter.equals("recordRolesConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "Qroles");
					else if (filterParameter.equals("recordSecurityGroupsConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "QsecurityGroups");
					else if (filterParameter.equals("recordContentFormatsConfig"))
						recordConfigInfoViaQuery(serverConfigBinder, workspace, "DocFormats");
					else if (filterParameter.equals("recordServerConfig"))
						recordServerConfig(serverConfigBinder, workspace, context);
					else if (filterParameter.equals("recordComponentConfig"))
						recordComponentConfig(serverConfigBinder, workspace);
					else if (filterParameter.equals("recordProvidersConfig"))
						recordProvidersConfig(serverConfigBinder, workspace);
					else if (filterParameter.equals("recordSiteDomainMappings") && context instanceof Service)
					{
						// Domain mappings are recorded only when the context is a Service, because
						// SSUrlMap.getSiteDomains is handed that Service; the export binder
						// supplies ssArchiveSiteId.
						recordSiteDomainMappings( (Service) context, serverConfigBinder, binder);
					}
				}
			}
			catch (Exception e)
			{
				SystemUtils.warning(e, LocaleUtils.encodeMessage("csSSConfigRecordException", null, filterParameter));
			}
		}
		
		return 0;
	}

	/**
	 * Save the passed ServerConfigurationBinder to the binder's collection's
	 * location as the SSConfigInfo.hda file.
	 */
	void saveBackupServerConfigBinder(DataBinder serverConfigBinder, DataBinder binder)
	{
		// Nothing is saved unless ssCollectionName and aArchiveName are both non-empty and
		// checkFile reports the collection's location as present (a negative result skips it).
		try
		{
			String collectionName = binder.getLocal("ssCollectionName");
			if (collectionName != null && collectionName.length() > 0)
			{
				String collectionLocation = FileUtils.directorySlashes(ArchiveUtils.getCollection(collectionName).m_location);

				// IF a location exists for this collection, then store the config binder
				// in the backup archive subdirectory of this location.
				if (FileUtils.checkFile(collectionLocation, false, false) >= 0)
				{
					String archiveName = binder.getLocal("aArchiveName");
					if (archiveName != null && archiveName.length() > 0)
					{
						// The target directory is derived by getSafeBackupArchiveDir from the
						// collection location and the archive name.
						ResourceUtils.serializeDataBinder(SSBackupServiceHandler.getSafeBackupArchiveDir(collectionLocation, archiveName),
							"SSConfigInfo.hda", serverConfigBinder, true, false);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, so a failed save never fails the export.
			SystemUtils.warning(e, LocaleUtils.encodeMessage("csSSBackupConfigSave", e.getMessage()));
		}
	}

	//=============== Configuration value storage/retrieval ===============

	public void recordConfigInfoViaQuery(DataBinder binder, Workspace workspace, String query)
	throws DataException
	{
		// The query rows are copied into a DataResultSet, which is stored in the binder under the
		// query name itself.
		ResultSet rs = workspace.createResultSet(query, null);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		
		addConfigResultSet(binder, query, drs);
	}

	/**
	 * Adds up to three tables: ConfigCfg from config.cfg without comment keys or keys listed in
	 * SSConfigExceptionList, GeneralConfig with product details and selected environment values,
	 * and ServerEnvironment with the Java system properties named in SSServerEnvironmentAllowList.
	 */
	public void recordServerConfig(DataBinder binder, Workspace workspace, ExecutionContext cxt) throws ServiceException
	{
		String value = "";
		
		//	Record the Contenter configuration file (config.cfg).
		Properties cfg = new Properties();
		Properties cfgRaw = new Properties();
		
		// ConfigDir is joined directly to the file name, so it has to end in a path separator.
		String configFile = SharedObjects.getEnvironmentValue("ConfigDir");
		configFile += "config.cfg";
		SystemPropertiesEditor.readFile(cfgRaw, new Vector(), new Vector(), configFile, null);
		DataResultSet exceptions = SharedObjects.getTable("SSConfigExceptionList");
		Enumeration cfgKeys = cfgRaw.keys();
		while(cfgKeys.hasMoreElements())
		{
			String key = (String)cfgKeys.nextElement();
			// Ignore comments
			if (key.startsWith("#"))
				continue;
			
			// Keys found in column 0 of SSConfigExceptionList are left out of the recorded copy.
			if(exceptions.findRow(0,key) != null)
			{
				continue;
			}
			
			setPropertyValue(cfg, key, (String)cfgRaw.get(key));
		}
		addConfigResultSet(binder, "ConfigCfg", SSCommon.makePropertiesResultSet(cfg, true));
		
		//	Record other useful info about the server configuration.
		Properties prop = new Properties();

		value = SystemUtils.getProductVersion();
		setPropertyValue(prop, "ProductVersion", value);
		value = SystemUtils.getProductVersionInfo();
		setPropertyValue(prop, "ProductVersionInfo", value);
		value = SystemUtils.getProductCopyright();
		value = LocaleResources.getString(value,cxt);
		setPropertyValue(prop, "ProductCopyright", value);
		value = SystemUtils.getProductThirdParty();
		value = LocaleResources.getString(value,cxt);
		setPropertyValue(prop, "ProductThirdParty", value);
		
		// Here value holds a key name, used both as the property key and for the environment
		// lookup; unset entries are dropped by setPropertyValue.
		value = "LicenseSerialNumber";
		setPropertyValue(prop, value, SharedObjects.getEnvironmentValue(value));
	
		value = "LicenseFeatureCode";
		setPropertyValue(prop, value, SharedObjects.getEnvironmentValue(value));
	
		value = "LicenseSignature";
		setPropertyValue(prop, value, SharedObjects.getEnvironmentValue(value));
	
		value = "MaxResults";
		setPropertyValue(prop, value, SharedObjects.getEnvironmentValue(value));
	
		value = "MemoFieldSize";
		setPropertyValue(prop, value, SharedObjects.getEnvironmentValue(value));
		
		//	Add in some of the other various information to the binder.
		addConfigResultSet(binder, "GeneralConfig", SSCommon.makePropertiesResultSet(prop, true));
		
		// Only this step is guarded, so a failure here loses just ServerEnvironment; ConfigCfg and
		// GeneralConfig have already been added.
		try
		{
			//Add System properties
			Properties systemProperties = new Properties();
			DataResultSet propertiesToExport = SharedObjects.getTable(
				"SSServerEnvironmentAllowList");
			if(propertiesToExport!= null)
			{
				for(propertiesToExport.first();propertiesToExport.isRowPresent();propertiesToExport.next())
				{
					String sysPropName = ResultSetUtils.getValue(propertiesToExport,"name");
					if( (sysPropName != null) && (sysPropName.length() > 0 ))
					{
						// System properties with no value in this JVM are skipped by
						// setPropertyValue.
						setPropertyValue(systemProperties, sysPropName, System.getProperty(sysPropName));
					}
				}
			}
			addConfigResultSet(binder, "ServerEnvironment", SSCommon.makePropertiesResultSet(systemProperties, true));
		}
		catch(Exception e)
		{
			// If there's an error, don't abort the effort to complete the archive.
			SystemUtils.warning(e, "!csSSCouldNotRecordEnvironment");
		}
	}

	/**
	 * Null keys and values are skipped because Properties rejects them; an empty string is still
	 * stored.
	 */
	public static void setPropertyValue(Properties prop, String key, String value)
	{
		if (prop != null && key != null && value != null)
		{
			prop.setProperty(key, value);
		}
	}

	/**
	 * Add component configuration to the binder by finding the appropriate component
	 * resources and getting the component versions.
	 */
	public void recordComponentConfig(DataBinder binder, Workspace workspace) throws ServiceException, DataException
	{
		//	Get Components from the first component resource file that can be read.
		String appDataDir = DirectoryLocator.getAppDataDirectory() + "components/";
		// The files are tried in order, stopping at the first that loads and holds the named
		// table; for example, if edit_components.hda cannot be read, the Components table of
		// idc_components.hda is used.
		String compResourceFiles[][] = {{"edit_components.hda", "EditComponents"}, {"idc_components.hda", "Components"}, {"idccs_components.hda", "Components"}};
		DataResultSet compSet = null;
		for (int i = 0; i < compResourceFiles.length && compSet == null; ++i)
		{
			String compFileName = compResourceFiles[i][0];
			String compSetName = compResourceFiles[i][1];
			DataBinder compBinder = new DataBinder();
			if (ResourceUtils.serializeDataBinder(appDataDir, compFileName, compBinder, false, false))
			{
				compSet = (DataResultSet)compBinder.getResultSet(compSetName);
			}
		}
		
		// When no component list can be read, nothing is recorded and ConfigResultSets gets no
		// entry.
		if (compSet == null)
			return;
		
		//	Add version field to the component resultset. Copy result set to manipulate it independently.
		DataResultSet drs = new DataResultSet();
		drs.copy(compSet);
		DataResultSet verSet = new DataResultSet(new String[]{"version"});
		// The copy gains an empty version column, which the loop below fills row by row.
		drs.mergeFields(verSet);
		int versionIndex = ResultSetUtils.getIndexMustExist(drs, "version");

		//	Get version information from the actual components.
		String binderDir = SharedObjects.getEnvironmentValue("ZendatraDir");
		String componentLocation, componentVersion, componentName;
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			componentVersion = null;		
			componentLocation = ResultSetUtils.getValue(drs, "location");
			componentName = ResultSetUtils.getValue(drs, "name");

			// Each location is taken as relative to ZendatraDir; the component's own hda file is
			// read, and its version value, if any, fills that row, otherwise the column stays
			// empty.
			String fullComponentLocation = binderDir + componentLocation;
			DataBinder componentBinder = new DataBinder();
			if (ResourceUtils.serializeDataBinder(FileUtils.getDirectory(fullComponentLocation),
				FileUtils.getName(fullComponentLocation), componentBinder, false, false))
			{
				componentVersion = componentBinder.getLocal("version");
				if (componentVersion != null)
					drs.setCurrentValue(versionIndex, componentVersion);
			}
		}

		addConfigResultSet(binder, "ComponentConfiguration", drs);
	}

	public void recordProvidersConfig(DataBinder binder, Workspace workspace) throws ServiceException, DataException
	{
		DataBinder svcDataBinder;

		svcDataBinder = new DataBinder();
		
		svcDataBinder.putLocal("IdcService", "GET_ALL_PROVIDERS");
		// Runs GET_ALL_PROVIDERS as the sysadmin user; the Providers table is recorded only when
		// the command succeeded and returned it.
		SSCommon.executeService(svcDataBinder, workspace, UserStorage.getUserData("sysadmin"));
		
		if (SSCommon.commandSucceeded(svcDataBinder))
		{
			ResultSet rs = svcDataBinder.getResultSet("Providers");
			if (rs != null)
				addConfigResultSet(binder, "Providers", rs);
		}
	} // recordProvidersConfig()
	
	
	
	/**
	 * binder is the configuration binder being filled, and archiverConfig is the export binder
	 * that carries ssArchiveSiteId; without a site id nothing is recorded.
	 */
	protected void recordSiteDomainMappings( Service service, DataBinder binder, DataBinder archiverConfig ) throws ServiceException
	{
		if( binder == null || archiverConfig == null)
			return;
		
		String siteId = archiverConfig.getLocal( "ssArchiveSiteId");
		if( siteId == null || siteId.length() == 0)
			return;
		
		try
		{
			DataBinder domainsBinder = new DataBinder();
			SSUrlMap.getSiteDomains( service, domainsBinder, siteId);
			
			// An empty domain list is not recorded, so it adds no ConfigResultSets entry.
			ResultSet rs = domainsBinder.getResultSet( "ssSiteDomains");
			
			//Add the domain names 
			if( rs != null && ! rs.isEmpty() && rs.first())
			{
				addConfigResultSet( binder, "ssSiteDomains", rs);
			}
		}
		catch( ServiceException se)
		{
			// A failed lookup is only logged, so the rest of the backup continues.
			SystemUtils.warning( se, LocaleUtils.encodeMessage( "csSSFailedToRecordDomainMap", null ));
		}
	}
	
	//=============== Archiver configuration tracking ===============

	public void addConfigResultSet(DataBinder binder, String name, ResultSet rs)
	{
		// Every recorded table is also named in ConfigResultSets, which serves as the index of
		// what the saved binder holds; adding the same name twice produces two index rows.
		if (binder != null && name != null && rs != null)
		{
			binder.addResultSet(name, rs);
			addEntryToConfigResultSet(binder, name);
		}
	}

	public void addEntryToConfigResultSet(DataBinder binder, String name)
	{
		if (binder != null && name != null)
		{
			// The index is created on first use with a single ResultSetName column, and each call
			// appends one row; after recordServerConfig, for example, it lists ConfigCfg,
			// GeneralConfig and ServerEnvironment.
			DataResultSet drs = (DataResultSet)binder.getResultSet("ConfigResultSets");
			if (drs == null)
			{
				drs = new DataResultSet(new String[]{"ResultSetName"});
				binder.addResultSet("ConfigResultSets", drs);
			}
			Vector row = drs.createEmptyRow();
			row.setElementAt(name, 0);
			drs.addRow(row);		
		}
	}
}
