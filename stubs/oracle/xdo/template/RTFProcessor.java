/*
 * Stand-in of the report publisher's RTF template processor: the template's text (through the
 * JDK's RTF reader) becomes an XSL stylesheet whose text output has each field <?NAME?> replaced
 * by the first NAME element of the data; the text's lines go to the XLIFF file as translation units.
 */
package oracle.xdo.template;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFProcessor
{
  protected String m_template;
  protected String m_output;
  protected boolean m_extractXliff;
  protected String m_xliffOutput;

  public RTFProcessor(String templatePath)
  {
    m_template = templatePath;
  }

  public void setOutput(String path)
  {
    m_output = path;
  }

  public void setExtractXLIFF(boolean extract)
  {
    m_extractXliff = extract;
  }

  public void setXLIFFOutput(String path)
  {
    m_xliffOutput = path;
  }

  public void process() throws Exception
  {
    String text;
    try (InputStream in = new FileInputStream(m_template))
    {
      RTFEditorKit kit = new RTFEditorKit();
      Document doc = kit.createDefaultDocument();
      kit.read(in, doc, 0);
      // Only the template's plain text is read, so its fonts, tables and layout are lost, whereas
      // BI Publisher carries the RTF template's formatting into the stylesheet.
      text = doc.getText(0, doc.getLength());
    }
    StringBuilder xsl = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
      + "<xsl:output method=\"text\"/>\n<xsl:template match=\"/\">");
    // Only bare <?NAME?> fields match, so tags such as <?for-each:ROW?> stay as literal text,
    // unlike BI Publisher, whose RTF templates also run loops and conditions.
    Matcher m = Pattern.compile("<\\?([A-Za-z_][A-Za-z0-9_.-]*)\\?>").matcher(text);
    int last = 0;
    while (m.find())
    {
      xsl.append("<xsl:text>").append(escape(text.substring(last, m.start()))).append("</xsl:text>");
      xsl.append("<xsl:value-of select=\"(//").append(m.group(1)).append(")[1]\"/>");
      last = m.end();
    }
    xsl.append("<xsl:text>").append(escape(text.substring(last))).append("</xsl:text>");
    xsl.append("</xsl:template>\n</xsl:stylesheet>\n");
    Files.write(Paths.get(m_output), xsl.toString().getBytes(StandardCharsets.UTF_8));
    if (m_extractXliff && m_xliffOutput != null)
    {
      StringBuilder xliff = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<xliff version=\"1.0\"><file source-language=\"en\" datatype=\"XDO\" original=\"template\"><body>\n");
      int id = 0;
      for (String line : text.split("\n"))
      {
        if (line.trim().length() > 0)
        {
          xliff.append("<trans-unit id=\"").append(id++).append("\"><source>").append(escape(line.trim()))
            .append("</source></trans-unit>\n");
        }
      }
      xliff.append("</body></file></xliff>\n");
      Files.write(Paths.get(m_xliffOutput), xliff.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
