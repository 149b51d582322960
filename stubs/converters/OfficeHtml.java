/*
 * Stand-in of the office program of the refinery's MSOfficeNativeToWeb step (stubs/bin/officehtml
 * EXCHANGE): it saves the document (InPath of the step's exchange file) as HTML beside the web file
 * (OutPath, .htm): the document's text (ToolFiles.documentText), a paragraph a line; the results
 * file names it.
 */
package converters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import zendatra.data.DataBinder;

public class OfficeHtml
{
  public static void main(String[] args) throws Exception
  {
    DataBinder exchange = ToolFiles.readBinder(args[0]);
    File in = new File(exchange.getLocal("InPath"));
    String html = ToolFiles.changeExtension(exchange.getLocal("OutPath"), "htm");
    StringBuilder out = new StringBuilder("<html><head><title>" + in.getName() + "</title></head><body>\n");
    for (String line : ToolFiles.documentText(in))
    {
      out.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
    }
    Files.write(new File(html).toPath(), out.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    ToolFiles.writeResults(exchange, html, "text/html", null);
  }
}
