/*
 * Checks and file helpers the imaging services share.
 */
package oracle.imaging.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.imaging.NameId;

public class ServerUtils
{
  /** Whether a name id names something: an id above 0 or a non-blank name. */
  public static boolean isValidRequestNameId(NameId nameId)
  {
    return nameId != null && (nameId.getId() > 0 || StringHelper.hasContent(nameId.getName()));
  }

  public static boolean fileExists(String fileName)
  {
    return new File(fileName).exists();
  }

  public static boolean deleteFile(String fileName)
  {
    return new File(fileName).delete();
  }

  /** The file extension of a render output format (null for the native one). */
  public static String getFormatExtension(oracle.imaging.RenderOptions.OutputFormat format)
  {
    switch (format)
    {
      case GIF: return "gif";
      case JPEG: return "jpg";
      case PNG: return "png";
      case TIFF: return "tif";
      default: return null;
    }
  }

  /** Copies a file over another. */
  public static void pipeFiles(File from, File to) throws IOException
  {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
