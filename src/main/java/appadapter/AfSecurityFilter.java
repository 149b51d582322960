package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.SearchService;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AfSecurityFilter implements FilterImplementor {
	public static final String PRIVATE_SECURITY_GROUP = "AppAdapterPrivateSecGroup";
	private static final String QUERY_FETCH_FROM_BIZOBJECT = "QafFetchPrivilegeFromBizObject";
	private static final String QUERY_READ_DDOCNAME = "QafFetchDDocName";
	private static final String QUERY_FETCH_FROM_DOCNAME = "QafFetchPrivilegeFromDocName";
	private static final String UPDATE_EXTEND_GRANT_ACCESS = "UafExtendGrantAccess";
	private static final String QUERY_FETCH_GUID_VALUES = "QafFetchGuidValues";
	private static final String QUERY_FETCH_AFLabel = "QafFetchAFLabel";
	private static final String QUERY_FETCH_EXTRAPARAMS = "QafFetchExtraParams";
	private static final String QUERY_FETCH_BUS_OBJ_CONTEXT = "QafFetchBusinessObjectContext";
	private static final String QUERY_FETCH_RESP_ID = "QafFetchResponsibilityId";
	private static final String QUERY_USER_FOR_GUID = "QafFetchUserName";
	private static final String UPDATE_PRIVILEGE_ROLESPECIFIC = "UafPrivilegeRoleSpecific";
	
	/* role for user in Oracle user attributes */
	private static final String ROLE_READ = "AFRead";
	private static final String ROLE_WRITE = "AFWrite";
	private static final String ROLE_DELETE = "AFDelete";
	private static final String ROLE_ADMIN = "AFAdmin";

	private static final String OBJ_TYPE = "dAFBusinessObjectType";
	private static final String OBJ_ID = "dAFBusinessObject";
	private static final String APP_NAME = "dAFApplication";
	private static final String GUID = "afGuid";
	private static final String ATTACH_FROM_REPOSITORY = "AppAdapterAttachFromRepository";
	private static final String SEARCH_ENGINE_NAME = "SearchEngineName";
	private static List<String> passThruServices = null;
	
	
	private static void updateServiceList(String serviceStr){
		if(passThruServices != null){
			return;
		}
		
		String[] serviceArr = serviceStr.trim().split("\\s*,\\s*");
		passThruServices = Arrays.asList(serviceArr);
	}
	
	private boolean isValidRequest(String idcService, DataBinder binder,
			ExecutionContext cxt, Workspace ws)
			throws DataException {
		if (idcService == null) {
			return false;
		}

		// If Oracle user does not exist, do nothing
		// I don't think we will get here. LoginUser should return
		// failure and we should err-out but just to be sure
		if ("anonymous".equals(binder.getLocal("dUser"))) {
			return false;
		}

		// If OracleBEAService, do nothing
		if (passThruServices.contains(idcService)) {
			if (cxt instanceof SearchService) {
				String searchEngine = binder.getLocal(SEARCH_ENGINE_NAME);
				return isAvailable(searchEngine)
						&& (searchEngine.equals("DATABASE.METADATA.AFLIST") || searchEngine
								.equals("DATABASE.METADATA.AFLIST.STANDARD"));
			} else if(!"GET_DYNAMIC_URL".equals(idcService)){
				// AF Pass-thru services
				updateConfiguration(binder);
			}
			return false;
		}

		// 10gR3 Webdav Client - binder WRITES happening inside WebdavAFhook
		// will be committed to database as well
		// Check and exit?
		if (isAvailable(binder.getEnvironmentValue("WEBDAVURL"))
				&& binder.getEnvironmentValue("WEBDAVURL").contains(
						"/core/tip/")) {
			return true;
		}

		if (isAvailable(binder.getLocal("dDocName"))
				|| isAvailable(binder.getLocal("dID"))
				|| isAvailable(binder.getLocal("dDocName_Old"))
				|| isAvailable(binder.getLocal(APP_NAME)))
			return true;

		return false;
	}

	/**
	 * Runs basic security checks on every service to identify whether this is a document-centric service
	 * or a BEA service and restricts the service from going through to code if the request is not valid.
	 *
	 * @param ws			Database workspace
	 * @param binder		Binder containing data to be processed by the service
	 * @param cxt			Usually the zendatra.server.Service object containing parent session data if any
	 * @return Hardcoded as 0
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {
		// My filter triggers on every service - we should stop processing this
		// filter
		// else will face unwanted exceptions
		// Workaround to do nothing for non-FilterDocAccess
		// services
		// Filter DocServiceIO and UserProfileIO to update the URI_PATH for
		// DocServiceIO and not get checked-out for UserProfileIO
		
		String idcService = binder.getLocal("IdcService");
		if (!((String)cxt.getCachedObject("filterParameter")).equalsIgnoreCase("checkExtendedSecurityModelDocAccess")) {
			updateServiceList((String)cxt.getCachedObject("filterParameter"));

			// Workaround for AFLabel in identity header during search service
			if (isAvailable(binder.getLocal("afPage"))) {
				if (isAvailable(binder.getLocal(GUID))) {
					AfReport.trace(GUID + ": " + binder.getLocal(GUID));
					ResultSet temp = ws
							.createResultSet(QUERY_FETCH_GUID_VALUES, binder);
					if (!temp.isEmpty()) {
						binder.putLocal("dUserName", temp.getStringValue(0));

						binder.putLocal(APP_NAME, temp.getStringValue(1));

						binder.putLocal(OBJ_ID, temp.getStringValue(2));

						binder.putLocal(OBJ_TYPE, temp.getStringValue(3));
					}
					
					try {
						String decodedObjId = decode(OBJ_ID, binder);
						if (decodedObjId != null) {
							binder.putLocal(OBJ_ID, decodedObjId);
						}
					} catch (UnsupportedEncodingException e) {
						AfReport.trace("UnsupportedEncodingException "
								+ OBJ_ID + ": " + binder.getLocal(OBJ_ID));
					}

					// check whether this guid user is same as portal login user
					// and cache guid user for afuser to be used in hooks
					temp = ws.createResultSet(QUERY_USER_FOR_GUID, binder);
					if (!temp.isEmpty()
							&& !binder.getLocal("dUser").equals("anonymous")
							&& !temp.getStringValue(0)
									.equalsIgnoreCase(
											binder.getLocal("dUser"))) {
						String errKey = "wwInvalidUser";
						String errMsg = LocaleUtils.encodeMessage(errKey, null,
								binder.getLocal("dUser"));
						binder.putLocal("errorResourceInclude",
								"af_afguid_user_conflict_error_msg_display");
						((Service) cxt).createServiceException(null, errMsg);
					}
				} else if("GET_SEARCH_RESULTS_FORCELOGIN".equals(idcService)){
					String errKey = "wwAFGuidNotAvaialble";
					String errMsg = LocaleUtils.encodeMessage(errKey, null,
							binder.getLocal("dUser"));
					binder.putLocal("errorResourceInclude",
							"af_afguid_error_msg_display");
					((Service) cxt).createServiceException(null, errMsg);
				}
			}

			// Fetching AFLabel
			if (!isAvailable(binder.getLocal("AFLabel"))) {
				if (isAvailable(binder.getLocal("afPage"))) {
					try {
						ResultSet temp = ws
								.createResultSet(QUERY_FETCH_AFLabel, binder);
						if (!temp.isEmpty()) {
							binder.putLocal("AFLabel", temp.getStringValue(0));
						}
					} catch (Exception e) {
						AfReport.trace("No AFLabel found");
					}
				}
			}

			// Restore extraParams for AFForms
			if (binder.getLocal("AddAppAdapterExtraParams") == null) {
				if (isAvailable(binder.getLocal("afPage"))) {
					try {
						ResultSet temp = ws.createResultSet(
								QUERY_FETCH_EXTRAPARAMS, binder);
						if (!temp.isEmpty()) {
							Vector params = StringUtils.parseArray(temp
									.getStringValue(0), '&', '^');
							for (int i = 1; i < params.size(); i++) {
								String param = (String) params.elementAt(i);
								Vector key = StringUtils.parseArray(param, '=',
										'^');
								binder.putLocal((String) key.elementAt(0),
										(String) key.elementAt(1));
							}
							binder.putLocal("ExtraParams", temp.getStringValue(0));
						}
					} catch (DataException e) {
						AfReport.trace("No ExtraParams found");
					}
				}
			}

			// add businessObjectContext to binder for checking later
			if (binder.getLocal("businessObjectContext") == null) {
				if (isAvailable(binder.getLocal("afPage"))) {
					try{
						ResultSet temp = ws.createResultSet(
								QUERY_FETCH_BUS_OBJ_CONTEXT, binder);
						if (!temp.isEmpty()) {
							binder.putLocal("businessObjectContext", temp.getStringValue(0));
						}
					} catch (DataException e) {
						AfReport.trace("No businessObjectContext found");
					}
				}
			}
			
			// add responsibilityId to binder for retrieving AFResponsibilityConfig config settings later
			if (binder.getLocal("responsibilityId") == null) {
				if (isAvailable(binder.getLocal("afPage"))) {
					try{
						ResultSet temp = ws.createResultSet(QUERY_FETCH_RESP_ID, binder);
						if (!temp.isEmpty()) {
							binder.putLocal("responsibilityId", temp.getStringValue(0));
						}
					} catch (DataException e) {
						AfReport.trace("No ResponsibilityId found");
					}
				}
			}

			if(!isValidRequest(idcService, binder, cxt, ws))
			{
				return 0;
			}
			
			// Read config values and store in a HashMap to be added to binder
			updateConfiguration(binder);
			// Have the service binder in place before you move on.
			UserData userData = (UserData) cxt
					.getCachedObject("TargetUserData");
			updateBusinessContextSpecificConfig(ws,binder);
			updateRoleSpecificConfig(userData,ws,binder);
			updateResponsibilityConfig(ws,binder);
			// to identify the scenario of Check-In Similar. Workaround.
			saveDDocNameForCheckinSimilar(idcService, binder);
			// update the security group for applicable requests
			updatePrivateSecurityGroup(idcService, binder);
			// update the query text
			updateQueryText(binder);
			char privilege = ' ';
			if ("true".equals(binder.getLocal("disableAFSecurity"))) {
				return 0;
			}
			
			String originalDocName = binder.getLocal("dDocName");
			boolean preserveDocName = cxt instanceof Service
				&& ((Service)cxt).isConditionVarTrue("IsCheckinSimilar") && !isAvailable(originalDocName);
			try{
				try {
					// find the privilege for user
					/*
					 * This reads the document from the repository with dDocName.
					 * If the privilege is sufficient and granted access to
					 * that requested URL authorization will be sucessful; if
					 * not, the request will be rejected
					 */	
					identifyDDocName(ws, binder);
					if (isAvailable(binder.getLocal("dDocName"))
							&& isDocPresentInRepo(ws, binder)) {
						privilege = readPrivilegeFromDocName(ws, binder, cxt);
					}
					
					else if (isAvailable(binder.getLocal(APP_NAME))
							&& isAvailable(binder.getLocal("afPage"))) {
						AfReport.trace("dAFApplication : " + binder.getLocal(APP_NAME));
						AfReport.trace("afPage : " + binder.getLocal("afPage"));
						AfReport.trace("Reading privilege for " + APP_NAME
								+ ": " + binder.getLocal(APP_NAME), null);
						privilege = readPrivilegeFromBizObject(ws, binder, cxt);
					}
					
					
				} catch (Exception e) {
					if (!isAvailable(binder.getLocal("dDocName"))
							|| isAvailable(binder.getLocal("afPage"))) {
						AfReport.error("Error reading privileges", e);

						String errKey = "wwAFInsufficientAccess";
						String errMsg = LocaleUtils.encodeMessage(errKey, null,
								binder.getLocal("dUser"));
						binder.putLocal("errorResourceInclude",
							"af_error_msg_display");

						((Service) cxt).createServiceException(null, errMsg);
					}
				}
				
				if (privilege == ' ')
					return 0;
	
				String role = ROLE_READ;
	
				switch (privilege) {
				case 'R':
					role = ROLE_READ;
					break;
				case 'W':
					role = ROLE_WRITE;
					break;
				case 'D':
					role = ROLE_DELETE;
					break;
				case 'A':
					role = ROLE_ADMIN;
				}
	
				if (!SecurityUtils.isUserOfRole(userData, role))
					grantTemporaryRole(userData, role, 15);
	
				// Update grant hours and check-out details
				// 15 = 0b1111;
				if (AfFeatureConfig.isRevisionSpecific(binder)) {
					binder.putLocal("isRevisionSpecific", "true");
				}
				
				try {
					convertHoursToDays(binder, cxt);
					setAFCurrentTimestamp(binder, cxt);
					ws.execute(UPDATE_EXTEND_GRANT_ACCESS, binder);
				} catch (Exception e) {
					AfReport.error("Error updating grant access details", e);
				}
				
			}finally {
				if (preserveDocName) {
					if (originalDocName == null) {
						binder.removeLocal("dDocName");
					} else {
						binder.putLocal("dDocName", originalDocName);
					}
				}
			}
		}else if("GET_DYNAMIC_URL".equals(idcService)){
			updateConfiguration(binder);
			AfReport.trace("Service is GET_DYNAMIC_URL");
			grantDynamicUrlAccess(ws, binder, cxt);
		}

		return 0;
	}

	/**
 	 * Retrieve role specific configuration for the user roles found in the request and place the configuration entries in a cache
	 * @param userData      	UserData object
	 * @param ws            	Workspace object
	 * @param binder        	DataBinder - update config values (if action specific config present) and grant role based privilege 
	 */
	public static void updateRoleSpecificConfig(UserData userData,Workspace ws, DataBinder binder){
		// Check for Role Specific Config logic
		/*	Logic: 
			# get table data for AFRoleSpecificConfig
			# check if the user role is present in the table
			# if yes,	fetch the config value and store it in a cache
			#		check if the config entry is 'AppAdapterGrantPrivilege' and update 
			#		the privilege in dAFUSerAttributes		
		*/
		try{
		DataResultSet drsetrolespec = (SharedObjects.getTable("AFRoleSpecificConfig"));
		if (drsetrolespec != null && !drsetrolespec.isEmpty()){
			Map<String,String> afroleConfig = new HashMap<String,String>();
			drsetrolespec.first();
			do{
				String key = drsetrolespec.getStringValueByName("name");
				String value = drsetrolespec.getStringValueByName("value");
				String userrole = drsetrolespec.getStringValueByName("afrole");
				
				if(isAvailable(userrole) && isAvailable(key) && isAvailable(value)){
					Vector roleData = userData.getAttributes("role");
					if (roleData != null){
						for(int i = 0; i < roleData.size(); i++){
							UserAttribInfo attribinfo = (UserAttribInfo)roleData.elementAt(i);
							
							if(attribinfo.m_attribName.equals(userrole)){
								AfReport.trace("AfSecurityFilter:: AFRoleSpecificConfig adding Key: "+key+" Value: "+value);
								afroleConfig.put(key, value);
								
								if(key.equalsIgnoreCase("AppAdapterGrantPrivilege")){
								    binder.putLocal("dPrivilege", value);
									ws.execute(UPDATE_PRIVILEGE_ROLESPECIFIC, binder);
									AfReport.trace("AfSecurityFilter:: AFRoleSpecificConfig: Updating the privilege to "+ value);
								}
							}
						}
					}
				}
			}while(drsetrolespec.next());
				
			binder.m_localData.putAll(afroleConfig);
		}
		else{
			if(isAvailable(binder.getLocal("afPage"))){
				AfReport.trace("AfSecurityFilter:: AFRoleSpecificConfig is not present");
			}
		}
		}catch(Exception e){
			AfReport.trace("AfSecurityFilter:: AFRoleSpecificConfig : Exception while adding Role specific configuration "+e);
		}
	}

	/**
	 * Retrieve business object specific configuration for the business object context found in the request and place the configuration entries in a cache
	 * @param ws            	Workspace object
	 * @param binder        	DataBinder - update config values 
	 */
	public static void updateBusinessContextSpecificConfig(Workspace ws, DataBinder binder){
		// Check for Business Object Specific Config logic
		/*	Logic: 
			# get table data for AFBusinessContextSpecificConfig
			# check if the user-selected business object context is found in the table
			# if yes,	fetch the config value and store it in a cache
			#		check if the config entry is 'AppAdapterGrantPrivilege' and update 
			#		the privilege in dAFUSerAttributes		
		*/
		try{
			String businessObjectContextFromAXF = binder.getLocal("businessObjectContext");
			if(businessObjectContextFromAXF == null || businessObjectContextFromAXF.equals("")){
				return;
			}
			DataResultSet drsetBusinessObjectSpecific = (SharedObjects.getTable("AFBusinessContextSpecificConfig"));
			if (drsetBusinessObjectSpecific != null && !drsetBusinessObjectSpecific.isEmpty()){
				Map<String,String> afBusinessObjectConfig = new HashMap<String,String>();
				drsetBusinessObjectSpecific.first();
				do{
					String key = drsetBusinessObjectSpecific.getStringValueByName("name");
					String value = drsetBusinessObjectSpecific.getStringValueByName("value");
					String businessObjectContextConfigured = drsetBusinessObjectSpecific.getStringValueByName("businessObjectContext");
					
					if(isAvailable(businessObjectContextConfigured) && isAvailable(key) && isAvailable(value) && businessObjectContextFromAXF.equals(businessObjectContextConfigured)){
							AfReport.trace("AfSecurityFilter:: AFBusinessContextSpecificConfig adding Key: "+key+" Value: "+value);
							afBusinessObjectConfig.put(key, value);
							
							if(key.equalsIgnoreCase("AppAdapterGrantPrivilege")){
							binder.putLocal("dPrivilege", value);
							ws.execute(UPDATE_PRIVILEGE_ROLESPECIFIC, binder);
							AfReport.trace("AfSecurityFilter:: AFBusinessContextSpecificConfig : Updating the privilege to "+value);
							}
					}
				}while(drsetBusinessObjectSpecific.next());
					
				binder.m_localData.putAll(afBusinessObjectConfig);
			}
			else{
					AfReport.trace("AfSecurityFilter:: AFBusinessContextSpecificConfig is not present");
			}
		}catch(Exception e){
			AfReport.trace("AfSecurityFilter:: Exception while adding businessObjectContext specific configuration" + e);
		}
	}
	
	/**
	 * Retrieve responsibility id specific configuration for the responsibility id found in the request and place the configuration entries in a cache
	 * @param ws            	Workspace object
	 * @param binder        	DataBinder - update config values 
	 */
	public static void updateResponsibilityConfig(Workspace ws, DataBinder binder){
		try{
			String responsibilityIdFromAXF = binder.getLocal("responsibilityId");
			if(responsibilityIdFromAXF == null || responsibilityIdFromAXF.equals("")){
				return;
			}
			DataResultSet drsetResponsibilityConfig = (SharedObjects.getTable("AFResponsibilityConfig"));
			if (drsetResponsibilityConfig != null && !drsetResponsibilityConfig.isEmpty()){
				Map<String,String> afResponsibilityConfig = new HashMap<String,String>();
				drsetResponsibilityConfig.first();
				do{
					String key = drsetResponsibilityConfig.getStringValueByName("name");
					String value = drsetResponsibilityConfig.getStringValueByName("value");
					String responsibilityIdConfigured = drsetResponsibilityConfig.getStringValueByName("responsibilityId");
					
					if(isAvailable(responsibilityIdConfigured) && isAvailable(key) && isAvailable(value) && responsibilityIdFromAXF.equals(responsibilityIdConfigured)){
							AfReport.trace("AfSecurityFilter:: AFResponsibilityConfig adding Key: "+key+" Value: "+value);
							afResponsibilityConfig.put(key, value);
							
							if(key.equalsIgnoreCase("AppAdapterGrantPrivilege")){
							binder.putLocal("dPrivilege", value);
							ws.execute(UPDATE_PRIVILEGE_ROLESPECIFIC, binder);
							AfReport.trace("AfSecurityFilter:: AFResponsibilityConfig : Updating the privilege to "+value);
							}
					}
				}while(drsetResponsibilityConfig.next());
					
				binder.m_localData.putAll(afResponsibilityConfig);
			}
			else{
					AfReport.trace("AfSecurityFilter:: AFResponsibilityConfig is not present");
			}
		}catch(Exception e){
			AfReport.trace("AfSecurityFilter:: Exception while adding Responsibility Id specific configuration" + e);
		}
	}

	/**
	 * Decode an encoded String value.
	 *
	 * @param param			String that should be decoded
	 * @param binder 		DataBinder to retrieve the String value
	 * @return Decoded String value
	 * @throws UnsupportedEncodingException should never be thrown
	 */
	public static String decode(String param, DataBinder binder)
			throws UnsupportedEncodingException {
		if (!isAvailable(binder.getLocal(param)))
			return null;

		if (binder.getLocal(param).contains("%")) {
			AfReport.trace("decoding " + param + ": " + binder.getLocal(param), null);
			AfReport
					.trace("decoded " + param + ": "
							+ URLDecoder.decode(binder.getLocal(param), "UTF-8"), null);
			return URLDecoder.decode(binder.getLocal(param), "UTF-8");
		} else
			return binder.getLocal(param);
	}

	/**
	 * Update binder and service object with the values in the request + custom configuration values.
	 * The custom configuration is retrieved from the AFEnvironmentConfiguration table.
	 *
	 * @param binder 		DataBinder containing the request values
	 */
	public static synchronized void updateConfiguration(DataBinder binder) {
		String idcService = binder.getLocal("IdcService");
		String ucaseUsername = null;
		if ("AF_GRANT_ACCESS".equals(idcService)){
    	binder.putLocal("afUserName", binder.getLocal("dUserName").toUpperCase());
		}else{
			if(binder.getLocal("dUser")!=null){
			ucaseUsername = binder.getLocal("dUser").toUpperCase();
			binder.putLocal("afUserName",ucaseUsername);
			AfReport.trace("afUserName: " + binder.getLocal("afUserName"));
			}
		}
		if (!isAvailable(binder.getLocal("afPage"))
				&& !"AF_GRANT_ACCESS".equals(idcService)
				&& !"CHECK_USER_CREDENTIALS".equals(idcService)
				&& !"GET_DYNAMIC_URL".equals(idcService))
			return;

		AfReport.trace("afUserName: " + binder.getLocal("afUserName"));

		Properties props = binder.getEnvironment();
		AfReport.trace("Request Params: " + props);

		AfReport.trace("Updating config ...");
		DataResultSet drset = (SharedObjects
				.getTable("AFEnvironmentConfiguration"));
		if (drset != null && !drset.isEmpty()) {
			String appAdapterAttachFromRepository = binder
					.getLocal(ATTACH_FROM_REPOSITORY);
			AfReport
					.trace(ATTACH_FROM_REPOSITORY + " = "
							+ appAdapterAttachFromRepository);
			Map<String, String> afConfig = new HashMap<String, String>();
			afConfig.put(PRIVATE_SECURITY_GROUP, "AFDocuments");
			drset.first();
			do {
				String key = drset.getStringValueByName("name");
				String value = drset.getStringValueByName("value");
				String application = drset.getStringValueByName("dAFApplication");
				String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");

				if (appAdapterAttachFromRepository != null
						&& appAdapterAttachFromRepository.equalsIgnoreCase("true")
						&& key.equalsIgnoreCase(SEARCH_ENGINE_NAME))
					AfReport
							.trace("Not adding the SearchEngineName for Attach From Repository case");
				else if(isAvailable(application) || isAvailable(businessEntity))
					{ }
				// Adding general config
				else {
					AfReport.trace("AfSecurityFilter:: General Config adding Key: "
							+ key + " Value: " + value);
					afConfig.put(key, value);
				}
			} while (drset.next());
			drset.first();
			do {
				String key = drset.getStringValueByName("name");
				String value = drset.getStringValueByName("value");
				String application = drset.getStringValueByName("dAFApplication");
				String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");
				if (appAdapterAttachFromRepository != null
						&& appAdapterAttachFromRepository.equalsIgnoreCase("true")
						&& key.equalsIgnoreCase(SEARCH_ENGINE_NAME))
					AfReport
							.trace("Not adding the SearchEngineName for Attach From Repository case");
				else if(isAvailable(businessEntity))
					{
					}	// processed in next iterator
					else if(application.equals(binder.getLocal(APP_NAME)))
					{	// Adding application specific config
					afConfig.put(key, value);
					AfReport
							.trace("AfSecurityFilter:: Application Specific Config adding Key: "
									+ key + " Value: " + value);
					}
			} while (drset.next());
			drset.first();
			do {
				String key = drset.getStringValueByName("name");
				String value = drset.getStringValueByName("value");
				String application = drset.getStringValueByName("dAFApplication");
				String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");
				if (appAdapterAttachFromRepository != null
						&& appAdapterAttachFromRepository.equalsIgnoreCase("true")
						&& key.equalsIgnoreCase(SEARCH_ENGINE_NAME))
					AfReport
							.trace("Not adding the SearchEngineName for Attach From Repository case");
				else if(businessEntity.equals(binder.getLocal(OBJ_TYPE)) && application.equals(binder.getLocal(APP_NAME)))
					{	// Adding business object specific config 
					afConfig.put(key, value);
					AfReport
							.trace("AfSecurityFilter:: Business Entity Specific Config adding Key: "
									+ key + " Value: " + value);
					}
			} while (drset.next());
			drset.closeInternals();
			binder.m_localData.putAll(afConfig);

			String uriPath = binder.getEnvironmentValue("URI_PATH");
			if (uriPath != null) {
				if(binder.getLocal("dpTriggerValue") != null){
					int idx = uriPath.indexOf("trigger-");
					if(idx > 0){
						uriPath = uriPath.substring(0, idx + "trigger-".length()) + binder.getLocal("dpTriggerValue");
					}
				}
				if (binder.getLocal("afGuid") != null) {
					uriPath += "/guid-" + binder.getLocal("afGuid");
				}
				if (binder.getLocal(ATTACH_FROM_REPOSITORY) != null) {
					uriPath += "/repo-"
							+ binder.getLocal(ATTACH_FROM_REPOSITORY);
				}
				binder.setEnvironmentValue("URI_PATH", uriPath);
				AfReport.trace("URI_PATH: " + uriPath);
			}
		} else {
			AfReport.trace("Shared objects empty!");
		}
	}

	private void convertHoursToDays(DataBinder binder, ExecutionContext ctx) {
		String grantHours = null;
		try {
			grantHours = binder.get("AppAdapterGrantHours");

			if (grantHours == null)
				return;
		} catch (DataException e) {
			return;
		}

		binder.putLocal("numHours", ListDocumentsHandler.getDays(grantHours));
	}

	private void updateQueryText(DataBinder binder) {
		Properties localData = binder.getLocalData();

		String objType = AfQueryTextFilter.stripDelimiter(localData.getProperty(OBJ_TYPE));
		String objId = localData.getProperty(OBJ_ID);
		String appName = AfQueryTextFilter.stripDelimiter(localData.getProperty(APP_NAME));
		
		try{
			localData
				.put(
						"QueryText",
						OBJ_TYPE+"<matches>`"
								+ objType
								+ "` <AND> " + OBJ_ID+"<matches>`"
								+ AfQueryTextFilter.stripDelimiter(decode(OBJ_ID, binder)) + "`" +" <AND> "+ APP_NAME+"<matches>`"+appName+"`");
		}catch (UnsupportedEncodingException e) {
			AfReport.trace("UnsupportedEncodingException :" + objId);
		}
	}

	private void updatePrivateSecurityGroup(String idcService, DataBinder binder) {
		// Check for missing Security Group on CHECKIN_NEW only
		// Setting a special security group so it is not disturbing the code
		// which processes
		// on UPDATE_DOCINFO, DOC_INFO, etc. But this will fail on ListDocTypes
		// Ensures AFDocuments is present on checkin
		if (idcService.contains("CHECKIN_NEW")
				|| idcService.contains("UPDATE_DOCINFO_BYFORM")
				|| idcService.equals("CHECKIN_SEL")
				|| idcService.equals("CHECKIN_CHUNKED_FILE")) {
			boolean isPrivate = DataBinderUtils.getBoolean(binder,
					"AppAdapterCheckinPrivate", true);
			if ("CHECKIN_NEW_FORM".equals(idcService) && !isPrivate) {
				return;
			}

			if (!isAvailable(binder.getLocal("dSecurityGroup"))
					&& !isAvailable(binder.getLocal("isShared"))) {
				String privSecGrp = binder.getLocal(PRIVATE_SECURITY_GROUP);
				binder.putLocal("dSecurityGroup", privSecGrp);
			}
		}
	}

	private void saveDDocNameForCheckinSimilar(String idcService,
			DataBinder binder) {
		// to identify the scenario of Check-In Similar. Workaround.
		if (idcService.equals("CHECKIN_SIMILAR_FORM")
				&& isAvailable(binder.getLocal("dDocName"))) {
			binder.putLocal("dDocName_Old", binder.getLocal("dDocName"));
		}
	}

	private void grantTemporaryRole(UserData userData, String roleName,
			int privilege) throws ServiceException {
		Vector roleData = userData.getAttributes("role");
		if (roleData == null) {
			roleData = new Vector();
			userData.putAttributes("role", roleData);
		}

		UserAttribInfo tempRole = new UserAttribInfo();
		tempRole.m_attribType = "role";
		tempRole.m_attribName = roleName;
		tempRole.m_attribPrivilege = privilege;
		roleData.add(tempRole);
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 175654 $";
	}

	/**
	 * The dDocName is incorporated into the request value differently based on 
	 * the nature of the request. This function will identify the dDocName value
	 * and populate the dDocName key in the binder if the value isn't already there.
	 * <br><br>
	 * If the dDocName value is still not available, <i>doFilter</i> falls back
	 * to <i>readPrivilegeFromBizObject</i>.
	 * @param ws			Workspace object used to retrieve data
	 * @param binder		DataBinder containing the request key-values
	 * @throws DataException
	 */
	private void identifyDDocName(Workspace ws, DataBinder binder)
			throws DataException {
		// Do some processing to get DOCNAME in case of CheckIn Similar, No
		// DOCNAME and CheckIn NEW
		String dDocName = binder.getLocal("dDocName");
		if (!isAvailable(dDocName)) {
			// this is check-in similar case and so getting value from
			// dDocName_Old
			if (isAvailable(binder.getLocal("dDocName_Old"))) {
				dDocName = binder.getLocal("dDocName_Old");
				binder.putLocal("dDocName", dDocName);
			}
			// CheckIn Direct case - fetching docname from dID
			else if (isAvailable(binder.getLocal("dID"))) {
				ResultSet temp = ws.createResultSet(QUERY_READ_DDOCNAME,
						binder);
				if (temp.isEmpty())
					throw new DataException("");

				dDocName = temp.getStringValue(0);
				binder.putLocal("dDocName", dDocName);
			} else if (isAvailable(binder.getEnvironmentValue("WEBDAVURL"))) {
				// WebDAV URL has the form /core/node/<dDocName>/...
				String webDAVURL = binder.getEnvironmentValue("WEBDAVURL");
				dDocName = webDAVURL.substring(11, webDAVURL.indexOf('/', 11));
				binder.putLocal("dDocName", dDocName);
			}
		}
	}

	private boolean isDocPresentInRepo(Workspace ws, DataBinder binder)
			throws DataException {
		// Check if the document is present in repository and if not, allow
		// CheckIn New case where security group will not be present
		// This is to check where the commands are coming on the newly checked
		// in document. Or for non-checkin new services which should have document in GenWWW after
		// check-out too. E.g. COPY_DOC_INFO
		ResultSet docInRevision = ws.createResultSet("QafFetchDSecurityGroup",
				binder);

		return !docInRevision.isEmpty();
	}

	private char readPrivilegeFromDocName(Workspace ws, DataBinder binder,
			ExecutionContext cxt) throws DataException {

		// Run the AFFetchPrivilege query for dDocName supplied.
		// If can fetch and available, this will return the app and object
		// type for the referenced document. Else, privilege must come
		// from security group level of doc or document can be freely used
		// (if no sec. group level privilege present).
		// So we will require an additional query which returns the security
		// group of document
		setAFCurrentTimestamp(binder,cxt);
		ResultSet accessInfo = ws.createResultSet(QUERY_FETCH_FROM_DOCNAME,
				binder);

		// record not found - user can be using non-AF or free search set
		// should not throw exception in this case
		if (accessInfo.isEmpty()) {
			// SearchWebdavExtension - uses ResourcePropsOnly service for
			// listing
			if (isAvailable(binder.getEnvironmentValue("WEBDAVURL"))
					&& binder.getEnvironmentValue("WEBDAVURL").contains(
							"/core/tip/")) {
				return ' ';
			}

			ResultSet secGroupRS = ws.createResultSet(
					"QafFetchDSecurityGroup", binder);
			String secGroup = secGroupRS.getStringValueByName("dSecurityGroup");
			String privSecGrp = binder.getLocal(PRIVATE_SECURITY_GROUP);
			if (secGroupRS.isEmpty() || secGroup == null
					|| !secGroup.equals(privSecGrp))
				return ' ';

			throw new DataException("");
		}

		String privilege = accessInfo.getStringValueByName("dPrivilege");
		
		// Storing these for future reference within the application flow
		// Since Context checking is done only during Login flow,
		// call CreateComments and other follow-up activities for DSubmitAction need this information
		
		if(isAvailable(accessInfo.getStringValueByName(APP_NAME)))
			binder.putLocal(APP_NAME, accessInfo.getStringValueByName(APP_NAME));
		if(isAvailable(accessInfo.getStringValueByName(OBJ_TYPE)))
			binder.putLocal(OBJ_TYPE, accessInfo.getStringValueByName(OBJ_TYPE));
		if(isAvailable(accessInfo.getStringValueByName(OBJ_ID)))
			binder.putLocal(OBJ_ID, accessInfo.getStringValueByName(OBJ_ID));
		if(isAvailable(accessInfo.getStringValueByName("dAFID")))
			binder.putLocal("dAFID", accessInfo.getStringValueByName("dAFID"));
		
		return privilege.charAt(0);
	}

	private char readPrivilegeFromBizObject(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException {

		if (!(isAvailable(binder.getLocal(APP_NAME)) && isAvailable(binder.getLocal(OBJ_TYPE)) && isAvailable(binder
				.getLocal(OBJ_ID))))
			throw new DataException("");
		
		try{
			binder.putLocal(OBJ_ID, decode(OBJ_ID, binder));
		}catch (UnsupportedEncodingException e) {
			AfReport.trace("UnsupportedEncodingException "+OBJ_ID+": " + binder.getLocal(OBJ_ID));
		}

		setAFCurrentTimestamp(binder, cxt);

		ResultSet temp = ws.createResultSet(QUERY_FETCH_FROM_BIZOBJECT,
				binder);
		// record not found
		if (temp.isEmpty()) {
			throw new DataException("");
		}
		String privilege = temp.getStringValue(0);

		return privilege.charAt(0);
	}

	public static void setAFCurrentTimestamp(DataBinder binder, ExecutionContext cxt) {
		Calendar cal = Calendar.getInstance();
		binder.putLocal("dAFCurrentTimestamp", LocaleUtils.formatODBC(cal
				.getTime()));
	}
	
	private void grantDynamicUrlAccess(Workspace ws, DataBinder binder, ExecutionContext cxt){
		ResultSet docinfo = binder.getResultSet("DOC_INFO");
    	if (docinfo == null){
    		AfReport.trace("GET_DYNAMIC_URL - docInfo is Null: Returning");
    		return;
    	}
    	docinfo.first();
    	if (docinfo.isRowPresent())
        {
			try {
				String securityGroup = binder.getActiveValue("dSecurityGroup");
				String privSecGrp = binder.getLocal(PRIVATE_SECURITY_GROUP);
				if (securityGroup == null || privSecGrp == null)
					return;
				if (privSecGrp.equals(securityGroup)) {
					setAFCurrentTimestamp(binder, cxt);
					ResultSet temp = ws.createResultSet(QUERY_FETCH_FROM_DOCNAME, binder);
					if (!temp.isEmpty()) {
						AfReport.trace("GET_DYNAMIC_URL - Setting securityResult to true");
						((Service)cxt).setCachedObject("securityResult", Boolean.valueOf(true));
					}
				}
			} catch (DataException e) {
				AfReport.warning("DataException", e);
			}
        }
        
	}

	private static boolean isAvailable(String value) {
		if (value == null || value.trim().equals(""))
			return false;

		return true;
	}
}
