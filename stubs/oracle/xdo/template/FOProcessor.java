/*
 * Stand-in of the report publisher's formatting processor: the data XML goes through the template
 * stylesheet (the JDK's XSLT), and its text output is written in the output format: 1 PDF (through
 * OpenPDF, a paragraph a line), 2 RTF, 3 HTML, any other the text itself.
 */
package oracle.xdo.template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class FOProcessor
{
  protected Properties m_config = new Properties();
  protected String m_data;
  protected String m_template;
  protected String m_xliff;
  protected String m_output;
  protected byte m_format = 1;

  public void setConfig(Properties config)
  {
    m_config = config;
  }

  public void setData(String path)
  {
    m_data = path;
  }

  public void setTemplate(String path)
  {
    m_template = path;
  }

  public void setXLIFF(String path)
  {
    m_xliff = path;
  }

  public void setOutput(String path)
  {
    m_output = path;
  }

  public void setOutputFormat(byte format)
  {
    m_format = format;
  }

  /**
   * Reads neither the config nor the XLIFF set on it, so no translation is applied and the output
   * is unformatted text, unlike BI Publisher's processor, which lays out formatted documents and
   * applies XLIFF translations.
   */
  public void generate() throws Exception
  {
    TransformerFactory factory = TransformerFactory.newInstance();
    StringWriter text = new StringWriter();
    factory.newTransformer(new StreamSource(new File(m_template))).transform(new StreamSource(new File(m_data)),
      new StreamResult(text));
    try (OutputStream out = new FileOutputStream(m_output))
    {
      if (m_format == 1)
      {
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter.getInstance(doc, out);
        doc.open();
        for (String line : text.toString().split("\n"))
        {
          doc.add(new com.lowagie.text.Paragraph(line));
        }
        doc.close();
      }
      else if (m_format == 2)
      {
        String body = text.toString().replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("\n", "\\par\n");
        out.write(("{\\rtf1\\ansi " + body + "}").getBytes(StandardCharsets.US_ASCII));
      }
      else if (m_format == 3)
      {
        String body = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        out.write(("<html><body><pre>" + body + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
      }
      else
      {
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
  }
}
