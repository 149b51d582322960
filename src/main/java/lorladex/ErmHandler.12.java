package lorladex;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import commonutils.util.CUCommonUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import oracle.urm.simpledatabase.SimpleDatabaseException;
import norrano.RecordsProcessingUtils;

public class ErmHandler extends ServiceHandler
{

	protected static boolean m_isSearchRunning = false;
	protected static boolean m_isRerunSearch = false;

	/**
	 * Used to get the Physical federated search results from the ExtItems and ExtItemsRM tables and
	 * saves them in zipped blocks together with the search tracking data.
	 */
	public void getPhysicalFedSearchResults() throws DataException, ServiceException, IOException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String queryText = m_binder.getLocal("QueryText");

		// create binder
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet result = m_workspace.createResultSet("QfederatedSearch", db);
		String searchTaskName = result.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);

		// get the search results
		String sql = "SELECT ExtItems.*, ExtItemsRM.* FROM ExtItems INNER JOIN ExtItemsRM on ExtItems.dID=ExtItemsRM.dID";
		if (queryText != null && queryText.length() > 0)
		{
			sql = sql + " WHERE " + queryText;
		}
		ResultSet rset = m_workspace.createResultSetSQL(sql);
		rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

		// copy the resultset to StreamResultSet object
		StreamResultSetWriter srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();

		// make and set binder properties in writer
		DataBinder propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);

		// write the resultset
		srsWriter.writeRSHeader("SearchResults", rset);
		srsWriter.writeRSRows(rset);
		srsWriter.writeRSEnd();
		String srsFilepath = srsWriter.getFilepath();
		int srsNumItems = srsWriter.getNumRows();
		srsWriter.close();

		// read stream to it's own resultset object
		StreamResultSet streamRS = new StreamResultSet();
		streamRS.initStandAlone(srsFilepath, "SearchResults", propsDB);

		int i = 0;
		int chunkSize = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 1000);
		int searchItemCountInt = 0;
		boolean createZip = false;
		boolean firstBlock = true;
		boolean hasMoreItems = true;

		DataResultSet drset = new DataResultSet();
		drset.copyFieldInfo(streamRS);

		// copy smaller resultsets to memory
		streamRS.first();
		while (streamRS.isRowPresent())
		{
			Vector row = streamRS.getCurrentRowValues();
			drset.addRow(row);
			i++;

			// determine if the chunkSize had been met
			int remainder = i % chunkSize;

			// check if this is the end of resultset
			// if it is, determine how many items are left in resultset
			if (i == srsNumItems)
			{
				searchItemCountInt = remainder;
				createZip = true;
				hasMoreItems = false;
			}

			// check if chunkSize had been met
			if (remainder == 0)
			{
				searchItemCountInt = chunkSize;
				createZip = true;
			}

			// write out the data file
			if (createZip)
			{
				// inform system to remove duplicate fields from result set
				RecordsProcessingUtils.removeDuplicateFieldsFromDataResultSet(drset);

				// make and write the xml metadata
				String zipFilePath = generatePhysicalFedSearchResultsFile(drset, null);
				String searchItemCount = Integer.toString(searchItemCountInt);

				saveSearchTrackingData("Physical", searchTaskID, searchItemCount, "0", firstBlock, hasMoreItems, zipFilePath);
				firstBlock = false;
				
				createZip = false;
				searchItemCountInt = 0;

				// reset resultset object
				drset = new DataResultSet();
				drset.copyFieldInfo(streamRS);
			}
			streamRS.next();
		}
	}

	protected String generatePhysicalFedSearchResultsFile(DataResultSet searchResults, String zipFilePath) throws ServiceException, IOException
	{
		// remove nonessential fields
		DataResultSet excludeList = SharedObjects.getTable("ExternalExcludeMetaDataFields");
		String[] list = new String[excludeList.getNumRows()];
		int i = 0;
		excludeList.first();
		while (excludeList.isRowPresent())
		{
			list[i++] = excludeList.getStringValueByName("dName");
			excludeList.next();
		}
		searchResults.removeFields(list);

		// construct array of field names remaining in the result set
		int numFields = searchResults.getNumFields();
		String[] fieldNames = new String[numFields];
		for (int j = 0; j < numFields; j++)
		{
			fieldNames[j] = searchResults.getFieldName(j);
		}

		// construct xml metadata
		StringBuffer xmlMetadata = new StringBuffer();
		xmlMetadata.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<metadata>\n");
		searchResults.first();
		while (searchResults.isRowPresent())
		{
			// crawl through the rows
			xmlMetadata.append("\t<item>\n");
			for (int k = 0; k < numFields; k++)
			{
				String value = searchResults.getStringValueByName(fieldNames[k]);

				xmlMetadata.append("\t\t<" + fieldNames[k] + ">" + value + "</" + fieldNames[k] + ">\n");

				// add objectIcon property to xml
				if (fieldNames[k].equals("dExtObjectType"))
				{
					xmlMetadata.append("\t\t<objectIcon>storage_" + value.toLowerCase() + "_sm_closed.gif</objectIcon>\n");
				}
			}
			xmlMetadata.append("\t</item>\n");
			searchResults.next();
		}
		xmlMetadata.append("</metadata>");
		String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		m_binder.addTempFile(tempFilePath);
		File tempFile = new File(tempFilePath);
		Writer writer = FileUtils.openDataWriter(tempFile);
		writer.write(xmlMetadata.toString());
		writer.close();

		// create the archive
		zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		File zipFile = new File(zipFilePath);
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		RecordsProcessingUtils.rmaAddFileToArchive("", "metadata.xml", tempFile, zos);
		zos.close();
		fos.close();
		return zipFilePath;
	}

	/**
	 * Runs the incomplete federated search tasks for the internal and Physical sources. <br>
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void runScheduledSearches() throws ServiceException, DataException
	{
		if (m_isSearchRunning)
		{
			m_isRerunSearch = true;
			return;
		}

		try
		{
			m_isSearchRunning = true;

			do
			{
				m_isRerunSearch = false;

				// retrieve all the items which match the internal criteria
				DataBinder db = new DataBinder();
				db.putLocal("dSource", "CS");
				db.putLocal("isSearchComplete", "0");

				ResultSet rset = m_workspace.createResultSet("QfederatedSearchSourceBySourceAndComplete", db);
				DataResultSet drset = new DataResultSet();
				drset.copy(rset);
				drset.first();

				while (drset.isRowPresent())
				{
					String dSearchTaskID = drset.getStringValueByName("dSearchTaskID");
					String dDocAuthor = drset.getStringValueByName("dDocAuthor");
					try
					{
						// retrieve all the items for this search task
						m_binder.putLocal("dSearchTaskID", dSearchTaskID);
						RecordsProcessingUtils.executeService(m_workspace, "GET_INTERNAL_SEARCH_RESULTS", m_binder, dDocAuthor);
					}
					catch (Exception e)
					{
						String msg = "Federated search " + dSearchTaskID + " failed on internal source: ";
						SystemUtils.err(e, msg);
					}
					drset.next();
				}

				// retrieve all the items which match the physical criteria
				db = new DataBinder();
				db.putLocal("dSource", "Physical");
				db.putLocal("isSearchComplete", "0");

				rset = m_workspace.createResultSet("QfederatedSearchSourceBySourceAndComplete", db);
				drset = new DataResultSet();
				drset.copy(rset);
				drset.first();

				while (drset.isRowPresent())
				{
					String dSearchTaskID = drset.getStringValueByName("dSearchTaskID");
					String dDocAuthor = drset.getStringValueByName("dDocAuthor");
					try
					{
						// retrieve all the items for this search task
						m_binder.putLocal("dSearchTaskID", dSearchTaskID);
						RecordsProcessingUtils.executeService(m_workspace, "GET_PHYSICAL_SEARCH_RESULTS", m_binder, dDocAuthor);
					}
					catch (Exception e)
					{
						String msg = "Federated search " + dSearchTaskID + " failed on Physical source: ";
						SystemUtils.err(e, msg);
					}
					drset.next();
				}
			} while (m_isRerunSearch);
		}
		finally
		{
			m_isSearchRunning = false;
		}
	}

    public void validateFederatedSearchNotEmpty() throws ServiceException, DataException
	{
		String criteriaName = m_currentAction.getParamAt(0);
		String fullTextName = m_currentAction.getParamAt(1);
		String criteria = m_binder.getLocal(criteriaName);
		String fullText = m_binder.getLocal(fullTextName);
		
		if (criteria != null && fullText != null)
		{
			if (criteria.length() == 0 && fullText.length() == 0)
				throw(new ServiceException(LocaleResources.getString("csErmSearchTextIsEmpty", m_service)));
		}
		else
			throw(new ServiceException(LocaleResources.getString("csErmSearchTextNotFound", m_service)));
	}
    
    /**
     * Do the validation of the Rma Fields for the selected range of sources
     * 1. First collect the mapped Rma Fields of each external source from its "Map" table
     * 2. If any one of the searched fields is not mapped for one of the sources, a ServiceException is thrown
     * @throws ServiceException 
     * @throws DataException 
     */
    public void validateMapFieldsForSources() throws ServiceException, DataException
    {
        String sourceListName = m_currentAction.getParamAt(0); // This is the field name, whose value will give list of sources...something like sourceList=CS,Physical
        String resultSetName = m_currentAction.getParamAt(1); // This is the field name ,whose value will give list of RMA fields
        
        DataResultSet searchRS = (DataResultSet)m_binder.getResultSet(resultSetName);
        String errMsg = "";
        
        if (searchRS == null || searchRS.isEmpty())
        	return;

        String sourceList = m_binder.getLocal(sourceListName);
        if (sourceList == null || sourceList.length() <= 0)
        	return;
        
        Vector dSourceVec = StringUtils.parseArrayEx(sourceList, ',', '^', true);
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);
		HashMap mappedFieldsMap = new HashMap();
		
		for (int i = 0; i < dSourceVec.size(); i++)
		{
			String sourceName = (String)dSourceVec.elementAt(i);
			if (sourceName.equalsIgnoreCase("CS") || sourceName.equalsIgnoreCase("Physical"))
				continue;
			
			externalSourceRS.findRow(fi.m_index, sourceName);
			String searchEngines = externalSourceRS.getStringValueByName("federatedSearchEngines");
			String sesMapping = externalSourceRS.getStringValueByName("sesMapping");
			String[][] map = ErmSESHandler.convertMappingStringToArray(sesMapping);
			String sesOnly = externalSourceRS.getStringValueByName("sesOnly");

			DataResultSet drset = SharedObjects.getTable(sourceName + "Map");
			if (drset == null || drset.isEmpty())
				continue;
			
			String mappedFields = "";
			drset.first();
			while (drset.isRowPresent())
			{
				String fieldName = ResultSetUtils.getValue(drset, "rmField");
				boolean isMapped = true;
				if (searchEngines != null && searchEngines.length() > 0)
				{
					int engineValue = Integer.parseInt(searchEngines);
					if ((engineValue & 2) != 0)
					{
						String mappedName = ResultSetUtils.getValue(drset, "externalField");
						int colIndex = StringUtils.convertToBool(sesOnly, false) ? 0 : 2;
						isMapped = false;
						for (int j = 0; j < map.length; j++)
						{
							if (map[j][colIndex].equals(mappedName))
							{
								isMapped = true;
								break;
							}
						}
					}
				}
				if (isMapped)
					mappedFields += "," + fieldName + ",";
				drset.next();
			}
			mappedFieldsMap.put(sourceName, mappedFields);
		}		
        
        searchRS.first();
        
        while (searchRS.isRowPresent())
        {
        	String fieldName = ResultSetUtils.getValue(searchRS, "field");
        	
        	if (fieldName.equals("FullTextValue"))	// Handling This Case In GET_CLIENT_SEARCH_RESULTS Service
        	{
        		searchRS.next();
        		continue;
        	}
        	if (fieldName.equals("dDocName") ||	  // Don't need to verify below fields
       			fieldName.equals("dLongName"))
        	{
        		searchRS.next();
        		continue;
        	}
        	if (!isFieldMappped(fieldName, dSourceVec, mappedFieldsMap))
        	{
        		DataResultSet drset = SharedObjects.getTable("ExtItemsMetaDefinition");
        		int index = ResultSetUtils.getIndexMustExist(drset, "dName");
        		Vector row = drset.findRow(index, fieldName);
        		if (row == null)
        		{
        			drset = SharedObjects.getTable("ExtItemsRMMetaDefinition");
        			index = ResultSetUtils.getIndexMustExist(drset, "dName");
        			row = drset.findRow(index, fieldName);
        		}
        		String caption = "";
        		if (row != null)
        	        caption = ResultSetUtils.getValue(drset, "dCaption");
        		errMsg = LocaleUtils.encodeMessage("csFieldIsNotMappedForSource", null, LocaleResources.getString(caption, m_service), (String)mappedFieldsMap.get("unMappedForSource"));
        		throw(new ServiceException(errMsg));
        	}
        	searchRS.next();
        }
	}

    protected boolean isFieldMappped(String fieldName, Vector sourceList, HashMap mappedFields)
	{
		for (int i = 0; i < sourceList.size(); i++)
		{
			String sourceName = (String)sourceList.elementAt(i);
			if (sourceName.equalsIgnoreCase("CS") || sourceName.equalsIgnoreCase("Physical"))
				continue;
			String mappedFieldsStr = (String)mappedFields.get(sourceName);
			// a source without a map table has no mapped fields
			if (mappedFieldsStr == null || mappedFieldsStr.indexOf("," + fieldName + ",") < 0)
			{
				mappedFields.put("unMappedForSource", sourceName);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the agentCapabilities bit value for the given capability name, or 0 if it is unknown.
	 * 
	 * @param capability the capability name.
	 * @return the capability bit value.
	 */
	protected int getCapabilityValue(String capability)
	{
		if (capability.equalsIgnoreCase("m_agentPreserveRecords"))
			return 1;
		if (capability.equalsIgnoreCase("m_agentPreserveHolds"))
			return 2;
		if (capability.equalsIgnoreCase("m_agentPreserveHolds"))
			return 2;
		if (capability.equalsIgnoreCase("m_agentDoFederatedSearches"))
			return 8;
		if (capability.equalsIgnoreCase("m_agentDoFulltextSearches"))
			return 16;

		return 0;
	}

    public void getSourcesNameWithCapabilities() throws DataException, ServiceException 
	{
		Vector capVec = m_currentAction.getParams();
		
		int[] capabilities = new int[capVec.size()];
		
		for (int i = 0; i < capVec.size(); i++)
		{
			String capability = (String)capVec.elementAt(i);
			capabilities[i] = getCapabilityValue(capability);
		}
		
		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String [] sourceNameList = new String[capVec.size()];
		String [] sourceDisplayNameList = new String[capVec.size()];
		
		for (int i = 0; i < capVec.size(); i++)
		{
			sourceNameList[i] = "";
			sourceDisplayNameList[i] = "";
		}

		drset.first();
		while(drset.isRowPresent())
		{
			String dSource = ResultSetUtils.getValue(drset, "sourceName");
			String capabilityStr = ResultSetUtils.getValue(drset, "agentCapabilities");
			String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			int capability = NumberUtils.parseInteger(capabilityStr, 0);
			
			for (int i = 0; i < capVec.size(); i++)
			{
				if ((capabilities[i] & capability) > 0)
				{
					if (sourceNameList[i].length() > 0)
					{
						sourceNameList[i] = sourceNameList[i] + "," + dSource;
						sourceDisplayNameList[i] = sourceDisplayNameList[i] + "," + displayName;
					}
					else
					{
						sourceNameList[i] = dSource;
						sourceDisplayNameList[i] = displayName;
					}
				}
			}
			
			drset.next();
		}

		for (int i = 0; i < capVec.size(); i++)
		{
			String capability = (String)capVec.elementAt(i);
			String sourceList = sourceNameList[i];
			String sourcesDisplayNameList = sourceDisplayNameList[i];
			if (sourceList != null &&	sourceList.length() > 0)
			{
				m_binder.putLocal(capability + ":sourcesList", sourceList);
				m_binder.putLocal(capability + ":sourcesDisplayNameList", sourcesDisplayNameList);
			}
			else
			{
				m_binder.putLocal(capability + ":sourcesList", "");
				m_binder.putLocal(capability + ":sourcesDisplayNameList", "");
			}
		}
	}

    public void getSourcesNameWithFederatedSearchEngine() throws DataException, ServiceException 
	{
		Vector engines = m_currentAction.getParams();

		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String [] sourceNameList = new String[engines.size()];
		String [] sourceDisplayNameList = new String[engines.size()];
		
		for (int i = 0; i < engines.size(); i++)
		{
			sourceNameList[i] = "";
			sourceDisplayNameList[i] = "";
		}

		drset.first();
		while(drset.isRowPresent())
		{
			String dSource = ResultSetUtils.getValue(drset, "sourceName");
			String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			String searchEngines = ResultSetUtils.getValue(drset, "federatedSearchEngines");
			
			if (searchEngines != null && searchEngines.length() > 0)
			{
				int engineValue = Integer.parseInt(searchEngines);
				for (int i = 0; i < engines.size(); i++)
				{
					if ((engines.elementAt(i).equals("native") && (engineValue & 1) != 0) ||
							(engines.elementAt(i).equals("ses") && (engineValue & 2) != 0))
					{
						if (sourceNameList[i].length() > 0)
						{
							sourceNameList[i] = sourceNameList[i] + "," + dSource;
							sourceDisplayNameList[i] = sourceDisplayNameList[i] + "," + displayName;
						}
						else
						{
							sourceNameList[i] = dSource;
							sourceDisplayNameList[i] = displayName;
						}
					}
				}
			}			
			drset.next();
		}

		for (int i = 0; i < engines.size(); i++)
		{
			String engine = (String)engines.elementAt(i);
			String sourceList = sourceNameList[i];
			String sourcesDisplayNameList = sourceDisplayNameList[i];
			if (sourceList != null &&	sourceList.length() > 0)
			{
				m_binder.putLocal(engine + ":sourcesList", sourceList);
				m_binder.putLocal(engine + ":sourcesDisplayNameList", sourcesDisplayNameList);
			}
			else
			{
				m_binder.putLocal(engine + ":sourcesList", "");
				m_binder.putLocal(engine + ":sourcesDisplayNameList", "");
			}
		}
	}

    /**
     * Generate a random string used for the wizard page filename.
     */
	public void generateWizardPageFilename()
	{
		long random = NumberUtils.getRandomLong(true);
		String filename = String.valueOf(random);
		m_binder.putLocal("wizardFile", filename);
	}

	/**
	 * Add the internal source to the list of external sources.
	 *
	 * @param externalSources Resultset containing all the external sources.
	 * @throws DataException
	 * @throws ServiceException
	 */
	static public void loadInternalExternalSourcesRS(DataResultSet externalSources) throws DataException, ServiceException
	{
		// create the resultset to hold both internal and external source
		DataResultSet internalExternaldrset = SharedObjects.getTable("InternalSource");

		int index = ResultSetUtils.getIndexMustExist(internalExternaldrset,"sourceDisplayName");
		internalExternaldrset.setCurrentValue(index, SharedObjects.getEnvironmentValue("InstanceMenuLabel"));
		internalExternaldrset.merge("sourceName", externalSources, false);

		SharedObjects.putTable("InternalExternalSources", internalExternaldrset);
	}

	/**
	 * Check in a file to the content server which contains the federated search results in a zip
	 * file.
	 *
	 * @param db The binder used for the check in.
	 * @param triggerValue The value set as the profile trigger.
	 * @param dDocName The document name of the checked in file.
	 * @param searchResultsFilePath The path to the zip file which contains the search results.
	 * @throws ServiceException
	 * @throws DataException 
	 */
	public static void checkinFederatedSearchResults(Workspace ws, DataBinder db, String triggerValue, String dDocName, String searchResultsFilePath) throws ServiceException, DataException
	{
		// set values to zip file binder
		db.putLocal("xRMProfileTrigger", triggerValue);
		db.putLocal("dDocName", dDocName);
		db.putLocal("dDocAuthor", db.getLocal("dUser"));
		db.putLocal("dDocTitle", "Federated Search Results - " + db.getLocal("searchTaskName"));
		db.putLocal("dDocType", "SYSTEM");
		db.putLocal("dSecurityGroup", "RecordsGroup");
		String defCat = SharedObjects.getEnvironmentValue("FederatedSearchDefaultCategory");
		String defFol = SharedObjects.getEnvironmentValue("FederatedSearchDefaultFolder");
		if (defCat != null && defCat.length() > 0)
		{
			db.putLocal("xCategoryID", defCat);
		}
		else if (defFol != null && defFol.length() > 0)
		{
			db.putLocal("xFolderID", defFol);
		}
		db.putLocal("primaryFile", dDocName + ".zip");
		db.putLocal("primaryFile:path", searchResultsFilePath);
		db.addTempFile(searchResultsFilePath);

		// checkin the FederatedSearchResults
		CUCommonUtils.executeService(ws, "CHECKIN_NEW", db);
	}

	/**
	 *  Method checks if there exists any items in the basket and removes these items from the basket.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void removeItemsFromTheBasket() throws DataException, ServiceException
	{
		String numTopicStrings = m_binder.getLocal("numTopics");
		String topicString = m_binder.getLocal("topicString1");

		if (numTopicStrings == null || numTopicStrings.length() == 0 || topicString == null || topicString.length() == 0)
			return;

		// strip a trailing comma from the topic string
		if (topicString.substring(topicString.length() - 1).equals(","))
			topicString = topicString.substring(0, topicString.length() - 1);

		if (topicString.indexOf("Empty") == -1)
		{
			// there is some items in the basket
			// remove the items from the basket by setting the topicstring with the delete option
			String targetBasketID = m_binder.get("cpdBasketID");
			String newNumTopics = "1";
			String newTopicString = "deleteRows:content_basket:" + targetBasketID + ":" + topicString + ":";
			m_binder.putLocal("numTopics", newNumTopics);
			m_binder.putLocal("topicString1", newTopicString);
		}
		else
		{
			m_binder.putLocal("numTopics", "0");
			m_binder.putLocal("topicString1", "");
		}
	}

}
