/*
 * A JAX-RS resource under /inputs that lists, reads, creates, modifies and deletes imaging inputs,
 * changes their states, and reads or stores sample data sources. Every handler follows the same
 * path: it builds SessionData, wraps it in a fresh InputServiceImpl, makes one service call, turns
 * failures into ImagingServiceException or passes selected JAX-RS exceptions through, clears the
 * thread-local SessionContext in a finally block, and then answers with data or a localized
 * success message. Query strings arrive as a QueryExpression tree, and recursive helpers walk it
 * to collect "eq" conditions into caller-owned buffers. The expand parameter is turned into an
 * Input.SectionSet, which decides which sections of an input are loaded.
 */
package oracle.imaging.rest.servlet.services;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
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

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.Input.StateUpdate;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.NameId;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

@Path("/inputs")
public class InputRestService
{
  public static final String EXPAND_QUERY_STRING_ARGUMENT = "expand";
  /**
   * Injected request URI info. getInput, getInputs and the sample-data handlers read it to obtain
   * the expand attributes and the parsed query expression, so these handlers only work when the
   * runtime has injected it.
   */
  @Context private UriInfo uriInfo;

  public InputRestService()
  {
    super();
  }

  /**
   * Deletes the named input on behalf of the authenticated caller, whose principal name is passed
   * to the service. On success the response is a localized text message, not the deleted input.
   */
  @DELETE
  @Path("/{inputName}")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response deleteInput(@PathParam("inputName")
                              String inputName,
                              @Context SecurityContext sc) throws IOException, ImagingServiceException,
                                                                  NotAuthorizedException, ForbiddenException, BadRequestException, NotFoundException
  {
    // The principal is read before session setup so that its name can be handed to
    // deleteRestInput.
    java.security.Principal userPrincipal = sc.getUserPrincipal();

    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    NameId inputNameId = new NameId(inputName);
    InputServiceImpl isi = new InputServiceImpl(sessionData);

    try
    {
      isi.deleteRestInput(inputNameId, userPrincipal.getName());
    }
    catch (ImagingException ex)
    {
      // ImagingException becomes ImagingServiceException built from the localized message and from
      // the caught exception's cause, not from the exception itself, so the wrapper's cause is one
      // level further down.
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (NotFoundException nex)
    {
      // NotFoundException and ForbiddenException are rethrown unchanged so that their HTTP status
      // reaches the client; without these clauses the catch-all below would wrap them into
      // ImagingServiceException.
      throw nex;
    }
    catch (ForbiddenException fex)
    {
      throw fex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      // Runs on every exit path, success or throw, so that SessionContext state set up for this
      // request is removed from the worker thread before the thread serves another request.
      SessionContext.getThreadLocal().remove();
    }

    // The "Delete" argument fills the operation name in the OPERATION_SUCCESSFULL message
    // template.
    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Delete" });
    return Response.ok(successMessage).build();
  }

  /**
   * Returns one input by name, loading only the sections chosen by the expand parameter.
   */
  @GET
  @Path("/{inputName}")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response getInput(@PathParam("inputName")
                           String inputName,
                           @Context SecurityContext sc) throws ImagingServiceException, IOException,
                                                               NotAuthorizedException, BadRequestException, NotFoundException
  {
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    NameId inputNameId = new NameId(inputName);
    Input.SectionSet sectionSet = null;

    Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);

    // With no expand attributes only PROPERTIES is loaded (see getDefaultSectionSet); otherwise
    // buildSectionSet maps each attribute and answers 400 for one it does not know.
    if (expandAttributes.size() == 0)
    {
      sectionSet = getDefaultSectionSet();
    }
    else
    {
      sectionSet = buildSectionSet(expandAttributes);
    }

    Input input = null;

    try
    {
      input = isi.getRestInput(inputNameId, sectionSet);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (NotFoundException nex)
    {
      throw nex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    // Serialized to a string by the shared object mapper from ImagingRestUtils, unlike getInputs,
    // which hands an entity to the runtime's body writer.
    return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(input)).build();
  }

  /**
   * Lists inputs filtered by a query of "eq" conditions: every "name" condition adds one input
   * name, and the first "ability" condition chooses the ability. For example, name eq A and name
   * eq B and ability eq edit gives the names [A, B] and the ability EDIT. The special ability
   * "online" takes a separate path that ignores the names and the expand sections.
   */
  @GET
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response getInputs(@Context SecurityContext sc) throws ImagingServiceException, IOException,
                                                               NotAuthorizedException, BadRequestException
  {
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    List<NameId> inputNameIds = new ArrayList<NameId>();
    // Filled by buildNameIdAbility; it stays empty when the query has no ability condition.
    StringBuffer abilityBuf = new StringBuffer();
    String ability = null;

    QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);

    buildNameIdAbility(queryExp, inputNameIds, abilityBuf);

    // Without an ability condition the filter defaults to "view".
    if (abilityBuf.length() == 0)
    {
      ability = "view";
    }
    else
    {
      ability = abilityBuf.toString();
    }

    Input.SectionSet sectionSet = null;
    Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);

    if (expandAttributes.size() == 0)
    {
      sectionSet = getDefaultSectionSet();
    }
    else
    {
      sectionSet = buildSectionSet(expandAttributes);
    }

    Input.Ability inputAbility = null;
    List<Input> inputs = null;
    try
    {
      // Upper-cased so that the query value matches the enum in any case, for example "edit"
      // becomes EDIT; a value that is not a constant throws IllegalArgumentException and moves on
      // to the ONLINE check.
      inputAbility = Input.Ability.valueOf(ability.toUpperCase());
    }
    catch (IllegalArgumentException iex1)
    {
      try
      {
        // "ONLINE" is not an Input.Ability constant, so it can only be handled here, inside the
        // failed-valueOf branch.
        if (ability.toUpperCase().equalsIgnoreCase("ONLINE"))
        {
          // The online path returns from inside the catch block, so the main lookup below never
          // runs for it, and the finally block below is not reached on this path, so the session
          // context is cleared here before each return.
          inputs = isi.getRestOnlineInputs();

          if (inputs.isEmpty())
          {
            String emptyMessage =
              ApiMessages.getMessage(SessionContext.getUserLocale(), "NO_MATCHING_DEFINITIONS");
            SessionContext.getThreadLocal().remove();
            return Response.ok(emptyMessage).build();
          }

          // The anonymous GenericEntity subclass keeps the List<Input> type argument at runtime so
          // that the message body writer can serialize the list's elements.
          GenericEntity<List<Input>> entity = new GenericEntity<List<Input>>(inputs)
          {
          };
          SessionContext.getThreadLocal().remove();
          return Response.ok(entity)
                         .build();

        }
        else
        {
          // Thrown on purpose so that the catch just below reports an unknown ability as a 400 in
          // the same way as the failed valueOf.
          throw new IllegalArgumentException();
        }
      }
      catch (IllegalArgumentException iex)
      {
        // The message names the rejected value in upper case together with the attribute
        // "ability", for example "FOO" and "ability".
        String exMessage =
          ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
                                 new Object[] { ability.toUpperCase(), "ability" });
        // Cleared here because this path leaves the method without passing through any finally
        // block that removes the context.
        SessionContext.getThreadLocal().remove();
        throw new BadRequestException(exMessage, iex.getCause());
      }
      catch (ImagingException ex)
      {
        String exMessage = ex.getLocalizedMessage();
        Throwable cause = ex.getCause();
        throw new ImagingServiceException(exMessage,
                                          cause);
      }

    }

    try
    {
      // valueOf cannot fail here: this line is reached only when the earlier valueOf on the same
      // string succeeded, because the ONLINE branch returns and every other value throws.
      inputs = isi.getRestInputs(inputNameIds, sectionSet, Input.Ability.valueOf(ability.toUpperCase()));
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (BadRequestException bex)
    {
      // Rethrown as is so that a 400 raised by the service keeps its status and is not wrapped by
      // the catch-all.
      throw bex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    // An empty result is still a 200, whose body is the localized NO_MATCHING_DEFINITIONS text
    // rather than an empty list.
    if (inputs.isEmpty())
    {
      String emptyMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "NO_MATCHING_DEFINITIONS");
      return Response.ok(emptyMessage).build();
    }

    GenericEntity<List<Input>> entity = new GenericEntity<List<Input>>(inputs)
    {
    };
    return Response.ok(entity).build();
  }

  /**
   * Lists the sample data source names for an input source.
   */
  @GET
  @Path("/SampleDataSources/{inputSourceName}")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response listSampleDataSources(@PathParam("inputSourceName")
                                        String inputSourceName) throws ImagingServiceException,
                                                                       NotAuthorizedException
  {
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    List<String> sampleDataSources = null;

    try
    {
      sampleDataSources = isi.listRestSampleDataSources(inputSourceName);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    // The list is rendered with Arrays.toString rather than as a JSON array: for example [s1, s2]
    // becomes the text "[s1, s2]", and an empty list becomes "[]".
    String response = Arrays.toString(sampleDataSources.toArray());
    return Response.ok(response).build();
  }

  /**
   * Loads the input with every section and then asks the service for a window of input sections
   * from its data source. The query may set startPosition, sampleRange and useSampleSource with
   * "eq".
   */
  @GET
  @Path("/SampleDataSources/{inputName}/inputSections")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response getSampleDataSourceInputSections(@PathParam("inputName")
                                                   String inputName) throws ImagingServiceException,
                                                                            NotAuthorizedException
  {
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    NameId inputNameId = new NameId(inputName);
    // All sections are requested because the whole Input object is passed on to
    // getRestInputSectionsForDataSource below.
    Input.SectionSet sectionSet = Input.SectionSet.all();
    Input input = null;

    try
    {
      input = isi.getRestInput(inputNameId, sectionSet);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    // The query is parsed after the input lookup, so an unknown input name fails before query
    // parameters are checked.
    QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);

    StringBuffer startPosBuf = new StringBuffer();
    StringBuffer sampleRangeBuf = new StringBuffer();
    StringBuffer useSampleDataSourceBuf = new StringBuffer();

    // Only the first value of each of the three attributes is kept; other attributes in the query
    // are ignored.
    buildParamsForSampleData(queryExp, startPosBuf, sampleRangeBuf, useSampleDataSourceBuf);

    int startPosInt = 0;
    // Defaults are start 0 with 50 entries when the query leaves these attributes out; for example
    // sampleRange eq 20 alone gives start 0 with 20 entries.
    int sampleRangeInt = 50;

    if (startPosBuf.length() != 0)
    {
      // A non-numeric value such as "abc" is answered with a 400 by parseQueryInt.
      startPosInt = parseQueryInt(startPosBuf.toString(), "startPosition");
    }

    if (sampleRangeBuf.length() != 0)
    {
      sampleRangeInt = parseQueryInt(sampleRangeBuf.toString(), "sampleRange");
    }

    // The sample source is used by default; Boolean.parseBoolean is true only for "true" in any
    // case, so a supplied value such as "yes" or "1" turns it off.
    boolean useSampleDataSource = true;

    if (useSampleDataSourceBuf.length() != 0)
    {
       useSampleDataSource = Boolean.parseBoolean(useSampleDataSourceBuf.toString());
    }
    
    List<String> dataSourceContent = null;

    try
    {
      // The loaded input and the three parsed values go straight to the service, with no range
      // check on them here.
      dataSourceContent =
          isi.getRestInputSectionsForDataSource(input, useSampleDataSource, startPosInt, sampleRangeInt);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String response = Arrays.toString(dataSourceContent.toArray());
    return Response.ok(response).build();
  }

  /**
   * Returns rows from the named data source of an input, windowed by the startPosition and
   * sampleRange query attributes.
   */
  @GET
  @Path("/SampleDataSources/{inputName}/{dataSourceName}/data")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response getSampleDataSourceContent(@PathParam("inputName")
                                             String inputName,
                                             @PathParam("dataSourceName")
                                             String dataSourceName) throws ImagingServiceException,
                                                                           NotAuthorizedException
  {
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    NameId inputNameId = new NameId(inputName);

    Input.SectionSet sectionSet = Input.SectionSet.all();
    Input input = null;

    // Only ImagingException is wrapped here; any other exception from getRestInput leaves the
    // method unwrapped after the finally block has run.
    try
    {
      input = isi.getRestInput(inputNameId, sectionSet);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    QueryExpression queryExp = ImagingRestUtils.getQueryExpression(uriInfo);

    StringBuffer startPosBuf = new StringBuffer();
    StringBuffer sampleRangeBuf = new StringBuffer();

    // A null fourth buffer tells the helper to ignore useSampleSource, since this endpoint does
    // not take it.
    buildParamsForSampleData(queryExp, startPosBuf, sampleRangeBuf, null);

    int startPosInt = 0;
    // The default window here is 10 rows from position 0, smaller than the 50 used for input
    // sections.
    int sampleRangeInt = 10;

    if (startPosBuf.length() != 0)
    {
      startPosInt = parseQueryInt(startPosBuf.toString(), "startPosition");
    }

    if (sampleRangeBuf.length() != 0)
    {
      sampleRangeInt = parseQueryInt(sampleRangeBuf.toString(), "sampleRange");
    }

    List<String> dataSourceContent = null;

    try
    {
      dataSourceContent =
          isi.getRestDataSourceContent(input, dataSourceName, startPosInt, sampleRangeInt);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    // Same bracketed, comma-separated text form as the other sample-data responses.
    String response = Arrays.toString(dataSourceContent.toArray());
    return Response.ok(response).build();
  }

  /**
   * Stores a plain-text request body as a named sample for an input source.
   */
  @POST
  @Path("/SampleDataSources/{inputSourceName}/{sampleName}")
  @Consumes(TEXT_PLAIN)
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response saveSampleDataSource(@PathParam("inputSourceName")
                                       String inputSourceName,
                                       @PathParam("sampleName")
                                       String sampleName,
                                       String requestBody) throws ImagingServiceException,
                                                                  NotAuthorizedException
  {
    DataHandler dataHandler = null;
    try
    {
      // String.getBytes() with no argument encodes the body in the platform default charset, so
      // the stored bytes depend on the server's default encoding.
      InputStream sampleInputStream = new ByteArrayInputStream(requestBody.getBytes());
      dataHandler = new DataHandler(new InputStreamDataSource(sampleInputStream));
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }

    // Session data is built only after the body has been wrapped, so a failure while wrapping
    // leaves no session context to clear.
    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);

    try
    {
      isi.saveRestSampleDataSource(inputSourceName, dataHandler, sampleName);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Create" });
    return Response.ok(successMessage).build();
  }

  /**
   * Creates an input from a JSON or XML body on behalf of the authenticated caller; the body is
   * parsed before any session data is built.
   */
  @POST
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response createInput(String requestBody,
                              @Context SecurityContext sc) throws ImagingServiceException, NotAuthorizedException,
                                                                  IOException, BadRequestException, ForbiddenException, ServerErrorException
  {
    java.security.Principal userPrincipal = sc.getUserPrincipal();

    Input parsedInput = null;
    try
    {
      parsedInput = ImagingRestUtils.parseInput(requestBody);
    }
    catch (Exception ex)
    {
      // The localized JSON_PARSING_ERROR prefix is joined directly to the parser's own message,
      // with no separator added here.
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    InputServiceImpl isi = new InputServiceImpl(sessionData);
    NameId inputNameId = null;
    try
    {
      // The NameId returned by the service is kept in a local, but the response is only the
      // success message.
      inputNameId = isi.createRestInput(parsedInput, false, userPrincipal.getName());
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (ServerErrorException seex)
    {
      // ServerErrorException and ForbiddenException pass through unchanged so that the status they
      // carry survives; everything else is wrapped.
      throw seex;
    }
    catch (ForbiddenException fex)
    {
      throw fex;
    }
    catch (Exception genEx)
    {
      String exMessage = genEx.getLocalizedMessage();
      Throwable cause = genEx.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Create" });
    return Response.ok(successMessage).build();
  }

  /**
   * Applies one StateUpdate, parsed from the body, to the named input for the caller.
   */
  @PUT
  @Path("/{inputName}/state")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response modifyInputState(@PathParam("inputName")
                                   String inputName,
                                   String requestBody,
                                   @Context SecurityContext sc) throws ImagingServiceException, NotAuthorizedException,
                                                                       BadRequestException, ForbiddenException, NotFoundException
  {
    java.security.Principal userPrincipal = sc.getUserPrincipal();

    StateUpdate modifiedInputState = null;
    try
    {
      // A body that does not parse as a single state update is answered with 400 before the
      // service is reached.
      modifiedInputState = ImagingRestUtils.parseInputState(requestBody);
    }
    catch (Exception ex)
    {
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    NameId inputNameId = new NameId(inputName);
    InputServiceImpl isi = new InputServiceImpl(sessionData);

    try
    {
      isi.modifyRestState(inputNameId, modifiedInputState, userPrincipal.getName());
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (NotFoundException nex)
    {
      throw nex;
    }
    catch (ForbiddenException fex)
    {
      throw fex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Modify" });
    return Response.ok(successMessage).build();
  }

  /**
   * Same as modifyInputState but applies an array of StateUpdate objects in one service call
   * through modifyRestStates.
   */
  @PUT
  @Path("/{inputName}/states")
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response modifyInputStates(@PathParam("inputName")
                                    String inputName,
                                    String requestBody,
                                    @Context SecurityContext sc) throws ImagingServiceException,
                                                                        NotAuthorizedException, BadRequestException,
                                                                        ForbiddenException, NotFoundException
  {
    java.security.Principal userPrincipal = sc.getUserPrincipal();

    StateUpdate[] modifiedInputStates = null;
    try
    {
      // Parsed as an array, so a body holding a single state object is handled by parseInputStates
      // and not by parseInputState.
      modifiedInputStates = ImagingRestUtils.parseInputStates(requestBody);
    }
    catch (Exception ex)
    {
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData =
      ImagingRestUtils.buildSessionData();
    NameId inputNameId = new NameId(inputName);
    InputServiceImpl isi = new InputServiceImpl(sessionData);

    try
    {
      isi.modifyRestStates(inputNameId, modifiedInputStates, userPrincipal.getName());
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (NotFoundException nex)
    {
      throw nex;
    }
    catch (ForbiddenException fex)
    {
      throw fex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Modify" });
    return Response.ok(successMessage).build();
  }

  /**
   * Updates an input described fully by the body; the path has no input name, so modifyRestInput
   * gets only the parsed Input and the section set.
   */
  @PUT
  @Consumes({APPLICATION_JSON, APPLICATION_XML})
  @Produces({APPLICATION_JSON, APPLICATION_XML})
  public Response modifyInput(String requestBody) throws ImagingServiceException, IOException, NotAuthorizedException,
                                                         BadRequestException, ServerErrorException, NotFoundException
  {
    Input modifiedInput = null;
    try
    {
      modifiedInput = ImagingRestUtils.parseInput(requestBody);
    }
    catch (Exception ex)
    {
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData =
      ImagingRestUtils.buildSessionData();

    InputServiceImpl isi = new InputServiceImpl(sessionData);

    Input.SectionSet sectionSet = null;

    // All sections are passed, so the service receives every part of the parsed input rather than
    // the PROPERTIES-only default.
    sectionSet = Input.SectionSet.all();
    try
    {
      isi.modifyRestInput(modifiedInput, sectionSet);
    }
    catch (ImagingException ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    catch (ServerErrorException seex)
    {
      throw seex;
    }
    catch (NotFoundException nex)
    {
      throw nex;
    }
    catch (Exception ex)
    {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage,
                                        cause);
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }

    String successMessage =
      ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",
                             new Object[] { "Modify" });
    return Response.ok(successMessage).build();
  }

  /**
   * Walks a query tree depth-first, left side before right, and copies the values of the
   * startPosition, sampleRange and useSampleSource conditions into the caller's buffers as
   * strings. An empty buffer means "not given", so the first occurrence of each attribute wins.
   * Any operator other than eq in a reached condition causes a 400.
   */
  private void buildParamsForSampleData(QueryExpression queryExp,
                                        StringBuffer startPosBuf,
                                        StringBuffer sampleRangeBuf, StringBuffer useSampleDataSourceBuf) throws BadRequestException
  {
    // A null expression or subtree adds nothing, so an absent query leaves every buffer empty and
    // the caller keeps its defaults.
    if (queryExp != null)
    {
      if (queryExp instanceof ConditionalExpression)
      {
        ConditionalExpression condEx = (ConditionalExpression)queryExp;
        ConditionalOperator op = condEx.getOperator();

        // The operator check runs before the attribute is examined, so even a condition on an
        // attribute this method ignores is rejected unless it uses eq.
        if (!op.name().equalsIgnoreCase("eq"))
        {
          String exMessage =
            ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                   new Object[] { op.name() });
          // Cleared before the throw because this request fails here and no later finally will run
          // for it.
          SessionContext.getThreadLocal().remove();
          throw new BadRequestException(exMessage);
        }
        
        if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("startPosition"))
        {
          // A repeated attribute is ignored: for startPosition eq 5 and startPosition eq 9 the
          // buffer keeps "5". The return ends only this leaf call, and the walk over other
          // branches continues.
          if (startPosBuf.length() != 0)
          {
            return;
          }
          else
          {
            startPosBuf.append(String.valueOf(condEx.getValue()));
          }
        }

        if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("sampleRange"))
        {
          if (sampleRangeBuf.length() != 0)
          {
            return;
          }
          else
          {
            sampleRangeBuf.append(String.valueOf(condEx.getValue()));
          }
        }

        // useSampleDataSourceBuf is null when the caller does not accept this parameter
        if (useSampleDataSourceBuf != null && condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("useSampleSource"))
        {
          if (useSampleDataSourceBuf.length() != 0)
          {
            return;
          }
          else
          {
            useSampleDataSourceBuf.append(String.valueOf(condEx.getValue()));
          }
        }

      }
      else if (queryExp instanceof LogicalExpression)
      {
        // Both sides are visited, so the logical operator is not considered: with "or" as well as
        // with "and" the values of both sides are collected.
        LogicalExpression logEx = (LogicalExpression)queryExp;
        buildParamsForSampleData(logEx.getLeftHand(), startPosBuf, sampleRangeBuf, useSampleDataSourceBuf);
        buildParamsForSampleData(logEx.getRightHand(), startPosBuf, sampleRangeBuf, useSampleDataSourceBuf);
      }
    }
  }

  /**
   * Walks the query tree like buildParamsForSampleData but collects every "name" value into
   * inputNameIds and only the first "ability" value into abilityBuf. Attributes with other names
   * are ignored, and any operator other than eq gives a 400.
   */
  private void buildNameIdAbility(QueryExpression queryExp,
                                  List<NameId> inputNameIds,
                                  StringBuffer abilityBuf) throws BadRequestException
  {
    if (queryExp != null)
    {
      if (queryExp instanceof ConditionalExpression)
      {
        ConditionalExpression condEx = (ConditionalExpression)queryExp;
        ConditionalOperator op = condEx.getOperator();

        if (!op.name().equalsIgnoreCase("eq"))
        {
          String exMessage =
            ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                   new Object[] { op.name() });
          SessionContext.getThreadLocal().remove();
          throw new BadRequestException(exMessage);
        }

        // Names are not de-duplicated: name eq A twice adds two NameId entries for A.
        if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("name"))
        {
          inputNameIds.add(new NameId(String.valueOf(condEx.getValue())));
        }

        if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("ability"))
        {
          // Once an ability is recorded, later ability conditions are skipped, so the leftmost one
          // in the tree decides.
          if (abilityBuf.length() != 0)
          {
            return;
          }
          else
          {
            abilityBuf.append(String.valueOf(condEx.getValue()));
          }
        }
      }
      else if (queryExp instanceof LogicalExpression)
      {
        LogicalExpression logEx = (LogicalExpression)queryExp;
        buildNameIdAbility(logEx.getLeftHand(), inputNameIds, abilityBuf);
        buildNameIdAbility(logEx.getRightHand(), inputNameIds, abilityBuf);
      }
    }
  }

  private int parseQueryInt(String value, String attribute) throws BadRequestException
  {
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException nex)
    {
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
                               new Object[] { value, attribute });
      throw new BadRequestException(exMessage, nex);
    }
  }

  /**
   * Section set used when the request has no expand parameter: only the input's PROPERTIES
   * section.
   */
  private Input.SectionSet getDefaultSectionSet()
  {
    Input.SectionSet sectionSet = null;

    List<SectionFlag> sectionFlags = new ArrayList<SectionFlag>();
    sectionFlags.add(Input.SectionFlag.PROPERTIES);

    sectionSet = Input.SectionSet.of(sectionFlags.toArray(new Input.SectionFlag[sectionFlags.size()]));

    return sectionSet;
  }

  /**
   * Turns expand attributes into a SectionSet. Each attribute is upper-cased and matched to a
   * SectionFlag constant, for example "properties" becomes PROPERTIES; the first name that does
   * not match causes a 400.
   */
  private SectionSet buildSectionSet(Set<String> expandAttributes) throws BadRequestException
  {
    SectionSet sectionSet = null;
    // Set.contains is case-sensitive, so only the exact lowercase "all" selects SectionSet.all();
    // any other spelling goes through the flag lookup below.
    boolean containsAll = expandAttributes.contains("all");

    if (containsAll)
    {
      sectionSet = Input.SectionSet.all();
    }
    else
    {
      List<SectionFlag> sectionFlags = new ArrayList<SectionFlag>();
      for (String expandAttribute : expandAttributes)
      {
        try
        {
          sectionFlags.add(SectionFlag.valueOf(expandAttribute.toUpperCase()));
        }
        catch (IllegalArgumentException iex)
        {
          // The error message repeats the rejected attribute in upper case, and the thread-local
          // context is cleared before the 400 is thrown because the handler has no finally block
          // at this point.
          String exMessage =
            ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_EXPAND_PARAMETER",
                                   new Object[] { expandAttribute.toUpperCase() });
          SessionContext.getThreadLocal().remove();
          throw new BadRequestException(exMessage, iex.getCause());
        }
      }

      // Duplicate attributes cannot occur because the input is a Set, so each flag is added at
      // most once.
      sectionSet = Input.SectionSet.of(sectionFlags.toArray(new Input.SectionFlag[sectionFlags.size()]));
    }

    return sectionSet;
  }
}
