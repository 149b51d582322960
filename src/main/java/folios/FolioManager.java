/*
 * Gives folio code a workspace and a service, then uses them to locate a folio document's file
 * through the GET_FILE service and parse it with FolioXmlSerializer into a DataBinder. It also
 * writes a binder back to a file and instantiates renderers listed in CpdRegisteredRenderers. init
 * has to run first: readFolio and computeFolioFilePath use m_workspace and the user data of
 * m_service, and FolioIterator uses m_service for condition variables and access checks.
 * m_defaultFolio is only stored and returned here.
 */
package folios;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Locates, reads and writes folio definitions and creates folio renderers.
 */
public class FolioManager
{
	/** The handle to the database workspace. */
	public Workspace m_workspace = null;

	/** The service used for user data and access checks. */
	public Service m_service = null;

	/** cached folio definition (set by calling module or editor) */
	public DataBinder m_defaultFolio = null;

   /**
	* Default constructor.
	*/
	public FolioManager()
	{
	}

	/**
	* Initialize the manager with the workspace and a service.  When the context
	* is not a service, a service running as the default admin user is created.
	*
	* @param ws the workspace
	* @param cxt the execution context
	* @throws ServiceException, DataException
	*/
	public void init(Workspace ws, ExecutionContext cxt)
	throws ServiceException, DataException
	{
		m_workspace = ws;
		// A calling Service is reused as is, so its user's rights apply; otherwise a PING_SERVER
		// service is built with default admin user data and its handlers and delegated objects
		// initialized, so that later file lookups have a user.
		if (cxt instanceof Service )
		{
			m_service = (Service)cxt;
		}
		else
		{
			DataBinder sBinder = new DataBinder();
			ServiceData sData = ServiceManager.getService("PING_SERVER");
			m_service = ServiceManager.createService(sData.m_classID, ws, null,
				sBinder, sData);
			m_service.setUserData(SecurityUtils.createDefaultAdminUserData("@folios"));
			m_service.createHandlersForService();
			m_service.initHandlers();
			m_service.initDelegatedObjects();
		}
	}

	public void setDefaultFolio(DataBinder folioBinder)
	{
		m_defaultFolio = folioBinder;
	}

	/**
	 * @return the defaultFolio
	 */
	public DataBinder getDefaultFolio()
	{
		return m_defaultFolio;
	}

	/**
	 * Get the file path to the actual folio definition file given a doc name and
	 * revision selection method.
	 *
	 * @param id either a dDocName or dID
	 * @param method either LatestReleased or Specific (must match id)
	 * @return path to the file
	 * @throws DataException
	 * @throws ServiceException
	 */
	public String computeFolioFilePathSimple(String id, String method)
		throws DataException, ServiceException
	{
		DataBinder serviceBinder = new DataBinder();
		// Any method other than Specific looks up by dDocName: ("42", "Specific") puts dID=42,
		// while ("MYDOC", "LatestReleased") puts dDocName=MYDOC, and both ask for the web
		// rendition.
		String key = (method.equals("Specific") ? "dID" : "dDocName");
		serviceBinder.putLocal(key, id);
		serviceBinder.putLocal("RevisionSelectionMethod", method);
		serviceBinder.putLocal("Rendition", "web");
		return computeFolioFilePath(serviceBinder, true);
	}

	/**
	 * Transform a folio definition from XML or the archive format to a binder.
	 *
	 * @param id either dID or dDocName of the folio document
	 * @param method revision selection method (LatestReleased or Specific)
	 * @return DataBinder with the folio definition
	 * @throws DataException
	 * @throws ServiceException
	 */
	public DataBinder readFolio(String id, String method)
		 throws DataException, ServiceException
	{
		// Both arguments are required; a null throws before any file lookup.
		if (id == null || method == null)
			throw new DataException("csCpdParameterMissing");

		Reader reader = null;
		Writer writer = null;
		DataBinder folioBinder = null;
		String extractDir = null;

		try
		{
			// read the folio and put into a data binder
			String fileName = computeFolioFilePathSimple(id, method);

			// if there is a zip file, extract the folio.xml from it
			if (fileName.endsWith(".xcsa"))
			{
				// An .xcsa archive holds the definition as folio.xml, which is extracted to a new
				// directory under the temporary directory and then read from there.
				Vector fileList = new Vector();
				fileList.addElement("folio.xml");
				extractDir = Files.createTempDirectory(
					Paths.get(DataBinder.getTemporaryDirectory()), "folio").toString() + "/";
				ZipFunctions.extractZipFilesEx(fileName,
					extractDir, fileList, false);

				fileName = extractDir + "folio.xml";
			}

			reader = FileUtils.openDataReader(fileName);
			// parse folio
			FolioXmlSerializer fxs = new FolioXmlSerializer();
			folioBinder = new DataBinder();
			fxs.init(this);
			fxs.parseFolio(folioBinder, reader);
		} catch (IOException ioe)
		{
			// IO failures are rethrown as a DataException naming the folio id, and the reader is
			// closed either way.
			throw new DataException(LocaleUtils.encodeMessage("csCpdUnableToReadFolio", null,
				id), ioe);
		} finally
		{
			FileUtils.closeObjects(reader, writer);
			if (extractDir != null)
			{
				new File(extractDir, "folio.xml").delete();
				new File(extractDir).delete();
			}
		}

		// mark the folio date fields as date typed in the binder
		DataResultSet typeSet = SharedObjects.getTable("FolioDataDefinition");
		// Each FolioDataDefinition entry selected by the date filter marks the binder field with
		// that name and an xcst: prefix as date typed.
		String[][] dateFieldList = ResultSetUtils.createFilteredStringTable(typeSet,
				new String[] {"fieldType","id"}, "date");
		for (int i = 0; i < dateFieldList.length; i++)
		{
			folioBinder.setFieldType("xcst:" + dateFieldList[i][0], "date");
		}

		return folioBinder;
	}

	/**
	 * compute the path on disk to a given doc name
	 */
	public String computeFolioFilePath(DataBinder serviceBinder, boolean isFolio)
	throws ServiceException, DataException
	{
		// Runs GET_FILE internally rather than through a request: the service is built around
		// serviceBinder and takes the manager's user data, so its security check applies to that
		// user. It runs its full action chain before cleanUp, which is told whether the run
		// failed.
		ServiceData serviceData = ServiceManager.getFullService("GET_FILE");
		if (serviceData == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csNoServiceDefined", null,
				"GET_FILE"));
		}
		Service service = ServiceManager.createService(serviceData.m_classID,
				m_workspace, null, serviceBinder, serviceData);
		service.initDelegatedObjects();
		service.setUserData(m_service.getUserData());
		if (isFolio)
		{
			// make sure folio rendition is extracted
			service.setConditionVar("UseNativeForWebViewable", true);
		}
		service.setConditionVar("IsInternalLoadOnly", true);
		boolean isError = true;
		try
		{
			service.setSendFlags(true, true);
			service.globalSecurityCheck();
			service.preActions();
			service.doActions();
			service.postActions();
			service.updateSubjectInformation(true);
			isError = false;
		} finally
		{
			service.cleanUp(isError);
		}

		String path = null;
		// Folio lookups read the primary file path the service cached; other lookups use the
		// download name from FileService.
		if (isFolio)
		{
			path = (String)service.getCachedObject("PrimaryFilePath");
		} else
		{
			path = ((FileService)service).getDownloadName();
		}
		return path;
	}

	/**
	 * Write a folio definition to a given path.
	 *
	 * @param folioBinder DataBinder containing the folio definition
	 * @param fileName the file to write the definition to
	 * @throws DataException
	 */
	public void writeFolio(DataBinder folioBinder, String fileName)
		 throws DataException, ServiceException
	{
		FolioXmlSerializer fxs = new FolioXmlSerializer();
		fxs.init(this);
		Writer writer = null;

		try
		{
			// An IO failure becomes a DataException naming the file, and the writer is closed in
			// every case.
			writer = FileUtils.openDataWriter(fileName);
			fxs.writeFolio(folioBinder, writer, false);
		} catch (IOException ioe)
		{
			throw new DataException(LocaleUtils.encodeMessage("csCpdCouldNotWriteFolio", null,
				fileName), ioe);
		} finally
		{
			FileUtils.closeObject(writer);
		}
	}

	/*
	*  Create instance of folio renderer for the associated CpdRegisteredRenderers
	*  configuration ID.
	*/
	public FolioRenderer createRenderer(String renditionID)
		throws ServiceException
	{
		// get the registered renderer information
		DataResultSet drset = SharedObjects.getTable("CpdRegisteredRenderers");
		// findRow positions the table on the matching row, which the getValue below then reads; an
		// unknown ID throws instead.
		if (drset.findRow(0, renditionID) == null)
			throw new ServiceException(LocaleUtils.encodeMessage("csCpdRendererNotDefined", null,
				renditionID));

		// The renditionClass value is passed to ComponentClassFactory as both the class name and
		// the default class.
		String rendererClass = ResultSetUtils.getValue(drset, "renditionClass");

		// create the renderer instance
		FolioRenderer renderer = (FolioRenderer)ComponentClassFactory.createClassInstance(rendererClass,
			rendererClass, "csCpdCouldNotInstantiateRenderer");
		return renderer;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
	}
}
