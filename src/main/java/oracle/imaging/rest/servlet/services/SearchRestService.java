/*
 * A JAX-RS resource that exposes saved imaging searches over HTTP: it lists, fetches, creates,
 * modifies, deletes and executes them, and reports the locale's date-time pattern. Each handler
 * follows the same path: build SessionData through ImagingRestUtils, wrap it in a fresh
 * SearchServiceImpl, and make one service call. ImagingException and unexpected exceptions become
 * ImagingServiceException, while selected JAX-RS exceptions pass through unchanged. The
 * SessionContext thread-local is always cleared afterwards. Query strings arrive as a
 * QueryExpression tree, which recursive helpers walk to collect search arguments or name and
 * ability filters. The expand argument chooses which sections of a search are loaded.
 */
package oracle.imaging.rest.servlet.services;

import java.io.IOException;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.Search.Ability;
import oracle.imaging.Search.ResultSet;
import oracle.imaging.Search.SectionFlag;
import oracle.imaging.Search.SectionSet;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchValue;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

/**
 * Root resource for every path below /searches; the runtime creates it and injects the per-request
 * context fields.
 */
@Path("/searches")
public class SearchRestService {
  /**
   * Name of the query-string argument that lists the search sections to include, such as
   * properties or all.
   */
  public final static String EXPAND_QUERY_STRING_ARGUMENT = "expand";
  /**
   * Injected per request; getQueryExpression and getExpandAttributes read the query string from
   * it, so the helpers that use them only work inside a request.
   */
  @Context
  private UriInfo uriInfo;

  /**
   * Public no-argument constructor that lets the JAX-RS runtime instantiate the resource.
   */
  public SearchRestService() {
    super();
  }

  /**
   * Handles DELETE /searches/{searchName}. It deletes the named search on behalf of the
   * authenticated caller and replies with localized success text rather than a search body.
   */
  @DELETE
  @Path("/{searchName}")
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response deleteSearch(@PathParam("searchName")
  String searchName, @Context
  SecurityContext sc) throws IOException, ImagingServiceException, NotAuthorizedException,
                             BadRequestException, ForbiddenException, NotFoundException {
    // The caller's principal name is passed to the service together with the search name, so the
    // deletion is tied to the requesting user.
    Principal userPrincipal = sc.getUserPrincipal();
    SessionData sessionData = ImagingRestUtils.buildSessionData();

    NameId searchNameId = new NameId(searchName);
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    try {
      ssi.deleteRestSearch(searchNameId, userPrincipal.getName());
    } catch (ImagingException ex) {
      // Only the localized message and the underlying cause are carried into the
      // ImagingServiceException, not the ImagingException itself.
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } catch (javax.ws.rs.NotFoundException nex) {
      // NotFoundException must be caught before the generic Exception clause; it is rethrown
      // unchanged so the runtime answers with its own not-found status instead of a wrapped
      // service error.
      throw nex;
    } catch (Exception ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } finally {
      // Runs on success and on every failure path, so a pooled request thread never carries this
      // request's session into the next request.
      SessionContext.getThreadLocal().remove();
    }
	// Success text is the OPERATION_SUCCESSFULL message with the operation name Delete as its
	// single argument; create and modify pass Create and Modify the same way.
	String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",new Object[]{"Delete"});
    return Response.ok(successMessage).build();
  }


  /**
   * Returns the MEDIUM date and MEDIUM time pattern for the request's locale. This is the same
   * format formulateSearchValue tries first, so a client can format date-time values that execute
   * will recognise.
   */
  @GET
  @Path("/execute/dateTimeFormat")
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getDefaultDateTimeFormat(@Context
  HttpServletRequest httpServletRequest) {
    SimpleDateFormat dateTimeFormat = null;
    dateTimeFormat =
        (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                         httpServletRequest.getLocale());
    return Response.ok(dateTimeFormat.toPattern()).build();
  }

  /**
   * Handles GET /searches/{searchName}/execute. Query-string conditions become SearchArguments,
   * interpreted in the request's locale, and the saved search runs with them. The service's
   * ResultSet is returned as the entity.
   */
  @GET
  @Path("/{searchName}/execute")
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response executeSearch(@PathParam("searchName")
  String searchName, @Context
  HttpServletRequest httpServletRequest) throws ImagingServiceException, BadRequestException,
                                                NotAuthorizedException, NotFoundException {
    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    NameId searchNameId = new NameId(searchName);
    // The conditions in the query string become an expression tree. A null tree leaves the
    // argument list empty, because buildSearchArguments returns at once.
    QueryExpression queryExp = ImagingRestUtils.getQueryExpression(this.uriInfo);
    List<SearchArgument> searchArguments = new ArrayList<SearchArgument>();
    // Fills searchArguments in place; the list must be complete before the service call below.
    buildSearchArguments(queryExp, searchArguments, httpServletRequest.getLocale());
    ResultSet returnValue = null;
    try {
      returnValue = ssi.executeRestSavedSearch(searchNameId, searchArguments);
    } catch (ImagingException ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } catch (javax.ws.rs.NotFoundException nex) {
      throw nex;
    } catch (Exception ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } finally {
      SessionContext.getThreadLocal().remove();
    }
    return Response.ok(returnValue).build();
  }

  /**
   * Handles GET /searches/{searchName}/params and returns the SearchParameters the service reports
   * for the named search.
   */
  @GET
  @Path("/{searchName}/params")
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getSearchParameters(@PathParam("searchName")
  String searchName) throws ImagingServiceException, BadRequestException, NotAuthorizedException,
                            NotFoundException {
    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    NameId searchNameId = new NameId(searchName);

    SearchParameters searchParams = null;
    try {
      searchParams = ssi.getRestSearchParameters(searchNameId);
    } catch (ImagingException ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } catch (javax.ws.rs.NotFoundException nex) {
      throw nex;
    } catch (Exception ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } finally {
      SessionContext.getThreadLocal().remove();
    }
    return Response.ok(searchParams).build();
  }

  /**
   * Handles GET /searches/{searchName}. Without an expand argument only the PROPERTIES section is
   * loaded; otherwise buildSectionSet turns the expand names into flags.
   */
  @GET
  @Path("/{searchName}")
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getSearch(@PathParam("searchName")
  String searchName, @Context
  SecurityContext sc) throws ImagingServiceException, IOException, NotAuthorizedException,
                             BadRequestException, NotFoundException {
    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    NameId searchNameId = new NameId(searchName);
    SectionSet sectionSet = null;
    Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
    // An empty expand set selects the default, so ?expand= with nothing listed behaves like no
    // expand at all.
    if (expandAttributes.size() == 0) {
      sectionSet = getDefaultSectionSet();
    } else
      sectionSet = buildSectionSet(expandAttributes);

    Search search = null;
    try {
      search = ssi.getRestSearch(searchNameId, sectionSet);
    } catch (ImagingException ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } catch (javax.ws.rs.NotFoundException nex) {
      throw nex;
    } catch (Exception ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } finally {
      SessionContext.getThreadLocal().remove();
    }
    // The Search is serialized here with the shared ObjectMapper, so the entity is a finished
    // string; an IOException from writeValueAsString propagates as declared.
    return Response.ok(ImagingRestUtils.getObjectMapper().writeValueAsString(search)).build();
  }

  /**
   * Handles GET /searches. The query may filter by name eq X conditions and one ability eq Y
   * condition. With no name conditions the list passed to the service is empty, and with no
   * ability condition VIEW is used.
   */
  @GET
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getSearches(@Context
  SecurityContext sc) throws ImagingServiceException, BadRequestException, IOException,
                             NotAuthorizedException {
    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    List<NameId> searchNameIds = new ArrayList<NameId>();
    StringBuffer abilityBuf = new StringBuffer();
    String ability = null;
    QueryExpression queryExp = ImagingRestUtils.getQueryExpression(this.uriInfo);
    // Can throw BadRequestException for any operator other than eq; this runs before the try
    // block, so the helper clears the thread-local itself.
    buildNameIdAbility(queryExp, searchNameIds, abilityBuf);
    Ability searchAbility = buildAbilityFromBuf(abilityBuf);
    SectionSet sectionSet = null;
    Set<String> expandAttributes = ImagingRestUtils.getExpandAttributes(uriInfo);
    if (expandAttributes.size() == 0) {
      sectionSet = getDefaultSectionSet();
    } else
      sectionSet = buildSectionSet(expandAttributes);
    List<Search> searches = null;
    try {
      searches = ssi.getRestSearches(searchNameIds, sectionSet, searchAbility);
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

    // No matches yields a 200 response carrying the localized NO_MATCHING_DEFINITIONS text instead
    // of an empty list, so clients must handle two response shapes.
    if (searches.isEmpty()) {
      String emptyMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "NO_MATCHING_DEFINITIONS");
      return Response.ok(emptyMessage).build();
    }
    // The anonymous GenericEntity subclass keeps the List<Search> type argument that erasure would
    // otherwise lose, letting the entity provider serialize the element type.
    GenericEntity<List<Search>> entity = new GenericEntity<List<Search>>(searches){};
    return Response.ok(entity).build();
  }

  /**
   * Handles POST /searches. The body is parsed into a Search, then created for the authenticated
   * user; the response is localized success text.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response createSearch(String requestBody, @Context
  SecurityContext sc) throws ImagingServiceException, NotAuthorizedException, IOException,
                             BadRequestException, ForbiddenException, ServerErrorException {
    Principal userPrincipal = sc.getUserPrincipal();
    Search parsedSearch = null;
    try {
      // Any parse failure, whatever its type, becomes a 400 whose message is the localized
      // JSON_PARSING_ERROR prefix followed by the parser's own message.
      parsedSearch = ImagingRestUtils.parseSearch(requestBody);
    } catch (Exception ex) {
      String exMessage=
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      // This catch lies outside any try/finally, so the thread-local must be cleared here before
      // throwing.
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    NameId searchNameId = null;
    try {
      // Creation receives the parsed search, a false flag and the caller's principal name.
      searchNameId = ssi.createRestSearch(parsedSearch, false, userPrincipal.getName());
    } catch (ImagingException ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    }  
    
    catch (ServerErrorException seex) {
    // ServerErrorException passes through unchanged so its status code survives instead of being
    // rewrapped by the generic clause below.
    throw seex;
    }  catch (Exception genEx) {
        String exMessage = genEx.getLocalizedMessage();
        Throwable cause = genEx.getCause();
        throw new ImagingServiceException(exMessage, cause);
    } finally {
      SessionContext.getThreadLocal().remove();
    }
    String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",new Object[]{"Create"});
    return Response.ok(successMessage).build();
  }

  /**
   * Handles PUT /searches. The whole search definition comes from the body, and the search to
   * change is identified from the parsed content, since there is no path parameter.
   */
  @PUT
  @Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response modifySearch(String requestBody) throws ImagingServiceException, IOException,
                                                          NotAuthorizedException,
                                                          BadRequestException, NotFoundException,
                                                          ServerErrorException {
    Search modifiedSearch = null;
    try {
      modifiedSearch = ImagingRestUtils.parseSearch(requestBody);
    } catch (Exception ex) {
      String exMessage=
        ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR") +
        ex.getLocalizedMessage();
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage);
    }

    SessionData sessionData = ImagingRestUtils.buildSessionData();
    SearchServiceImpl ssi = new SearchServiceImpl(sessionData);
    SectionSet sectionSet = null;
    // Every section is handed to the service, so the modification covers every section of the
    // parsed search rather than a chosen subset.
    sectionSet = SectionSet.all();
    try {
      ssi.modifyRestSearch(modifiedSearch, sectionSet);
    } catch (ImagingException ex) {
      String exMessage = ex.getLocalizedMessage();
      Throwable cause = ex.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } catch (javax.ws.rs.NotFoundException nex) {
      throw nex;
    } catch (javax.ws.rs.ServerErrorException seex) {
      throw seex;
    } catch (Exception genEx) {
      String exMessage = genEx.getLocalizedMessage();
      Throwable cause = genEx.getCause();
      throw new ImagingServiceException(exMessage, cause);
    } finally {
      SessionContext.getThreadLocal().remove();
    }
    String successMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "OPERATION_SUCCESSFULL",new Object[]{"Modify"});
    return Response.ok(successMessage).build();
  }

  /**
   * Default sections for reads: PROPERTIES only, which keeps list and get responses small unless
   * expand asks for more.
   */
  private SectionSet getDefaultSectionSet() {
    SectionSet sectionSet = null;
    List<SectionFlag> sectionFlags = new ArrayList<SectionFlag>();
    sectionFlags.add(Search.SectionFlag.PROPERTIES);
    sectionSet =
        SectionSet.of(sectionFlags.toArray(new SectionFlag[sectionFlags.size()]));
    return sectionSet;
  }
  
  /**
   * Maps expand names to section flags. If the set contains the exact lowercase string all, every
   * section is returned and the other names are ignored. Otherwise each name is upper-cased and
   * looked up, so properties becomes PROPERTIES. An unknown name gives a 400 naming the
   * upper-cased value. Because the input is a Set, duplicates never reach the flag list.
   */
  private SectionSet buildSectionSet(Set<String> expandAttributes) throws BadRequestException {
    SectionSet sectionSet = null;
    boolean containsAll = expandAttributes.contains("all");
    if (containsAll)
      sectionSet = SectionSet.all();
    else {
      List<SectionFlag> sectionFlags = new ArrayList<SectionFlag>();
      for (String expandAttribute : expandAttributes) {
        try {
          sectionFlags.add(Search.SectionFlag.valueOf(expandAttribute.toUpperCase()));
        } catch (IllegalArgumentException iex) {
          String exMessage =
            ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_EXPAND_PARAMETER",
                                   new Object[] { expandAttribute.toUpperCase() });
          // Callers call this outside their try/finally, so the thread-local is cleared here
          // before the exception leaves.
          SessionContext.getThreadLocal().remove();
          throw new BadRequestException(exMessage,iex.getCause());
        }
      }
      sectionSet =
          SectionSet.of(sectionFlags.toArray(new SectionFlag[sectionFlags.size()]));
    }
    return sectionSet;
  }

  /**
   * Translates two-letter query operators to search operators, for example GE to
   * GREATER_THAN_OR_EQUAL. Keys are upper case and callers upper-case before lookup. An operator
   * with no entry maps to null. A new map is built on every call.
   */
  private HashMap<String, Search.Operator> getSearchOpsMap() {
    HashMap<String, Search.Operator> searchOps = new HashMap<String, Search.Operator>();
    searchOps.put("EQ", Search.Operator.EQUAL);
    searchOps.put("NE", Search.Operator.NOT_EQUAL);
    searchOps.put("LT", Search.Operator.LESS_THAN);
    searchOps.put("GT", Search.Operator.GREATER_THAN);
    searchOps.put("LE", Search.Operator.LESS_THAN_OR_EQUAL);
    searchOps.put("GE", Search.Operator.GREATER_THAN_OR_EQUAL);
    searchOps.put("SW", Search.Operator.BEGINS_WITH);
    searchOps.put("EW", Search.Operator.ENDS_WITH);
    searchOps.put("CO", Search.Operator.CONTAINS);
    return searchOps;
  }

  /**
   * Infers a typed value from query text, in order. An all-digit string such as 42 becomes NUMBER
   * 42, and a digit string beyond int range becomes TEXT. Forms
   * like 3.25 or .5 become DECIMAL. Signed numbers such as -5, or 3. with no fraction digits, fall
   * through to date parsing. Next come a MEDIUM date-time and then a MEDIUM date in the given
   * locale. Anything else is TEXT.
   */
  private SearchValue formulateSearchValue(String input, Locale locale) {
    SearchValue srchValue = null;
    //Determine value type
    if (input.matches("\\d+")) {
      try {
        srchValue = new SearchValue(SearchValue.Type.NUMBER, new Integer(Integer.parseInt(input)));
      } catch (NumberFormatException nfe) {
        srchValue = new SearchValue(SearchValue.Type.TEXT, input);
      }

    } else if (input.matches("\\d*[.]\\d+")) {
      srchValue = new SearchValue(SearchValue.Type.DECIMAL, new Double(Double.parseDouble(input)));

    } else {
      SimpleDateFormat dateTimeFormat = null;
      SimpleDateFormat dateFormat = null;
      dateTimeFormat =
          (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                           locale);
      dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      boolean dateTime = true;
      Date inputDate = null;
      try {
        // DateFormat.parse reads from the start of the string and may stop before its end, so text
        // with extra characters after a valid date still parses as a date.
        inputDate = dateTimeFormat.parse(input);
      } catch (Exception ex) {
        //Cannot parse date time format
        dateTime = false;
        try {
          inputDate = dateFormat.parse(input);
        } catch (Exception e) {
          //Cannot parse date format
        }
      }
      if (inputDate != null) {
        if (dateTime) {
          // Date-times are carried as java.sql.Timestamp built from the parsed epoch milliseconds,
          // while plain dates keep the java.util.Date.
          srchValue =
              new SearchValue(SearchValue.Type.DATETIME, new Timestamp(inputDate.getTime()));
        } else {
          srchValue = new SearchValue(SearchValue.Type.DATE, inputDate);
        }
      } else {
        srchValue = new SearchValue(SearchValue.Type.TEXT, input);
      }
    }
    return srchValue;
  }

  /**
   * Walks the expression tree depth-first, left before right, adding one SearchArgument per
   * condition leaf. The AND or OR connecting two subtrees is not recorded, so the result is a flat
   * list in query order. Leaves without an attribute are skipped.
   */
  private void buildSearchArguments(QueryExpression queryExp,
                                    List<SearchArgument> searchArguments, Locale reqLocale) {
    HashMap<String, Search.Operator> searchOps = getSearchOpsMap();
    if (queryExp == null)
      return;
    else if (queryExp instanceof ConditionalExpression) {
      ConditionalExpression condEx = (ConditionalExpression)queryExp;
      if (condEx.getAttribute() != null) {
        ConditionalOperator op = condEx.getOperator();
        Search.Operator searchOp = searchOps.get(op.name().toUpperCase());
        // The value is rendered through String.valueOf before typing, so a null value becomes the
        // text null and non-string values are re-parsed from their string form.
        SearchValue searchValue = formulateSearchValue(String.valueOf(condEx.getValue()), reqLocale);
        String attributeName = condEx.getAttribute();
        // Quoted attribute names lose one surrounding pair of quotes, so "Invoice Date" with its
        // quotes becomes Invoice Date; a name quoted on only one side is left unchanged.
        if (attributeName.startsWith("\"") && attributeName.endsWith("\"")) {
          attributeName = attributeName.replaceAll("^\"|\"$", "");
        }
        System.out.println("Attribute name coming in for search "+attributeName);
        SearchArgument searchArg = new SearchArgument(attributeName, searchValue);
        searchArg.setOperatorValue(searchOp);
        // The argument is added before the text adjustment below, which is safe because that
        // adjustment changes the same object already held in the list.
        searchArguments.add(searchArg);
        // Text values use the text-specific equality operators
        if (searchValue.getSearchValueType().name().equalsIgnoreCase("TEXT")) {
          // For example name eq Smith yields a TEXT value, so EQUAL becomes EQUAL_TEXT, while
          // amount eq 5 yields NUMBER and keeps EQUAL; other operators are left unchanged for
          // text.
          if (searchOp.name().equalsIgnoreCase("EQUAL")) {
            searchArg.setOperatorValue(Search.Operator.EQUAL_TEXT);
          }
          if (searchOp.name().equalsIgnoreCase("NOT_EQUAL")) {
            searchArg.setOperatorValue(Search.Operator.NOT_EQUAL_TEXT);
          }
        }
      }
    } else if (queryExp instanceof LogicalExpression) {
      LogicalExpression logEx = (LogicalExpression)queryExp;
      buildSearchArguments(logEx.getLeftHand(), searchArguments, reqLocale);
      buildSearchArguments(logEx.getRightHand(), searchArguments, reqLocale);
    }
  }

  /**
   * Collects the name and ability filters for listing searches, walking the tree left before
   * right. Every name condition adds a NameId, duplicates included. Conditions on other attributes
   * are ignored, apart from the operator check.
   */
  private void buildNameIdAbility(QueryExpression queryExp, List<NameId> searchNameIds,
                                  StringBuffer ability) {
    if (queryExp == null)
      return;
    else if (queryExp instanceof ConditionalExpression) {
      ConditionalExpression condEx = (ConditionalExpression)queryExp;
      ConditionalOperator op = condEx.getOperator();
      // Checked before the attribute is examined, so a condition on any attribute using an
      // operator other than eq makes the whole request a 400.
      if (!op.name().equalsIgnoreCase("eq")) {
        String exMessage =
          ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_OPERATOR",
                                 new Object[] { op.name() });
        SessionContext.getThreadLocal().remove();
        throw new BadRequestException(exMessage);
      }
      if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("name")) {
        searchNameIds.add(new NameId(String.valueOf(condEx.getValue())));
      }
      // Only the first ability condition is kept
      if (condEx.getAttribute() != null && condEx.getAttribute().equalsIgnoreCase("ability")) {
        // This return ends only the current leaf call; the walk continues through sibling
        // subtrees, which may still add names.
        if (ability.length() != 0)
          return;
        else
          ability.append(String.valueOf(condEx.getValue()));
      }
    } else if (queryExp instanceof LogicalExpression) {
      LogicalExpression logEx = (LogicalExpression)queryExp;
      buildNameIdAbility(logEx.getLeftHand(), searchNameIds, ability);
      buildNameIdAbility(logEx.getRightHand(), searchNameIds, ability);
    }
  }

  /**
   * Turns the collected ability text into an enum. An empty buffer defaults to view, which becomes
   * VIEW; otherwise the first ability value from the query is upper-cased and looked up. An
   * unknown value yields a 400 naming the value and the ability attribute, after the thread-local
   * is cleared, since the caller invokes this outside its try/finally.
   */
  private Ability buildAbilityFromBuf(StringBuffer abilityBuf) throws BadRequestException{
    String ability = null;
    if (abilityBuf.length() == 0)
      ability = "view";
    else
      ability = abilityBuf.toString();
    Ability searchAbility = null;
    try {
      searchAbility = Search.Ability.valueOf(ability.toUpperCase());
    } catch (IllegalArgumentException iex) {
      String exMessage =
        ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
                               new Object[] { ability.toUpperCase(), "ability" });
      SessionContext.getThreadLocal().remove();
      throw new BadRequestException(exMessage,iex.getCause());
    }
    return searchAbility;
  }
}
