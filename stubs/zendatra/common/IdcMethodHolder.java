/* Stand-in of the host server core: a method found by reflection, kept to be called later. */
package zendatra.common;

import java.lang.reflect.Method;

public class IdcMethodHolder
{
  public Method m_method;

  public IdcMethodHolder(Method method)
  {
    m_method = method;
  }
}
