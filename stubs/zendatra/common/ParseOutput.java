/* Stand-in of the host server core: the output of a parse or a write: text kept pending until it is written to the writer. */
package zendatra.common;

import java.io.IOException;
import java.io.Writer;

public class ParseOutput
{
  public Writer m_writer;
  public StringBuilder m_pending = new StringBuilder();

  public ParseOutput(Writer writer)
  {
    m_writer = writer;
  }

  /** Keeps what was read so far (the characters put in m_pendingBuf) as pending. */
  public void copyToPending(boolean isExcluded, boolean isTrim)
  {
    m_pending.append(m_pendingBuf, 0, m_numPending);
    m_numPending = 0;
  }

  public void clearPending()
  {
    m_pending.setLength(0);
    m_numPending = 0;
  }

  public void writePending() throws IOException
  {
    m_writer.write(m_pending.toString());
    m_pending.setLength(0);
    m_writer.flush();
  }

  /** Where the parse is. */
  public ParseLocationInfo m_parseInfo = new ParseLocationInfo();
  /** Characters read and not yet kept as pending, m_numPending of them. */
  public char[] m_pendingBuf = new char[8192];
  public int m_numPending;
  /** Whether XML literals pass through unevaluated. */
  public boolean m_isXmlLiteralEscape;

  public ParseOutput()
  {
  }
}
