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

  /** Keeps what was read so far (the characters put in m_pendingBuf, then the tag found last and its '>') as pending. */
  public void copyToPending(boolean isExcluded, boolean isTrim)
  {
    m_pending.append(m_pendingBuf, 0, m_numPending);
    m_numPending = 0;
    if (m_waiting.length() > 0)
    {
      m_pending.append(m_waiting).append('>');
      m_waiting.setLength(0);
    }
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

  /** The text of the tag the parser found last, between its '<' and '>'. */
  public StringBuilder m_waiting = new StringBuilder();

  public String waitingBufferAsString()
  {
    return m_waiting.toString();
  }

  /** Lets go of what the parse kept. */
  public void releaseBuffers()
  {
    clearPending();
    m_waiting.setLength(0);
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

  /**
   * The characters read by the last find of characters, m_numWaiting of them from m_readOffset
   * (m_waiting's text), then what was read ahead.
   */
  public char[] m_outputBuf = new char[8192];
  public int m_readOffset;
  public int m_numWaiting;
}
