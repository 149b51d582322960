/*
 * Manages records import/export schemas: it registers an XSD, or a zip of XSDs, as a schema, edits
 * how schema elements map to folder or record metadata fields, and imports folders and records
 * from XML files, single or zipped, that follow a schema. Each public method runs as a service
 * action. It reads its inputs from m_binder locals and from the action's parameters, and writes
 * its results back to m_binder or to the database through m_workspace. Record import depends on
 * call order: loadIESArchiveInfo caches the dSchemaID that validateAndParseXMLFileUsingXSDEx later
 * reads from the service cache. Each parsed file borrows m_binder's local data, which is backed up
 * and restored around the nested sub-service call. Folder import retries files whose parent folder
 * is not yet present, until a pass makes no progress.
 */
package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.CollectionData;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The handler keeps no fields of its own: m_binder, m_service, m_workspace and m_currentAction are
 * inherited from ServiceHandler and read at call time. The action parameters name the result sets,
 * types or sub-services that each method works on.
 */
public class RmaImportExportSchemaHandler extends ServiceHandler
{
	/*
	 * Method init
	 *
	 * @param s
	 *
	 * @throws ServiceException
	 * @throws DataException
	 *
	 */
	@Override
	public void init(Service s) throws ServiceException, DataException
	{
		super.init(s);
	}

	/**
	 * updateTopLevelNodesMap
	 *
	 * @throws DataException
	 * @throws ServiceException
	 *
	 */
	public void updateTopLevelNodesMap() throws DataException, ServiceException
	{
		// ------------------------------------------------------------------------------------------------
		// Preparation
		// ------------------------------------------------------------------------------------------------

		// Get information from the binder
		String rsetName = m_currentAction.getParamAt(0);
		// Action parameter 0 names the record mapping result set and parameter 1 the folder one;
		// each row carries dDefID, dMappedTo and dIsRoot. Either set may be missing or empty, but
		// the check below reports csRma-style error wwIesNoTopLevelNodesMapped when both are.
		DataResultSet recordTopLevelNodesRS = (DataResultSet) m_binder.getResultSet(rsetName);

		String rsetName2 = m_currentAction.getParamAt(1);
		DataResultSet folderTopLevelNodesRS = (DataResultSet) m_binder.getResultSet(rsetName2);

		// No mapping has been found, so we must alert the user
		if ((((recordTopLevelNodesRS == null) || recordTopLevelNodesRS.isEmpty())) && ((folderTopLevelNodesRS == null) || folderTopLevelNodesRS.isEmpty()))
		{
			IdcMessage msg = new IdcMessage("wwIesNoTopLevelNodesMapped", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Make sure the schema ID is set
		String dSchemaID = m_binder.getLocal("dSchemaID"); 
		// Every update query below is scoped by dSchemaID, so an empty value is reported as
		// csRmaSchemaIDRequired.
		if( dSchemaID == null || dSchemaID.length() <= 0 )
		{
	        IdcMessage msg = new IdcMessage( "csRmaSchemaIDRequired", new Object[0] );
	        m_service.createServiceException( msg );			
		}

		// Prepare the query parameters
		Properties props = new Properties();
		// props backs args, so each put below is seen by the next execute without rebuilding the
		// parameters; a key set for one row keeps its value until a later row overwrites it.
		PropParameters args = new PropParameters(props);

		props.put("dSchemaID",dSchemaID); // used for every SQL call

		// ------------------------------------------------------------------------------------------------
		// The Main Loop
		// ------------------------------------------------------------------------------------------------
		
		// Check if we must update the records mapping
		if ((recordTopLevelNodesRS != null) && recordTopLevelNodesRS.isRowPresent())
		{
			// Three updates run per row, in order: the top-level node's own record mapping, then
			// UrecordElementsInTopLevelMappedTo with dDefMappableIn set to this row's dDefID, then
			// the dDefIsRecordRootNode flag. For example, a row (12, MySet, 1) runs all three with
			// dDefID 12, dDefRecordMappedTo MySet and root flag 1.
			recordTopLevelNodesRS.first();
			while (recordTopLevelNodesRS.isRowPresent())
			{
				// Get current row information
				String dDefID = ResultSetUtils.getValue(recordTopLevelNodesRS, "dDefID");
				String dMappedTo = ResultSetUtils.getValue(recordTopLevelNodesRS, "dMappedTo");
				String dIsRoot = ResultSetUtils.getValue(recordTopLevelNodesRS, "dIsRoot");
				
				// Update the top level nodes mapping
				props.put("dDefID", dDefID);
				props.put("dDefRecordMappedTo", dMappedTo);
				m_workspace.execute("UrecordTopLevelNodesMappedTo", args);

				// Update the mappings for the child elements
				props.put("dDefMappableIn", dDefID);
				// dDefID is still set from the step above, so this query sees the top-level ID
				// twice, as dDefID and as dDefMappableIn.
				m_workspace.execute("UrecordElementsInTopLevelMappedTo", args);

				// Update the root node settings on the fields
				props.put("dDefIsRecordRootNode", dIsRoot);
				m_workspace.execute("UrecordTopLevelRootNode", args);

				// Move to the next row in the result set
				recordTopLevelNodesRS.next();
			}
		}

		// Check if we must update the folders mapping
		if ((folderTopLevelNodesRS != null) && folderTopLevelNodesRS.isRowPresent())
		{
			// Same three-step sequence as the record loop, run against the folder queries with the
			// dDefFolderMappedTo and dDefIsFolderRootNode keys.
			folderTopLevelNodesRS.first();
			while (folderTopLevelNodesRS.isRowPresent())
			{
				// Get current row information
				String dDefID = ResultSetUtils.getValue(folderTopLevelNodesRS, "dDefID");
				String dMappedTo = ResultSetUtils.getValue(folderTopLevelNodesRS, "dMappedTo");
				String dIsRoot = ResultSetUtils.getValue(folderTopLevelNodesRS, "dIsRoot");
				
				// Update the top level nodes mapping
				props.put("dDefID", dDefID);
				props.put("dDefFolderMappedTo", dMappedTo);
				m_workspace.execute("UfolderTopLevelNodesMappedTo", args);

				// Update the mappings for the child elements
				props.put("dDefMappableIn", dDefID);
				m_workspace.execute("UfolderElementsInTopLevelMappedTo", args);

				// Update the root node settings on the fields
				props.put("dDefIsFolderRootNode", dIsRoot);
				m_workspace.execute("UfolderTopLevelRootNode", args);

				// Move to the next row in the result set
				folderTopLevelNodesRS.next();
			}
		}
	}

	/**
	 * reloadCurrentTopLevelNodesMapping
	 *
	 * @throws DataException
	 * @throws ServiceException
	 *
	 */
	public void reloadCurrentTopLevelNodesMapping() throws DataException, ServiceException
	{
		// Get information from the binder
		String rsetName = m_currentAction.getParamAt(0);
		// Splits one definition result set, named by action parameter 0, into RecordsTopLevelNodes
		// and FoldersTopLevelNodes for display. A row goes into every set whose mapping is
		// non-empty and not -1, so one definition can appear in both sets, in one, or in neither.
		DataResultSet topLevelNodesRS = (DataResultSet) m_binder.getResultSet(rsetName);

		// Make sure we have a valid encoding
		if (m_binder.m_javaEncoding == null)
		{
			m_binder.m_javaEncoding = "UTF-8";
		}

		// Create temporary result sets
		String[] fieldNames = { "dDefID", "dMappedTo", "dIsRootNode" };
		DataResultSet FoldersTopLevelNodes = new DataResultSet(fieldNames);
		DataResultSet RecordsTopLevelNodes = new DataResultSet(fieldNames);

		// Check if we have valid result sets
		if ((topLevelNodesRS != null) && topLevelNodesRS.isRowPresent())
		{
			topLevelNodesRS.first();
			while (topLevelNodesRS.isRowPresent())
			{
				// Get the information from the result set
				String dDefID = ResultSetUtils.getValue(topLevelNodesRS, "dDefID");
				String dDefFolderMappedTo = ResultSetUtils.getValue(topLevelNodesRS, "dDefFolderMappedTo");
				String dDefRecordMappedTo = ResultSetUtils.getValue(topLevelNodesRS, "dDefRecordMappedTo");
				String dDefIsFolderRootNode = ResultSetUtils.getValue(topLevelNodesRS, "dDefIsFolderRootNode");
				String dDefIsRecordRootNode = ResultSetUtils.getValue(topLevelNodesRS, "dDefIsRecordRootNode");

				// See if this should go in the folders result set
				if ((dDefFolderMappedTo != null) && (dDefFolderMappedTo.length() > 0) && !dDefFolderMappedTo.equals("-1"))
				{
					Vector<String> allEntry = new Vector<String>();
					allEntry.addElement(dDefID);
					allEntry.addElement(dDefFolderMappedTo);
					allEntry.addElement(dDefIsFolderRootNode);
					FoldersTopLevelNodes.addRow(allEntry);
				}

				// See if this should go in the records result set
				if ((dDefRecordMappedTo != null) && (dDefRecordMappedTo.length() > 0) && !dDefRecordMappedTo.equals("-1"))
				{
					Vector<String> allEntry = new Vector<String>();
					allEntry.addElement(dDefID);
					allEntry.addElement(dDefRecordMappedTo);
					allEntry.addElement(dDefIsRecordRootNode);
					RecordsTopLevelNodes.addRow(allEntry);
				}

				// Get next row
				topLevelNodesRS.next();
			}
		}

		// Now add these result sets to the binder
		m_binder.addResultSet("RecordsTopLevelNodes", RecordsTopLevelNodes);
		m_binder.addResultSet("FoldersTopLevelNodes", FoldersTopLevelNodes);
	}

	/**
	 * validateXMLUsingXSD
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *
	 */
	public void validateXMLUsingXSD() throws DataException, ServiceException
	{
		// Make sure the file name was provided
		String filePath = this.m_binder.getLocal("dImportFileName:path");
		// The path under dImportFileName:path is the one opened below; it is not the display name
		// kept under dImportFileName.
		if ((filePath == null) || (filePath.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired", new Object[0]);
			m_service.createServiceException(msg);
		}

		// Make sure the schema name was provided
		String dSchemaName = this.m_binder.getLocal("dSchemaName");
		if ((dSchemaName == null) || (dSchemaName.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Get the schema information and the type from the action parameters
		String rsetName = m_currentAction.getParamAt(0);
		// Parameter 0 names a result set whose current row supplies dSchemaFile. Parameter 1 equal
		// to record, in any case, selects Record.xsd; any other value selects Folder.xsd.
		DataResultSet schemaInfoRS = (DataResultSet) this.m_binder.getResultSet(rsetName);
		boolean isRecord = false; 
		String type = m_currentAction.getParamAt(1);
		if (type.equalsIgnoreCase("record"))
		{
			isRecord = true;
		}
		
		// Get the schema file and its extension
		String dSchemaFile = ResultSetUtils.getValue(schemaInfoRS, "dSchemaFile");
		String extension = FileUtils.getExtension(dSchemaFile);
		
		// Define the location of the xsds
		String dataDir = DirectoryLocator.getAppDataDirectory();
		// Registered schema files sit directly in this folder under the application data
		// directory, the same folder that addImportExportSchema copies into and
		// deleteImportExportSchema deletes from.
		dataDir = dataDir + "norraNo/importExportSchemas/";	

		// Check to make sure the file exists
		String xsdFilePath;
		String fileName = dSchemaFile;
		// Any outcome other than 0 from checkFile is treated as the file being absent and is
		// reported with the full path.
		int outcome = FileUtils.checkFile(dataDir + fileName, true, false);
		if (outcome != 0)
		{			
			IdcMessage msg = new IdcMessage("csRmaIesFileNotFound", new Object[]{dataDir + fileName});
			m_service.createServiceException(msg);
		}
		xsdFilePath = dataDir + fileName;
		
		// Convert slashes to proper format
		dataDir = FileUtils.fileSlashes(dataDir);
		
		// If the file is a zip file, uncompress it
		if (extension.equalsIgnoreCase("zip"))
		{
			// Extract the files
			int extIndex = fileName.lastIndexOf(".");
			// A zipped schema is unpacked into a sibling folder named after the file without its
			// extension; for example, s.zip goes into importExportSchemas/s. If that folder
			// already exists, it is used as it is and the zip is not extracted again.
			if (extIndex >= 0)
			{
				fileName = fileName.substring(0, extIndex);
			}
			File dir = new File(dataDir + fileName);		
				
			// Check if the directory exists
			if (!dir.isDirectory())
			{
				ZipFunctions.extractZipFiles(xsdFilePath, (dataDir + fileName));
			}

			// Set the file path
			if (isRecord)
			{
				// The XSD that validates is read from the top of the unpacked folder: Record.xsd
				// for records, Folder.xsd otherwise.
				xsdFilePath = FileUtils.fileSlashes(dataDir + fileName + "/") + "Record.xsd";
			}
			else
			{
				xsdFilePath = FileUtils.fileSlashes(dataDir + fileName + "/") + "Folder.xsd";
			}			
		}
		
		// See if its an xml file or zip
		// Then validate
		String xmlFileExt = FileUtils.getExtension(filePath);
		if (xmlFileExt.equalsIgnoreCase("zip"))
		{
			// Extract the files
			String tempDir = FileUtils.fileSlashes(DataBinder.getTemporaryDirectory() + "/") + DataBinder.getNextFileCounter();
			// A zipped import is unpacked into a new folder under the binder's temporary directory,
			// which is removed afterwards. Each top-level
			// entry ending in .xml (a case-sensitive match) is validated, and subdirectories are
			// not descended into.
			FileUtils.checkOrCreateDirectory(tempDir, 3);
			ZipFunctions.extractZipFiles(filePath, tempDir);

			try
			{
			// See if we were able to extract files
			File xmlFileDir = new File(tempDir);
			String[] dirList = xmlFileDir.list();

			// Loop over each file
			for (String name : dirList)
			{
				// Only validate regular xml files
				File tempXMLFile = new File(FileUtils.fileSlashes(tempDir + "/") + name);
				if (!tempXMLFile.isDirectory() && tempXMLFile.exists()
						&& name.endsWith(".xml"))
				{
					// Compute the xml file path
					String xmlFilePath = FileUtils.fileSlashes(tempDir + "/") + name;
					
					// Validate the xml
					try
					{
						RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(xmlFilePath, xsdFilePath);
					}
					catch (Exception e)
					{
						// A failing file is reported as csRmaIesXMLFileIsNotWellFormedForSchema,
						// naming the entry and the schema, with the parser's exception as the
						// cause.
						IdcMessage msg = new IdcMessage("csRmaIesXMLFileIsNotWellFormedForSchema", new Object[]{name, dSchemaName});
						m_service.createServiceException(e, LocaleUtils.encodeMessage(msg));
					}
				}
			}
			}
			finally
			{
				FileUtils.deleteDirectory(new File(tempDir), true);
			}
		}
		else if (xmlFileExt.equalsIgnoreCase("xml"))
		{
			// Check if a single file was given
			File tempXMLFile = new File(filePath);
			// A plain .xml import is validated only when the file exists; extensions other than
			// zip and xml skip validation entirely.
			if (tempXMLFile.exists())
			{
				try
				{
					RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(filePath, xsdFilePath);
				}
				catch (Exception e)
				{
					IdcMessage msg = new IdcMessage("csRmaIesXMLFileIsNotWellFormedForSchema", new Object[]{FileUtils.getName(filePath), dSchemaName});
					m_service.createServiceException(e, LocaleUtils.encodeMessage(msg));
				}
			}
		}
	}

	/**
	 * validateAndParseXMLFileUsingXSD
	 *
	 * @throws DataException
	 * @throws ServiceException
	 *
	 */
	public void validateAndParseXMLFileUsingXSD() throws DataException,ServiceException
	{
		// Make sure the file name was provided
		String filePath = m_binder.getLocal("dImportFileName:path");
		if ((filePath == null) || (filePath.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Check that we were given a import file name
		String dImportFileName = m_binder.getLocal("dImportFileName");
		// dImportFileName is required as well, because a single-file import uses it as
		// dCurrentXMLFileName and as the name in error messages.
		if ((dImportFileName == null) || (dImportFileName.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaImportFileNameRequired", new Object[0]);
			m_service.createServiceException(msg);
		}


		// Figure out if we are parsing a zip file or single XML file
		String extension = FileUtils.getExtension(filePath);	
		boolean isFileFound = false;
		// Action parameter 0 names the sub-service that validateAndParseXMLFileUsingXSDEx runs
		// once for each XML file.
		String serviceName = m_currentAction.getParamAt(0);
		if (extension.equalsIgnoreCase("zip"))
		{			
			// open the zip file out
			ZipFile zipFile;		
			try
			{
				// Zip entries are read in place without extracting them; every non-directory entry
				// whose name ends in .xml, in any case, is parsed in archive order.
				zipFile = new ZipFile(filePath);
			}
			catch (Exception e)
			{
				IdcMessage message = new IdcMessage("csRmaIesErrorWithZipFile", new Object[0]);
				throw new ServiceException(e, message);
			}

			Enumeration zipEntries = zipFile.entries();
			try
			{
			while (zipEntries.hasMoreElements())
			{
				// See if we found something
				ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
				if (zipEntry.isDirectory())
				{
					continue;
				}
				
				// See if this is an xml file
				String name = zipEntry.getName();
				String nameL = name.toLowerCase();
				if (nameL.endsWith(".xml"))
				{
					isFileFound = true;
					InputSource inputSource = new InputSource();
					InputStream inputStream = null;
					try
					{
						inputStream = zipFile.getInputStream(zipEntry);
						inputSource = new InputSource(inputStream);
						// The encoding set on the InputSource is the one the parser uses, so every
						// entry is read as UTF-8.
						inputSource.setEncoding("UTF-8");	
					}
					catch(IOException ioe)
					{
						IdcMessage message = new IdcMessage("csRmaIesErrorWithXMLFile", new Object[]{name});
						throw new DataException(ioe, message);
					}
					
					// Call the XML parser
					try
					{
						// Make the debug info for the parse
						m_binder.putLocal("dCurrentXMLFileName", name);					
						// dCurrentXMLFileName is set before each parse so that the messages logged
						// in validateAndParseXMLFileUsingXSDEx name this entry.
						validateAndParseXMLFileUsingXSDEx(inputSource, m_binder, m_service, serviceName);
					}
					catch (Exception e)
					{
						IdcMessage message = new IdcMessage("csRmaIesparsingXMLFile", new Object[]{name});
						// Parse and sub-service failures inside the per-file step are only logged
						// and do not reach this catch; any other exception from that step is
						// wrapped as csRmaIesparsingXMLFile for this file.
						throw new DataException(e, message);
					}
					finally
					{
						FileUtils.closeObject(inputStream);
					}
				}
			}
			}
			finally
			{
				FileUtils.close(zipFile);
			}
		}
		else if (extension.equalsIgnoreCase("xml"))
		{
			isFileFound = true;
			
			// Create the input source from which the parser will read the document
			InputStream inputStream = null;
			InputSource inputSource = new InputSource();
			String dCurrentXMLFileName = dImportFileName;
			try
			{
				inputStream = new FileInputStream(filePath);
				inputSource = new InputSource(inputStream);
				inputSource.setEncoding("UTF-8");
		
				// Call the XML parser
				// Make the debug info for the parse
				m_binder.putLocal("dCurrentXMLFileName", dCurrentXMLFileName);
				validateAndParseXMLFileUsingXSDEx(inputSource, m_binder, m_service, serviceName);

			}
			catch (Exception e)
			{
				IdcMessage message = new IdcMessage("csRmaIesparsingXMLFile", new Object[]{dCurrentXMLFileName});
				throw new DataException(e, message);
			}
			finally
			{
				FileUtils.closeObject(inputStream);
			}
		}

		// Make sure we found at least one file
		if( !isFileFound )
		{
			// isFileFound stays false when the extension is neither zip nor xml, or when the zip
			// holds no .xml entries; both cases report csRmaImportFilePathRequired.
			IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Make sure we were able to import at least one file
		boolean hasOneSuccess = StringUtils.convertToBool(m_binder.getLocal("hasOneSuccess"), false);
		if( !hasOneSuccess )
		{
			IdcMessage msg = new IdcMessage("csRmaIesUnableToImportAnyFiles", new Object[0]);
			m_service.createServiceException(msg);
		}
	} 

	/**
	 * validateAndParseXMLFileUsingXSDEx
	 * 
	 * @param inputSource
	 * @param db
	 * @param service
	 * @param serviceName
	 * @throws DataException
	 * @throws ServiceException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void validateAndParseXMLFileUsingXSDEx( InputSource inputSource, DataBinder db, 
			Service service, String serviceName ) throws DataException, ServiceException, SAXException, IOException
	{
		// Create an XML reader that does not resolve external entities
		XMLReader xmlr = XMLReaderFactory.createXMLReader();
		// External general and parameter entities are switched off, so content the document
		// references from outside is not included. Every reader built in this class sets the same
		// two features.
		xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Add our handler to the reader
		RmaXMLSAXHandler xmlHandler = new RmaXMLSAXHandler(db, service);
		// RmaXMLSAXHandler collects the parsed content, and generateDocInfo below turns it into a
		// binder even when parsing stopped part way.
		xmlr.setContentHandler(xmlHandler);
		
		// Parse the file
		String fileName = db.getLocal( "dCurrentXMLFileName" );
		boolean isSuccess = true;
		try
		{
			// A parse failure is logged and marks this file unsuccessful, but processing continues
			// with whatever the handler captured.
			xmlr.parse(inputSource);
		}
		catch (Exception e)
		{
			IdcMessage msg = new IdcMessage("csRmaIesparsingXMLFile", new Object[]{fileName});
			Report.error("rma", null, msg + e.getMessage(), new Object[0]);
			db.putLocal("hasErrors", "1");
			isSuccess = false;
		}
		
		// Parsing the binder into an idc binder
		DataBinder docInfo = xmlHandler.generateDocInfo();
		
		// Save the entire docInfo binder for debug
		try
		{
			// Each parsed binder is written to the temporary directory as <counter>.hda for
			// inspection; a failure here is only logged.
			ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(),
					DataBinder.getNextFileCounter() + ".hda", docInfo, true, false);
		}
		catch (Exception e)
		{
			IdcMessage msg = new IdcMessage("csRmaIesUnableToCreateDebugFile", new Object[0]);
			Report.error("rma", null, msg);
		}

		// Backup the local data so we can merge the binder and still have some of the original values
		String aArchiveName = m_binder.getLocal("aArchiveName");		
		// The backup is taken from m_binder while db is the binder that gets overwritten; the
		// caller passes m_binder as db, so they are the same object there. aArchiveName is carried
		// over because docInfo's locals replace everything else.
		Properties props = (Properties) m_binder.getLocalData().clone();		
		db.setLocalData(docInfo.getLocalData());
		db.putLocal("aArchiveName", aArchiveName);
		
		// prepare the DOC_INFO result set to hold 1 row for the doInfo service
		DataResultSet drset = (DataResultSet) docInfo.getResultSet("DOC_INFO");
		// A missing DOC_INFO becomes an empty result set so that the sub-service still receives
		// one; an existing one is rewound so that its first row is the current row read below.
		if (drset == null)
		{
			drset = new DataResultSet();
		}
		else
		{
			drset.first();
		}
		
		// Validate the xml against the schema
		try
		{
			// Validate the xml by generating the record xml
			// Any errors thrown are reported in the log
			String dSchemaID = (String) m_service.getCachedObject("dSchemaID");	
			// dSchemaID comes from the service cache filled by loadIESArchiveInfo, not from the
			// binder, whose locals have just been replaced.
			RmaImportExportSchemaSAXTransformer trans = new RmaImportExportSchemaSAXTransformer(
					m_service, m_workspace, dSchemaID, true);
			Properties row = drset.getCurrentRowProps();
			// generateRecordXML runs only as a check on the current DOC_INFO row, and its result
			// is not kept. Any exception is only logged, so a validation failure on its own does
			// not stop the sub-service call.
			trans.generateRecordXML(null, row);
		}
		catch (Exception e)
		{
			IdcMessage msg = new IdcMessage("csRmaIesXmlValidationFailed", new Object[]{fileName});
			Report.error("rma", null, msg + e.getMessage(), new Object[0]);
		}
		
		// add our result set to our binder
		db.addResultSet("DOC_INFO", drset);
		
		// call the service which will either edit or create the record
		try
		{
			// The sub-service runs against db, now loaded with the parsed locals and DOC_INFO; a
			// failure is logged and clears isSuccess.
			service.executeService(serviceName);
		}
		catch (Exception e)
		{
			IdcMessage msg = new IdcMessage("csRmaIesUnableToCallSubservice", new Object[]{serviceName, fileName});
			Report.error("rma", null, msg + e.getMessage(), new Object[0]);
			isSuccess = false;
		}
		
		// remove the doc info result set which is no longer needed and restore
		// the local data that we backed up
		db.setLocalData(props);
		// hasOneSuccess is put after the backup is restored, so it lands in the binder's real
		// locals; later files back up those locals too, so once set, the flag stays set.
		if( isSuccess )
		{
			db.putLocal("hasOneSuccess", "1");
		}
		db.removeResultSet("DOC_INFO");
	}

	/**
	 * loadIESArchiveInfo
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void loadIESArchiveInfo() throws DataException, ServiceException
	{
		// Make sure the schema ID is set
		String dSchemaID = m_binder.getLocal("dSchemaID"); 
		// dSchemaID is required because it is cached on the service at the end, for
		// validateAndParseXMLFileUsingXSDEx, which reads it after the binder's locals have been
		// replaced.
		if( dSchemaID == null || dSchemaID.length() == 0 )
		{
	        IdcMessage msg = new IdcMessage( "csRmaSchemaIDRequired", new Object[0] );
	        m_service.createServiceException( msg );			
		}

		// Make sure the schema name is set
		String schemaName = this.m_binder.getLocal("dSchemaName");
		if ((schemaName == null) || (schemaName.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired", new Object[0]);
			m_service.createServiceException(msg);
		}		
		
		// Create the archive name
		String archiveName = schemaName + DataBinder.getNextFileCounter();
		// The archive name is the schema name followed by the binder's next file counter; for
		// example, schema S with counter 42 gives S42. validateAndParseXMLFileUsingXSDEx carries
		// this value across each file.
		m_binder.putLocal("aArchiveName", archiveName);
		
		// Set other metadata
		m_binder.putLocal("aArchiveDateFormat", "yyyy-MM-dd{ }['T']HH:mm:ss{.SSS}{zzzz}");
		m_binder.putLocal("aArchiveItemsInSubFolder", "100");
		
		// Set the necessary metadata for the archive
		DataResultSet defaultMetadata = new DataResultSet(new String[]{"dDocType", "dSecurityGroup", "dDocAuthor"});
		Vector fieldRow = new Vector();
		fieldRow.add("Document");
		fieldRow.add("RecordsGroup");
		fieldRow.add("");
		defaultMetadata.addRow(fieldRow);
		m_binder.addResultSet("DEFAULT_METADATA", defaultMetadata);
		
		// Save the schema ID in the cache
		m_service.setCachedObject("dSchemaID", dSchemaID);
	}
	
	/**
	 * loadIESFieldsInfo
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void loadIESFieldsInfo() throws DataException, ServiceException
	{
		// Load the schema fields
		String rsetName = m_currentAction.getParamAt(0);
		// Parameter 0 names the result set of all schema definitions. Rows with dDefIsTopLevel 1
		// are the top-level elements, and rows whose dDefMappableIn equals a top-level dDefID are
		// that element's children.
		DataResultSet drset = (DataResultSet) m_binder.getResultSet(rsetName);
		
		// Get only the first level elements mapped
		DataResultSet topLevelElementsRS = new DataResultSet();
		topLevelElementsRS.copyFieldInfo(drset);
		topLevelElementsRS.copySimpleFiltered(drset, "dDefIsTopLevel", "1");
		
		// Determine if we are generating a folder xml or record xml
		boolean isRecord = false;
		// Parameter 1 equal to record, matched exactly here, selects the dDefRecordMappedTo column
		// for children; any other value selects dDefFolderMappedTo.
		if( m_currentAction.getParamAt(1).equals("record") )
		{
			isRecord = true;
		}
		
		// Fetch the auxillary metadata sets
		DataResultSet auxRS = SharedObjects.getTable("AuxiliaryMetadataSetList");
		
		// Create a hash map of the top level elements
		HashMap<String, String> topLevelElementsMap = new HashMap<String, String>();
		HashMap<String, String> auxMetaSetNameMap = new HashMap<String, String>();
		HashMap<String, String> elementsMappedInMap = new HashMap<String, String>();
		HashMap<String, String> attributesMappedInMap = new HashMap<String, String>();
		topLevelElementsRS.first();
		while( topLevelElementsRS.isRowPresent() )
		{
			// Get the element information
			String dDefID = 			 ResultSetUtils.getValue(topLevelElementsRS, "dDefID");
			String dElementName = 		 ResultSetUtils.getValue(topLevelElementsRS, "dDefName");
			String dTopLevelMappedTo = 	 ResultSetUtils.getValue(topLevelElementsRS, "dDefRecordMappedTo");
			
			// Check if the mapping name is an auxiliary metadata set
			if( auxRS != null )
			{
				// findRow positions auxRS on the matching dMetadataSet row, which is why getValue
				// then reads from that row. The element is recorded against the set only when a
				// <set>Definition table with a current row exists; for example, mapping MySet
				// needs the table MySetDefinition.
				Vector vec = auxRS.findRow(ResultSetUtils.getIndexMustExist(auxRS, "dMetadataSet"), dTopLevelMappedTo);
				if( vec != null )
				{
					// Add this resultset to the aux meta set
					String metadataSetName = ResultSetUtils.getValue(auxRS, "dMetadataSet");
					
					// Make sure the XXXDefinition exists
					DataResultSet tempRS = SharedObjects.getTable(metadataSetName + "Definition");
					if( tempRS != null && tempRS.isRowPresent() )
					{
						auxMetaSetNameMap.put(dElementName, metadataSetName);
					}
				}
			}
			
			// Add the top level element to the hash map
			topLevelElementsMap.put(dElementName, dDefID);
			
			// Get all the child elements for this top level element
			DataResultSet childNodesRS = new DataResultSet();
			childNodesRS.copyFieldInfo(drset);
			childNodesRS.copySimpleFiltered(drset, "dDefMappableIn", dDefID);
			
			// Create a hash map of the child nodes
			HashMap<String, String> childElementsMap = new HashMap<String, String>();
			HashMap<String, String> childAttributesMap = new HashMap<String, String>();
			childNodesRS.first();
			while( childNodesRS.isRowPresent() )
			{
				// Get the element information
				String dChildElementName = 	  ResultSetUtils.getValue(childNodesRS, "dDefName");
				String dDefFolderMappedTo =	  ResultSetUtils.getValue(childNodesRS, "dDefFolderMappedTo");
				String dDefRecordMappedTo =	  ResultSetUtils.getValue(childNodesRS, "dDefRecordMappedTo");
				String dDefTag = 			  ResultSetUtils.getValue(childNodesRS, "dDefTag");
			
				// Get the field name based on whether this is a folder or a record
				String fieldName = dDefFolderMappedTo;
				if( isRecord == true )
				{
					fieldName = dDefRecordMappedTo;
				}
				
				// Add the child element to the map
				if( !fieldName.equals("-1") )
				{
					if(dDefTag.equalsIgnoreCase("element"))
					{
						childElementsMap.put(dChildElementName, fieldName);
						elementsMappedInMap.put(dChildElementName, dElementName);
					}
					else
					{
						childAttributesMap.put(dChildElementName, fieldName);
						attributesMappedInMap.put(dChildElementName, dElementName);
					}
				}

				// Get the next row
				childNodesRS.next();
			}
			
			// Add the child nodes hash map to the cache
			m_service.setCachedObject(dElementName + "ElementMappedToFields", childElementsMap);			
			// Each top-level element gets two maps from child name to field name, cached under its
			// name plus a suffix; for example, element Item gives ItemElementMappedToFields and
			// ItemAttributesMappedToFields.
			m_service.setCachedObject(dElementName + "AttributesMappedToFields", childAttributesMap);			
						
			// Get the next row
			topLevelElementsRS.next();
		}
		
		// Cache the top level elements name
		m_service.setCachedObject("TopLevelMappedNodes", topLevelElementsMap);
		// These four maps are cached even when empty, so every key is present after this action
		// runs.
		m_service.setCachedObject("AuxMetaSetNameMap", auxMetaSetNameMap);
		m_service.setCachedObject("ElementsMappedInMap", elementsMappedInMap);
		m_service.setCachedObject("AttributesMappedInMap", attributesMappedInMap);
	}

	/**
	 * iesImportFolders
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void iesImportFolders() throws DataException, ServiceException
	{
		// Make sure the schema ID is set
		String schemaID = m_binder.getLocal("dSchemaID");
		String filePath = m_binder.getLocal("dImportFileName:path");
		if ((schemaID == null) || (schemaID.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired", new Object[0]);
			m_service.createServiceException(msg);
		}

		// Make sure the file name was provided
		if ((filePath == null) || (filePath.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired", new Object[0]);
			m_service.createServiceException(msg);
		}

		// Clean up the paths
		filePath = FileUtils.fileSlashes(filePath);
		// file, the bare name, labels a single-file import in error messages and is passed on as
		// its entry name.
		String file = FileUtils.getName(filePath);
		String extension = FileUtils.getExtension(filePath);
		
		// Check if the file exists
		if (FileUtils.checkFile(filePath, true, false) != 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesImportFileNotFound", new Object[0]);
			m_service.createServiceException(msg);
		}

		// Must be an zip or xml
		if (!extension.equalsIgnoreCase("zip")
				&& !extension.equalsIgnoreCase("xml"))
		{
			IdcMessage msg = new IdcMessage("csRmaIesImportFileNotXmlOrZip", new Object[0]);
			m_service.createServiceException(msg);
		}

		// Figure out if we are parsing a zip file or single XML file
		if (extension.equalsIgnoreCase("zip"))
		{
			// open the zip file out
			ZipFile zipFile;
			try
			{
				// All entries are gathered into a list up front because iesImportFoldersFromZip
				// may go back over a subset of them.
				zipFile = new ZipFile(filePath);
			}
			catch (Exception e)
			{
				IdcMessage message = new IdcMessage("csRmaIesErrorWithZipFile", new Object[0]);
				throw new ServiceException(e, message);
			}

			// Collect all the entries of the zip
			ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();
			Enumeration entriesEnum = zipFile.entries();
			while (entriesEnum.hasMoreElements())
			{
				entries.add((ZipEntry)entriesEnum.nextElement());
			}
			
			// Start importing
			try
			{
				iesImportFoldersFromZip(zipFile, entries);
			}
			finally
			{
				FileUtils.close(zipFile);
			}
			
		}
		else
		{
			// Set up the variables
			InputSource inputSource = null;
			InputStream inputStream = null;
			try
			{
				// Setup components
				inputStream = new FileInputStream(filePath);
				inputSource = new InputSource(inputStream);
				inputSource.setEncoding("UTF-8");
				
				// Start the import
				iesImportSingleFolder( inputSource, file );
			}
			catch (IOException ioe)
			{
				// Only I/O failures are wrapped here, since a parse failure already arrives as a
				// ServiceException. A false result, meaning the parent folder is missing, is not
				// acted on for a single file.
				IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", new Object[]{file});
				throw new DataException(ioe, msg);
			}
			finally
			{
				// Close resources
				FileUtils.closeObject(inputStream);
			}
		}
	}

	/**
	 * Imports the entries in passes. Each .xml entry whose parent folder is already in the
	 * database is created or edited; entries whose parent is missing are collected and retried in
	 * a recursive pass. For example, with child.xml listed before parent.xml, pass one imports
	 * parent.xml and skips child.xml, and pass two imports child.xml. A pass that skips every
	 * entry it was given is reported as csRmaIesParentFoldersNotFound.
	 */
	private void iesImportFoldersFromZip(ZipFile zipFile, ArrayList<ZipEntry> entries) throws DataException, ServiceException
	{
		ArrayList<ZipEntry> skippedEntries = new ArrayList<ZipEntry>();
		for (ZipEntry entry : entries)
		{
			// Check if it's a dir or not
			if (entry.isDirectory())
			{ 
				continue;
			}
			
			// Setup
			String name = entry.getName();
			
			// Set up the variables
			InputSource inputSource = null;
			try
			{
				// Setup components
				inputSource = new InputSource(zipFile.getInputStream(entry));
				// The entry stream is opened before the .xml check, so an unreadable entry of any
				// type fails the whole import.
				inputSource.setEncoding("UTF-8");
			}
			catch (IOException ioe)
			{
				IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", new Object[]{name});
				throw new ServiceException(ioe, msg);
			}
						
			// See if its an xml file
			String nameL = name.toLowerCase();
			if (nameL.endsWith(".xml"))
			{
				// Since we can't be sure to know the order of the files so we loop until we successfully import all of them
				// So, if we can't import a file, we'll add it to an arraylist and the try again down below
				boolean status = iesImportSingleFolder( inputSource, name );
				if( !status )
				{
					skippedEntries.add(entry);
				}
			}
		}
		
		// Fail if none of the entries could be imported
		if( skippedEntries.size() == entries.size() )
		{		
			// Directories and non-.xml entries count towards entries.size() but are never added to
			// skippedEntries, so this only trips when every entry given to the pass is a skipped
			// .xml.
			IdcMessage msg = new IdcMessage("csRmaIesParentFoldersNotFound", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Try to import the skipped ones
		if( skippedEntries.size() > 0 )
		{
			iesImportFoldersFromZip(zipFile, skippedEntries);
		}
	}
	
	/**
	 * Parses one folder XML and runs the create or edit sub-service for it. Returns false only
	 * when QparentMeta finds no row for the folder's dParentID, so that the caller can retry
	 * later. Returns true otherwise, including when the XML yields no FOLDER_INFO rows.
	 */
	private boolean iesImportSingleFolder( InputSource inputSource, String entryName ) throws DataException, ServiceException
	{
		// Setup parser variables
		RmaXMLSAXHandler xmlHandler = null;
		
		// Try to parse it
		try
		{
			// Create an XML reader that does not resolve external entities
			XMLReader xmlr = XMLReaderFactory.createXMLReader();
			xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Add our handler to the reader
			xmlHandler = new RmaXMLSAXHandler(m_binder, m_service);
			xmlr.setContentHandler(xmlHandler);
			
			// Finally, parse the file
			xmlr.parse(inputSource);
		}
		catch (Exception e)
		{
			// Any parse error is rethrown with the entry name, so one malformed file fails the
			// import instead of being retried.
			IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", new Object[]{entryName});
			throw new ServiceException(e, msg);
		}
		
		// This point can only be reached if xml was successfully parsed
		// so parse the doc from IES into a cached object that we can
		// call the createFolderSub service with
		DataBinder folderInfo = xmlHandler.generateFolderInfo();
		ResultSet rset = folderInfo.getResultSet("FOLDER_INFO");
	
		// Convert the iterator into a drset
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// Parse the document and see if it is valid
		// If it is valid, then we'll get the info back
		// and call the add or edit services accordingly
		if( drset.isEmpty() )
		{
			return true;
		}
		else
		{
			// See if we can find the parent
			int parentIndex = drset.getFieldInfoIndex("dParentID");
			// A FOLDER_INFO without a dParentID column skips the parent check and is imported
			// straight away.
			if (parentIndex >= 0)
			{				
				String parentID = drset.getStringValue(parentIndex);					
				DataBinder db = new DataBinder();
				db.putLocal("dParentID", parentID);
				ResultSet parentMeta = m_workspace.createResultSet("QparentMeta", db);
				if( parentMeta.isEmpty() )
				{
					return false;
				}					
			}
						
			// Make sure all the required fields are present, otherwise add them
			int sgIndex = drset.getFieldInfoIndex("dSecurityGroup");
			// dSecurityGroup, dDocAuthor and dFolderName are each added as a column when absent,
			// and filled when empty, with RecordsGroup, sysadmin and Folder respectively; values
			// that are already present are kept.
			if( sgIndex == -1 )
			{
				ArrayList fields = new ArrayList();
				FieldInfo fi = new FieldInfo();
				fi.m_name = "dSecurityGroup";
				fi.m_type = 6;
				fields.add(fi);						
				
				// The new column is merged into the result set and its index looked up again
				// before the default is set on the current row.
				drset.mergeFieldsWithFlags(fields, 0);
				
				sgIndex = drset.getFieldInfoIndex("dSecurityGroup");
				drset.setCurrentValue(sgIndex, "RecordsGroup");									
			}
			else
			{
				String sg = drset.getStringValueByName("dSecurityGroup");
				if( sg == null || sg.length() == 0 )
				{
					drset.setCurrentValue(sgIndex, "RecordsGroup");									
				}
			}
			
			int authIndex = drset.getFieldInfoIndex("dDocAuthor");
			if( authIndex == -1 )
			{
				ArrayList fields = new ArrayList();
				FieldInfo fi = new FieldInfo();
				fi.m_name = "dDocAuthor";
				fi.m_type = 6;
				fields.add(fi);						
				
				drset.mergeFieldsWithFlags(fields, 0);
				
				authIndex = drset.getFieldInfoIndex("dDocAuthor");
				drset.setCurrentValue(authIndex, "sysadmin");												
			}
			else
			{
				String auth = drset.getStringValueByName("dDocAuthor");
				if( auth == null || auth.length() == 0 )
				{
					drset.setCurrentValue(authIndex, "sysadmin");				
				}
			}

			int nameIndex = drset.getFieldInfoIndex("dFolderName");
			if( nameIndex == -1 )
			{
				ArrayList fields = new ArrayList();
				FieldInfo fi = new FieldInfo();
				fi.m_name = "dFolderName";
				fi.m_type = 6;
				fields.add(fi);						
				
				drset.mergeFieldsWithFlags(fields, 0);
				
				nameIndex = drset.getFieldInfoIndex("dFolderName");
				drset.setCurrentValue(nameIndex, "Folder");				
			}
			else
			{
				String folName = drset.getStringValueByName("dFolderName");
				if( folName == null || folName.length() == 0 )
				{
					drset.setCurrentValue(nameIndex, "Folder");									
				}
			}				
			
			// Now add this result set
			folderInfo.addResultSet("FOLDER_INFO", drset);
			
			// See if we are adding or editing a folder
			String serviceName = "CREATE_FOLDER_SUB_SERVICE";
			// EDIT_FOLDER_SUB is chosen when QfolderMeta already finds the dFolderID; otherwise
			// CREATE_FOLDER_SUB_SERVICE runs.
			DataBinder queryDB = new DataBinder();
			queryDB.putLocal("dFolderID", drset.getStringValueByName("dFolderID"));
			ResultSet folderMeta = m_workspace.createResultSet("QfolderMeta", queryDB);
			if( !folderMeta.isEmpty() )
			{
				serviceName = "EDIT_FOLDER_SUB";
			}

			// For debugging
			ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(), DataBinder.getNextFileCounter() + ".hda", 
						folderInfo, true, false);
			
			// Backup the original binder
			Properties props = (Properties)m_binder.getLocalData().clone();
			// m_binder's locals are swapped for the parsed folder locals, and FOLDER_INFO is
			// rewound to its first row, so the sub-service sees only this folder's values; the
			// backup is put back afterwards.
			m_binder.setLocalData(folderInfo.getLocalData());
			
			// Add the result set to the binder
			DataResultSet folInfo = (DataResultSet) folderInfo.getResultSet( "FOLDER_INFO" );
			folInfo.first();
			m_binder.addResultSet("FOLDER_INFO", folInfo);
			
			// Now call the correct service
			m_service.executeService( serviceName );
			
			// Restore the original binder
			m_binder.setLocalData(props);
			// clearResultSets drops every result set from m_binder, not only FOLDER_INFO, so no
			// result set in the binder survives a folder import.
			m_binder.clearResultSets();
			
			m_binder.removeResultSet("FOLDER_INFO");
		}		
		
		return true;
	}

	/**
	 * deleteImportExportSchema
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void deleteImportExportSchema() throws DataException, ServiceException
	{
		// Check if the schema ID was provided
		String schemaID = m_binder.getLocal("dSchemaID");
		if ((schemaID == null) || (schemaID.length() == 0))
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired", new Object[0]);
			m_service.createServiceException(msg);
		}
		
		// Check if the schema exists
		DataBinder binder = new DataBinder();
		binder.putLocal("dSchemaID", schemaID);
		// QimportExportSchema must return a row; its current row supplies dSchemaFile, which is
		// read before the rows are deleted.
		ResultSet rset = m_workspace.createResultSet("QimportExportSchema", binder);
		if (rset.isEmpty())
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaDoesNotExist", new Object[0]);
			m_service.createServiceException(msg);
		}		
		
		// Get the schema file name to delete
		String schemaFile = ResultSetUtils.getValue(rset, "dSchemaFile");

		// Delete the database values
		m_workspace.execute("DimportExportSchema", binder);
		// The schema row and its element definitions are removed with the same binder, both keyed
		// by dSchemaID.
		m_workspace.execute("DimportExportSchemaDefs", binder);
		
		// Delete the schema file (Leave if it doesn't exist)
		// Construct the schema location
		String dataDir = DirectoryLocator.getAppDataDirectory();
		dataDir = dataDir + "norraNo/importExportSchemas/";
		// The stored copy is deleted from the schema folder. For a zip, the unpacked folder that
		// validateXMLUsingXSD may have created beside it is not touched here.
		FileUtils.deleteFile(dataDir + schemaFile);
	}
	
	/**
	 * addImportExportSchema
	 * 
	 * <pre>
	 * The steps are as follows:
	 * 	1. 	Get all existing schemas
	 * 	1.5 Determine if new or existing schema
	 *  2. 	Determine what the next id will be
	 *  2.5	Check that you have a schema name
	 *  3. 	Check if the schema name already exists
	 *  3. 	Check if the schema description exists
	 *  4.	Check that you have a schema file path
	 *  5.	Check if the file name already exists
	 *  6.	Check that you have a file encoding
	 * 	7.	Copy the schema to the schema folder
	 * 	8.	Directly insert schema info into the database
	 * 	9. 	Schema is read and all tags are parsed and inserted into the database
	 * 		with unique names
	 * </pre>
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void addImportExportSchema() throws DataException, ServiceException
	{
		// (1) Get all existing schemas
		DataBinder argBinder = new DataBinder();
		if (argBinder.m_javaEncoding == null)
		{
			argBinder.m_javaEncoding = "UTF-8";
		}
		// All registered schemas are copied into iesAll once, so that the duplicate name and file
		// checks below can search them.
		ResultSet iesAllRset = m_workspace.createResultSet("QimportExportSchemaAll", argBinder);
		DataResultSet iesAll = new DataResultSet();
		iesAll.copy(iesAllRset);
		
		// (1.5) Find out if you are in new mode or edit mode
		String strSchemaID = m_binder.getLocal("dSchemaID");		
		boolean isNewSchema = false;
		// An empty dSchemaID means a new schema, and its ID is the current maximum plus one, with
		// 0 as the parse fallback; for example, a maximum of 7 gives 8. In edit mode the given ID
		// is kept and the duplicate checks are skipped.
		if( strSchemaID == null || strSchemaID.length() == 0 )
		{
			// (2) Determine what the next ID will be
			ResultSet rset = m_workspace.createResultSet("QimportExportSchemasMaxID", argBinder);
			strSchemaID = rset.getStringValueByName("dSchemaID");
			isNewSchema = true;
		}
		int schemaID = NumberUtils.parseInteger(strSchemaID, 0);
		if( isNewSchema )
		{
			schemaID++;
		}

		// (2.5) Check that you have a schema name
		String schemaName = m_binder.getLocal("dSchemaName");			
		if( schemaName == null || schemaName.length() == 0 )
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired", new Object[0]);
			m_service.createServiceException(msg);		
		}
		
		// (3) Now see if that schema name exists
		// Only check if in new mode
		if( isNewSchema )
		{
			if( ResultSetUtils.findValue(iesAll, "dSchemaName", schemaName, "dSchemaID") != null )		
			{
				IdcMessage msg = new IdcMessage("csRmaDuplicateSchemaName", new Object[0]);
				m_service.createServiceException(msg);	
			}
		}

		// (3.5) Check if schema description
		String schemaDescription = m_binder.getLocal("dSchemaDescription");
		if( schemaDescription == null )
		{
			schemaDescription = "";
		}

		// (4) Make sure the file name was provided
		String filePath = this.m_binder.getLocal("dSchemaFilePath:path");
		if( filePath == null || filePath.length() == 0 )
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaFilePathRequired", new Object[0]);
			m_service.createServiceException(msg);
		}

		// (5) Check if the file name already exists in the database
		String fileName = m_binder.getLocal("dSchemaFile");
		// Only the base name of dSchemaFile is stored and used as the copy's file name; for
		// example, dir/s.zip becomes s.zip once slashes are normalised.
		fileName = FileUtils.fileSlashes(fileName);
		fileName = FileUtils.getName(fileName);
		if( isNewSchema ) // only check for new data
		{
			if( ResultSetUtils.findValue(iesAll, "dSchemaFile", fileName, "dSchemaID") != null )
			{
				IdcMessage msg = new IdcMessage("csRmaDuplicateSchemaFile", new Object[0]);
				m_service.createServiceException(msg);			
			}
		}

		// (6) Determine the file encoding
		String fileEncoding = m_binder.getLocal("dFileEncoding");
		if( fileEncoding == null )
		{
			fileEncoding = "";
		}

		// (6.5) Now we need to determine if its a zip file or xml schema we are parsing
		String extension = FileUtils.getExtension(filePath);
	
		// (7) Now we copy the file to the schema directory
		String dataDir = DirectoryLocator.getAppDataDirectory();
		dataDir = dataDir + "norraNo/importExportSchemas/";
		// The schema folder is created if needed, and the file is copied in under its base name
		// before any database row is written.
		FileUtils.checkOrCreateDirectory(dataDir, 3);
		FileUtils.copyFile(filePath, dataDir + fileName);

		// ---------------------------------------------------------------------------------------------------------------
		// A new schema is inserted into the database; an existing schema passes its old field map
		// to the SAX handler instead.

		ResultSet oldFieldMap = null;
		if( isNewSchema )
		{
			// (8) We have all the information now, so insert the schema info
			DataBinder db = new DataBinder();
			// The schema row is inserted only for a new schema. In edit mode, the OLD_IES_MAP
			// result set from the binder is handed to the SAX handler instead.
			db.putLocal("dSchemaID", "" + schemaID);
			db.putLocal("dSchemaName", schemaName);
			db.putLocal("dSchemaDescription", schemaDescription);
			db.putLocal("dSchemaFile", fileName);
			db.putLocal("dFileEncoding", fileEncoding);
			
			m_workspace.execute("IimportExportSchema", db);
		}
		else
		{
			// If old schema, we must fetch the old location->schema mapping
			oldFieldMap = m_binder.getResultSet("OLD_IES_MAP");
		}
		// ---------------------------------------------------------------------------------------------------------------

		// (9) Parse the xsd files
		m_binder.putLocal("dSchemaID", "" + schemaID);
		// dSchemaID was written back just above, so later actions in the request see the newly
		// assigned ID.
		try
		{
			// Make the parser, without resolving external entities
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Create the SAX Handler
			RmaImportExportSchemaSAXHandler handler = new RmaImportExportSchemaSAXHandler(m_workspace, schemaID, oldFieldMap);
			// The same handler object receives both the content events and the parse errors.
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			
			// Create a map that stores namespaces referenced in each xsd file
			HashMap<String, HashMap> map = new HashMap<String, HashMap>();
			// map is keyed by each XSD's targetNamespace and holds, for each XSD, its xmlns URIs
			// mapped to their prefixes; a plain text scan builds it before any parsing.
			String targetNS = "";
			if( extension.equalsIgnoreCase("zip"))
			{
				// open the zip file out
				ZipFile zipFile = new ZipFile(filePath);
				Enumeration zipEntries = zipFile.entries();
				try
				{

				// Loop through the zip file, reading the xsd files
				while (zipEntries.hasMoreElements())
				{
					// Setup
					HashMap<String, String> submap = new HashMap<String, String>();
					ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
					if (zipEntry.isDirectory())
					{ 
						continue;
					}
					String name = zipEntry.getName();
					String nameL = name.toLowerCase();

					// If this is an xsd file, read its namespaces
					if (nameL.endsWith(".xsd"))
					{
						// Get all the namespaces on the root element for the xsd
						StringBuffer nsBuff = new StringBuffer();
						boolean inSchema = false;
						BufferedReader br = null;
						try
						{
							// Lines are collected from the first one containing ':schema ' until a
							// trimmed line ends with '>', so a prefixed schema start tag split
							// over several lines is joined with spaces. An unprefixed schema tag
							// is not matched.
							br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), "UTF-8"));
							for (String line = br.readLine(); line != null; line = br.readLine())
							{
								// Look for the start tag
								if (line.contains(":schema ") || inSchema == true)
								{
									// We found the start tag
									inSchema = true;
									String str = line.trim();
									nsBuff.append(str + " ");

									// Check for the end tag, if its found
									if (str.endsWith(">"))
									{
										break;
									}
								}
							}
						}
						finally
						{
							FileUtils.closeObject(br);
						}
						
						// This string should look like: <xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema"
						// targetNamespace="..." xmlns:prefix="..."
						// elementFormDefault="qualified" attributeFormDefault="qualified">
						// so extract the prefix and namespace from this
						String namespaces = nsBuff.toString();
						// The joined text starts with '<' and ends with '> ', so dropping the
						// first character and the last two leaves only the tag content; for
						// example, <xsd:schema a="1"> becomes xsd:schema a="1".
						if (namespaces.length() > 2)
						{
							namespaces = namespaces.substring(1, namespaces.length() - 2);
						}
						
						// Split into the minimum number of pieces
						String[] parts = namespaces.toString().split(" ");
						// For the part xmlns:ab="urn:x", colonIndex is 5 and equalsIndex is 8,
						// which gives prefix ab, and URI urn:x once the quote after '=' and the
						// closing quote are dropped.
						for(String part : parts)
						{
							if(part.startsWith("xmlns:"))
							{
								int colonIndex = part.indexOf(':');
								int equalsIndex = part.indexOf('=');
								String ns = part.substring(colonIndex + 1, equalsIndex);
								String uri = part.substring(equalsIndex + 2, part.length() - 1);
								
								// Add this to the submap of namespaces
								submap.put(uri, ns);
							}
							else if(part.startsWith("targetNamespace="))
							{
								int equalsIndex = part.indexOf("=");
								// The targetNamespace value is cut out the same way and becomes
								// the key under which this file's submap is stored.
								targetNS = part.substring(equalsIndex + 2, part.length() - 1);
																
								// Do not add this to the submap of namespaces
							}
						}
						map.put(targetNS, submap);
					}
				}
				}
				finally
				{
					FileUtils.close(zipFile);
				}
			}
			else if (extension.equalsIgnoreCase("xsd"))
			{
				// Create the submap of namespaces for this xsd
				HashMap<String, String> submap = new HashMap<String, String>();
				
				// Get all the namespaces on the root element for the xsd
				StringBuffer nsBuff = new StringBuffer();
				boolean inSchema = false;
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
					for (String line = br.readLine(); line != null; line = br.readLine())
					{
						// Look for the start tag
						if (line.contains(":schema ") || inSchema == true)
						{
							// We found the start tag
							inSchema = true;
							String str = line.trim();
							nsBuff.append(str + " ");

							// Check for the end tag, if its found
							if (str.endsWith(">"))
							{
								break;
							}
						}
					}
				}
				finally
				{
					FileUtils.closeObject(br);
				}
				
				// This string should look like: <xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema"
				// targetNamespace="..." xmlns:prefix="..."
				// elementFormDefault="qualified" attributeFormDefault="qualified">
				// so extract the prefix and namespace from this			
				String namespaces = nsBuff.toString();
				if (namespaces.length() > 2)
				{
					namespaces = namespaces.substring(1, namespaces.length() - 2);
				}
				
				// Split into the minimum number of pieces
				String[] parts = namespaces.toString().split(" ");
				for(String part : parts)
				{
					if(part.startsWith("xmlns:"))
					{
						int colonIndex = part.indexOf(':');
						int equalsIndex = part.indexOf('=');				
						String ns = part.substring(colonIndex + 1, equalsIndex);
						String uri = part.substring(equalsIndex + 2, part.length() - 1);
						
						// Add this to the submap of namespaces
						submap.put(uri, ns);
					}
					else if(part.startsWith("targetNamespace="))
					{
						int equalsIndex = part.indexOf("=");
						targetNS = part.substring(equalsIndex + 2, part.length() - 1);
										
						// Do not add this to the submap of namespaces
					}
				}

				// Add this submap to the map
				map.put(targetNS, submap);				
			}
			
			// Add this to the handler so it can convert the namespace to a prefix
			handler.m_nsMap = map;	
			
			// Read each xsd from the zip file and tell the parser to process it
			if( extension.equalsIgnoreCase("zip"))
			{
				// open the zip file out
				ZipFile zipFile = new ZipFile(filePath);

				// Loop through the zip entries
				Enumeration zipEntries = zipFile.entries();
				try
				{
				// The zip is walked a second time and each .xsd entry is parsed in archive order
				// with the same reader and handler, so one handler sees every file of the schema.
				while (zipEntries.hasMoreElements())
				{
					// Get the entry
					ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
					if (zipEntry.isDirectory())
					{ 
						continue;
					}
					String name = zipEntry.getName();
					String nameL = name.toLowerCase();

					// If this is an xsd file, parse it
					if (nameL.endsWith(".xsd"))
					{
						InputStream inputStream = zipFile.getInputStream(zipEntry);
						try
						{
							InputSource inputSource = new InputSource(inputStream);
							inputSource.setEncoding("UTF-8");
							xr.parse(inputSource);
						}
						finally
						{
							FileUtils.closeObject(inputStream);
						}
					}
				}
				}
				finally
				{
					FileUtils.close(zipFile);
				}
			}
			else if (extension.equalsIgnoreCase("xsd"))
			{
				// Setup components
				InputStream inputStream = new FileInputStream(filePath);
				try
				{
					InputSource inputSource = new InputSource(inputStream);
					inputSource.setEncoding("UTF-8");

					// Start the conversion
					xr.parse(inputSource);
				}
				finally
				{
					FileUtils.closeObject(inputStream);
				}
			}
			else
			{
				// Any other extension is rejected here, after the file has already been copied
				// and, for a new schema, its row inserted.
				IdcMessage msg = new IdcMessage("csRmaNotZipOrXsdFile", new Object[0]);
				m_service.createServiceException(msg);
			}
		}
		catch (Exception e)
		{
			// Every exception from the block, the rejection above included, is reported as
			// csRmaErrorParsingXsdFile with the original as its cause.
			IdcMessage message = new IdcMessage("csRmaErrorParsingXsdFile", new Object[0]);
			throw new ServiceException(e, message);
        }
				
		// (10) Its possible that new metadata formats were added, so reload the formats
		NorraNoTables.loadArchiveMetaDataFormats(m_workspace);
		
		// Invalidate the caches
		SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig");
		// The archive metadata formats are reloaded first, because new definitions can add
		// formats; then RmaArchiveMetaFormatList is marked dirty so that views built from it are
		// rebuilt.
		if (views != null)
		{
			SchemaViewData svd = (SchemaViewData) views.getData("RmaArchiveMetaFormatList");
			if (svd != null)
			{
				svd.markCacheDirty(svd, null, null);
			}
		}
	}
	
	/**
	 * getIESFieldsToMap
	 * 
	 * <pre>
	 * The steps are as follows:
	 * 	1. 	determine which element names you want to get
	 * 	2. 	determine which flag you want to search for IES
	 * 	3. 	get all elements in a drset and filter for the name
	 * 	3.5 determine schema type (Folder or Record)
	 * 	4.	copy the folder/record metaDefinition to a resultset that can be added to binder
	 * 	5.	if it is a Default metadata drset, merge the custom resultset
	 * 	7. 	add resultsets to binder
	 * 	8.	unique all resultset
	 * 	8.5 sort the resultset
	 * 	9.	add both to the binder
	 * </pre>
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 *  
	 */
	public void getIESFieldsToMap() throws ServiceException, DataException
	{
		// Does nothing without an action parameter. Parameter 0 names the top-level element result
		// set. For each row, the element's fields go into the binder as <dDefID>_FIELDS, for
		// example 12_FIELDS, along with the definition tables they map into.
		if (m_currentAction.getNumParams() > 0)
		{
			// Current Schema ID
			String schemaID = m_binder.getLocal("dSchemaID");
			
			// (8) Create a temp RS they help us combine definitions
			String[] metaDefFields = {"dResultSetName"};
			DataResultSet metaDefinitions = new DataResultSet(metaDefFields);

			// (1) determine which tag name you want to get
			DataResultSet topLevelRset = (DataResultSet) m_binder.getResultSet(m_currentAction.getParamAt(0));
			for (topLevelRset.first(); topLevelRset.isRowPresent(); topLevelRset.next())
			{
				// (2) determine which element flag you are looking for
				String defID = topLevelRset.getStringValueByName("dDefID");
				String schemaType = m_binder.getLocal("dSchemaType");
				
				// (3.5) Determine schema type
				boolean isFolderField = false;
				boolean isRecordField = false;
				// dSchemaType Record selects record mappings; any other value is treated as a
				// folder schema.
				if( schemaType.equals("Record") )
				{
					isRecordField = true;
				}
				else // otherwise its a folder, as folder is default schemaType
				{
					isFolderField = true;
				}

				// (3) get the mapping of the top level element for the schema type
				String defMappedTo = null;
				if( isFolderField == true)
				{
					defMappedTo = topLevelRset.getStringValueByName("dDefFolderMappedTo");
				}
				else if( isRecordField == true )
				{
					defMappedTo = topLevelRset.getStringValueByName("dDefRecordMappedTo");
				}
				
				// Now filter by dDefMappableIn
				// Fetch all schema elements from the database that map to the top level schema
				if( defMappedTo != null )
				{
					// A null mapping value skips the row, so no _FIELDS set is added for it.
					DataBinder db = new DataBinder();
					db.putLocal("dSchemaID", schemaID);
					db.putLocal("dDefMappableIn", defID);
					DataResultSet fieldRset = new DataResultSet();
					fieldRset.copy(m_workspace.createResultSet("QiesFieldMappableIn", db));

					// (4) copy the folder/record defresultset to the new rs
					if( !defMappedTo.equals("Default"))
					{
						// Copy a custom metadata definition
						DataResultSet customMetaDef = SharedObjects.getTable(defMappedTo + "Definition");
						// A mapping other than Default uses the shared table <name>Definition,
						// added to the binder under the plain name; for example, MySet adds table
						// MySetDefinition as MySet.
						m_binder.addResultSet(defMappedTo, customMetaDef );
						
						// add the defstring to the result set
						Vector v = new Vector();
						v.add(defMappedTo);
						metaDefinitions.addRow(v);
					}
					else if( isFolderField == true )
					{
						// Copy the default folder metadata definition
						DataResultSet folderMetaDef = new DataResultSet();
						folderMetaDef.copy(SharedObjects.getTable("FoldersMetaDefinition"));
	
						// (5) merge the custom folder metadata definition into it
						DataResultSet folderCustomMetaDef = SharedObjects.getTable("FoldersCustomMetaDefinition");
						// The default folder mapping combines FoldersMetaDefinition with
						// FoldersCustomMetaDefinition: their fields are united and their rows
						// merged by dName before the result is added.
						folderMetaDef.mergeFields(folderCustomMetaDef);
						folderMetaDef.merge("dName", folderCustomMetaDef, false);
						m_binder.addResultSet("FoldersMetaDefinition", folderMetaDef);
						
						// add the defstring to the result set so that we can track what we used for each field
						Vector v = new Vector();
						v.add("FoldersMetaDefinition");
						metaDefinitions.addRow(v);	
					}
					else if( isRecordField == true )
					{
						// (7.5) record fields use the document metadata definition
						Vector v = new Vector();
						// The default record mapping records only the DocMetaDefinition name; no
						// table is added to the binder for it.
						v.add("DocMetaDefinition");
						metaDefinitions.addRow(v);	
					}

					// (7) add the document fields to the binder
					getIESAnyFieldsToMap(fieldRset, isRecordField);
					// The any and anyAttribute children of this element already have their
					// <dDefID>_ANY_FIELDS sets from the call above when the field set is stored.
					m_binder.addResultSet(defID + "_FIELDS", fieldRset);
				}
			}

			// (8.5) Sort the resultset so that it is easy to isolate the unique metaDefinitions
			ResultSetUtils.sortResultSet(metaDefinitions, metaDefFields);
			
			// (7.5) Add the remaining metadefinition fields to the binder
			m_binder.addResultSet("IesMetaDefinitions", metaDefinitions );

			// (8) Unique the MetaDef rset
			DataResultSet uniqueMetaDefinitions = new DataResultSet();
			uniqueMetaDefinitions.mergeFields(metaDefinitions);
			String lastDef = "";
			// Duplicates are dropped by comparing each name only with the one before it, which
			// works because the set was sorted first. For example, FoldersMetaDefinition, MySet,
			// FoldersMetaDefinition sorts to FoldersMetaDefinition, FoldersMetaDefinition, MySet
			// and yields FoldersMetaDefinition, MySet.
			for (metaDefinitions.first(); metaDefinitions.isRowPresent(); metaDefinitions.next())
			{
				String curDef = metaDefinitions.getStringValueByName("dResultSetName");
				if( !curDef.equals(lastDef) )
				{
					Vector v = new Vector();
					v.add(curDef);
					uniqueMetaDefinitions.addRow(v);
					lastDef = curDef;
				}
			}

			// (9) Add the MetaDef RS to the binder
			m_binder.addResultSet("IesUniqueMetaDefinitions", uniqueMetaDefinitions );	
		}
	}
	
	/**
	 * getIESAnyFieldsToMap
	 * 
	 * @param fieldRset
	 * @param isRecord
	 * @throws DataException
	 * @throws ServiceException
	 * 
	 */
	private void getIESAnyFieldsToMap(DataResultSet fieldRset, boolean isRecord) throws DataException, ServiceException
	{
		// For each any or anyAttribute row, the children stored with its dDefUniqueName as
		// dDefAnyParentUniqueName are queried, from the record or the folder side, and added as
		// <dDefID>_ANY_FIELDS.
		for (fieldRset.first(); fieldRset.isRowPresent(); fieldRset.next())
		{
			// get the tag to see if it is an any or anyAttribute tag
			String defTag = fieldRset.getStringValueByName("dDefTag");
			if( defTag.equals("any") || defTag.equals("anyAttribute") )
			{
				// Get all the necessary field information
				String schemaID = fieldRset.getStringValueByName("dSchemaID");
				String defID = fieldRset.getStringValueByName("dDefID");
				String uniqueName = fieldRset.getStringValueByName("dDefUniqueName");
				
				// Search for the any fields that belong to this parent
				DataResultSet anySubSet = new DataResultSet();
				DataBinder db = new DataBinder();
				db.putLocal("dSchemaID", schemaID);
				db.putLocal("dDefAnyParentUniqueName", uniqueName);

				if( isRecord ) // search for any fields that match record
				{
					anySubSet.copy(m_workspace.createResultSet("QiesAnyFieldsRecordChildren", db));
				}
				else // search for any fields that match folder
				{
					anySubSet.copy(m_workspace.createResultSet("QiesAnyFieldsFolderChildren", db));
				}
				
				// Store the any fields into an rs
				m_binder.addResultSet(defID + "_ANY_FIELDS", anySubSet);
			}
		}
		// Rewound so that the caller stores the set positioned at its first row.
		fieldRset.first();
	}

	/**
	 * adUpdateIESFieldMap
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 * 
	 */
	public void adUpdateIESFieldMap() throws DataException, ServiceException
	{
		// ------------------------------------------------------------------------------------------------
		// Fetch the Dynamic Information
		// ------------------------------------------------------------------------------------------------
		
		// Fetch the schema id and schema type
		String schemaID = m_binder.getLocal("dSchemaID");
		String schemaType = m_binder.getLocal("dSchemaType");

		boolean isRecord = false;
		// dSchemaType is spliced into column and query names, so it must be Record or Folder with
		// exactly this casing: Record gives dDefRecordMappedTo and UrecordElementsMappedTo, and
		// Folder gives dDefFolderMappedTo and UfolderElementsMappedTo.
		if( schemaType.equals("Record") == true )
		{
			isRecord = true;
		}

		// ------------------------------------------------------------------------------------------------
		// Main Loop
		// ------------------------------------------------------------------------------------------------
		
		// We loop over the nested result sets field map
		DataBinder db = new DataBinder();
		db.putLocal("dSchemaID", schemaID);
		// FieldMap rows carry dDefID, dMappedTo and dIsAny; rows for any fields also carry
		// dAnyField, dAnyTag and dFieldType, which updateIESAnyField reads.
		DataResultSet fieldMapRset = (DataResultSet) m_binder.getResultSet("FieldMap");
		for (fieldMapRset.first(); fieldMapRset.isRowPresent(); fieldMapRset.next())
		{
			// (1) either update regular fields or insert any fields
			String fieldID = fieldMapRset.getStringValueByName("dDefID");
			String mappedTo = fieldMapRset.getStringValueByName("dMappedTo");
			boolean isAny = StringUtils.convertToBool(fieldMapRset.getStringValueByName("dIsAny"), false);

			// Check if its an any field or regular field that we are updating
			if( isAny == false ) // update regular field
			{
				// A field ID of 0 carries the advanced mappings
				if( fieldID.equals("0") )
				{
					// The row with dDefID 0 is not a definition: its dMappedTo packs all the
					// advanced mappings, which are handled together.
					updateIESAdvancedFieldMappings(schemaID, schemaType, mappedTo);
				}
				// Update regular field 			
				else
				{
					// db is reused across rows, and dDefID and the mapped-to key are overwritten
					// each time.
					db.putLocal("dDefID", fieldID);
					db.putLocal("dDef" + schemaType + "MappedTo", mappedTo);					
					m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedTo", db);
				}
			}
			else // update any field
			{
				Properties props = fieldMapRset.getCurrentRowProps();
				updateIESAnyField(schemaID, props, isRecord);
			}
		}
		
		// Set this information to the binder so the refresh page can work correctly
		m_binder.putLocal("upperSchemaType", schemaType.toUpperCase());
	}

	/**
	 * updateIESAnyField
	 * 
	 * @param schemaID
	 * @param props
	 * @param isRecord
	 * @throws DataException
	 * @throws ServiceException
	 * 
	 */
	private void updateIESAnyField(String schemaID, Properties props, boolean isRecord) throws DataException, ServiceException
	{
		// Get all the needed values from the properties
		String fieldID = props.getProperty("dDefID");
		String fieldName = props.getProperty("dAnyField");
		String fieldMappedTo = props.getProperty("dMappedTo");
		String fieldTag = props.getProperty("dAnyTag");
		
		// dFieldType Date becomes dateTime and Int becomes int; any other value becomes string.
		String fieldType = "string";
		if(props.getProperty("dFieldType").equals("Date") )
		{
			fieldType = "dateTime";
		}
		else if(props.getProperty("dFieldType").equals("Int") )
		{
			fieldType = "int";
		}
		
		// Get the next id
		DataBinder db = new DataBinder();
		db.putLocal("dSchemaID", schemaID);
		ResultSet maxIdRset = m_workspace.createResultSet("QmaxSchemaDef", db);
		if( maxIdRset.first() )
		{
			// The new definition gets the schema's highest dDefID plus one; for example, 40 gives
			// 41. If QmaxSchemaDef returns no row, nothing is inserted.
			int defID = Integer.valueOf(maxIdRset.getStringValueByName("dDefID")) + 1;
			db.putLocal("dDefID", fieldID);
			
			// Get the any parent information
			DataResultSet anyRset = new DataResultSet();
			// The FieldMap row's dDefID identifies the any parent, whose row supplies
			// dDefUniqueName and dDefParentID for the new child; if there is no such row, nothing
			// is inserted.
			anyRset.copy(m_workspace.createResultSet("QiesFieldByDefID", db));
			if( anyRset.first() )
			{
				// Set its flags
				String isFolderField = "0";
				String isRecordField = "1";
				if( isRecord == false )
				{
					isFolderField = "1";
					isRecordField = "0";
				}
				
				// The existing mappings of an any parent are cleared the first time
				// one of its any fields is updated in this request.
				String anyParentUniqueName = anyRset.getStringValueByName("dDefUniqueName");
				// The cleared list is a string of ##name## tokens cached on the service, so a
				// parent's old mappings are deleted once and any later fields for the same parent
				// add to them. For example, after clearing A.x the list is ##A.x##, and a second
				// field under A.x skips the delete.
				String clearedList = (String) m_service.getCachedObject("AnyFieldMappingUniqueNamesCleared");
				if( clearedList == null )
				{
					clearedList = "";
				}
				
				// Check if the anyParentName exists in the cleared list
				if( clearedList.indexOf("##" + anyParentUniqueName + "##") == -1)
				{
					db.putLocal("dDefAnyParentUniqueName", anyParentUniqueName);
					
					// Sever all the relationships
					if( isRecord == true )
					{
						m_workspace.execute("DiesAnyParentRecordMapping", db);
					}
					else
					{
						m_workspace.execute("DiesAnyParentFolderMapping", db);
					}					
					
					// now save to cache anyParentUniqueName so that name won't get to cleared again
					clearedList += "##" + anyParentUniqueName + "##";
					m_service.setCachedObject("AnyFieldMappingUniqueNamesCleared", clearedList);
				}
				
				// Insert into the table
				String parentID = anyRset.getStringValueByName("dDefParentID");
				// A fresh binder is used so that keys from the lookups above do not carry over
				// into the insert.
				db = new DataBinder();
				db.putLocal("dSchemaID", schemaID);
				db.putLocal("dDefID", "" + defID);
				db.putLocal("dDefTag", fieldTag);			
				db.putLocal("dDefName", fieldName);
				db.putLocal("dDefType", fieldType);
				db.putLocal("dDefParentID", parentID);
				db.putLocal("dDefIsFolderField", isFolderField);
				db.putLocal("dDefIsRecordField", isRecordField);
				
				// Put the mapped to value in the correct mapped to field
				if( StringUtils.convertToBool(isFolderField, false) )
				{
					db.putLocal("dDefFolderMappedTo", fieldMappedTo);
					db.putLocal("dDefRecordMappedTo", "");
				}
				else
				{
					db.putLocal("dDefFolderMappedTo", "");
					db.putLocal("dDefRecordMappedTo", fieldMappedTo);
					
				}
				
				// The unique name is the parent's name plus the field name; for example, parent
				// a.any with field Note gives a.any.Note. The mapping goes in the column for the
				// current type, and the other column is left blank.
				db.putLocal("dDefUniqueName", anyParentUniqueName + "." + fieldName);
				db.putLocal("dDefAnyParentUniqueName", anyParentUniqueName);

				// These are irrelevant, so use the null value
				db.putLocal("dDefRef", "");
				db.putLocal("dDefMinOccurs", "");
				db.putLocal("dDefMaxOccurs", "");
				db.putLocal("dDefIsTopLevel", "0");
				db.putLocal("dDefMappableIn", "");
				db.putLocal("dDefNamespace", "");
				db.putLocal("dDefValue", "");
				db.putLocal("dDefIsFolderRootNode", "");
				db.putLocal("dDefIsRecordRootNode", "");
				
				// Finally it is time to insert the info into the table
				m_workspace.execute("IimportExportSchemaDef", db);
			}
		}
	}
	
	/**
	 * updateIESAdvancedFieldMappings
	 * 
	 * @param schemaID
	 * @param schemaType
	 * @param mappedTo
	 * @throws DataException
	 * 
	 */
	private void updateIESAdvancedFieldMappings(String schemaID, String schemaType, String mappedTo) throws DataException
	{
		// Convert the mappedTo string into 1 string per to field 
		// Set up the string mapped to fields to insert into the database
		String[] mappings = mappedTo.split("##");

		// Group the mapped fields by the to field
		HashMap<String, String> groupedMaps = new HashMap<String, String>();
		// mappedTo is a list of comma-separated triples joined by ##. Triples containing -1 in any
		// part are dropped.
		if( mappings != null && mappings.length > 0 && mappings[0] != null && mappings[0].length() > 0 )
		{
			for (String mapping : mappings)
			{
				// Setup 
				String[] map = mapping.split(",");
				
				// Check for non valid mapped fields
				if( !map[0].equals("-1") && !map[1].equals("-1") && !map[2].equals("-1") )
				{
					// Keep the first and third parts, grouped by the second
					String newValue = map[0] + "," + map[2];
					// The remaining triples are grouped by their middle part, keeping the first
					// and third parts; for example, a,U1,b##c,U1,d##e,U2,f yields U1 to a,b##c,d
					// and U2 to e,f.
					if( groupedMaps.containsKey(map[1]) )
					{
						String oldValue = groupedMaps.get(map[1]);
						groupedMaps.put(map[1], oldValue + "##" + newValue);
					}
					else
					{
						groupedMaps.put(map[1], newValue);
					}
				}
			}
		}

		// Fetch all the existing advanced mappings
		DataBinder db = new DataBinder();
		db.putLocal("dSchemaID", schemaID);
		// The query name follows the type; for example, Record gives
		// QiesrecordAdvancedMappingsAll.
		ResultSet rset = m_workspace.createResultSet("Qies" + schemaType.toLowerCase() + "AdvancedMappingsAll", db);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
	
		// Delete any that are not in the new groupedMaps
		if( drset != null )
		{
			drset.first();
			while( drset.isRowPresent() )
			{				
				// Get the necessary information
				String defUniqueName = drset.getStringValueByName("dDefUniqueName");
				// An existing advanced mapping whose dDefUniqueName is no longer a group key has
				// its mapped-to value blanked.
				boolean isDeleted = true;
				for(Map.Entry<String, String> entry : groupedMaps.entrySet() )
				{
					if( defUniqueName.equals(entry.getKey()) )
					{
						isDeleted = false;
						break;
					}
				}
				
				// Check if this one was marked as deleted
				if( isDeleted )
				{
					db.putLocal("dDefUniqueName", defUniqueName);
					db.putLocal("dDef" + schemaType + "MappedTo", "");
					m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedToByUniqueName", db);
				}
				
				// Get the next row
				drset.next();
			}
		}

		// Now run the update for all the groupedMaps
		for(Map.Entry<String, String> entry : groupedMaps.entrySet() )
		{
			// Each group's joined value is written to the definition whose dDefUniqueName equals
			// the group's middle part, replacing its previous value.
			db.putLocal("dDefUniqueName", entry.getKey());
			db.putLocal("dDef" + schemaType + "MappedTo", entry.getValue());
			m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedToByUniqueName", db);
		}		
	}
	
	/**
	 * loadArchivesForIES
	 * 
	 * @throws DataException
	 * @throws ServiceException  
	 * 
	 */
	public void loadArchivesForIES() throws DataException, ServiceException
	{
		// With parameter 0 as the output name, lists each archive in the collection together with
		// the path to its exports.hda, and adds <name>_<archive> for each archive, holding its
		// distinct batch names.
		if (m_currentAction.getNumParams() > 0)
		{                
			// -------------------------------------------------------------------------------------------------------
			// Setup and prepare for the main loop
			// -------------------------------------------------------------------------------------------------------
	        // Setup
			String rsetName = m_currentAction.getParamAt(0);
			String[] fieldNames = new String[]{"ArchiveName","ArchivePath"};
	        DataResultSet outputRset = new DataResultSet(fieldNames);

	        // Create a collectionData to help fetch info about the archive
	        // Set the collection data
	        m_binder.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
			// IDC_Name is copied from the environment into the binder before getCollection is
			// given the binder.
			CollectionData cd = ArchiveUtils.getCollection(m_binder);
	        String cdFile = "collection.hda";
	        String cdExpFile = "exports.hda";
	        String cdTableName = "Archives";
	        String cdBatchTableName = "BatchFiles";
	        String cdLocation = cd.m_location;

	        // Prepare to read the collection file from the collection directory
	        DataBinder collBinder = new DataBinder();
	        // If collection.hda cannot be read, the output set is still added, empty.
	        if( ResourceUtils.serializeDataBinder(cdLocation, cdFile, collBinder, false, true) )
	        {
				// The collection directory holds collection.hda, and each archive
				// has its own subdirectory holding an exports.hda
				
				// ------------------------------------
				// Get the loaded collection from disk
				// ------------------------------------
				DataResultSet archives = (DataResultSet) collBinder.getResultSet(cdTableName);
	
				// Fetch all loaded archives from the collection object
				archives.first();
			    while( archives.isRowPresent() )
			    {
			    	// Get the name of this current archive
			        String archName = archives.getStringValueByName("aArchiveName");
			        
			        // Build the full file path to the exports.hda 
			        String archExpFile = FileUtils.fileSlashes(cdLocation + archName.toLowerCase() + "/" + cdExpFile);

					// Add this row to the result set
			        Vector row = new Vector();
			        // Each archive's directory is its name in lower case under the collection
			        // location; for example, archive S42 uses s42/exports.hda.
			        row.add(archName);
			        row.add(archExpFile);
			        outputRset.addRow(row);
			        
			        // -------------------------------------------------------------------------------------------------------
					// See if there are any other files in this archive area
					// -------------------------------------------------------------------------------------------------------		
			        // Save everything in the exports hda to a binder
			        DataBinder archBinder = new DataBinder();
			        try
			        {
			        	ResourceUtils.serializeDataBinder(FileUtils.fileSlashes(cdLocation + archName.toLowerCase()), cdExpFile, archBinder, false, true);
			        }
			        catch (Exception e)
			        {
			        	// Not able to display anything
		        		archBinder.addResultSet(cdBatchTableName, new DataResultSet());
		        		// An unreadable exports.hda is logged and replaced by an empty BatchFiles
		        		// set, so the archive still gets its batch result set.
		        		IdcMessage msg = new IdcMessage("csRmaIesErrorOnCreateExportPage", new Object[]{cdBatchTableName, cdLocation, archName, cdExpFile});
		        		Report.error("rma", e, msg );
			        }
					
					// Batch files are listed as batchName/fileName
					DataResultSet batches = (DataResultSet) archBinder.getResultSet(cdBatchTableName);
					String[] batchFields = new String[]{"BatchName"};
		        	DataResultSet tmpRset = new DataResultSet(batchFields);
		        	String prevBatchNames = "";
					// Loop through the batch files and collect the unique batch names
		        	batches.first();
					while( batches.isRowPresent() )
					{
						// aBatchFile holds batch/file, and the part before the first slash is the
						// batch name; for example, b1/x.hda gives b1.
						String batchFile = batches.getStringValueByName("aBatchFile");
			        	
			        	// Strip the file name to get the batch name
			        	String batchName = batchFile.substring(0, batchFile.indexOf("/"));

			        	// Now determine if we have seen this one before, store in tmp rset and unique
			        	if( (prevBatchNames + "/").indexOf("/" + batchName + "/") == -1 )
			        	{
			        		// Ahh, its a new one
			        		prevBatchNames += "/" + batchName;
			        		
			        		// Now add to the rset
			        		Vector v = new Vector();
			        		// prevBatchNames holds the names seen so far as /b1/b2. Wrapping both
			        		// sides of the test in slashes makes it match whole names only, so b1
			        		// does not match b10.
			        		v.add(batchName);
			        		tmpRset.addRow(v);
			        	}
			        	
			        	// Get the next row
			        	batches.next();
					}
					
					// Now add this resultset to the binder
					m_binder.addResultSet(rsetName + "_" + archName, tmpRset);

					// Now move onto the next archive
			        archives.next();
			    }
	        }
	        
	        // Add the main resultset to the binder
	        m_binder.addResultSet(rsetName, outputRset);
		}
	}

    /**
     * Returns release information for this class.
     * 
     * @param arg ignored
     * @return release information
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 66318 $";
    }
}
