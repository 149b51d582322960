/*
 * Calls one method, by name, of an object of the credential store (the store itself, a credential
 * map) inside a privileged block, so the key loader's callers need no permissions of their own. A
 * failed call returns null and keeps its error in m_error, which the key loader reports or
 * propagates as each call needs.
 */
package idc.conversion.jps;

import zendatra.common.ClassHelper;
import zendatra.common.ServiceException;

import java.security.PrivilegedAction;

public class CSFKeyLoaderAction implements PrivilegedAction<Object>
{
  public ClassHelper m_helper;
  public String m_method;
  public Object[] m_args;
  /** The failure of the call; null when it succeeded. */
  public Throwable m_error = null;

  public CSFKeyLoaderAction(ClassHelper helper, String method, Object[] args)
  {
    m_helper = helper;
    m_method = method;
    m_args = args;
  }

  public Object run()
  {
    try
    {
      return m_helper.invoke(m_method, m_args);
    }
    catch (ServiceException e)
    {
      m_error = e;
      return null;
    }
  }
}
