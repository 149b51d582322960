/*
 * Stand-in of the PDF compressor (stubs/bin/cvista OPTIONS -in "IN" -out -clobber "OUT", or
 * -in -dir "DIR" -ext EXT... -out "OUTDIR" -mergedir): the input image, or the images of the
 * directory with those extensions merged, as a PDF of a page each; a PDF input is written again
 * with full compression. Other options are taken and not used.
 */
package converters;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class PdfCompressor
{
  public static void main(String[] args) throws Exception
  {
    List<String> argv = Arrays.asList(args);
    int in = argv.indexOf("-in");
    String out = args[args.length - 1];
    List<File> inputs = new ArrayList<>();
    if (args[in + 1].equals("-dir"))
    {
      List<String> exts = argv.subList(argv.indexOf("-ext") + 1, argv.indexOf("-out"));
      File[] files = new File(args[in + 2]).listFiles();
      Arrays.sort(files);
      for (File f : files)
      {
        String name = f.getName().toLowerCase();
        if (exts.contains(name.substring(name.lastIndexOf('.') + 1)))
        {
          inputs.add(f);
        }
      }
      out = args[argv.indexOf("-out") + 1] + "/merged.pdf";
    }
    else
    {
      inputs.add(new File(args[in + 1]));
    }
    if (inputs.get(0).getName().toLowerCase().endsWith(".pdf"))
    {
      PdfStamper stamper = new PdfStamper(new PdfReader(inputs.get(0).getPath()), new FileOutputStream(out));
      stamper.setFullCompression();
      stamper.close();
      return;
    }
    List<BufferedImage> images = new ArrayList<>();
    for (File f : inputs)
    {
      BufferedImage image = ImageIO.read(f);
      if (image == null)
      {
        System.err.println("not an image: " + f);
        System.exit(1);
      }
      images.add(image);
    }
    ToolFiles.writeImagePdf(images, new File(out));
  }
}
