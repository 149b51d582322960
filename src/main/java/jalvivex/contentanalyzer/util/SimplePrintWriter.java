/*
 * Adapts a java.io.Writer to the SimpleWriter interface by passing each printed string to it
 * unchanged.
 */
package jalvivex.contentanalyzer.util;

import java.io.IOException;
import java.io.Writer;

public class SimplePrintWriter implements SimpleWriter
{
  Writer m_writer;

  public SimplePrintWriter(Writer w)
  {
    m_writer = w;
  }

  public void print(String s) throws IOException
  {
    m_writer.write(s);
  }
}
