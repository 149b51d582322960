/*
 * Holds one shared OraBpelManager in static state. The first call to init creates it; getManager
 * returns null until then.
 */
package privador;

import zendatra.common.ServiceException;

public class BpelManagerLoader
{
  protected static boolean m_isInitialized = false;
  protected static OraBpelManager m_manager = null;

  public static void init()
    throws ServiceException
  {
    if (!m_isInitialized)
    {
      m_manager = new OraBpelManager();
      m_manager.init();
      // The flag is set only after the manager's init returns. If init throws, the flag stays
      // false and a later call starts again with a new manager.
      m_isInitialized = true;
    }
  }

  public static OraBpelManager getManager()
  {
    return m_manager;
  }

  public static Object idcVersionInfo(Object m)
  {
    return 
      "releaseInfo=dev,releaseRevision=$Rev: 76220 $";
  }
}
