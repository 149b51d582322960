/* Stand-in of the host server core: a page or fragment of script, with the encoding of its source. */
package zendatra.common;

public class DynamicHtml
{
  public String m_sourceEncoding;
  public String m_text;

  public DynamicHtml(String text)
  {
    m_text = text;
  }

  public DynamicHtml()
  {
    m_text = "";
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
  }

  /** Writes the page evaluated by the page merger. */
  public void outputHtml(java.io.Writer writer, zendatra.server.PageMerger merger) throws java.io.IOException
  {
    writer.write(merger == null ? m_text : merger.evaluateScript(m_text));
  }
}
