/*
 * The credentials of the imaging agents: the services run as the agent user, with every document
 * right (ServicesFactoryManager).
 */
package oracle.imaging.factory;

import oracle.imaging.UserToken;
import oracle.imaging.commonagent.ServicesFactoryManager;

public class AgentUserToken implements UserToken
{
  public String getUserName()
  {
    return ServicesFactoryManager.AGENT_USER;
  }
}
