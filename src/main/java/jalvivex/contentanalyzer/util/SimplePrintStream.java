/*
 * Adapts an OutputStream to the SimpleWriter interface. Characters are written as single bytes
 * (ISO-8859-1), the same way the HTML tokenizer reads a stream, so bytes pass through unchanged.
 */
package jalvivex.contentanalyzer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SimplePrintStream implements SimpleWriter
{
  OutputStream m_stream;

  public SimplePrintStream(OutputStream s)
  {
    m_stream = s;
  }

  public void print(String s) throws IOException
  {
    m_stream.write(s.getBytes(StandardCharsets.ISO_8859_1));
  }
}
