package lorladex;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.urm.simpledatabase.SimpleDatabaseException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import norrano.RecordsProcessingUtils;
import norrano.SimpleDBResultSet;

public class ErmHandler extends ServiceHandler
{

	// setAgentCapabilitiesInfo
	public void setAgentCapabilitiesInfo()
		throws DataException
	{
		DataResultSet extSourceDef = (DataResultSet)SharedObjects.getTable("ExternalSource");
		if (extSourceDef == null || extSourceDef.isEmpty() == true)
		{
			return;
		}

		FieldInfo [] fi = ResultSetUtils.createInfoList(extSourceDef, 
			new String [] {"sourceName", "agentCapabilities"}, true);

		String sourceName = m_binder.getLocal("externalSource:sourceName");
		if (sourceName == null || sourceName.length() == 0)
		{
			sourceName = m_binder.getLocal("dSource");
		}
		if (sourceName == null || sourceName.length() == 0)
		{
			return;
		}
		
		m_binder.putLocal("sourceName", sourceName);
		
		Vector row = extSourceDef.findRow(fi[0].m_index, sourceName);
		if (row == null)
		{
			return;
		}

		String agentCapabilities = (String)row.get(fi[1].m_index);
		if (agentCapabilities != null && agentCapabilities.length() > 0)
		{
			int value = Integer.parseInt(agentCapabilities);
		
			if ((value & 1) != 0)
			{
				m_binder.putLocal(sourceName+":agentPreserveRecords", "1");
			}
			if ((value & 2) != 0)
			{
				m_binder.putLocal(sourceName+":agentPreserveHolds", "1");
			}
			if ((value & 4) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoRMActions", "1");
			}
			if ((value & 8) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoFederatedSearches", "1");
			}
			if ((value & 16) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoFulltextSearches", "1");
			}
		}
	}

	// getFederatedSearchZipsListResultSet
	public void getFederatedSearchZipsListResultSet()
		throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		
		String [] fields = new String [] {"filename", "itemCount", "fileCount"};
		
		DataResultSet searchResultsList = new DataResultSet(fields);
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", sourceName);
		
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchZipsBySource", db);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		
		drset.first();
		while (drset.isRowPresent())
		{
			Vector<String> row = new Vector<String>();
			row.add(drset.getStringValueByName("dDocName"));
			row.add(drset.getStringValueByName("itemCount"));
			row.add(drset.getStringValueByName("fileCount"));
			
			searchResultsList.addRow(row);
			drset.next();
		}
		
		m_binder.putLocal("numOfZips", searchResultsList.getNumRows()+"");
		m_binder.addResultSet("ZIPS_LIST", searchResultsList);
		
	}

	// downloadFederatedSearchZip
	public void downloadFederatedSearchZip()
		throws DataException, ServiceException
	{
		String filename = m_binder.getLocal("filename");
		m_binder.putLocal("dDocName", filename);
		
		m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
		
		DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
		
		// get descriptor
	    JaldeTro fs = m_service.m_fileStore;
	    Map map = new HashMap();
	    MapParameters params = new MapParameters(map);
	    map.put("RenditionId", "primaryFile");
	    Properties props = docInfo.getCurrentRowProps();
	    PropParameters pp = new PropParameters(props, params);
	    IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);

		String downloadFile = file.getProperty("path");
		downloadFile = FileUtils.fileSlashes(downloadFile);
		
		if (m_service instanceof FileService)
		{
			FileService fileService = (FileService)m_service;
			fileService.setFile(downloadFile);
			fileService.setDownloadName(filename+".zip");
			fileService.setDownloadFormat("application/zip");
			fileService.setSendFile(true);
		}
	}

	// saveArchiveTrackingData
	public void saveArchiveTrackingData(DataResultSet docInfoRS, String extSourceName, String dispID, 
		String dispAction, String archiveFileBase)
		throws DataException, ServiceException
	{
		// make sure there is a tracking file for this source and disposition ID
		DataBinder itemBinder = loadExternalData("externalretentionmanager/archive", "index");
			
		DataResultSet archiveDispList = (DataResultSet) itemBinder.getResultSet("archiveDispositions");
		
		if (archiveDispList == null)
		{
			archiveDispList = new DataResultSet(new String [] {"dSource", "dDispositionID",
				"dDispAction", "filename" });
		}

		int sourceIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "dSource");
		int dispIdIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "dDispositionID");
		int filenameIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "filename");

		String dispositionTrackingFilename = null;
		
		String tempSource, tempDispID;
		for (archiveDispList.first(); archiveDispList.isRowPresent(); archiveDispList.next())
		{
			tempSource = archiveDispList.getStringValue(sourceIndex);
			tempDispID = archiveDispList.getStringValue(dispIdIndex);
			if (tempSource.equals(extSourceName) && tempDispID.equals(dispID))
			{
				dispositionTrackingFilename = archiveDispList.getStringValue(filenameIndex);
				break;
			}
		}
		
		if (dispositionTrackingFilename == null)
		{
			dispositionTrackingFilename = DataBinder.getNextFileCounter()+"";
			Vector row = new Vector();
			row.add(extSourceName);
			row.add(dispID);
			row.add(dispAction);
			row.add(dispositionTrackingFilename);
			archiveDispList.addRow(row);
			
			itemBinder.addResultSet("archiveDispositions", archiveDispList);
			
			saveExternalData(itemBinder, "externalretentionmanager/archive", "index");
		}
		
		// now add the archive file to the archive list

		itemBinder = loadExternalData("externalretentionmanager/archive", dispositionTrackingFilename);
		
		DataResultSet archiveList = (DataResultSet) itemBinder.getResultSet("archiveList");
		
		if (archiveList == null)
		{
			archiveList = new DataResultSet(new String [] {"filename" });
		}

		Vector row = new Vector();
		row.add(archiveFileBase);
		archiveList.addRow(row);
		
		itemBinder.addResultSet("archiveList", archiveList);
		
		saveExternalData(itemBinder, "externalretentionmanager/archive", dispositionTrackingFilename); 
		
		// now add the individual manifest to a file on this server
		
		itemBinder = new DataBinder();
		itemBinder.addResultSet("manifest", docInfoRS);
		
		saveExternalData(itemBinder, "externalretentionmanager/archive", archiveFileBase); 
	}

	// saveSearchTrackingData
	public void saveSearchTrackingData(String extSourceName, String searchTaskID, String searchItemCount, 
			String fileItemCount, boolean firstBlock, boolean hasMoreItems, String searchResultsFilePath)
		throws DataException, ServiceException, SimpleDatabaseException
	{
		if (searchResultsFilePath != null && searchResultsFilePath.length() > 0)
		{
			m_binder.addTempFile(searchResultsFilePath);
			searchResultsFilePath = FileUtils.fileSlashes(searchResultsFilePath);
		}
		
		// make sure the search exists for this source
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		ResultSet searches = m_workspace.createResultSet("QfederatedSearchSource", db);
		
		if (searches == null || searches.isEmpty() == true)
		{
			throw new ServiceException(
					LocaleResources.getString("csErmSearchDoesNotExist", null, searchTaskID));
		}
		
		String isSearchComplete = searches.getStringValueByName("isSearchComplete");
		if (StringUtils.convertToBool(isSearchComplete, false))
		{
			throw new ServiceException(
					LocaleResources.getString("csErmSearchWasCompleted", null, searchTaskID));
		}		
		
		if (firstBlock)
		{
			// this is a new search so delete any existing results/metadata
			// in simple DB
			deleteFederatedSearchZips(searchTaskID, extSourceName);
			
			deleteFederatedSearchMetadata(searchTaskID, extSourceName);
		}			
			
		// add this block of federated search results to the simple DB
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir+"externalretentionmanager/search";
		}
		
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		
		String simpleDBDir = extSearchDir+"simple_db/";
		
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		
		sdbrs.connect();


		try
		{
			ZipFile zipFile = new ZipFile(searchResultsFilePath);
			ZipEntry zipEntry = zipFile.getEntry("metadata.xml");
			InputStream inputStream = zipFile.getInputStream(zipEntry);
			InputSource inputSource = new InputSource(inputStream);
			
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// do not resolve external entities in the uploaded metadata
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
			ErmExtMetaToSimpleDBSAXHandler handler = new ErmExtMetaToSimpleDBSAXHandler(sdbrs, extSourceName);
	
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
	
			xr.parse(inputSource);
		}
		catch (Exception e)
		{
			throw new DataException(
				LocaleResources.getString("csErmErrorParsingXmlFile", m_service), e); 
		}

		sdbrs.close();


		// build the name of the zip to check in on the server
		String dDocName = "FedSrchRes_"+searchTaskID+"_"+extSourceName+"_";
		if (firstBlock)
		{
			dDocName = dDocName+"1";
		}
		else
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", extSourceName);
			ResultSet rset = m_workspace.createResultSet("QfederatedSearchZipsBySource", db);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			int count = drset.getNumRows();
			dDocName = dDocName+(count+1);
		}
		
		// make sure there is a zip tracking entry for this source and zip
		db = new DataBinder();
		db.putLocal("dDocName", dDocName);
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		db.putLocal("itemCount", searchItemCount);
		db.putLocal("fileCount", fileItemCount);
		m_workspace.execute("IfederatedSearchZip", db);
		
		m_binder.putLocal("dSource", extSourceName);
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		checkinFederatedSearchResults(m_workspace, m_binder, "federatedsearch", dDocName, searchResultsFilePath);
		m_binder.setLocalData(oldLocalData); 
		
		if (hasMoreItems == false)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", extSourceName);
			m_workspace.execute("UmarkFederatedSearchComplete", db);
		}
		
		// check if the rev must be issued
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		searches = m_workspace.createResultSet("QfederatedSearchSource", db);
		if (searches != null && searches.isEmpty() == false)
		{
			String notifySrcCompleteStr =
				SharedObjects.getEnvironmentValue("FederatedSearchNotifyOnSourceComplete");

			boolean notifySrcComplete =
				StringUtils.convertToBool(notifySrcCompleteStr, false);

			if (notifySrcComplete == false ||
					(notifySrcComplete == true &&
					hasMoreItems == false) )
			{
				revFederatedSearchTrackingFile(searchTaskID);
			}
		}
		else
		{
			// remove the entries from federated search zips table
			String query = "SELECT dDocName FROM FederatedSearchZips WHERE dSearchTaskID = '"
				+searchTaskID.replace("'", "''")+"'";
			ResultSet rset = m_workspace.createResultSetSQL(query);
			
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			
			drset.first();
			while (drset.isRowPresent())
			{
				dDocName = drset.getStringValueByName("dDocName");
				m_binder.putLocal("dDocName", dDocName);
				m_service.executeService("DELETE_BYNAME");
				
				query = "DELETE FROM FederatedSearchZips WHERE dDocName = '"+dDocName.replace("'", "''")+"'";
				m_workspace.executeSQL(query);
				
				drset.next();
			}
			
			throw new ServiceException(
					LocaleResources.getString("csErmSearchDoesNotExist", null, searchTaskID));
		}
		
	}

	// getDispActionServicesAndFieldsList
	public void getDispActionServicesAndFieldsList()
	{
		ResultSet rset = (ResultSet)
			SharedObjects.getTable("DispActionServicesAndFieldsList");

		m_binder.addResultSet("DispActionServicesAndFieldsList", rset);
	}

	// getSearchQueryResultSet
	public void getSearchQueryResultSet()
		throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
	
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
	
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchCriteria", db);
		DataResultSet searchQuery = new DataResultSet();
		searchQuery.copy(rset);
	
		renameFederatedSearchCriteriaFields(searchQuery);
	
		if (searchQuery != null)
		{
			m_binder.addResultSet("SearchQuery", searchQuery);
		}
	}

	//	getInternalFedSearchResults
	public void getInternalFedSearchResults()
		throws DataException, ServiceException, IOException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String queryText = m_binder.getLocal("QueryText");
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		
		ResultSet result = m_workspace.createResultSet("QfederatedSearch", db);
		
		String searchTaskName = result.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);
		
		String isIncludeContentStr =
				result.getStringValueByName("isIncludeContent");
		
		boolean isIncludeContent =
			StringUtils.convertToBool(isIncludeContentStr, false);
		
		String sql = "SELECT DocMeta.*, Revisions.*, Documents.* FROM DocMeta INNER JOIN Revisions ON DocMeta.dID = Revisions.dID INNER JOIN Documents ON DocMeta.dID = Documents.dID WHERE (Revisions.dStatus <> 'DELETED') AND (Documents.dIsPrimary <> 0)";
		if (queryText != null && queryText.length() > 0)
		{
			sql += " AND "+queryText;
		}

		ResultSet rset = m_workspace.createResultSetSQL(sql);
		//Flag the result set with a UTC format
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);    
	    
        StreamResultSetWriter srsWriter = new StreamResultSetWriter();
        
        srsWriter.writeHDAHeader();
        
        DataBinder propsDB = new DataBinder();

        // Set date format in properties
        propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
        srsWriter.writeHDAProperties(propsDB);
        
        srsWriter.writeRSHeader("SearchResults", rset);
        srsWriter.writeRSRows(rset);
        srsWriter.writeRSEnd();
        
        String srsFilepath = srsWriter.getFilepath();
		int srsNumItems = srsWriter.getNumRows();

		srsWriter.close();
		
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
		
		streamRS.first();
		while (streamRS.isRowPresent())
		{
			Vector row = streamRS.getCurrentRowValues();
			drset.addRow(row);
			
			i++;
			int remainder = i % chunkSize;

			if (i == srsNumItems)
			{
				searchItemCountInt = remainder;
				createZip = true;
				hasMoreItems = false;
			}
			
			if (remainder == 0)
			{
				searchItemCountInt = chunkSize;
				createZip = true;
			}
			
			if (createZip)
			{
				RecordsProcessingUtils.removeDuplicateFieldsFromDataResultSet(drset);
				
				String resultsInfo [] =
					generateInternalFedSearchResultsFile(drset, isIncludeContent, null);
				String zipFilePath = resultsInfo[0];
				String fileItemCount = resultsInfo[1];
			
				String searchItemCount = Integer.toString(searchItemCountInt);
				saveSearchTrackingData("CS", searchTaskID, searchItemCount, fileItemCount, firstBlock, hasMoreItems, zipFilePath);
				
				firstBlock = false;
				createZip = false;
				searchItemCountInt = 0;
				
				drset = new DataResultSet();
				drset.copyFieldInfo(streamRS);
			}
			
			streamRS.next();
		}
	}
	
	// generateInternalFedSearchResultsFile
	protected String [] generateInternalFedSearchResultsFile(DataResultSet searchResults,
		boolean isIncludeContent, String zipFilePath)
		throws ServiceException, IOException
	{
		DataResultSet excludeList = new DataResultSet();
		excludeList.copy((ResultSet)SharedObjects.getTable("ExternalExcludeMetaDataFields"));

        FieldInfo info = new FieldInfo();
        excludeList.getFieldInfo("dName", info);
        excludeList.findRow(info.m_index, "dID");
        excludeList.deleteCurrentRow();

        String [] list = new String [excludeList.getNumRows()];
        int i = 0;

        for (excludeList.first(); excludeList.isRowPresent(); excludeList.next())
        {
        	list[i++] = excludeList.getStringValueByName("dName");
        }

		searchResults.removeFields(list);
        
		int numFields = searchResults.getNumFields();
		String[] fieldNames = new String[numFields];
		for (int j=0; j<numFields; j++)
		{
			fieldNames[j] = searchResults.getFieldName(j);
		}
		
		StringBuffer xmlMetadata = new StringBuffer();
		xmlMetadata.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n");
		
		for (searchResults.first(); searchResults.isRowPresent(); searchResults.next())
		{
			xmlMetadata.append("\t<item>\n");
			
			for (int k=0; k<numFields; k++)
			{
				// escape XML markup characters in the field value
				String value = searchResults.getStringValueByName(fieldNames[k]);
				if (value != null)
				{
					value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				}
				xmlMetadata.append("\t\t<"+fieldNames[k]+">"+
					value+
					"</"+fieldNames[k]+">\n");
			}
			xmlMetadata.append("\t\t<objectIcon>tree_icon_item.gif</objectIcon>\n");
			if (isIncludeContent)
			{
				String dID = searchResults.getStringValueByName("dID");
				String dExtension = searchResults.getStringValueByName("dExtension");
				
				xmlMetadata.append("\t\t<filename>"+dID+"."+dExtension+"</filename>");
			}
			xmlMetadata.append("\t</item>\n");
		}
		
		xmlMetadata.append("</metadata>");
		
		// create temp file with XML metadata
		String tempFilePath = DataBinder.m_tempDir+DataBinder.getNextFileCounter();
		m_binder.addTempFile(tempFilePath);
		
		File tempFile = new File(tempFilePath);
		
		Writer writer = FileUtils.openDataWriter(tempFile);
		writer.write(xmlMetadata.toString());
		writer.close();
		
		// create the search results zip file
		if (zipFilePath == null || zipFilePath.length() == 0)
		{
			zipFilePath = DataBinder.m_tempDir+DataBinder.getNextFileCounter();
		}
		
		File zipFile = new File(zipFilePath);
		
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		
		// add metaDataFile to zip
		RecordsProcessingUtils.rmaAddFileToArchive("", "metadata.xml", tempFile, zos);
		
		//
		// add primary files to zip
		//
		int fileItemCount = 0;
		if (isIncludeContent)
		{
			for (searchResults.first(); searchResults.isRowPresent(); searchResults.next())
			{
				String dID = searchResults.getStringValueByName("dID");
				String dExtension = searchResults.getStringValueByName("dExtension");
				
				String filename = dID+"."+dExtension;
				
				try
				{
					// get descriptor
					JaldeTro fs = m_service.m_fileStore;
					Map map = new HashMap();
					MapParameters params = new MapParameters(map);
					map.put("RenditionId", "primaryFile");
					Properties props = searchResults.getCurrentRowProps();
					PropParameters pp = new PropParameters(props, params);
					IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
					
					InputStream in = fs.getInputStream(file, null);
			    	ZipFunctions.addStream(filename, in, zos);
			    	
			    	fileItemCount++;
				}
				catch (Exception e)
				{
					IdcMessage msg = new IdcMessage(
						"csErmUnableToAddContentToFedSrchZipFile", new Object[] { filename });
					Report.error("erm", e, msg);
				}
			}
		}
		
		// cleanup
		zos.close();
		fos.close();
		
		String [] result = new String [] { zipFilePath, Integer.toString(fileItemCount) };
		return result;
	}

}
