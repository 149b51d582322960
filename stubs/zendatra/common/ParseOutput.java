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

  /** Keeps what was read so far as pending; nothing is read ahead here. */
  public void copyToPending(boolean isExcluded, boolean isTrim)
  {
  }

  public void clearPending()
  {
    m_pending.setLength(0);
  }

  public void writePending() throws IOException
  {
    m_writer.write(m_pending.toString());
    m_pending.setLength(0);
    m_writer.flush();
  }
}
