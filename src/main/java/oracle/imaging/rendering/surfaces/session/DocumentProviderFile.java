/*
 * A document provider that gives the document as the path of a local file.
 */
package oracle.imaging.rendering.surfaces.session;

public interface DocumentProviderFile
{
  String getDocument();
}
