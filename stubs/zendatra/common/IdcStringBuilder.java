/* Stand-in of the host server core: the server's string builder. */
package zendatra.common;

public class IdcStringBuilder implements IdcCharSequence, IdcAppendable
{
  protected StringBuilder m_builder;
  /** The length of the text, kept up to date by every change. */
  public int m_length;

  /** The builders made, the times one grew and their capacities at start added up. */
  public static long m_counter;
  public static long m_capacityChanges;
  public static long m_totalCapacity;

  public IdcStringBuilder()
  {
    this(16);
  }

  public IdcStringBuilder(int capacity)
  {
    m_builder = new StringBuilder(capacity);
    m_counter++;
    m_totalCapacity += capacity;
  }

  public void ensureCapacity(int capacity)
  {
    m_capacityChanges += (capacity > m_builder.capacity()) ? 1 : 0;
    m_builder.ensureCapacity(capacity);
  }

  public IdcStringBuilder(String str)
  {
    m_builder = new StringBuilder(str);
    m_length = m_builder.length();
    m_counter++;
    m_totalCapacity += m_builder.capacity();
  }

  public IdcStringBuilder append(Object obj)
  {
    m_builder.append(obj);
    m_length = m_builder.length();
    return this;
  }

  public IdcStringBuilder append(String str)
  {
    m_builder.append(str);
    m_length = m_builder.length();
    return this;
  }

  public IdcStringBuilder append(char c)
  {
    m_builder.append(c);
    m_length = m_builder.length();
    return this;
  }

  public IdcStringBuilder append(long l)
  {
    m_builder.append(l);
    m_length = m_builder.length();
    return this;
  }

  public int length()
  {
    return m_builder.length();
  }

  public char charAt(int index)
  {
    return m_builder.charAt(index);
  }

  public CharSequence subSequence(int start, int end)
  {
    return m_builder.subSequence(start, end);
  }

  public void setLength(int len)
  {
    m_builder.setLength(len);
    m_length = m_builder.length();
  }

  public String toString()
  {
    return m_builder.toString();
  }

  public String toStringNoRelease()
  {
    return m_builder.toString();
  }

  public IdcStringBuilder append(char[] chars, int start, int len)
  {
    m_builder.append(chars, start, len);
    m_length = m_builder.length();
    return this;
  }

  public void truncate(int length)
  {
    m_builder.setLength(length);
    m_length = length;
  }

  /** Nothing is pooled here: the buffer is left to the garbage collector. */
  public void releaseBuffers()
  {
  }

  public void writeTo(java.io.Writer writer) throws java.io.IOException
  {
    writer.write(m_builder.toString());
  }

  public IdcStringBuilder insert(int index, char c)
  {
    String str = toStringNoRelease();
    setLength(0);
    append(str.substring(0, index)).append(c).append(str.substring(index));
    return this;
  }

  /** Compares the range of this text with the range of the string: as String.compareTo (ignoring case if asked). */
  public int compareTo(int start, int end, String str, int strStart, int strEnd, boolean ignoreCase)
  {
    String mine = m_builder.substring(start, end);
    String other = str.substring(strStart, strEnd);
    return ignoreCase ? mine.compareToIgnoreCase(other) : mine.compareTo(other);
  }

  /** Gives the buffer back: nothing is pooled here. */
  public void release()
  {
  }

  /** Appends len characters of the text from start. */
  public IdcStringBuilder append(CharSequence text, int start, int len)
  {
    m_builder.append(text, start, start + len);
    m_length = m_builder.length();
    return this;
  }

  public int indexOf(int start, int end, String str, int strStart, int strEnd, boolean ignoreCase)
  {
    String find = str.substring(strStart, strEnd);
    String range = m_builder.substring(start, end);
    int index = ignoreCase ? range.toLowerCase().indexOf(find.toLowerCase()) : range.indexOf(find);
    return index < 0 ? -1 : start + index;
  }

  /** The text from start to end without the white space at either end. */
  public String getTrimmedString(int start, int end)
  {
    return m_builder.substring(start, end).trim();
  }
}
