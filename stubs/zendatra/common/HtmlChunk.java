/* Stand-in of the host server core: a piece of a parsed page: literal text (type 0) or a script (type 12), with what its parser keeps of it. */
package zendatra.common;

public class HtmlChunk
{
  public int m_chunkType;
  public char[] m_chars = new char[0];
  public Object m_extraData;

  /** The file the chunk was read from. */
  public String m_fileName;
}
