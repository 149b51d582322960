/*
 * Receives and serves annotations for imaging documents over HTTP. service() runs first on every
 * request: for a POST it copies the body into a temp file and exposes that file as a request
 * attribute. The body is either XML or, when binary=true, a Java-serialized AnnotationSet that is
 * first converted to XML through the shared JAXB context. It then hands off to the superclass
 * dispatch, which reaches doPost to store the annotations, and deletes the temp file afterwards. A
 * GET is routed by path: getDocumentInformation returns serialized metadata and permissions,
 * getStickyNotes returns an HTML table of note annotations, and any other path streams the stored
 * annotation XML, optionally as Java serialization.
 */
package oracle.imaging.services.annotation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.dms.instrument.PhaseEvent;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.services.HttpDownloader;
import oracle.imaging.services.ImagingServlet;
import oracle.imaging.session.SessionContext;

/**
 * doPost never reads the request body itself; it relies on service() having already stored the
 * buffered body under _REQUESTSTREAM.
 */
public class AnnotationServlet extends ImagingServlet {
	/**
	 * A request attribute containing an input stream to the updated annotations.
	 */
	public static final String _REQUESTSTREAM = AnnotationServlet.class
			.getName() + ".REQUESTSTREAM";

	// File name prefix a temporary files used to cache annotations
	// during updates.
	private static final String TEMP_FILE_PREFIX = "AnnotationServlet.";

	/**
	 * Shared by service(), which marshals binary uploads to XML, and convertInputStreamToBinary,
	 * which unmarshals stored XML. It is transient, so it is excluded from the servlet's own Java
	 * serialization.
	 */
	private transient JAXBContext annotContext = getJaxbContext();

	/**
	 * Logger used only for the temp-file sweep, so it is separate from the per-request logger
	 * returned by getLogger().
	 */
	private static final String LOGGER_NAME = "oracle.imaging.ui";

	static {
		 // Runs once when the class loads, before any request, so files left behind by an earlier
		 // run under the same prefix are removed.
		 removeAllTempFiles();
	}


	/**
	 * Removes all temporary files used to store annotations. Called on class
	 * load to clean up the temp directory from any earlier files that
	 * weren't cleaned up properly.
	 */
	public static void removeAllTempFiles() {
		// Passes the same prefix that service() uses when it creates its temp files, so the sweep
		// is aimed at this servlet's annotation caches.
		TempFileManager.cleanupTempFiles(Logger.getLogger(LOGGER_NAME), TEMP_FILE_PREFIX);
	}


	@Override
	public void init(final ServletConfig p_config) {
		super.init(p_config);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * Wraps every request. For a POST the body is buffered to a temp file before super.service
	 * dispatches to doPost. The finally block closes and deletes that file only after dispatch has
	 * returned, so nothing may keep the stream beyond this call.
	 */
	@Override
	protected void service(final HttpServletRequest p_request,
			final HttpServletResponse p_response) {
		// -----------------------------------------------------------------------------------

		final LogPoint lp = getLogger().logEnteringMethod("service");

		// phaseEvent stays non-null only while the upload timer is running; a normal upload stops
		// it and nulls it, so the finally block stops it only when an exception cut the upload
		// short.
		PhaseEvent phaseEvent = null;
		long token = 0;

		// ------------------------------------------------------------------------
		// Get the annotations from the request and save them to a temp file.
		// Read the file back into an input stream so that it is available to
		// processing and is represented by a stream that can be closed in the
		// finally section of this method.

		File tempFile = null;
		// Nulled right after a successful close, so it is still non-null in the finally block only
		// when writing failed part-way.
		BufferedOutputStream bufOut = null;
		InputStream streamAnnotations = null;

		try {
			// --------------------------------------------------------------------
			// If this is a post, get the new annotations from the request, if
			// there are any.

			if ("post".equalsIgnoreCase(p_request.getMethod())) {
				// Times the whole upload: reading the body, any binary-to-XML conversion and the
				// temp-file write.
				phaseEvent = getPhaseTimer("Uploaded Annotations",
						"Time to load annotations from client");

				token = phaseEvent.start();

				// May be replaced below by an in-memory stream holding the converted XML.
				InputStream bufInp = new BufferedInputStream(
						p_request.getInputStream());

				// --------------------------------------------------------------------
				// Check if we are falling back to post/get binary streams.
				// If so, read using Java Object Deserialization and then
				// convert it to XML for use from JAXB.

				String binaryFormat = getStringRequestParam(p_request, "binary",
						Boolean.FALSE.toString(), false);

				// Only the exact value "true" selects the serialized form; an absent parameter
				// defaults to "false", and any other value means the body is copied as-is.
				if (Boolean.TRUE.toString().equals(binaryFormat)) {
					// The filtering stream rejects any class outside its name lists while
					// readObject resolves class descriptors, so a disallowed type fails before its
					// object is built.
					ObjectInputStream ois = new SafeAnnotationObjectInputStream(
							bufInp);

					Object annotationPayload = ois.readObject();
					// Also covers a stream whose root is a null reference: no class is resolved
					// for it, so the stream's own root check never runs, and className becomes
					// "null".
					if (!(annotationPayload instanceof AnnotationSet)) {
						String className = (null == annotationPayload) ? "null"
								: annotationPayload.getClass().getName();
						throw new InvalidClassException(className,
								"Invalid annotation payload type");
					}
					AnnotationSet annotationSet = (AnnotationSet) annotationPayload;

					// A new Marshaller is created for each request from the shared context.
					Marshaller marshaller = annotContext.createMarshaller();

					// ---------------------------------------------------------------------------
					// Set the annotations marshalling to provide formatted output and default to
					// UTF-8 encoding.

					marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
					marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					marshaller.marshal(annotationSet, bos);

					// Swapping in the XML bytes means the copy loop below writes XML to the temp
					// file in both formats.
					bufInp = new ByteArrayInputStream(bos.toByteArray());
				}

				// ----------------------------------------------------------------------------
				// Write the stream to a temp file.

				tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".dat");

				// The payload is kept on disk so that it can be reopened as a plain stream which
				// the finally block can close.
				bufOut = new BufferedOutputStream(
						new FileOutputStream(tempFile));

				// numWritten counts only bytes that came from the request body; it is used to
				// detect an empty body.
				int bytesRead = 0;
				int numWritten = 0;
				byte[] buffer = new byte[1024];
				while (-1 != (bytesRead = bufInp.read(buffer))) {
					bufOut.write(buffer, 0, bytesRead);
					numWritten += bytesRead;
				}

				// --------------------------------------------------------------------
				// If we read nothing from it, check and see if the
				// annotations can be obtained from the post data as a
				// normal parameter.

				if (0 == numWritten
						&& p_request.getParameterMap().keySet().contains("<?xml version")) {
					// When the body arrived as form data, an XML document beginning "<?xml
					// version=" shows up as a parameter named "<?xml version" whose value is
					// everything after the first '='. Joining the name, '=' and the first value
					// rebuilds the text. For example, the value "\"1.0\"?><a/>" becomes "<?xml
					// version=\"1.0\"?><a/>". Any further values under that name are ignored.
					String[] reqParam = p_request.getParameterMap().get(
							"<?xml version");

					String theRestOfThePost = "<?xml version="
							+ reqParam[0];

					ByteArrayInputStream bis = new ByteArrayInputStream(
							theRestOfThePost.getBytes("UTF-8"));

					while (-1 != (bytesRead = bis.read(buffer))) {
						bufOut.write(buffer, 0, bytesRead);
					}
					bis.close();
				}

				// The writer is flushed and closed before the file is reopened for reading, so
				// every buffered byte is on disk; nulling it keeps the finally block from closing
				// it a second time.
				bufOut.flush();
				bufOut.close();
				bufOut = null;

				// ---------------------------------------------------------------------------
				// Read the file into an input stream that can be closed in
				// the finally section of this method.

				streamAnnotations = new FileInputStream(tempFile);
				// doPost reads this attribute. The stream stays open through super.service and is
				// closed in the finally block below.
				p_request.setAttribute(_REQUESTSTREAM, streamAnnotations);

				// Stopping and nulling here keeps the finally block from stopping the same timer
				// again.
				phaseEvent.stop(token);
				phaseEvent = null;
			}

			// --------------------------------------------------------------------
			// We've loaded files as necessary; now let the superclass method
			// handle the post or get.

			super.service(p_request, p_response);

			// -----------------------------------------------------------------------------------
			// We caught an exception, report it to the client and the error
			// log.
			// -----------------------------------------------------------------------------------

		} catch (final Throwable ex) {
			// Every failure ends here, including deserialization and JAXB errors; the finally
			// block still runs after the return.
			reportThrowable(ex, lp, p_response);
			return;
		} finally {
			// -------------------------------------------------------------
			// Clean up streams and resources used by this method.

			if (null != bufOut) {
				// Cleanup order matters: both file handles are closed before the temp file is
				// deleted.
				try {
					bufOut.close();
				} catch (final Exception ex) {
					getLogger().logException(lp, ex);
				}
			}

			if (null != streamAnnotations) {
				try {
					streamAnnotations.close();
				} catch (final Exception ex) {
					getLogger().logException(lp, ex);
				}
			}

			// Deletion runs only after both streams are closed, and it also covers uploads that
			// failed after the file was created.
			if (null != tempFile) {
				try {
					// Clean up the temp file..
					tempFile.delete();
				} catch (final Exception ex) {
					getLogger().logException(lp, ex);
				}
			}

			// -------------------------------------------------------------
			// Flush the response buffer if need be to ensure the client
			// receives something.

			if (!p_response.isCommitted()) {
				// Flushing an uncommitted response sends the status and headers even when the
				// handler wrote no body.
				try {
					p_response.flushBuffer();
				} catch (final Exception ex) {
					getLogger().logException(lp, ex);
				}
			}

			// Reached only when the upload threw before its timer was stopped.
			if (null != phaseEvent) {
				phaseEvent.stop(token);
			}

			getLogger().exiting(lp);
		}
		// -----------------------------------------------------------------------------------
	}

	/**
	 * '&' is replaced first so that the entities added by the later replacements are not escaped
	 * again. For example, "<a & b>" becomes "<a &amp; b>", then "&lt;a &amp; b>", and finally
	 * "&lt;a &amp; b&gt;".
	 */
	private static String escapeHtml(String htmlString) {
		String escapedHtmlString = htmlString;
		escapedHtmlString = escapedHtmlString.replace("&", "&amp;");
		escapedHtmlString = escapedHtmlString.replace("<", "&lt;");
		escapedHtmlString = escapedHtmlString.replace(">", "&gt;");
		escapedHtmlString = escapedHtmlString.replace("\"", "&quot;");
		escapedHtmlString = escapedHtmlString.replace("'", "&#39;");
		return escapedHtmlString;
	}

	private boolean requestIsDocumentInformation(final String requestPath) {
		// The regex must match the whole path, and the segment must be followed by the end, '?' or
		// '/'. So "/x/getDocumentInformation" and "/getDocumentInformation/7" match, while
		// "/getDocumentInformationX" does not, nor does a path with no slash before the name.
		boolean isDocInfo = requestPath
				.matches(".*/getDocumentInformation([?/].*)?");
		return isDocInfo;
	}

	private boolean requestIsStickyNotes(final String requestPath) {
		// Uses the same whole-path rule as requestIsDocumentInformation, applied to the
		// getStickyNotes segment.
		boolean isStickyNotes = requestPath
				.matches(".*/getStickyNotes([?/].*)?");
		return isStickyNotes;
	}

	/*
	 * Returns an object with permissions info for the doc in the query.
	 */
	private void handleDocumentInformation(
			final HttpServletRequest p_request,
			final HttpServletResponse p_response) {
		// -----------------------------------------------------------------------------------
		final String methodName = "handleAnnotationPermissions";

		// The log point and phase timer wrap the whole lookup; the finally block closes both even
		// on the early returns.
		final LogPoint lp = getLogger().logEnteringMethod(methodName);

		final PhaseEvent phaseEvent = getPhaseTimer(
				"Get Annotation Permissions",
				"Time to get annotation permissions");
		final Logger localLogger = Logger.getLogger("oracle.imaging.service");
		long token = 0;

		try {
			token = phaseEvent.start();

			final ServicesFactory servicesFactory = getImagingServicesFactory(
					p_request, p_response);

			// A null factory ends the request without this method writing anything.
			if (servicesFactory == null) {
				return;
			}

			LocalDocumentService documentService = servicesFactory
					.getDocumentService();

			final String documentId = getStringRequestParam(p_request,
					"documentId", "BAD_VALUE", true);

			final long version = getLongRequestParam(p_request,
					"version", -1, false);

			// An empty or missing documentId gets a 400 before any document lookup.
			if (null == documentId || 0 == documentId.length()) {
				p_response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// Only the properties and permissions sections are requested, which is all the
			// metadata response needs.
			final Document document = documentService.getDocumentVersion(
					documentId, version,
					Document.SectionSet.of(Document.SectionFlag.PROPERTIES,
							Document.SectionFlag.PERMISSIONS));

			final Map<String, Object> returnObject = new HashMap<String, Object>();

			if (null != document) {

				// These defaults are sent when anything below throws. Because userName is assigned
				// first, a failure after that point still sends the real name together with false.
				boolean canModifyAnnotations = false;
				String userName = "";

				try {
					userName = servicesFactory.getUserInfo().getName();
					boolean canOnlyCreatorModify = new IpmSystemConfig()
							.getOnlyCreatorCanModifyAnnotation();
					boolean isAdmin = false;

					SecurityService security = servicesFactory
							.getSecurityService();
					SystemSecurity.Permissions appSystemPermission = security
							.getSystemPermissions(SystemSecurity.SystemArea.APPLICATIONS);

					if (appSystemPermission != null
							&& appSystemPermission.getAdministrator()) {
						isAdmin = true;
					}

					// The value is true when the setting does not restrict changes to creators, or
					// when the user administers the APPLICATIONS area. With the restriction on and
					// a non-admin user it is false.
					canModifyAnnotations = (!canOnlyCreatorModify || isAdmin) ? true
							: false;
					// drop any exceptions and
					// proceed with canModifyAnnotations to be false
				} catch (Exception e) {
					localLogger
							.log(Level.FINE,
									"Exception in determining the current user and if admin or not. Returning false.");
				}

				// These three keys form the map that the client deserializes.
				returnObject.put("DOCUMENT_METADATA", document);
				returnObject.put("CAN_MODIFY_ANNOTATIONS", Boolean
						.valueOf(canModifyAnnotations));
				returnObject.put("USERNAME", userName);
				byte[] documentBytes = null;
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The map is sent with Java serialization. If writing fails, an empty body is
					// sent rather than an error.
					ObjectOutputStream oos = new ObjectOutputStream(bos);
					oos.writeObject(returnObject);
					oos.close();
					documentBytes = bos.toByteArray();
				} catch (IOException ioe) {
					documentBytes = new byte[0];
				}

				InputStream streamDoc = new ByteArrayInputStream(
						documentBytes);

				// The bytes are sent as text/plain under the file name documentId + ".Annot.meta".
				HttpDownloader.sendFileWithCaching(p_response, false, false,
						documentId + ".Annot.meta", "text/plain", streamDoc,
						null, true);
			} else {
				// A null document is turned into an exception, so it is reported through
				// reportThrowable like any other failure.
				throw new IllegalArgumentException();
			}
		} catch (final Throwable ex) {
			reportThrowable(ex, lp, p_response);
			return;
		} finally {
			phaseEvent.stop(token);

			getLogger().exiting(lp);
		}
	}

	/**
	 * Handles the getStickyNotes request for a document.
	 * 
	 * @param p_request
	 *            The client request.
	 * @param p_response
	 *            The response.
	 */
	private void handleStickyNotes(final HttpServletRequest p_request,
			final HttpServletResponse p_response) {
		// -----------------------------------------------------------------------------------
		final String methodName = "handleStickyNotes";

		final LogPoint lp = getLogger().logEnteringMethod(methodName);

		final PhaseEvent phaseEvent = getPhaseTimer("Get Sticky Notes",
				"Time to get sticky notes");

		Logger.getLogger("oracle.imaging.service");
		long token = 0;

		try {
			token = phaseEvent.start();

			// The list stays empty when documentId is blank, which leads to an empty body below.
			List<NoteAnnot> stickyNotes = new ArrayList<NoteAnnot>();

			final ServicesFactory servicesFactory = getImagingServicesFactory(
					p_request, p_response);

			// A null factory ends the request without this method writing anything.
			if (null == servicesFactory) {
				return;
			}

			final String documentId = getStringRequestParam(p_request,
					"documentId", "BAD_VALUE", true);

			// -------------------------------------------------------------------
			// Retrieve the document annotations. Note the returned value could
			// be null, in which case there are no annotations for the document.

			if (null != documentId && 0 < documentId.length()) {
				// -------------------------------------------------------------------
				// If no version is specified we'll get the latest version.

				final long version = getLongRequestParam(p_request,
						"version", -1, false);

				// -------------------------------------------------------------------
				// Make sure we close the stream if it isn't null.
				InputStream annotStream = null;

				// Failures while fetching or parsing are reported through reportException; the
				// method then returns without sending a body.
				try {
					LocalDocumentService documentService = servicesFactory
							.getDocumentService();

					final DataHandler dataHandler = documentService
							.getAnnotationsVersion(documentId, version);

					if (null != dataHandler) {
						annotStream = dataHandler.getInputStream();

						if (null != annotStream) {
							AnnotSerializer serializer = new AnnotSerializer();

							AnnotationSet annots = serializer
									.deserializeAnnotationStream(annotStream);

							// Only NoteAnnot instances, including subclasses, are kept;
							// isAssignableFrom on the runtime class has the same effect as
							// instanceof.
							if (null != annots.getAnnotationList()) {
								final ListIterator<ImagingBaseAnnot> iterAnnots = annots
										.getAnnotationList().listIterator();

								while (iterAnnots.hasNext()) {
									final ImagingBaseAnnot annot = iterAnnots
											.next();

									if (NoteAnnot.class
											.isAssignableFrom(annot.getClass())) {

										final NoteAnnot note = (NoteAnnot) annot;

										stickyNotes.add(note);
									}
								}
							}
						}
					}
				} catch (final Exception e) {
					reportException(e, lp, p_response);
					return;
				} finally {

					if (null != annotStream) {
						try {
							annotStream.close();
						} catch (final Exception ignore) {
							// ignore, the one we reported is more
							// important.
						}
					}
				}
			}

			String stickyNotesString = "";

			// With no notes the body is empty, without a heading or table.
			if (stickyNotes.size() > 0) {
				stickyNotesString += "<h1>Sticky Notes</h1>";
				stickyNotesString += "<table cellspacing=\"0\" cellpadding=\"3\" border=\"0\" width=\"100%\">";
				for (NoteAnnot note : stickyNotes) {
					stickyNotesString += "<tr>";
					stickyNotesString += "<td width=\"5%\" align=\"right\" valign=\"top\" style=\"font-weight:bold; \">";
					stickyNotesString += note.getNoteId();
					stickyNotesString += "</td>";
					stickyNotesString += "<td width=\"95%\" align=\"left\" valign=\"middle\">";

					// The order matters: plain text is extracted, then escaped, then each newline
					// becomes <br/>, so the added tags are not escaped. For example, "a<b\nc"
					// becomes "a&lt;b<br/>c".
					String htmlText = note.getNoteText();
					htmlText = NoteAnnot.getPlainNoteText(htmlText);
					htmlText = escapeHtml(htmlText);
					htmlText = htmlText.replace("\n", "<br/>");
					stickyNotesString += htmlText;
					stickyNotesString += "</td>";
					stickyNotesString += "</tr>";
				}
				stickyNotesString += "</table>";
			}

			byte[] stickyNotesBytes = null;
			// getBytes with no argument encodes using the platform default charset.
			stickyNotesBytes = stickyNotesString.getBytes();

			InputStream streamDoc = new ByteArrayInputStream(stickyNotesBytes);

			// The HTML is sent with content type text/plain under the name StickyNotes.html.
			HttpDownloader.sendFileWithCaching(p_response, false, false,
					"StickyNotes.html", "text/plain", streamDoc, null, true);

		} catch (final Throwable ex) {
			reportThrowable(ex, lp, p_response);
			return;
		} finally {
			phaseEvent.stop(token);
			getLogger().exiting(lp);
		}
	}

	@Override
	protected void doGet(final HttpServletRequest p_request,
			final HttpServletResponse p_response) {
		// -----------------------------------------------------------------------------------
		final String methodName = "doGet";

		final LogPoint lp = getLogger().logEnteringMethod(methodName);

		// The two special paths are handled by their own methods and return at once, so this
		// method's annotation timer never starts for them.
		final String requestPath = getRequestPathInfo(p_request);

		if (null != requestPath && 0 < requestPath.length()) {
			if (requestIsDocumentInformation(requestPath)) {
				handleDocumentInformation(p_request, p_response);
				return;
			}

			if (requestIsStickyNotes(requestPath)) {
				handleStickyNotes(p_request, p_response);
				return;
			}
		}

		final PhaseEvent phaseEvent = getPhaseTimer("Get Annotations",
				"Time to get annotations");

		long token = 0;
		InputStream stmAnnotations = null;
		InputStream stmAnnotationsBinary = null;

		try {
			token = phaseEvent.start();

			final ServicesFactory servicesFactory = getImagingServicesFactory(
					p_request, p_response);

			// A null factory ends the request without this method writing a response.
			if (null == servicesFactory) {
				return;
			}

			LocalDocumentService documentService = servicesFactory
					.getDocumentService();

			final String documentId = getStringRequestParam(p_request,
					"documentId", "BAD_VALUE", true);

			final long version = getLongRequestParam(p_request,
					"version", -1, false);

			// An empty or missing documentId gets a 400 before the annotation lookup.
			if (null == documentId || 0 == documentId.length()) {
				p_response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// A null handler means no annotations were found; it is raised as
			// IllegalArgumentException and reported like other failures.
			final DataHandler dataHandler = documentService
					.getAnnotationsVersion(documentId, version);

			if (null != dataHandler) {
				// -------------------------------------------------------------------
				// Send the annotations to the client.

				stmAnnotations = dataHandler.getInputStream();

				final String binaryFormat = getStringRequestParam(p_request,
						"binary", Boolean.FALSE.toString(), false);

				// The conversion parses the whole XML into memory and re-serializes it, so the
				// binary form is fully buffered before sending.
				if (Boolean.TRUE.toString().equals(binaryFormat)) {
					stmAnnotationsBinary = convertInputStreamToBinary(stmAnnotations);
				}

				// The converted stream is sent whenever one exists; otherwise the stored XML
				// stream is sent unchanged.
				HttpDownloader.sendFileWithCaching(p_response, false, false,
						documentId + ".Annot.ant", "text/plain",
						null != stmAnnotationsBinary ? stmAnnotationsBinary
								: stmAnnotations, null, true);
			} else {
				throw new IllegalArgumentException();
			}
		} catch (final Throwable ex) {
			reportThrowable(ex, lp, p_response);
			return;
		} finally {
			// -------------------------------------------------------------------
			// Clean up resources.
			phaseEvent.stop(token);

			// Both streams are closed here even though the conversion already closed
			// stmAnnotations on success; errors from a second close are ignored.
			getLogger().exiting(lp);

			// Ignore most errors. The error we already reported to the client
			// is more important.

			if (null != stmAnnotations) {
				try {
					stmAnnotations.close();
				} catch (final Exception ignore) {
				}
			}

			if (null != stmAnnotationsBinary) {
				try {
					stmAnnotationsBinary.close();
				} catch (final Exception ignore) {
				}
			}
		}
	}

	/**
	 * Turns stored XML into a Java-serialized AnnotationSet: JAXB builds the object and
	 * ObjectOutputStream writes it into memory. Malformed XML or a read error yields an empty
	 * AnnotationSet, so the client receives a serialized empty set instead of an error. A failed
	 * write yields zero bytes.
	 */
	private InputStream convertInputStreamToBinary(
			final InputStream stmAnnotations) {
		AnnotationSet mgr = null;
		try {
			Unmarshaller unmarshaller = annotContext.createUnmarshaller();

			// ---------------------------------------------------------------------------
			// First unmarshal the xml as manager

			mgr = (AnnotationSet) unmarshaller.unmarshal(stmAnnotations);

			// The input is closed here only on a successful parse; the caller's finally block
			// closes it in every case.
			stmAnnotations.close();
		} catch (JAXBException e) {
			mgr = new AnnotationSet();
		} catch (IOException ioe) {
			mgr = new AnnotationSet();
		}

		byte[] annotBytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(mgr);
			oos.close();
			annotBytes = bos.toByteArray();
		} catch (IOException ioe) {
			annotBytes = new byte[0];
		}
		return new ByteArrayInputStream(annotBytes);
	}

	@Override
	protected void doPost(final HttpServletRequest p_request,
			final HttpServletResponse p_response) {
		// -----------------------------------------------------------------------------------
		final String methodName = "doPost";

		final LogPoint lp = getLogger().logEnteringMethod(methodName);

		final PhaseEvent phaseEvent = getPhaseTimer("Set Annotations",
				"Time to set annotations");

		long token = 0;

		try {
			// Only the service lookup, the version check and the store are timed here; the upload
			// was timed in service().
			token = phaseEvent.start();

			final ServicesFactory servicesFactory = getImagingServicesFactory(
					p_request, p_response);

			if (null == servicesFactory) {
				return;
			}

			// --------------------------------------------------------------------
			// Get the stream of annotations we saved off in the service
			// method. Make a data handler on it for use elsewhere.

			final InputStream streamAnnotations = (InputStream) p_request
					.getAttribute(_REQUESTSTREAM);

			// The anonymous subclass hands every reader the data source's stream, which is the
			// same temp-file stream.
			final DataHandler dataHandler = new DataHandler(
					new InputStreamDataSource(streamAnnotations)) {
				@Override
				public InputStream getInputStream() throws IOException {
					return getDataSource().getInputStream();
				}
			};

			// --------------------------------------------------------------------
			// This is a post, set new annotations.

			final String documentId = getStringRequestParam(p_request,
					"documentId", "BAD_VALUE", true);

			final long version = getLongRequestParam(p_request,
					"version", -1, false);

			DocumentService documentService = servicesFactory
					.getDocumentService();

			// Check if the annotations are still valid.

			final Document currentDoc = documentService.getDocument(
					documentId,
					Document.SectionSet.of(Document.SectionFlag.PROPERTIES));

			// This is an optimistic check. A version of -1 (absent) skips it. Otherwise the
			// client's version must equal the document's current one. For example, if the client
			// edited version 3 and the document is now at 4, error TCM-03037 is thrown and nothing
			// is stored.
			if (-1 != version && currentDoc.getProperties().getVersion() != version) {
				throw new ImagingException(SessionContext.getUserLocale(),
								"TCM-03037", new String[] {});
			}

			// The store is keyed only by documentId; the version took part only in the check
			// above.
			documentService.setAnnotations(documentId, dataHandler);

		} catch (final Throwable ex) {
			// No return is needed here because nothing follows the finally block.
			reportThrowable(ex, lp, p_response);
		} finally {
			phaseEvent.stop(token);

			getLogger().exiting(lp);
		}

		// -----------------------------------------------------------------------------------
	}

	/**
	 * Returns null when the context cannot be built; the exception message is logged only at FINE.
	 */
	private static JAXBContext getJaxbContext() {
		final String methodName = "getJaxbContext";

		final Logger localLogger = Logger.getLogger("oracle.imaging.service");

		localLogger.log(Level.FINE, "Entering " + methodName);
		JAXBContext jaxbContext = null;

		try {
			jaxbContext = JAXBContext.newInstance(AnnotationSet.class);

		} catch (final Exception e) {
			localLogger.log(Level.FINE, e.getMessage());
			return jaxbContext;
		} finally {
			localLogger.log(Level.FINE, "Leaving " + methodName);
		}
		return jaxbContext;
	}

	/**
	 * Limits which classes readObject may resolve. The first non-primitive class must be
	 * AnnotationSet, and every later one must appear in one of the two name sets. Proxy classes
	 * are always rejected.
	 */
	private static final class SafeAnnotationObjectInputStream extends ObjectInputStream {

		private static final String ANNOTATION_SET_CLASS =
				"oracle.imaging.rendering.annotation.AnnotationSet";

		/**
		 * Names are compared exactly as Class.getName returns them, so nested enums and types use
		 * '$'.
		 */
		private static final Set<String> ALLOWED_ANNOTATION_CLASSES =
				Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
						ANNOTATION_SET_CLASS,
						"oracle.external.annots.ImagingBaseAnnot",
						// the viewer model's bases of the annotation base and point
						"imaging.viewer.model.legacy.ImagingBaseAnnot",
						"imaging.viewer.model.legacy.ImagingBaseAnnot$AnnotationType",
						"imaging.viewer.model.legacy.AnnotPoint",
						"oracle.external.annots.ImagingBaseAnnot$AnnotationType",
						"oracle.external.annots.ImagingGuiAnnot",
						"oracle.external.annots.RectangleBaseAnnot",
						"oracle.external.annots.PointBaseAnnot",
						"oracle.external.annots.AnnotColor",
						"oracle.external.annots.AnnotPoint",
						"oracle.external.annots.HighlightAnnot",
						"oracle.external.annots.LineAnnot",
						"oracle.external.annots.LineAnnot$ArrowType",
						"oracle.external.annots.NoteAnnot",
						"oracle.external.annots.RedactAnnot",
						"oracle.external.annots.RotationAnnot",
						"oracle.external.annots.RotationAnnot$PageRotationStops",
						"oracle.external.annots.StampAnnot",
						"oracle.external.annots.StampAnnot$StampType",
						"oracle.external.annots.StampAnnot$StampRotationStops",
						"oracle.external.annots.StampAnnot$StampScaleMultiplier",
						"oracle.external.annots.TextAnnot",
						"oracle.external.annots.TextAnnot$TextRotationStops")));

		/**
		 * Value types that annotation fields may hold. Number and Enum are listed because the
		 * stream descriptors of Integer and of enum constants include those superclasses, and each
		 * descriptor goes through resolveClass.
		 */
		private static final Set<String> ALLOWED_ANNOTATION_VALUE_CLASSES =
				Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
						"java.lang.Enum",
						"java.lang.Integer",
						"java.lang.Number",
						"java.lang.String",
						"java.util.ArrayList")));

		/**
		 * Set per stream instance; it flips on the first non-primitive class resolved, which is
		 * the top-level object's class.
		 */
		private boolean rootClassSeen;

		private SafeAnnotationObjectInputStream(final InputStream inputStream)
				throws IOException {
			super(inputStream);
		}

		@Override
		protected Class<?> resolveClass(final ObjectStreamClass desc)
				throws IOException, ClassNotFoundException {
			// The class is loaded first so the check can unwrap array types, and the check throws
			// before the class is returned for building an instance.
			Class<?> serialClass = super.resolveClass(desc);
			validateSerialClass(serialClass);
			return serialClass;
		}

		@Override
		protected Class<?> resolveProxyClass(final String[] interfaces)
				throws IOException, ClassNotFoundException {
			throw new InvalidClassException("java.lang.reflect.Proxy",
					"Proxy classes are not allowed in annotation payloads");
		}

		private void validateSerialClass(final Class<?> serialClass)
				throws InvalidClassException {
			Class<?> classToCheck = serialClass;
			// Arrays are checked by their element type, for example AnnotPoint[][] as AnnotPoint;
			// primitive element types such as int[] pass.
			while (classToCheck.isArray()) {
				classToCheck = classToCheck.getComponentType();
			}
			if (classToCheck.isPrimitive()) {
				return;
			}

			String className = classToCheck.getName();
			// Only the first resolved class is held to the root rule; every later class goes
			// through the set lookup below.
			if (!rootClassSeen) {
				rootClassSeen = true;
				if (!ANNOTATION_SET_CLASS.equals(className)) {
					throw new InvalidClassException(className,
							"Invalid annotation payload type");
				}
				return;
			}

			if (!ALLOWED_ANNOTATION_CLASSES.contains(className)
					&& !ALLOWED_ANNOTATION_VALUE_CLASSES.contains(className)) {
				throw new InvalidClassException(className,
						"Class is not allowed in annotation payloads");
			}
		}
	}

}
