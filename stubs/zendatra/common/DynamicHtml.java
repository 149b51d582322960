/* Stand-in of the host server core: a page or fragment of script, with the encoding of its source. */
package zendatra.common;

public class DynamicHtml
{
  public String m_sourceEncoding;
  public String m_text;
  /** The file the page was loaded from, when it was. */
  public String m_fileName;

  public DynamicHtml(String text)
  {
    m_text = text;
  }

  public DynamicHtml()
  {
    m_text = "";
  }

  /** The page's pieces once parsed: literal text (type 0) and scripts (type 12). */
  public java.util.List m_htmlChunks = new java.util.ArrayList();
  /** The chunks, as an array. */
  public HtmlChunk[] m_htmlChunkArray = new HtmlChunk[0];
  public int m_parseLine;
  public int m_parseCharOffset;
  public int m_activeDirectives;
  /** Whether only the pieces' bounds are wanted, not their script's grammar. */
  public boolean m_isNotParseGrammar;
  /** Whether scripts may also stand in XML comments, <!--$script--> and [!--$script--]. */
  protected boolean m_isXmlSyntax;

  public void setIsXmlSyntax(boolean isXmlSyntax)
  {
    m_isXmlSyntax = isXmlSyntax;
  }

  /** Reads the page and splits it into its pieces: <$script$> (and the XML syntax's comments) and the text between. */
  public void loadHtmlInContext(java.io.Reader reader, ParseOutput output) throws java.io.IOException, ParseSyntaxException
  {
    loadHtml(reader, output.m_parseInfo.m_fileName, true);
    m_fileName = output.m_parseInfo.m_fileName;
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile(m_isXmlSyntax ? "<\\$(.*?)\\$>|<!--\\$(.*?)-->|\\[!--\\$(.*?)--\\]" : "<\\$(.*?)\\$>",
        java.util.regex.Pattern.DOTALL)
      .matcher(m_text);
    int last = 0;
    while (m.find())
    {
      addChunk(0, m_text.substring(last, m.start()));
      addChunk(12, m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
      last = m.end();
    }
    if (m_text.indexOf("<$", last) >= 0
      || (m_isXmlSyntax && (m_text.indexOf("<!--$", last) >= 0 || m_text.indexOf("[!--$", last) >= 0)))
    {
      throw new ParseSyntaxException(output.m_parseInfo, "!csDynHtmlScriptNotClosed");
    }
    addChunk(0, m_text.substring(last));
  }

  protected void addChunk(int type, String text)
  {
    HtmlChunk chunk = new HtmlChunk();
    chunk.m_chunkType = type;
    chunk.m_chars = text.toCharArray();
    chunk.m_fileName = m_fileName;
    m_htmlChunks.add(chunk);
    m_htmlChunkArray = (HtmlChunk[]) m_htmlChunks.toArray(new HtmlChunk[0]);
  }

  /** Keeps the text the reader gives as the page's script. */
  public void loadHtml(java.io.Reader reader, String fileName, boolean allTags)
    throws java.io.IOException, ParseSyntaxException
  {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    for (int n; (n = reader.read(buf)) > 0; )
    {
      sb.append(buf, 0, n);
    }
    m_text = sb.toString();
    m_fileName = fileName;
  }

  /** Writes the page evaluated by the page merger. */
  public void outputHtml(java.io.Writer writer, zendatra.server.PageMerger merger)
    throws java.io.IOException, ParseSyntaxException
  {
    writer.write(merger == null ? m_text : merger.evaluateScript(m_text));
  }
}
