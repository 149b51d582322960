package zendatra.server;

import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.shared.SharedObjects;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CORSHelper {
    static final String F_Access_Control_Allow_Credentials_HEADER = "Access-Control-Allow-Credentials";
    static final String F_Access_Control_Allow_Methods_HEADER     = "Access-Control-Allow-Methods";
    static final String F_Access_Control_Allow_Headers_HEADER     = "Access-Control-Allow-Headers";
    static final String F_Access_Control_Max_Age_HEADER           = "Access-Control-Max-Age";

    private final static String DisableCORSCredentials = "DisableCORSCredentials";
    private static final String DOMAIN_SUBSTRING_REGEX = "[:/0-9A-Z_-z-._~!\\\\\\$&'()*+,;=%\\\\[\\\\]]*";
    private static final String WILDCARD_REGEX = "[*]";


    /**
     * Builds the CORS response headers; for OPTIONS requests the preflight headers are added too.
     * @param isOptionsRequest true for a preflight OPTIONS request
     * @param requestHeaders the request headers
     * @param methods the allowed methods
     * @return the response headers to set
     */
    public static Map<String,String> processRESTOptions(boolean isOptionsRequest,
                                                        Map<String,String> requestHeaders,
                                                        String... methods) {
        Map<String,String> retHeaders = new HashMap<String,String>();
        String origin = requestHeaders.get("Origin");
        if (validateOriginAllowed(origin)) {
            retHeaders.put("Access-Control-Allow-Origin", origin);
        }

        if (isOptionsRequest) {
            String accessControlRequestHeaders =
                getRequestHeaderValue("Access-Control-Request-Headers", requestHeaders, true);

                Map<String,String> preFlightHeaders =
                    getOPTIONHeaders(accessControlRequestHeaders, methods);
                retHeaders.putAll(preFlightHeaders);
        }

        if (!isDisableCORSCredentials()) {
            retHeaders.put("Access-Control-Allow-Credentials", "true");
        }
        return retHeaders;
    }

    /**
     * See if the Origin is allowed
     * @param origin the Origin header value
     * @return true if the origin matches one of the allowed cross origin domains
     */
    public static boolean validateOriginAllowed(String origin) {
        boolean validated = false;
        if ((null == origin) || (origin.isEmpty())) {
            Report.trace("cors", "CORS Origin header is null", null);
        } else {
            Report.trace("cors", "CORS Origin header is present with value = " + origin, null);
            // Get allowed hosts.
            String allowedOrigins = SharedObjects.getEnvironmentValue("AllowedCrossOriginDomains");
            if (allowedOrigins == null){
                allowedOrigins = "";
            }
            Set<String> allowedOriginsSet = new HashSet<String>(Arrays.asList(allowedOrigins.toLowerCase().split("\\s*[,;]\\s*")));
            if ((null != allowedOriginsSet) && (wildcardDomainMatch(allowedOriginsSet, origin.toLowerCase()))) {
                Report.trace("cors", "CORS Origin header is allowed", null);
                validated = true;
            } else {
                Report.trace("cors", "CORS Origin header is denied", null);
            }
        }
        return validated;
    }

    /**
     * Builds the preflight headers "Access-Control-Allow-Methods", "Access-Control-Allow-Headers"
     * and "Access-Control-Max-Age".
     * @param accessControlRequestHeaders the requested headers, or null for the default list
     * @param methods the allowed methods
     *
     * @return the preflight headers
     */
    public static Map<String,String> getOPTIONHeaders(String accessControlRequestHeaders,
                                                      String... methods) {
        Map<String,String> retHeaders = new HashMap<String,String>();

        if (null != methods) {
            //Build up the List of allow methods
            String str = "";
            for (String method: methods) {
                if (!str.isEmpty()) {
                    str += ",";
                }
                str += method;
            }
            if (!str.isEmpty()) {
                retHeaders.put(F_Access_Control_Allow_Methods_HEADER, str);
            }
        }
        if (null == accessControlRequestHeaders) {
            String defaultAccessControlResponseHeaders = "Authorization, Accept, Content-Type";
            retHeaders.put(F_Access_Control_Allow_Headers_HEADER, defaultAccessControlResponseHeaders);
        } else {
            retHeaders.put(F_Access_Control_Allow_Headers_HEADER, accessControlRequestHeaders);
        }

        //Value of  “Access-Control-Max-Age”: cache for 5 min.
        String accessControlMaxAge = "300";
        retHeaders.put(F_Access_Control_Max_Age_HEADER, accessControlMaxAge);

        return retHeaders;
    }

    public static boolean isDisableCORSCredentials(){
        return StringUtils.convertToBool (SharedObjects.getEnvironmentValue(DisableCORSCredentials),false);

    }
    /**
     * Looks up a request header ignoring case.
     * @param headerName the header to look up
     * @param requestHeaders the request headers
     * @param removeDuplicateValues whether repeated comma separated values are dropped
     * @return the header value, or null if not present
     */
    protected static String getRequestHeaderValue(String headerName, Map<String,String> requestHeaders,
                                                  boolean removeDuplicateValues) {
        String headerValue = null;
        boolean isFound = false;
        if ( (null != headerName) && (!headerName.isEmpty()) &&
             (null != requestHeaders) && (!requestHeaders.isEmpty())) {
            Iterator<String> headersKeys = requestHeaders.keySet().iterator();
            while ((headersKeys.hasNext()) && (!isFound)) {
                String headerKey = headersKeys.next();
                if (headerKey.equalsIgnoreCase(headerName)) {
                    headerValue = requestHeaders.get(headerKey);
                    isFound = true;
                }
            }
            if (null != headerValue) {
                if (removeDuplicateValues) {
                    String[] headerValues = headerValue.split(",");
                    List<String> uniqueHeaderValues = new LinkedList<String>();
                    int i=0;
                    for (i=0;i<headerValues.length;i++) {
                        if (!uniqueHeaderValues.contains(headerValues[i])) {
                            uniqueHeaderValues.add(headerValues[i]);
                        }
                    }
                    headerValue = StringUtils.createString(uniqueHeaderValues, ',', ',');
                }
            }
        }
        return headerValue;
    }
    
    /*
     * Returns true if the originDomain passed in belongs to one the members in allowedDomains
     * It could be of the form <scheme>://<domian><port> or it could be with a wild card *
     * 
     * If allowedDomains has a wildcard character then convert it into a regex version and use
     * regular expressions to determine if there is a match
     */
      private static boolean wildcardDomainMatch(Collection<String> allowedDomains, String originDomain) {
        if (allowedDomains == null || allowedDomains.size() == 0) {
          return false;
        }
        
        Iterator<String> iter = allowedDomains.iterator();
        while (iter.hasNext()) {
          String value = iter.next();
          // in order to make sure we treat '.' as literal '.' and not the wild card
          // escape the original value
          value = value.replace(".",  "\\.");
          // replace the wildcard * with a regex that can take schema, host, and port
          value = value.replaceAll(WILDCARD_REGEX, DOMAIN_SUBSTRING_REGEX);
          
          // creates regex pattern out of the value
          Pattern pattern = Pattern.compile(value);
          // try and match the originDOmain with the pattern created above
          Matcher matcher = pattern.matcher(originDomain);
          
          if (matcher.matches()) {
            return true;
          }
        } // end while loop
        
        return false;
      }

     public static Object idcVersionInfo(Object arg) {
     
    	 return "releaseInfo=dev,releaseRevision=$Rev: 172855 $";
     }

    
}
