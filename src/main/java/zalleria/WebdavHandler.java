package zalleria;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.serialize.DataBinderLocalizer;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileUtils;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This handler uses WebdavFileReference to implement the engine of a webdav server.
 */
public class WebdavHandler extends ServiceHandler
{
	/** The WebdavFileReference object is used to model the virtual web folders requested by the client. */
	public WebdavFileReference m_fileRef = null;

	/** The WebdavFileReference object is used to model the virtual web folders for the destination of copies and moves requested by the client. */
	public WebdavFileReference m_fileRefDest = null;

	static Boolean usingWebdavDateFormatOverrides;

	/**
	 * Sets up m_fileRef according to the request path found in the DataBinder.
	 *
	 */
	public void getLocationReference()
	{

		m_fileRef = new WebdavFileReference(WebdavUtils.getPath(m_binder),WebdavUtils.getPrePath(m_binder));
		m_fileRef.m_data.m_blDateFormat = m_binder.m_blDateFormat;
		m_fileRef.m_data.m_determinedDataDateFormat = m_binder.m_determinedDataDateFormat;
	}

	/**
	 * Sets up m_fileRefDest according to the destination found in the DataBinder.
	 * For "MOVE" and "COPY" methods m_fileRef indicates the URI of the source resource and m_fileRefDest indicates the URI of the destination resource.
	 *
	 */
	public void getDestinationLocationReference()
		throws ServiceException
	{
		m_fileRefDest = new WebdavFileReference(WebdavUtils.getDestRef(m_binder),WebdavUtils.getPrePath(m_binder));
		m_fileRefDest.m_data.m_blDateFormat = m_binder.m_blDateFormat;
		m_fileRefDest.m_data.m_determinedDataDateFormat = m_binder.m_determinedDataDateFormat;
	}

	/**
	 * Queries the database to retrieve information about the path requested by the client.
	 * This information is put in m_fileRef.m_data.
	 *
	 */
	public void getLocationInformation()
		throws ServiceException, DataException
	{
		getLocationInformation(m_fileRef);
	}

	/**
	 * getDestinationLocationInformation
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getDestinationLocationInformation()
		throws ServiceException, DataException
	{
		getLocationInformation(m_fileRefDest);
	}

	/**
	 * getLocationInformation
	 *
	 * @param fileRef
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void getLocationInformation(WebdavFileReference fileRef)
		throws ServiceException, DataException
	{
		m_service.setCachedObject("webdavFileRef", fileRef);

		if (m_binder.getLocal("IdcService").equals("WEBDAV_MKCOL")) {
			// Flags a MKCOL request for the location information filters
			m_binder.putLocal("IsMkCol", "1");
		}

		//<******************************>
		// This is a MOD point
		//<******************************>
		int ret = PluginFilters.filter("webdavGetLocationInformation", m_service.getWorkspace(), m_binder, m_service);
		m_binder.removeLocal("IsMkCol");
		if (ret != 0) {
			return;
		}

		String q = null;
		Map<String, String> params = null;
		ResultSet rset = null;
		String dID = null;
		boolean isTipDocument = false;
		int pathSize = fileRef.getPathSize();

		if (isCoreWebdavPath(fileRef)) {
			String type = fileRef.getPathAt(1);
			if (type.equals("did") && (pathSize == 4)) {
				// Id is specified
				fileRef.m_isFile = true;
				dID = fileRef.getPathAt(2);
			} else {
				// Results will be a single line resultset.
				q = null;
				params = new HashMap<>();
				if (type.equals("tip") && (pathSize == 4)) {
					isTipDocument = true;
					q = "QdIDFromDocNameRevRank";
					String dDocName = fileRef.getPathAt(2);

					params.put("dDocName", dDocName);
					params.put("dRevRank", "0");
				} else if (type.equals("docnametorevrank") && (pathSize == 5)) {
					q = "QdIDFromDocNameRevRank";
					String dDocName = fileRef.getPathAt(2);
					String dRevRank = fileRef.getPathAt(3);

					params.put("dDocName", dDocName);
					params.put("dRevRank", dRevRank);
				} else if (type.equals("docnametorevlabel") && (pathSize == 5)) {
					q = "QdIDFromDocNameRevisionLabel";
					String dDocName = fileRef.getPathAt(2);
					String dRevLabel = fileRef.getPathAt(3);

					params.put("dDocName", dDocName);
					params.put("dRevLabel", dRevLabel);
				} else if (type.equals("latestreleased") && (pathSize == 4)) {
					q = "QlatestReleasedIDByName";
					String dDocName = fileRef.getPathAt(2);

					params.put("dDocName", dDocName);
				}

				if (q != null) {
					// Result should have returned a URI a file
					fileRef.m_isFile = true;

					// Strip the surrounding brackets from a "[dDocName]" path element.
					if (SharedObjects.getEnvironmentValue("webdavbaseurl") != null) {
						String dDocName = params.get("dDocName");
						if (dDocName.indexOf('[') == 0) {
							int index = dDocName.indexOf(']');
							if (index > 0) {
								dDocName = dDocName.substring(1, index);
								params.put("dDocName", dDocName);
							}
						}
					}

					// Run query to get the identifier using the just defined parameters
					rset = m_workspace.createResultSet(q, new MapParameters(params));
					if (rset.first()) {
						dID = ResultSetUtils.getValue(rset, "dID");
					}
				}
			}
		}

		// If the identifier has been found
		if (dID != null) {

			// Get document information
			if (isTipDocument) {

				// *** Create a safe local data binder for calling service

				Properties oldProps      = m_binder.getLocalData();
				Properties serviceProps = new Properties(oldProps);
				m_binder.setLocalData(serviceProps);

				// *** Call service

				m_binder.putLocal("dID", dID);
				m_binder.putLocal("defaultErrorProtocolCode", "404");
				String serviceName = "GET_CONTRIBUTOR_LATEST_REAL_DOC_INFO";
				if ((m_currentAction.getNumParams() > 0) && (m_currentAction.getParamAt(0).indexOf("isLatestAlways") >= 0)) {
					serviceName = "GET_CONTRIBUTOR_TIP_DOC_INFO";
				}
				m_service.executeService(serviceName);

				// *** Get result and restore data binders

				DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
				if (docInfo.first()) {
					fileRef.m_isExistingFile = true;
					fileRef.m_data.addResultSet("DOC_INFO", docInfo);
				}

				m_binder.removeResultSet("DOC_INFO");
				m_binder.setLocalData(oldProps);

			} else {
				params = new HashMap<>();
				params.put("dID", dID);
				rset = m_workspace.createResultSet("QdocInfo", new MapParameters(params));
				DataResultSet drset = new DataResultSet();
				drset.copy(rset);
				if (drset.first()) {
					fileRef.m_isExistingFile = true;
					fileRef.m_data.addResultSet("DOC_INFO", drset);
				}
			}

		} else {
			boolean isCollection = false;
			// Check for collection.
			if (pathSize == 0) {
				// If top level, is a collection.
				isCollection = true;
			} else {
				if (fileRef.getPathAt(0).equals("core")) {
					if (pathSize == 1) {
						isCollection = true;
					} else {
						String folder = fileRef.getPathAt(1);
						if (folder.equals("tip") || folder.equals("docnametorevrank") || folder.equals("docnametorevlabel") || folder.equals("latestreleased")
								|| folder.equals("did")) {
							isCollection = true;
						}
					}
				}
			}
			if (isCollection) {
				fileRef.m_isCollection = true;
				fileRef.m_isExistingCollection = true;
			}
		}
	}

	/**
	 * Implements the HTTP OPTIONS method for WebDAV.
	 * The supported methods are read from the WebdavAllowedMethods table.
	 *
	 */
	public void webdavOptions()
			throws DataException, ServiceException
	{

		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);

		DataResultSet options = SharedObjects.getTable("WebdavAllowedMethods");
		IdcStringBuilder optionsStr = new IdcStringBuilder();

		for (options.first(); options.isRowPresent(); options.next()) {
			if (options.getCurrentRow() > 0) {
				optionsStr.append(", ");
			}
			optionsStr.append(options.getStringValue(0));
		}

		String allOptions = optionsStr.toString();

		m_binder.putLocal("Dav", "1,2");
		m_binder.putLocal("Allow", allOptions);
		m_binder.putLocal("Public", allOptions);
		m_binder.putLocal("MS-Author-Via", "DAV");
		m_binder.putLocal("httpStatusReturnCode", "200");
	}

 	/**
	 * Handler for WebDAV PROPFIND.
	 *
	 */
	public void webdavPropfind()
		throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		String depth = m_binder.getEnvironmentValue("DEPTH");
		if (depth != null) {
			depth = depth.trim();
		}
		if (depth == null || (depth.length() == 0)) {
			depth = "infinity";
		} else {
			if (!depth.equals("0") && !depth.equals("1")) {
				depth = "infinity";
			}
		}

		if (depth.equalsIgnoreCase("infinity")) {
			String msg = LocaleUtils.encodeMessage("csInvalidDepth", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 400;	// Bad request
			se.m_errorCode = -64;
			throw se;
		}

		setWebdavDateFormatOverrides();

		Document xml = WebdavXMLUtils.getXML(m_binder);
		Document xmlout = WebdavXMLUtils.getXML();

		String[] requestProps = null;
		if (xml != null) {
			requestProps = WebdavXMLUtils.getReqProperties(xml);
		}

		if (xml != null) {
			m_service.setCachedObject("xml", xml);
		}
		if (requestProps != null) {
			m_service.setCachedObject("requestProps", requestProps);
		}
		m_service.setCachedObject("xmlout",xmlout);
		m_service.setCachedObject("fileRef",m_fileRef);
		m_binder.putLocal("depth", depth);

		//<******************************>
		// This is a MOD point
		//<******************************>
		int returnCode = PluginFilters.filter("webdavPropfind",m_service.getWorkspace(),m_binder,m_service);

		if (returnCode == 0) {

			if (depth.equals("0")) {

				// Respond according to infomation requested.
				if (m_fileRef.isExistingCollection()) {
					WebdavXMLUtils.writeCollectionInfoXML(m_fileRef, requestProps, null,xmlout);
				} else if (m_fileRef.isExistingFile()) {
					DataResultSet docInfo = (DataResultSet)m_fileRef.m_data.getResultSet("DOC_INFO");
					DataBinderLocalizer localizer = new DataBinderLocalizer(m_binder, m_service);
					docInfo.first();
					localizer.coerceResultSet(docInfo, m_binder.m_blDateFormat, 1);
					HashMap propsColumnMap = new HashMap();
					// propsColumnMap maps WebDAV property names (key) to the result set columns
					// that hold their values; "displayname" and "href" are taken from "dOriginalName".
					propsColumnMap.put("displayname","dOriginalName");
					propsColumnMap.put("href","dOriginalName");
					WebdavXMLUtils.writeItems(docInfo, requestProps, propsColumnMap, null, m_fileRef.getFullParentPath(),false,xmlout, false);
				} else {
					String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
					ServiceException se = new ServiceException(msg);
					se.m_protocolCode = 404;	// Not found
					se.m_errorCode = -64;
					throw se;
				}

			} else if (depth.equals("1")) {

				// Respond according to infomation requested.
				if (m_fileRef.isExistingCollection()) {
					WebdavXMLUtils.writeCollectionInfoXML(m_fileRef, requestProps, null,xmlout);
				} else {
					if (m_fileRef.getPathSize() > 0) {
						String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
						ServiceException se = new ServiceException(msg);
						se.m_protocolCode = 404;	// Not found
						se.m_errorCode = -64;
						throw se;
					}
				}

			}

		}

		String httpStatusReturnCode = m_binder.getLocal("httpStatusReturnCode");
		int httpStatusIntReturnCode = null == httpStatusReturnCode? 207 : Integer.valueOf(httpStatusReturnCode);
		// Setting the httpStatusReturnCode in m_binder
		m_binder.putLocal("httpStatusReturnCode", httpStatusIntReturnCode + "");

		Report.trace("webdavrequests","HTTP Status Code" + httpStatusIntReturnCode, null);

		WebdavUtils.send(xmlout,m_binder,m_service);
	}

	/**
	 * setWebdavDateFormatOverrides
	 *
	 */
	public void setWebdavDateFormatOverrides()
			throws DataException {

		// Check to see if we are using default overridden date formats.
		if (usingWebdavDateFormatOverrides == null) {
			usingWebdavDateFormatOverrides = new Boolean(SharedObjects.getEnvironmentValue("DefaultWebdavDateFormat") != null
					|| SharedObjects.getEnvironmentValue("DefaultWebdavTimeZone") != null);
		}
		if (usingWebdavDateFormatOverrides) {
			String defaultWebdavDateFormat = SharedObjects.getEnvironmentValue("DefaultWebdavDateFormat");
			String defaultWebdavTimeZone = SharedObjects.getEnvironmentValue("DefaultWebdavTimeZone");
			IdcDateFormat newDateformat = (IdcDateFormat) (m_binder.m_blDateFormat.clone());
			if ((m_binder.getLocal("UserDateFormat") == null) && (defaultWebdavDateFormat != null)) {
				m_binder.putLocal("UserDateFormat", defaultWebdavDateFormat);
				try {
					newDateformat.setPattern(defaultWebdavDateFormat);
				} catch (Exception e) {
					throw new DataException(null,e);
				}
			}
			if ((m_binder.getLocal("UserTimeZone") == null) && (defaultWebdavTimeZone != null)) {
				m_binder.putLocal("UserTimeZone", defaultWebdavTimeZone);
				newDateformat.setTZ(TimeZone.getTimeZone(defaultWebdavTimeZone));
			}

			m_binder.m_blDateFormat = newDateformat;
		}
	}

	/**
	 * Implements the WebDAV PROPPATCH method. This method handles setting and
	 * replacing properties and define the properties to remove in a virtual
	 * folder.
	 * The PROPFIND HTTP method is used to retrieve a list of properties for a given resource.
	 * The PROPPATCH HTTP method is used to change client writeable properties for a given resource.
	 */
	public void webdavProppatch()
			throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (!m_fileRef.doesExist()) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;	// Not found
			se.m_errorCode = -64;
			throw se;
		}

		if (m_fileRef.isFile()){
			checkLock(m_fileRef, null);

			// Add dID and dDocName if not already there, this will come from
			// m_fileRef if they weren't there
			String [] checkinFields = new String[]{"dID", "dDocName"};
			for (String idField : checkinFields) {
				if (m_binder.getLocal(idField) == null) {
					String idValue = m_fileRef.m_data.getAllowMissing(idField);
					if (idValue != null) {
						m_binder.putLocal(idField, idValue);
					}
				}
			}
		}

		Document xml = WebdavXMLUtils.getXML(m_binder);

		Map<String,String> propsToSet = WebdavXMLUtils.getReqSetProperties(xml);
		for (String key : propsToSet.keySet()) {
			String val = propsToSet.get(key);
 			m_binder.putLocal(key, val);
		}

		Collection<String> propsToRemove = WebdavXMLUtils.getReqRemoveProperties(xml);
		for (String key : propsToRemove) {
			m_binder.putLocal(key, "");
		}

		m_service.setCachedObject("xml",xml);
		m_service.setCachedObject("fileRef",m_fileRef);
		m_service.setCachedObject("propertiesToSet",propsToSet);
		m_service.setCachedObject("propertiesToRemove",propsToRemove);

		//<******************************>
		// This is a MOD point
		//<******************************>
		PluginFilters.filter("webdavProppatch", m_service.getWorkspace(), m_binder, m_service);

		String serviceName =  m_binder.getLocal("webdavProppatchServiceName");
		if(serviceName == null && m_fileRef.isFile()) {
			serviceName = "UPDATE_DOCINFO";
		}

		int status = 403;
		if (serviceName != null) {
			try {
				m_service.setConditionVar("AlwaysAllowNestedTransactions", true);
				m_service.executeServiceSimple(serviceName);
				status = 200;
			} catch (Exception e) {
				Report.trace("webdav", "Error executing PROPPATCH", e);
			}
		}

		m_binder.putLocal("httpStatusReturnCode", "207");
		Document xmlout = WebdavXMLUtils.getXML();

		WebdavXMLUtils.writePropPatchResponse(m_fileRef, propsToSet, propsToRemove, xmlout,status);

		WebdavUtils.send(xmlout,m_binder,m_service);
	}

	/**
	 * Handles WebDAV "HEAD" requests by returning basic content
	 * header information and the ETag of the item.
	 *
	 */
	public void webdavHead()
		throws DataException, ServiceException
	{

		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (!m_fileRef.isExistingFile()) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;	// Not found
			se.m_errorCode = -64;
			throw se;
		}

		checkFileIsCached(m_fileRef);

		String size = m_fileRef.m_data.getAllowMissing("dFileSize");
		if ((size == null) || (size.length() == 0)) {
			size = "0";
		}
		m_binder.putLocal("contentLength", size);

		// The content type is taken from dFormat
		m_binder.m_contentType = m_fileRef.m_data.getAllowMissing("dFormat");

		String dID = m_fileRef.m_data.get("dID");
		Date dInDate = parseDate(m_fileRef.m_data.get("dInDate"), m_fileRef.m_data.getLocaleDateFormat());
		m_binder.putLocal("ETag",  "\"vault-" + dID + "-" + dInDate.getTime() + "\"");

		m_binder.putLocal("httpStatusReturnCode", "200");
	}

	/**
	 * Handles WebDAV-like "GET" requests. Gets header information and then streams the resource to the user.
	 *
	 */
	public void webdavGet()
		throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		String user = m_binder.getLocal("dUser");
		String userString = "";

		if (user != null) {

			String zendatraAuth = WebdavUtils.getCookie(m_binder, "ZendatraAuth");
			if (zendatraAuth == null) {
				zendatraAuth = "Internet";
			}
			userString = "&changeToUser=" + StringUtils.encodeHttpHeaderStyle(user, true)
					+ "&Auth=" + StringUtils.encodeHttpHeaderStyle(zendatraAuth, true);
		}

		m_service.setCachedObject("webdavFileRef",m_fileRef);
		m_service.setCachedObject("userString",userString);

		//<******************************>
		// This is a MOD point
		//<******************************>
		int ret = PluginFilters.filter("webdavGet",m_service.getWorkspace(),m_binder,m_service);

		if (ret == 0) {

			boolean canAccess = true;
			try {
				if (m_fileRef.isExistingFile()) {
					m_service.checkSecurity(m_fileRef.m_data.getResultSet("DOC_INFO"));
					checkFileIsCached(m_fileRef);
					((FileService)m_service).setSendFile(true);
					String dID = m_fileRef.m_data.get("dID");
					m_binder.putLocal("dID", dID);
					m_binder.putLocal("dDocName", m_fileRef.m_data.get("dDocName"));
					m_binder.putLocal("allowInterrupt", "1");
					m_binder.addResultSet("FILE_DOC_INFO", m_fileRef.m_data.getResultSet("DOC_INFO"));
					m_binder.removeResultSet("DOC_INFO");

					ComponentListManager.init();
					ComponentListEditor cle = ComponentListManager.getEditor();

					if (cle.isComponentEnabled("Folders_g")) {
						Properties collectionUserConfigProps = new Properties();
						TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"collectionuserconfig");
						if (topicInfo != null) {
							ResultSet rs = topicInfo.m_data.getResultSet("config");
							if (rs != null && rs.first()) {
								do {
									collectionUserConfigProps.put(rs.getStringValue(0), rs.getStringValue(1));
								} while (rs.next());
							}
						}
						if (collectionUserConfigProps.containsKey("webview") && Boolean.parseBoolean(collectionUserConfigProps.get("webview").toString()) ) {
							m_binder.putLocal("Rendition", "web");
						}
					}
					if(cle.isComponentEnabled("FrameworkFolders")) {
						TopicInfo fldTopicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_frameworkFolders");
						if(fldTopicInfo != null){
							if(DataBinderUtils.getBoolean(fldTopicInfo.m_data, "webview", false)) {
								m_binder.putLocal("Rendition", "web");
							}
						}
					}

					Date dInDate = parseDate(m_fileRef.m_data.get("dInDate"), m_fileRef.m_data.getLocaleDateFormat());
					m_binder.putLocal("ETag",  "\"vault-" + dID + "-" + dInDate.getTime() + "\"");

					m_binder.putLocal("httpStatusReturnCode", "200");
				}
			} catch (ServiceException se) {
				if (se.m_errorCode == -18) {
					canAccess = false;
				}
				else {
					throw se;
				}
			}

			if (!canAccess || !m_fileRef.isExistingFile()) {
				String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 404;	// Not found
				se.m_errorCode = -64;
				throw se;
			}
		}
	}

	class DateContextAdaptor extends ExecutionContextAdaptor {

		DateContextAdaptor(IdcDateFormat fmt)
		{
			m_dateFormat = fmt;
		}
	}

	Date parseDate(String dateStr, IdcDateFormat fmt) {
		Date date = null;
		try {
			date = LocaleResources.parseDate(dateStr, new DateContextAdaptor(fmt));
		} catch (Exception ignored) {
		}
		if (date == null) {
			try {
				date = LocaleResources.parseDate(dateStr, m_service);
			} catch (Exception ee) {
				Report.trace("webdav", "Error parsing dInDate", ee);
				date = new Date();
			}
		}
		return date;
	}

	/**
	 * DoCode for security check.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void checkSecurity()
		throws ServiceException, DataException
	{
		// no security needed on these folders
		if (m_fileRef != null && m_fileRef.isExistingCollection()) {
			return;
		}

		m_service.doCodeEx("checkSecurity", this);
	}

	/**
	 * DoCode for createFileName. Skipped for existing collections, otherwise
	 * delegates to the "createFileName" doCode.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void createFileName()
		throws ServiceException, DataException
	{
		// no file name needed on these folders and should not try to change the names
		if (m_fileRef != null && m_fileRef.isExistingCollection()) {
			return;
		}

		m_service.doCodeEx("createFileName", this);
	}

	/**
	 * Adds handling of the "If-None-Match" HTTP header from the Webdav client. If the
	 * client already has the current version of the item, the file resource is not
	 * sent and a 304 return code is returned. The flag "WebDAVDisableClientFileCaching"
	 * turns this check off.
	 *
	 * @param fileRef
	 * @exception ServiceException
	 * @exception DataException
	 */
	public void checkFileIsCached(WebdavFileReference fileRef) throws ServiceException, DataException {
		if (SharedObjects.getEnvValueAsBoolean("WebDAVDisableClientFileCaching", false)) {
			return;
		}

		Date dInDate = parseDate(m_fileRef.m_data.get("dInDate"), m_fileRef.m_data.getLocaleDateFormat());

		String etag = m_binder.getEnvironmentValue("IF-NONE-MATCH");
		String computedEtag = "vault-" + fileRef.m_data.get("dID") + "-" + dInDate.getTime();

		if ((etag != null) && (etag.equals("\"" + computedEtag + "\"") || etag.equals("*") || etag.equals("\"*\""))) {
			m_binder.putLocal("Body", " ");
			String msg = LocaleUtils.encodeMessage("csWebdavFileIsCached", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 304;	// Not Modified
			se.m_errorCode = -64;
			throw se;
		}
	}

	/**
	 * Gateway for WebDAV LOCK requests.
	 *
	 */
	public void webdavLock()
		throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		doLock(m_fileRef);
	}

	/**
	 * Gateway for WebDAV UNLOCK requests.
	 *
	 */
	public void webdavUnlock()
		throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		doUnlock(m_fileRef);
	}

	/**
	 * The main LOCK method for WebDAV.
	 * Collections and non-tip core paths can't be locked. A request with a lock
	 * body creates a new exclusive write lock; a request without one refreshes
	 * the existing lock. Existing files that are not checked out are checked out.
	 *
	 * @param fileRef
	 * @exception DataException
	 * @exception ServiceException
	 */
	public void doLock(WebdavFileReference fileRef)
		throws ServiceException, DataException
	{
		if (fileRef.isExistingCollection()) {
			String msg = LocaleUtils.encodeMessage("csWebdavCantLockCollection", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;	// Method not allowed
			se.m_errorCode = -64;
			throw se;
		}
		if (isCoreWebdavPath(fileRef) && !isTipRevisionPath(fileRef)) {
			String msg = LocaleUtils.encodeMessage("csWebdavCanOnlyLockTipExistingFile", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;	// Method not allowed
			se.m_errorCode = -64;
			throw se;
		}

		Document xml = WebdavXMLUtils.getXML(m_binder);
		Document xmlout = WebdavXMLUtils.getXML("prop");

		// Verify that this is a valid lock attempt
		checkLock(fileRef, xml);

		// Does the request make sense?
		Element base = null;
		if (xml != null) {
			base = WebdavXMLUtils.getBase(xml);
		}
		String strlocktype = null;
		String strlockscope = null;
		if (base != null) {
			try {
				Element locktype = WebdavXMLUtils.getElement(base, "locktype");
				strlocktype = (String)WebdavXMLUtils.getChildNames(locktype).elementAt(0);
			} catch (NullPointerException npe) {
				String msg = LocaleUtils.encodeMessage("csWebdavJaxpProperlyInstalled", null);
				Report.error("webdav", msg, npe);
				ServiceException se = new ServiceException(msg, npe);
				se.m_protocolCode = 500;
				throw se;
			}
			Element lockscope = WebdavXMLUtils.getElement(base, "lockscope");
			strlockscope = (String)WebdavXMLUtils.getChildNames(lockscope).elementAt(0);
			Element owner = WebdavXMLUtils.getElement(base, "owner");
			if (owner == null) {
				String msg = LocaleUtils.encodeMessage("csWebdavBadLockRequestNoOwner", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 400;
				se.m_errorCode = -64;
				throw se;
			}
			owner = (Element)owner.cloneNode(true);
			// Only exclusive locks are supported.
			if (!strlockscope.equalsIgnoreCase("exclusive")) {
				String msg = LocaleUtils.encodeMessage("csWebdavLocksMustBeExclusive", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 403;
				se.m_errorCode = -64;
				throw se;
			}
			// We only support write locks and we have been passed an exclusive lock.
			if (strlocktype.equalsIgnoreCase("write")) {
				// Determine if it is a virtual or static lock.
				DataBinder fileData = fileRef.m_data;
				boolean bVirtual = true;
				String dDocName = fileData != null ? fileData.getAllowMissing("dDocName"):null;
				if (dDocName != null) {
					// Item exists; refuse if checked out by another user.
					bVirtual = false;
					String checkoutUser = fileData.getAllowMissing("dCheckoutUser");
					if (checkoutUser !=null && checkoutUser.length() > 0 && !checkoutUser.equals(m_service.getUserData().m_name)) {
						String msg = LocaleUtils.encodeMessage("csWebdavLockedByAnotherUser", null, dDocName);
						ServiceException se = new ServiceException(msg);
						se.m_protocolCode = 423;	// Locked
						se.m_errorCode = -64;
						throw se;
					}
				}
				// Gather information about timeout and depth from headers.
				String strTimeout = m_binder.getEnvironmentValue("TIMEOUT");
				if (strTimeout != null) {
					// The client may send multiple timeout values in order of preference;
					// use the first comma separated one.
					int commaIndex = strTimeout.indexOf(",");
					if (commaIndex >= 0) {
						strTimeout = strTimeout.substring(0, commaIndex);
					}
				}
				String strDepth = m_binder.getEnvironmentValue("DEPTH");
				if (strDepth == null) {
					strDepth = "infinity";
				}
				// Timeout request-header may be "Infinite" or "Second-<number of seconds>"
				// Timeout in milliseconds, default is two minutes.
				long ntimeout = 2*60*1000;
				if ((strTimeout != null) && (strTimeout.length() > 0)) {
					if (strTimeout.toLowerCase().indexOf("infinite") != -1) {
						ntimeout = -1;
					} else {
						int index = strTimeout.toLowerCase().indexOf("second-");
						if (index != -1) {
							ntimeout = Long.valueOf(strTimeout.substring(index+7).trim())*1000;
						}
					}
				}
				ntimeout = 2*ntimeout; // Add a padding so the lock is not considered expired too early
				String user = m_service.getUserData().m_name;

				String id = null;
				// Static locks use the file-ID, virtual locks use the file path.
				if (bVirtual) {
					id = fileRef.getPath();
				} else {
					id = fileRef.getFileID();
				}
				WebdavLock lock = new WebdavLock(id, strlocktype, strlockscope, owner, strDepth, bVirtual, user, ntimeout);
				WebdavLocksManager.doLock(lock);
				fileRef.m_lock = lock;

				WebdavXMLUtils.setLockProp(lock,xmlout);
				// Send token to client.
				String token = "<opaquelocktoken:" + StringUtils.urlEncodeEx(lock.getId(), true, "Full", "UTF-8") + ">";
				m_binder.putLocal("Lock-Token", token);
				m_binder.putLocal("httpStatusReturnCode", "200");
				WebdavUtils.send(xmlout, m_binder, m_service);
			}

		} else {
			if (!fileRef.isLocked()) {
				String msg = LocaleUtils.encodeMessage((xml ==  null) ? "csWebdavBadLockRefreshRequest" : "csWebdavBadLockRequest", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode =  (xml == null) ? 412 : 400;
				se.m_errorCode = -64;
				throw se;
			}
			// Refresh the existing lock.
			WebdavLock lock = fileRef.getLock();
			WebdavLocksManager.updateLock(lock);

			WebdavXMLUtils.setLockProp(lock,xmlout);
			// Send token to client, in case the token has been lost.
			String token = "<opaquelocktoken:" + StringUtils.urlEncodeEx(fileRef.getLock().getId(), true, "Full", "UTF-8") + ">";
			m_binder.putLocal("Lock-Token", token);
			m_binder.putLocal("httpStatusReturnCode", "200");
			WebdavUtils.send(xmlout,m_binder,m_service);
		}

		if (fileRef.isExistingFile()) {
			// Check-out only if the file is not checked-out already.
			String checkoutUser = fileRef.m_data.getAllowMissing("dCheckoutUser");
			if (checkoutUser == null || checkoutUser.length() == 0) {
				checkoutFileReference(fileRef);
			}
		}
	}

	/**
	 * Determines if we are allowed to continue. If there is an existing
	 * WebdavLock it must belong to the user, who must present its token through
	 * the Lock-Token or the IF header.
	 *
	 * @param fileRef
	 * @param xml
	 * @exception DataException
	 * @exception ServiceException
	 */
	public void checkLock(WebdavFileReference fileRef, Document xml)
		throws DataException, ServiceException
	{
		WebdavLock lock = fileRef.getLock();

		if (lock == null) {
			return;
		}

		// If there is a lock, we have to check to see if the lock is ours.
		if (fileRef.isLocked()) {
			String locker = lock.getContentServerUser();
			boolean isOtherUserLockAttempt = !locker.equals(m_service.getUserData().m_name);
			boolean isSameUserIllegalLockAttempt = locker.equals(m_service.getUserData().m_name) && xml != null;
			if (isOtherUserLockAttempt || isSameUserIllegalLockAttempt) {
				String msg = LocaleUtils.encodeMessage(isOtherUserLockAttempt ?
						"csWebdavLockExistsOtherUser" : "csWebdavLockExistsSameUser",null,locker);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode =  423;	// Locked
				se.m_errorCode = -64;
				throw se;
			}
		}

		if (fileRef.isRealLocked()) {
			m_binder.setEnvironmentValue("IsLocked","1");
			// This is a real lock.

			String strIf = m_binder.getEnvironmentValue("IF");
			String strToken = m_binder.getEnvironmentValue("LOCK-TOKEN");

			// Is the user's lock token right?
			if ((strIf != null && strIf.indexOf("<" + lock.getToken() + ">") >= 0) ||
				(strToken != null && strToken.indexOf("<" + lock.getToken() + ">") >= 0))
			{

				// Check to see if the unprepared file should be marked as
				// saved, in order to reuse the same revision.
				String fileSize = fileRef.m_data.getAllowMissing("dFileSize");
				String revID = fileRef.m_data.getAllowMissing("dRevisionID");
				if (fileSize != null && revID != null && fileSize.equals("0") && revID.equals("1")) {
					lock.setSaved(true);
				}

				// A valid lock, allow user to continue.
				return;
			} else {
				// The user did not present the lock token. If the item is
				// checked out, refuse; otherwise drop the stale lock.
				if (DataBinderUtils.getBoolean(fileRef.m_data, "dIsCheckedOut", false)) {
					String msg = LocaleUtils.encodeMessage("csWebdavLockFileTokenInvalid", null,
							fileRef.m_data.getAllowMissing("dDocName"));
					ServiceException se = new ServiceException(msg);
					se.m_protocolCode = 423;	// Locked
					se.m_errorCode = -64;
					throw se;

				} else {
					try {
						WebdavLocksManager.removeLock(lock.getId());
					} catch (Exception ele) {
						// Failures removing the stale lock are ignored.
					}
				}
			}
		} else if (fileRef.isVirtualLocked()) {
			m_binder.setEnvironmentValue("IsLocked","1");
			String strIf = m_binder.getEnvironmentValue("IF");
			String strToken = m_binder.getEnvironmentValue("LOCK-TOKEN");

			// Is the user's lock token right?
			if ((strIf != null && strIf.indexOf("<" + lock.getToken() + ">") >= 0) ||
				(strToken != null && strToken.indexOf("<" + lock.getToken() + ">") >= 0))
			{
				// All is good. Can carry on.
				return;
			} else {
				// The user isn't using the token given to him.
				String msg = LocaleUtils.encodeMessage("csWebdavVirtualLockFileTokenInvalid", null, lock.getId());
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 423;	// Locked
				se.m_errorCode = -64;
				throw se;
			}
		}
	}

	/**
	 * Main WebDAV UNLOCK method. It first checks to see if it is a valid unlock request.
	 * For existing files a checkout is undone. Always removes the WebDAV lock.
	 *
	 * @param fileRef
	 * @exception ServiceException
	 * @exception DataException
	 */
	public void doUnlock(WebdavFileReference fileRef)
		throws ServiceException, DataException
	{
		if (fileRef.isExistingCollection()) {
			String msg = LocaleUtils.encodeMessage("csWebdavCantUnlockCollection", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;	// Method not allowed
			se.m_errorCode = -64;
			throw se;
		}
		if (isCoreWebdavPath(fileRef) && !isTipRevisionPath(fileRef)) {
			String msg = LocaleUtils.encodeMessage("csWebdavCanOnlyUnlockTipExistingFile", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;	// Method not allowed
			se.m_errorCode = -64;
			throw se;
		}

		if (fileRef.isVirtualLocked()) {
			checkLock(fileRef, null);
			WebdavLocksManager.doUnlock(fileRef.getLock().getId());
			fileRef.m_lock = null;
		} else {
			if (!fileRef.isExistingFile()) {
				String msg = LocaleUtils.encodeMessage("csWebdavCanOnlyLockExistingFile", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 403;
				se.m_errorCode = -64;
				throw se;
			} else {
				checkLock(fileRef, null);
				// Undo the checkout before releasing the lock.
				boolean isCheckedOut = DataBinderUtils.getBoolean(fileRef.m_data, "dIsCheckedOut", false);
				if (isCheckedOut) {
					undoCheckoutFileReference(fileRef);
				}
				WebdavLock lock = fileRef.getLock();
				if (lock != null) {
					WebdavLocksManager.doUnlock(lock.getId());
					fileRef.m_lock = null;
					PluginFilters.filter("revisionIsFinished", m_service.getWorkspace(), fileRef.m_data, m_service);
				}
			}
		}
		m_binder.putLocal("httpStatusReturnCode", "200");
	}

	/**
	 * Checks the document in.
	 * If the WebDAVReuseRevision configuration variable is set to true and
	 * the item is locked and has been saved, then the existing revision is
	 * reused by updating that revision.
	 *
	 * @exception DataException
	 * @exception ServiceException
	 */
	public void webdavPut()
			throws DataException, ServiceException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (m_fileRef.isExistingCollection()) {
			String msg = LocaleUtils.encodeMessage("csWebdavCantPutFileOverCollection", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 409;	// Conflict "A PUT request cannot create a file over an existing collection."
			se.m_errorCode = -64;
			throw se;
		}

		checkLock(m_fileRef, null);
		m_service.setCachedObject("fileRef",m_fileRef);

		Boolean isChunkTransferEnabled = SharedObjects.getEnvValueAsBoolean("ChunkTransferEnabled", false);
		if (isChunkTransferEnabled) {
			Report.trace("webdav", "WebdavHandler.webdavPut():ChunkTransferEnabled is set to true.", null);
			String fileName = m_fileRef.getFinalPathElement();
			// Mac OSX clients PUT ".DS_Store" and other files whose names start
			// with '.'; skip the title validation for these.
			String userAgent = m_binder.getEnvironmentValue("HTTP_USER_AGENT");
			if (userAgent != null && userAgent.contains("Darwin") && fileName != null &&
					(fileName.startsWith(".") || fileName.contains(".DS_Store"))) {
				Report.trace("webdavrequests","Mac OSX Client. File to PUT is either DS_Store or a file whose name starts with '.'. So avoiding title validation.", null);
				m_binder.putLocal("CollectionSkipIllegalFolderValidation", "true");
			}
		}

		//<******************************>
		// This is a MOD point
		//<******************************>
		int returnCode = PluginFilters.filter("webdavPut",m_service.getWorkspace(),m_binder,m_service);

		boolean reuseRevision = SharedObjects.getEnvValueAsBoolean("WebDAVReuseRevision", true);
		String forceReuseRevStr = m_binder.getEnvironmentValue("HTTP_WEBDAVREUSEREVISION");
		boolean forceReuseRevision = StringUtils.convertToBool(forceReuseRevStr, false);
		if(forceReuseRevision)
		{
			// disregard the default preference on reusing revision
			// if request param has it
			reuseRevision = true;
		}

		if (returnCode != 0) {
			String dDocName = m_binder.getLocal("dDocName");
			if (dDocName != null && m_fileRef.getLock() !=null && dDocName.length() > 0) {
				if (m_fileRef.getLock().isVirtual()) {
					WebdavLocksManager.convertVirtualToStatic(m_fileRef.getLock().getId(), dDocName);
					m_binder.putLocal("IsLocked", "1");
					checkoutIfNeeded();

					if(reuseRevision)
					{
						m_fileRef.setHasSaved();
					}
				}
			}

			return;
		}

		if (isCoreWebdavPath(m_fileRef)) {
			if (!m_fileRef.isExistingFile() || !isTipRevisionPath(m_fileRef)){
				String msg = LocaleUtils.encodeMessage("csWebdavCanOnlyPutTipExistingFile", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 405;	// Method not allowed
				se.m_errorCode = -64;
				throw se;
			}
		}

		if (!m_fileRef.isExistingFile()){
			String parentPath = m_fileRef.getParentPath();
			boolean isParentRootFolder = (parentPath == null || parentPath.length() == 0 || parentPath.equals("/"));
			String msg = LocaleUtils.encodeMessage(isParentRootFolder ? "csWebdavCantPutFileIntoRootCollection" : "csWebdavCanOnlyPutTipExistingFile", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = isParentRootFolder ? 409 : 405;
			se.m_errorCode = -64;
			throw se;
		}

		String checkoutUser = m_fileRef.m_data.getAllowMissing("dCheckoutUser");
		if (checkoutUser ==  null || checkoutUser.length() == 0) {
			// File is not checked out by anyone. Proceed with the checkin
			// operation using a forced checkout.
			m_service.setConditionVar("isForceCheckout", true);
		}

		m_binder.putLocal("dID", m_fileRef.m_data.get("dID"));
		m_binder.putLocal("dDocName", m_fileRef.m_data.get("dDocName"));
		m_binder.putLocal("dReleaseState", m_fileRef.m_data.get("dReleaseState"));
		prepareNewDocRevision(m_binder);

		if (m_fileRef.isRealLocked()) {
			m_binder.putLocal("IsLocked", "1");
		} else {
			m_binder.putLocal("IsLocked", "0");
		}

		String serviceName;
		if((reuseRevision && m_fileRef.isRealLocked() && m_fileRef.hasSaved()) ||
			forceReuseRevision && m_fileRef.isRealLocked())
		{
			// Reuse the current revision by updating it.
			serviceName = "UPDATE_BYREV";
			m_binder.putLocal("IsUpdate", "1");
			m_service.setConditionVar("skipSecurityCheckAfterLoadDocumentProfile", true);
			m_binder.addResultSet("DOC_INFO", m_fileRef.m_data.getResultSet("DOC_INFO"));
			if(SystemUtils.m_verbose)
			{
				Report.trace("webdav","WebdavHandler.webdavPut():Updating the content by revision and Saving it",null);
			}
		}
		else {
			serviceName = "CHECKIN_UNIVERSAL";

			// DOC_INFO may lack some revision fields needed by the checkin,
			// so merge them in just before checking in the file.
			DataResultSet drsForChkinUniv = (DataResultSet)m_fileRef.m_data.getResultSet("DOC_INFO");
			mergeInMissingDocInfoFields(drsForChkinUniv);

			m_service.setCachedObject("DocInfoForPopulate", drsForChkinUniv);
			m_service.setCachedObject("LatestDocInfo", drsForChkinUniv);
		}

		if (reuseRevision && m_fileRef.isLocked())
		{
			m_service.setConditionVar("revisionsIsNotFinished", true);
		}

		m_binder.putLocal("isFinished", "0");
		m_binder.putLocal("primaryFile", m_fileRef.getInternalFilename());
		m_binder.putLocal("isAutoNumber", "1");
		// Reset dInDate for checkin:
		try {
			String strDate = m_service.getPageMerger().evaluateScript("<$dateCurrent()$>");
			m_binder.putLocal("dInDate", strDate);
		} catch (IOException ie) {
			ServiceException se = new ServiceException(null,ie);
			se.m_protocolCode = 500;
			se.m_errorCode = -64;
			throw se;
		}

		// The various doCodes check to see what operation we are performing.
		m_binder.putLocal("isRevision", "true");
		String prefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
		if (prefix != null) {
			m_binder.putLocal("AutoNumberPrefix", prefix);
		}

		m_service.setConditionVar("AlwaysAllowNestedTransactions", true);
		m_service.executeServiceSimple(serviceName);

		if(serviceName.equals("CHECKIN_UNIVERSAL"))
		{
			// Clean up
			m_service.setCachedObject("DocInfoForPopulate", "");
			m_service.setCachedObject("LatestDocInfo", "");
		}

		// Do not checkout if the item was virtually locked.
		checkoutIfNeeded();

		if(reuseRevision && m_fileRef.isRealLocked() && m_fileRef.hasSaved() == false)
		{
			// First save: mark this reference for revision reuse.
			m_fileRef.setHasSaved();
		}

		m_binder.m_isJava = true;
		m_binder.putLocal("httpStatusReturnCode", "201");
	}

	/**
	 * Merges revision fields missing from the DOC_INFO result set, read from the
	 * Revisions table, into it.
	 * @param drsForChkinUniv
	 * @throws DataException
	 */
	void mergeInMissingDocInfoFields(DataResultSet drsForChkinUniv) throws DataException {
		// 1. Find the fields that are not in the doc-info result set
		String[] maybeMissingFields = new String[]{"dCreateDate","dProcessingState","dReleaseState","dWorkflowState", "dPublishState"};

		StringBuffer missingFields = new StringBuffer();
		boolean foundField = false;
		FieldInfo fi = new FieldInfo();
		for(String field:maybeMissingFields) {
			if(!drsForChkinUniv.getFieldInfo(field,fi)){
				if(foundField) {
					missingFields.append(",");
				}
				missingFields.append(field);
				foundField = true;
			}
		}
		if(foundField)
		{
			// 2. Query the Revisions table with these fields, filtered on dID
			long docID;
			try {
				docID = Long.parseLong(m_binder.getLocal("dID"));
			} catch (NumberFormatException e) {
				throw new DataException(null, e);
			}
			ResultSet rset = m_workspace.createResultSetSQL("SELECT dID," + missingFields.toString() + " FROM Revisions WHERE dID=" + docID);
			DataResultSet drs = new DataResultSet();
			drs.copy(rset);
			// 3. Merge with the local DOC-INFO resultset
			int flags = 0x16;
			drsForChkinUniv.mergeWithFlags("dID", drs, flags, 0);
		}
	}

	/**
	 * <p> Executes WebDAV DELETE method.
	 * Checks for file existence and file or directory existence. Then
	 * does the actual deletion.
	 *
	 */
	public void webdavDelete()
		throws DataException, ServiceException
	{

		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (!m_fileRef.isExistingFile() && !m_fileRef.isExistingCollection()) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;	// Not found
			se.m_errorCode = -64;
			throw se;
		}

		if (isCoreWebdavPath(m_fileRef) && m_fileRef.isExistingCollection()) {
			String msg = LocaleUtils.encodeMessage("csWebdavCantDeleteFolder", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 403;	// Forbidden
			se.m_errorCode = -64;
			throw se;
		}

		if (m_fileRef.isExistingFile()) {
			String coUser = m_fileRef.m_data.getAllowMissing("dCheckoutUser");
			if (coUser != null && coUser.length() > 0 && !coUser.equals(m_service.getUserData().m_name)) {
				String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 423;	// Locked
				se.m_errorCode = -64;
				throw se;
			}
		}

		checkLock(m_fileRef, null);

		m_service.setCachedObject("fileRef",m_fileRef);

		//<******************************>
		// This is a MOD point
		//<******************************>
		int returnCode = PluginFilters.filter("webdavDelete", m_service.getWorkspace(), m_binder, m_service);

		if (returnCode != 0) {
			return;
		}

		boolean doExpire = SharedObjects.getEnvValueAsBoolean("WebDAVExpireWhenDelete", false);

		// Get the latest revision.
		m_binder.putLocal("dID", m_fileRef.m_data.get("dID"));
		m_service.executeService("GET_CONTRIBUTOR_LATEST_REAL_DOC_INFO");

		// Delete;
		if (doExpire) {
			DataResultSet realDocInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
			realDocInfo.first();
			m_binder.mergeResultSetRowIntoLocalData(realDocInfo);

			Date dte = new Date();
			String outDate = LocaleUtils.formatODBC(dte);
			m_binder.putLocal("dOutDate", outDate);

			prepareDocUpdate(m_binder);
			m_service.executeService("UPDATE_DOCINFO_SUB");
		} else {
			m_service.doCodeEx("computeDeleteSecurity", this);
			m_service.checkSecurity(m_fileRef.m_data.getResultSet("DOC_INFO"));

			// dDocName is needed for the update.
			m_binder.putLocal("dDocName", m_fileRef.m_data.get("dDocName"));
			m_service.executeService("DELETE_BYREV");
		}

		m_binder.putLocal("httpStatusReturnCode", "204");
	}

	/**
	 * Used the clean the binder of all CS checkin specific information after getting the
	 * most recent item revision of an document item.
	 *
	 * @param binder
	 */
	public void prepareDocUpdate(DataBinder binder) {
		String status = binder.getLocal("dStatus");
		if (status != null && (status.equals("EDIT") || status.equals("REVIEW"))) {
			binder.putLocal("IsWorkflow", "1");
		}

		String[] keysToRemove = new String[] {
			"dStatus",
			"dReleaseState",
			"dProcessingState",
			"dIndexerState",
			"dPublishState",
			"dIsCheckedOut",
			"dCheckoutUser",
			"dFlag1",
			"dMessage",
			"dPublishType",
			"dRevRank"
		};
		for (int i = 0; i < keysToRemove.length; i++) {
			binder.removeLocal(keysToRemove[i]);
		}
	}

	/**
	 * Used the clean the binder of all CS checkin specific information before
	 * getting a new item revision for an document item. Check-in creates a new
	 * item and there are some status properties that we do not reuse.
	 *
	 * @param binder
	 */
	public void prepareNewDocRevision(DataBinder binder) {
		String status = binder.getLocal("dStatus");
		if (status != null && (status.equals("EDIT") || status.equals("REVIEW"))) {
			binder.putLocal("IsWorkflow", "1");
		}

		String[] keysToRemove = new String[] {
			"dStatus",
			"dProcessingState",
			"dIndexerState",
			"dPublishState",
			"dFlag1",
			"dMessage",
			"dPublishType",
			"dRevRank",
			"dDocAuthor"
		};
		for (int i = 0; i < keysToRemove.length; i++) {
			binder.removeLocal(keysToRemove[i]);
		}

		int numRenditions = AdditionalRenditions.m_maxNum;
		for (int i = 0; i < numRenditions; i++) {
			String renKey = "dRendition" + (i+1);
			binder.putLocal(renKey, "");
		}

		binder.putLocal("dDocAuthor",  m_service.getUserData().m_name);
	}

	/**
	 * Checks whether the first level of fileRef is the root of the core folders.
	 *
	 * @param fileRef
	 *
	 * @return
	 */
	public boolean isCoreWebdavPath(WebdavFileReference fileRef)
	{
		// If the first level of fileRef isn't "core", we are
		// always false.
		if (fileRef.getPathSize() > 0 && fileRef.getPathAt(0).equals("core")) {
			return true;
		}

		return false;
	}

	/**
	 * Tests if the file path is in the core tip revision folder.
	 *
	 * @param fileRef
	 *
	 * @return
	 */
	public boolean isTipRevisionPath(WebdavFileReference fileRef)
	{
		int pathSize = fileRef.getPathSize();
		if ((pathSize == 3 || pathSize == 4) && fileRef.getPathAt(0).equals("core") && fileRef.getPathAt(1).equals("tip")) {
			return true;
		}

		return false;
	}

	/**
	 * If the item is locked, this will checkout the item after check-in.
	 *
	 * @exception ServiceException
	 */
	public void checkoutIfNeeded()
		throws ServiceException, DataException
	{
		boolean locked = DataBinderUtils.getBoolean(m_binder, "IsLocked", false);
		if (locked) {
			// *** Create a safe local data binder for calling service

			Properties oldProps      = m_binder.getLocalData();
			Properties newProps = new Properties();
			newProps.put("dID", oldProps.get("dID"));
			newProps.put("dDocName", oldProps.get("dDocName"));
			newProps.put("dUser", oldProps.get("dUser"));
			m_binder.setLocalData(newProps);

			// *** Call service
			m_service.setConditionVar("AlwaysAllowNestedTransactions", true);
			m_service.executeServiceSimple("CHECKOUT");

			m_binder.setLocalData(oldProps);
		}
	}

	/**
	 * Executes the Move operation.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void webdavMove()
		throws ServiceException, DataException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (!m_fileRef.doesExist()) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;	// Not found
			se.m_errorCode = -64;
			throw se;
		}

		if (isCoreWebdavPath(m_fileRefDest)) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileCanNotMoveCoreLocations", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 403;
			se.m_errorCode = -64;
			throw se;
		}

		boolean isSameNameButDifferentCase = m_fileRef.getPath().equalsIgnoreCase(m_fileRefDest.getPath());
		// No need to check overwrite compliance when source and destination names are same but differ in case. For e.g checkETag.rb to CheckETag.rb
		if (!isSameNameButDifferentCase) {
			validateOverwriteCompliance();
		}

		m_service.setCachedObject("fileRef",m_fileRef);
		m_service.setCachedObject("fileRefDest",m_fileRefDest);

		//<******************************>
		// This is a MOD point
		//<******************************>
		int returnCode = PluginFilters.filter("webdavMove", m_service.getWorkspace(), m_binder, m_service);

		if (returnCode != 0) {
			return;
		}

		String msg = LocaleUtils.encodeMessage("csWebdavCouldNotMoveItem", null);
		ServiceException se = new ServiceException(msg);
		se.m_protocolCode = 424;	// Failed dependency
		se.m_errorCode = -64;
		throw se;
	}

	/**
	 * Executes the Copy operation.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void webdavCopy()
			throws ServiceException, DataException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);
		if (!m_fileRef.doesExist()) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist",null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;	// Not found
			se.m_errorCode = -64;
			throw se;
		}

		if (isCoreWebdavPath(m_fileRefDest)) {
			String msg = LocaleUtils.encodeMessage("csWebdavFileCanNotCopyToCoreLocations", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 403;
			se.m_errorCode = -64;
			throw se;
		}

		validateOverwriteCompliance();
		m_service.setCachedObject("fileRef",m_fileRef);
		m_service.setCachedObject("fileRefDest", m_fileRefDest);

		//<******************************>
		// This is a MOD point
		//<******************************>
		int returnCode = PluginFilters.filter("webdavCopy", m_service.getWorkspace(), m_binder, m_service);

		if (returnCode != 0) {
			return;
		}

		String msg = LocaleUtils.encodeMessage("csWebdavCouldNotCopyItem", null);
		ServiceException se = new ServiceException(msg);
		se.m_protocolCode = 424;	// Failed dependency
		se.m_errorCode = -64;
		throw se;
	}

	/**
	 * Checks the state of the environment value "OVERWRITE". If the destination
	 * exists and "OVERWRITE" is set to anything other than "T", a ServiceException
	 * is thrown.
	 *
	 * @throws ServiceException
	 */
	void validateOverwriteCompliance()
			throws ServiceException
	{
		String strOverwrite = m_binder.getEnvironmentValue("OVERWRITE");
		boolean allowOverwrite = (strOverwrite == null || strOverwrite.equalsIgnoreCase("T"));

		if (m_fileRefDest.doesExist() && !allowOverwrite) {
			String msg = LocaleUtils.encodeMessage("csUnableToOverwriteFlagIsFalse", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode =  412;	// Precondition failed
			se.m_errorCode = -64;
			throw se;
		}
	}

	/**
	 * Creates a folder
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void webdavMkcol()
			throws ServiceException, DataException
	{
		Report.trace("webdavrequests", getWebdavRequestTrace(m_binder), null);

		// A request body that is not understood is rejected with 415 (Unsupported Media Type).
		Document xmlDoc = WebdavXMLUtils.getXML(m_binder);
		Element base = WebdavXMLUtils.getBase(xmlDoc);

		if ((xmlDoc == null && WebdavUtils.getContentLength(m_binder) > 0) || xmlDoc != null && base == null && (WebdavUtils.getContentLength(m_binder) > 0) ||
				(base != null && !base.getNodeName().equalsIgnoreCase("multistatus")))
		{
			String msg = LocaleUtils.encodeMessage("csWebdavUnsupportedMediaType", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 415;	// "Unsupported Media Type"
			throw se;
		}

		if (m_fileRef.doesExist()) {
			String msg = LocaleUtils.encodeMessage("csWebdavMethodNotAllowed", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;
			se.m_errorCode = -64;
			throw se;
		}

		if (m_fileRef.isFile()) {
			String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 403;
			se.m_errorCode = -64;
			throw se;
		}

		m_service.setCachedObject("fileRef", m_fileRef);

		// This is a MOD point
		int returnCode = PluginFilters.filter("webdavMkcol", m_service.getWorkspace(), m_binder, m_service);

		if (returnCode != 0) {
			return;
		}

		String msg = LocaleUtils.encodeMessage("csWebdavCouldNotCreateDirectory", null);
		ServiceException se = new ServiceException(msg);
		se.m_protocolCode = 403;
		se.m_errorCode = -64;
		throw se;
	}

	/**
	 * <p> Server function. Does the checkout for a file, passed as WebdavFileReference.
	 *
	 */
	public void checkoutFileReference(WebdavFileReference fileRef)
			throws ServiceException
	{
		try {
			// *** Create a safe local data binder for calling service
			Properties oldProps = m_binder.getLocalData();
			m_binder.setLocalData(new Properties(oldProps));

			// *** Call service to check out
			m_binder.putLocal("dID", fileRef.m_data.get("dID"));
			m_binder.putLocal("dDocName", m_fileRef.m_data.get("dDocName"));
			m_service.setConditionVar("AlwaysAllowNestedTransactions", true);
			m_service.executeServiceSimple("CHECKOUT");
			m_binder.setLocalData(oldProps);

			// *** reset DOC_INFO and WF_INFO
			m_binder.removeResultSet("DOC_INFO");
			m_binder.removeResultSet("WF_INFO");
		} catch (Exception e) {
			Report.trace("webdav", "Unable to checkout document.", e);
			ServiceException se = new ServiceException(e);
			se.m_protocolCode = 424;	// Failed dependency
			se.m_errorCode = -64;
			throw se;
		}
	}

	/**
	 * Removes the checkout status for a file, passed as WebdavFileReference.
	 *
	 */
	public void undoCheckoutFileReference(WebdavFileReference fileRef)
		throws ServiceException
	{
		try {
			// *** Create a safe local data binder for calling service
			Properties oldProps = m_binder.getLocalData();
			m_binder.setLocalData(new Properties(oldProps));

			// *** Call service to undo check out
			m_binder.putLocal("dID", fileRef.m_data.get("dID"));
			m_binder.putLocal("dDocName", m_fileRef.m_data.get("dDocName"));
			m_service.setConditionVar("AlwaysAllowNestedTransactions", true);
			m_service.executeServiceSimple("UNDO_CHECKOUT");
			m_binder.setLocalData(oldProps);

			// *** reset DOC_INFO and WF_INFO
			m_binder.removeResultSet("DOC_INFO");
			m_binder.removeResultSet("WF_INFO");

		} catch (Exception e) {
			Report.trace("webdav", "Unable to undo checkout.", e);
			ServiceException se = new ServiceException(e);
			se.m_protocolCode = 424;	// Failed dependency
			se.m_errorCode = -64;
			throw se;
		}
	}

	String getWebdavRequestTrace(DataBinder binder) {
		StringBuffer trace = new StringBuffer();
		String webdavsessionid = binder.getEnvironmentValue("WebdavSessionID");
		if (webdavsessionid == null) {
			String httpCookie = binder.getEnvironmentValue("HTTP_COOKIE");
			if (httpCookie != null) {
				String sessionId = "WebdavSessionID=";
				String cookies[] = httpCookie.split(";");
				for(String cookie : cookies) {
					int i = cookie.indexOf(sessionId);
					if (i > -1) {
						webdavsessionid = cookie.substring(i + sessionId.length());
						break;
					}
				}
			}
		}
		if (webdavsessionid != null) {
			trace.append("WebdavSessionID: ");
			trace.append(webdavsessionid);
		}
		String remote_host = binder.getEnvironmentValue("REMOTE_HOST");
		trace.append(" | FROM: ");
		trace.append(remote_host);
		String request_method = binder.getEnvironmentValue("REQUEST_METHOD");
		trace.append(" | REQ: ");
		trace.append(request_method);
		String  originalurl = binder.getEnvironmentValue("ORIGINALURL");
		trace.append(" | ORIGINALURL: ");
		trace.append(originalurl);
		String depth = binder.getEnvironmentValue("DEPTH");
		if (depth != null) {
			trace.append(" | DEPTH: ");
			trace.append(depth);
		}
		return trace.toString();
	}

    public static Object idcVersionInfo(Object arg)
    {
         return ("releaseInfo=dev,releaseRevision=$Rev: 169761 $");
    }
}
