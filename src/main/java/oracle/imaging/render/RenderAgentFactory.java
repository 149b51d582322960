/*
 * The render agent of this server. The document filters that translate office and other formats
 * are not here: this agent translates what ImageIO reads (TIFF, PNG, JPEG, GIF, BMP) through
 * OrdImageImpl, and refuses other formats with TCM-92502.
 */
package oracle.imaging.render;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.common.TempFileManager;

public class RenderAgentFactory
{
  private static final RenderAgent instance = new RenderAgent()
  {
    public String performTranslation(String sourceFile, int[] pages, boolean useColor) throws RenderingException
    {
      OrdImageImpl image = new OrdImageImpl();
      try
      {
        image.fromFile(sourceFile);
        List<Integer> others = new ArrayList<Integer>();
        for (int p = 1; p <= image.getPageCount(); p++)
        {
          boolean asked = pages == null || pages.length == 0;
          for (int i = 0; !asked && i < pages.length; i++)
            asked = pages[i] == p;
          if (!asked)
            others.add(p);
        }
        if (!useColor)
          image.toGray();
        File out = TempFileManager.createTempFile("IPM", ".tif");
        try (InputStream tiff = image.deletePages(others))
        {
          Files.copy(tiff, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return out.getAbsolutePath();
      }
      catch (IOException e)
      {
        throw new RenderingException(Locale.getDefault(), e, "TCM-92501", new Object[] {sourceFile});
      }
      finally
      {
        image.dispose();
      }
    }
  };

  public static RenderAgent getInstance()
  {
    return instance;
  }
}
