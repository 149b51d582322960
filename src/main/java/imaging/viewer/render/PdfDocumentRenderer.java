/*
 * Writes the exported pages as a single PDF, one image per page, into the output stream set up by
 * DocumentRenderer. The constructor refuses an empty page list and opens the layout Document.
 * render then drains the page iterator and closes the document at the end, so it must run only
 * once.
 */
package imaging.viewer.render;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Image;

import imaging.viewer.ContentException;
import imaging.viewer.ExportStatus;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Render the images in PDF format using the com.itextpdf api
 */
public class PdfDocumentRenderer extends DocumentRenderer {

	/**
	 * Created in the constructor and closed by render, which finishes the PDF.
	 */
	Document pdfDoc = null;

	public PdfDocumentRenderer(
		boolean withAnnots,
		imaging.viewer.model.document.Document annotationsDocument,
		ExportStatus exportStatus, String dID,
		int dPrivilege, DataBinder parentBinder,
		Workspace parentWorkspace,
		Service parentService
	)
		throws DataException, ServiceException {
		super(
			withAnnots, annotationsDocument, exportStatus, dID,
			dPrivilege, parentBinder, parentWorkspace, parentService
		);
		if (pageIterator.hasNext()) {
			try {
				PdfWriter writer = new PdfWriter(outputStream);
				pdfDoc = new Document(new PdfDocument(writer));
				pdfDoc.setMargins(0, 0, 0, 0);
			} catch (Exception e) {
				throw new ServiceException("Unkown error occurred while creating PdfWriter instance. ");
			}
		} else {
			throw new ServiceException("No pages to export.");
		}

	}

	@Override
	public void render() throws DataException, ServiceException, ContentException {
		try {
			while (hasNext()) {
				BufferedImage image = next();
				// Each page is sized to the image's pixel dimensions in PDF points, so a 2550x3300
				// image yields a 2550x3300 pt page that the zero-margin image fills exactly.
				PdfPage pdfPage = pdfDoc.getPdfDocument().addNewPage(
					new PageSize(
						new Rectangle(
							image.getWidth(),
							image.getHeight()
						)
					)
				);
				pdfDoc.setMargins(0, 0, 0, 0);
				pdfDoc.add(new Image(ImageDataFactory.create(image, null)));
				// Flushing writes the finished page out and releases its content before the next
				// image is loaded.
				pdfPage.flush(true);
			}
			pdfDoc.close();
		} catch (IOException ex) {
			Report.trace("imaging", "Could not render image", null);
			throw new ServiceException(ex);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 170382 $";
	}
}
