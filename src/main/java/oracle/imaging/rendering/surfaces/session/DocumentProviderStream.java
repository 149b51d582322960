/*
 * A document provider that gives the document's file as a stream, and its file name extension.
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.InputStream;

public interface DocumentProviderStream
{
  InputStream getDocument() throws Exception;

  String getExtension() throws Exception;
}
