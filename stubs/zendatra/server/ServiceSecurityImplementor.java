/* Stand-in of the host server core: the security implementor a service is given, set up by init. */
package zendatra.server;

public class ServiceSecurityImplementor extends SecurityImplementor
{
  /** Sets the implementor up: its document security belongs to it. */
  public void init() throws zendatra.common.ServiceException
  {
    m_docAccessSecurity.m_securityImpl = this;
  }
}
