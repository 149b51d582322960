/*
 * The output formats of rendering: the resolutions (DPI) a page is rendered at, and what a transform
 * engine writes: the format and compression of its page images, their quality and resolution, the
 * most pages it writes (0 for all), and the seconds and time zone of its conversions.
 */
package oracle.imaging.rendering;

import oracle.imaging.rendering.options.RenderOptions;

public class OutputFormatSpec
{
  private RenderOptions.CompressionType compression;
  private RenderOptions.Format format;
  private int quality;
  private int dpi;
  private int maxPages;
  private Long timeout;
  private String timezone;

  public OutputFormatSpec(RenderOptions.CompressionType compression, RenderOptions.Format format, int quality, int dpi,
    int maxPages, Long timeout, String timezone)
  {
    this.compression = compression;
    this.format = format;
    this.quality = quality;
    this.dpi = dpi;
    this.maxPages = maxPages;
    this.timeout = timeout;
    this.timezone = timezone;
  }

  public RenderOptions.Format getFormat()
  {
    return format;
  }

  public int getDpi()
  {
    return dpi;
  }

  public int getMaxPages()
  {
    return maxPages;
  }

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
