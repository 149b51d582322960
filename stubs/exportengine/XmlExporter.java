/*
 * Stand-in of the outside export library's exporter program, which converts a document to XML:
 * arguments key=value (a value may be quoted), inputpath_u and outputpath_u the paths as Base64 of
 * their UTF-16 characters, outputid the format (fi_searchml: SearchML, fi_flexiondoc: Flexiondoc),
 * metadataonly=yes for the properties only, isodates=yes for ISO 8601 dates. It does the plain
 * conversion of a text file: its properties (filename, size, modified) and its paragraphs (the
 * text between blank lines), in the namespace of the format's schema in the working directory
 * (SearchML3.xsd, flexiondoc.xsd), if there is one. Exit codes: 0 done, 1 no input file, 2 an unknown format, 3 no filter
 * for the input (not text).
 */
package exportengine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class XmlExporter
{
  public static void main(String[] args) throws Exception
  {
    Map<String, String> opts = new HashMap<>();
    for (String arg : args)
    {
      int eq = arg.indexOf('=');
      if (eq > 0)
      {
        String value = arg.substring(eq + 1).replace("\"", "");
        String key = arg.substring(0, eq).replace("\"", "");
        if (key.endsWith("_u"))
        {
          key = key.substring(0, key.length() - 2);
          value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_16BE);
        }
        opts.put(key, value);
      }
    }
    File input = new File(opts.getOrDefault("inputpath", ""));
    if (!input.isFile())
    {
      System.err.println("no input file " + input);
      System.exit(1);
    }
    String format = opts.get("outputid");
    boolean sml = "fi_searchml".equals(format);
    if (!sml && !"fi_flexiondoc".equals(format))
    {
      System.err.println("unknown output format " + format);
      System.exit(2);
    }
    String text = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
    if (text.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFD))
    {
      System.err.println("no filter for " + input.getName());
      System.exit(3);
    }
    SimpleDateFormat dates = new SimpleDateFormat("yes".equals(opts.get("isodates")) ? "yyyy-MM-dd'T'HH:mm:ss'Z'"
      : "yyyy-MM-dd HH:mm:ss");
    dates.setTimeZone(TimeZone.getTimeZone("UTC"));
    String[][] props = {{"filename", input.getName()}, {"size", String.valueOf(input.length())},
      {"modified", dates.format(new Date(input.lastModified()))}};
    // the format's namespace: its schema's in the working directory (the library's), else the library's default
    String ns = sml ? "urn:contentaccess:searchml" : "urn:contentaccess:flexiondoc";
    File schema = new File(sml ? "SearchML3.xsd" : "flexiondoc.xsd");
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("targetNamespace=\"([^\"]*)\"")
      .matcher(schema.isFile() ? Files.readString(schema.toPath()) : "");
    ns = m.find() ? m.group(1) : ns;
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append(sml ? "<sml:searchml xmlns:sml=\"" + escape(ns) + "\">\n<sml:docprops>\n"
      : "<fld:flexiondoc xmlns:fld=\"" + escape(ns) + "\">\n<fld:properties>\n");
    for (String[] p : props)
    {
      xml.append(sml ? "<sml:prop name=\"" + p[0] + "\">" + escape(p[1]) + "</sml:prop>\n"
        : "<fld:property name=\"" + p[0] + "\" value=\"" + escape(p[1]) + "\"/>\n");
    }
    xml.append(sml ? "</sml:docprops>\n<sml:body>\n" : "</fld:properties>\n<fld:content>\n");
    if (!"yes".equals(opts.get("metadataonly")))
    {
      for (String para : text.split("\\r?\\n\\s*\\r?\\n"))
      {
        String p = para.trim().replaceAll("\\s+", " ");
        if (!p.isEmpty())
        {
          xml.append(sml ? "<sml:p>" : "<fld:para>").append(escape(p)).append(sml ? "</sml:p>\n" : "</fld:para>\n");
        }
      }
    }
    xml.append(sml ? "</sml:body>\n</sml:searchml>\n" : "</fld:content>\n</fld:flexiondoc>\n");
    File output = new File(opts.getOrDefault("outputpath", ""));
    output.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(output.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
