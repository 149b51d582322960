/*
 * Choices of the document viewer: the initial zoom and where its panels are placed. Settings hold
 * them as numbers: a zoom as its percentage (or a negative number for a fit), a panel position as
 * its ordinal.
 */
package oracle.imaging.common.viewer;

public class ViewerOptions
{
  public static enum ZoomLevel
  {
    ZOOM_BEST_FIT(-1), ZOOM_FIT_WIDTH(-2), ZOOM_FIT_HEIGHT(-3), ZOOM_100(100),
    ZOOM_20(20), ZOOM_50(50), ZOOM_150(150), ZOOM_200(200), DEFAULT(0);

    private final int zoom;

    ZoomLevel(int zoom)
    {
      this.zoom = zoom;
    }

    public static int getZoomFromOrdinal(int ordinal)
    {
      return values()[ordinal].zoom;
    }

    /** The setting of a level: its percentage, or a negative number for a fit. */
    public static float getOriginalFromZoomLevel(ZoomLevel level)
    {
      return level.zoom;
    }

    /** The level of a zoom setting; an unknown one fails. */
    public static ZoomLevel getZoomLevel(int zoom)
    {
      for (ZoomLevel level : values())
      {
        if (level.zoom == zoom)
        {
          return level;
        }
      }
      throw new IllegalArgumentException(String.valueOf(zoom));
    }
  }

  public static enum PanelPosition
  {
    LEFT, BOTTOM, HIDE, DEFAULT;

    /** The position of a setting; an unknown one fails. */
    public static PanelPosition getPanelPosition(int ordinal)
    {
      if (ordinal < 0 || ordinal >= values().length)
      {
        throw new IllegalArgumentException(String.valueOf(ordinal));
      }
      return values()[ordinal];
    }
  }

  /** The panel a viewer area shows first. */
  public static enum PanelSelection
  {
    DEFAULT, PROPERTIES, HISTORY, STICKYNOTES
  }
}
