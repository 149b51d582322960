/*
 * Where a viewer's document comes from (the imaging servlets, IPM, or a local file, LOCALFILE):
 * its annotations, and where changed annotations are saved.
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.InputStream;

public interface DocumentProvider
{
  void initializeDocument(GraphicsSession session, String documentId);

  /** The serialized annotations of the document, or null for none. */
  InputStream getAnnotations() throws Exception;

  void saveAnnotations(InputStream serializedAnnots, int length) throws Exception;
}
