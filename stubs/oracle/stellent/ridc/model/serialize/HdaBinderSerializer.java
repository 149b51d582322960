/* Stand-in of the remote client library of the content server: writes a binder as the server's .hda text. */
package oracle.stellent.ridc.model.serialize;

import java.io.IOException;
import java.io.Writer;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;

public class HdaBinderSerializer
{
  protected String m_encoding;

  public HdaBinderSerializer(String encoding, DataFactory factory)
  {
    m_encoding = encoding;
  }

  public void serializeBinder(Writer writer, DataBinder binder) throws IOException
  {
    writer.write(binder.toString());
  }
}
