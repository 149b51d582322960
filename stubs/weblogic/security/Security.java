/*
 * Stand-in of the application server's security API: runAs runs an action as a subject, which the
 * thread's calls see as their caller until the action ends.
 */
package weblogic.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class Security
{
  private static final ThreadLocal<Subject> current = new ThreadLocal<Subject>();

  public static Object runAs(Subject subject, PrivilegedExceptionAction<?> action) throws PrivilegedActionException
  {
    Subject outer = current.get();
    current.set(subject);
    try
    {
      return action.run();
    }
    catch (Exception e)
    {
      throw new PrivilegedActionException(e);
    }
    finally
    {
      current.set(outer);
    }
  }

  /** The subject of the runAs the thread is in, else null. */
  public static Subject getCurrentSubject()
  {
    return current.get();
  }
}
