/* Stand-in of the host server core: settings of XML readers. */
package zendatra.common;

import org.xml.sax.XMLReader;

public class Parser
{
  /** Sets whether external general entities are read and whether a DOCTYPE is refused. */
  public static void setXMLParserFeatures(XMLReader reader, boolean externalGeneralEntities, boolean disallowDoctypeDecl)
    throws org.xml.sax.SAXException
  {
    reader.setFeature("http://xml.org/sax/features/external-general-entities", externalGeneralEntities);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", externalGeneralEntities);
    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", disallowDoctypeDecl);
  }

  /** A document builder reads no external entity unless asked: they resolve to nothing. */
  public static void setXMLParserFeatures(javax.xml.parsers.DocumentBuilder builder, boolean externalEntities,
    boolean disallowDoctypeDecl)
  {
    if (!externalEntities)
    {
      builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
    }
  }

  /**
   * Reads up to the next tag: the text before it becomes pending output (written out), and the
   * tag's text between '<' and '>' is returned; null at the end of the input.
   */
  public static String findAnyTag(java.io.Reader reader, ParseOutput output) throws java.io.IOException
  {
    int c;
    while ((c = reader.read()) >= 0 && c != '<')
    {
      if (c == '\n')
      {
        output.m_parseInfo.m_parseLine++;
      }
      output.m_pending.append((char) c);
    }
    if (output.m_writer != null)
    {
      output.writePending();
    }
    if (c < 0)
    {
      return null;
    }
    StringBuilder tag = new StringBuilder();
    while ((c = reader.read()) >= 0 && c != '>')
    {
      tag.append((char) c);
    }
    return tag.toString();
  }
}
