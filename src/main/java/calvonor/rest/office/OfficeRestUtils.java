/*
 * Turns a JAX-RS request into the single-valued String map that the office endpoints pass on. init
 * first runs the inherited per-class setup, then prepareRequestParams. That method adds query
 * parameters, then X-WOPI- and X-Forwarded- headers read from the inherited m_requestHeaders, then
 * WOPI_ORIGINAL_URL. Later steps overwrite earlier ones on a key clash.
 */
package calvonor.rest.office;

import calvonor.rest.v1_1.WCCRestUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public class OfficeRestUtils extends WCCRestUtils
{
    
    public OfficeRestUtils()
    {
    }    
    

    @Override
    public Map<String, String> init(String classPath, UriInfo uriInfo)
    {
        // The inherited setup runs before any parameter is read.
        init(classPath);
        return prepareRequestParams(uriInfo);
    }
    
    
    /**
     * Builds a Map of the key-value pairs that are passed in the HTTP Request
     * and returns the Map so created.
     *
     * @return the HTTP Request parameters packaged as a Map.
     */
    @Override
    public Map<String, String> prepareRequestParams(UriInfo ui)
    {
        Map<String, String> params = new HashMap<String, String>();

        if (null != ui)
        {
            MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
            if (queryParams != null)
            {
                for (String key : queryParams.keySet())
                {
                    // Only the first value of a repeated parameter is kept: ?a=1&a=2 gives a=1.
                    String val = queryParams.getFirst(key);
                    params.put(key, val);
                }
            }

        }

        Map<String, String> wopiHeaders = getWopiRequestHeaders();

        if (wopiHeaders.size() > 0)
        {
            // Added after the query parameters, so a header wins over a query parameter with the
            // same name.
            params.putAll(wopiHeaders);
        }

        if (null != ui)
        {
            String requestUrl = ui.getRequestUri().toString();
            // Set last, so it replaces any query or header entry of that name. It holds the full
            // request URI, query string included.
            params.put("WOPI_ORIGINAL_URL", requestUrl);
        }

        return params;
    }

    /**
     * Return map of the X-WOPI- and X-Forwarded- request headers
     *
     * @return the matching headers with their first values
     */
    public Map<String, String> getWopiRequestHeaders()
    {
        Map<String, String> wopiHeaders = new HashMap<String, String>();
        
        if (m_requestHeaders != null)
        {
            // The entries are cast to String keys and List<String> values; each header contributes
            // at most its first value.
            Iterator iterator = m_requestHeaders.getRequestHeaders().entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) iterator.next();
                String headerKey = entry.getKey();

                String headerValue = null;
                List<String> headerValues = entry.getValue();
                if (headerValues != null && headerValues.size() > 0)
                {
                    headerValue = headerValues.get(0);
                }
                // header values may hold credentials, so only the name is traced
                trace("WOPI Request header: " + headerKey);

                // startsWith is case-sensitive, so only keys spelled with these exact prefixes are
                // kept. Headers with no values are skipped.
                if (headerKey != null && headerValue != null
                        && (headerKey.startsWith("X-WOPI-") || headerKey.startsWith("X-Forwarded-")))
                {
                    wopiHeaders.put(headerKey, headerValue);
                }
            }
        }
        else
        {
            // With no headers an empty map is returned, so prepareRequestParams adds nothing from
            // headers.
            trace("headers is null");
        }

        return wopiHeaders;
    }

    /**
     * Returns a fixed release string and ignores its argument.
     */
    static public Object idcVersionInfo(Object ifc)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175198 $";
    }
}
