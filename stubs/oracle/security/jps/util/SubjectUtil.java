/*
 * Stand-in of the platform security API: a call's subject is the one the application server runs
 * it under (Subject.doAs); outside an application server no call has a subject.
 */
package oracle.security.jps.util;

import javax.security.auth.Subject;

public class SubjectUtil
{
  public static Subject getCurrentSubject()
  {
    return Subject.getSubject(java.security.AccessController.getContext());
  }

  /** The holder of the subject's user principal (the first one that is no group), null for none. */
  public static PrincipalHolder getUserPrincipalHolder(Subject subject)
  {
    if (subject != null)
    {
      for (java.security.Principal principal : subject.getPrincipals())
      {
        if (!(principal instanceof weblogic.security.principal.WLSGroupImpl))
        {
          return new PrincipalHolder(principal);
        }
      }
    }
    return null;
  }
}
