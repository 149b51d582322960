/*
 * Hears of a graphics session's document changing (null when it is unloaded) and of its current
 * page changing.
 */
package oracle.imaging.rendering.surfaces.session;

public interface ImagingGraphicsSessionListener
{
  void documentChanged(ImagingDocument newDocument);

  void documentCurrentPageChanged(Integer newPageNumber);
}
