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

  /** Copies a file over another. */
  public static void pipeFiles(File from, File to) throws IOException
  {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
