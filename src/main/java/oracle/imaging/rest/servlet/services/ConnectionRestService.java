/*
 * Serves the connection-definition REST resource, with create, read, list, modify and delete over
 * HTTP. Each handler logs in through ImagingRestUtils.buildSessionData, which also stores the
 * SessionData in SessionContext's thread-local, then builds a ConnectionServiceImpl on that
 * session and makes one REST-specific service call. The handler clears the thread-local in a
 * finally block. ImagingException and unexpected exceptions are wrapped in
 * ImagingServiceException, while chosen JAX-RS exceptions are rethrown unchanged so their HTTP
 * status is kept. Read handlers pick the sections to return from the expand parameter, and the
 * list handler also walks the parsed q expression to collect connection names and an ability
 * filter.
 */
package oracle.imaging.rest.servlet.services;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

@Path("/connections")
public class ConnectionRestService {
    public static final String EXPAND_QUERY_STRING_ARGUMENT = "expand";


    /**
     * Injected by JAX-RS for each request; getConnection and getConnections read the expand and q
     * query parameters from it.
     */
    @Context
    private UriInfo uriInfo;
    
    /**
     * Deletes the connection definition with the specified name
     * @param connectionName
     * @param sc
     * @return HTTP Status 200 if successful
     */
    @DELETE
    @Path("/{connectionName}")
	@Consumes({ "application/json", "application/xml" })
	@Produces({ "application/json", "application/xml" })
    public Response deleteConnection(@PathParam("connectionName") String connectionName,
                                     @Context SecurityContext sc)
            throws BadRequestException, NotAuthorizedException, ForbiddenException, ImagingServiceException, IOException, NotFoundException {
        // The caller's principal name is handed to the service as the acting user.
        Principal userPrincipal = sc.getUserPrincipal();
        // Besides logging in, this sets the thread-local session, which the finally block below
        // must remove.
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ConnectionServiceImpl csi = new ConnectionServiceImpl(sessionData);
        // The path segment is wrapped by name only; the service resolves it.
        NameId connNameId = new NameId(connectionName);
        
        try {
        	csi.deleteRestConnection(connNameId, userPrincipal.getName());
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (Exception ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } finally{
        	// Runs on success and on every failure, so a pooled request thread never carries this
        	// user's session into the next request.
        	SessionContext.getThreadLocal().remove();
        }
        
        // Build the Response and return it
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                "OPERATION_SUCCESSFULL", new Object[] { "Delete" });
        return Response.ok(successMessage).build();
        
    }

        
    /**
     * Retrieves a connection based on its name.
     * @param connectionName
     * @param sc
     * @return HTTP Status 200 and a JSON object of the connection upon success
     */
    @GET
    @Path("/{connectionName}")
	@Consumes({ "application/json", "application/xml" })
	@Produces({ "application/json", "application/xml" })
    public Response getConnection(@PathParam("connectionName") String connectionName,
                                  @Context SecurityContext sc)
                                  throws NotFoundException, ImagingServiceException, IOException, BadRequestException {
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ConnectionServiceImpl csi = new ConnectionServiceImpl(sessionData);
        NameId connNameId = new NameId(connectionName);
        
        // No expand parameter gives NAME and DESCRIPTION only; for example, expand=all returns
        // every section, and expand=name returns NAME alone.
        Connection.SectionSet sectionSet = null;
        Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
        	sectionSet = getDefaultSectionSet();
        } else {
        	sectionSet = buildSectionSet(expandAttributes);
        }
        
        Connection conn = null;
        try {	
            conn =  csi.getRestConnection(connNameId, sectionSet);
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (Exception ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } finally {
        	SessionContext.getThreadLocal().remove();
        }
        
        // Build the Response and return it
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(conn)).build();
    }

    
    /**
     * Gets a collection of connections matching the specified attribute value.
     * @param sc
     * @return HTTP Status 200 and a JSON object of the collection upon success
     */
    @GET
	@Consumes({ "application/json", "application/xml" })
	@Produces({ "application/json", "application/xml" })
    public Response getConnections(@Context SecurityContext sc)
            throws ImagingServiceException, NotAuthorizedException,
                   IOException, BadRequestException {
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ConnectionServiceImpl csi = new ConnectionServiceImpl(sessionData);
        // connNameIds and abilityBuf are output parameters that buildNameIdAbility fills while
        // walking the query tree.
        List<NameId> connNameIds = new ArrayList<NameId>();
        StringBuffer abilityBuf = new StringBuffer();
        String ability = null;
        // Returns null when there is no q parameter; several q values come back joined by AND.
        QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        
        /* iterate through the query expression and populate data in the data structures passed to it */
        buildNameIdAbility(queryExp, connNameIds, abilityBuf);
        
        /* build Connection.Ability from the buffer. if buffer is empty, use 'view' as the default*/
        Connection.Ability conAbility = buildAbilityFromBuf(abilityBuf);

        Connection.SectionSet sectionSet = null;
        Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
        if (expandAttributes.size() == 0) {
        	sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }
        
        List<Connection> conns = null;
        try {
            // The service gets the collected names, the requested sections and the ability, which
            // defaults to VIEW when the query names none.
            conns = csi.getRestConnections(connNameIds, sectionSet, conAbility);
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } catch (BadRequestException bex) {
            throw bex;
        } catch (Exception ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } finally {
        	SessionContext.getThreadLocal().remove();
        }
        
        // No match still answers 200, with a localized message as the body instead of an empty
        // list.
        if (conns.isEmpty()) {
        	// Build the Response and return it
            String emptyMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), 
            		"NO_MATCHING_DEFINITIONS");

            return Response.ok(emptyMessage).build();
        }
    
        // Build a GenericEntity object so that jax-rs can handle marshaling
        GenericEntity<List<Connection>> entity = new GenericEntity<List<Connection>> (conns){};

        // Build the Response and return it
        return Response.ok(entity).build();
    } 


    
    
    /**
     * Creates a new connection definition
     * @return HTTP Status 200 upon success
     */
    @POST
	@Consumes({ "application/json", "application/xml" })
	@Produces({ "application/json", "application/xml" })
    public Response createConnection (String requestBody, @Context SecurityContext sc)
          throws ImagingServiceException, NotAuthorizedException,
                 IOException, BadRequestException, ForbiddenException,
                 ServerErrorException {
        Principal userPrincipal = sc.getUserPrincipal();

        Connection parsedConn = null;
        // Parse the request body into a connection domain object
        try {	
        	// The body is parsed before any session exists; a malformed body fails with 400, using
        	// the localized JSON_PARSING_ERROR text followed by the parser's message.
        	parsedConn = ImagingRestUtils.parseConnection(requestBody);
        } catch (Exception ex) {
        	String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), 
        			"JSON_PARSING_ERROR") + ex.getLocalizedMessage();
        	SessionContext.getThreadLocal().remove();
        	throw new BadRequestException (exMessage);
        }
        
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ConnectionServiceImpl csi = new ConnectionServiceImpl(sessionData);
        
        
        NameId connNameId = null;
        try {	
            connNameId = csi.createRestConnection(parsedConn, false, userPrincipal.getName());
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (ServerErrorException seex) {
            throw seex;            
        } catch (Exception genEx) {
        	String exMessage = genEx.getLocalizedMessage();
        	Throwable cause = genEx.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } finally{
        	SessionContext.getThreadLocal().remove();
        }

        // Build the Response and return it
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                "OPERATION_SUCCESSFULL", new Object[] { "Create" });
        return Response.ok(successMessage).build();
    }


    /**
     * Updates a connection definition with all sections of the request body.
     * @param requestBody
     * @return HTTP Status 200 upon success
     */
    @PUT
	@Consumes({ "application/json", "application/xml" })
	@Produces({ "application/json", "application/xml" })
    public Response modifyConnection(String requestBody)
            throws ImagingServiceException, IOException, NotFoundException,
                   BadRequestException, NotAuthorizedException,
                   ServerErrorException {
        Connection modifiedConn = null;
        // Parse the request body into a connection domain object
        try {	
        	// A parse failure here becomes a 400 before any login is attempted.
        	modifiedConn = ImagingRestUtils.parseConnection(requestBody);
        } catch (Exception ex) {
        	String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), 
        			"JSON_PARSING_ERROR") + ex.getLocalizedMessage();
        	throw new BadRequestException (exMessage);
        } 


        SessionData sessionData = ImagingRestUtils.buildSessionData();
        
        ConnectionServiceImpl csi = new ConnectionServiceImpl(sessionData);

        Connection.SectionSet sectionSet = null;
        // Every section is passed, unlike the NAME and DESCRIPTION default used by the read
        // handlers.
        sectionSet = Connection.SectionSet.all();

        try {
        	csi.modifyRestConnection(modifiedConn, sectionSet);
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (ServerErrorException seex) {
            throw seex;            
        } catch (Exception ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new ImagingServiceException(exMessage, cause);
        } finally {
        	SessionContext.getThreadLocal().remove();
        }

        // Build the Response and return it
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                "OPERATION_SUCCESSFULL", new Object[] { "Modify" });
        return Response.ok(successMessage).build();
    }

    /**
     * Recursively iterates through the query expression and populates the nameId list 
     * and ability buffer
     * @param queryExp
     * @param connNameIds
     * @param abilityBuf
     * @throws BadRequestException
     */
    private void buildNameIdAbility(QueryExpression queryExp, List<NameId> connNameIds, 
    		StringBuffer abilityBuf) throws BadRequestException {
    	// A null tree, meaning no q parameter, adds nothing, so the list stays empty and the
    	// ability buffer stays empty.
    	if (null != queryExp) {
    		if (queryExp instanceof ConditionalExpression) {
    			ConditionalExpression condEx = (ConditionalExpression) queryExp;
    			
    			ConditionalOperator op = condEx.getOperator();
    			// Only eq is accepted, and this holds at any depth of a nested expression; any
    			// other operator aborts the whole request with 400.
    			if (!op.name().equalsIgnoreCase("eq")) {
    				String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), 
    						"INVALID_QUERY_OPERATOR", new Object[]{op.name()});
    				SessionContext.getThreadLocal().remove();
    				throw new BadRequestException (exMessage);
    			}
    			
    			// Each name condition adds one NameId taken from the value's string form, so
    			// repeated name conditions collect several names.
    			if (condEx.getAttribute() != null 
    					&& condEx.getAttribute().equalsIgnoreCase("name")) {
    				connNameIds.add(new NameId(String.valueOf(condEx.getValue())));
    					return;
    			}
    			
    			// Attributes other than name and ability pass the eq check and are then ignored
    			// without error.
    			if (condEx.getAttribute() != null &&
    					condEx.getAttribute().equalsIgnoreCase("ability")) {
    				// Only the first ability condition is used
    				if (abilityBuf.length() != 0) {
    					return;
    				}
    				abilityBuf.append(String.valueOf(condEx.getValue()));
    			}	
    		} else if (queryExp instanceof LogicalExpression) {
    			LogicalExpression logEx = (LogicalExpression) queryExp;
    			buildNameIdAbility(logEx.getLeftHand(), connNameIds, abilityBuf);
    			buildNameIdAbility(logEx.getRightHand(), connNameIds, abilityBuf);
    		}
    	}
    }

    
    /**
     * Retrieve the default sections for all REST-specific Connection Services. If no sections
     * have been specified in the HTTP request this is the default set of section that will be returned
     * @return SectionSet
     */
    private Connection.SectionSet getDefaultSectionSet() {
    	Connection.SectionSet sectionSet = null;
    	
    	// These two flags are the sections returned when the request has no expand parameter.
    	List<Connection.SectionFlag> sectionFlags = new ArrayList<Connection.SectionFlag>();
    	
    	sectionFlags.add(Connection.SectionFlag.NAME);
    	sectionFlags.add(Connection.SectionFlag.DESCRIPTION);
    	sectionSet = Connection.SectionSet.of(sectionFlags.toArray(new Connection.SectionFlag[sectionFlags.size()]));
    	
    	return sectionSet;
    }
    	
    
    /**
     * Based on the set of expand values in the HTTP request, create a Connection SectionSet object
     * @param expandAttributes
     * @return SectionSet
     * @throws BadRequestException
     */
    private Connection.SectionSet buildSectionSet (Set<String> expandAttributes)
        throws BadRequestException {
    	Connection.SectionSet sectionSet = null;
    	// The match on "all" is exact and case-sensitive; any other token goes through the enum
    	// lookup below.
    	boolean containsAll = expandAttributes.contains("all");
    	if (containsAll) {
    		sectionSet = Connection.SectionSet.all();
    	} else {
    		List<Connection.SectionFlag> sectionFlags = new ArrayList<Connection.SectionFlag>();
    		Iterator<String> itr = expandAttributes.iterator();
    		while (itr.hasNext()) {
    			String expandAttribute = itr.next();
    			try {
       				// Tokens are upper-cased to match the constant name, so "description" becomes
       				// DESCRIPTION. An empty token, as in expand=name,,description, makes valueOf
       				// throw and leads to a 400.
       				sectionFlags.add(Connection.SectionFlag.valueOf(expandAttribute.toUpperCase()));
    			} catch (IllegalArgumentException iex) {
    				String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
    						"INVALID_EXPAND_PARAMETER", new Object[]{expandAttribute.toUpperCase()});
    				// The thread-local session is cleared before the 400 is thrown, because this
    				// exception leaves before the caller's try/finally is reached.
    				SessionContext.getThreadLocal().remove();
    				throw new BadRequestException (exMessage, iex.getCause());
    			}
    		}
    		sectionSet = Connection.SectionSet.of(sectionFlags.toArray(new Connection.SectionFlag[sectionFlags.size()]));
    	}
    	
    	return sectionSet;
    }
    
    /**
     * Create a Connection.Ability object from the contents of the input buffer. If the contents
     * of the buffer is not available, set the ability to view as the default
     * @param abilityBuf
     * @return Connection.Ability
     * @throws BadRequestException
     */
    private Connection.Ability buildAbilityFromBuf (StringBuffer abilityBuf)
    		throws BadRequestException {
    	String ability = null;
    	// An empty buffer means no ability condition was given, so "view" is used and resolves to
    	// VIEW.
    	if (abilityBuf.length() == 0) {
    		ability = "view";
    	} else {
    		ability = abilityBuf.toString();
    	}
    	
		Connection.Ability conAbility = null;
		try {
    		// Matching ignores case because the value is upper-cased first; an unknown value gives
    		// a 400 naming the upper-cased value and the attribute "ability".
    		conAbility = Connection.Ability.valueOf(ability.toUpperCase());
		} catch (IllegalArgumentException iex) {
			String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), 
					"INVALID_QUERY_ATTRIBUTE", new Object[]{ability.toUpperCase(), "ability"} );
			SessionContext.getThreadLocal().remove();
			throw new BadRequestException (exMessage, iex.getCause());
		}
    	return conAbility;
    }
}
