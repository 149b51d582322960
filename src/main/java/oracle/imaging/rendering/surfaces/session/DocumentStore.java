/*
 * Where a viewer stores a document with its annotations and metadata as a new document (its
 * class named by the session's parameter DOCSTORENAME).
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.InputStream;

import oracle.imaging.rendering.surfaces.MetaValues;

public interface DocumentStore
{
  void initializeDocumentStore(GraphicsSession session) throws Exception;

  /** Stores the document and returns its new id. */
  String storeDocument(InputStream document, String filename, MetaValues metaValues, InputStream annotations);
}
