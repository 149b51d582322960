/* Stand-in of the application server's privileged actions: the action that gives the server's kernel identity. */
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class PrivilegedActions
{
  private static final AuthenticatedSubject KERNEL_ID = new AuthenticatedSubject();

  public static PrivilegedAction getKernelIdentityAction()
  {
    return () -> KERNEL_ID;
  }
}
