/*
 * The document content operations of the SOAP endpoint: upload, retrieval of a document or one of
 * its versions, renditions and rendered pages, with content sent as MTOM attachments.
 */
package oracle.imaging;

import javax.activation.DataHandler;
import javax.jws.WebService;

@WebService
public interface DocumentContentService
{
  String uploadDocument(DataHandler data, String fileName) throws ImagingException;

  DataHandler retrieve(String documentId) throws ImagingException;

  DataHandler retrieveVersion(String documentId, long versionId) throws ImagingException;

  Rendition retrieveRendition(String documentId, boolean preserverAnnotations, boolean preserverColors,
                              RenderOptions.RenditionOutput renditionFormat, int[] pages) throws ImagingException;

  Rendition retrieveVersionRendition(String documentId, long versionId, boolean preserverAnnotations,
                                     boolean preserverColors, RenderOptions.RenditionOutput renditionFormat, int[] pages)
    throws ImagingException;

  RenderResult retrievePage(String documentId, RenderOptions options) throws ImagingException;

  RenderResult retrieveVersionPage(String documentId, long versionId, RenderOptions options) throws ImagingException;

  DataHandler getAdfViewerRendition(String docType, String dID) throws ImagingException;
}
