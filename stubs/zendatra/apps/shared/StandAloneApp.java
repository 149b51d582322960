/*
 * Stand-in of the host server core: the set-up of a program that runs the server's code outside
 * the server. The server is started by IdcSystemConfig.loadInitialConfig; the application keeps
 * the user its requests run as.
 */
package zendatra.apps.shared;

import zendatra.shared.SharedObjects;

public class StandAloneApp
{
  protected String m_user;

  public void finishLoad(boolean isFull)
  {
  }

  /** The named part of the server (weblayout, archiver) is loaded with the server here. */
  public void doStandaloneAppInit(String name)
  {
  }

  public void setUser(String user)
  {
    m_user = user;
    SharedObjects.putEnvironmentValue("StandAloneAppUser", user);
  }
}
