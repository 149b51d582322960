/*
 * Stand-in of the office program of the refinery's MSOfficeNativeToWeb step (stubs/bin/officehtml
 * EXCHANGE): it saves the document (InPath of the step's exchange file) as HTML beside the web file
 * (OutPath, .htm): the text of an Office Open XML document's parts (w:t, a:t, t elements), else the
 * file's printable text, a paragraph a line; the results file names it.
 */
package converters;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import zendatra.data.DataBinder;

public class OfficeHtml
{
  public static void main(String[] args) throws Exception
  {
    DataBinder exchange = ToolFiles.readBinder(args[0]);
    File in = new File(exchange.getLocal("InPath"));
    String html = ToolFiles.changeExtension(exchange.getLocal("OutPath"), "htm");
    List<String> lines = new ArrayList<>();
    try (ZipFile zip = new ZipFile(in))
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = e.nextElement();
        if (entry.getName().matches("(word/document|ppt/slides/slide\\d+|xl/sharedStrings)\\.xml"))
        {
          try (InputStream part = zip.getInputStream(entry))
          {
            Matcher m = Pattern.compile("<(?:w:|a:)?t(?:\\s[^>]*)?>([^<]*)</(?:w:|a:)?t>")
              .matcher(new String(part.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find())
            {
              lines.add(m.group(1));
            }
          }
        }
      }
    }
    catch (java.util.zip.ZipException notOpenXml)
    {
      for (String line : new String(Files.readAllBytes(in.toPath()), StandardCharsets.ISO_8859_1).split("[\\r\\n]+"))
      {
        String text = line.replaceAll("[^\\p{Print}]", "").trim();
        if (!text.isEmpty())
        {
          lines.add(text.replace("&", "&amp;").replace("<", "&lt;"));
        }
      }
    }
    StringBuilder out = new StringBuilder("<html><head><title>" + in.getName() + "</title></head><body>\n");
    for (String line : lines)
    {
      out.append("<p>").append(line).append("</p>\n");
    }
    Files.write(new File(html).toPath(), out.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    ToolFiles.writeResults(exchange, html, "text/html", null);
  }
}
