/* Stand-in of the application server's authenticated subject: runs an action as itself. */
package weblogic.security.acl.internal;

import java.security.PrivilegedExceptionAction;

public class AuthenticatedSubject
{
  public Object doAs(AuthenticatedSubject subject, PrivilegedExceptionAction action) throws java.security.PrivilegedActionException
  {
    try
    {
      return action.run();
    }
    catch (Exception e)
    {
      throw new java.security.PrivilegedActionException(e);
    }
  }
}
