/*
 * DataBinder subclass that, once the normal binder output is written, hands the writer to an
 * optional StreamResultSetSerializer so that result sets are streamed after the local data.
 */
package commonutils.streambinder;

import zendatra.data.DataBinder;

import java.io.IOException;
import java.io.Writer;

public class StreamDataBinderHelper extends DataBinder
{
  public StreamDataBinder m_streamBinder = null;
  public StreamResultSetSerializer m_rsetSerializer = null;

  @Override
  public void sendWithEncoding(Writer writer, String javaEncoding) throws IOException
  {
    // The base output always comes first. A serializer failure is rewrapped as an IOException that
    // keeps only the message.
    super.sendWithEncoding(writer, javaEncoding);

    try
    {
      if (this.m_rsetSerializer != null)
      {
        this.m_rsetSerializer.sendResultSets(this.m_streamBinder, writer, javaEncoding);
      }
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
