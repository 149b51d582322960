/*
 * Encodes the exported pages as one deflate-compressed, multi-page TIFF on the output stream set
 * up by DocumentRenderer.
 */
package imaging.viewer.render;

import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import imaging.viewer.ContentException;
import imaging.viewer.ExportStatus;
import imaging.viewer.model.document.Document;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.io.IOException;

public class TiffDocumentRenderer extends DocumentRenderer {

	/**
	 * Writes to the inherited output stream; it is set up once in the constructor and used by a
	 * single encode call.
	 */
	private ImageEncoder encoder;

	public TiffDocumentRenderer(boolean withAnnots, Document annotationsDocument, ExportStatus exportStatus, String dID,
			int dPrivilege, DataBinder parentBinder, Workspace parentWorkspace, Service parentService) throws DataException, ServiceException {
		super(withAnnots, annotationsDocument, exportStatus, dID, dPrivilege, parentBinder, parentWorkspace, parentService);

		// Fails early on an empty document, because render needs a first page to hand to the
		// encoder.
		if (pageIterator.hasNext()) {
			TIFFEncodeParam params = new TIFFEncodeParam();
			params.setCompression(TIFFEncodeParam.COMPRESSION_DEFLATE);

			encoder = new TIFFImageEncoder(outputStream, params);
			// Remaining pages are supplied to the encoder through this renderer as an iterator
			params.setExtraImages(this);
		} else
			throw new ServiceException("No pages to export.");

	}

	@Override
	public void render() throws DataException, ServiceException, ContentException {
		try {
			// Only the first page is taken here, and encode pulls every remaining page from this
			// renderer through the extra-images iterator. Calling next before encode keeps the
			// first page from being written twice.
			if (hasNext())
				encoder.encode(next());
		} catch (IOException ex) {
			Report.trace("imaging", "Could not render image", null);
			throw new ServiceException(ex);
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 121002 $";
	}
}
