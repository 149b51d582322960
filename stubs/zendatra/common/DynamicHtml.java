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
}
