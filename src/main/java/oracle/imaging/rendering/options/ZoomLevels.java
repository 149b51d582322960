/*
 * The zoom levels (percentages) the viewer steps through: zooming in goes to the first level at or
 * above the scale asked, zooming out to the last level at or below it.
 */
package oracle.imaging.rendering.options;

public final class ZoomLevels
{
  private static final int[] LEVELS = { 20, 25, 33, 50, 66, 75, 100, 125, 150, 175, 200 };

  private ZoomLevels()
  {
  }

  public static int getNextZoomInLevel(int scale)
  {
    for (int level : LEVELS)
    {
      if (level >= scale)
      {
        return level;
      }
    }
    return LEVELS[LEVELS.length - 1];
  }

  public static int getNextZoomOutLevel(int scale)
  {
    for (int i = LEVELS.length - 1; i >= 0; i--)
    {
      if (LEVELS[i] <= scale)
      {
        return LEVELS[i];
      }
    }
    return LEVELS[0];
  }
}
