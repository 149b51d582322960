/* Stand-in of the host server core: the transfer of conversion jobs to the refinery providers, for a service. */
package zendatra.refinery;

import zendatra.server.Service;

public class TransferManager
{
  protected Service m_service;

  public TransferManager(Service service)
  {
    m_service = service;
  }

  public void init()
  {
  }
}
