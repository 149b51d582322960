/*
 * A content-server service that adds the handlers configured under
 * PridaLinServiceHandler on top of those the base Service creates.
 */
package pridalin;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

public class PridaLinService extends Service 
{

  @Override
  public void createHandlersForService() throws ServiceException, DataException
  {
    // The base handlers are created first.
    super.createHandlersForService();
    this.createHandlers("PridaLinServiceHandler");
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 147548 $";
  }
}
