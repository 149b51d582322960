/*
 * Migrates legacy imaging data into the content server. It reads a legacy annotation stream from a
 * child item, converts each annotation into the new page-based Document model and checks the
 * result in as an XML rendition of the parent item. Supporting content is copied to a temporary
 * file and checked in as another rendition of the parent. An application XML file is read to turn
 * each application's group and role permissions into role privileges on a per-application security
 * group. Lock, environment and role-table helpers support these steps and share state only through
 * the server's shared objects and binders.
 */
package imaging.viewer.migration;

import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.UCMDocInfo;
import imaging.viewer.model.document.AuditEvent;
import imaging.viewer.model.document.AuditEventType;
import imaging.viewer.model.document.CustomField;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.HighlightAnnotation;
import imaging.viewer.model.document.LineAnnotation;
import imaging.viewer.model.document.NoteAnnotation;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.model.document.Permission;
import imaging.viewer.model.document.RedactAnnotation;
import imaging.viewer.model.document.StampAnnotation;
import imaging.viewer.model.document.TextAnnotation;
import imaging.viewer.model.legacy.AnnotSerializer;
import imaging.viewer.model.legacy.AnnotationSet;
import imaging.viewer.model.legacy.ImagingBaseAnnot;
import imaging.viewer.model.legacy.ImagingGuiAnnot;
import imaging.viewer.model.legacy.LineAnnot;
import imaging.viewer.model.legacy.NoteAnnot;
import imaging.viewer.model.legacy.PointBaseAnnot;
import imaging.viewer.model.legacy.RectangleBaseAnnot;
import imaging.viewer.model.legacy.RotationAnnot;
import imaging.viewer.model.legacy.StampAnnot;
import imaging.viewer.model.legacy.TextAnnot;
import imaging.viewer.model.metadata.AnnotationType;
import imaging.viewer.model.metadata.CustomFieldType;
import imaging.viewer.provider.ViewerMetadataProvider;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.shared.RoleDefinitions;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IpmMigrationsUtils {
	/**
	 * Builds the page map for the new document from the parent's ipmParentPageCount, creating
	 * pages 1 through that count and appending each to the document. The map is new, so the loop
	 * starts at 1: a count of "3" creates pages 1, 2 and 3. A missing or empty count gives an
	 * empty map, and convertAnnot then creates pages only as annotations refer to them.
	 */
	private static Map<Integer, Page> getPagesMap(Document newAnnotsDoc, DataBinder parentBinder, Workspace m_workspace)
			throws DataException, ServiceException {
		Map<Integer, Page> pagesMap;
		parentBinder.getLocal("ipmParentId");
		String parentPageCount = parentBinder.getLocal("ipmParentPageCount");
		int noOfPages = 0;
		pagesMap = new HashMap<Integer, Page>();
		if (parentPageCount != null && parentPageCount.length() > 0) {
			noOfPages = Integer.parseInt(parentPageCount);
			int page;

			for (page = pagesMap.size() + 1; page <= noOfPages; page++) {
				pagesMap.put(page, addNewPage(newAnnotsDoc, page));
			}
		}
		return pagesMap;
	}

	/**
	 * Creates a page with the given id, links it to its parent document and appends it to the
	 * document's page list, so pages appear in the list in creation order.
	 */
	private static Page addNewPage(Document parentDocument, int id) {
		Page newPage = new Page(parentDocument, id);
		newPage.setParentDocument(parentDocument);
		newPage.setId(id);
		java.util.List<Page> pages = parentDocument.getPage();
		Report.trace("imaging", "adding page " + id + " to document pages ", null);
		pages.add(newPage);
		return newPage;
	}

	/**
	 * This method reads the annotation stream in the legacy format and
	 * converts it into the new document format
	 * 
	 * @param oldStream
	 * @param newAnnotationsDocument
	 * @param parentBinder
	 * @param m_workspace
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void convertAnnot(InputStream oldStream, Document newAnnotationsDocument, DataBinder parentBinder,
			Workspace m_workspace) throws DataException, ServiceException {

		// deserialize the old stream
		AnnotSerializer serializer = new AnnotSerializer();
		// Every later step works on the deserialized set; the stream is read here and nothing
		// below reads it again.
		AnnotationSet annotSet = serializer.deserializeAnnotationStream(oldStream);

		// set the version of output new stream (increment the version after
		// migration completion)
		newAnnotationsDocument.setVersion(annotSet.getVersion().intValue() + 1);

		// get list of old annotations
		List<ImagingBaseAnnot> allAnnots = annotSet.getAnnotationList();

		// create pagesMap before adding Annots
		Map<Integer, Page> pagesMap = getPagesMap(newAnnotationsDocument, parentBinder, m_workspace);

		// Both working variables are reset at the top of each iteration so that values from an
		// earlier annotation never leak into the next one.
		ImagingGuiAnnot guiOldAnnot;
		PageAnnotation pageAnnot;

		Report.trace("imaging", "Annots Size is " + allAnnots.size(), null);
		if (null != allAnnots && 0 < allAnnots.size()) {
			for (ImagingBaseAnnot oldAnnot : allAnnots) {
				// init both variables to null
				pageAnnot = null;
				guiOldAnnot = null;
				// get pageNo of current oldAnnot
				int annotPage = oldAnnot.getPageNumber();
				Report.trace("imaging", "annotPage number " + annotPage, null);
				// get the corresponding newPage object from pagemap
				Page newPage = pagesMap.get(annotPage);

				// if newPage object does not exist then create it and add to
				// newAnnotationsDocument and pagesMap
				if (newPage == null) {
					// Pages referenced by an annotation but beyond the parent page count are
					// created on demand. For example, with a count of 2 and an annotation on page
					// 5, page 5 is appended after pages 1 and 2, and pages 3 and 4 are not
					// created.
					newPage = new Page(newAnnotationsDocument, annotPage);
					newPage.setParentDocument(newAnnotationsDocument);
					newAnnotationsDocument.getPage().add(newPage);
					// add to pages map
					pagesMap.put(annotPage, newPage);
				}

				// set rotation
				if (ImagingBaseAnnot.AnnotationType.ROTATION == oldAnnot.getAnnnotType()) {
					// A rotation does not become a page annotation; it only sets the page
					// orientation, so when a page has several rotations the last one in the stream
					// wins.
					RotationAnnot rotAnnot = (RotationAnnot) oldAnnot;
					newPage.setOrientation(rotAnnot.getRotationStop().value());

				} else {
					// Annotations that are neither rotations nor ImagingGuiAnnot instances are
					// passed over without producing anything.
					if (oldAnnot instanceof ImagingGuiAnnot) {
						guiOldAnnot = (ImagingGuiAnnot) oldAnnot;

						// set redact annotation
						if (ImagingBaseAnnot.AnnotationType.REDACT == oldAnnot.getAnnnotType()) {

							// Redactions keep the legacy start point as the location, and width
							// and height are end minus start with no reordering. An end point left
							// of or above the start therefore gives a negative size.
							RectangleBaseAnnot rectBaseAnnot = (RectangleBaseAnnot) oldAnnot;

							pageAnnot = new RedactAnnotation();
							// set locX
							pageAnnot.setLocX((float) rectBaseAnnot.getStartPoint().getX());
							// set locY
							pageAnnot.setLocY((float) rectBaseAnnot.getStartPoint().getY());
							// set width
							pageAnnot.setWidth((float) (rectBaseAnnot.getEndPoint().getX()
									- rectBaseAnnot.getStartPoint().getX()));
							// set height
							pageAnnot.setHeight((float) (rectBaseAnnot.getEndPoint().getY()
									- rectBaseAnnot.getStartPoint().getY()));

							// set background color
							pageAnnot.setBgColor(guiOldAnnot.getColor());
						}

						// set line annotation
						if (ImagingBaseAnnot.AnnotationType.LINE == oldAnnot.getAnnnotType()) {

							LineAnnot lineAnnot = (LineAnnot) oldAnnot;

							// Unlike the rectangle types, a line's box is normalised: its location
							// is the smaller coordinate on each axis and its sizes are absolute
							// differences, so the drawing direction does not move the box.
							pageAnnot = new LineAnnotation();
							pageAnnot.setFgColor(guiOldAnnot.getColor());

							pageAnnot.setLocX((float) Math.min(lineAnnot.getStartPoint().getX(), lineAnnot.getEndPoint()
									.getX()));
							pageAnnot.setLocY((float) Math.min(lineAnnot.getStartPoint().getY(), lineAnnot.getEndPoint()
									.getY()));

							// if endPoint and startPoint have same X coordinates
							if (lineAnnot.getEndPoint().getX() - lineAnnot.getStartPoint().getX() == 0) {
								// A vertical line would have zero width, so the box is shifted
								// left by 0.01 and given width 0.01. For example, start (10,5) and
								// end (10,20) give locX 9.99 and width 0.01.
								pageAnnot.setLocX(pageAnnot.getLocX() - 0.01f);
								pageAnnot.setWidth(0.01f);
							} else {
								// The width is rounded to at most three fraction digits by
								// formatting and parsing it again. For example, a difference of
								// 12.34567 becomes "12.346" and then 12.346f.
								DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
								df.setMaximumFractionDigits(3);
								pageAnnot.setWidth(Float.parseFloat(df.format(Math.abs(lineAnnot.getEndPoint().getX()
										- lineAnnot.getStartPoint().getX()))));
							}

							// if endPoint and startPoint have same Y coordinates
							if (lineAnnot.getEndPoint().getY() - lineAnnot.getStartPoint().getY() == 0) {
								// The same 0.01 shift and size are applied on the Y axis for
								// horizontal lines, so neither box dimension is ever zero.
								pageAnnot.setLocY(pageAnnot.getLocY() - 0.01f);
								pageAnnot.setHeight(0.01f);
							} else {
								DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
								df.setMaximumFractionDigits(3);
								pageAnnot.setHeight(Float.parseFloat(df.format(Math.abs(lineAnnot.getEndPoint().getY()
										- lineAnnot.getStartPoint().getY()))));
							}

							// The line's direction in degrees comes from atan2 and is moved into 0
							// to 360, then turned back by 45 and wrapped. For example, (0,0) to
							// (10,10) gives 45 and orientation 0, a rightward line gives 0 then
							// 315, and a leftward line gives 180 then 135. The int cast drops
							// fractions, so 30.7 becomes 30 and then 345.
							float angle = (float) Math.toDegrees(Math.atan2(
									lineAnnot.getEndPoint().getY() - lineAnnot.getStartPoint().getY(),
									lineAnnot.getEndPoint().getX() - lineAnnot.getStartPoint().getX()));
							if (angle < 0) {
								angle = angle + 360;
							}
							int orientation = (int) angle - 45;
							if (orientation < 0) {
								orientation = orientation + 360;
							}

							pageAnnot.setOrientation(orientation);

							// set annotation type
							AnnotationType type = ViewerMetadataProvider.getInstance(parentBinder.get("dUser"))
									.getAnnotationType(pageAnnot.getClass().getName());

							pageAnnot.setType(type);

							for (CustomFieldType fieldType : pageAnnot.getType().getNumericFieldTypeOrSelectOneFieldType()) {
								// The arrow type is stored under its legacy enum constant name,
								// and only when the metadata type declares an arrowType field.
								if ("arrowType".equals(fieldType.getName())) {
									pageAnnot.getCustomField().add(
											new CustomField(fieldType, "arrowType", lineAnnot.getArrowType().name()));
								}
							}

							for (CustomFieldType fieldType : pageAnnot.getType().getNumericFieldTypeOrSelectOneFieldType()) {
								if ("lineWeight".equals(fieldType.getName())) {
									// A legacy weight of zero or less is stored as "1", so the
									// stored line weight is always positive.
									if (lineAnnot.getLineWeight() > 0) {
										pageAnnot.getCustomField().add(
												new CustomField(fieldType, "lineWeight", String.valueOf(lineAnnot
														.getLineWeight())));
									} else {
										pageAnnot.getCustomField().add(new CustomField(fieldType, "lineWeight", "1"));
									}

								}
							}
						}

						// set note annotation
						if (ImagingBaseAnnot.AnnotationType.NOTE == oldAnnot.getAnnnotType()) {
							PointBaseAnnot pointAnnot = (PointBaseAnnot) oldAnnot;
							NoteAnnot noteAnnot = (NoteAnnot) oldAnnot;

							// Notes take their background from the legacy colour but always get
							// black text and the "MISC.NOTE" background image. Their position is a
							// centre taken from the placement point, not a box.
							pageAnnot = new NoteAnnotation();
							pageAnnot.setBgColor(guiOldAnnot.getColor());
							pageAnnot.setFgColor(Color.BLACK);
							pageAnnot.setBgImage("MISC.NOTE");
							pageAnnot.setOrientation(noteAnnot.getRotationValue());
							pageAnnot.setNote(noteAnnot.getNoteText());

							pageAnnot.setCenterX((float) pointAnnot.getPlacementPoint().getX());
							pageAnnot.setCenterY((float) pointAnnot.getPlacementPoint().getY());

						}

						// set stamp annotation
						if (ImagingBaseAnnot.AnnotationType.STAMP == oldAnnot.getAnnnotType()) {
							PointBaseAnnot pointAnnot = (PointBaseAnnot) oldAnnot;
							StampAnnot stampAnnot = (StampAnnot) oldAnnot;

							pageAnnot = new StampAnnotation();
							pageAnnot.setFgColor(guiOldAnnot.getColor());
							// The stamp image key is built as "STAMPS." followed by the legacy
							// stamp enum name. A stamp type named X therefore maps to "STAMPS.X".
							String stampType = stampAnnot.getStampType().name();
							String curStampType = "STAMPS." + stampType;
							Report.trace("imaging", "Value of curStampType is " + curStampType, null);
							pageAnnot.setBgImage(curStampType);
							pageAnnot.setOrientation(stampAnnot.getRotation().value());

							pageAnnot.setCenterX((float) pointAnnot.getPlacementPoint().getX());
							pageAnnot.setCenterY((float) pointAnnot.getPlacementPoint().getY());

						}

						// set highlight annotation
						if (ImagingBaseAnnot.AnnotationType.HIGHLIGHT == oldAnnot.getAnnnotType()) {
							RectangleBaseAnnot rectBaseAnnot = (RectangleBaseAnnot) oldAnnot;

							// Highlights keep the legacy colour as background and always use
							// yellow as foreground. Their box is taken from start and end points
							// exactly as for redactions.
							pageAnnot = new HighlightAnnotation();
							// set locX
							pageAnnot.setLocX((float) rectBaseAnnot.getStartPoint().getX());
							// set locY
							pageAnnot.setLocY((float) rectBaseAnnot.getStartPoint().getY());
							// set width
							pageAnnot.setWidth((float) (rectBaseAnnot.getEndPoint().getX()
									- rectBaseAnnot.getStartPoint().getX()));
							// set height
							pageAnnot.setHeight((float) (rectBaseAnnot.getEndPoint().getY()
									- rectBaseAnnot.getStartPoint().getY()));

							// set background color
							pageAnnot.setBgColor(guiOldAnnot.getColor());
							// set foreground color
							pageAnnot.setFgColor(Color.YELLOW);

						}

						// set text annotation
						if (ImagingBaseAnnot.AnnotationType.TEXT == oldAnnot.getAnnnotType()) {
							RectangleBaseAnnot rectBaseAnnot = (RectangleBaseAnnot) oldAnnot;
							TextAnnot textAnnot = (TextAnnot) oldAnnot;

							// Text annotations copy the rectangle box and, beyond that, rotation,
							// text and border colours, content, font name and height from the
							// legacy text annotation.
							pageAnnot = new TextAnnotation();
							// set locX
							pageAnnot.setLocX((float) rectBaseAnnot.getStartPoint().getX());
							// set locY
							pageAnnot.setLocY((float) rectBaseAnnot.getStartPoint().getY());
							// set width
							pageAnnot.setWidth((float) (rectBaseAnnot.getEndPoint().getX()
									- rectBaseAnnot.getStartPoint().getX()));
							// set height
							pageAnnot.setHeight((float) (rectBaseAnnot.getEndPoint().getY()
									- rectBaseAnnot.getStartPoint().getY()));

							// set background color
							pageAnnot.setBgColor(guiOldAnnot.getColor());
							// set rotation
							pageAnnot.setOrientation(textAnnot.getRotation().value());

							// set foreground color
							pageAnnot.setFgColor(textAnnot.getTextColor());
							// set border color
							pageAnnot.setBorderColor(textAnnot.getBorderColor());
							// set text content
							pageAnnot.setText(textAnnot.getTextContent());
							// set font Name
							pageAnnot.setFontName(textAnnot.getFontName());
							// set fontHeight
							pageAnnot.setFontHeight(textAnnot.getFontHeight());

						}
						// The new id is everything after the third hyphen of the legacy unique id,
						// because the split limit keeps later hyphens. For example, "a-b-c-d-e"
						// gives "d-e". An id with fewer than three hyphens makes the index throw
						// ArrayIndexOutOfBoundsException.
						String[] oldAnnotId = oldAnnot.getUniqueId().split("-", 4);
						pageAnnot.setId(oldAnnotId[3]);

						// set editability
						pageAnnot.setEditable(!guiOldAnnot.isReadOnly());

						// set audit events
						setAuditEvents(pageAnnot, oldAnnot);

						// set annotation security
						String securitySetting = guiOldAnnot.getSecuritySetting();

						// Security values are matched without regard to case, and any value other
						// than RESTRICTED or HIDDEN becomes STANDARD.
						if (securitySetting.equalsIgnoreCase("STANDARD")) {
							pageAnnot.setPermissions(Permission.STANDARD);
						} else if (securitySetting.equalsIgnoreCase("RESTRICTED")) {
							pageAnnot.setPermissions(Permission.RESTRICTED);
						} else if (securitySetting.equalsIgnoreCase("HIDDEN")) {
							pageAnnot.setPermissions(Permission.HIDDEN);
						} else {
							pageAnnot.setPermissions(Permission.STANDARD);
						}

						Report.trace("imaging", "New Annot ID " + pageAnnot.getId(), null);
						Report.trace("imaging", "Opacity of Old Annot is " + guiOldAnnot.getOpacity(),
								null);
						// Legacy opacity is a percentage and the new model uses a fraction, so 50
						// becomes 0.5 and 100 becomes 1.0.
						float floatopac = guiOldAnnot.getOpacity() / 100.0F;
						Report.trace("imaging", "floatopac is " + floatopac, null);
						pageAnnot.setOpacity(floatopac);

						// Annotations are appended to their page in the order they appear in the
						// legacy stream.
						newPage.getRedactOrHighlightOrLine().add(pageAnnot);
					}
				}
			}
		}
	}

	/**
	 * Reads the child item's primary file and converts it into a new Document. The binder and
	 * workspace are passed through so that the page count and user are taken from the parent's
	 * binder.
	 */
	public static Document convertMigratedAnnot(String parentID, String childID, DataBinder parentBinder,
			Workspace parentWorkspace, Service parentService) throws DataException, ServiceException {

		Map<String, Object> paramsMap = new HashMap<>();
		Report.trace("imaging", "Child ID is " + childID, null);
		InputStream fileStream_Primary = imaging.ipm.ImagingRepositoryUtils.getFile(childID, null, null, "primary",
				"Specific", paramsMap, false, parentBinder, parentWorkspace, parentService);

		Document newAnnotationsDocument = null;
		if (null != fileStream_Primary) {
			newAnnotationsDocument = new Document();
			try {
				convertAnnot(fileStream_Primary, newAnnotationsDocument, parentBinder, parentWorkspace);
			} finally {
				closeStream(fileStream_Primary);
			}
		} else {
			// A missing primary file is treated as a hard failure rather than as an empty
			// annotation set.
			throw new ServiceException("Un-expected Error.");
		}
		return newAnnotationsDocument;
	}

	public static void saveAnnotationAsAttachment(Document newAnnotDocument, String parentID, DataBinder parentBinder,
			Workspace parentWorkspace, Service parentService) throws DataException, ServiceException {

		// The temporary path is the server temp directory plus the next file counter, which gives
		// each call its own file name.
		String tempFile_Annot = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		OutputStream outputStream = null;
		try {
			// The document is serialised into memory first, so the temporary file is opened only
			// after serialisation has finished.
			ImagingRepositoryUtils.saveAnnotationDocTostream(newAnnotDocument, byteArrayOutputStream);
			outputStream = new FileOutputStream(tempFile_Annot);
			// write the content to a new file created which is referenced by
			// tempFile_Annot
			byteArrayOutputStream.writeTo(outputStream);
		} catch (Exception e) {
			// An exception here is passed to createServiceException and then rethrown, so the
			// check-in below does not run.
			parentService.createServiceException(e, e.getMessage());
			throw new ServiceException(e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
				Report.error("imaging", ex.getMessage(), ex);
			}
		}
		// The annotation XML is checked in as the parent's system annotation rendition
		// (annotRendition true, supporting content false).
		checkinAttachment(parentID, tempFile_Annot, true, parentBinder, parentWorkspace, parentService, false, null,
				null);

	}

	public static void saveSupportingContentAsAttachment(String parentID, String childID, String supContentKey,
			DataBinder parentBinder, Workspace parentWorkspace, Service parentService) throws DataException,
			ServiceException {
		Map<String, Object> paramsMap = new HashMap<>();
		// The child's document info supplies dOriginalName, which becomes the rendition's file
		// name when it is present.
		UCMDocInfo docInfo = ImagingRepositoryUtils.getDocumentInfo(childID, parentWorkspace, parentBinder);
		InputStream supContentFileInputStream = imaging.ipm.ImagingRepositoryUtils.getFile(childID, null, null,
				"primary", "Specific", paramsMap, false, parentBinder, parentWorkspace, parentService);
		String originalName = docInfo.get("dOriginalName");
		if (null != supContentFileInputStream) {
			try {
				saveSupContentStreamAsAttachment(parentID, supContentFileInputStream, supContentKey, originalName,
						parentBinder, parentWorkspace, parentService);
			} finally {
				closeStream(supContentFileInputStream);
			}
		} else {
			throw new ServiceException("Un-expected Error.");
		}
	}

	/**
	 * Copies the supporting-content stream to a new temporary file in 1024-byte chunks and checks
	 * that file in as a supporting-content rendition of the parent. The input stream is not closed
	 * here; the caller keeps ownership of it.
	 */
	public static void saveSupContentStreamAsAttachment(String parentID, InputStream supContentFileInputStream,
			String supContentKey, String originalName, DataBinder parentBinder, Workspace parentWorkspace,
			Service parentService) throws DataException, ServiceException {

		String tempFile_supContent = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
		int read = 0;
		byte[] bytes = new byte[1024];

		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(tempFile_supContent);
			while ((read = supContentFileInputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		} catch (Exception e) {
			// As in the annotation path, a copy failure goes to createServiceException and is
			// then rethrown, so nothing is checked in.
			parentService.createServiceException(e, e.getMessage());
			throw new ServiceException(e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
				Report.error("imaging", ex.getMessage(), ex);
			}
		}
		checkinAttachment(parentID, tempFile_supContent, false, parentBinder, parentWorkspace, parentService, true,
				supContentKey, originalName);
	}

	/**
	 * This method checks in a particular (tempFile_Annot/tempFile_supContent)
	 * as a rendition of the parent document.
	 * 
	 * @param parentID
	 * @param tempFilePath
	 * @param annotRendition
	 * @param parentBinder
	 * @param parentWorkspace
	 * @param parentService
	 * @param isSupportingContent
	 * @param supContentKey
	 * @param originalName
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void checkinAttachment(String parentID, String tempFilePath, boolean annotRendition,
			DataBinder parentBinder, Workspace parentWorkspace, Service parentService, boolean isSupportingContent,
			String supContentKey, String originalName) throws DataException, ServiceException {

		// The annotation flag is tested first, so it takes precedence over isSupportingContent. If
		// both flags are false, fileName and renditionName stay null.
		String fileName = null;
		String renditionName = null;
		DataBinder zipBinder = ImagingRepositoryUtils.createSafeDataBinder();
		if (annotRendition == true) {
			// Annotation renditions always use the name "annotationRendition", the file
			// "annotationRendition.xml" and the System auxiliary rendition type.
			renditionName = "annotationRendition";
			fileName = renditionName + ".xml";
			zipBinder.putLocal("AuxRenditionType", "System");
		} else if (isSupportingContent == true) {
			// Supporting content uses "Sup" plus the key as its rendition name, so key K gives
			// "SupK". The file name is the original name when known, then that name plus the
			// extension of the binder's supContentFilePath, and otherwise the bare rendition name.
			renditionName = "Sup" + supContentKey;
			if(originalName != null)
			{
				fileName = originalName;
			}
			else
			{
				if(parentBinder.getLocal("supContentFilePath") != null) {
					fileName = renditionName +"." + ImagingRepositoryUtils.getFileExtension(parentBinder.getLocal("supContentFilePath")); 
				} else {
					fileName = renditionName; 
				}
			}
		}
		// The request edits exactly one rendition, listed under the single key addRendition0. Its
		// file:path entry points the service at the temporary file written by the caller.
		zipBinder.putLocal("IdcService", "EDIT_RENDITIONS");
		zipBinder.putLocal("dID", parentID);
		zipBinder.putLocal("renditionKeys", "addRendition0");
		zipBinder.putLocal("addRendition0.action", "edit");
		zipBinder.putLocal("addRendition0.description", "");
		zipBinder.putLocal("addRendition0.file", fileName);
		zipBinder.putLocal("addRendition0.file:path", tempFilePath);
		zipBinder.putLocal("addRendition0.name", renditionName);
		// The UpgradeScenario condition is set on the parent service before the command runs, so
		// it is in place during EDIT_RENDITIONS.
		parentService.setConditionVar("UpgradeScenario", true);

		// The temporary file is registered with the request binder, which ties it to this request.
		zipBinder.addTempFile(tempFilePath);
		imaging.ipm.ImagingRepositoryUtils.executeCommand("EDIT_RENDITIONS", zipBinder, true, false,
				parentBinder, parentWorkspace, parentService, false);

	}

	/**
	 * Turns the legacy creation and modification stamps into audit events. Event 1 is CREATED and
	 * is always added. Event 2 is MODIFIED and is added only when a modified date exists. Both
	 * dates are parsed with the same US-locale pattern, and a parse failure is rethrown as a
	 * ServiceException.
	 */
	private static void setAuditEvents(PageAnnotation pageAnnot, ImagingBaseAnnot oldAnnot) throws ServiceException {
		String createDate = oldAnnot.getCreateDate();
		String createdBy = oldAnnot.getCreatedBy();
		String modifiedDate = oldAnnot.getModifiedDate();
		String modifiedBy = oldAnnot.getModifiedBy();

		Date createdate;
		Date modifedDate;
		try {
			DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
			createdate = formatter.parse(createDate);
			AuditEvent createdAuditEvent = new AuditEvent(1, createdBy, AuditEventType.CREATED, null);
			AuditEvent modifiedAuditEvent = null;
			createdAuditEvent.setCreatedOn(createdate);

			if (modifiedDate != null) {
				modifedDate = formatter.parse(modifiedDate);
				modifiedAuditEvent = new AuditEvent(2, modifiedBy, AuditEventType.MODIFIED, null);
				modifiedAuditEvent.setCreatedOn(modifedDate);
			}

			// The created event is added before the modified event, so the list stays in
			// event-number order.
			pageAnnot.getAuditEvent().add(createdAuditEvent);
			if (modifiedAuditEvent != null) {
				pageAnnot.getAuditEvent().add(modifiedAuditEvent);
			}
		} catch (ParseException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Reports whether the IPM annotation table is marked as present. An unset environment value is
	 * treated as absent.
	 */
	public static boolean checkIfIpmAnnotationsTableExist() {
		// return true only if the table-exists flag is set and is true
		if (SharedObjects.getEnvironmentValue("IpmAnnotationTableExists") == null) {
			return false;
		}
		return SharedObjects.getEnvValueAsBoolean("IpmAnnotationTableExists", true);
	}

	/**
	 * Takes a long-term lock on the migration base directory under the fixed "ipmmigration" names.
	 * releaseIpmMigrationFolderLock uses the same directory and names, so the two must be kept in
	 * step.
	 */
	public static boolean getIpmMigrationFolderLock() throws ServiceException {
		// reserve a long term lock on the migration base directory
		return FileUtils.reserveLongTermLock(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR,
				"ipmmigration", "ipmmigration", 0L, true);
	}

	public static void releaseIpmMigrationFolderLock() {
		FileUtils.releaseLongTermLock(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR,
				"ipmmigration", "ipmmigration");
	}

	/**
	 * Builds a Service around the given binder and workspace that runs as the default admin user.
	 * The admin name is also put into the service binder as dUser, so lookups that read dUser from
	 * that binder see the admin.
	 */
	public static Service createDummyService(final DataBinder binder, final Workspace ws) throws DataException,
			ServiceException {

		final Service s = new Service();
		s.init(ws, null, binder, new ServiceData());
		s.initDelegatedObjects();
		final UserData userData = SecurityUtils.createDefaultAdminUserData();
		s.getBinder().putLocal("dUser", userData.m_name);
		s.setUserData(userData);

		return s;
	}

	/**
	 * Parses the application XML with external DTD loading, external entities, XInclude and entity
	 * expansion turned off, then applies its document security. Parser, SAX and IO errors are
	 * rethrown as a ServiceException.
	 */
	public static void parseApplicationXMLAndAddDocumentSecurity(final String applicationXmlPath, Workspace m_workspace)
			throws ServiceException, DataException {

		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db;
		try {
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			final org.w3c.dom.Document dom = db.parse(applicationXmlPath);
			parseDocument(dom, m_workspace);
		} catch (final ParserConfigurationException pce) {
			throw new ServiceException(pce);
		} catch (final SAXException se) {
			throw new ServiceException(se);
		} catch (final IOException ioe) {
			throw new ServiceException(ioe);
		}
	}

	/*
	 * Look through HDA objects for "ImagingId == ipmAppId".
	 */
	private static String getInternalIdFromIpmAppId(String ipmAppId) throws ServiceException, DataException {
		// Looks through every .hda file in the app data ipmsys/apps directory. The first file
		// whose ImagingId matches ipmAppId, ignoring case, supplies InternalId. When nothing
		// matches, null is returned.
		String imagingDirectory = DirectoryLocator.getAppDataDirectory() + "ipmsys/";
		String applicationsDirectory = imagingDirectory + "apps/";
		Report.trace("imaging", "applicationsDirectory is " + applicationsDirectory, null);

		final File dir = new File(applicationsDirectory);
		final java.io.File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.endsWith(".hda"); //NOI18N
			}
		});

		for (final File hdafile : files) {
			final DataBinder data = new DataBinder();

			ResourceUtils.serializeDataBinder(applicationsDirectory, hdafile.getName(), data, false, false);
			if (data.getLocal("ImagingId") != null
					&& data.getLocal("ImagingId").equalsIgnoreCase(ipmAppId)) {
				Report.trace("imaging",
						"InternalID is " + data.getLocal("InternalId") + " for " + ipmAppId, null);
				return data.getLocal("InternalId");
			}
		}
		return null;
	}

	/**
	 * For each application element, takes the text of its first id element and maps it to an
	 * internal id. The security group is the prefix plus that id, so the default prefix and
	 * internal id 7 give "IPMSYS_APP_7".
	 */
	private static void parseDocument(final org.w3c.dom.Document dom, Workspace m_workspace) throws ServiceException,
			DataException {
		final String prefix = getApplicationSecurityGroupPrefix();
		Node node = null;
		final NodeList applicationElementsList = dom.getDocumentElement().getElementsByTagName(
				"application");

		for (int i = 0; i < applicationElementsList.getLength(); i++) {

			Report.trace("imaging", "Number of applications to be imported"
					+ applicationElementsList.getLength(), null);
			node = applicationElementsList.item(i);
			final Element applicationElem = (Element) node;

			final String appId = applicationElem.getElementsByTagName("id").item(0)
					.getFirstChild().getNodeValue();
			final String internalId = getInternalIdFromIpmAppId(appId);
			// An unknown application stops the whole import with an exception. Applications
			// handled earlier in the loop have already been changed and stay changed.
			if (internalId == null) {
				// the application is not defined in the content server
				throw new ServiceException("!csApplicationNotDefinedInContentServer");
			}
			final String securityGroup = prefix + internalId;

			// Only the first documentSecurity element of each application is applied.
			final Element docSecurityElem = (Element) applicationElem.getElementsByTagName(
					"documentSecurity").item(0);
			addDocumentSecurityPrivileges(securityGroup, docSecurityElem, m_workspace);
		}

	}

	/**
	 * Applies each GROUP or ROLE item from the document security element as a role privilege on
	 * the application's security group. The group's role list and the global role table are read
	 * once, before the loop, so roles added during the loop are not seen by later items.
	 */
	private static void addDocumentSecurityPrivileges(final String securityGroup, final Element docSecurityElem,
			Workspace m_workspace) throws DataException, ServiceException {
		final Vector<RoleGroupData> existingRolesForApplication = getGroupRoles(securityGroup);
		final Hashtable<String, Vector<RoleGroupData>> allRoles = getRoles();

		final NodeList nl = docSecurityElem.getElementsByTagName("documentSecurityItem");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			final String securityType = el.getElementsByTagName("type").item(0).getFirstChild().getNodeValue();
			final String securityName = el.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();

			final Element permissionsElem = (Element) el.getElementsByTagName("permissions").item(0);

			// Skip over User securityName, we only care about group/role.
			if (!securityType.equals("GROUP") && !securityType.equals("ROLE")) {
				Report.trace("imaging", " skipping user " + securityName, null); //NOI18N
				continue;
			}

			final String roleName = securityName;
			final int privilege = getRolePrivileges(permissionsElem);

			// An existing role is edited when it already has an entry for this group with a
			// different privilege, or when it has no entry for this group yet.
			if (allRoles.get(roleName) != null) {
				boolean hasGroupEntry = false;
				for (RoleGroupData roleData : existingRolesForApplication) {
					hasGroupEntry |= roleData.m_roleName.equals(roleName);
					if (roleData.m_roleName.equals(roleName) && roleData.m_privilege != privilege) {
						editRole(roleName, securityGroup, privilege, m_workspace);
					}
				}
				if (!hasGroupEntry) {
					editRole(roleName, securityGroup, privilege, m_workspace);
				}
			} else {
				// A role that does not exist yet is created with privilege 0 and then given this
				// group's privilege by editRole.
				addRole(roleName, m_workspace);
				editRole(roleName, securityGroup, privilege, m_workspace);
			}
		}
	}

	/**
	 * The prefix comes from IpmSecurityGroupAppDocuments and falls back to "IPMSYS_APP_" when that
	 * value is unset or blank.
	 */
	static String getApplicationSecurityGroupPrefix() {
		return getEnvironmentString("IpmSecurityGroupAppDocuments",
				"IPMSYS_APP_");
	}

	/**
	 * Returns the trimmed environment value. Both an unset value and a value that is empty after
	 * trimming give the default.
	 */
	static String getEnvironmentString(final String key, final String defaultValue) {
		String value = SharedObjects.getEnvironmentValue(key);
		if (value == null) {
			value = defaultValue;
		} else {
			value = value.trim();
			if (value.length() == 0) {
				value = defaultValue;
			}
		}

		return value;
	}

	static Hashtable<String, Vector<RoleGroupData>> getRoles() {
		// getRoles and getGroupRoles both read the shared RoleDefinition table, so they reflect
		// whatever that table holds at the moment of the call.
		final RoleDefinitions roles = (RoleDefinitions) (Object) SharedObjects.getTable("RoleDefinition"); //NOI18N
		return roles.getRoles();
	}

	static Vector<RoleGroupData> getGroupRoles(final String groupName) {
		final RoleDefinitions roles = (RoleDefinitions) (Object) SharedObjects.getTable("RoleDefinition"); //NOI18N
		return roles.getGroupRoles(groupName);
	}

	/**
	 * Reads the text of the first child element with the given tag and converts it to a boolean.
	 * Text that cannot be converted counts as false.
	 */
	private static boolean getPermissionsValue(final Element permissionsElem, final String privilegeString) {
		final String privilegeStringValue = permissionsElem.getElementsByTagName(privilegeString).item(0)
				.getFirstChild().getNodeValue();
		return StringUtils.convertToBool(privilegeStringValue, false);
	}

	/**
	 * Only the highest access flag counts, in the order grantaccess 15, delete 7, write 3, view 1.
	 * The standard, restricted, hidden and lockAdministrator flags then each add their own value,
	 * and the first of them raises a zero level to 1 before adding. For example, write plus
	 * restricted gives 3 + 128 = 131, and hidden alone gives 1 + 256 = 257.
	 */
	static int getRolePrivileges(final Element permissionsElem) {
		int permissionsLevel = 0;
		if (getPermissionsValue(permissionsElem, "grantaccess")) {
			permissionsLevel += 15;
		} else if (getPermissionsValue(permissionsElem, "delete")) {
			permissionsLevel += 7;
		} else if (getPermissionsValue(permissionsElem, "write")) {
			permissionsLevel += 3;
		} else if (getPermissionsValue(permissionsElem, "view")) {
			permissionsLevel += 1;
		}

		if (getPermissionsValue(permissionsElem, "standard")) {
			if (permissionsLevel == 0) {
				permissionsLevel = 1;
			}
			permissionsLevel += 64;
		}
		if (getPermissionsValue(permissionsElem, "restricted")) {
			if (permissionsLevel == 0) {
				permissionsLevel = 1;
			}
			permissionsLevel += 128;
		}
		if (getPermissionsValue(permissionsElem, "hidden")) {
			if (permissionsLevel == 0) {
				permissionsLevel = 1;
			}
			permissionsLevel += 256;
		}
		if (getPermissionsValue(permissionsElem, "lockAdministrator")) {
			if (permissionsLevel == 0) {
				permissionsLevel = 1;
			}
			permissionsLevel += 512;
		}
		return permissionsLevel;
	}

	/**
	 * Returns an encoded csIpmRoleDisplayName message that carries the role name as its argument.
	 */
	static String getRoleDisplayName(final String roleName) {
		// get role display name encoded message
		return LocaleUtils.encodeMessage("csIpmRoleDisplayName", null, roleName);
	}

	/**
	 * Creates the role through ADD_ROLE, run as sysadmin, with privilege 0. Its privilege on a
	 * security group is set afterwards by a separate editRole call.
	 */
	static void addRole(final String roleName, Workspace workspace) throws DataException, ServiceException {
		final String roleDisplayName = getRoleDisplayName(roleName);
		DataBinder binder = ImagingRepositoryUtils.createSafeDataBinder();
		binder.putLocal("IdcService", "ADD_ROLE");
		binder.putLocal("dRoleName", roleName);
		binder.putLocal("dRoleDisplayName", roleDisplayName);
		binder.putLocal("dPrivilege", "0"); //NOI18N
		Report.trace("imaging", " adding role " + roleName, null);
		imaging.ipm.ImagingRepositoryUtils.executeService(binder, workspace, "sysadmin", false);
	}

	/**
	 * Sets the role's privilege on one security group through EDIT_ROLE, run as sysadmin. The
	 * display name sent is the one returned by getRoleDisplayName.
	 */
	static void editRole(final String roleName, final String securityGroup, final int privilege,
			Workspace workspace) throws DataException, ServiceException {
		final String roleDisplayName = getRoleDisplayName(roleName);
		final DataBinder binder = ImagingRepositoryUtils.createSafeDataBinder();
		binder.putLocal("IdcService", "EDIT_ROLE");
		binder.putLocal("isAnnotatedPrivileges", "1");
		binder.putLocal("dRoleName", roleName);
		binder.putLocal("dGroupName", securityGroup);
		binder.putLocal("dPrivilege", privilege + "");
		binder.putLocal("dRoleDisplayName", roleDisplayName);

		Report.trace("imaging", " editing role " + roleName + ", " + securityGroup
				+ ", " + privilege, null);
		imaging.ipm.ImagingRepositoryUtils.executeService(binder, workspace, "sysadmin", false);
	}

	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException ex) {
			Report.error("imaging", ex.getMessage(), ex);
		}
	}

	/**
	 * Ignores its argument and always returns the same fixed string.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 174011 $";
	}
}
