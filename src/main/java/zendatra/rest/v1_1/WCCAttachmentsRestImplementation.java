/*
 * Serves the REST operations on the named extra renditions (attachments) of a content item:
 * upload, delete, list and download. Each public method first calls initServiceBinder(params),
 * since every later step reads and writes m_binder. It then resolves the revision through
 * ensuredIDAnddDocNameSet so both dID and dDocName are in the binder. Next it runs one internal
 * service (EDIT_RENDITIONS, DELETE_RENDITIONS, DOC_INFO or GET_FILE) and maps the outcome to an
 * HTTP response. An item that cannot be resolved gives 404 with code -16, and service exceptions
 * go through constructErrorAfterInternalServiceCall.
 */
package zendatra.rest.v1_1;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.AttachmentBean;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.utils.FilesRestUtils;
import zendatra.shared.SharedObjects;
import zendatra.soap.SoapUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Methods to deal with attachments of a content item.
 *
 */
public class WCCAttachmentsRestImplementation extends RestImplementationBase 
{
	/**
	 * POST a new attachment
	 * @param fileStreamData File data and name
	 * @param params Form params
	 * @return HTTP Response
	 */
	public Response uploadAttachment(Map<String, Object> fileStreamData, Map<String, String> params)
	{
		initServiceBinder(params);
		// The name is read from the binder rather than from params, so it depends on
		// initServiceBinder having filled it; an empty or missing name returns 400 before any file
		// is written.
		String extRenditionName = m_binder.getLocal("extRenditionName");
		if (StringUtils.isNullOrEmpty(extRenditionName))
		{
			return RestResponseUtils.construct400ErrorResponseForMissingField(this.isAnonymous(), "extRenditionName");
		}
		String extRenditionDescription = m_binder.getLocal("extRenditionDescription");
		// A missing description becomes an empty string, so addRendition0.description is always
		// set below.
		if (extRenditionDescription == null)
		{
			extRenditionDescription = "";
		}
		
		// The multipart field extRenditionFile arrives as two entries with _stream and _fileName
		// suffixes; with no stream the else branch returns 400.
		InputStream extRenditionFileIS = (InputStream) fileStreamData.get("extRenditionFile_stream");
		if (extRenditionFileIS != null)
		{
			try
			{
				String fileName = (String) fileStreamData.get("extRenditionFile_fileName");
				// The upload is bound to the key addRendition0.file, the same addRendition0 prefix
				// used for the other rendition fields set later.
				String fileType = "addRendition0.file";
				m_binder.putLocal(fileType, fileName);
				String tmpFilePath = SoapUtils.getTempFile(m_binder, fileType, fileName);
				FilesRestUtils.writeInputStreamToFile(extRenditionFileIS, tmpFilePath);
			}
			catch (ServiceException e)
			{
				Report.warning("idcrest", "Unable to write uploaded file", e);
	
				// A failure writing the temporary file ends the request with 500 before the item
				// is resolved or any service runs.
				return RestResponseUtils.construct500ErrorResponse(this.isAnonymous(), e, "Error Storing Files");
			}
			
			String dID = null;
			try
			{
				// The item is resolved only after the file has been written, so a vanished item
				// returns 404 at this point.
				dID = ensuredIDAnddDocNameSet();
			}
			catch (ServiceException e)
			{
				Report.trace("idcrest", "cannot get dID for dDocName:" + m_binder.getLocal("dDocName"), null);
				return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Upload Failed", "This content item no longer exists.", -16);
			}
			// The four addRendition0 keys describe one rendition entry, and renditionKeys names
			// addRendition0 as the only prefix for EDIT_RENDITIONS to process.
			m_binder.putLocal("addRendition0.action", "edit");
			m_binder.putLocal("addRendition0.description", extRenditionDescription);
			m_binder.putLocal("addRendition0.name", extRenditionName);
			m_binder.putLocal("renditionKeys", "addRendition0");
			try
			{
				executeService("EDIT_RENDITIONS");
			}
			catch (ServiceException e)
			{
				Report.warning("idcrest", "error uploading file", e);
				return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Upload Failed");
			}
			// The Location header points at the attachments collection of the resolved revision,
			// e.g. dID 42 gives /documents/wcc/api/v1.1/files/.by.did/42/attachments/.
			String attachmentsPath = "/documents/wcc/api/v1.1/files/.by.did/" + dID + "/attachments/";
			URI location = constructLocationURI(attachmentsPath);
			return RestResponseUtils.construct201CreatedResponse(
					location);
		}
		else
		{
			return RestResponseUtils.construct400ErrorResponseForMissingField(this.isAnonymous(), "extRenditionFile");
		}
	}
	
	/**
	 * DELETE an attachment
	 * @param params Attachment path parameters
	 * @return HTTP Response
	 */
	public Response deleteAttachment(Map<String, String> params)
	{
		initServiceBinder(params);
		// Unlike the upload, the name is taken straight from the path parameters, not from the
		// binder.
		String extRenditionName = params.get("extRenditionName");
		
		try
		{
			ensuredIDAnddDocNameSet();
		}
		catch (ServiceException e)
		{
			Report.trace("idcrest", "cannot get dID for dDocName:" + m_binder.getLocal("dDocName"), null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Delete Failed", "This content item no longer exists.", -16);
		}
		
		m_binder.putLocal("DeleteRenditions", extRenditionName);
		try
		{
			executeService("DELETE_RENDITIONS");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting attachment", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Delete Failed");
		}
		// A service call that does not throw is still checked: RenditionsSuccessfullyDeleted must
		// match the requested name ignoring case. For example, "Sheet" against "sheet" gives 204,
		// while a null or different value gives 404.
		String renditionDeleted = m_binder.getLocal("RenditionsSuccessfullyDeleted");
		if (extRenditionName.equalsIgnoreCase(renditionDeleted))
		{
			return Response.status(Response.Status.NO_CONTENT).build();
		}
		
		return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Delete Failed", "The attachment was not deleted.");
	}

	/**
	 * GET a list of attachment for a content item
	 * @param params Query parameters
	 * @return HTTP Response
	 */
	public Response listAttachments(Map<String, String> params)
	{
		initServiceBinder(params);
		try
		{
			ensuredIDAnddDocNameSet();
		}
		catch (ServiceException e)
		{
			Report.trace("idcrest", "cannot get dID for dDocName:" + m_binder.getLocal("dDocName"), null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Metadata Failed", "This content item no longer exists.", -16);
		}
		try
		{
			executeService("DOC_INFO");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting attachment", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Metadata Failed");
		}
		GenericBean bean = new GenericBean();
		// DOC_INFO leaves a manifest result set whose rows carry the extRendition columns read
		// below.
		DataResultSet manifest = (DataResultSet) m_binder.getResultSet("manifest");
		if (manifest != null && !manifest.isEmpty())
		{
			List<AttachmentBean> attachmentList = new ArrayList<AttachmentBean>();
			// The for header has no update step, so manifest.next() at the end of the body is what
			// advances the loop; without it the loop would never end.
			for (manifest.first(); manifest.isRowPresent();)
			{
				Map<String, String> row = manifest.getCurrentRowMap();
				String extRenditionName = row.get("extRenditionName");
				String extRenditionDescription = row.get("extRenditionDescription");
				String extRenditionOriginalName = row.get("extRenditionOriginalName");
				String extRenditionFileType = row.get("extRenditionFileType");
				String size = row.get("extRenditionFileSize");
				Long extRenditionFileSize = null;
				// A blank or unparsable size leaves the size null instead of failing the list,
				// e.g. "2048" becomes 2048 but "n/a" stays null.
				if (size != null && !size.trim().isEmpty())
				{
					try
					{
						extRenditionFileSize = Long.parseLong(size);
					}
					catch (NumberFormatException e)
					{
						if (Report.m_verbose)
						{
							Report.trace("idcrest", "cannot parse rendition size", e);
						}
						extRenditionFileSize = null;
					}
				}
				AttachmentBean attachment = new AttachmentBean();
				attachment.setExtRenditionName(extRenditionName);
				attachment.setExtRenditionDescription(extRenditionDescription);
				attachment.setExtRenditionOriginalName(extRenditionOriginalName);
				attachment.setExtRenditionFileType(extRenditionFileType);
				attachment.setExtRenditionFileSize(extRenditionFileSize);
				attachmentList.add(attachment);
				manifest.next();
			}
			// Every row adds exactly one bean, so count equals the number of items. An absent or
			// empty manifest gives count 0 and no items key.
			bean.set("count", manifest.getNumRows());
			bean.set("items", attachmentList);
		}
		else
		{
			bean.set("count", 0);
		}
		String json = JsonUtils.convertBeanToJSON(bean);
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	/**
	 * GET rendition file with response output
	 * @param params Query parameters
	 * @return HTTP Response
	 */
	public Response downloadAttachment(Map<String, String> params)
	{
		initServiceBinder(params);

		try
		{
			ensuredIDAnddDocNameSet();
		}
		catch (ServiceException e)
		{
			Report.trace("idcrest", "cannot get dID for dDocName:" + m_binder.getLocal("dDocName"), null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Download Failed", "This content item no longer exists.", -16);
		}
		// The flag defaults to false. When true, it both asks GET_FILE to stream to a file path
		// and tells constructFileResponse to build the response that way, so both uses must see
		// the same value.
		boolean cacheDownloadOverRESTToFileSystem = SharedObjects.getEnvValueAsBoolean("CacheDownloadOverRESTToFileSystem", false);
		if (cacheDownloadOverRESTToFileSystem)
		{
			m_binder.putLocal("ForceDownloadStreamToFilepath", "1");
		}

		try
		{
			executeService("GET_FILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error downloading attachment", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Download Failed");
		}
		return RestResponseUtils.constructFileResponse(this, cacheDownloadOverRESTToFileSystem);
	}

	/**
	 * Gets the ID and the docName of a content item or returns an error.
	 * @return ID of the content item
	 * @throws ServiceException 
	 */
	private String ensuredIDAnddDocNameSet()
			throws ServiceException
	{
		// With no dID, the revision is picked from dDocName. A missing version selects "Latest",
		// while a version such as "2" selects by RevLabel with dRevLabel set to "2".
		String dID = m_binder.getLocal("dID");
		if (dID == null)
		{
			String version = m_binder.getLocal("version");
			String revisionSelectionMethod = null;
			if (StringUtils.isNullOrEmpty(version))
			{
				revisionSelectionMethod = "Latest";
			}
			else
			{
				revisionSelectionMethod = "RevLabel";
				m_binder.putLocal("dRevLabel", version);
			}
			RestImplementationUtils.getdIDByRevSelectionMethod(m_binder, revisionSelectionMethod);
			// dID is read back from the binder, where the selection helper leaves its result.
			dID = m_binder.getLocal("dID");
		}
		else
		{
			// When dID is given, dDocName is looked up from that revision's row. A missing row
			// throws ServiceException, which every caller turns into a 404.
			Map<String, String> revData = RestImplementationUtils.getRevisionsRowByID(dID, 
					new String[] {"dDocName"});
			if (revData == null)
			{
				throw new ServiceException("!$The content item does not exist.");
			}
			String dDocName = revData.get("dDocName");
			m_binder.putLocal("dDocName", dDocName);
		}
		return dID;
	}

	/**
	 * Returns a fixed release info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174350 $";
	}
}
