/*
 * How an annotation tool is placed on the page (its own way, Custom) and on which layer it is
 * drawn (Over the page).
 */
package oracle.imaging.rendering.surfaces;

public interface DrawStateProvider
{
  enum AnnotationPlacementType
  {
    Custom
  }

  enum AnnotationLayerType
  {
    Over
  }
}
