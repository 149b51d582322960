/* Stand-in of the platform security API: outside an application server no call has a subject. */
package oracle.security.jps.util;

import javax.security.auth.Subject;

public class SubjectUtil
{
  public static Subject getCurrentSubject()
  {
    return null;
  }
}
