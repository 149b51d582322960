/*
 * Handles a SOAP execute call that grants access to a business record and answers with a single
 * browser-open command that carries a URL. It finds the caller from the container principal or
 * from a security header, checks that caller through a credential-check service when the header
 * path was used, and requires the caller to match the name stored under a credential-store key.
 * Request parameters are matched case-insensitively, URL-decoded and gathered into a map, which is
 * passed to an AF_GRANT_ACCESS service call made by reflection through a request utility class
 * loaded from the web-key wrapper's class loader. The service's returned search URL is then
 * extended either with a returned afGuid or with the request values. Per-call state lives in
 * instance fields that execute resets at its start, and execute is synchronized, so calls on one
 * instance run one at a time over those fields.
 */
package calvonor.webservices.idcws;

import calvonor.common.ClassHelperUtils;
import calvonor.webservices.WebServiceUtils;
import calvonor.webservices.idcws.axfexception.AxfException;
import calvonor.webservices.idcws.axfgenerated.AxfRequest;
import calvonor.webservices.idcws.axfgenerated.AxfResponse;
import calvonor.webservices.idcws.axfgenerated.ResponseCommand;
import calvonor.webservices.idcws.axfsecurity.WSSecurityHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * WS endpoint implementation for AF_GRANT_ACCESS
 */
@WebService(name = "AfGrantAccessPortType",
            targetNamespace = "http://service.axf.imaging.oracle/", serviceName = "AfGrantService",
            portName = "AfGrantAccessPort", wsdlLocation = "/WEB-INF/wsdl/AfGrantService.wsdl")
@HandlerChain(file = "WSSecurityHandler.xml")
public class AfGrantAccessPortTypeImpl {
    
    @Resource
    private WebServiceContext context;
    
    /**
     * Injected context that getUserPrincipal reads for both the container principal and the raw
     * message context.
     */
    @Resource
    protected WebServiceContext wsContext;
    
    /**
     * Names under which the caller-supplied user, application and object type are put into the
     * AF_GRANT_ACCESS map.
     */
    private final String usernameUCMKey = "dUserName";
    private final String applicationUCMKey = "dAFApplication";
    private final String businessObjTypeUCMKey = "dAFBusinessObjectType";
    
    /**
     * Request parameter names; every lookup against them ignores case.
     */
    private final String applicationKey = "application";
    private final String businessObjTypeKey = "businessObjectType";
    private final String businessObjContextKey = "businessObjectContext";
    private final String responsibilityIdKey = "RESP_ID";
    /**
     * Parallel arrays indexed 0 to 4: slot i pairs businessObjectKey(i+1) with
     * businessObjectValue(i+1) and labelValue(i+1), and only slot 0 is required.
     */
    private final String[] businessObjKeys = { "businessObjectKey1", "businessObjectKey2", "businessObjectKey3", "businessObjectKey4", "businessObjectKey5" };
    private final String[] businessObjValues = { "businessObjectValue1", "businessObjectValue2", "businessObjectValue3","businessObjectValue4", "businessObjectValue5" };
    private final String[] labelValues = { "labelValue1", "labelValue2", "labelValue3","labelValue4", "labelValue5" };
    /**
     * Indexes 0 to 4 name the business key pairs in the service map and the URL, while 5, 6 and 7
     * name the label, business object context and responsibility id entries.
     */
    private final String[] agaKeys = { "pk1_key", "pk2_key", "pk3_key", "pk4_key", "pk5_key","AFLabel","AFBusinessObjectContext", "AFResponsibilityId"};
    private final String[] agaValues = { "pk1_value", "pk2_value", "pk3_value", "pk4_value", "pk5_value" };
    /**
     * Prefix that marks a request parameter as extra; the match is case-sensitive.
     */
    private final String EXTRA = "extra";
    /**
     * Bounds every loop over the five-element arrays above, so it must not exceed their length.
     */
    private final int numberOfBusinessKeys = 5;
    
    /**
     * Set by processBusinessObjValue when the first business value is present but empty; execute
     * reads it after the whole key loop and resets it at the start of each call.
     */
    private boolean invalidRecordData = false;
    /**
     * Hold the re-encoded label, context and responsibility id that are appended to the URL when
     * no afGuid comes back.
     */
    private String afLabelStrEncoded = "";
	private String afBusinessObjectContextEncoded = "";
	private String afResponsibilityIdEncoded = "";
	
	
    private final String CMD_EBS_RECORD_MUST_BE_SAVED_MSG =
        "Record must be committed before adding attachments";
    /**
     * True until the first non-empty label is appended, so only later labels get a ", " separator.
     */
    private boolean firstLabelEntry = true;
    /**
     * Charset used by both encodeValue and decodeValue.
     */
    private String encodingStd = "UTF-8";
    
    private String URLvalue = null;
    private String baseURL = null;
    
    /**
     * Key of the stored credential; the credential's name must equal the caller's name, ignoring
     * case.
     */
    private String MASecurityKey = "MA_CSF_KEY";
    private String credentialName = null;
    private String ebsUser = null;
    /**
     * Web key used when the request has no usable CS_WEBKEY value.
     */
    private String defaultWebKey = "cs";
    private String responseErrorMessage = "";
    
    /**
     * Set by getUserPrincipal: true when the identity came from the security header, which makes
     * execute run an explicit credential check.
     */
    Boolean isManualWSSEC = false;
    private AxfRequest.UserContext userContext = null;
    /**
     * @param request AF request
     * @return AF response
     */
    @WebMethod(action = "execute")
    @WebResult(name = "response")
    public synchronized AxfResponse execute(@WebParam(name = "request") AxfRequest request) {

        String applicationValue = "";
        String businessObjTypeValue = "";
        
        String applicationValue_encoded = "";
        String businessObjTypeValue_encoded = "";
        
        // One slot per business key index; an empty string means the slot was not supplied.
        String[] agaKey_values = { "" ,"","","",""};
        String[] agaValue_values = { "" ,"","","",""};
        String[] agaValue_values_encoded = { "","","","","" };
        
        HashMap<String, String> extraParamsHashmap = new HashMap<String, String>();
        
    	StringBuffer afLabel = new StringBuffer("");
    	StringBuffer afBusinessObjectContext = new StringBuffer("");
    	StringBuffer afResponsibilityId = new StringBuffer("");
        
        boolean grantAccessWasSuccessful = false;
        boolean isRequired = false;
        
        // These fields survive between calls on this instance, so they are cleared before any
        // lookup can set them.
        invalidRecordData = false;
        responseErrorMessage = "";
        firstLabelEntry = true;
        
        // Get user details
        HashMap<String, String> userMap = getUserPrincipal();        
        String user = null;
        String pass = null;
        if (userMap != null) {
            // Takes the first entry as name and password; for a container principal the password
            // is null.
            Map.Entry<String, String> entry = userMap.entrySet().iterator().next();
            user = entry.getKey();
            pass = entry.getValue();
        } else {
            // No identity at all yields error TCM-91019 naming SOAPUSER.
            return generateErrorResponse(new AxfException("TCM-91019", new Object[] { "SOAPUSER",
                                                          "", request.getSolutionNamespace(),
                                                          request.getCommandNamespace() }));
        }
        if (request == null) {
            return generateErrorResponse("Request is null");
        }
        // Get AxfRequest parameters
        // a request without parameters or user context lacks each required one
        if (request.getRequestParameters() == null)
            request.setRequestParameters(new AxfRequest.RequestParameters());
        if (request.getUserContext() == null)
            request.setUserContext(new AxfRequest.UserContext());
        AxfRequest.RequestParameters params = request.getRequestParameters();
        // Get required parameter values
        String webKey = null;
        // CS_WEBKEY never throws for a missing value: processRequiredParam falls back to "cs".
        try {
            webKey = processRequiredParam("CS_WEBKEY", request, params);
        } catch (Exception e) {
            e.printStackTrace();
            if (AxfException.class.isInstance(e)) {
                return generateErrorResponse((AxfException)e);
            }
            return generateErrorResponse("Error: " + e.getMessage());
        }
        // Get Integrate wrapper based on webKey
        Object wrapper = WebServiceUtils.getIntegrateWrapper(webKey);
        if (wrapper == null) {
            return generateErrorResponse(new AxfException("TCM-91019", new Object[] { "CS_WEBKEY",
                                                                                  webKey,
                                                                                  request.getSolutionNamespace(),
                                                                                  request.getCommandNamespace() }));
        }
        Class c = wrapper.getClass();
        // The request utility class is loaded through the wrapper's own class loader so that it
        // resolves where the wrapper lives.
        ClassLoader cl = c.getClassLoader();
        // Validate user credentials 
        if (isManualWSSEC) {
            Map<String,String> user_env = new HashMap<String,String>();
            Map<String,String> user_map = new HashMap<String,String>();
            // Builds a CHECK_USER_CREDENTIALS request with the name and password taken from the
            // header.
            user_map.put("IdcService", "CHECK_USER_CREDENTIALS");
            user_map.put("dUser", user);
            user_map.put("userName", user);
            user_map.put("userPassword", pass);
            user_map.put("authenticateUser", "1");
            user_map.put("getUserInfo", "1");
            InputStream user_in = null;
            OutputStream user_out = null;
            Map user_args = new HashMap();
            Map user_results = new HashMap();
            user_env.put("REMOTE_USER", "sysadmin");
            Object[] user_methArgs = { user_env, user_map, user_in, user_out, user_args, user_results };
            // The map types come from the runtime HashMap objects, while the stream types are
            // given outright because both stream arguments are null and have no class to read.
            Class[] user_methClasses =
            { user_env.getClass(), user_map.getClass(), InputStream.class, OutputStream.class,
              user_args.getClass(), user_results.getClass() };
            try {
                Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");
                ClassHelperUtils.executeStaticMethod(reqUtilsClass, "executeRequest", user_methArgs,
                                                     user_methClasses);
            } catch (Exception ex) {
                ex.printStackTrace();
                return generateErrorResponse("Error: " + ex.getMessage());
            }
            // The check counts as passed only when the results hold an isAuthenticated key; any
            // value under it is accepted.
            if (user_results.get("isAuthenticated") == null) {
                return generateErrorResponse(new AxfException("TCM-91021", new Object[] {
                                                                    }));
            }
        }

        // An empty name becomes "anonymous", which must still match the credential name below.
        if (user == null || user.length() == 0)
            user = "anonymous";
        // Get user credential from CSF key
        PasswordCredential credential = CSFManager.getCSFCredential(MASecurityKey);
        // A missing credential under MASecurityKey yields error TCM-91023.
        if (credential == null) {
            return generateErrorResponse(new AxfException("TCM-91023", new Object[] { MASecurityKey }));
        }
        credentialName = credential.getName();

        // Case-insensitive, so a caller "Admin" matches a credential named "admin"; any other name
        // yields TCM-91022.
        if (!user.equalsIgnoreCase(credentialName)) {
            return generateErrorResponse(new AxfException("TCM-91022", new Object[] {
                                                                }));
        }

        // The user placed in the service map comes from the request body, not from the
        // authenticated caller, and it is required.
        ebsUser = request.getUsername();
        if (ebsUser == null || ebsUser.length() < 1) {
            return generateErrorResponse(new AxfException("TCM-91019", new Object[] {
                                                                  "USER", "null", request.getSolutionNamespace(), request.getCommandNamespace() }));
        }
        
        userContext = request.getUserContext();

        try {
            // IdcService = AF_GRANT_ACCESS
            Map<String, String> env = new HashMap<String, String>();
            // The service call runs as the authenticated caller, unlike the credential check,
            // which runs as sysadmin.
            env.put("REMOTE_USER", user);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("IdcService", "AF_GRANT_ACCESS");

            // Optional values are gathered before the required ones; an AxfException thrown by any
            // lookup here lands in the outer catch and becomes an error response with its code.
            extraParamsHashmap = processExtraParams(request);
            processBusinessObjectContext(afBusinessObjectContext, businessObjContextKey, params);
            processResponsibilityId(afResponsibilityId, responsibilityIdKey, userContext);
            
            // The raw form is kept for the URL and the decoded form goes into the map, so
            // "Sales%20Orders" is sent to the service as "Sales Orders".
            applicationValue_encoded = processRequiredParam(applicationKey, request, params);
            applicationValue = decodeValue(applicationValue_encoded);
            
            businessObjTypeValue_encoded = processRequiredParam(businessObjTypeKey, request, params);
            businessObjTypeValue = decodeValue(businessObjTypeValue_encoded);
            
            for (int i = 0; i < numberOfBusinessKeys; i++) {
                if(i == 0)
                {
                    // Only slot 0 is required; the flag is cleared at the end of every pass.
                    isRequired = true;
                }

                agaKey_values[i] = processBusinessObjKey(businessObjKeys[i], request, params,isRequired);
                // The business key name is passed so that processBusinessObjValue can recognise
                // slot 0.
                agaValue_values_encoded[i] = processBusinessObjValue(businessObjKeys[i],businessObjValues[i], request, params,isRequired);
                
                // A null comes back only when a non-required entry exists with a null value; that
                // slot's decoded value then stays empty.
                if(agaValue_values_encoded[i] != null)
                {
                	agaValue_values[i] = decodeValue(agaValue_values_encoded[i]);
                }
                processLabel(afLabel, labelValues[i], params);
                isRequired = false;
            }
            //after processBusinessObjValue()
            try
            {
	           // Checked after the loop, so an empty first value returns the record-must-be-saved
	           // message rather than a thrown error.
	           if(invalidRecordData == true)
	           {
	               return generateErrorResponse(responseErrorMessage);
	           }
            }
            catch (Exception e) {
                return generateErrorResponse("Error: " + e.getMessage());
            }
            // Add request parameters to HashMap
            try {
                map.put(usernameUCMKey, ebsUser);
                map.put(applicationUCMKey, applicationValue);
                map.put(businessObjTypeUCMKey, businessObjTypeValue);
                
                for (int i = 0; i < numberOfBusinessKeys; i++) {
                    // A key and value pair goes into the map only when the decoded value is
                    // non-empty, so a key sent without a value is dropped.
                    if (!agaValue_values[i].equals("")) {
                        map.put(agaKeys[i], agaKey_values[i]);
                        map.put(agaValues[i], agaValue_values[i]);
                    }
                }
                // Label, context and responsibility id entries are added only when some text was
                // collected for them.
                if(afLabel!=null && !afLabel.toString().equals(""))
                {
	            	map.put(agaKeys[5], afLabel.toString());
	            	
                }
                if(afBusinessObjectContext!=null && !afBusinessObjectContext.toString().equals(""))
                {
                	map.put(agaKeys[6], afBusinessObjectContext.toString());
                }
                if(afResponsibilityId!=null && !afResponsibilityId.toString().equals(""))
                {
                	map.put(agaKeys[7], afResponsibilityId.toString());
                }                
                // check for extra params
                if (!extraParamsHashmap.isEmpty())
                {
                    // Extras are put last and without decoding, so an extra parameter whose name
                    // equals an earlier map key replaces that entry.
                    for (Iterator i = extraParamsHashmap.keySet().iterator(); i.hasNext(); ) {
                        String key = (String)i.next();
                        String value = extraParamsHashmap.get(key);
                        map.put(key, value);
                    }
                }
            } catch (Exception e) {
                return generateErrorResponse("Error: " + e.getMessage());
            }
            InputStream in = null;
            OutputStream out = null;
            Map args = new HashMap();
            Map results = new HashMap();
            // Same six-argument call shape as the credential check, and the service fills the
            // results map in place.
            Object[] methArgs = { env, map, in, out, args, results };
            Class[] methClasses =
            { env.getClass(), map.getClass(), InputStream.class, OutputStream.class,
              args.getClass(), results.getClass() };
            // call AF_GRANT_ACCESS IdcService
            Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");
            ClassHelperUtils.executeStaticMethod(reqUtilsClass, "executeRequest", methArgs,
                                                 methClasses);
            // Get result parameters
            String status = (String)results.get("StatusMessage");
            String afGuid = (String)results.get("afGuid");
            baseURL = (String)results.get("searchUrl");
            // a status code below 0 means the service failed
            int statusCode = 0;
            // A missing or non-numeric StatusCode leaves the code at 0, which is then judged by
            // the status message alone.
            try {
                String statusCodeString = (String)results.get("StatusCode");
                statusCode = Integer.parseInt(statusCodeString);
            } catch (Throwable e) {
            }
            // For example, StatusCode "-1" returns the StatusMessage as the error.
            if (statusCode < 0) {
                return generateErrorResponse(status);
            }
            // if status message is null or empty, set grantAccessWasSuccessful to be true
            if (status == null || status.trim().equals("")) {
                grantAccessWasSuccessful = true;
            }
            // if access is granted successfully 
            if (grantAccessWasSuccessful) {
                StringBuffer urlParamsBuffer = new StringBuffer("");
                // if afGuid was returned by AF_GRANT_ACCESS service, append afGuid param
                if (afGuid != null && !afGuid.equals("")) {
                    urlParamsBuffer.append("&afGuid=" + afGuid);
                }
                // append all the parameters
                else {
					// The decoded label is re-encoded for the URL, for example "[A], [B C]"
					// becomes "%5BA%5D%2C+%5BB+C%5D".
					if(afLabel!=null && !afLabel.toString().equals("")) {
						afLabelStrEncoded = encodeValue(afLabel.toString());
						urlParamsBuffer.append("&" + agaKeys[5] + "=" + afLabelStrEncoded);
					}
					if(afBusinessObjectContext!=null && !afBusinessObjectContext.toString().equals("")) {
						afBusinessObjectContextEncoded = encodeValue(afBusinessObjectContext.toString());
						urlParamsBuffer.append("&" + agaKeys[6] + "=" + afBusinessObjectContextEncoded);
					}
					if(afResponsibilityId!=null && !afResponsibilityId.toString().equals("")) {
						afResponsibilityIdEncoded = encodeValue(afResponsibilityId.toString());
						urlParamsBuffer.append("&" + agaKeys[7] + "=" + afResponsibilityIdEncoded);
					}                      

                    // Application and type reuse the text exactly as received, not a re-encoding
                    // of their decoded values.
                    urlParamsBuffer.append("&dAFApplication=" + applicationValue_encoded);
                    urlParamsBuffer.append("&dAFBusinessObjectType=" + businessObjTypeValue_encoded);
                    for (int i = 0; i < numberOfBusinessKeys; i++) {
                        if (!agaValue_values[i].equals("")) {
                            
                            // Key names are appended as received and unencoded, while values use
                            // the encoded form that was received.
                            urlParamsBuffer.append("&" + agaKeys[i] + "=" + agaKey_values[i]);
                            urlParamsBuffer.append("&" + agaValues[i] + "=" + agaValue_values_encoded[i]);
                        }
                    }
                }
                URLvalue =
                        baseURL + urlParamsBuffer.toString();
            } else {
                return generateErrorResponse(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (AxfException.class.isInstance(e)) {
                return generateErrorResponse((AxfException)e);
            }
            return generateErrorResponse("Error: " + e.getMessage());
        }
        String command = "OPEN_BROWSER";
        // Echoes the request's conversation id with one OPEN_BROWSER command whose value is the
        // built URL.
        return generateSuccessResponse(command, URLvalue, request.getConversationId());
    }
    // Get the user name, with the password when it comes from the WS-Security header
    private HashMap<String, String> getUserPrincipal() {
        // Cleared first so a previous call's header path does not carry over.
        isManualWSSEC = false;
        Principal userPrincipal = wsContext.getUserPrincipal();
        // A principal named "<anonymous>", in any case, is treated the same as no principal.
        if (userPrincipal != null && userPrincipal.getName() != null &&
            !userPrincipal.getName().equalsIgnoreCase("<anonymous>")) {
            HashMap<String, String> principalMap = new HashMap<String, String>();
            // Container-authenticated callers need no password, so the single entry maps the name
            // to null.
            principalMap.put(userPrincipal.getName(), null);
            return principalMap;
        }
        isManualWSSEC = true;
        // Falls back to parsing the security header from the message context; its result, possibly
        // null, goes straight to execute.
        return WSSecurityHandler.processHeader(wsContext.getMessageContext());
    }
    
    // generate success response XML 
    private AxfResponse generateSuccessResponse(String command, String URLvalue,
                                                String convId) {

        // Builds a response holding exactly one command, tagged with the caller's conversation id.
        AxfResponse response = new AxfResponse();
        response.setConversationId(convId);
        ResponseCommand respcmd = new ResponseCommand();
        respcmd.setCommand(command);
        respcmd.setValue(URLvalue);
        response.getResponseCommands().add(respcmd);
        return response;
    }
    // generate error response XML
    private AxfResponse generateErrorResponse(AxfException aex) {
        AxfResponse response = new AxfResponse();
        // Carries both the exception code and its user-facing message.
        response.setErrorCode(aex.getExceptionCode());
        response.setErrorMessage(aex.getUserMessage());
        return response;
    }
    // generate error response XML
    private AxfResponse generateErrorResponse(String errorMsg) {
        // Sets only a message and leaves the error code unset.
        AxfResponse response = new AxfResponse();
        response.setErrorMessage(errorMsg);
        return response;
    }
    // Process the Business Obj key that's passed
    @WebMethod(exclude = true)
    public String processBusinessObjKey(String key, AxfRequest request,
                                        AxfRequest.RequestParameters params, boolean isRequired) throws AxfException {

        // Stays empty when no parameter matches; with duplicate names the last match wins.
        String value = "";
        // get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String mapKey = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(mapKey)) {
                
                    value = mapEntrySingle.getValue();
                
            }
        }
            // Only a required key with an empty result throws TCM-91019, reporting the value as
            // "null".
            if (value.equalsIgnoreCase("") && isRequired) {
                throw new AxfException("TCM-91019", new Object[] { key, "null", request.getSolutionNamespace(), request.getCommandNamespace() });
            }
        return value;
    }
    // Process the Business Obj value that's passed
    @WebMethod(exclude = true)
    public String processBusinessObjValue(String correspondingBizObjKey,String key, AxfRequest request,
                                         AxfRequest.RequestParameters params,
                                         boolean isRequired) throws AxfException {

        String value = "";
        // Tells a value that is absent from one that is present but empty; the two are handled
        // differently below.
        boolean keyPresent = false;
        // get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String mapKey = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(mapKey)) {
                keyPresent = true;
                value = mapEntrySingle.getValue();
            }
        }
        if (keyPresent) {
            if (value == null || value.equals("")) {
                if(isRequired)
                {
                	// An empty first value sets the flag and message instead of throwing, so
                	// execute can report that the record must be saved first.
                	if(correspondingBizObjKey.equals(businessObjKeys[0]))
                {
                		invalidRecordData = true;
                		responseErrorMessage = CMD_EBS_RECORD_MUST_BE_SAVED_MSG;
                }
                else
                {
                    throw new AxfException("TCM-91019", new Object[] { key, value, request.getSolutionNamespace(), request.getCommandNamespace() });
                }        
                }
                
            }
        }        
        else if (isRequired) {
                // A required value whose parameter is absent throws TCM-91019 with the value
                // reported as "null".
                throw new AxfException("TCM-91019", new Object[] { key,
                                                                 "null", request.getSolutionNamespace(), request.getCommandNamespace() });
        }
        
        
        return value;
    }
    // process the labels that are passed
    @WebMethod(exclude = true)
    public void processLabel(StringBuffer afLabel,
                                           String key, AxfRequest.RequestParameters params) throws AxfException {
        
        // Duplicate names leave the last matching value.
        boolean keyPresent = false;
        String value = "";
        // get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String mapKey = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(mapKey)) {
                keyPresent = true;
                value = mapEntrySingle.getValue();
                
            }
        }        
        if(keyPresent)
        {
        	// Labels join in index order: labelValue1 "A", no labelValue2, and labelValue3 "B%20C"
        	// give "[A], [B C]".
        	if(firstLabelEntry)
        	{
        		if(!value.isEmpty())
        		{
        			// The closing bracket is added before decoding, and since it has no percent
        			// sign it passes through unchanged.
        			afLabel.append("[" + decodeValue(value + "]"));
        			firstLabelEntry = false;
        			
        		}
        	}
        	else
        	{
        		if(!value.isEmpty())
        		{
        			afLabel.append(", [" + decodeValue(value + "]"));
        		}
        	}
        }
    }
    
    /**
     * Appends the decoded value of every request parameter named by key, so duplicate parameters
     * are concatenated with no separator.
     */
    @WebMethod(exclude = true)
    public void processBusinessObjectContext(StringBuffer afBusinessObjectContext,
    										String key, AxfRequest.RequestParameters params) throws AxfException {
    	
    	// get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String mapKey = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(mapKey)) {
                afBusinessObjectContext.append(decodeValue(mapEntrySingle.getValue()));
            }
        }
    }
    
    /**
     * Reads the user context entries rather than the request parameters, appending each decoded
     * match in order.
     */
    @WebMethod(exclude = true)
    public void processResponsibilityId(StringBuffer afResponsibilityId,
    										String key, AxfRequest.UserContext userContext) throws AxfException {
    	
    	// get list of parameters
        List<AxfRequest.UserContext.Entry> mapEntry = userContext.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.UserContext.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.UserContext.Entry mapEntrySingle = iterator.next();
            String mapKey = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(mapKey)) {
                afResponsibilityId.append(decodeValue(mapEntrySingle.getValue()));
            }
        }
    }    
    
// process the extra parameters that are passed
    @WebMethod(exclude = true)
    public HashMap<String, String> processExtraParams(AxfRequest request) throws AxfException {
        
        // Get AxfRequest parameters
        AxfRequest.RequestParameters params = request.getRequestParameters();                
        
        // Collects the extra parameters in a new map on each call, so nothing is kept between
        // requests.
        HashMap<String, String> extraParamsHashmap = new HashMap<String, String>();
        
        // get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String key = mapEntrySingle.getKey();            
            
            // "extraTab" is copied but "EXTRA_TAB" is not, and the value is stored without
            // decoding.
            if (key.startsWith(EXTRA)) {                
                String value = mapEntrySingle.getValue();                
                extraParamsHashmap.put(key,value);                
            } 
        }
        return extraParamsHashmap;
    }
    
    // Process the given required key
    @WebMethod(exclude = true)
    public String processRequiredParam(String key, AxfRequest request,
                                       AxfRequest.RequestParameters params) throws AxfException {

        // With duplicate names the last match wins.
        String value = "";
        // get list of parameters
        List<AxfRequest.RequestParameters.Entry> mapEntry = params.getEntry();
        // iterate through list of parameters
        for (Iterator<AxfRequest.RequestParameters.Entry> iterator = mapEntry.iterator();
             iterator.hasNext(); ) {
            AxfRequest.RequestParameters.Entry mapEntrySingle = iterator.next();
            String keySingle = mapEntrySingle.getKey();
            if (key.equalsIgnoreCase(keySingle)) {
                value = mapEntrySingle.getValue();

            }
        }
        // The literal text "(null)" counts as absent, the same as a null or empty value.
        if (value != null && !value.equals("") && value.length() >= 1 && !value.equals("(null)")) {
            return value;
        }
        else {
            // Only CS_WEBKEY falls back to a default ("cs"); any other missing key throws
            // TCM-91019 carrying the value that was found.
            if (key.equals("CS_WEBKEY")) {
                value = defaultWebKey;
                return value;
            }
            throw new AxfException("TCM-91019", new Object[] { key, value, request.getSolutionNamespace(), request.getCommandNamespace() });
        }
    }
    
    // Method to encode with standard used for encoding I.e UTF-8
    @WebMethod(exclude = true)
    public String encodeValue(String decodedValue) throws AxfException {
        
        String encodedValue = decodedValue;
        try {
            // Form encoding, so "a b&c" becomes "a+b%26c".
            encodedValue = URLEncoder.encode(decodedValue, encodingStd);
            
        } catch (UnsupportedEncodingException e) {
            // An unknown charset is reported as TCM-91020 with the input value.
            throw new AxfException("TCM-91020", new Object[] { decodedValue });
        }
        return encodedValue;
    }
    
    
    // Method to decode with standard used for encoding I.e UTF-8
    @WebMethod(exclude = true)
    public String decodeValue(String encodedValue) throws AxfException {
        
        String decodedValue = encodedValue;
        try {
            // Form decoding reverses the above, "a+b%26c" becomes "a b&c"; a malformed percent
            // sequence raises IllegalArgumentException, which is not caught here and reaches
            // execute's generic handler.
            decodedValue = URLDecoder.decode(encodedValue, encodingStd);

        } catch (UnsupportedEncodingException e) {
            throw new AxfException("TCM-91020", new Object[] { encodedValue });
        }
        return decodedValue;
    }
    
    /**
     * Ignores its argument and returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 159806 $";
    }
}
