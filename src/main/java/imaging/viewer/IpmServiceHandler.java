/*
 * Server-side actions for the imaging component. They read requests from the inherited m_binder
 * and write results back to it, using m_workspace for queries and m_service to run other services.
 * modifyPageOrder is the main path: it loads any annotation rendition, turns prefixed binder keys
 * into rows of page changes, and passes the primary file through ImageProcessor. It then checks
 * the rebuilt file in as a new revision or as an update, chosen by an environment flag, and
 * uploads the shifted annotations as a rendition of that revision. The other actions report export
 * status, clear condition variables, build a DOC_INFO result set and import profile or rule
 * definitions.
 */
package imaging.viewer;

import imaging.MetaDataUtils;
import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.comparator.PagesByViewOrder;
import imaging.viewer.model.document.Document;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This is wrapper class for all Services implemented by ipm component.
 */
public class IpmServiceHandler extends ServiceHandler
{
	/**
	 * The field names matched after each key prefix; index j is also the column written, so the
	 * order must match the indexes ImageProcessor reads (0 type, 2 page, 3 file).
	 */
	private String[] m_pageChangeKeys = {
										"changeType", "currentPageNumber", "newPageNumber", "file"
										};

	/**
	 * Column names for the page-change result set, in the same order as the matched keys.
	 */
	private String[] m_pageChangeKeysList = {
											"changeType", "currentPageNumber", "newPageNumber", "file"
											};

	/**
	 * Puts the document's page count and the enum name of its export status into local data.
	 */
	public void getExportStatus() throws DataException, ServiceException
	{
		String documentId = m_binder.get("dID");
		ExportStatus exportStatus = ImagingRepositoryUtils.getExportStatus(documentId, m_binder.get("dUser"), m_workspace);
		m_binder.putLocal("PageCount", Integer.toString(exportStatus.getPageCount()));
		m_binder.putLocal("ExportStatus", exportStatus.getStatus().name());
	}

	
	/**
	 * Each parameter of the current action names a condition variable, and each one is set to
	 * false.
	 */
	@IdcServiceAction
	public void unsetConditionVars() throws DataException, ServiceException
	{
		Vector params = m_currentAction.getParams();
		int size = params.size();
		for (int i = 0; i < size; i++) 
		{
			String option = m_currentAction.getParamAt(i);
			m_service.setConditionVar(option, false);
		}
	}


	/**
	 * Builds a one-row DOC_INFO result set that has the fields of the QdocInfo query, filling each
	 * field from the binder value of the same name, from the last field to the first.
	 */
	public void addDocInfoResultset() throws DataException, ServiceException
	{
		ResultSet info = m_workspace.createResultSet("QdocInfo", m_binder);
		DataResultSet rsDocInfo = new DataResultSet();
		rsDocInfo.copyFieldInfo(info);

		List row = rsDocInfo.createEmptyRow();
		int numFields = rsDocInfo.getNumFields();

		while (numFields > 0) {
			numFields--;
			String fieldName = rsDocInfo.getFieldName(numFields);
			String fieldValue = m_binder.getAllowMissing(fieldName);
			Report.trace("imaging", "Setting field. index : " + numFields + " fieldName : " + fieldName + " fieldValue : " +
					fieldValue, null);
			row.set(numFields, fieldValue);
		}
		rsDocInfo.addRowWithList(row);
		m_binder.addResultSet("DOC_INFO", rsDocInfo);
	}

	
	/**
	 * Prefers the uploaded file path under the ":path" key and falls back to the plain key.
	 * Merging the definition into m_binder makes its values the parameters of ADD_DOCPROFILE.
	 */
	public void importDocProfile() throws DataException, ServiceException
	{
		String processDefinition = m_binder.getLocal("docProfileDefinitionFile:path");
		if (processDefinition == null)
		{
			processDefinition = m_binder.getLocal("docProfileDefinitionFile");
		}

		Report.trace("imaging", "Loading profile definition from path : " + processDefinition, null);
		DataBinder docProfileDefinition = ResourceUtils.readDataBinderFromPath(processDefinition);
		String triggerField = DocProfileManager.getTriggerField();
		// When requested, the profile's trigger value is also added as an option of the trigger
		// field before the profile is created.
		if (StringUtils.convertToBool(m_binder.getLocal("addProfileTriggerValueToOptionList"), false))
		{
			String dpTriggerValue = docProfileDefinition.getLocal("dpTriggerValue");
			MetaDataUtils.addOptionValue(triggerField, dpTriggerValue, dpTriggerValue, m_workspace);
		}

		m_binder.merge(docProfileDefinition);
		m_service.executeServiceSimple("ADD_DOCPROFILE");
	}


	/**
	 * Same flow as importDocProfile, with the rule definition merged into the binder before
	 * ADD_DOCRULE runs.
	 */
	public void importDocRule() throws DataException, ServiceException
	{
		String processDefinition = m_binder.getLocal("docRuleDefinitionFile:path");
		if (processDefinition == null)
		{
			processDefinition = m_binder.getLocal("docRuleDefinitionFile");
		}
		
		Report.trace("imaging", "Loading rule definition from path : " + processDefinition, null);
		DataBinder docRuleDefinition = ResourceUtils.readDataBinderFromPath(processDefinition);

		m_binder.merge(docRuleDefinition);
		m_service.executeServiceSimple("ADD_DOCRULE");
	}


	public void modifyPageOrder() throws DataException, ServiceException
	{
		String documentId = m_binder.get("dID");

		Document annotationsDocument = null;

		UCMDocInfo docInfo = ImagingRepositoryUtils.getDocumentInfo(documentId, m_workspace, m_binder);
		
		InputStream iStream = null;

		// Annotations are loaded only when the document has an annotation rendition; the stream is
		// closed right after parsing.
		if (docInfo.hasAnnotationRendition())
		{
			iStream = ImagingRepositoryUtils.getAnnotationsFile(documentId, m_binder, m_workspace, m_service);
			try
			{
				annotationsDocument = ImagingRepositoryUtils.getAnnotationsDoc(iStream, m_binder.get("dUser"), documentId);
			}
			finally
			{
				ImagingFilter.closeQuietly(iStream);
			}
		}

		InputStream documentStream = null;

		ExportStatus exportStatus = ImagingRepositoryUtils.getExportStatus(documentId, m_binder.get("dUser"), m_workspace);

		// A comma-separated list of key prefixes, one per change. Example: "pc0" with local values
		// pc0.changeType=insertPage, pc0.newPageNumber=2 and pc0.file:path set fills row 0 with
		// the type, page 2 and that path.
		String pageChanges = m_binder.get("pageChangesKeys");

		Vector listChangeKeys = StringUtils.parseArray(pageChanges, ',', ',');

		String[] list = new String[listChangeKeys.size()];

		Report.trace("ipmrepos", "listChangeKeys.size() is " + listChangeKeys.size(), null);

		Vector[] v = new Vector[list.length];

		listChangeKeys.copyInto(list);

		Properties localData = m_binder.getLocalData();

		DataResultSet pageChangesRS = new DataResultSet(m_pageChangeKeysList);

		//create an empty row for each change key
		for (int i = 0; i < list.length; i++)
		{
			// The trailing dot keeps prefix "pc1" from matching keys that start with "pc10.".
			list[i] = list[i].trim();
			list[i] = list[i] + '.';
			v[i] = pageChangesRS.createEmptyRow();
			pageChangesRS.addRow(v[i]);
		}

		Enumeration enumObj = localData.keys();

		String key = null;
		String propKey = null;
		String val = null;
		while (enumObj.hasMoreElements())
		{
			key = (String)enumObj.nextElement();

			for (int i = 0; i < list.length; i++)
			{
				if (key.startsWith(list[i]))
				{
					propKey = key.substring(list[i].length());

					for (int j = 0; j < m_pageChangeKeys.length; j++)
					{
						if (propKey.equals(m_pageChangeKeys[j]))
						{
							// For the file field, the uploaded path under ":path" is preferred and
							// the plain key is the fallback.
							if (propKey.equalsIgnoreCase("file"))
								key = key +":path";	
							val = localData.getProperty(key);

							if (propKey.equalsIgnoreCase("file") && val == null)
								val = localData.getProperty(list[i] + propKey);
							if (val != null)
							{
								val = val.trim();
							}
							// Blank or missing values leave the column as createEmptyRow made it.
							if ((val != null) && (val.length()>0))
								v[i].setElementAt(val, j);
						}
					}
				}
			}
		}

		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// ImageProcessor takes over this stream; the append or insert that reads it closes it.
		InputStream fileStream_Primary = ImagingRepositoryUtils.getFile(documentId, null, null, "primary", "Specific", paramsMap, false, m_binder, m_workspace, m_service);
		ImageProcessor imageProc = new ImageProcessor(fileStream_Primary, m_binder, exportStatus.getPageCount(), annotationsDocument);

		//pageChangesRS is the dataresultset
		documentStream = imageProc.processInsertAppendOps(pageChangesRS, exportStatus.getPageCount());
		// The count after all changes, taken from the last file written.
		int pageCount = imageProc.getPageCount();
		Report.trace("ipmrepos", "PageCount after insertAndAppend " + pageCount, null);
		//Write the primary document's tmp file.
		String tempFile_Primary = ImagingRepositoryUtils.getTempFileFromStream(documentStream, m_service, null);

		//Form our binder.
		DataBinder newBinder = ImagingRepositoryUtils.createSafeDataBinder();
		newBinder.putLocal("dID", documentId);
		newBinder.putLocal("dDocName", m_binder.getActiveAllowMissing("dDocName"));
		newBinder.putLocal("dDocTitle", m_binder.getActiveAllowMissing("dDocTitle"));
		newBinder.putLocal("dSecurityGroup", m_binder.getActiveAllowMissing("dSecurityGroup"));
		newBinder.putLocal("dDocAuthor", m_binder.getActiveAllowMissing("dDocAuthor"));
		newBinder.putLocal("dDocType", m_binder.getActiveAllowMissing("dDocType"));

		// This is how we set the original name.
		newBinder.putLocal("primaryFile", m_binder.getActiveAllowMissing("dOriginalName"));

		// File path will enable the System to pick up the newly created tmp file, which is stored at the server.
		newBinder.putLocal("primaryFile:path", tempFile_Primary);

		// Now we register the tmp files with the DataBinder for it to be deleted later.
		newBinder.addTempFile(tempFile_Primary);

		// Now properties for new revision
		String action = "edit";
		String idcService = "IPM_CREATE_NEW_REVISION";
		boolean useLocaleDateFormat = false;
		//IPM option is disabled.
			if (SharedObjects.getEnvValueAsBoolean("ModifyPagesPrimaryDocumentEdit", false) == false)
			{
			newBinder.putLocal("dRevLabel", "" + (Integer.parseInt(m_binder.getActiveAllowMissing("dRevLabel")) + 1));
		}
		else
		{
			idcService = "IPM_UPDATE_DOCUMENT";
	        newBinder.addResultSet("DOC_INFO", m_binder.getResultSet("DOC_INFO"));
	        newBinder.putLocal("dRevLabel", "" + Integer.parseInt(m_binder.getActiveAllowMissing("dRevLabel")));
	        newBinder.putLocal("oldName", m_binder.getActiveAllowMissing("dDocName"));
	        newBinder.putLocal("latestID", documentId);
			useLocaleDateFormat = true;
		}
        Service executedService = ImagingRepositoryUtils.executeCommand(idcService, newBinder, true, false, m_binder, m_workspace, m_service, useLocaleDateFormat);

		//Check if we have an annotation XML to be uploaded as A-Rendition to the database for the new revision.
		if (annotationsDocument != null)
		{

			// Sort the Pages according to the ViewOrder object
			Collections.sort(annotationsDocument.getPage(), PagesByViewOrder.instance);

			String tempFile_Annot = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			OutputStream outputStream = null;
			try
			{
				// The annotations are saved to memory first and then copied into a temp file
				// registered for later deletion.
				ImagingRepositoryUtils.saveAnnotationDocTostream(annotationsDocument, byteArrayOutputStream);
				outputStream = new FileOutputStream(tempFile_Annot);
				byteArrayOutputStream.writeTo(outputStream);
			}
			catch (Exception e)
			{
				m_service.createServiceException(e, e.getMessage());
			}
			finally
			{
				try
				{
					iStream.close();
				}
				catch (Exception ex)
				{
					Report.error("imaging", ex.getMessage(), ex);
				}
				try
				{
					outputStream.close();
				}
				catch (Exception ex)
				{
					Report.error("imaging", ex.getMessage(), ex);
				}
			}
			// Form the databinder for updating rendition on new revision.
			DataBinder zipBinder = ImagingRepositoryUtils.createSafeDataBinder();
			zipBinder.putLocal("dID", newBinder.getLocal("dID"));
			zipBinder.putLocal("renditionKeys", "addRendition0");
			zipBinder.putLocal("addRendition0.action", action);
			zipBinder.putLocal("addRendition0.description", "");
			zipBinder.putLocal("addRendition0.file", "annotationRendition.xml");
			zipBinder.putLocal("addRendition0.file:path", tempFile_Annot);
			zipBinder.putLocal("addRendition0.name", "annotationRendition");
			zipBinder.putLocal("AuxRenditionType", "System");
			zipBinder.addTempFile(tempFile_Annot);

			ImagingRepositoryUtils.executeCommand("EDIT_RENDITIONS", zipBinder, true, false, m_binder, m_workspace, m_service, false);
		}

		//Final steps
		m_binder.putLocal("StatusCode", executedService.getBinder().getLocal("StatusCode"));
		m_binder.putLocal("StatusMessage", executedService.getBinder().getLocal("StatusMessage"));
	}
	
	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 129392 $";
	}		
}//End class IpmServiceHandler
