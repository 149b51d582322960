/*
 * Stand-in of the script runner and FrameMaker of the refinery's FrameMaker step
 * (stubs/bin/extendscript -run SCRIPT): the script (the refinery's framemaker_script) names the
 * document it opens, open("PATH"), and the PDF it saves, saveAsPdf("PATH"); the PDF holds the
 * document's text: the strings of a MIF document (<String `text'>), else its printable lines.
 */
package converters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendScript
{
  public static void main(String[] args) throws Exception
  {
    String script = new String(Files.readAllBytes(new File(args[args.length - 1]).toPath()), StandardCharsets.UTF_8);
    Matcher open = Pattern.compile("open\\(\"([^\"]*)\"\\)").matcher(script);
    Matcher save = Pattern.compile("saveAsPdf\\(\"([^\"]*)\"\\)").matcher(script);
    if (!open.find() || !save.find())
    {
      System.err.println("the script opens and saves no document");
      System.exit(1);
    }
    String doc = new String(Files.readAllBytes(new File(open.group(1)).toPath()), StandardCharsets.ISO_8859_1);
    List<String> lines = new ArrayList<>();
    Matcher mif = Pattern.compile("<String `([^']*)'>").matcher(doc);
    while (mif.find())
    {
      lines.add(mif.group(1));
    }
    if (lines.isEmpty())
    {
      for (String line : doc.split("[\\r\\n]+"))
      {
        String text = line.replaceAll("[^\\p{Print}]", "").trim();
        if (!text.isEmpty())
        {
          lines.add(text);
        }
      }
    }
    ToolFiles.writeTextPdf(lines, new File(save.group(1)));
  }
}
