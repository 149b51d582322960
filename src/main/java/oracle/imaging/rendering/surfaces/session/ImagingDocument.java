/*
 * The document a viewer's session shows (its class named by the session's parameter
 * IMAGINGDOCIMPL): read through its document provider, its pages, the current one, and its
 * annotations. Failures while loading are recorded (isExceptionCaught) rather than thrown.
 */
package oracle.imaging.rendering.surfaces.session;

import java.awt.Image;
import java.util.List;

import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

public interface ImagingDocument
{
  /** A page of the document: its image and its annotations. */
  interface Page
  {
    Image getImage();

    List<Annotation> getAnnotations();

    /** Puts these annotations in place of the page's; returns them. */
    List<Annotation> setAnnotations(List<Annotation> newAnnotations);
  }

  void initializeDocument(GraphicsSession session, String providerCode, String documentId);

  /** The same document for another session. */
  ImagingDocument clone(GraphicsSession session);

  boolean isValid();

  boolean isExceptionCaught();

  String getProviderCode();

  String getDocumentId();

  String getUserName();

  Class<?> getActiveDocumentProviderType();

  DocumentProvider getActiveDocumentProvider();

  int countPages();

  void initializeCurrentPage();

  Page getCurrentPage();

  void gotoPage(int pageNumber);

  void gotoAnnotation(String annotationId);

  void loadDocumentAnnotations();

  boolean hasAnnotations();

  boolean containsAnnotation(String annotationId);

  boolean saveAnnotations();

  void removeAnnotations();
}
