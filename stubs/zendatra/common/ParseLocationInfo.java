/* Stand-in of the host server core: where a parse is, in which file and on which line. */
package zendatra.common;

public class ParseLocationInfo
{
  public String m_fileName;
  public int m_parseLine;
  public int m_parseCharOffset;
}
