/*
 * Exposes JAX-RS endpoints under wcc/api/v1.1/system and hands each request to an implementation
 * class named by a string. Every handler follows the same sequence: call the inherited init with
 * that class name, plus UriInfo and, for multipart bodies, the form data. It then adds path or
 * query values to the returned map and calls executeRESTImplementation with the target method name
 * and two parallel arrays of arguments and their classes. Most routes use the class in
 * F_IMPLEMENTATION_CLASS, while the application and OAuth code routes name another class and the
 * security-group taxonomy route a third. Each path also has an OPTIONS handler that lists the HTTP
 * methods it serves.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Path("wcc/api/v1.1/system")
public class WCCSystemRestService extends WCCRestUtils
{
    /**
     * Fully qualified class name handed to init as a plain string, so renaming or moving that
     * class is not caught at compile time.
     */
    private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCSystemRestImplementation";
    
    @GET
    @Path("/ping")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response ping(@Context final UriInfo uriInfo)
    {
        // init gets the implementation class name and the request URI info and returns the string
        // map that becomes the only argument.
        Map<String, String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        Object[] objectArray = new Object[] { initMap };
        // The type sent is the runtime class of the map init returned, not the Map interface, so
        // the two arrays stay in step position by position.
        Class<?>[] classArray = new Class<?>[] { initMap.getClass() };    
        return executeRESTImplementation("ping", objectArray, classArray);
    }    
    
    @OPTIONS
    @Path("/ping")
    public Response processPingOptions()
    {
        // Matches the single GET handler on /ping; a new verb on this path has to be added to this
        // list as well.
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);        
    }   

    @GET
    @Path("/docProfiles")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocProfiles(@Context UriInfo uriInfo)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getDocProfiles", objectArray, classArray);
    }

    @POST
    @Path("/docProfiles")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addDocProfile(@Context UriInfo uriInfo, FormDataMultiPart fdmp)
    {
        // Stores the absolute request path in the inherited field before init runs; per JAX-RS it
        // excludes the query string, so a POST to .../docProfiles?x=1 records .../docProfiles.
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        // This init overload also receives the multipart body, and every multipart handler in this
        // class uses it.
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("addDocProfile", objectArray, classArray);
    }
    
    @OPTIONS
    @Path("/docProfiles")
    public Response processDocProfilesOptions()
    {
        // POST and GET are both declared on /docProfiles, so both are advertised along with
        // OPTIONS.
        return processRESTOptions(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS);        
    }   
    
    @GET
    @Path("/docProfiles/{dpName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocProfile(@Context UriInfo uriInfo, @PathParam("dpName") String dpName)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        // put replaces any dpName entry init already placed in the map, so the implementation sees
        // the path segment's value.
        initMap.put("dpName", dpName);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getDocProfile", objectArray, classArray);
    }

    @PUT
    @Path("/docProfiles/{dpName}")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})
    public Response editDocProfile(@Context UriInfo uriInfo, @PathParam("dpName") String dpName, FormDataMultiPart fdmp)
    {
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
        // Added after init, so the path value overrides any same-named entry the multipart init
        // produced.
        initMap.put("dpName", dpName);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("editDocProfile", objectArray, classArray);
    }   

    @DELETE
    @Path("/docProfiles/{dpName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteDocProfile(@Context UriInfo uriInfo, @PathParam("dpName") String dpName)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        initMap.put("dpName", dpName);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("deleteDocProfile", objectArray, classArray);
    }

    @OPTIONS
    @Path("/docProfiles/{dpName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response docProfileOptions()
    {
        // Only the single-profile verbs; POST is declared on the collection path instead.
        return processRESTOptions(HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS);
    }
    
    /**
     * The template matches any one leading segment, so GET system/foo/items arrives with
     * dataSource foo. A request for docProfiles/items still goes to getDocProfile, because JAX-RS
     * prefers the template with more literal characters.
     */
    @GET
    @Path("/{dataSource}/items")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDataSourseResults(@Context UriInfo uriInfo, @PathParam("dataSource") String dataSource)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        initMap.put("dataSource", dataSource);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getDataSourseResults", objectArray, classArray);
    }
 
    @OPTIONS
    @Path("/{dataSource}/items")
    public Response processDataSourceOptions()
    {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);        
    }
    
    @GET
    @Path("/docConfigInfo")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocConfigInfo(@Context UriInfo uriInfo)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getDocConfigInfo", objectArray, classArray);
    }
    
    @OPTIONS
    @Path("/docConfigInfo")
    public Response processDocConfigInfoOptions()
    {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);        
    }   
    
    @GET
    @Path("/docMetaInfo")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocMetaInfo(@Context UriInfo uriInfo)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("getDocMetaInfo", objectArray, classArray);
    }
    
    @OPTIONS
    @Path("/docMetaInfo")
    public Response processDocMetaInfoOptions()
    {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);        
    }   
   
    @GET
    @Path("/doctypes")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocTypes()
    {
        // No UriInfo is given to init and both arrays are null, so this handler forwards no
        // request data to getDocTypes.
        init(F_IMPLEMENTATION_CLASS);        
        return executeRESTImplementation("getDocTypes", null, null);
    }
    
    @POST
    @Path("/doctypes")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})    
    public Response addDocType(@Context UriInfo uriInfo, FormDataMultiPart fdmp)
    {       
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
        Object[] objectArray = new Object[] {initMap}; 
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("addDocType", objectArray, classArray);        
    }

    @OPTIONS
    @Path("/doctypes")
    @Produces({MediaType.APPLICATION_JSON})
    public Response docTypesOptions()
    { 
        // POST and GET are declared on /doctypes, matching addDocType and getDocTypes.
        return processRESTOptions(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS);
    }
    
    @PUT
    @Path("/doctypes/{dDocType}")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})        
    public Response editDocType(@Context UriInfo uriInfo, @PathParam("dDocType") String dDocType, FormDataMultiPart fdmp)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
        // Put after init so the path value replaces any dDocType entry already in the map.
        initMap.put("dDocType", dDocType);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("editDocType", objectArray, classArray);
    }
    
    @DELETE
    @Path("/doctypes/{dDocType}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteDocType(@Context UriInfo uriInfo, @PathParam("dDocType") String dDocType)
    {
        Map<String,String> initMap = init(F_IMPLEMENTATION_CLASS, uriInfo);
        initMap.put("dDocType", dDocType);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("deleteDocType", objectArray, classArray);
    }
    
    @OPTIONS
    @Path("/doctypes/{dDocType}")
    @Produces({MediaType.APPLICATION_JSON})        
    public Response docTypeOptions()
    {
        // No GET handler is declared for a single doc type in this class, so only PUT and DELETE
        // are listed besides OPTIONS.
        return processRESTOptions(HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS);
    }  
    
    @GET
    @Path("/applications/{dAppName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getApplication (@Context  UriInfo uriInfo, @PathParam("dAppName") String dAppName) {
        // Application and OAuth code routes name their implementation class inline instead of
        // using F_IMPLEMENTATION_CLASS.
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCApplicationsRestImplementation", uriInfo);
        initMap.put("dAppName", dAppName);
        Object[] objectArray = new Object[] {initMap};                
        // Only the argument array is sent; the type array is null here and in the two OAuth
        // handlers.
        return executeRESTImplementation("getApplication", objectArray, null);
    }
    
    @GET
    @Path("/oauth/code")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCode (@Context UriInfo uriInfo, @QueryParam("code") String code, @QueryParam("state") String state) {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCApplicationsRestImplementation", uriInfo);
        // Both values come from the query string; a missing parameter reaches here as null and is
        // passed to put as null.
        initMap.put("code", code);
        initMap.put("state", state);
        Object[] objectArray = new Object[] {initMap};                
        return executeRESTImplementation("setCode", objectArray, null);
    }
    
    @GET
    @Path("/oauth/code/{state}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCode (@Context UriInfo uriInfo, @PathParam("state") String state) {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCApplicationsRestImplementation", uriInfo);
        // Here state comes from the path segment rather than the query string, so it is never
        // absent when this handler runs.
        initMap.put("state", state);
        Object[] objectArray = new Object[] {initMap};                
        return executeRESTImplementation("getCode", objectArray, null);
    }

    @GET
    @Path("/securityGroups/{dSecurityGroup}/taxonomies")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response listAssociatedTaxonomies(@Context final UriInfo uriInfo, @PathParam("dSecurityGroup") final String dSecurityGroup) {
        // The taxonomy implementation class serves this route even though it sits under the system
        // path.
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);                
        // The security group goes as a separate leading String argument, not as a map entry, and
        // String.class is listed first to match.
        Object[] objectArray = new Object[] {dSecurityGroup, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, initMap.getClass()};
        return executeRESTImplementation("listAssociatedTaxonomies", objectArray, classArray);        
    }

    @OPTIONS
    @Path("/securityGroups/{dSecurityGroup}/taxonomies")
    public Response optionsSecurityGroupTaxonomies() {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);
    }

    /**
     * Returns a fixed release string; the argument is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173778 $";
    }
}
