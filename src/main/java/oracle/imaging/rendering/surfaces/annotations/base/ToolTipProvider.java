/*
 * What the viewer's surface shows as a tool tip over an annotation (null for none).
 */
package oracle.imaging.rendering.surfaces.annotations.base;

public interface ToolTipProvider
{
  String getSurfaceToolTip();
}
