/* Stand-in of the host server core: appends to a string buffer. */
package zendatra.common;

public class IdcAppendableStringBuffer implements IdcAppendable
{
  public StringBuffer m_buffer;

  public IdcAppendableStringBuffer(StringBuffer buffer)
  {
    m_buffer = buffer;
  }

  public IdcAppendable append(String str)
  {
    m_buffer.append(str);
    return this;
  }

  public IdcAppendable append(char c)
  {
    m_buffer.append(c);
    return this;
  }

  public IdcAppendable append(char[] chars, int start, int len)
  {
    m_buffer.append(chars, start, len);
    return this;
  }
}
