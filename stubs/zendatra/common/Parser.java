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

  /** The same settings on a document builder factory. */
  public static void setXMLParserFeatures(javax.xml.parsers.DocumentBuilderFactory factory, boolean externalGeneralEntities,
    boolean disallowDoctypeDecl) throws javax.xml.parsers.ParserConfigurationException
  {
    factory.setFeature("http://xml.org/sax/features/external-general-entities", externalGeneralEntities);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", externalGeneralEntities);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", disallowDoctypeDecl);
  }

  /**
   * Reads up to the first of the characters: what was read before it waits in the output's buffer;
   * the index of the character found, -1 at the end of the input.
   */
  public static int findCharacters(java.io.Reader reader, ParseOutput output, char[] chars, boolean isTrim)
    throws java.io.IOException
  {
    output.m_readOffset = 0;
    output.m_numWaiting = 0;
    for (int c = reader.read(); c >= 0; c = reader.read())
    {
      int index = new String(chars).indexOf(c);
      if (index >= 0)
      {
        return waiting(output, index);
      }
      wait(output, (char) c);
    }
    return waiting(output, -1);
  }

  /**
   * Reads up to and with the first of the end characters, which waits last in the output's buffer,
   * followed by as many characters read ahead as the tag has (the reader, where it can, reads them
   * again); the index of the end character found, -1 at the end of the input.
   */
  public static int findCharactersEx(java.io.Reader reader, ParseOutput output, char[] endChars, char[] tag,
    boolean isTrim) throws java.io.IOException
  {
    int index = findCharacters(reader, output, endChars, isTrim);
    if (index < 0)
    {
      return index;
    }
    wait(output, endChars[index]);
    if (reader.markSupported())
    {
      reader.mark(tag.length);
    }
    int ahead = output.m_numWaiting;
    for (int i = 0, c; i < tag.length && (c = reader.read()) >= 0; i++)
    {
      wait(output, (char) c);
    }
    output.m_numWaiting = ahead;
    if (reader.markSupported())
    {
      reader.reset();
    }
    return waiting(output, index);
  }

  static int waiting(ParseOutput output, int index)
  {
    output.m_waiting.setLength(0);
    output.m_waiting.append(output.m_outputBuf, output.m_readOffset, output.m_numWaiting);
    return index;
  }

  static void wait(ParseOutput output, char c)
  {
    if (output.m_numWaiting + 4 >= output.m_outputBuf.length)
    {
      output.m_outputBuf = java.util.Arrays.copyOf(output.m_outputBuf, output.m_outputBuf.length * 2);
    }
    output.m_outputBuf[output.m_readOffset + output.m_numWaiting++] = c;
  }

  /**
   * Reads up to the next tag that starts with one of the prefixes: the text before it becomes
   * pending output, the tag's text between '<' and '>' the waiting buffer; the prefix's index, or
   * -1 at the end of the input (all read text then pending).
   */
  public static int findHtmlPrefixTags(java.io.Reader reader, ParseOutput output, char[][] prefixes)
    throws java.io.IOException
  {
    for (String tag; (tag = findAnyTag(reader, output)) != null; )
    {
      for (int i = 0; i < prefixes.length; i++)
      {
        if (tag.startsWith(new String(prefixes[i])))
        {
          return i;
        }
      }
      output.m_pending.append('<').append(tag).append('>');
      output.m_waiting.setLength(0);
    }
    return -1;
  }

  /** Whether a tag that starts with the prefix follows (see findHtmlPrefixTags). */
  public static boolean findHtmlTagPrefix(java.io.Reader reader, ParseOutput output, char[] prefix)
    throws java.io.IOException
  {
    return findHtmlPrefixTags(reader, output, new char[][] {prefix}) == 0;
  }

  /**
   * Reads up to the next tag: the text before it becomes pending output (written out), and the
   * tag's text between '<' and '>' is returned and kept as the waiting tag; null at the end of the
   * input.
   */
  public static String findAnyTag(java.io.Reader reader, ParseOutput output) throws java.io.IOException
  {
    output.m_waiting.setLength(0);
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
    output.m_waiting.setLength(0);
    output.m_waiting.append(tag);
    return tag.toString();
  }
}
