/*
 * A document provider whose document, with its annotations, can be stored as a new document.
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.InputStream;

public interface StorableDocumentProvider
{
  InputStream getStorableDocumentStream();

  InputStream getStorableAnnotationStream();

  String getStorableDocumentFilename();
}
