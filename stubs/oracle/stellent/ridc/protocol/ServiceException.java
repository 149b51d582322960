/* Stand-in of the remote client library of the content server: the error status the server answered a request with. */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;

public class ServiceException extends IdcClientException
{
  protected DataBinder m_binder;

  public ServiceException(DataBinder binder)
  {
    super(binder.getLocal("StatusMessage"));
    m_binder = binder;
  }

  public DataBinder getBinder()
  {
    return m_binder;
  }

  public int getStatusCode()
  {
    return Integer.parseInt(m_binder.getLocal("StatusCode").trim());
  }

  public String getStatusMessage()
  {
    return m_binder.getLocal("StatusMessage");
  }
}
