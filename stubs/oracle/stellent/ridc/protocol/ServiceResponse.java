/* Stand-in of the remote client library of the content server: the server's answer to a request: a binder, or a stream such as a file. */
package oracle.stellent.ridc.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

public class ServiceResponse
{
  /** The content type of a binder in the server's text form. */
  public static final String HDA_TYPE = "text/hda; charset=UTF-8";

  public enum ResponseType
  {
    BINDER, STREAM
  }

  protected HttpURLConnection m_connection;

  public ServiceResponse(HttpURLConnection connection)
  {
    m_connection = connection;
  }

  public ResponseType getResponseType()
  {
    String type = m_connection.getContentType();
    return (type != null && type.startsWith("text/hda")) ? ResponseType.BINDER : ResponseType.STREAM;
  }

  public String getHeader(String name)
  {
    return m_connection.getHeaderField(name);
  }

  public InputStream getResponseStream()
  {
    try
    {
      return m_connection.getInputStream();
    }
    catch (IOException e)
    {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** The names of the response's headers. */
  public java.util.Collection<String> getHeaderNames()
  {
    java.util.List<String> names = new java.util.ArrayList<>();
    for (String name : m_connection.getHeaderFields().keySet())
    {
      if (name != null)
      {
        names.add(name);
      }
    }
    return names;
  }

  public void close()
  {
    m_connection.disconnect();
  }

  public DataBinder getResponseAsBinder() throws IdcClientException
  {
    return getResponseAsBinder(true);
  }

  /** The binder of the response; with checkStatus a negative StatusCode throws ServiceException. */
  public DataBinder getResponseAsBinder(boolean checkStatus) throws IdcClientException
  {
    DataBinder binder = new DataBinder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(getResponseStream(), StandardCharsets.UTF_8)))
    {
      String line;
      while ((line = r.readLine()) != null)
      {
        if (line.startsWith("@Properties"))
        {
          while ((line = r.readLine()) != null && !line.equals("@end"))
          {
            int eq = line.indexOf('=');
            if (eq > 0)
            {
              binder.putLocal(line.substring(0, eq), unescape(line.substring(eq + 1)));
            }
          }
        }
        else if (line.startsWith("@ResultSet "))
        {
          String name = line.substring("@ResultSet ".length()).trim();
          DataResultSet rset = new DataResultSet();
          int count = Integer.parseInt(r.readLine().trim());
          for (int i = 0; i < count; i++)
          {
            // Only the field name before the first space is kept, so any type and size the
            // server's text gives for a field are dropped and every field reads back as text,
            // while the library's result set keeps each field's type.
            rset.getFieldNames().add(r.readLine().trim().split(" ")[0]);
          }
          List<String> values = new ArrayList<>();
          while ((line = r.readLine()) != null && !line.equals("@end"))
          {
            values.add(unescape(line));
          }
          for (int i = 0; i + count <= values.size() && count > 0; i += count)
          {
            DataObject row = new DataObject();
            for (int f = 0; f < count; f++)
            {
              row.put(rset.getFieldNames().get(f), values.get(i + f));
            }
            rset.getRows().add(row);
          }
          binder.addResultSet(name, rset);
        }
      }
    }
    catch (IOException e)
    {
      throw new IdcClientException(e.getMessage(), e);
    }
    String status = binder.getLocal("StatusCode");
    if (checkStatus && status != null && status.trim().startsWith("-"))
    {
      throw new ServiceException(binder);
    }
    return binder;
  }

  static String unescape(String value)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length())
      {
        char n = value.charAt(++i);
        out.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }
}
