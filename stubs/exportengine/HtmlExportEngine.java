/*
 * Stand-in of the HTML export engine, the outside library's programs htmlexport, hcexport and
 * dcexport that the Dynamic Converter runs: "-c MANIFEST [-f OUTPUTFILE]", and its fontlist (no
 * manifest: the fonts this machine has, as a result set FontNames of .hda text). The manifest (.hda)
 * names inputFilePath, outputPhysicalDir and outputFileName. It does the plain conversion: an HTML
 * file is copied, text becomes an HTML page of the text, an image is copied beside a page that
 * shows it; templates are not applied. Other input fails: "export failed: REASON", exit 1.
 */
package exportengine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.imageio.ImageIO;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class HtmlExportEngine
{
  public static void main(String[] args) throws Exception
  {
    String manifest = null;
    String outputFile = null;
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      if (args[i].equals("-c"))
      {
        manifest = args[i + 1];
      }
      else if (args[i].equals("-f"))
      {
        outputFile = args[i + 1];
      }
    }
    if (manifest == null)
    {
      // the fonts are read without a display, whatever DISPLAY the converter's environment names
      System.setProperty("java.awt.headless", "true");
      StringBuilder fonts = new StringBuilder("@ResultSet FontNames\n1\nfontName\n");
      for (String font : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
      {
        fonts.append(font).append('\n');
      }
      System.out.print(fonts.append("@end\n"));
      return;
    }
    DataBinder params = ResourceUtils.readDataBinderFromPath(manifest);
    File input = new File(params.getLocal("inputFilePath"));
    File output = (outputFile != null) ? new File(outputFile)
      : new File(params.getLocal("outputPhysicalDir"), params.getLocal("outputFileName"));
    String reason = convert(input, output);
    if (reason != null)
    {
      System.out.println("export failed: " + reason);
      System.exit(1);
    }
    System.out.println("exported " + input + " to " + output);
  }

  /** Writes the HTML of the input to the output; the reason it can't, else null. */
  static String convert(File input, File output) throws Exception
  {
    if (!input.isFile())
    {
      return "no input file " + input;
    }
    output.getAbsoluteFile().getParentFile().mkdirs();
    String name = input.getName().toLowerCase();
    if (name.endsWith(".htm") || name.endsWith(".html"))
    {
      Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return null;
    }
    String body;
    if (ImageIO.read(input) != null)
    {
      File image = new File(output.getAbsoluteFile().getParentFile(), input.getName());
      Files.copy(input.toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
      body = "<img src=\"" + escape(input.getName()) + "\" alt=\"" + escape(input.getName()) + "\">";
    }
    else
    {
      String text = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
      if (text.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFD))
      {
        return "unsupported input format: " + input.getName();
      }
      body = "<pre>" + escape(text) + "</pre>";
    }
    String html = "<html><head><meta charset=\"UTF-8\"><title>" + escape(input.getName()) + "</title></head><body>"
      + body + "</body></html>\n";
    Files.write(output.toPath(), html.getBytes(StandardCharsets.UTF_8));
    return null;
  }

  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
