/*
 * Finds the server's agents through the naming service.
 */
package oracle.imaging.common;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.input.inputagent.InputAgent;
import oracle.imaging.session.SessionContext;

public class AgentUtils
{
  /** The input agent bean under its mapped name. */
  public static InputAgent loadInputAgent() throws ImagingException
  {
    try
    {
      return (InputAgent) new InitialContext().lookup("ejb/InputAgent");
    }
    catch (NamingException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-70017");
    }
  }
}
