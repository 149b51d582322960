package lorladex;

import commonutils.cache.CUTimedSharedObjects;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceLoader;
import zendatra.resource.ResourceUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.DataLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Vector;
import norrano.RecordsProcessingUtils;

public class ErmHandler extends ServiceHandler 
{
	/**
     * An object for performing various service handler methods
     */
	protected AdapterCommonHandler m_adapterCommonHandler = null;
	
	/**
  	 * Creates the dynamic query and datasource files for the specified source, or for all sources if null
	 * @param ws 
	 * @param customSourceName 
	 * @param checkVersion 
	 * @throws ServiceException 
	 * @throws DataException 
 	 */
 	public static void createDynamicExternalQueriesAndDataSources(Workspace ws, String customSourceName, boolean checkVersion) throws ServiceException, DataException
	{
		// Tag strings
		String l_sourceNameTag = "<#SourceName#>";
		String l_tableNameTag = "<#TableName#>";
		String l_customInsertColumnsTag = "<#CustomInsertColumns#>";
		String l_customUpdateColumnsTag = "<#CustomUpdateColumns#>";
		String l_customQuestionMarksTag = "<#CustomQuestionMarks#>";
		String l_customParametersTag = "<#CustomParameters#>";
		String l_mapInsertColumnsTag = "<#MapInsertColumns#>";
		String l_mapUpdateColumnsTag = "<#MapUpdateColumns#>";
		String l_mapQuestionMarksTag = "<#MapQuestionMarks#>";
		String l_mapParametersTag = "<#MapParameters#>";

		// Reload external sources if the file changed since the last update
		if(CUTimedSharedObjects.checkChangedAfterLastUpdate("ExternalSourcesFileLastUpdatedToShared", "file", getExternalSourceFileFullPath()))
		{
			ErmFilters.loadExternalResultSets();
		}

		// Read in datasource and query text
		String compFile = ComponentLoader.getComponentDir("LorlaDex");
		String relativeDynamicQueryFilePath = "resources/erm_dynamic_query.htm";
		String relativeDynamicDataSourceFilePath = "resources/erm_dynamic_datasource.htm";
		String dynamicQueryFilePath = FileUtils.directorySlashes(compFile) + relativeDynamicQueryFilePath;
		String dynamicDataSourceFilePath = FileUtils.directorySlashes(compFile) + relativeDynamicDataSourceFilePath;
		String dynamicExternalQueries = readFile(dynamicQueryFilePath);
		String dynamicExternalDataSources = readFile(dynamicDataSourceFilePath);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String ermDataDir = dataDir + "externalretentionmanager/config";

		// Skip regeneration of files if the existing default files have the same version
		boolean createQueryFiles = true;
		boolean createDataSourceFiles = true;
		if(checkVersion)
		{
			// Read in existing default datasource and query text
			
			// Try query first
			try
			{
				String defaultSourceFileName = "/dynamic_Physical_query.htm";
				String defaultQueryFilePath = FileUtils.directorySlashes(ermDataDir + defaultSourceFileName);

				String defaultExternalQueries = readFile(defaultQueryFilePath);
				if(defaultExternalQueries != null && defaultExternalQueries.length() > 0 )
				{

					// Find version string indexes
					int beginOldVersionIndex = defaultExternalQueries.indexOf("(Version");
					if(beginOldVersionIndex >= 0)
					{
						int endOldVersionIndex = defaultExternalQueries.indexOf(")", beginOldVersionIndex);
						String oldVersion = defaultExternalQueries.substring(beginOldVersionIndex, endOldVersionIndex);
						
						int beginNewVersionIndex = dynamicExternalQueries.indexOf("(Version");
						if(beginNewVersionIndex >= 0)
						{
							int endNewVersionIndex = dynamicExternalQueries.indexOf(")", beginNewVersionIndex);
							String newVersion = dynamicExternalQueries.substring(beginNewVersionIndex, endNewVersionIndex);


							if(newVersion.equals(oldVersion))
							{
								// Versions match, skip file generation
								createQueryFiles = false;
							}
						}
					}

				}
			}
			catch(Exception e)
			{
				// Ignore
				// Assume that file needs creating
			}

			try
			{			
				// Now datasource
				String defaultSourceFileName = "/dynamic_Physical_datasource.htm";
				String defaultDataSourceFilePath = FileUtils.directorySlashes(ermDataDir + defaultSourceFileName);

				String defaultExternalDataSources = readFile(defaultDataSourceFilePath);
				if(defaultExternalDataSources != null && defaultExternalDataSources.length() > 0 )
				{

					// Find version string indexes
					int beginOldVersionIndex = defaultExternalDataSources.indexOf("(Version");
					if(beginOldVersionIndex >= 0)
					{
						int endOldVersionIndex = defaultExternalDataSources.indexOf(")", beginOldVersionIndex);
						String oldVersion = defaultExternalDataSources.substring(beginOldVersionIndex, endOldVersionIndex);
						
						int beginNewVersionIndex = dynamicExternalDataSources.indexOf("(Version");
						if(beginNewVersionIndex >= 0)
						{
							int endNewVersionIndex = dynamicExternalDataSources.indexOf(")", beginNewVersionIndex);
							String newVersion = dynamicExternalDataSources.substring(beginNewVersionIndex, endNewVersionIndex);


							if(newVersion.equals(oldVersion))
							{
								// Versions match, skip file generation
								createDataSourceFiles = false;
							}
						}
					}

				}
			}
			catch(Exception e)
			{
				// Ignore
				// Assume that file needs creating
			}
		}
		
		
		// Create vector of external source information
		Vector sourceList = new Vector();
		Vector sourceItems = new Vector();
		
		// Load Data Binder from external source file
		// Extract information
		DataBinder db;
		if(customSourceName == null)
		{			
			db = loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
			externalSourceRS.first();
			while (externalSourceRS.isRowPresent())
			{
				String isActive = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5]);
				String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
	
				
				// Check if the source is active, or if it is physical content manager
				if (isActive.equals("1") || sourceName.equals("Physical"))
				{
					
					// Get source attributes
					String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
					String hasMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
					String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);
					
					// Create entry for source in vector
					sourceItems = new Vector();
					sourceItems.add(sourceName);
					sourceItems.add(tableName);
					sourceItems.add(hasMapping);
					sourceItems.add(hasCustomFields);
					sourceList.add(sourceItems);
				}
					
				externalSourceRS.next();
			}
						
		}
		else
		{
			// Load Data Binder from external source file
			db = loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
	
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], customSourceName);
	
			if(sourceRow==null)
			{
				// Source is not among the external sources
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist",null,customSourceName));
			}
	
			// Get source attributes
			String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
			String hasMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
			String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);

			// Create entry for source in vector
			sourceItems = new Vector();
			sourceItems.add(customSourceName);
			sourceItems.add(tableName);
			sourceItems.add(hasMapping);
			sourceItems.add(hasCustomFields);
			sourceList.add(sourceItems);
		}
		
		
		// Generate columns
		int sourceListSize = sourceList.size();
		String commaSep = ", ";

		// Need to update translation map with custom columns from all sources, so create HashSet
		HashSet customColumnNames = new HashSet();

		// Init flag for physical content manager being installed
		boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", true);
		
		// Create combined metadata dataresultset to look up the RM fields of the map
		DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet combinedMapMetaDefinitionRS = new DataResultSet();
		combinedMapMetaDefinitionRS.copy(existingMetaDefinitionRS);
		combinedMapMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
		
		// Loop through each source, deal with custom and map fields
		for (int sourceIndex = 0; sourceIndex < sourceListSize; sourceIndex++)
		{
			// Get details from vector of external source details
			String sourceName = (String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(0);
			String tableName = (String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(1);

			// Get flags for determination if the source has fields mapping or custom fields
			boolean hasFieldMapping = ((String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(2)).equals("1");
			boolean hasCustomFields = ((String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(3)).equals("1");

			// Get external table name
			String customExternalTableName = "" + tableName;

			// Setup file path for query and datasource files
			String sourceQueryFileName = "/dynamic_" + sourceName + "_query.htm";
			String sourceQueryFilePath = FileUtils.directorySlashes(ermDataDir +  sourceQueryFileName );
			String sourceDataSourceFileName = "/dynamic_" + sourceName + "_datasource.htm";
			String sourceDataSourceFilePath = FileUtils.directorySlashes(ermDataDir +  sourceDataSourceFileName);

			// Process custom metadata fields
			StringBuffer customInsertColumns = new StringBuffer();
			StringBuffer customQuestionMarks = new StringBuffer();
			StringBuffer customUpdateColumns = new StringBuffer();
			StringBuffer customParameters = new StringBuffer();

			if(hasCustomFields)
			{
				// Get Custom definition result set
				String customMetaTableName = sourceName + "CustomMetaDefinition";

				// Physical uses the shared table, other sources the external data binder
				DataResultSet externalCustomMetaDefinitionRS;
				if(sourceName.equals("Physical"))
				{
					externalCustomMetaDefinitionRS = SharedObjects.getTable(customMetaTableName);
				}
				else
				{
					externalCustomMetaDefinitionRS = (DataResultSet) db.getResultSet(customMetaTableName);
				}
				
				// Step through each of the fields, determine the field name
				if(externalCustomMetaDefinitionRS != null)
				{
					externalCustomMetaDefinitionRS.first();
					while (externalCustomMetaDefinitionRS.isRowPresent())
					{
						// Get values
						String name = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dName");
						String type = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dType");
						String isDisplayOnly = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dIsDisplayOnly");
						
						if(isDisplayOnly == null  || !(isDisplayOnly.equals("1")  || isDisplayOnly.equalsIgnoreCase("true")))
						{
							// Add to custom column set for translation entries
							customColumnNames.add(name);
							
							// Only need to construct strings if regenerating query and datasource files
							if(createQueryFiles || createDataSourceFiles)
							{
								// Add columns to string buffers for insert, update, question mark and parameters
								customInsertColumns.append(commaSep);
								customQuestionMarks.append(commaSep);	
								customUpdateColumns.append(commaSep);
								customParameters.append("\n\t\t");
								
								customInsertColumns.append(name);
								customQuestionMarks.append('?');
								customUpdateColumns.append(name);
								customUpdateColumns.append(" = ?");
								customParameters.append(name);
								customParameters.append(" ");
								customParameters.append(type);
							}
						}
						
						externalCustomMetaDefinitionRS.next();			
					}					
				}	
			}
			
			// Process RM->external field mapping
			StringBuffer mapInsertColumns = new StringBuffer();
			StringBuffer mapQuestionMarks = new StringBuffer();
			StringBuffer mapUpdateColumns = new StringBuffer();
			StringBuffer mapParameters = new StringBuffer();

			if(hasFieldMapping)
			{
				// Get Mapped result set
				String mapTableName = sourceName + "Map";

				// Physical uses the shared table, other sources the external data binder
				DataResultSet externalMapRS;
				if(sourceName.equals("Physical"))
				{
					externalMapRS = SharedObjects.getTable(mapTableName);
				}
				else
				{
					externalMapRS = (DataResultSet) db.getResultSet(mapTableName);
				}
				
				// Step through each of the fields, determine the field name
				if(externalMapRS != null)
				{
					externalMapRS.first();
					while (externalMapRS.isRowPresent())
					{
						// Get RM mapped field
						String mappedRmField = ResultSetUtils.getValue(externalMapRS, "rmField");
						// remoteMappedField is name of external column
						String remoteMappedField = ResultSetUtils.getValue(externalMapRS, "externalField");
						
						// Find the equivalent row in the combined metadata resultset
						Vector metaDataRow = AdapterUtils.findRowFromDataResultSet(combinedMapMetaDefinitionRS, "dName", mappedRmField);
						
						if (metaDataRow != null)
						{
							// Get values
							String name = "x" + remoteMappedField;
							String type = ResultSetUtils.getValue(combinedMapMetaDefinitionRS, "dType");
							String isDisplayOnly = ResultSetUtils.getValue(combinedMapMetaDefinitionRS, "dIsDisplayOnly");

							if(isDisplayOnly == null  || !(isDisplayOnly.equals("1")  || isDisplayOnly.equalsIgnoreCase("true")))
							{

								// Add to mapped column set for translation entries
								customColumnNames.add(name);
	
								// Only need to construct strings if regenerating query and datasource files
								if(createQueryFiles || createDataSourceFiles)
								{
									// Add columns to string buffers for insert, update, question mark and parameters
									mapInsertColumns.append(commaSep);
									mapQuestionMarks.append(commaSep);	
									mapUpdateColumns.append(commaSep);
									mapParameters.append("\n\t\t");
									
									mapInsertColumns.append(name);
									mapQuestionMarks.append('?');
									mapUpdateColumns.append(name);
									mapUpdateColumns.append(" = ?");
									mapParameters.append(name);
									mapParameters.append(" ");
									mapParameters.append(type);
								}
							}
						}
						
						externalMapRS.next();
					}					
				}
			}

			
			// Now replace tags in strings and create files
			if(createQueryFiles)
			{
				// Replace tags in string and write file
 				String modifiedQuery = dynamicExternalQueries.replaceAll(l_sourceNameTag, sourceName);
				modifiedQuery = modifiedQuery.replaceAll(l_tableNameTag, customExternalTableName);
				modifiedQuery = modifiedQuery.replaceAll(l_customInsertColumnsTag, customInsertColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customUpdateColumnsTag, customUpdateColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customQuestionMarksTag, customQuestionMarks.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customParametersTag, customParameters.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapInsertColumnsTag, mapInsertColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapUpdateColumnsTag, mapUpdateColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapQuestionMarksTag, mapQuestionMarks.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapParametersTag, mapParameters.toString());
				writeFile(sourceQueryFilePath, modifiedQuery);
			}
				
			if(createDataSourceFiles)
			{
				// Replace tags in string and write file
				String modifiedDataSource = dynamicExternalDataSources.replaceAll(l_sourceNameTag, sourceName);
				modifiedDataSource = modifiedDataSource.replaceAll(l_tableNameTag, customExternalTableName);
				
				// Custom fields
				modifiedDataSource = modifiedDataSource.replaceAll(l_customInsertColumnsTag, customInsertColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customUpdateColumnsTag, customUpdateColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customQuestionMarksTag, customQuestionMarks.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customParametersTag, customParameters.toString());

				// Insert map columns, questions, parameters and updates
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapInsertColumnsTag, mapInsertColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapUpdateColumnsTag, mapUpdateColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapQuestionMarksTag, mapQuestionMarks.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapParametersTag, mapParameters.toString());
				
				writeFile(sourceDataSourceFilePath, modifiedDataSource);
			}

			// Now parse in new dynamic external datasource file
			ResourceContainer resourceContainer = new ResourceContainer();
			ResourceLoader.loadResourceFile(resourceContainer, sourceDataSourceFilePath);
			RecordsProcessingUtils.shareResourceContainerTables( resourceContainer );

			// Datasources
			DataLoader.mergeTables( sourceName + "_DataSources", "DataSources", "name" );

			// Column indexes
			String columnIndexTable = sourceName + "_ColumnsIndexed";
			DataLoader.mergeTables(columnIndexTable, "DataStoreDesignColumnsIndexed", null);
			DataResultSet colIndexRset = SharedObjects.getTable(columnIndexTable);
			DataResultSet irset = new DataResultSet();
			irset.copy( colIndexRset );
			irset.first();
			while ( irset.isRowPresent() )
			{
				String indexTableName = ResultSetUtils.getValue(	irset, "dTableName" );
				RecordsProcessingUtils.setCurrentValueForDataResultSet(irset, "dTableName", indexTableName );
				irset.next();
			}
			try
			{	
				RecordsProcessingUtils.indexColForTable(ws, null, irset );
			}
			catch ( DataException e )
			{
				// Indexing failures are only logged as warnings
				SystemUtils.warn(null, e.getMessage() );
			}
			

			// Physical is only set up here when the physical content manager is installed
			if(!sourceName.equals("Physical") || isPcmInstalled)
			{
				// Metadata column table
				AdapterUtils.validateExternalSourceName(sourceName);
				DataResultSet drset = SharedObjects.getTable("ExtItemsMetaDefinition");
				SharedObjects.putTable(sourceName + "ProfileMetaDefinition", drset);

				// Metadata sets
				if (sourceName.equals("Physical"))
				{
					DataLoader.mergeTables( sourceName + "_SNTCustomMetadataSets", "SNTMetadataSets", "name" );
					DataLoader.mergeTables( sourceName + "_ReportCustomMetadataSets", "BelteNia_ReportMetadataSets", "name" );
				}
				else
				{
					DataLoader.mergeTables( sourceName + "_SNTMetadataSets", "SNTMetadataSets", "name" );
					DataLoader.mergeTables( sourceName + "_ReportMetadataSets", "BelteNia_ReportMetadataSets", "name" );
				}

				//Report types
				DataLoader.mergeTables( sourceName + "_RPReportTypes", "RPReportTypes", "name" );
			}
		}

		// Call external column translation maps handler
		columnTranslationMap(ws, customColumnNames);
		
		// Call function to add in parent or child profiles
		loadDynamicExternalQueries(ws, sourceList);
		
		// Also call plugin filter for internal external profile manipulation
		PluginFilters.filter("profilesInitialize", ws, new DataBinder(), new ExecutionContextAdaptor());
		
	}

	/**
	 * Find the primary key for a provided metadata from the mapping file 
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public void computePrimaryKeyForExternal() throws DataException, ServiceException
	{
		// Get dID
		String dID = m_binder.getAllowMissing("dID");
		
		// Get sourcename
		String sourceName = m_binder.getAllowMissing("sourceName");
		
		// Primary key column from the source's map table, defaulting to dID
		String primaryKeyName = getPrimaryKeyMapping(sourceName);
		
		// Create name value pairs
		String name = m_currentAction.getParamAt(0);
		String value = m_currentAction.getParamAt(1);
		
		m_binder.putLocal(name, primaryKeyName);
		m_binder.putLocal(value, dID);
	}
	
	public void getExteranlInfo() throws DataException, ServiceException
	{	
		String primaryKeyName = m_currentAction.getParamAt(0);
		String primaryKeyValue = m_currentAction.getParamAt(1);
		String resultSetName = m_currentAction.getParamAt(2);
		String primaryKey = m_binder.get(primaryKeyName);
		String primaryValue = m_binder.get(primaryKeyValue);
		String sourceName = m_binder.getAllowMissing("sourceName");
		String tableName =  m_adapterCommonHandler.getTableName(sourceName);
		
		// Key column must be one of the table's own columns
		if (!isTableColumn(tableName, primaryKey))
		{
			throw new DataException("Column " + primaryKey + " does not exist in table " + tableName);
		}
		
		// Value is quoted and escaped as a string literal
		String quotedValue = (primaryValue == null) ? null : "'" + primaryValue.replace("'", "''") + "'";
		String query =  "Select * From " + tableName + " WHERE " + primaryKey + " = " + quotedValue;
		ResultSet rs = m_workspace.createResultSetSQL(query);
		DataResultSet drset = new DataResultSet();
		drset.copy(rs);
		m_binder.addResultSet(resultSetName, drset);
	}
	
	private boolean isTableColumn(String tableName, String columnName) throws DataException
	{
		if (columnName == null)
		{
			return false;
		}
		FieldInfo[] columns = m_workspace.getColumnList(tableName);
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				if (columns[i] != null && columnName.equalsIgnoreCase(columns[i].m_name))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	protected String getPrimaryKeyMapping(String sourceName) throws DataException
	{
		String primaryKeyName = "dID";

		DataResultSet drset = SharedObjects.getTable(sourceName + "Map");
		if ( drset != null && drset.getNumRows() > 0)
		{
			String[] keys = { "rmField", "externalField" };
			FieldInfo[] fi = ResultSetUtils.createInfoList( drset, keys, true );
			Vector v = drset.findRow( fi[0].m_index, "dID" );
			if(v!=null)
			{
				primaryKeyName = (String)v.get(fi[1].m_index);
			}
		}
		return primaryKeyName;
	}
	
	public static void addLogFileForLogID(String logID, String logDirName) throws DataException, ServiceException
	{
		// log dir
		String dir = SharedObjects.getEnvironmentValue("WeblayoutDir")+"groups/secure/logs/";
		FileUtils.checkOrCreateSubDirectory(dir, "externalsource/"+logDirName+"/" );
		dir += "externalsource/"+logDirName+"/";
		File file = new File(dir+"index.htm");
		
		if(!file.exists())
		{
			try
			{
				Writer dataOut = FileUtils.openDataWriter(dir, "index.htm", FileUtils.m_javaSystemEncoding);
				String linkHeader = generateLogFileForNoLogs(logID);	
				dataOut.write(linkHeader);
				dataOut.close();
			}catch(IOException e)
			{
				SystemUtils.info( LocaleResources.getString("csErmCannotCreateLogFile",null,logID) );
			}
		}
	}
	
	public static String generateLogFileForNoLogs(String logID)
	{
		String logFileHeaderAndBody =  "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
						"<html><head><title>"+LocaleResources.getString("csLogHeaderDesc", null, logID)+"</title>\n" +
						"</head><body>\n" +
						"<table width = 100%><tr><td><h3 align=center><strong>\n"+
						LocaleResources.getString("csLogHeaderDesc", null, logID)+
		                "</strong></h3>\n" +
		                "<tr><td>" +
		                LocaleResources.getString("wwURMNoLogFileForSource", null, logID)+
		                "</table></body></html>";
		return logFileHeaderAndBody;
	}
	
	public DataResultSet getCurLogFilesInfo(String dir) throws DataException, ServiceException
	{	
		String[] columns = {"fileName", "date"};
		DataResultSet drset = new DataResultSet(columns);
		String fileName = "index.hda";
		File file = new File(dir+fileName);
		if(file.exists())
		{
			DataBinder db = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet rs = db.getResultSet("LogFiles");
			drset.copy(rs);
		}
		return drset;
	}

}
