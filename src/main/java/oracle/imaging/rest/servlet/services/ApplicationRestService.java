/*
 * Serves application definitions over REST under /applications: listing by query, fetching one,
 * creating, modifying and deleting. Each handler builds fresh session data, passes it to a new
 * ApplicationServiceImpl and makes one service call. ImagingException and unexpected failures are
 * wrapped in ImagingServiceException, while the JAX-RS exceptions a handler expects are rethrown
 * so their HTTP status is kept. The per-thread SessionContext is removed in a finally block after
 * each service call and before the helpers' early throws. The private helpers at the end turn the
 * query and expand parameters from the injected UriInfo into name filters, an ability and a
 * section set.
 */
package oracle.imaging.rest.servlet.services;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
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

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

@Path("/applications")
public class ApplicationRestService {
    /**
     * Name of the query parameter that lists which application sections the GET handlers return,
     * e.g. expand=properties.
     */
    public static final String EXPAND_QUERY_STRING_ARGUMENT = "expand";

    /**
     * Injected by the JAX-RS runtime; the GET handlers read the query and expand parameters from
     * it.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Deletes the named application on behalf of the current user.
     *
     * @param applicationName   name of the application to delete
     * @param sc                SecurityContext, used for getting Principal as current user
     * @return  Response entity containing a success message
     * @throws ImagingServiceException      exception on unexpected exceptions
     * @throws NotFoundException            exception if the application is not found
     * @throws ForbiddenException           exception if the operation is not permitted
     */
    @DELETE
    @Path("/{applicationName}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response deleteApplication(@PathParam("applicationName") String applicationName, @Context SecurityContext sc) throws IOException,
            ImagingServiceException, NotAuthorizedException, BadRequestException, ForbiddenException, NotFoundException {

        // The principal's name goes to the service call below as the acting user.
        Principal userPrincipal = sc.getUserPrincipal();

        SessionData sessionData = ImagingRestUtils.buildSessionData();

        NameId appNameId = new NameId(applicationName);
        ApplicationServiceImpl asi = new ApplicationServiceImpl(sessionData);

        // Catch order matters: NotFoundException and ForbiddenException are runtime exceptions.
        // Without their own clauses, the generic Exception clause would wrap them and the 404 and
        // 403 statuses would be lost.
        try {
            asi.deleteRestApplication(appNameId, userPrincipal.getName());
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            // The wrapper takes the caught exception's message and its cause, not the exception
            // itself.
            throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
        }

        // This runs only when the service call returned normally, and the message is filled with
        // the operation name 'Delete'.
        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL", new Object[] {"Delete"});

        return Response.ok(successMessage).build();
    }

    /**
     * Retrieves a single application.
     *
     * @param applicationName   name of application
     * @param sc                SecurityContext of the request
     * @return  Response entity containing the application as a JSON string
     * @throws  ImagingServiceException on unexpected exceptions
     * @throws  IOException on serialization error
     * @throws  BadRequestException on an invalid expand parameter
     * @throws NotFoundException      exception if object not found in collection
     */
    @GET
    @Path("/{applicationName}")
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getApplication(@PathParam("applicationName") String applicationName, @Context SecurityContext sc) throws ImagingServiceException, IOException, BadRequestException, NotAuthorizedException, NotFoundException {

        sc.getUserPrincipal();

        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ApplicationServiceImpl asi = new ApplicationServiceImpl(sessionData);
        NameId appNameId = new NameId(applicationName);

        Application.SectionSet sectionSet = null;

        // An empty set means no expand value was given. For example, GET /applications/X returns
        // only PROPERTIES, while expand=all returns every section.
        Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);

        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }

        // Invoke the service layer for retrieving a particular application
        Application app = null;

        // Wrapping works as in deleteApplication; only NotFoundException passes through unchanged,
        // so a missing application yields 404.
        try {
            app = asi.getRestApplication(appNameId, sectionSet);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
        }

        // The result is serialized to a JSON string here with the shared ObjectMapper rather than
        // left to the JAX-RS writers. Jackson failures surface as IOException.
        return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(app)).build();

    }

    /**
     * Retrieves the applications matching the query parameter, with sections chosen by the 'expand' parameter.
     *
     * @param sc    SecurityContext of the request
     * @return  Response entity containing the matching applications
     * @throws ImagingServiceException      exception on unexpected exceptions
     * @throws BadRequestException          exception for query string validation
     */
    @GET
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response getApplications(@Context SecurityContext sc) throws ImagingServiceException, IOException, NotAuthorizedException, BadRequestException {

        sc.getUserPrincipal();

        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ApplicationServiceImpl asi = new ApplicationServiceImpl(sessionData);

        // buildNameIdAbility fills these from the query tree: every name eq X adds one NameId, and
        // the first ability eq Y lands in abilityBuf.
        List<NameId> appNameIds = new ArrayList<NameId>();
        StringBuffer abilityBuf = new StringBuffer();
        String ability = null;

        // If the expression is null, buildNameIdAbility adds nothing, so the name list stays empty
        // and the ability defaults to 'view'.
        QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);
        buildNameIdAbility(queryExp, appNameIds, abilityBuf);

        // Resolving the ability before the service call means an unknown value fails with 400
        // without the service being reached.
        Application.Ability appAbility = buildAbilityFromBuf(abilityBuf);

        Application.SectionSet sectionSet = null;

        Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);

        if (expandAttributes.size() == 0) {
            sectionSet = getDefaultSectionSet();
        } else {
            sectionSet = buildSectionSet(expandAttributes);
        }

        // Invoke the service layer for retrieving matching applications

        List<Application> apps = null;

        // BadRequestException from the service is rethrown as is, so its 400 status is kept.
        try {
            apps = asi.getRestApplications(appNameIds, sectionSet, appAbility);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } catch (BadRequestException bex) {
            throw bex;
        } catch (Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
        }

        // An empty result returns 200 with a localized text message rather than an empty list.
        if (apps.isEmpty()) {
            String emptyMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "NO_MATCHING_DEFINITIONS");
            return Response.ok(emptyMessage).build();
        }

        // The anonymous subclass keeps the List<Application> type argument at run time, which
        // JAX-RS needs to pick a writer for a generic list.
        GenericEntity<List<Application>> entity = new GenericEntity<List<Application>>(apps) {};

        return Response.ok(entity).build();
    }

    /**
     * Creates an application from the request body on behalf of the current user. The body is
     * parsed before any session data is built, so malformed input ends with 400 and the session
     * context cleared. Service ImagingException and unexpected errors become
     * ImagingServiceException, while ForbiddenException and ServerErrorException pass through with
     * their statuses.
     */
    @POST
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    public Response createApplication(String requestBody, @Context SecurityContext sc) throws ImagingServiceException, NotAuthorizedException, IOException, BadRequestException, ForbiddenException, ServerErrorException {

        Principal userPrincipal = sc.getUserPrincipal();

        Application parsedApp = null;

        try {
            parsedApp = ImagingRestUtils.parseApplication(requestBody);
        } catch (Exception ex) {
            // The parser's own message is appended to the localized prefix, so the client sees
            // what was wrong in the body.
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") + ex.getLocalizedMessage();
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
            throw new BadRequestException(exMessage); // Throw 400 Bad Request
        }

        // Create and populate Session Data with appropriate fields
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ApplicationServiceImpl asi = new ApplicationServiceImpl(sessionData);

        NameId appNameId = null;

        try {
            appNameId = asi.createRestApplication(parsedApp, false, userPrincipal.getName());
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (ServerErrorException seex) {
            throw seex;
        } catch (Exception genEx) {
            String exMessage = genEx.getLocalizedMessage();
            Throwable cause=genEx.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
        }

        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL", new Object[] {"Create"});

        return Response.ok(successMessage).build();
    }

    /**
     * Modifies an existing application from the parsed request body. Unlike the other handlers, it
     * takes no SecurityContext and passes no user name to the service. A missing application gives
     * 404 and ServerErrorException passes through; other failures become ImagingServiceException.
     */
    @PUT
    @Consumes({"application/json", "application/xml"})
    @Produces({"application/json", "application/xml"})
    // this modifies all sections of an application
    public Response modifyApplication(String requestBody) throws ImagingServiceException, IOException, NotAuthorizedException, BadRequestException, NotFoundException, ServerErrorException {

        Application modifiedApp = null;

        try {
            modifiedApp = ImagingRestUtils.parseApplication(requestBody);
        } catch (Exception ex) {
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") + ex.getLocalizedMessage();

            throw new BadRequestException(exMessage); // Throw 400 Bad Request
        }

        // Default session data
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ApplicationServiceImpl asi = new ApplicationServiceImpl(sessionData);

        Application.SectionSet sectionSet = null;
        sectionSet = Application.SectionSet.all();


        // Invoke the service layer for a matching application modification

        try {
            asi.modifyRestApplication(modifiedApp, sectionSet);
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } catch (NotFoundException nex) {
            throw nex;
        } catch (ServerErrorException seex) {
            throw seex;
        } catch (Exception ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause=ex.getCause();

            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
        }

        String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL", new Object[] {"Modify"});

        return Response.ok(successMessage).build();
    }


    /**
     * This utility method is intended to pass through the query expression tree
     * and collect the application NameIds and the first requested ability from
     * the query expression, recursing into logical expressions.
     */
    private void buildNameIdAbility(QueryExpression queryExp, List<NameId> appNameIds, StringBuffer abilityBuf) throws BadRequestException {

        if (queryExp != null) {
            if (queryExp instanceof ConditionalExpression) {
                ConditionalExpression condEx = (ConditionalExpression)queryExp;

                // Only the 'eq' operator is supported
                ConditionalOperator op = condEx.getOperator();
                // A non-eq operator anywhere in the tree rejects the whole query with 400, even on
                // an attribute that would otherwise be ignored.
                if (!op.name().equalsIgnoreCase("eq")) {
                    String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR", new Object[] {op.name()});
                    // clear the per-thread session context
                    SessionContext.getThreadLocal().remove();
                    throw new BadRequestException(exMessage);
                }

                // Attribute names match case-insensitively, and attributes other than name and
                // ability are skipped without error. String.valueOf turns the value into text, so
                // a literal 5 becomes name '5' and a null value becomes 'null'.
                if (condEx.getAttribute()!=null && condEx.getAttribute().equalsIgnoreCase("name")) {
                    appNameIds.add(new NameId(String.valueOf(condEx.getValue())));
                }

                if (condEx.getAttribute()!=null && condEx.getAttribute().equalsIgnoreCase("ability")) {
                    // Only the first ability counts: with ability eq search followed by ability eq
                    // view, abilityBuf keeps 'search'. Returning early is harmless because the
                    // name check for this node has already run.
                    if (abilityBuf.length()!=0){
                        return;
                    }
                    abilityBuf.append(String.valueOf(condEx.getValue()));
                }

                return;
            } else  if (queryExp instanceof LogicalExpression) {
                LogicalExpression logEx = (LogicalExpression)queryExp;
                buildNameIdAbility(logEx.getLeftHand(), appNameIds, abilityBuf);
                buildNameIdAbility(logEx.getRightHand(), appNameIds, abilityBuf);
            }
        }
    }

    /**
     * Section set used when no expand value is given: PROPERTIES only.
     */
    private Application.SectionSet getDefaultSectionSet() {

        Application.SectionSet sectionSet = null;
        List<Application.SectionFlag> sectionFlags = new ArrayList<Application.SectionFlag>();

        sectionFlags.add(Application.SectionFlag.PROPERTIES);

        sectionSet = Application.SectionSet.of(sectionFlags.toArray(new Application.SectionFlag[sectionFlags.size()]));

        return sectionSet;
    }

    /**
     * Maps expand values to section flags by upper-casing them, e.g. {properties} gives
     * PROPERTIES. 'all' anywhere in the set overrides the rest, so {properties, all} gives every
     * section. The first value that names no flag ends the request with 400 and the session
     * context cleared.
     */
    private Application.SectionSet buildSectionSet(Set<String> expandAttributes) throws BadRequestException {

        Application.SectionSet sectionSet = null;

        // 'all' selects every section
        boolean containsAll = expandAttributes.contains("all");

        // The contains check is case-sensitive, so 'ALL' skips this branch and is looked up as a
        // flag name instead.
        if (containsAll) {
            sectionSet = Application.SectionSet.all();
        } else {
            List<Application.SectionFlag> sectionFlags = new ArrayList<Application.SectionFlag>();

            for (String expandAttribute : expandAttributes) {
                try {
                    sectionFlags.add(Application.SectionFlag.valueOf(expandAttribute.toUpperCase()));
                } catch (IllegalArgumentException iex) {
                    String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_EXPAND_PARAMETER", new Object[] {expandAttribute.toUpperCase() });
                    // clear the per-thread session context
                    SessionContext.getThreadLocal().remove();
                    // The lookup exception's cause is attached, not the exception itself.
                    throw new BadRequestException(exMessage, iex.getCause());
                }
            }

            sectionSet = Application.SectionSet.of(sectionFlags.toArray(new Application.SectionFlag[sectionFlags.size()]));
        }

        return sectionSet;
    }

    /**
     * Turns the collected ability text into an Ability by upper-casing it and looking up the
     * constant, so an empty buffer becomes valueOf("VIEW"). A value with no matching constant
     * gives 400 naming the upper-cased value and the 'ability' attribute, with the session context
     * cleared first.
     */
    private Application.Ability buildAbilityFromBuf(StringBuffer abilityBuf) throws BadRequestException {

        String ability = null;

        if (abilityBuf.length() == 0) {
            ability = "view";
        } else {
            ability = abilityBuf.toString();
        }

        Application.Ability appAbility = null;

        try {
            appAbility = Application.Ability.valueOf(ability.toUpperCase());
        } catch (IllegalArgumentException iex) {
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", new Object[] {ability.toUpperCase(), "ability" } );
            // clear the per-thread session context
            SessionContext.getThreadLocal().remove();
            throw new BadRequestException(exMessage, iex.getCause());
        }

        return appAbility;
    }
}
