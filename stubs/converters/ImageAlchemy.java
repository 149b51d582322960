/*
 * Stand-in of the image converter of the refinery's Alchemy thumbnails (stubs/bin/alchemy "IN"
 * "OUT" -o -j... -XdWIDTHp -YdHEIGHTp ...): the image, scaled to fit WIDTH by HEIGHT, as a JPEG.
 */
package converters;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ImageAlchemy
{
  public static void main(String[] args) throws Exception
  {
    BufferedImage image = ImageIO.read(new File(args[0]));
    if (image == null)
    {
      System.err.println("not an image: " + args[0]);
      System.exit(1);
    }
    int width = size(args, "-Xd", image.getWidth());
    int height = size(args, "-Yd", image.getHeight());
    double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
    BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
      Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = thumb.createGraphics();
    g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
    g.dispose();
    ImageIO.write(thumb, "jpg", new File(args[1]));
  }

  /** The pixels of the option (-Xd80p), else the default. */
  static int size(String[] args, String option, int dflt)
  {
    for (String arg : args)
    {
      Matcher m = Pattern.compile(Pattern.quote(option) + "(\\d+)p").matcher(arg);
      if (m.matches())
      {
        return Integer.parseInt(m.group(1));
      }
    }
    return dflt;
  }
}
