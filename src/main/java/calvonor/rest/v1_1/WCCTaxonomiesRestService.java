/*
 * Exposes JAX-RS endpoints under wcc/api/v1.1/taxonomies for taxonomies, their categories and
 * their security-group mappings, all forwarded to one implementation class named inline in each
 * handler. JSON bodies are bound as raw strings and path GUIDs as strings, passed as leading
 * positional arguments with the init map last. The Class array repeats that order so each type
 * lines up with its argument. Handlers that accept a body record the absolute request path in
 * m_incomingURL after init, and the two DELETE handlers use the single-argument init and send only
 * GUIDs. Every path has an OPTIONS handler listing its verbs.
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

@Path("wcc/api/v1.1/taxonomies")
public class WCCTaxonomiesRestService extends WCCRestUtils
{
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTaxonomy(@Context final UriInfo uriInfo, final String createBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        // Records the absolute path without the query string after init has run, for example
        // .../taxonomies for a create request.
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        Object[] objectArray = new Object[] {createBeanJson, initMap};
        // String.class then the map's runtime class, in the same order as objectArray; reordering
        // one array means reordering the other.
        Class<?>[] classArray = new Class<?>[] {String.class, initMap.getClass()};       
        
        return executeRESTImplementation("createTaxonomy", objectArray, classArray);
    }

    @GET
    @Path("/{dTaxonomyGUID}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response taxonomyInfo(@Context final UriInfo uriInfo, @PathParam("dTaxonomyGUID") final String dTaxonomyGUID)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);        
        // The GUID goes as its own argument ahead of the map rather than being put into it.
        Object[] objectArray = new Object[] {dTaxonomyGUID, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, initMap.getClass()};   
        
        return executeRESTImplementation("taxonomyInfo", objectArray, classArray);
    }

    @PUT
    @Path("/{dTaxonomyGUID}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateTaxonomy(@Context final UriInfo uriInfo, @PathParam("dTaxonomyGUID") final String dTaxonomyGUID, final String updateBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        // Order is GUID, body, map, and classArray lists String, String and the map class in that
        // order.
        Object[] objectArray = new Object[] {dTaxonomyGUID, updateBeanJson, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, String.class, initMap.getClass()};       
        
        return executeRESTImplementation("updateTaxonomy", objectArray, classArray);
    }

    @DELETE
    @Path("/{dTaxonomyGUID}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteTaxonomy(@Context final UriInfo uriInfo, @PathParam("dTaxonomyGUID") final String dTaxonomyGUID)
    {
        // The single-argument init returns no map here, and only the GUID is sent as an argument.
        init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation");        
        Object[] objectArray = new Object[] {dTaxonomyGUID};
        Class<?>[] classArray = new Class<?>[] {String.class};
        
        return executeRESTImplementation("deleteTaxonomy", objectArray, classArray);
    }

    /**
     * No method-level path, so this answers GET on wcc/api/v1.1/taxonomies itself.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listTaxonomies(@Context final UriInfo uriInfo)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        Object[] objectArray = new Object[] {initMap};
        Class<?>[] classArray = new Class<?>[] {initMap.getClass()};
        
        return executeRESTImplementation("listTaxonomies", objectArray, classArray);
    }

    /**
     * OPTIONS on the class root, where createTaxonomy (POST) and listTaxonomies (GET) are
     * declared.
     */
    @OPTIONS
    public Response optionsTaxonomies() {
        return processRESTOptions(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}")
    public Response optionsTaxonomy() {
        // Matches the GET, PUT and DELETE handlers declared on /{dTaxonomyGUID}.
        return processRESTOptions(HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS);
    }

    /** taxonomy.Category */
    @POST
    @Path("/{dTaxonomyGUID}/categories")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createCategory(@Context final UriInfo uriInfo, @PathParam("dTaxonomyGUID") final String dTaxonomyGUID, final String createBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        Object[] objectArray = new Object[] {dTaxonomyGUID, createBeanJson, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, String.class, initMap.getClass()};       
        
        return executeRESTImplementation("createCategory", objectArray, classArray);
    }

    @GET
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response categoryInfo(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID,
        @PathParam("dCategoryGUID") final String dCategoryGUID,
        @QueryParam("fields") final String fields)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);     
        // fields comes from the query string and is null when absent; it travels as the third
        // String argument, just before the map.
        Object[] objectArray = new Object[] {dTaxonomyGUID, dCategoryGUID, fields, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, String.class, String.class, initMap.getClass()};
        
        return executeRESTImplementation("categoryInfo", objectArray, classArray);
    }

    @PUT
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateCategory(
        @Context final UriInfo uriInfo,
    		@PathParam("dTaxonomyGUID") final String dTaxonomyGUID,
        @PathParam("dCategoryGUID") final String dCategoryGUID,
        final String updateBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        // Four arguments in order: taxonomy GUID, category GUID, body, map, with classArray
        // mirroring them.
        Object[] objectArray = new Object[] {dTaxonomyGUID, dCategoryGUID, updateBeanJson, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, String.class, String.class, initMap.getClass()};       
        
        return executeRESTImplementation("updateCategory", objectArray, classArray);
    }

    @DELETE
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteCategory(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID,
        @PathParam("dCategoryGUID") final String dCategoryGUID)
    {
        // Like deleteTaxonomy, this uses the single-argument init and sends just the two GUIDs.
        init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation");
        Object[] objects = new Object[] { dTaxonomyGUID, dCategoryGUID };
        Class<?>[] classes = new Class<?>[] { String.class, String.class };
        return executeRESTImplementation("deleteCategory", objects, classes);
    }

    @GET
    @Path("/{dTaxonomyGUID}/categories")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listCategories(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        // The taxonomy GUID scopes the listing and goes ahead of the map.
        Object[] objects = new Object[] { dTaxonomyGUID, initMap };
        Class<?>[] classes = new Class<?>[] { String.class, initMap.getClass() };
        return executeRESTImplementation("listCategories", objects, classes);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/categories")
    public Response optionsCategories() {
      // Matches createCategory (POST) and listCategories (GET) on the categories collection.
      return processRESTOptions(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}")
    public Response optionsCategory() {
      return processRESTOptions(HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS);
    }

    /** taxonomy.SecurityGroupMapping */
    @GET
    @Path("/{dTaxonomyGUID}/securityGroups")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listMappedSecurityGroups(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID)
    {
        // Lists mappings for one taxonomy, with the GUID passed ahead of the map.
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        Object[] objects = new Object[] { dTaxonomyGUID, initMap };
        Class<?>[] classes = new Class<?>[] { String.class, initMap.getClass() };
        return executeRESTImplementation("listMappedSecurityGroups", objects, classes);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/securityGroups")
    public Response optionsSecurityGroups() {
        return processRESTOptions(HttpMethod.GET, HttpMethod.OPTIONS);
    }

    /**
     * Adding and removing mappings are separate POST paths ending in the literal segments .add and
     * .remove, rather than PUT or DELETE on the collection.
     */
    @POST
    @Path("/{dTaxonomyGUID}/securityGroups/.add")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addTaxonomySecurityGroupMapping(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID,
        final String mappingBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        Object[] objects = new Object[] { dTaxonomyGUID, mappingBeanJson, initMap };
        Class<?>[] classes = new Class<?>[] { String.class, String.class, initMap.getClass() };
        // The forwarded method name is addTaxonomyMapping, not this handler's own name, so that
        // string is the one to match in the implementation.
        return executeRESTImplementation("addTaxonomyMapping", objects, classes);
    }

    @POST
    @Path("/{dTaxonomyGUID}/securityGroups/.remove")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeTaxonomySecurityGroupMapping(
        @Context final UriInfo uriInfo,
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID,
        final String mappingBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        Object[] objects = new Object[] { dTaxonomyGUID, mappingBeanJson, initMap };
        Class<?>[] classes = new Class<?>[] { String.class, String.class, initMap.getClass() };
        // Forwards to removeTaxonomyMapping; the arguments are the same as for the add path, GUID,
        // body and map.
        return executeRESTImplementation("removeTaxonomyMapping", objects, classes);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/securityGroups/.add")
    public Response optionsAddTaxonomySecurityGroupMapping() {
        // Only POST is declared on .add, so GET is not advertised here.
        return processRESTOptions(HttpMethod.POST, HttpMethod.OPTIONS);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/securityGroups/.remove")
    public Response optionsRemoveTaxonomySecurityGroupMapping() {
        return processRESTOptions(HttpMethod.POST, HttpMethod.OPTIONS);
    }

    /** taxonomy.Category */
    @POST
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}/.copy")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyCategory(
        @Context final UriInfo uriInfo, 
        @PathParam("dTaxonomyGUID") final String dTaxonomyGUID, 
        @PathParam("dCategoryGUID") final String dCategoryGUID, 
        final String copyBeanJson)
    {
        Map<String,String> initMap = init("zendatra.rest.v1_1.WCCTaxonomiesRestImplementation", uriInfo);
        m_incomingURL = uriInfo.getAbsolutePath().toString();
        // Taxonomy GUID, category GUID, copy body and map, in the order classArray lists their
        // types.
        Object[] objectArray = new Object[] {dTaxonomyGUID, dCategoryGUID, copyBeanJson, initMap};
        Class<?>[] classArray = new Class<?>[] {String.class, String.class, String.class, initMap.getClass()};       
        
        return executeRESTImplementation("copyCategory", objectArray, classArray);
    }

    @OPTIONS
    @Path("/{dTaxonomyGUID}/categories/{dCategoryGUID}/.copy")
    public Response optionsCopyCategory() {
        return processRESTOptions(HttpMethod.POST, HttpMethod.OPTIONS);
    }

    /**
     * Returns a fixed release string; the argument is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174038 $";
    }
}
