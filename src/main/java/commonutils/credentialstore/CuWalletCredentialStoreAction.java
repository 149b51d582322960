/*
 * One call on the wallet's credential store, run inside AccessController.doPrivileged: it invokes
 * the named method on the store object with the given arguments and returns the result. A failure
 * is kept in m_error instead of being thrown, and the result is then null.
 */
package commonutils.credentialstore;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;

import java.security.PrivilegedAction;

public class CuWalletCredentialStoreAction implements PrivilegedAction
{
  protected ClassHelper m_store;
  protected String m_method;
  protected Object[] m_args;
  public Throwable m_error = null;

  public CuWalletCredentialStoreAction(ClassHelper store, String method, Object[] args)
  {
    m_store = store;
    m_method = method;
    m_args = args;
  }

  public Object run()
  {
    try
    {
      return m_store.invoke(m_method, m_args);
    }
    catch (Throwable t)
    {
      m_error = t;
      return null;
    }
  }
}
