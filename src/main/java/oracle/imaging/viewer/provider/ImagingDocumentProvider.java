/*
 * Gives the viewer's document of a content server instance, by dID.
 */
package oracle.imaging.viewer.provider;

import oracle.imaging.viewer.view.ImagingDocument;

public class ImagingDocumentProvider
{
  private static final ImagingDocumentProvider instance = new ImagingDocumentProvider();

  public static ImagingDocumentProvider getInstance()
  {
    return instance;
  }

  public ImagingDocument getImagingDocument(String serverInstance, String dID)
  {
    return new ImagingDocument(serverInstance, dID);
  }
}
