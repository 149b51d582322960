package oracle.imaging.rest.servlet.services;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderOptions.RenditionOutput;
import oracle.imaging.RenderResult;
import oracle.imaging.Rendition;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.ConditionalExpression;
import oracle.imaging.rest.query.ConditionalOperator;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

/**
 * This class allows a user to upload a file, get a document,  
 * get renditions, get a page, etc. 
 * using REST interface.It has 7 different service endpoints(GET and POST methods)
 * defined .
 */
@Path("/documentContent")
public class DocumentContentRestService {

	public static final String SESSION_CONTEXT_KEY = "sessionContext";

	// UriInfo gives access to the URI information of the current request.
	@Context
	private UriInfo uriInfo;

	/**
	 * This method is used to upload the file and
	 * generate the upload token. Parameter holds
	 * 
	 *  @param InputStream,fileName,isJson,HttpServletRequest.
	 *  <li> InputStream -Contains the entire contents of
	 *  the selected file in the form of bytes.  
	 *  <li>fileName - Filename used in various cases like 
	 *  displaying file name in different file extensions.
	 *  <li>isJson - If given, the result is returned in json format   
	 *  or else a message containing the upload token is returned.
	 *  <li>HttpServletRequest - Contains request data for an Http servlet.
	 *  
	 *  @return Response.   
	 *  <li>If isJson is given then we get the key and the corresponding value of the  
	 *  uploaded file, here the key is the localized upload token key and its corresponding value is the uploadToken of    
	 *  the uploaded file. Else we get a localized success message
	 *  containing the upload token.<br>
	 *  
	 */
	@POST
	@Path("/{fileName}")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadFile(InputStream fis,
			@PathParam("fileName") String fileName,
			@QueryParam("isJson") Boolean isJson,
			@Context HttpServletRequest httpServletRequest)
			throws ImagingException, ImagingServiceException,
			NotAuthorizedException, IOException, BadRequestException,
			ForbiddenException {

		// getSession method is used to get the current session for the user.
		HttpSession httpSession = httpServletRequest.getSession();
		String sessionId = httpSession.getId();
		try {
			// initialize a variable dataHandler
			DataHandler dataHandler = null;
			try {

				// Builds a ByteArrayOutputStream and ByteArrayInputStream to
				// pass to a DataHandler via a DataSource.
				byte[] buff = new byte[8192];
				int bytesRead = 0;

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				while ((bytesRead = fis.read(buff)) != -1) {
					bao.write(buff, 0, bytesRead);
				}

				byte[] data = bao.toByteArray();

				ByteArrayInputStream bin = new ByteArrayInputStream(data);

				dataHandler = new DataHandler(new InputStreamDataSource(bin));
			} catch (Exception ex) {
				// Exception message is captured and rethrown as an ImagingServiceException.
				String exMessage = ex.getLocalizedMessage();
				Throwable cause = ex.getCause();
				throw new ImagingServiceException(exMessage, cause);
			}

			// buildSessionData method of ImagingRestUtils class builds session
			// data.
			SessionData sessionData = ImagingRestUtils.buildSessionData();
			// DocumentServiceImpl class constructor
			// having sessionData as parameter is called.
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

			// uploadRestDocument method of DocumentServiceImpl is used to
			// upload the document.
			String token = dsi.uploadRestDocument(dataHandler, fileName);

			// setAttribute method binds an object to this session, using the
			// name specified.
			httpSession.setAttribute(SESSION_CONTEXT_KEY, sessionData);
			NewCookie cookie = new NewCookie("JSESSIONID", sessionId, "/", "",
					1, "", 3600, null, httpServletRequest.isSecure(), true);
			// Store the token in a Map.
			if (isJson != null) {
				String docUploadTokenKey = ApiMessages.getMessage(
						SessionContext.getUserLocale(), "UPLOADTOKEN_KEY");
				Map<String, String> responseMap = new HashMap<String, String>();
				responseMap.put(docUploadTokenKey, token);
				return Response
						.ok(ImagingRestUtils.getObjectMapper()
								.writeValueAsString(responseMap))
						.cookie(cookie).build();
			} else {
				String successMessage = ApiMessages.getMessage(
						SessionContext.getUserLocale(),
						"DOCUMENT_UPLOADED_WITH_TOKEN", new Object[] { token });
				return Response.ok(successMessage).cookie(cookie).build();
			}

		} catch (Exception e) {
			// getMessage method returns the description of this
			// throwable.
			String errMessage = e.getMessage();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(errMessage).build();
		} finally {
			// This method is used to clear SessionContext.
			clearSessionContext();
		}

	}

	/**
	 * This method uses the DocumentId parameter to retrieve the content of
	 *  the file.
	 * 
	 * 
	 *  @param DocumentId, SecurityContext.
	 *  <li> DocumentId -Contains unique identifier of the file 
	 *       whose content is being retrieved. 
	 *  <li>SecurityContext -  A SecurityContext interface abstracts the   
	 *       information of Principal available to the REST service.
	 *        
	 *  @return DocumentContent.
	 *  <li>If we get 200 as a status that means that our method is 
	 *  successful, 404 means that the document was not found and
	 *  500 means that our method has encountered a problem and we will
	 *  be unable to retrieve the content of the file.
	 *  
	 */
	@GET
	@Path("/{documentId}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	public Response getDocument(@PathParam("documentId") String docId,
			@Context SecurityContext sc) throws NotFoundException,
			ImagingException, JsonProcessingException, IOException {

		Response response = null;
		try {
			// Builds the session data
			SessionData sessionData = ImagingRestUtils.buildSessionData();
			// DocumentServiceImpl class
			// constructor, having sessionData as parameter, is called
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
			Document doc = dsi.retrieveDoc(docId);
			// retrieveRest method of DocumentServiceImpl is used to get the
			// document
			// based on its id.
			final DataHandler dh = dsi.retrieveRest(docId);

			// Retrieve file name for Content-Disposition header
			String fileName = (doc != null && doc.getName() != null && !doc
					.getName().trim().isEmpty()) ? doc.getName() : "download";
			// If document not found
			if (dh == null) {
				String exMessage = ApiMessages
						.getMessage(SessionContext.getUserLocale(),
								"DOCUMENT_NOT_FOUND", new Object[] { docId });
				response = Response.status(Response.Status.NOT_FOUND)
						.entity("Not Found: " + exMessage)
						.type(MediaType.TEXT_PLAIN).build();
				return response;
			}

			String safeFileName = fileName.replaceAll("[\\r\\n\"]", "_")
					.replaceAll("[/\\\\]", "_");
			StreamingOutput body = new StreamingOutput() {
				@Override
				public void write(OutputStream os) throws IOException {
					InputStream in = null;
					try {
						in = dh.getInputStream();
						byte[] buf = new byte[8192];
						int r;
						while ((r = in.read(buf)) != -1) {
							os.write(buf, 0, r);
						}
						os.flush();
					} catch (Exception e) {
						if (e instanceof IOException) {
							throw (IOException) e;
						}
						throw new IOException(e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception ignore) {
							}
						}
					}
				}
			};
			response = Response.ok(body, MediaType.APPLICATION_OCTET_STREAM)
					.header("Content-Disposition",
							"attachment; filename=\"" + safeFileName + "\"")
					.build();
		} catch (ImagingException ex) {
			String exMessage = ex.getLocalizedMessage();
			response = Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Internal Server Exception: " + exMessage)
					.type(MediaType.TEXT_PLAIN).build();
			return response;
		} catch (Exception ex) {
			String exMessage = ex.getLocalizedMessage();

			response = Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Internal Server Exception: " + exMessage)
					.type(MediaType.TEXT_PLAIN).build();
			return response;

		} finally {
			// This method is used to clear SessionContext.
			clearSessionContext();
		}
		return response;
	}

	/**
	 * This method takes the parameter DocumentId and version and retrieves
	 *  the specified version of the file.
	 * 
	 * 
	 *  @param DocumentId, version, SecurityContext.
	 *  <li> DocumentId -Contains unique identifier of the file 
	 *       whose content is being retrieved. 
	 *  <li>SecurityContext -  A SecurityContext interface abstracts the 
	 *       information of Principal available to the REST service.
	 *  <li> version - Contains version of the file.     
	 *  @return versionDocument.
	 *  <li>If we get 200 as a status that means that our method is 
	 *  successful, 404 means that the document was not found and
	 *  500 means that our method has encountered a problem and we will
	 *  be unable to get the version document based upon the documentId
	 *  and version. An unparsable version gives a bad request.
	 *  
	 */
	@GET
	@Path("/{documentId}/{version}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	public Response getVersionDocument(
			@PathParam("documentId") String docId,
			@PathParam("version") String version, @Context SecurityContext sc)
			throws ImagingException, JsonProcessingException, IOException,
			NotFoundException {

		// builds the session data
		SessionData sessionData = ImagingRestUtils.buildSessionData();
		long versionLong = 1;
		try {
			versionLong = Long.parseLong(version);
		} catch (NumberFormatException ne) {

			String exMessage = ApiMessages.getMessage(SessionContext
					.getUserLocale(), "UNABLE_TO_PARSE_LONG_PARAMETER",
					new Object[] { "version", version });
			SessionContext.getThreadLocal().remove();
			throw new BadRequestException(exMessage);
		}
		Response response = null;
		try {
			// DocumentServiceImpl class
			// constructor, having sessionData as parameter, is called
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);

			// retrieve document information
			Document doc = dsi.retrieveDoc(docId);
			// retrieveVersionRest method of DocumentServiceImpl is used to get the document
			// based upon its id,version
			final DataHandler dh = dsi.retrieveVersionRest(docId, versionLong);

			// Retrieve file name for Content-Disposition header
			String fileName = (doc != null && doc.getName() != null && !doc
					.getName().trim().isEmpty()) ? doc.getName() : "download";

			// If document not found
			if (dh == null) {
				String exMessage = ApiMessages
						.getMessage(SessionContext.getUserLocale(),
								"DOCUMENT_NOT_FOUND", new Object[] { docId });
				response = Response.status(Response.Status.NOT_FOUND)
						.entity("Not Found: " + exMessage)
						.type(MediaType.TEXT_PLAIN).build();
				return response;
			}
			String safeFileName = fileName.replaceAll("[\\r\\n\"]", "_")
					.replaceAll("[/\\\\]", "_");
			StreamingOutput body = new StreamingOutput() {
				@Override
				public void write(OutputStream os) throws IOException {
					InputStream in = null;
					try {
						in = dh.getInputStream();
						byte[] buf = new byte[8192];
						int r;
						while ((r = in.read(buf)) != -1) {
							os.write(buf, 0, r);
						}
						os.flush();
					} catch (Exception e) {
						if (e instanceof IOException) {
							throw (IOException) e;
						}
						throw new IOException(e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception ignore) {
							}
						}
					}
				}
			};
			response = Response.ok(body, MediaType.APPLICATION_OCTET_STREAM)
					.header("Content-Disposition",
							"attachment; filename=\"" + safeFileName + "\"")
					.build();
		} catch (ImagingException ex) {
			String exMessage = ex.getLocalizedMessage();
			response = Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Internal Server Exception: " + exMessage)
					.type(MediaType.TEXT_PLAIN).build();
			return response;
		} catch (Exception ex) {
			String exMessage = ex.getLocalizedMessage();
			response = Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Internal Server Exception: " + exMessage)
					.type(MediaType.TEXT_PLAIN).build();
			return response;
		} finally {
			// This method is used to clear SessionContext.
			clearSessionContext();
		}
		return response;

	}

	/**
	 * Retrieves the Latest version Rendition
	 * 
	 *  @param documentId(String),withAnnotations(String)
	 *  @param preserveColor(String),outputType(String)
	 *  
	 *  @param pages(String) and SecurityContext.
	 *  <li>DocumentId - String Id of the file.
	 *  <li>withAnnotations - "true", "false"  
	 * 	<li>preserveColor - "true", "false" 
	 *  <li>outputType - "TIFF", "ORIGINALORTIFF".Indicates     
	 *     the output type of the rendition-whether the rendition is in 
	 *     the format of an image(TIFF) or the original document format 
	 *     or TIFF
	 *  <li>pages- Comma separated page numbers, optionally in brackets
	 *  <li>SecurityContext - A SecurityContext interface abstracts the 
	 *     information of Principal available to the REST service.
	 * 	@return Rendition    
	 */
	@GET
	@Path("rendition/{documentId}/{withAnnotations}/{preserveColor}/{outputType}/{pages}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getRendition(
			@PathParam("documentId") String documentId,
			@PathParam("withAnnotations") String withAnnotations,
			@PathParam("preserveColor") String preserveColor,
			@PathParam("outputType") String outputType,
			@PathParam("pages") String pages, @Context SecurityContext sc)
			throws ImagingException, JsonProcessingException,
			NotFoundException {

		try {
			SessionData sessionData = ImagingRestUtils.buildSessionData();
			// parse the String path parameters into booleans and page numbers
			boolean withAnnotationsBoolean = Boolean
					.parseBoolean(withAnnotations);
			boolean preserveColorBoolean = Boolean.parseBoolean(preserveColor);
			int[] pagesIntArray = parsePages(pages);

			RenditionOutput renditionOutputType = null;
			if (outputType.equalsIgnoreCase("TIFF")) {
				renditionOutputType = RenditionOutput.TIFF;
			} else if (outputType.equalsIgnoreCase("ORIGINALORTIFF")) {
				renditionOutputType = RenditionOutput.ORIGINALORTIFF;
			} else {
				String exMessage = ApiMessages.getMessage(SessionContext
						.getUserLocale(), "INVALID_URL_PARAMETER",
						new Object[] { outputType, "outputType" });
				SessionContext.getThreadLocal().remove();
				throw new BadRequestException(exMessage);
			}
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
			Rendition rendition = dsi.retrieveRenditionRest(documentId,
					withAnnotationsBoolean, preserveColorBoolean,
					renditionOutputType, pagesIntArray);
			return Response.ok(
					ImagingRestUtils.getObjectMapper().writeValueAsString(
							rendition)).build();
		} finally {
			clearSessionContext();
		}
	}

	/**
	 * This method is used to get version rendition using documentId,version,withAnnotations ,   
	 *  preserveColorProperties,outputType and pages as path parameters
	 *  
	 *  
	 *  @param documentId(String),version(String)
	 *  @param withAnnotations(String), preserveColor(String)
	 *  @param outputType(String),pages(String)
	 *  and SecurityContext.
	 *  <li>DocumentId - String Id of the file.
	 *  <li>version - Contains version number of the
	 *  file.
	 *  <li>withAnnotations - "true", "false"  
	 * 	<li>preserveColor - "true", "false" 
	 *  <li>outputType - "TIFF", "ORIGINALORTIFF".Indicates     
	 *     the output type of the rendition-whether the rendition is in   
	 *     the format of an image(TIFF) or the original document format or TIFF
	 *  <li>pages- Comma separated page numbers, optionally in brackets.
	 *  <li>SecurityContext - A SecurityContext interface abstracts the 
	 * 	information of Principal available to the REST service
	 *  @return Rendition                 
	 */

	@GET
	@Path("rendition/{documentId}/{version}/{withAnnotations}/{preserveColor}/{outputType}/{pages}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getVersionRendition(
			@PathParam("documentId") String documentId,
			@PathParam("version") String version,
			@PathParam("withAnnotations") String withAnnotations,
			@PathParam("preserveColor") String preserveColor,
			@PathParam("outputType") String outputType,
			@PathParam("pages") String pages, @Context SecurityContext sc)
			throws ImagingException, JsonProcessingException,
			NotFoundException {
		try {
			SessionData sessionData = ImagingRestUtils.buildSessionData();

			long versionLong = 1;
			try {
				versionLong = Long.parseLong(version);
			} catch (NumberFormatException ne) {
				String exMessage = ApiMessages.getMessage(SessionContext
						.getUserLocale(), "UNABLE_TO_PARSE_LONG_PARAMETER",
						new Object[] { "version", version });
				SessionContext.getThreadLocal().remove();
				throw new BadRequestException(exMessage);
			}

			boolean withAnnotationsBoolean = Boolean
					.parseBoolean(withAnnotations);
			boolean preserveColorBoolean = Boolean.parseBoolean(preserveColor);
			int[] pagesIntArray = parsePages(pages);

			RenditionOutput renditionOutputType = null;

			if (outputType.equalsIgnoreCase("TIFF")) {
				renditionOutputType = RenditionOutput.TIFF;
			} else if (outputType.equalsIgnoreCase("ORIGINALORTIFF")) {
				renditionOutputType = RenditionOutput.ORIGINALORTIFF;
			} else {
				String exMessage = ApiMessages.getMessage(SessionContext
						.getUserLocale(), "INVALID_URL_PARAMETER",
						new Object[] { outputType, "outputType" });
				SessionContext.getThreadLocal().remove();
				throw new BadRequestException(exMessage);
			}

			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
			Rendition rendition = dsi.retrieveVersionRenditionRest(documentId,
					versionLong, withAnnotationsBoolean, preserveColorBoolean,
					renditionOutputType, pagesIntArray);
			return Response.ok(
					ImagingRestUtils.getObjectMapper().writeValueAsString(
							rendition)).build();
		} finally {
			clearSessionContext();
		}
	}

	/**
	 * This method is used to retrieve  Page of document by specified settings at the
	 * server side and we retrieve custom settings in terms of key-value 
	 * pairs as a query expression of the request URI.
	 * 
	 * 
	 * @param DocumentId(String),SecurityContext.
	 * <li>DocumentId - String Id of the file.
	 * <li> SecurityContext- A SecurityContext interface abstracts the   
	 *     information of Principal available to the REST service.
	 *  
	 * @return RenderResult of a document by specified custom settings at
	 *  the server side in parameter values.
	 */
	@GET
	@Path("page/{documentId}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getPage(@PathParam("documentId") String documentId,
			@Context SecurityContext sc) throws ImagingException,
			JsonProcessingException, NotFoundException {
		try {
			SessionData sessionData = ImagingRestUtils.buildSessionData();
			QueryExpression queryExp = ImagingRestUtils
					.getQueryExpression(uriInfo);
			RenderOptions ro = new RenderOptions();
			ro.setFitMode(RenderOptions.FitMode.FITSCALE);
			ro.setFormat(RenderOptions.OutputFormat.TIFF);
			ro.setRotation(RenderOptions.RotationStop.ZERO);
			ro.setScaleFactor(100);
			ro.setPageNumber(1);
			ro.setWithAnnotations(true);
			buildRenderOptions(queryExp, ro);
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
			RenderResult renderResult = dsi
					.retrievePageRest(documentId, ro);
			return Response.ok(
					ImagingRestUtils.getObjectMapper().writeValueAsString(
							renderResult)).build();
		} finally {
			clearSessionContext();
		}
	}

	/**
	 * This method is used to retrieve  Page of the given version of a document by specified   
	 * settings at the server side and we retrieve custom settings in terms of key-value 
	 * pairs as a query expression of the request URI.
	 * 
	 * 
	 * @param DocumentId(String),version(String),
	 * @param SecurityContext.
	 * <li>DocumentId - String Id of the file.
	 * <li> Version- Contains version number of the file.   
	 * <li> SecurityContext- A SecurityContext interface abstracts the 
	 *      information of Principal available to the REST service.
	 *      
	 * @return RenderResult
	 */
	@GET
	@Path("page/{documentId}/{version}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getVersionPage(
			@PathParam("documentId") String documentId,
			@PathParam("version") String version,
			@Context SecurityContext sc) throws ImagingException,
			JsonProcessingException, NotFoundException {
		try {
			QueryExpression queryExp = ImagingRestUtils
					.getQueryExpression(uriInfo);
			SessionData sessionData = ImagingRestUtils.buildSessionData();

			long versionLong = 1;
			try {
				versionLong = Long.parseLong(version);
			} catch (NumberFormatException ne) {
				String exMessage = ApiMessages.getMessage(SessionContext
						.getUserLocale(), "UNABLE_TO_PARSE_LONG_PARAMETER",
						new Object[] { "version", version });
				SessionContext.getThreadLocal().remove();
				throw new BadRequestException(exMessage);
			}
			RenderOptions ro = new RenderOptions();
			ro.setFitMode(RenderOptions.FitMode.FITSCALE);
			ro.setFormat(RenderOptions.OutputFormat.TIFF);
			ro.setRotation(RenderOptions.RotationStop.ZERO);
			ro.setScaleFactor(100);
			ro.setPageNumber(1);
			ro.setWithAnnotations(true);
			buildRenderOptions(queryExp, ro);
			DocumentServiceImpl dsi = new DocumentServiceImpl(sessionData);
			RenderResult renderResult = dsi.retrieveVersionPageRest(
					documentId, versionLong, ro);
			return Response.ok(
					ImagingRestUtils.getObjectMapper().writeValueAsString(
							renderResult)).build();
		} finally {
			clearSessionContext();
		}
	}

	/**
	 * This class is an implementation used to store input stream as data source.
	 */

	static class InputStreamDataSource implements DataSource {
		private final ByteArrayInputStream inputStream;

		/**
		 * Creates a data source over the given input stream.
		 * 
		 * @param inputStream
		 */

		public InputStreamDataSource(ByteArrayInputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public InputStream getInputStream() {
			return inputStream;
		}

		@Override
		public OutputStream getOutputStream() {
			throw new UnsupportedOperationException(
					"Output stream not supported.");
		}

		@Override
		public String getContentType() {
			return MediaType.APPLICATION_OCTET_STREAM;
		}

		@Override
		public String getName() {
			return "ByteArrayInputStreamDataSource";
		}
	}

	/** The page numbers of a pages path parameter such as [1,2]; one that is no number is a bad request. */
	private static int[] parsePages(String pages) {
		String[] pagesArrayString = pages.replaceAll("\\[", "")
				.replaceAll("]", "").split(",");

		int[] pagesIntArray = new int[pagesArrayString.length];

		for (int i = 0; i < pagesArrayString.length; i++) {
			try {
				pagesIntArray[i] = Integer.valueOf(pagesArrayString[i].trim());
			} catch (NumberFormatException ne) {
				String exMessage = ApiMessages.getMessage(SessionContext
						.getUserLocale(), "UNABLE_TO_PARSE_INTEGER_PARAMETER",
						new Object[] { "pages", pages });
				SessionContext.getThreadLocal().remove();
				throw new BadRequestException(exMessage);
			}
		}
		return pagesIntArray;
	}

	// Applies the "eq" conditions of the query expression to the render
	// options, descending into both sides of logical expressions.
	private void buildRenderOptions(QueryExpression queryExp, RenderOptions ro)
			throws BadRequestException, ImagingException {

		if (queryExp != null) {
			if (queryExp instanceof ConditionalExpression) {
				ConditionalExpression condEx = (ConditionalExpression) queryExp;
				ConditionalOperator op = ((ConditionalExpression) queryExp)
						.getOperator();
				if (!op.name().equalsIgnoreCase("eq")) {
					String exMessage = ApiMessages.getMessage(SessionContext
							.getUserLocale(), "INVALID_QUERY_OPERATOR",
							new Object[] { op.name() });
					SessionContext.getThreadLocal().remove();
					throw new BadRequestException(exMessage);
				}
				String givenArrayOfStrings[] = { "FITMODE", "ROTATION",
						"OUTPUTFORMAT", "SCALEFACTOR", "PAGENUMBER",
						"WITHANNOTATIONS" };
				if (!Arrays.asList(givenArrayOfStrings).contains(
						condEx.getAttribute().toUpperCase())) {
					String exMessage = ApiMessages.getMessage(SessionContext
							.getUserLocale(), "INVALID_QUERY_PARAMETER",
							new Object[] { condEx.getAttribute() });
					SessionContext.getThreadLocal().remove();
					throw new BadRequestException(exMessage);
				}

				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase("fitMode")) {

					if (String.valueOf(condEx.getValue()).equalsIgnoreCase(
							"FITSCALE")) {
						ro.setFitMode(RenderOptions.FitMode.FITSCALE);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("FITHEIGHT")) {
						ro.setFitMode(RenderOptions.FitMode.FITHEIGHT);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("FITWIDTH")) {
						ro.setFitMode(RenderOptions.FitMode.FITWIDTH);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("FITBEST")) {
						ro.setFitMode(RenderOptions.FitMode.FITBEST);
					} else {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.getValue()), "fitMode" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}

				}

				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase("scaleFactor")) {

					int scaleFactor = 100;
					try {
						scaleFactor = Integer.parseInt(String.valueOf(condEx
								.getValue()));
					} catch (NumberFormatException ne) {
						String exMessage = ApiMessages
								.getMessage(SessionContext.getUserLocale(),
										"UNABLE_TO_PARSE_INTEGER_PARAMETER",
										new Object[] { "scaleFactor",
												String.valueOf(condEx.getValue()) });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					if (scaleFactor < RenderOptions.MIN_SCALE_FACTOR || scaleFactor > RenderOptions.MAX_SCALE_FACTOR) {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.
										getValue()), "scaleFactor" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);

					}

					ro.setScaleFactor(scaleFactor);

				}
				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase(
								"OutputFormat")) {
					if (String.valueOf(condEx.getValue()).equalsIgnoreCase(
							"NATIVE")) {
						ro.setFormat(RenderOptions.OutputFormat.NATIVE);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("GIF")) {
						ro.setFormat(RenderOptions.OutputFormat.GIF);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("JPEG")) {
						ro.setFormat(RenderOptions.OutputFormat.JPEG);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("PNG")) {
						ro.setFormat(RenderOptions.OutputFormat.PNG);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("TIFF")) {
						ro.setFormat(RenderOptions.OutputFormat.TIFF);
					} else {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.getValue()), "OutputFormat" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
				}
				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase("rotation")) {
					if (String.valueOf(condEx.getValue()).equalsIgnoreCase(
							"ZERO")) {
						ro.setRotation(RenderOptions.RotationStop.ZERO);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("NINETY")) {
						ro.setRotation(RenderOptions.RotationStop.NINETY);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("ONE_EIGHTY")) {
						ro.setRotation(RenderOptions.RotationStop.ONE_EIGHTY);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("TWO_SEVENTY")) {
						ro.setRotation(RenderOptions.RotationStop.TWO_SEVENTY);
					} else if (String.valueOf(condEx.getValue())
							.equalsIgnoreCase("PAGE")) {
						ro.setRotation(RenderOptions.RotationStop.PAGE);
					} else {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.getValue()), "rotation" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
				}
				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase("pageNumber")) {
					int pageNumber = 1;
					try {
						pageNumber = Integer.parseInt(String.valueOf(condEx
								.getValue()));
					} catch (NumberFormatException nfe) {
						String exMessage = ApiMessages
								.getMessage(SessionContext.getUserLocale(),
										"UNABLE_TO_PARSE_INTEGER_PARAMETER",
										new Object[] { "pageNumber",
												String.valueOf(condEx.getValue()) });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					if (pageNumber <= 0) {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.getValue()), "pageNumber" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					ro.setPageNumber(pageNumber);
				}
				if (condEx.getAttribute() != null
						&& condEx.getAttribute().equalsIgnoreCase(
								"withAnnotations")) {
					boolean bool = true;
					if (!"true".equalsIgnoreCase(String.valueOf(condEx
							.getValue()))
							&& !"false".equalsIgnoreCase(String.valueOf(condEx
									.getValue()))) {
						String exMessage = ApiMessages.getMessage(SessionContext
								.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", 
								new Object[] { String.valueOf(condEx.getValue()), "withAnnotations" });
						SessionContext.getThreadLocal().remove();
						throw new BadRequestException(exMessage);
					}
					bool = Boolean.valueOf(String.valueOf(condEx.getValue()));
					ro.setWithAnnotations(bool);
				}
			} else if (queryExp instanceof LogicalExpression) {
				LogicalExpression logEx = (LogicalExpression) queryExp;
				buildRenderOptions(logEx.getLeftHand(), ro);
				buildRenderOptions(logEx.getRightHand(), ro);
			}

		}
	}

	private void clearSessionContext() {
		SessionContext.getThreadLocal().remove();
	}

}
