/*
 * The handles of a selected annotation that a user drags to move or reshape it.
 */
package oracle.imaging.rendering.surfaces;

public class GrabPoint
{
  public enum GrabBoxType
  {
    Center, RectLeft, RectRight, RectTop, RectBottom, UpperLeft, UpperRight, BottomLeft, BottomRight, LineStart, LineEnd
  }
}
