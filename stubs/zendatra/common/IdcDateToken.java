/* Stand-in of the host server core: one token of a date format, a field letter repeated m_count times or literal text. */
package zendatra.common;

public class IdcDateToken
{
  /** The field letter of the pattern ('y', 'M', 'd', ...), or 0 for literal text. */
  public char m_field;
  public int m_count;
  public String m_text;

  public IdcDateToken(char field, int count, String text)
  {
    m_field = field;
    m_count = count;
    m_text = text;
  }
}
