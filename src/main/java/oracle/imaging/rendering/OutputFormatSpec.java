/*
 * The output formats of rendering: the resolutions (DPI) a page is rendered at.
 */
package oracle.imaging.rendering;

public class OutputFormatSpec
{
  private static final int[] SUPPORTED_DPI = {72, 96, 100, 150, 200, 300, 600};

  /** The supported resolution nearest to the one asked for; the lower one when two are as near. */
  public static Integer getClosestSupportedDPIValue(Integer dpi)
  {
    int best = SUPPORTED_DPI[0];
    for (int value : SUPPORTED_DPI)
    {
      if (Math.abs(value - dpi) < Math.abs(best - dpi))
      {
        best = value;
      }
    }
    return best;
  }
}
