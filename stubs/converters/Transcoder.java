/*
 * Stand-in of the video transcoder of the refinery's video renditions (stubs/bin/transcoder IN
 * OUT): no codec is here, so the rendition is the video's stream as it is, written where the step
 * reads it.
 */
package converters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Transcoder
{
  public static void main(String[] args) throws Exception
  {
    Files.copy(new File(args[0]).toPath(), new File(args[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
