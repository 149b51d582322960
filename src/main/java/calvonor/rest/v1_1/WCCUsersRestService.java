/*
 * Exposes two endpoints under wcc/api/v1.1/users. A GET forwards the request's init map to the
 * users implementation class for permissions, and a POST calls a separate token implementation
 * class with no arguments. Each path has an OPTIONS handler listing its verbs.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("wcc/api/v1.1/users")
public class WCCUsersRestService extends WCCRestUtils
{

    /**
     * Used only by the permissions handler; the token handler names its own class inline.
     */
    private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCUsersRestImplementation";
    
    @GET
    @Path("/permissions")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserPermissions(@Context UriInfo uriInfo)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getUserPermissions", objectArray, classArray);
    }

    @OPTIONS
    @Path("/permissions")
    public Response processUserPermissionsOptions()
    {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);        
    }   

    @POST
    @Path("/token")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserToken()
    {
        // The single-argument init takes no UriInfo, and both arrays below are null.
        init("zendatra.rest.v1_1.WCCTokenRestImplementation");
        // The forwarded name is getUsertoken with a lowercase t, differing from this handler's
        // name, so that exact string is what the implementation must declare.
        return executeRESTImplementation("getUsertoken", null, null);
    }

    @OPTIONS
    @Path("/token")
    public Response processTokenOptions()
    {
        return processRESTOptions(HttpMethod.POST, HttpMethod.OPTIONS);        
    }   

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173038 $";
    }
}
