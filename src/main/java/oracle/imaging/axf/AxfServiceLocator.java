/*
 * Finds the framework's beans in the naming service under their mapped names.
 */
package oracle.imaging.axf;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;

/**
 * Each call creates a new InitialContext and looks the name up again; nothing is cached between
 * calls.
 */
public class AxfServiceLocator
{
  public static AxfSolutionMediator getSolutionMediator()
  {
    return (AxfSolutionMediator) lookup("ejb/AxfSolutionMediator");
  }

  public static AxfSessionManager getAxfSessionManager()
  {
    return (AxfSessionManager) lookup("ejb/AxfSessionManager");
  }

  public static AxfConfigurationService getConfigurationService()
  {
    return (AxfConfigurationService) lookup("ejb/AxfConfigurationService");
  }

  private static Object lookup(String name)
  {
    try
    {
      return new InitialContext().lookup(name);
    }
    catch (NamingException e)
    {
      // A NamingException becomes an unchecked IllegalStateException that carries the name and the
      // cause, so callers declare nothing.
      throw new IllegalStateException(name + " is not deployed", e);
    }
  }
}
